/*
 * Covers the first-run path. The splash screen picks the terms, location setup or Main from stored
 * flags, and accepting the terms stores a flag and starts ads unless the app is paid. The terms
 * page is chosen by device language, and the two permission screens move on whatever the answer.
 * Ad start is read through the MobileAds initialization status, reset before each test, and every
 * hand-off is read from the application's started-activity queue after the main looper idles.
 */
package com.torlenex.usaspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gms.ads.MobileAds;
import preference.AppPreferences;

/** First start: splash routing, the terms, the permission setup screens and when ads start. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private Application app;
	private Locale savedLocale;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// The default locale is process-wide, so it is saved here and put back after the language
		// test changes it.
		savedLocale = Locale.getDefault();
		MobileAds.reset();
	}

	@After
	public void tearDown() {
		Locale.setDefault(savedLocale);
	}

	private SharedPreferences flags() {
		return AppPreferences.getPreferences(app);
	}

	private void setPaid(boolean paid) {
		// The purchase flag lives in its own preferences file, not in the one flags() returns.
		app.getSharedPreferences("purchase_pref", Context.MODE_PRIVATE).edit().putBoolean("appIsPurchased", paid).commit();
	}

	private Intent nextStarted() {
		// Idling first lets posted starts happen; the result is null when nothing more was
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private static void assertStarts(Class<?> expected, Intent intent) {
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	private void assertOnlyPermissionDialog() {
		// The button must only ask for the permission: the request is the single started intent
		// and nothing follows it.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, nextStarted().getAction());
		assertNull(nextStarted());
	}

	@Test
	public void splashRoutesByStoredFlags() {
		// With no flags the splash goes to the terms and finishes; each flag set afterwards moves
		// the next splash one step further.
		Activity splash = Robolectric.buildActivity(AppSplashScreen.class).setup().get();
		assertStarts(TOSAgreement.class, nextStarted());
		assertTrue(splash.isFinishing());

		flags().edit().putBoolean("tos_accepted", true).commit();
		Robolectric.buildActivity(AppSplashScreen.class).setup();
		assertStarts(LocationSetupScreen.class, nextStarted());

		flags().edit().putBoolean("app_setup_complete", true).commit();
		Robolectric.buildActivity(AppSplashScreen.class).setup();
		assertStarts(Main.class, nextStarted());
	}

	@Test
	public void applicationStartsAdsOnlyAfterTermsAndWhenUnpaid() {
		// The application's onCreate is called again after each flag change; ads start only when
		// the terms are accepted and the app is unpaid.
		app.onCreate();
		assertNull("terms not accepted yet", MobileAds.getInitializationStatus());

		flags().edit().putBoolean("tos_accepted", true).commit();
		setPaid(true);
		app.onCreate();
		assertNull("a paid app starts no ads", MobileAds.getInitializationStatus());

		setPaid(false);
		app.onCreate();
		assertNotNull(MobileAds.getInitializationStatus());
	}

	@Test
	public void acceptingTermsStoresFlagStartsAdsAndMovesToLocationSetup() {
		TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
		tos.findViewById(R.id.button_2).performClick();

		assertTrue(flags().getBoolean("tos_accepted", false));
		assertNotNull(MobileAds.getInitializationStatus());
		assertStarts(LocationSetupScreen.class, nextStarted());
		assertTrue(tos.isFinishing());
	}

	@Test
	public void acceptingTermsWhenPaidAndSetUpSkipsAdsAndGoesToMain() {
		setPaid(true);
		flags().edit().putBoolean("app_setup_complete", true).commit();
		// With setup already complete, the terms screen skips location setup and goes to Main.
		Robolectric.buildActivity(TOSAgreement.class).setup().get().findViewById(R.id.button_2).performClick();

		assertTrue(flags().getBoolean("tos_accepted", false));
		assertNull(MobileAds.getInitializationStatus());
		assertStarts(Main.class, nextStarted());
	}

	@Test
	public void termsPageFollowsDeviceLanguage() throws Exception {
		Activity tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();
		tos.findViewById(R.id.button_1).performClick();
		Intent terms = nextStarted();
		assertStarts(TermsOfService.class, terms);
		// Opening the terms page does not count as accepting them.
		assertFalse(flags().getBoolean("tos_accepted", false));

		String[][] cases = {
				{"de", "de"}, {"pt-BR", "pt"}, {"iw", "iw"}, {"he", "iw"}, {"in", "in"}, {"id", "in"},
				{"fil", "fil"}, {"zu", "en"}};
		for (String[] c : cases) {
			// The legacy codes iw and in are built with the Locale constructor; pt-BR maps to pt,
			// he to iw, id to in, and zu falls back to the en page.
			Locale.setDefault(c[0].equals("iw") || c[0].equals("in") ? new Locale(c[0]) : Locale.forLanguageTag(c[0]));
			TermsOfService screen = Robolectric.buildActivity(TermsOfService.class, terms).setup().get();
			WebView web = screen.findViewById(R.id.webview);
			String page = "privacy/privacy_policy_" + c[1] + ".html";
			assertEquals(c[0], "file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
			// Opening the asset fails the test if the expected page is not packaged.
			app.getAssets().open(page).close();
		}
	}

	@Test
	public void grantedPermissionsLeadThroughSetupToMain() {
		// With both permissions already granted, each button moves straight on to the next screen
		// without a request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);

		LocationSetupScreen location = Robolectric.buildActivity(LocationSetupScreen.class).setup().get();
		location.findViewById(R.id.button).performClick();
		Intent next = nextStarted();
		assertStarts(NotificationSetupScreen.class, next);
		assertTrue(location.isFinishing());

		NotificationSetupScreen notification = Robolectric.buildActivity(NotificationSetupScreen.class, next).setup().get();
		notification.findViewById(R.id.button).performClick();
		assertStarts(Main.class, nextStarted());
		assertTrue(notification.isFinishing());
		assertTrue(flags().getBoolean("app_setup_complete", false));
	}

	@Test
	public void missingPermissionIsRequestedAndAnyAnswerMovesOn() {
		int granted = PackageManager.PERMISSION_GRANTED, denied = PackageManager.PERMISSION_DENIED;

		LocationSetupScreen location = Robolectric.buildActivity(LocationSetupScreen.class).setup().get();
		location.findViewById(R.id.button).performClick();
		// Request codes 90 for location and 91 for notifications let each screen ignore answers
		// meant for other requests, as code 7 shows below.
		assertEquals(90, shadowOf(location).getLastRequestedPermission().requestCode);
		assertOnlyPermissionDialog();
		// An answer to another request is not this screen's.
		location.onRequestPermissionsResult(7, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{granted});
		assertNull(nextStarted());
		location.onRequestPermissionsResult(90, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{granted});
		assertStarts(NotificationSetupScreen.class, nextStarted());
		assertTrue(location.isFinishing());

		LocationSetupScreen refused = Robolectric.buildActivity(LocationSetupScreen.class).setup().get();
		// A refusal still moves to the next screen, and setup is not yet marked complete.
		refused.onRequestPermissionsResult(90, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{denied});
		assertStarts(NotificationSetupScreen.class, nextStarted());
		assertFalse(flags().getBoolean("app_setup_complete", false));

		NotificationSetupScreen notification = Robolectric.buildActivity(NotificationSetupScreen.class).setup().get();
		notification.findViewById(R.id.button).performClick();
		assertEquals(91, shadowOf(notification).getLastRequestedPermission().requestCode);
		assertOnlyPermissionDialog();
		notification.onRequestPermissionsResult(91, new String[]{Manifest.permission.POST_NOTIFICATIONS}, new int[]{denied});
		assertStarts(Main.class, nextStarted());
		assertTrue(notification.isFinishing());
		assertTrue(flags().getBoolean("app_setup_complete", false));
	}
}
