/*
 * Lists the trips saved in TripTable, newest first, and opens one on the Map screen through the
 * extras built by mapIntent, which Main also uses for the trip being recorded. The export, email
 * and import buttons start services or dialogs that work on files in one export folder. The
 * services answer with local broadcasts, which ExportSignalReceiver turns into a toast, a
 * dismissed progress dialog and, after an import, a reloaded list. Dialogs shown here are kept in
 * openDialogs so onDestroy can dismiss those still open.
 */
package com.torlenex.usaspeedometer;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Lists the saved trips, opens one on the map, and exports, imports and shows exported files
 * through the file services and dialogs.
 */
public class TripList extends androidx.appcompat.app.AppCompatActivity {

	public ArrayList<Dialog> openDialogs = new ArrayList<Dialog>();
	/**
	 * Parallel to the list's rows: the item at position i opens tripIntents.get(i), so loadTrips
	 * rebuilds both together.
	 */
	private ArrayList<Intent> tripIntents = new ArrayList<Intent>();
	/**
	 * Handed to FileChooserDialog in chooseImportFile; ExportSignalReceiver dismisses it when a
	 * result arrives.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Created with the activity but registered only between onResume and onPause.
	 */
	private ExportSignalReceiver exportSignalReceiver = new ExportSignalReceiver(this);

	/**
	 * 24 hour time as zero-padded HH:mm:ss, otherwise the given format.
	 */
	public static String formatTime(GregorianCalendar calendar, Date date, SimpleDateFormat timeFormat, boolean is24Hour) {
		// The caller's calendar has its time overwritten on each call. Example: 9 h 3 min 0 s
		// prints as 09:03:00.
		if (!is24Hour) {
			return timeFormat.format(date);
		}
		calendar.setTime(date);
		return String.format("%02d:%02d:%02d", calendar.get(GregorianCalendar.HOUR_OF_DAY),
				calendar.get(GregorianCalendar.MINUTE), calendar.get(GregorianCalendar.SECOND));
	}

	/**
	 * The Map extras for the trip at the cursor's row, which has TripTable's columns.
	 */
	public static Intent mapIntent(Context context, Cursor trip) {
		// Reads the cursor's current row by column name without moving it, so the caller must
		// position it first. The text extras are formatted in the unit and time preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		boolean us = prefs.getString("unit_pref", "us").equals("us");
		boolean is24Hour = prefs.getBoolean("pref_24_hour_time", false);
		long start = trip.getLong(trip.getColumnIndex("TripStartTime"));
		long end = trip.getLong(trip.getColumnIndex("TripEndTime"));
		long pauses = trip.getLong(trip.getColumnIndex("TripPauseTime"));
		double meters = trip.getDouble(trip.getColumnIndex("TripDistanceMeters"));
		double maxSpeed = trip.getDouble(trip.getColumnIndex("TripMaxSpeedMetersPerSec"));
		double avgSpeed = trip.getDouble(trip.getColumnIndex("TripAverageSpeedMetersPerSec"));
		SimpleDateFormat timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG);
		GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();

		Intent intent = new Intent(context, Map.class);
		intent.putExtra("tableName", trip.getString(trip.getColumnIndex("RelatedTableName")));
		intent.putExtra("tripName", trip.getString(trip.getColumnIndex("TripName")));
		intent.putExtra("startLat", trip.getDouble(trip.getColumnIndex("TripStartLatitude")));
		intent.putExtra("startLng", trip.getDouble(trip.getColumnIndex("TripStartLongitude")));
		intent.putExtra("endLat", trip.getDouble(trip.getColumnIndex("TripEndLatitude")));
		intent.putExtra("endLng", trip.getDouble(trip.getColumnIndex("TripEndLongitude")));
		// Speeds are converted and then cast to int, which truncates: 29.9 MPH shows as 29.
		intent.putExtra("maxSpeed", "Max speed: " + (int) (us ? UnitConversions.mpsToMph(maxSpeed) : UnitConversions.mpsToKmh(maxSpeed)) + (us ? " MPH" : " KPH"));
		intent.putExtra("avgSpeed", "Average speed: " + (int) (us ? UnitConversions.mpsToMph(avgSpeed) : UnitConversions.mpsToKmh(avgSpeed)) + (us ? " MPH" : " KPH"));
		intent.putExtra("startTime", "Start time: " + formatTime(calendar, new Date(start), timeFormat, is24Hour));
		intent.putExtra("endTime", "End time: " + formatTime(calendar, new Date(end), timeFormat, is24Hour));
		intent.putExtra("distance", "Distance: " + distanceText(context, meters));
		intent.putExtra("date", "Date: " + new SimpleDateFormat("MMMM d, yyyy").format(new Date(start)));
		intent.putExtra("startAddress", trip.getString(trip.getColumnIndex("StartAddress")));
		intent.putExtra("endAddress", trip.getString(trip.getColumnIndex("EndAddress")));
		// The duration leaves out paused time. Example: an end 3,600,000 ms after the start with
		// 600,000 ms paused gives 3000 s.
		intent.putExtra("duration", "Duration: " + UnitConversions.formatSeconds((int) ((end - start - pauses) / 1000)));
		return intent;
	}

	/**
	 * Reads the unit preference on each call; the number is appended exactly as the conversion
	 * returns it.
	 */
	private static String distanceText(Context context, double meters) {
		if (PreferenceManager.getDefaultSharedPreferences(context).getString("unit_pref", "us").equals("us")) {
			return UnitConversions.metersToMiles(meters) + " MI";
		}
		return UnitConversions.metersToKilometers(meters) + " KM";
	}

	/**
	 * The folder that exports are written to, and that MoveExportedFilesService moves old exports
	 * into.
	 */
	private static File exportFolder() {
		// Under the external storage root; mkdirs runs on every use, so a missing folder is
		// created before it is listed or written to.
		File folder = new File(Environment.getExternalStorageDirectory(), "Documents/TripMaster_Speedometer/Exported_Trips");
		folder.mkdirs();
		return folder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_list);
		startService(new Intent(this, MoveExportedFilesService.class));

		ListView list = (ListView) findViewById(R.id.trip_list_view);
		list.setOnItemClickListener((parent, view, position, id) -> startActivity(tripIntents.get(position)));
		findViewById(R.id.export_csv_button).setOnClickListener((view) -> export("csv", false));
		findViewById(R.id.email_csv_button).setOnClickListener((view) -> export("csv", true));
		findViewById(R.id.export_kml_button).setOnClickListener((view) -> export("kml", false));
		findViewById(R.id.email_kml_button).setOnClickListener((view) -> export("kml", true));
		findViewById(R.id.import_button).setOnClickListener((view) -> chooseImportFile());
		findViewById(R.id.exported_files_button).setOnClickListener((view) -> {
			// Each press builds a new dialog from the folder's current files and records it for
			// onDestroy.
			ExportedFilesDialog dialog = new ExportedFilesDialog(this);
			dialog.showFiles(exportFolder().listFiles());
			dialog.show();
			openDialogs.add(dialog);
		});

		// Not cancelable, so it stays up until ExportSignalReceiver dismisses it after the import
		// reports back.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Importing trip");
		progressDialog.setCancelable(false);
		// The importer tells the service to resume recording when it ends.
		progressDialog.setOnShowListener((dialog) -> {
			// Sent each time the dialog appears, so recording is paused for every import.
			Intent pause = new Intent("com.torlenex.usaspeedometer.speedoservice");
			pause.putExtra("data", "pause_recording");
			LocalBroadcastManager.getInstance(this).sendBroadcast(pause);
		});
		loadTrips();
	}

	private void loadTrips() {
		SQLiteDatabase db = SpeedoDatabase.getDatabase(this);
		// Created here if absent so a fresh install lists nothing instead of failing; its columns
		// have to match those that mapIntent reads by name.
		db.execSQL("CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, TripStartTime INTEGER, TripEndTime INTEGER, TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, TripEndLatitude REAL, TripEndLongitude REAL, EndAddress TEXT, TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, ReimbursementPerKm REAL, TripPauseTime INTEGER);");
		// Rows named tempName are left out, and the newest start time comes first.
		Cursor cursor = db.rawQuery("SELECT * FROM TripTable WHERE TripName != ? ORDER BY TripStartTime DESC", new String[]{"tempName"});
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Cleared before refilling so a reload after an import leaves no stale intents at shifted
		// positions.
		tripIntents.clear();
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("name", cursor.getString(cursor.getColumnIndex("TripName")));
			row.put("date", new SimpleDateFormat("MMMM d, yyyy").format(new Date(cursor.getLong(cursor.getColumnIndex("TripStartTime")))));
			row.put("distance", distanceText(this, cursor.getDouble(cursor.getColumnIndex("TripDistanceMeters"))));
			rows.add(row);
			// The map intent for every trip is built up front, while the cursor sits on that
			// trip's row.
			tripIntents.add(mapIntent(this, cursor));
		}
		cursor.close();
		((ListView) findViewById(R.id.trip_list_view)).setAdapter(new SimpleAdapter(this, rows, R.layout.trip_row,
				new String[]{"name", "date", "distance"}, new int[]{R.id.trip_name, R.id.trip_date, R.id.trip_distance}));
	}

	/**
	 * Exports all trips to a new file in the export folder, then emails it when asked.
	 */
	private void export(String type, boolean email) {
		// The timestamp has second resolution, so two exports of one type in the same second share
		// a file name.
		String name = "Trips_" + new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date()) + "." + type;
		Intent intent = new Intent(this, FileExportService.class);
		intent.putExtra("fileName", new File(exportFolder(), name).getAbsolutePath());
		intent.putExtra("tripName", (String) null);
		intent.putExtra("email", email);
		startService(intent);
	}

	private void chooseImportFile() {
		ArrayList<File> files = new ArrayList<File>();
		for (File file : exportFolder().listFiles()) {
			// Only KML files, in any letter case, are offered for import.
			if (file.getName().toLowerCase().endsWith(".kml")) {
				files.add(file);
			}
		}
		// Handed the shared progress dialog, whose show listener pauses recording.
		FileChooserDialog chooser = new FileChooserDialog(this, progressDialog);
		chooser.setupFileList(files);
		chooser.show();
		openDialogs.add(chooser);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the activity is in the foreground; a result sent while it is
		// paused is not delivered and shows no toast.
		LocalBroadcastManager.getInstance(this).registerReceiver(exportSignalReceiver,
				new IntentFilter("com.torlenex.usaspeedometer.exportsignal"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(exportSignalReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses every tracked dialog still showing so none outlives the activity's window.
		for (Dialog dialog : openDialogs) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	/**
	 * Shows the result the export and import tasks report, and reloads the list after an import.
	 */
	private static class ExportSignalReceiver extends BroadcastReceiver {
		private TripList tripList;

		private ExportSignalReceiver(TripList tripList) {
			this.tripList = tripList;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A signal without messageId shows the ok string.
			Toast.makeText(tripList, intent.getIntExtra("messageId", R.string.ok), Toast.LENGTH_LONG).show();
			if (tripList.progressDialog.isShowing()) {
				tripList.progressDialog.dismiss();
			}
			tripList.openDialogs.remove(tripList.progressDialog);
			// Only signals flagged resetList, such as a finished import, reload the trips.
			if (intent.getBooleanExtra("resetList", false)) {
				tripList.loadTrips();
			}
		}
	}
}
