package com.torlenex.usaspeedometer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The three speedometer screens, plain and HUD, hosted by Main and fed the service's broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@After
	public void closeDatabase() {
		SpeedoDatabase.closeDatabase();
	}

	static ActivityController<Main> startMain(int fragmentType, String unit) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putInt("lastFragmentType", fragmentType).putString("unit_pref", unit).commit();
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		idle(500);
		return controller;
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Sends the service's screen broadcast with the given name/value extras and lets it land. */
	static void send(Object... extras) {
		Intent event = new Intent("com.torlenex.usaspeedometer.speedometerevents");
		for (int i = 0; i < extras.length; i += 2) {
			String name = (String) extras[i];
			Object value = extras[i + 1];
			if (value instanceof Boolean) {
				event.putExtra(name, (boolean) (Boolean) value);
			} else if (value instanceof Double) {
				event.putExtra(name, (double) (Double) value);
			} else if (value instanceof Float) {
				event.putExtra(name, (float) (Float) value);
			} else {
				event.putExtra(name, (String) value);
			}
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(event);
		idle(1000);
	}

	/** The first fix; SpeedometerFragment4 then ends its sweep (about 2 s) and reveals its views. */
	static void firstFix() {
		send("initialFix", true, "gpsConnected", true);
		idle(5000);
	}

	static String text(Main main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void everyScreenShowsWhatTheServiceBroadcasts() {
		// speed, distance, max, average, unit, battery, gps text views and the compass, per screen
		int[][] views = {
				{R.id.speedometer_number, R.id.distance_number, R.id.max_speed_text, R.id.average_speed_text,
						R.id.unit_prefs_textview, R.id.battery_text, R.id.gps_text, R.id.linear_compass},
				{R.id.speedtext, R.id.distancetraveledtext, 0, 0,
						R.id.unitType, R.id.bottomTextViewBat, R.id.bottomTextViewGps, R.id.linearCompassView},
				{R.id.speedometerText, R.id.distanceText, R.id.max, R.id.average,
						R.id.mph, R.id.batteryMeterText, R.id.gpsMeterText, R.id.linearCompassView}};
		Class<?>[] screens = {SpeedometerFragment.class, SpeedometerFragment4.class, SpeedometerFragment3.class};
		for (int type = 0; type < 6; type++) {
			boolean hud = type % 2 == 1;
			// The plain screens run in US units, the HUD ones in metric.
			ActivityController<Main> controller = startMain(type, hud ? "metric" : "us");
			Main main = controller.get();
			int[] ids = views[type / 2];
			String at = "type " + type;
			Fragment screen = main.getSupportFragmentManager().findFragmentById(R.id.screen_container);
			assertEquals(at, screens[type / 2], screen.getClass());
			assertEquals(at, hud, ((LinearCompassView) main.findViewById(ids[7])).mirrored);
			assertEquals(at, View.VISIBLE, main.findViewById(R.id.initialization_overlay).getVisibility());

			firstFix();
			assertEquals(at, View.GONE, main.findViewById(R.id.initialization_overlay).getVisibility());

			send("metersPerSecond", 27.0, "meterDistance", 5000.0, "maxSpeed", 30.0, "averageSpeedMps", 20.0,
					"totalDistanceMeters", 10000.0, "batteryLevel", 80f, "satSignal", 55.4f, "heading", 270f);
			String distance = hud ? "5.0" : "3.1";
			assertEquals(at, hud ? "97" : "60", text(main, ids[0]));
			assertEquals(at, ids[2] == 0 ? distance : distance + (hud ? " KM" : " MI"), text(main, ids[1]));
			assertEquals(at, hud ? "KPH" : "MPH", text(main, ids[4]));
			assertEquals(at, "80%", text(main, ids[5]));
			assertEquals(at, "55%", text(main, ids[6]));
			String max = hud ? "MAX 108" : "MAX 67";
			Circle arc = (Circle) main.findViewById(R.id.circle);
			if (ids[2] != 0) {
				assertEquals(at, max, text(main, ids[2]));
				assertEquals(at, hud ? "AVG 72" : "AVG 45", text(main, ids[3]));
			} else {
				// SpeedometerFragment4 shows max speed as the green arc: 1.93 degrees a unit.
				assertEquals(at, (hud ? 108 : 67) * 1.9285714, arc.getGreenAngle(), 0.01);
			}
			if (type >= 4) {
				assertEquals(at, hud ? "10.0 KM" : "6.2 MI", text(main, R.id.totalDistanceText));
			}

			// A max speed of 5000 m/s or more is not shown, and a broadcast without a speed keeps it.
			send("maxSpeed", 6000.0, "batteryLevel", 80f);
			assertEquals(at, hud ? "97" : "60", text(main, ids[0]));
			if (ids[2] != 0) {
				assertEquals(at, max, text(main, ids[2]));
			} else {
				assertEquals(at, (hud ? 108 : 67) * 1.9285714, arc.getGreenAngle(), 0.01);
			}

			// The service can switch the unit.
			send("unitType", hud ? "us" : "metric");
			assertEquals(at, hud ? "MPH" : "KPH", text(main, ids[4]));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void headingLettersChangeJustPastEachSectorEdge() {
		Main main = startMain(0, "us").get();
		float[] headings = {0f, 22.5f, 22.6f, 67.5f, 67.6f, 112.5f, 112.6f, 157.5f, 157.6f, 202.5f, 202.6f,
				247.5f, 247.6f, 292.5f, 292.6f, 337.5f, 337.6f, 360f};
		String[] letters = {"N", "N", "N E", "N E", "E", "E", "S E", "S E", "S", "S", "S W",
				"S W", "W", "W", "N W", "N W", "N", "N"};
		for (int i = 0; i < headings.length; i++) {
			send("heading", headings[i]);
			assertEquals("heading " + headings[i], letters[i], text(main, R.id.heading_text));
		}
	}

	@Test
	public void compassStripTurnsTheShortWayAndJumpsAcrossTheSeam() {
		// Strip units are 2 a degree, north at 446: 0..180 degrees is 446..806 and 181..360 is 88..446,
		// so 180 -> 181 is a seam, and so is a turn of half a circle: there the strip jumps straight
		// to the new heading instead of sweeping the long way.
		float[] headings = {270f, 181f, 180f, 179f, 181f, 90f, 270f};
		float[] strip = {266f, 88f, 806f, 804f, 88f, 626f, 266f};
		int[] types = {0, 2, 4};
		for (int type : types) {
			ActivityController<Main> controller = startMain(type, "us");
			LinearCompassView compass = (LinearCompassView) controller.get()
					.findViewById(type == 0 ? R.id.linear_compass : R.id.linearCompassView);
			for (int i = 0; i < headings.length; i++) {
				send("heading", headings[i]);
				assertEquals("type " + type + " heading " + headings[i], strip[i], compass.heading, 0.01);
			}
			controller.pause().stop().destroy();
		}
	}
}
