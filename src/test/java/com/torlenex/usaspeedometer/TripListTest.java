/*
 * Robolectric tests of the trip list, the Map activity it opens and the exported-files dialog,
 * with static helpers, some of which StatisticsTest imports. saveTrip writes trips straight into
 * the database that SpeedoDatabase.getDatabase returns, as a TripTable row plus one point table
 * per trip, and the activities built afterwards read them back. setUp makes AsyncTask background
 * work run at once on the calling thread, so a test only idles the main Looper, through idle or
 * showMap, to deliver results. The map tests read the map's state as text rows from the map
 * fragment's view, in the order collectText walks it.
 */
package com.torlenex.usaspeedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** The trip list, the map of a trip and the exported-files dialog. */
@RunWith(RobolectricTestRunner.class)
public class TripListTest {

	/** 8:05:09 on March 5, 2024, local time. */
	static final long START = new GregorianCalendar(2024, 2, 5, 8, 5, 9).getTimeInMillis();

	@Before
	public void setUp() {
		// AsyncTasks do their background work at once; their results wait on the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		SpeedoDatabase.closeDatabase();
	}

	/**
	 * Saves a trip as the service does: a TripTable row (30 minutes long, 1 minute paused, 20 m/s
	 * top and 10 m/s average speed) and its own point table holding the points {lat, lng, alt}.
	 */
	static void saveTrip(String name, String table, long start, int meters, double ratePerKm, double[]... points) {
		SQLiteDatabase db = SpeedoDatabase.getDatabase(RuntimeEnvironment.getApplication());
		// IF NOT EXISTS lets one test save several trips. The 15 columns are in the order that the
		// INSERT below fills them.
		db.execSQL("CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, TripStartTime INTEGER, TripEndTime INTEGER, TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, TripEndLatitude REAL, TripEndLongitude REAL, EndAddress TEXT, TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, ReimbursementPerKm REAL, TripPauseTime INTEGER);");
		// With no points, start and end default to 37.1, -122.2 and 37.3, -122.4. With points, the
		// first and last point give them, so a single point makes start and end equal, which the
		// endLng check of -122.2 relies on.
		double[] first = points.length > 0 ? points[0] : new double[]{37.1, -122.2, 0};
		double[] last = points.length > 0 ? points[points.length - 1] : new double[]{37.3, -122.4, 0};
		// End time is start + 30 × 60,000 ms and the pause is 60,000 ms, so the duration shows as
		// 00:29:00. The speeds of 20 m/s and 10 m/s become 72 and 36 KPH.
		db.execSQL("INSERT INTO TripTable VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{name, table, start, start + 30 * 60000,
				first[0], first[1], "1 Main St", last[0], last[1], "Address not available", meters, 20.0, 10.0, ratePerKm, 60000});
		// This has no IF NOT EXISTS, so within one database each table name can be used by only
		// one call.
		db.execSQL("CREATE TABLE " + table + " (Latitude REAL, Longitude REAL, Altitude INTEGER, TimeStamp INTEGER, Speed REAL, DistanceMetersSoFar INTEGER);");
		for (int i = 0; i < points.length; i++) {
			// Points are 1 s apart from the start, at 10 m/s, each with 100 m more distance. The
			// altitude is cast because the column is INTEGER.
			db.execSQL("INSERT INTO " + table + " VALUES (?,?,?,?,?,?)", new Object[]{points[i][0], points[i][1], (int) points[i][2], start + i * 1000, 10.0, i * 100});
		}
	}

	static void idle() {
		// Runs the main-Looper tasks that are already due, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void setPref(String key, Object value) {
		android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
		// Booleans are stored as booleans, and any other value is cast to String, so another type
		// throws ClassCastException. commit() writes at once, before the next activity reads the
		// preference.
		if (value instanceof Boolean) e.putBoolean(key, (Boolean) value); else e.putString(key, (String) value);
		e.commit();
	}

	static File exportFolder() {
		return new File(Environment.getExternalStorageDirectory(), "Documents/TripMaster_Speedometer/Exported_Trips");
	}

	/** The next started service of the given class, skipping others (TripList also starts the file mover). */
	static Intent nextService(Class<?> service) {
		Intent intent;
		// Each pass takes one intent off the started-service queue, so services of other classes
		// met on the way are consumed. A null intent means none matched, and the assertion below
		// fails.
		do {
			intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
		assertNotNull("no " + service.getSimpleName() + " started", intent);
		return intent;
	}

	static String rowText(ListView list, int position, int id) {
		// A fresh row with no recycled view shows what the adapter binds at that position, without
		// the list laying out its children.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void collectText(View view, List<String> out) {
		// Walks depth-first in child order and keeps only TextViews that are themselves VISIBLE.
		// The map tests index rows by this order.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
		}
	}

	private Intent openFirstTrip() {
		TripList list = Robolectric.buildActivity(TripList.class).setup().get();
		ListView trips = list.findViewById(R.id.trip_list_view);
		trips.performItemClick(null, 0, 0);
		Intent mapIntent = shadowOf(list).getNextStartedActivity();
		assertEquals(Map.class.getName(), mapIntent.getComponent().getClassName());
		return mapIntent;
	}

	private static List<String> mapRows(Map map) {
		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		List<String> rows = new ArrayList<String>();
		// Child 0 of the fragment's view holds the drawn map state, and child 1 holds an info
		// window once one is opened.
		collectText(((ViewGroup) fragment.getView()).getChildAt(0), rows);
		return rows;
	}

	private static Map showMap(Intent intent) {
		Map map = Robolectric.buildActivity(Map.class, intent).setup().get();
		// The route is drawn once both the points and the map are ready, retrying every 500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return map;
	}

	@Test
	public void listsSavedTripsAndOpensMapWithTheirData() {
		setPref("unit_pref", "metric");
		setPref("pref_24_hour_time", true);
		// Older starts a day before Commute, so it is listed second. The tempName row under
		// TrackData starts with Commute but is not listed.
		saveTrip("Older", "Trip1", START - 86400000L, 5000, 0.0);
		saveTrip("Commute", "Trip2", START, 16100, 0.5, new double[]{37.1, -122.2, 10});
		saveTrip("tempName", "TrackData", START, 100, 0.0);

		TripList list = Robolectric.buildActivity(TripList.class).setup().get();
		ListView trips = list.findViewById(R.id.trip_list_view);
		assertEquals("the unsaved trip is not listed", 2, trips.getAdapter().getCount());
		assertEquals("Commute", rowText(trips, 0, R.id.trip_name));
		assertEquals("March 5, 2024", rowText(trips, 0, R.id.trip_date));
		assertEquals("16.1 KM", rowText(trips, 0, R.id.trip_distance));
		assertEquals("Older", rowText(trips, 1, R.id.trip_name));

		trips.performItemClick(null, 0, 0);
		Intent map = shadowOf(list).getNextStartedActivity();
		assertEquals(Map.class.getName(), map.getComponent().getClassName());
		assertEquals("Trip2", map.getStringExtra("tableName"));
		assertEquals("Commute", map.getStringExtra("tripName"));
		assertEquals(37.1, map.getDoubleExtra("startLat", 0), 0);
		assertEquals(-122.2, map.getDoubleExtra("endLng", 0), 0);
		// The speeds are 20 m/s × 3.6 = 72 KPH and 10 m/s × 3.6 = 36 KPH. Times are in 24-hour
		// form because pref_24_hour_time is set.
		assertEquals("Max speed: 72 KPH", map.getStringExtra("maxSpeed"));
		assertEquals("Average speed: 36 KPH", map.getStringExtra("avgSpeed"));
		assertEquals("Start time: 08:05:09", map.getStringExtra("startTime"));
		assertEquals("End time: 08:35:09", map.getStringExtra("endTime"));
		assertEquals("Distance: 16.1 KM", map.getStringExtra("distance"));
		assertEquals("Date: March 5, 2024", map.getStringExtra("date"));
		assertEquals("1 Main St", map.getStringExtra("startAddress"));
		assertEquals("Address not available", map.getStringExtra("endAddress"));
		// This is 30 minutes from start to end, less the 1 minute paused.
		assertEquals("Duration: 00:29:00", map.getStringExtra("duration"));
	}

	@Test
	public void mapDrawsRouteWithMarkersAndInfoWindow() {
		saveTrip("Commute", "Trip2", START, 16100, 0.5,
				new double[]{37.1, -122.2, 10}, new double[]{37.2, -122.3, 12}, new double[]{37.3, -122.4, 14});
		Map map = showMap(openFirstTrip());

		List<String> rows = mapRows(map);
		assertTrue(rows.toString(), rows.contains("Map type: 1 (normal)"));
		assertTrue(rows.toString(), rows.contains("Camera: 37.100000, -122.200000 zoom 12.0"));
		// Rows 3 and 4 are the two route lines, each with all 3 points. Rows 5 and 6 are the
		// markers, so clicking child 5 below opens the START marker.
		assertTrue(rows.toString(), rows.get(3).startsWith("Line 1: 3 points, colour #FF888888"));
		assertTrue(rows.toString(), rows.get(4).startsWith("Line 2: 3 points, colour #FF00FFFF"));
		assertEquals("Marker: START", rows.get(5));
		assertEquals("Marker: END", rows.get(6));

		SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
		ViewGroup contents = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
		contents.getChildAt(5).performClick();
		View window = ((ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(1)).getChildAt(0);
		assertEquals("START", ((TextView) window.findViewById(R.id.marker_title)).getText().toString());
		assertEquals("Commute", ((TextView) window.findViewById(R.id.bubble_title)).getText().toString());
		// unit_pref is not set in this test, so the window shows miles. 16,100 m is 10.004 miles,
		// shown as 10.0 MI, and 20 m/s is 44.7 mph, shown as 45 MPH.
		assertEquals("Distance: 10.0 MI", ((TextView) window.findViewById(R.id.total_distance)).getText().toString());
		assertEquals("Max speed: 45 MPH", ((TextView) window.findViewById(R.id.max_speed)).getText().toString());
		assertEquals("End longitude: -122.4", ((TextView) window.findViewById(R.id.end_longitude)).getText().toString());
		TextView start = window.findViewById(R.id.start_address);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals("1 Main St", start.getText().toString());
		// saveTrip stores "Address not available" as the end address, and its view is hidden
		// instead of showing that text.
		assertEquals("no address to show", View.GONE, window.findViewById(R.id.end_address).getVisibility());
	}

	@Test
	public void mapTypeMenuSwitchesMapAndIsKeptForTheNextMap() {
		saveTrip("Commute", "Trip2", START, 16100, 0.5, new double[]{37.1, -122.2, 10}, new double[]{37.2, -122.3, 12});
		Intent intent = openFirstTrip();
		Map map = showMap(intent);
		shadowOf(map).clickMenuItem(R.id.satellite_map);
		assertTrue(mapRows(map).contains("Map type: 2 (satellite)"));

		// A new Map built from the same intent starts in satellite, so the choice outlives the
		// first activity.
		Map again = showMap(intent);
		assertTrue("the chosen type replaces map_pref's street map", mapRows(again).contains("Map type: 2 (satellite)"));
	}

	@Test
	public void exportedFilesDialogListsDeletesAndEmailsFiles() throws Exception {
		File folder = exportFolder();
		folder.mkdirs();
		File csv = new File(folder, "Trips_a.csv");
		File kml = new File(folder, "Trips_b.kml");
		assertTrue(csv.createNewFile() && kml.createNewFile());
		ActivityController<TripList> controller = Robolectric.buildActivity(TripList.class).setup();
		TripList list = controller.get();

		list.findViewById(R.id.exported_files_button).performClick();
		// Idling runs the posted work that opens the dialog.
		idle();
		Dialog dialog = list.openDialogs.get(list.openDialogs.size() - 1);
		assertTrue(dialog.isShowing());
		ListView files = dialog.findViewById(R.id.exported_files_list_view);
		assertEquals(2, files.getAdapter().getCount());
		// File listing order is not fixed, so the kml row is found by name rather than assumed.
		int kmlRow = rowText(files, 0, R.id.exported_file_text_view).equals("Trips_b.kml") ? 0 : 1;
		assertEquals(kml.getAbsolutePath(), rowText(files, kmlRow, R.id.exported_file_path_text_view));

		files.getAdapter().getView(kmlRow, null, files).findViewById(R.id.email_exported_file_button).performClick();
		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(kml), send.getParcelableExtra(Intent.EXTRA_STREAM));

		files.getAdapter().getView(kmlRow, null, files).findViewById(R.id.delete_exported_file_button).performClick();
		assertFalse(kml.exists());
		assertTrue(csv.exists());
		assertEquals(1, files.getAdapter().getCount());
		assertEquals("Trips_a.csv", rowText(files, 0, R.id.exported_file_text_view));
		assertEquals("File Deleted!", ShadowToast.getTextOfLatestToast());

		// Taking the list through pause, stop and destroy must dismiss the dialog it still had
		// open.
		controller.pause().stop().destroy();
		assertFalse("dialogs still open are closed with the list", dialog.isShowing());
	}
}
