/*
 * Checks the speedometer's main activity while a receiver listens where SpeedometerService does:
 * every local broadcast on the service's action or on reset_total_distance is kept in sent and
 * read back through commands(). Screens start through ScreensTest's startMain with a stored
 * fragment type and unit, and firstFix sends the first location so the screens leave their
 * start-up state. The selector and the trip menu are driven by clicking views and then calling
 * idle(500). Results are read from the lastFragmentType preference, the fragment in
 * screen_container, the visibility of the four menu buttons, and the activities and services
 * started. The last test runs the real service on simulated GPS fixes and checks the trip it
 * saves.
 */
package com.torlenex.usaspeedometer;

import static com.torlenex.usaspeedometer.ScreensTest.firstFix;
import static com.torlenex.usaspeedometer.ScreensTest.idle;
import static com.torlenex.usaspeedometer.ScreensTest.send;
import static com.torlenex.usaspeedometer.ScreensTest.startMain;
import static com.torlenex.usaspeedometer.ScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Main: the service start, the stored screen, the screen selector's items and the trip menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/** What reached the service: its commands and reset_total_distance. */
	private final List<Intent> sent = new ArrayList<>();

	@Before
	public void listenAsTheService() {
		BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				sent.add(intent);
			}
		};
		IntentFilter filter = new IntentFilter("com.torlenex.usaspeedometer.speedoservice");
		// reset_total_distance is an action of its own, not a command on the service action, so
		// the filter takes both.
		filter.addAction("reset_total_distance");
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void closeDatabase() {
		SpeedoDatabase.closeDatabase();
	}

	/** The data of each command sent, with reset_total_distance by its action. */
	private List<String> commands() {
		List<String> data = new ArrayList<>();
		for (Intent intent : sent) {
			// reset_total_distance has no data extra, so its action name stands in the list
			// instead.
			data.add(intent.hasExtra("data") ? intent.getStringExtra("data") : intent.getAction());
		}
		return data;
	}

	private static Fragment screen(Main main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.screen_container);
	}

	private static void click(Object parent, int id) {
		// Dialogs and Main each search their own views; idling after the click lets the work it
		// posts run.
		View view = parent instanceof Dialog ? ((Dialog) parent).findViewById(id) : ((Main) parent).findViewById(id);
		view.performClick();
		idle(500);
	}

	/** Which of Main's four buttons show: rangefinder, nearby, buttonMeterMenu, buttonMeterMenu2. */
	private static String buttons(Main main) {
		StringBuilder shown = new StringBuilder();
		for (int id : new int[]{R.id.rangefinder_button, R.id.nearby_button, R.id.buttonMeterMenu, R.id.buttonMeterMenu2}) {
			shown.append(main.findViewById(id).getVisibility() == View.VISIBLE ? '1' : '0');
		}
		return shown.toString();
	}

	@Test
	public void startsTheServiceAndShowsTheStoredScreen() {
		// Indexed by type / 2, and an odd type is the hud variant of the same screen; types 6 and
		// 7 give the first screen again. For type 5: screens[2] is SpeedometerFragment3, hud is
		// true, and the buttons are 0011.
		Class<?>[] screens = {SpeedometerFragment.class, SpeedometerFragment4.class, SpeedometerFragment3.class,
				SpeedometerFragment.class};
		String[] buttons = {"1100", "0000", "0011", "1100"};
		for (int type = 0; type < 8; type++) {
			ActivityController<Main> controller = startMain(type, "us");
			Main main = controller.get();
			String at = "type " + type;
			assertEquals(at, SpeedometerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
			assertEquals(at, screens[type / 2], screen(main).getClass());
			assertEquals(at, type % 2 == 1, screen(main).getArguments().getBoolean("hud"));
			assertEquals(at, buttons[type / 2], buttons(main));
			// Each Main is torn down so the next type starts from a fresh activity.
			controller.pause().stop().destroy();
		}

		// A running service keeps its trip: Main does not start it again.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, SpeedometerService.class);
		// With the service listed as running, Main starts no service.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		startMain(0, "us");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void selectorItemsSwitchScreensAndRunTheirCommands() {
		Main main = startMain(0, "us").get();
		firstFix();
		click(main, R.id.rangefinder_button);
		assertEquals(ScreenSelectFragment.class, screen(main).getClass());
		assertEquals("0000", buttons(main));
		// While the selector shows, the initialization overlay is visible.
		assertEquals(View.VISIBLE, main.findViewById(R.id.initialization_overlay).getVisibility());

		click(main, R.id.hud_circular);
		// hud_circular stores type 1, the hud SpeedometerFragment.
		assertEquals(1, prefs.getInt("lastFragmentType", -1));
		assertTrue(screen(main) instanceof SpeedometerFragment && screen(main).getArguments().getBoolean("hud"));
		assertEquals("1100", buttons(main));

		// compass, odometer and share have no screen in this version: the current one comes back.
		for (int item : new int[]{R.id.compass, R.id.odometer, R.id.share}) {
			Fragment before = screen(main);
			click(main, R.id.rangefinder_button);
			click(main, item);
			assertEquals(1, prefs.getInt("lastFragmentType", -1));
			// A new instance of the stored type 1 screen replaces the selector.
			assertTrue(screen(main) != before && screen(main) instanceof SpeedometerFragment);
		}

		// The alarm speed is asked in the unit of unit_pref and stored in m/s; empty clears it.
		Object[][] alarms = {{"us", "60", 26.8224f}, {"metric", "100", 27.7778f}, {"metric", "", -99f}};
		// 60 mph × 0.44704 = 26.8224 m/s; 100 kph / 3.6 = 27.7778 m/s; an empty entry stores -99.
		for (Object[] alarm : alarms) {
			prefs.edit().putString("unit_pref", (String) alarm[0]).commit();
			click(main, R.id.rangefinder_button);
			click(main, R.id.alarm);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(dialog).getView()).setText((String) alarm[1]);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle(500);
			assertEquals((float) alarm[2], prefs.getFloat("speed_alarm", 0), 0.001);
			assertTrue(screen(main) instanceof SpeedometerFragment);
		}

		click(main, R.id.rangefinder_button);
		click(main, R.id.trip_reset);
		// trip_reset stores type 5, the hud SpeedometerFragment3, which shows the meter buttons
		// 0011.
		assertEquals(5, prefs.getInt("lastFragmentType", -1));
		assertTrue(screen(main) instanceof SpeedometerFragment3 && screen(main).getArguments().getBoolean("hud"));
		assertEquals("0011", buttons(main));

		// With the meter stored, its own button closes the selector (item 5).
		Fragment meter = screen(main);
		click(main, R.id.buttonMeterMenu);
		click(main, R.id.trip_reset);
		assertEquals(5, prefs.getInt("lastFragmentType", -1));
		assertTrue(screen(main) != meter && screen(main) instanceof SpeedometerFragment3);

		click(main, R.id.buttonMeterMenu);
		click(main, R.id.home);
		assertEquals(1, prefs.getInt("lastFragmentType", -1));
		assertTrue(screen(main) instanceof SpeedometerFragment && screen(main).getArguments().getBoolean("hud"));

		// The round screen keeps its buttons hidden until its first fix has been shown.
		click(main, R.id.rangefinder_button);
		click(main, R.id.speedo_circular);
		assertEquals(3, prefs.getInt("lastFragmentType", -1));
		assertTrue(screen(main) instanceof SpeedometerFragment4 && screen(main).getArguments().getBoolean("hud"));
		// The buttons read 0000 until firstFix and then the meter pair 0011.
		assertEquals("0000", buttons(main));
		firstFix();
		assertEquals("0011", buttons(main));

		sent.clear();
		click(main, R.id.buttonMeterMenu);
		// quit sends stopservicedontsave and finishes Main.
		click(main, R.id.quit);
		assertTrue(commands().contains("stopservicedontsave"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void tripMenuRevealsTheScreensSaveButtonsAndSendsItsCommands() {
		// Three pairs, one per screen, at indices 0-1, 2-3 and 4-5.
		int[] saveButtons = {R.id.save_trip, R.id.show_map_button, R.id.button1, R.id.button2, R.id.savebtn, R.id.saveas};
		// type, the menu's button on that screen, and the index of the screen's pair in saveButtons
		int[][] screens = {{0, R.id.nearby_button, 0}, {4, R.id.buttonMeterMenu2, 2}, {2, R.id.buttonMeterMenu2, 4}};
		for (int[] screen : screens) {
			Main main = startMain(screen[0], "us").get();
			firstFix();
			click(main, screen[1]);
			Dialog menu = main.speedoDialog;
			assertTrue(menu.isShowing());
			// Opening the menu asks the service for fresh data.
			assertTrue(commands().contains("get_data_now"));
			// Once the service reports saveable data, only the screen's own pair shows: i / 2 ==
			// screen[2] / 2 picks button1 and button2 for type 4, whose index is 2.
			send("thereIsSaveableData", true);
			for (int i = 0; i < saveButtons.length; i++) {
				boolean own = i / 2 == screen[2] / 2;
				assertEquals("type " + screen[0] + " button " + i, own ? View.VISIBLE : View.GONE,
						menu.findViewById(saveButtons[i]).getVisibility());
			}

			sent.clear();
			if (screen[0] == 0) {
				int[] items = {R.id.pause_button, R.id.resume_button, R.id.reset_trip_button, R.id.reset_total_button};
				// Each item sends one command and closes the menu; reopening the menu sends
				// get_data_now again, hence the alternating list.
				for (int item : items) {
					click(menu, item);
					assertFalse(menu.isShowing());
					click(main, screen[1]);
					menu = main.speedoDialog;
				}
				assertEquals(List.of("pauseRecording", "get_data_now", "restartRecording", "get_data_now", "doReset",
						"get_data_now", "reset_total_distance", "get_data_now"), commands());
				click(menu, R.id.trip_list_button);
				assertEquals(TripList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
				continue;
			}
			// button1 saves under a name from the date; saveas asks for the name first.
			if (screen[0] == 2) {
				click(menu, R.id.saveas);
				AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
				((EditText) shadowOf(ask).getView()).setText("Evening ride");
				ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else {
				click(menu, R.id.button1);
			}
			idle(500);
			assertTrue(main.isFinishing());
			assertEquals(List.of("stopservicesave"), commands());
			String tripName = sent.get(0).getStringExtra("tripName");
			assertTrue(tripName, screen[0] == 2 ? tripName.equals("Evening ride")
					: tripName.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
			// The table name must be a plain SQL identifier: a letter or underscore, then letters,
			// digits and underscores.
			assertTrue(sent.get(0).getStringExtra("tableName").matches("[A-Za-z_][A-Za-z0-9_]*"));
		}
	}

	@Test
	public void savingFromTheTripMenuStoresTheTripWithItsPoints() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		SpeedometerService service = Robolectric.buildService(SpeedometerService.class, new Intent()).create().startCommand(0, 1).get();
		Main main = startMain(0, "us").get();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Five fixes 0.002° of latitude apart, about 222 m each, all at 25 m/s heading 90°.
		for (int i = 0; i < 5; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(40 + i * 0.002);
			fix.setLongitude(-75);
			fix.setSpeed(25f);
			fix.setBearing(90f);
			fix.setTime(System.currentTimeMillis());
			shadowOf(locationManager).simulateLocation(fix);
			idle(1000);
		}
		// The first fix took the overlay away; the later ones reached the screen (4 x 222 m).
		assertEquals(View.GONE, main.findViewById(R.id.initialization_overlay).getVisibility());
		// 25 m/s is 55.9 mph, shown as 56; 4 × 222 m is 889 m or 0.55 mi, shown as 0.5 MI; a
		// bearing of 90 reads E.
		assertEquals("56", text(main, R.id.speedometer_number));
		assertEquals("0.5 MI", text(main, R.id.distance_number));
		assertEquals("E", text(main, R.id.heading_text));

		// The map opens on the trip being recorded.
		click(main, R.id.nearby_button);
		click(main.speedoDialog, R.id.show_map_button);
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		// The recording's table is TrackData; endLat 40.008 is the fifth fix, 40 + 4 × 0.002.
		assertEquals("TrackData", map.getStringExtra("tableName"));
		assertEquals(40.0, map.getDoubleExtra("startLat", 0), 1e-6);
		assertEquals(40.008, map.getDoubleExtra("endLat", 0), 1e-6);

		// Runs the save's AsyncTask work inline so the rows exist once the clicks return.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		click(main, R.id.nearby_button);
		click(main.speedoDialog, R.id.save_trip);
		assertTrue(main.isFinishing());
		assertTrue(shadowOf(service).isStoppedBySelf());
		try (Cursor trip = SpeedoDatabase.getDatabase(app).rawQuery("SELECT TripName, RelatedTableName FROM TripTable", null)) {
			assertEquals(1, trip.getCount());
			trip.moveToFirst();
			assertTrue(trip.getString(0).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
			// The trip's points live in the table named by RelatedTableName, one row per fix.
			try (Cursor points = SpeedoDatabase.getDatabase(app).rawQuery("SELECT COUNT(*) FROM " + trip.getString(1), null)) {
				points.moveToFirst();
				assertEquals(5, points.getInt(0));
			}
		}
	}
}
