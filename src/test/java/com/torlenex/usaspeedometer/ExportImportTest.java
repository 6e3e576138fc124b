/*
 * Drives the trip list's export buttons and its import file chooser under Robolectric, then checks
 * the files, toasts, broadcasts and database rows left behind. Trips are seeded through
 * TripListTest's saveTrip helper. Clicking a list button queues a FileExportService or
 * FileImportService intent, and each test builds and starts that service itself with the captured
 * intent. Because setUp makes AsyncTask work run inline, a service's work is finished once idle()
 * drains the main looper. Results are read back through rows(), which flattens SQL result rows
 * into strings, so an original trip and its re-imported copy can be compared whole.
 */
package com.torlenex.usaspeedometer;

import static com.torlenex.usaspeedometer.TripListTest.START;
import static com.torlenex.usaspeedometer.TripListTest.exportFolder;
import static com.torlenex.usaspeedometer.TripListTest.idle;
import static com.torlenex.usaspeedometer.TripListTest.nextService;
import static com.torlenex.usaspeedometer.TripListTest.rowText;
import static com.torlenex.usaspeedometer.TripListTest.saveTrip;
import static com.torlenex.usaspeedometer.TripListTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** CSV and KML export from the trip list, KML import back into it, and the importer's errors. */
@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

	/**
	 * Prefix for reading a trip's points, with the table name appended after it; names ending in
	 * $, as the imported tables here do, are appended double-quoted.
	 */
	private static final String POINTS = "SELECT Latitude, Longitude, Altitude FROM ";

	@Before
	public void setUp() {
		// Makes AsyncTask background work run on the calling thread, so the export and import
		// tasks finish inside idle() rather than on a worker thread the test would have to wait
		// for.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Closes the database handle that db() and the services share, so the next test does not
		// inherit it open.
		SpeedoDatabase.closeDatabase();
	}

	private static SQLiteDatabase db() {
		return SpeedoDatabase.getDatabase(RuntimeEnvironment.getApplication());
	}

	/** Clicks an export button of the list and runs the export service it started. */
	private static File export(TripList list, int button) {
		// The click only queues the service intent; nextService takes it off the queue, and the
		// service is started with that same intent so it writes the file the list chose.
		list.findViewById(button).performClick();
		Intent intent = nextService(FileExportService.class);
		Robolectric.buildService(FileExportService.class, intent).create().startCommand(0, 1);
		idle();
		// The path is read from the intent's fileName extra, so callers can open the written file
		// without knowing how the list names it.
		return new File(intent.getStringExtra("fileName"));
	}

	/** Runs the import service on a file, as the file chooser starts it. */
	private static void importFile(File file) {
		// FileImportService reads the absolute path from the filePath extra; a path to a file that
		// does not exist is passed on unchanged, as the gone.kml case does.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileImportService.class).putExtra("filePath", file.getAbsolutePath());
		Robolectric.buildService(FileImportService.class, intent).create().startCommand(0, 1);
		idle();
	}

	private static List<String> rows(String sql) {
		List<String> rows = new ArrayList<String>();
		Cursor c = db().rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder();
			// Every column, the last included, is followed by '|', so a one-column row reads
			// "Trip1$|" and a NULL column reads "null|".
			for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}

	private static String chooserAttachment() {
		// The export hands its file to a chooser that wraps a send intent, so the attached path is
		// unwrapped from EXTRA_STREAM of the inner intent.
		Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		return ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath();
	}

	@Test
	public void csvExportHasHeaderAndOneRowPerTripInUsAndMetricUnits() throws Exception {
		// 24-hour time is set so the start and end columns below compare against the fixed strings
		// 08:05:09 and 08:35:09.
		setPref("pref_24_hour_time", true);
		saveTrip("Commute", "Trip1", START, 16100, 0.5, new double[]{37.1, -122.2, 10}, new double[]{37.3, -122.4, 12});
		saveTrip("Errand", "Trip2", START + 3600000, 5000, 0.0, new double[]{37.0, -122.0, 0});
		// This TrackData trip is not exported: the three lines asserted below are the header plus
		// the Commute and Errand rows.
		saveTrip("tempName", "TrackData", START, 100, 0.0);
		TripList list = Robolectric.buildActivity(TripList.class).setup().get();

		File us = export(list, R.id.email_csv_button);
		assertEquals("Trips exported.", ShadowToast.getTextOfLatestToast());
		assertEquals("the exported file is emailed", us.getAbsolutePath(), chooserAttachment());
		assertEquals(exportFolder().getAbsolutePath(), us.getParent());
		List<String> lines = Files.readAllLines(us.toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).startsWith("Trip Name,Trip Date,Trip Duration,"));
		assertTrue(lines.get(0), lines.get(0).contains(",Distance (mi),Average Speed (mph),Max Speed (mph),Charge Per Mile,Reimbursement,"));
		assertTrue(lines.toString(), lines.contains("\"Commute\",\"March 5, 2024\",\"00:30:00\",\"00:29:00\",\"08:05:09\",\"08:35:09\",\"00:01:00\","
				+ "\"1 Main St\",37.1,-122.2,\"Address not available\",37.3,-122.4,10.0,22.0,45.0,0.8,8.05,"));
		// The test does not fix the order of the data rows, so Errand may be either one.
		assertTrue(lines.toString(), lines.get(1).startsWith("\"Errand\"") || lines.get(2).startsWith("\"Errand\""));

		setPref("unit_pref", "metric");
		File metric = export(list, R.id.export_csv_button);
		assertEquals("Trips exported.", ShadowToast.getTextOfLatestToast());
		lines = Files.readAllLines(metric.toPath(), StandardCharsets.UTF_8);
		assertEquals(3, lines.size());
		assertTrue(lines.get(0), lines.get(0).contains(",Distance (km),Speed (kph),Max Speed (kph),Reimbursement Rate,Reimbursement,"));
		// Worked numbers: 16100 m is 10.0 mi or 16.1 km; a rate of 0.5 per km shows as 0.8 per
		// mile (0.5 × 1.609); the reimbursement is 16.1 × 0.5 = 8.05 in both unit systems.
		assertTrue(lines.toString(), lines.contains("\"Commute\",\"March 5, 2024\",\"00:30:00\",\"00:29:00\",\"08:05:09\",\"08:35:09\",\"00:01:00\","
				+ "\"1 Main St\",37.1,-122.2,\"Address not available\",37.3,-122.4,16.1,36.0,72.0,0.5,8.05,"));
	}

	@Test
	public void exportThatCannotWriteItsFileReportsFailure() {
		saveTrip("Commute", "Trip1", START, 16100, 0.5, new double[]{37.1, -122.2, 10});
		TripList list = Robolectric.buildActivity(TripList.class).setup().get();
		// The missing subfolder is never created, so writing the file fails for both types.
		File missing = new File(exportFolder(), "missing/Trips.csv");

		for (String type : new String[]{"csv", "kml"}) {
			// replace turns Trips.csv into Trips.kml on the second pass; email is requested so the
			// test can check that no chooser follows a failed export.
			Intent intent = new Intent(list, FileExportService.class).putExtra("fileName", missing.getPath().replace("csv", type)).putExtra("email", true);
			Robolectric.buildService(FileExportService.class, intent).create().startCommand(0, 1);
			idle();
			// CSV and KML failures report different toasts.
			assertEquals(type.equals("csv") ? "Export failed: the file could not be written." : "Export failed.", ShadowToast.getTextOfLatestToast());
			assertEquals("nothing to email", null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		}
	}

	@Test
	public void kmlExportImportsAgainAsSecondTripWithSameDataAndPoints() throws Exception {
		// Coordinates with many decimals check that the points come back unchanged, since the
		// original and copied point rows are compared as strings.
		saveTrip("Commute", "Trip1", START, 16100, 0.5,
				new double[]{37.123456789, -122.2, 10}, new double[]{37.2, -122.3, 12}, new double[]{37.3, -122.456789012, 14});
		// A trip with no points still exports and imports, and its copy gets an empty point table.
		saveTrip("No fix", "Trip2", START + 3600000, 0, 0.0);
		TripList list = Robolectric.buildActivity(TripList.class).setup().get();

		File kml = export(list, R.id.email_kml_button);
		assertEquals("Trips exported to a KML file.", ShadowToast.getTextOfLatestToast());
		assertEquals(kml.getAbsolutePath(), chooserAttachment());

		List<String> speedoCommands = new ArrayList<String>();
		// Captures the recording commands the list broadcasts to the speed service around an
		// import.
		LocalBroadcastManager.getInstance(list).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				speedoCommands.add(intent.getStringExtra("data"));
			}
		}, new IntentFilter("com.torlenex.usaspeedometer.speedoservice"));

		// A CSV sitting in the export folder is not offered: the chooser lists one file, the KML.
		assertTrue(new File(exportFolder(), "Trips.csv").createNewFile());
		list.findViewById(R.id.import_button).performClick();
		idle();
		// openDialogs is read from the end because the most recently shown dialog is last.
		Dialog chooser = list.openDialogs.get(list.openDialogs.size() - 1);
		ListView files = chooser.findViewById(R.id.filelist);
		assertEquals(1, files.getAdapter().getCount());
		assertEquals(kml.getName(), rowText(files, 0, R.id.file_name));
		files.performItemClick(null, 0, 0);
		idle();
		assertFalse(chooser.isShowing());
		ProgressDialog progress = (ProgressDialog) list.openDialogs.get(list.openDialogs.size() - 1);
		assertTrue(progress.isShowing());
		// Recording is paused as soon as the file is picked, before the import service has run.
		assertEquals("[pause_recording]", speedoCommands.toString());

		Intent service = nextService(FileImportService.class);
		assertEquals(kml.getAbsolutePath(), service.getStringExtra("filePath"));
		Robolectric.buildService(FileImportService.class, service).create().startCommand(0, 1);
		idle();
		assertEquals("Trips imported.", ShadowToast.getTextOfLatestToast());
		// Finishing the import resumes recording, dismisses the progress dialog and drops it from
		// openDialogs.
		assertEquals("[pause_recording, resume_recording]", speedoCommands.toString());
		assertFalse(progress.isShowing());
		assertFalse(list.openDialogs.contains(progress));

		ListView trips = list.findViewById(R.id.trip_list_view);
		// Two seeded trips plus their two imported copies.
		assertEquals(4, trips.getAdapter().getCount());
		String trip = "SELECT TripStartTime, TripEndTime, TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude,"
				+ " EndAddress, TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm, TripPauseTime FROM TripTable WHERE TripName = ";
		// Each copy matches its source on every compared column and takes a $ on its name and
		// table name, since those names are already in use.
		assertEquals(rows(trip + "'Commute'"), rows(trip + "'Commute$'"));
		assertEquals(rows(trip + "'No fix'"), rows(trip + "'No fix$'"));
		assertEquals("[Trip1$|, Trip2$|]", rows("SELECT RelatedTableName FROM TripTable WHERE TripName LIKE '%$' ORDER BY TripName").toString());
		assertEquals(3, rows(POINTS + "Trip1").size());
		assertEquals(rows(POINTS + "Trip1"), rows(POINTS + "\"Trip1$\""));
		assertEquals(0, rows(POINTS + "\"Trip2$\"").size());
	}

	@Test
	public void tripsWithoutTableNameImportIntoTablesOfTheirOwn() throws Exception {
		// Each placemark carries only StartTime in ExtendedData and no table name, yet both are
		// stored under the name unnamed.
		String walk = "<Placemark><name>Walk</name><ExtendedData><Data name=\"StartTime\"><value>1</value></Data></ExtendedData>"
				+ "<LineString><coordinates>%s</coordinates></LineString></Placemark>";
		File file = new File(exportFolder(), "walks.kml");
		file.getParentFile().mkdirs();
		// The Snippet marks the file as one of the app's own exports; the foreign KML in the last
		// test lacks it and is rejected.
		Files.write(file.toPath(), ("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Snippet>Trip Master Speedometer for Android</Snippet>"
				+ String.format(walk, "-122.1,37.1,0") + String.format(walk, "-122.2,37.2,0 -122.3,37.3,0") + "</Document></kml>").getBytes(StandardCharsets.UTF_8));
		importFile(file);
		assertEquals("Trips imported.", ShadowToast.getTextOfLatestToast());
		// The first walk gets table unnamed; the second finds it taken and gets unnamed$. DESC
		// order lists unnamed$ first.
		assertEquals("[unnamed$|unnamed$|, unnamed|unnamed|]", rows("SELECT TripName, RelatedTableName FROM TripTable ORDER BY TripName DESC").toString());
		// The one-point walk went into unnamed and the two-point walk into unnamed$.
		assertEquals(1, rows(POINTS + "unnamed").size());
		assertEquals(2, rows(POINTS + "\"unnamed$\"").size());
	}

	@Test
	public void kmlOpenedInViewerFromTheServiceStartsANewTaskOrReportsTheExportWithoutViewer() {
		saveTrip("Commute", "Trip1", START, 16100, 0.5, new double[]{37.1, -122.2, 10});
		List<Integer> messages = new ArrayList<Integer>();
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				messages.add(intent.getIntExtra("messageId", 0));
			}
		}, new IntentFilter("com.torlenex.usaspeedometer.exportsignal"));
		// A created service serves as the exporter's context, so the viewer is started from
		// outside any activity and needs FLAG_ACTIVITY_NEW_TASK.
		FileExportService service = Robolectric.buildService(FileExportService.class).create().get();
		File kml = new File(service.getCacheDir(), "Trips.kml");

		new TripExporter(service, kml, false, true, null).startExport();
		idle();
		Intent viewer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Uri.fromFile(kml), viewer.getData());
		assertTrue(viewer.getFlags() + "", (viewer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// When a viewer opens, no export signal is broadcast.
		assertEquals("[]", messages.toString());

		// checkActivities(true) makes startActivity throw when no activity resolves the intent, as
		// none does here, so the export reports its success through the broadcast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		new TripExporter(service, kml, false, true, null).startExport();
		idle();
		assertEquals("[" + R.string.public_msg_export_result_success + "]", messages.toString());
		assertTrue(kml.length() > 0);
	}

	@Test
	public void importerEndsFilesOfOtherProgramsAndBrokenFilesWithItsOwnResults() throws Exception {
		TripList list = Robolectric.buildActivity(TripList.class).setup().get();
		File dir = exportFolder();
		dir.mkdirs();
		String ours = "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><Snippet>Trip Master Speedometer for Android</Snippet>";
		// Each case pairs the expected toast with file text: a foreign KML, a GPX file, no
		// placemark, a placemark without a name, a cut-off file, a non-numeric StartTime, and an
		// empty file.
		String[][] cases = {
				{"Import failed: this is not a trip file exported by this app.", "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\">"
						+ "<Document><name>Hike</name><open>1</open><Style id=\"s\"><IconStyle><scale>1.1</scale></IconStyle></Style>"
						+ "<Folder><name>Tracks</name><Placemark><name>Hike</name><LineString><tessellate>1</tessellate>"
						+ "<coordinates>-122.1,37.1,0 -122.2,37.2,0</coordinates></LineString></Placemark></Folder></Document></kml>"},
				{"Import failed: this is not a trip file exported by this app.", "<?xml version=\"1.0\"?><gpx version=\"1.1\" creator=\"x\">"
						+ "<trk><name>Ride</name><trkseg><trkpt lat=\"37.1\" lon=\"-122.1\"><ele>5</ele></trkpt></trkseg></trk></gpx>"},
				{"Import failed: the file holds no valid trip.", ours + "</Document></kml>"},
				{"Import failed: the file holds no valid trip.", ours + "<Placemark><ExtendedData><Data name=\"StartTime\"><value>1</value></Data>"
						+ "</ExtendedData><LineString><coordinates>-122.1,37.1,0</coordinates></LineString></Placemark></Document></kml>"},
				{"Import failed: the file could not be read. It may be damaged or incomplete. No trips were imported.", ours
						+ "<Placemark><name>Cut"},
				{"Import failed: the file could not be read. It may be damaged or incomplete. No trips were imported.", ours
						+ "<Placemark><name>Bad</name><ExtendedData><Data name=\"StartTime\"><value>soon</value></Data></ExtendedData>"
						+ "</Placemark></Document></kml>"},
				{"Import failed: the file could not be read. It may be damaged or incomplete. No trips were imported.", ""},
		};
		for (int i = 0; i < cases.length; i++) {
			File file = new File(dir, "case" + i + ".kml");
			Files.write(file.toPath(), cases[i][1].getBytes(StandardCharsets.UTF_8));
			importFile(file);
			assertEquals("case " + i, cases[i][0], ShadowToast.getTextOfLatestToast());
		}
		// A path that does not exist gets the same unreadable-file toast.
		importFile(new File(dir, "gone.kml"));
		assertEquals("Import failed: the file could not be read. It may be damaged or incomplete. No trips were imported.", ShadowToast.getTextOfLatestToast());
		// None of the failed imports leaves a trip behind.
		assertEquals(0, rows("SELECT * FROM TripTable").size());
	}
}
