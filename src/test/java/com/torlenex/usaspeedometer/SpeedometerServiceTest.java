/*
 * Drives the recording service the way the app does: simulated GPS fixes arrive through the
 * shadowed location manager, commands go out as local broadcasts whose command name is in a "data"
 * extra, and every event the service sends back is kept in order. Each test gets a fresh broadcast
 * manager, database and service from the setup method, and these are torn down afterwards. The
 * main looper is drained after every fix and command, so the service's reactions have landed
 * before an assertion reads fields, preferences, events or tables.
 */
package com.torlenex.usaspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/** The recording service, driven as the app drives it: fixes from the location manager, commands by local broadcast. */
@RunWith(RobolectricTestRunner.class)
public class SpeedometerServiceTest {

	/**
	 * Action the service reacts to for commands; command() puts the command name in its "data"
	 * extra.
	 */
	private static final String COMMANDS = "com.torlenex.usaspeedometer.speedoservice";
	private static final String EVENTS = "com.torlenex.usaspeedometer.speedometerevents";
	/**
	 * One hundredth of a degree of latitude along the -75 meridian, about 1112 m; trip, total and
	 * track distances after two such fixes are compared with it.
	 */
	private static final double D12 = DistanceCalculator.distanceMeters(40.0, -75.0, 40.01, -75.0);

	private Application app;
	private SharedPreferences prefs;
	private ServiceController<SpeedometerService> controller;
	private SpeedometerService service;
	private final List<Intent> events = new ArrayList<>();
	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			events.add(intent);
		}
	};

	@Before
	public void startService() throws Exception {
		// The broadcast manager is a process-wide singleton; start each test with a fresh one.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		// Clearing the static instance means getInstance builds a new manager, so receivers
		// registered in an earlier test cannot catch this test's broadcasts.
		instance.set(null, null);
		SpeedoDatabase.closeDatabase();
		// AsyncTask work then runs inline on the calling thread, so track and trip rows are
		// written before the next assertion queries the database.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Registered before the service is created, so no event it sends from its first command on
		// is missed.
		LocalBroadcastManager.getInstance(app).registerReceiver(eventReceiver, new IntentFilter(EVENTS));
		controller = Robolectric.buildService(SpeedometerService.class, new Intent()).create().startCommand(0, 1);
		service = controller.get();
		idle();
	}

	@After
	public void stopService() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(eventReceiver);
		SpeedoDatabase.closeDatabase();
		// The create listener is static and would otherwise keep adding players to a list from a
		// finished test.
		ShadowMediaPlayer.setCreateListener(null);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The bearing is fixed at 90, which is why heading extras read 90; the fix is stamped with the
	 * current wall and elapsed-real time before the location manager delivers it.
	 */
	private void fix(double lat, double lon, float speed, double altitude) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(90);
		l.setAltitude(altitude);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	private void command(String data, String... extras) {
		Intent command = new Intent(COMMANDS).putExtra("data", data);
		for (int i = 0; i < extras.length; i += 2) {
			command.putExtra(extras[i], extras[i + 1]);
		}
		LocalBroadcastManager.getInstance(app).sendBroadcast(command);
		idle();
	}

	/**
	 * Events carry different extras, so the newest broadcast overall may not be the one wanted;
	 * this returns the newest one that has the extra, or null.
	 */
	private Intent lastEvent(String extra) {
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).hasExtra(extra)) return events.get(i);
		}
		return null;
	}

	/**
	 * Reads every column as a double, which suits the numeric track columns and row counts the
	 * tests check.
	 */
	private List<double[]> rows(String sql) {
		SQLiteDatabase db = SpeedoDatabase.getDatabase(app);
		List<double[]> rows = new ArrayList<>();
		try (Cursor c = db.rawQuery(sql, null)) {
			while (c.moveToNext()) {
				double[] row = new double[c.getColumnCount()];
				for (int i = 0; i < row.length; i++) row[i] = c.getDouble(i);
				rows.add(row);
			}
		}
		return rows;
	}

	private boolean tableExists(String name) {
		return !rows("SELECT 1 FROM sqlite_master WHERE type='table' AND name='" + name + "'").isEmpty();
	}

	@Test
	public void fixesMoveSpeedDistancesAndTrackAndAreBroadcastOnceTheClientIsReady() {
		fix(40.0, -75.0, 30, 50);
		// The first fix is announced at once with initialFix, while the speed update waits for the
		// client's ok_to_send_data.
		assertTrue(lastEvent("initialFix").getBooleanExtra("initialFix", false));
		assertNull("nothing is sent before ok_to_send_data", lastEvent("metersPerSecond"));
		command("ok_to_send_data");
		// Backdating the trip start by 100 s makes the expected average D12 / 100, about 11.1 m/s;
		// the 2% tolerance covers the time the test itself takes.
		prefs.edit().putLong("tripStartTime", new Date().getTime() - 100_000).commit();

		fix(40.01, -75.0, 25, 60);

		assertEquals(25, service.speed, 1e-6);
		assertEquals(30, service.maxSpeed, 1e-6);
		assertEquals(D12, service.tripDistance, 1e-6);
		assertEquals(D12, service.totalDistance, 1e-6);
		assertEquals(D12, prefs.getFloat("totalDistance", 0), 0.01);
		Intent update = lastEvent("metersPerSecond");
		assertEquals(25, update.getDoubleExtra("metersPerSecond", 0), 1e-6);
		assertEquals(D12, update.getDoubleExtra("meterDistance", 0), 1e-6);
		assertEquals(D12, update.getDoubleExtra("totalDistanceMeters", 0), 1e-6);
		assertEquals(30, update.getDoubleExtra("maxSpeed", 0), 1e-6);
		assertEquals(D12 / 100, update.getDoubleExtra("averageSpeedMps", 0), D12 / 100 * 0.02);
		assertEquals(90, update.getFloatExtra("heading", 0), 0);
		assertEquals(40.01, update.getDoubleExtra("latitude", 0), 1e-9);
		assertTrue(update.getBooleanExtra("thereIsSaveableData", false));

		// Every fix so far is a track row: the first at distance 0 with altitude 50, the second at
		// D12 with altitude 60.
		List<double[]> track = rows("SELECT Latitude, Altitude, Speed, DistanceMetersSoFar FROM TrackData");
		assertEquals(2, track.size());
		assertEquals(40.0, track.get(0)[0], 1e-9);
		assertEquals(50, track.get(0)[1], 1e-9);
		assertEquals(30, track.get(0)[2], 1e-6);
		assertEquals(0, track.get(0)[3], 1e-9);
		assertEquals(60, track.get(1)[1], 1e-9);
		assertEquals(D12, track.get(1)[3], 1e-6);
	}

	@Test
	public void distanceSamplesEveryThirdFixSlowEveryFifthInTownAndEveryFixAbove45Mph() {
		// {speed m/s, fixes, first sampled fix measured, last}: 4.5 mph (pedestrian), exactly
		// 15 mph, 22 mph and exactly 45 mph (city), 67 mph (fast).
		float[][] cases = {{2, 6, 3, 6}, {6.7056f, 10, 5, 10}, {10, 10, 5, 10}, {20.1168f, 10, 5, 10}, {30, 3, 1, 3}};
		// doReset starts each case on a new trip, so its distance counts only its own fixes, which
		// step 0.001 degrees, about 111 m, north each time.
		for (float[] c : cases) {
			command("doReset");
			for (int i = 1; i <= c[1]; i++) fix(40 + 0.001 * i, -75.0, c[0], 0);
			// All fixes lie on one meridian, so the sampled segments add up to this single
			// distance from the first measured fix to the last; at 2 m/s that is fixes 3 to 6, at
			// 30 m/s fixes 1 to 3.
			double expected = DistanceCalculator.distanceMeters(40 + 0.001 * c[2], -75.0, 40 + 0.001 * c[3], -75.0);
			assertEquals("speed " + c[0], expected, service.tripDistance, 1e-6);
		}
	}

	@Test
	public void nmeaAltitudeIsKeptOverTheFixAltitude() {
		// Built on the service directly, so NMEA sentences can be fed in without a GPS.
		SpeedometerService.NmeaAltitudeListener nmea = new SpeedometerService.NmeaAltitudeListener(service);
		fix(40.0, -75.0, 30, 50);
		// The tenth comma-separated GGA field, 545.4, is expected to replace the fix's own
		// altitude of 50 in the next track row.
		nmea.onNmeaReceived(0, "$GNGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
		fix(40.01, -75.0, 30, 50);
		// No altitude in the GGA, and a sentence that is no GGA: the last altitude stays.
		nmea.onNmeaReceived(0, "$GPGGA,123520,4807.038,N,01131.000,E,0,00,,,M,,M,,*66");
		nmea.onNmeaReceived(0, "$GPRMC,123520,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W*6A");
		fix(40.02, -75.0, 30, 50);
		nmea.onNmeaReceived(0, "$GPGGA,123521,4807.038,N,01131.000,E,1,08,0.9,-12.5,M,46.9,M,,*47");
		fix(40.03, -75.0, 30, 50);

		List<double[]> track = rows("SELECT Altitude FROM TrackData");
		// Row 0 comes before any NMEA altitude and keeps the fix altitude; rows 1 and 2 carry
		// 545.4 past the empty GGA and the RMC; row 3 takes the negative -12.5.
		assertEquals(50, track.get(0)[0], 0);
		assertEquals(545.4, track.get(1)[0], 1e-9);
		assertEquals(545.4, track.get(2)[0], 1e-9);
		assertEquals(-12.5, track.get(3)[0], 1e-9);
	}

	@Test
	public void speedAlarmPlaysAboveTheLimitAtMostEveryTenSeconds() {
		// The alarm sound is registered as lasting 1000 ms, so the 2 s idle further down lets it
		// run to completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.notification),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		prefs.edit().putFloat("speed_alarm", 20f).commit();
		// The clock moves 11 s, more than the ten-second spacing, before any fix arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));

		// With the limit at 20 m/s, a speed equal to it plays nothing; only a strictly greater
		// speed does.
		fix(40.0, -75.0, 20, 0);
		assertTrue("at the limit: no alarm", players.isEmpty());
		fix(40.0, -75.0, 21, 0);
		assertEquals(1, players.size());
		ShadowMediaPlayer player = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the sound ends
		// Only 2 s after the alarm began, another speed over the limit does not restart it.
		fix(40.0, -75.0, 22, 0);
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player.getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// Now 11 s after the first alarm it plays again on the same player; the count stays 1, so
		// no new player was made.
		fix(40.0, -75.0, 22, 0);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		assertEquals(1, players.size());
	}

	@Test
	public void stopServiceSaveWritesTheTripAndRenamesTheTrack() {
		fix(40.0, -75.0, 30, 0);
		// 7000 ms of pauses and a start 100 s back become the trip's pause time and average; both
		// preferences are expected back at 0 once the trip is saved.
		prefs.edit().putLong("timeSpentInPauses", 7000).putLong("tripStartTime", new Date().getTime() - 100_000).commit();
		fix(40.01, -75.0, 25, 0);

		// tripName labels the trip row and tableName is the new name for the TrackData table.
		command("stopservicesave", "tripName", "Morning drive", "tableName", "Trip1234");

		SQLiteDatabase db = SpeedoDatabase.getDatabase(app);
		try (Cursor c = db.rawQuery("SELECT * FROM TripTable", null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("Morning drive", c.getString(c.getColumnIndex("TripName")));
			assertEquals("Trip1234", c.getString(c.getColumnIndex("RelatedTableName")));
			assertEquals(40.0, c.getDouble(c.getColumnIndex("TripStartLatitude")), 1e-7);
			assertEquals(-75.0, c.getDouble(c.getColumnIndex("TripStartLongitude")), 1e-7);
			assertEquals(40.01, c.getDouble(c.getColumnIndex("TripEndLatitude")), 1e-9);
			assertEquals(D12, c.getDouble(c.getColumnIndex("TripDistanceMeters")), 1e-6);
			assertEquals(30, c.getDouble(c.getColumnIndex("TripMaxSpeedMetersPerSec")), 1e-6);
			assertEquals(D12 / 100, c.getDouble(c.getColumnIndex("TripAverageSpeedMetersPerSec")), D12 / 100 * 0.02);
			assertEquals(7000, c.getLong(c.getColumnIndex("TripPauseTime")));
			assertTrue(c.getLong(c.getColumnIndex("TripEndTime")) >= c.getLong(c.getColumnIndex("TripStartTime")));
		}
		assertFalse(tableExists("TrackData"));
		assertEquals(2, rows("SELECT * FROM Trip1234").size());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, prefs.getFloat("tripDistance", -1), 0);
		assertEquals(0, prefs.getLong("timeSpentInPauses", -1));
	}

	@Test
	public void savingWithoutAFixWritesNothingAndStops() {
		// With no fix there is nothing to save: no trip row and no renamed table, yet the service
		// still stops itself.
		command("stopservicesave", "tripName", "Nothing", "tableName", "Trip99");

		assertTrue(rows("SELECT * FROM TripTable").isEmpty());
		assertFalse(tableExists("Trip99"));
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void stopWithoutSavingDropsTheTrackAndStops() {
		fix(40.0, -75.0, 30, 0);
		fix(40.01, -75.0, 30, 0);

		// Unlike stopservicesave, this drops TrackData without writing a trip row.
		command("stopservicedontsave");

		assertFalse(tableExists("TrackData"));
		assertTrue(rows("SELECT * FROM TripTable").isEmpty());
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertEquals(0, prefs.getFloat("tripDistance", -1), 0);
	}

	@Test
	public void pauseSkipsTheGapAndPauseTimeIsLeftOutOfTheAverage() {
		fix(40.0, -75.0, 30, 0);
		fix(40.01, -75.0, 30, 0);

		// Pausing broadcasts pause=true, clears locationOn and stamps timeOfLastPause with the
		// current time, checked to within a second.
		command("pauseRecording");
		assertTrue(lastEvent("pause").getBooleanExtra("pause", false));
		assertFalse(prefs.getBoolean("locationOn", true));
		assertEquals(new Date().getTime(), prefs.getLong("timeOfLastPause", 0), 1000);
		// A fix 5 degrees away would add hundreds of kilometres if it were counted.
		fix(45.0, -75.0, 30, 0);
		assertEquals("no fixes while paused", D12, service.tripDistance, 1e-6);

		// This pause began 30 s ago; an earlier one lasted 60 s.
		long now = new Date().getTime();
		// Rewriting both values gives the resume known numbers: 60 s from earlier pauses plus the
		// 30 s of this one make 90 s.
		prefs.edit().putLong("timeOfLastPause", now - 30_000).putLong("timeSpentInPauses", 60_000).commit();
		command("restartRecording");
		assertTrue(lastEvent("resume").getBooleanExtra("resume", false));
		assertEquals(90_000, prefs.getLong("timeSpentInPauses", 0), 1000);

		// 190 s since the start, 90 s of them paused: 100 s of travel.
		prefs.edit().putLong("tripStartTime", now - 190_000).commit();
		// The first fix after resuming lies a whole degree from the last one before the pause; the
		// trip stays at D12, so that jump is not joined to the trip.
		fix(41.0, -75.0, 30, 0);
		assertEquals("the gap is not counted", D12, service.tripDistance, 1e-6);
		fix(41.01, -75.0, 30, 0);
		double trip = D12 + DistanceCalculator.distanceMeters(41.0, -75.0, 41.01, -75.0);
		assertEquals(trip, service.tripDistance, 1e-6);
		command("get_data_now");
		// The average is over time spent moving: 190 s minus 90 s of pauses leaves 100 s, so trip
		// / 100 rather than trip / 190.
		assertEquals(trip / 100, lastEvent("averageSpeedMps").getDoubleExtra("averageSpeedMps", 0), trip / 100 * 0.02);
	}

	@Test
	public void getDataNowAndGpsStatusAnswerWithTheCurrentState() {
		command("requesting_gps_status");
		// Before any fix, the status answer reports neither an initial fix nor a GPS connection.
		assertFalse(lastEvent("initialFix").getBooleanExtra("initialFix", true));
		assertFalse(lastEvent("gpsConnected").getBooleanExtra("gpsConnected", true));
		fix(40.0, -75.0, 30, 0);
		fix(40.001, -75.0, 25, 0);

		command("get_data_now");
		Intent data = lastEvent("metersPerSecond");
		assertEquals(25, data.getDoubleExtra("metersPerSecond", 0), 1e-6);
		assertEquals(30, data.getDoubleExtra("maxSpeed", 0), 1e-6);
		assertEquals(service.tripDistance, data.getDoubleExtra("meterDistance", 0), 0);
		assertEquals(service.totalDistance, data.getDoubleExtra("totalDistanceMeters", 0), 0);
		assertEquals(40.001, data.getDoubleExtra("latitude", 0), 1e-9);
		assertFalse("111 m is not worth saving", data.hasExtra("thereIsSaveableData"));
		// The third fix brings the trip to about 222 m, and thereIsSaveableData now appears, so
		// the saveable threshold lies between 111 m and 222 m.
		fix(40.002, -75.0, 25, 0);
		command("get_data_now");
		assertTrue("222 m is", lastEvent("metersPerSecond").getBooleanExtra("thereIsSaveableData", false));

		// Clearing the list makes the assertions below read this status answer and not the
		// initialFix event of the first fix.
		events.clear();
		command("requesting_gps_status");
		assertTrue(lastEvent("initialFix").getBooleanExtra("initialFix", false));
		assertTrue(lastEvent("gpsConnected").getBooleanExtra("gpsConnected", false));
	}

	@Test
	public void resetClearsTheTripButNotTheTotalAndTheTotalResetOnlyTheTotal() {
		fix(40.0, -75.0, 30, 0);
		fix(40.01, -75.0, 30, 0);
		prefs.edit().putLong("timeSpentInPauses", 5000).commit();

		// doReset zeroes trip distance, max speed and paused time in memory and preferences, but
		// leaves the lifetime total.
		command("doReset");
		assertEquals(0, service.tripDistance, 0);
		assertEquals(0, service.maxSpeed, 0);
		assertEquals(D12, service.totalDistance, 1e-6);
		assertEquals(0, prefs.getFloat("tripDistance", -1), 0);
		assertEquals(0, prefs.getLong("timeSpentInPauses", -1));
		events.clear();
		fix(40.02, -75.0, 25, 0);
		assertNotNull("the next fix starts a new trip", lastEvent("initialFix"));
		// The first fix after the reset counts as a new start, so the 40.01 to 40.02 segment is
		// never added.
		assertEquals("no segment from before the reset", 0, service.tripDistance, 0);
		fix(40.03, -75.0, 25, 0);
		double d34 = DistanceCalculator.distanceMeters(40.02, -75.0, 40.03, -75.0);

		// reset_total_distance is its own broadcast action rather than a data command, and it
		// clears only the total: the trip keeps the 40.02 to 40.03 segment.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("reset_total_distance"));
		idle();
		assertEquals(0, service.totalDistance, 0);
		assertEquals(0, prefs.getFloat("totalDistance", -1), 0);
		assertEquals(d34, service.tripDistance, 1e-6);
	}
}
