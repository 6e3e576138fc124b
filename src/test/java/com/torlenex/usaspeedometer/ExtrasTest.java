/*
 * Covers the about screen, the list of other apps' banners, the purchase screen's billing outcomes
 * and the mover for exported files, all under Robolectric. Purchase state is read back from the
 * purchase_pref preference, and the billing store is reset before each test so every test starts
 * from the same store. Where the purchase screen changes its button after a delay, the tests
 * advance the main looper's clock explicitly.
 */
package com.torlenex.usaspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The about screen, the other apps' banners, the purchase screen and moving old exported files. */
@RunWith(RobolectricTestRunner.class)
public class ExtrasTest {

	/**
	 * Product id added as an earlier purchase in earlierPurchaseIsFoundOnOpening.
	 */
	private static final String PRODUCT = "trip_master_speedo_86154.846.36";

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		BillingClient.resetStore();
	}

	private void idle() {
		// Runs every task queued on the main looper that is already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean purchased() {
		// Reads false when the preference was never written.
		return app.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).getBoolean("appIsPurchased", false);
	}

	@Test
	public void aboutShowsVersionAndOpensOtherApps() throws Exception {
		about screen = Robolectric.buildActivity(about.class).setup().get();
		String versionName = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
		assertNotNull(versionName);
		// The version line is the app name, a newline, then V. and the package's version name.
		assertEquals(app.getString(R.string.app_name) + "\nV." + versionName,
				((TextView) screen.findViewById(R.id.version)).getText().toString());

		screen.findViewById(R.id.more_apps_button).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(OtherAppsBanners.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void bannersShowAndTapOpensStoreLink() {
		OtherAppsBanners banners = Robolectric.buildActivity(OtherAppsBanners.class).setup().get();
		idle();
		ListView list = banners.findViewById(R.id.banner_list);
		// Twelve banners; row 4, the altimeter's, is checked for its text, its image and its link.
		assertEquals(12, list.getAdapter().getCount());

		View row = list.getAdapter().getView(4, null, list);
		assertEquals("Barometric and location based altimeter, altitude mapper and logger.  Select your source for maximal accuracy.",
				((TextView) row.findViewById(R.id.promo_title)).getText().toString());
		ImageView image = row.findViewById(R.id.promo_banner);
		assertEquals(R.drawable.altimeter_banner, shadowOf(image.getDrawable()).getCreatedFromResId());

		list.performItemClick(row, 4, list.getItemIdAtPosition(4));
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.torlenex.android.altimeter", store.getDataString());

		banners.findViewById(R.id.promo_close_button).performClick();
		idle();
		// Closing removes the banner fragment, leaving the fragment manager with none.
		assertTrue(banners.getSupportFragmentManager().getFragments().isEmpty());
	}

	@Test
	public void unpaidStaysUnpaidWhenPurchaseFlowIsCancelled() {
		PurchaseApp screen = Robolectric.buildActivity(PurchaseApp.class).setup().get();
		idle();
		assertFalse(purchased());

		Button buy = screen.findViewById(R.id.buy_button);
		buy.performClick();
		idle();
		// Without payNextBillingFlow the flow is expected to end cancelled: nothing is purchased
		// and the cancelled toast shows.
		assertFalse(purchased());
		assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
		// After two seconds on the looper clock the button label is back to the upgrade text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(app.getString(R.string.upgrade_button), buy.getText().toString());
	}

	@Test
	public void paidFlowMarksAppPurchasedAndShowsIt() {
		PurchaseApp screen = Robolectric.buildActivity(PurchaseApp.class).setup().get();
		idle();
		BillingClient.payNextBillingFlow();
		screen.findViewById(R.id.buy_button).performClick();
		idle();
		assertTrue(purchased());

		// After 1300 ms the button reads purchased, the thanks view shows and the description is
		// gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
		assertEquals(app.getString(R.string.purchased), ((Button) screen.findViewById(R.id.buy_button)).getText().toString());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.thanks).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.description).getVisibility());
	}

	@Test
	public void earlierPurchaseIsFoundOnOpening() {
		BillingClient.addPurchase(PRODUCT, "inapp");
		Robolectric.buildActivity(PurchaseApp.class).setup();
		idle();
		assertTrue(purchased());
	}

	@Test
	public void moveDirectoryContentsMovesFilesAndSubfolders() throws Exception {
		File from = new File(app.getCacheDir(), "Exported_Trips");
		File to = new File(app.getCacheDir(), "Documents/Exported_Trips");
		assertTrue(from.mkdirs());
		Files.write(new File(from, "trip 12:30.csv").toPath(), "new".getBytes());
		Files.write(new File(from, "plain.kml").toPath(), "kml".getBytes());
		File sub = new File(from, "sub");
		assertTrue(sub.mkdir());
		Files.write(new File(sub, "a:b.kml").toPath(), "inner".getBytes());
		assertTrue(to.mkdirs());
		Files.write(new File(to, "trip 12_30.csv").toPath(), "old".getBytes());

		// FileMoveTask's declared constructor takes the enclosing service, and setAccessible opens
		// it to the test.
		Constructor<MoveExportedFilesService.FileMoveTask> make =
				MoveExportedFilesService.FileMoveTask.class.getDeclaredConstructor(MoveExportedFilesService.class);
		make.setAccessible(true);
		// Colons become underscores: trip 12:30.csv lands on trip 12_30.csv and replaces its old
		// content, and sub/a:b.kml becomes sub/a_b.kml.
		assertTrue(make.newInstance(new MoveExportedFilesService()).moveDirectoryContents(from, to));

		assertEquals("new", new String(Files.readAllBytes(new File(to, "trip 12_30.csv").toPath())));
		assertEquals("kml", new String(Files.readAllBytes(new File(to, "plain.kml").toPath())));
		assertEquals("inner", new String(Files.readAllBytes(new File(to, "sub/a_b.kml").toPath())));
		// The moved files are gone from the source folders.
		assertFalse(new File(from, "trip 12:30.csv").exists());
		assertFalse(new File(from, "plain.kml").exists());
		assertFalse(new File(sub, "a:b.kml").exists());
	}
}
