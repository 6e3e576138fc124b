package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public class TripExportTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private boolean sendEmail;
	private String tripName;
	private File file;

	@Override
	protected Boolean doInBackground(Void... params) {
		return writeTripsToFile(params);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		notifyResult(result);
		
	}

	// Constructor
	public TripExportTask(Context context, String tripName, File f, boolean sendEmail) {
		this.tripName = tripName;
		this.file = f;
		this.context = context;
		this.sendEmail = sendEmail;
	}

	public Boolean writeTripsToFile(Void... voids) {
		// Create the formats that are going to be used.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String units = prefs.getString("unit_pref", "us");
		final GregorianCalendar calendar = (GregorianCalendar) GregorianCalendar.getInstance();
		final SimpleDateFormat dateFormatter = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
		final DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance();
		final SimpleDateFormat timeFormatter = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.LONG);
		dateFormatter.applyPattern("MMMM d, yyyy");
		decimalFormat.setMaximumFractionDigits(2);
		decimalFormat.setMinimumFractionDigits(2);
		
		final boolean is24Hour = prefs.getBoolean("pref_24_hour_time", false);

		// get the database object and do a query
		SQLiteDatabase db = SpeedoDatabase.getDatabase(context);
		// The table is created here if absent so the query below never fails on a fresh install;
		// the column list must match the SELECTs and the reads by column name.
		db.execSQL("CREATE TABLE IF NOT EXISTS TripTable ("
				+ "TripName TEXT, "
				+ "RelatedTableName TEXT, "
				+ "TripStartTime INTEGER, "
				+ "TripEndTime INTEGER, "
				+ "TripStartLatitude REAL, "
				+ "TripStartLongitude REAL, "
				+ "StartAddress TEXT, "
				+ "TripEndLatitude REAL, "
				+ "TripEndLongitude REAL, "
				+ "EndAddress TEXT, "
				+ "TripDistanceMeters INTEGER, "
				+ "TripMaxSpeedMetersPerSec REAL, "
				+ "TripAverageSpeedMetersPerSec REAL, "
				+ "ReimbursementPerKm REAL, "
				+ "TripPauseTime INTEGER"
				+ ");");

		Cursor cursor;
		// A null trip name exports every trip except the row named 'tempName'; otherwise only rows
		// with exactly that name are exported, bound as a parameter.
		if (tripName == null) {
			cursor = db.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime, TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, "
					+ "EndAddress, TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm, TripPauseTime FROM TripTable where TripName != 'tempName'", null);
		} else {
			cursor = db.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime, TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, "
					+ "EndAddress, TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm, TripPauseTime FROM TripTable where TripName = ?",
					new String[] { tripName });
		}

		// variable to store trip name from the current row being read
		String currentTripName;
		String startAddress;
		String endAddress;

		// variables to store column names (may differ based on whether user
		// chooses US customary or metric units)
		String distanceColumn = "Distance (km)";
		String averageSpeedColumn = "Speed (kph)";
		String maxSpeedColumn = "Max Speed (kph)";
		String rateColumn = "Reimbursement Rate";

		// variables to store trip vitals from the current row being read
		long tripStartTime;
		long tripFinishTime;
		double startLatitude;
		double startLongitude;
		double endLatitude;
		double endLongitude;
		int totalDistance;
		double distance;
		double averageSpeed;
		double maxSpeed;
		long tripPauseTime;
		
		double reimbursementPerKm;
		double reimbursement;

		Date date;
		

		// An empty result returns false, which notifyResult reports as an I/O error rather than
		// writing an empty file.
		if (cursor.getCount() == 0) {
			cursor.close();
			return false;
		} else {

			// strings to hold trip vitals and other row elements
			String tripDate;
			String tripDuration;
			String pauseTime;
			String startTime;
			String finishTime;
			String adjustedTripDuration;

			// Check the units selected, and adjust appropriate column names
			// accordingly.
			if (units.equals("us")) {
				distanceColumn = "Distance (mi)";
				averageSpeedColumn = "Average Speed (mph)";
				maxSpeedColumn = "Max Speed (mph)";
				rateColumn = "Charge Per Mile";
			}

			// create header row
			StringBuffer buffer = new StringBuffer("Trip Name,Trip Date,Trip Duration,Adjusted Trip Duration (minus pauses), Start Time,Finish Time,Time In Pauses,"
					+ "Start Address,Start Latitude,Start Longitude,End Address,End Latitude,End Longitude,"
					+ distanceColumn
					+ ","
					+ averageSpeedColumn
					+ ","
					+ maxSpeedColumn
					+ "," + rateColumn + "," + "Reimbursement" + ",," + "\n");

			// read each row of the cursor, and add the fields to the buffer
			if (cursor.moveToFirst()) {
				do {
					// retrieve selected trip vitals from the current row (and
					// column).
					currentTripName = cursor.getString(cursor.getColumnIndex("TripName"));
					// Text fields are wrapped in double quotes so commas inside names, addresses
					// and formatted dates do not split CSV columns; a quote inside a name or
					// address is doubled.
					currentTripName = "\"" + currentTripName.replace("\"", "\"\"") + "\"";
					tripStartTime = cursor.getLong(cursor.getColumnIndex("TripStartTime"));
					tripFinishTime = cursor.getLong(cursor.getColumnIndex("TripEndTime"));

					startLatitude = cursor.getDouble(cursor.getColumnIndex("TripStartLatitude"));
					startLongitude = cursor.getDouble(cursor.getColumnIndex("TripStartLongitude"));
					startAddress = cursor.getString(cursor.getColumnIndex("StartAddress"));
					startAddress = "\"" + String.valueOf(startAddress).replace("\"", "\"\"") + "\"";

					endLatitude = cursor.getDouble(cursor.getColumnIndex("TripEndLatitude"));
					endLongitude = cursor.getDouble(cursor.getColumnIndex("TripEndLongitude"));
					endAddress = cursor.getString(cursor.getColumnIndex("EndAddress"));
					endAddress = "\"" + String.valueOf(endAddress).replace("\"", "\"\"") + "\"";

					totalDistance = cursor.getInt(cursor.getColumnIndex("TripDistanceMeters"));
					maxSpeed = cursor.getDouble(cursor.getColumnIndex("TripMaxSpeedMetersPerSec"));
					averageSpeed = cursor.getDouble(cursor.getColumnIndex("TripAverageSpeedMetersPerSec"));
					reimbursementPerKm = cursor.getDouble(cursor.getColumnIndex("ReimbursementPerKm"));
					tripPauseTime = cursor.getLong(cursor.getColumnIndex("TripPauseTime"));
					
					// The rate is stored per kilometre and the distance in metres, hence the
					// division by 1000, then rounding to cents. Example: 12500 m at 0.40 per km
					// gives 5.00.
					reimbursement = ((double) totalDistance * reimbursementPerKm) / 1000;
					reimbursement = (double) Math.round(reimbursement * 100) / 100;

					// convert the rate to per mile if the user selected US units.
					if (units.equals("us")) {
						// Only the displayed rate is converted to per mile; the reimbursement
						// above is already computed from the per-km rate, so reordering these
						// steps would change the total. Example: 0.40 per km becomes 0.64 per
						// mile.
						reimbursementPerKm = 1.60934 * reimbursementPerKm;
						reimbursementPerKm = (double) Math.round(reimbursementPerKm * 100) / 100;
					}


					// calculate the time from the time recorded in
					// milliseconds. Seconds are used instead of milliseconds.
					int seconds = (int) tripPauseTime / 1000;
					pauseTime = UnitConversions.formatSeconds(seconds);
					pauseTime = "\"" + pauseTime + "\"";

					date = new Date(tripStartTime);
					tripDate = dateFormatter.format(date);
					tripDate = "\"" + tripDate + "\"";

					long durationSeconds = (tripFinishTime - tripStartTime) / 1000;
					seconds = (int) durationSeconds;
					tripDuration = UnitConversions.formatSeconds(seconds);
					tripDuration = "\"" + tripDuration + "\"";

					// The adjusted duration subtracts pause seconds from the elapsed seconds.
					// Example: 3600 s elapsed with 600000 ms paused gives 3000 s.
					seconds = (int) (durationSeconds - tripPauseTime / 1000);
					adjustedTripDuration = UnitConversions.formatSeconds(seconds);
					adjustedTripDuration = "\"" + adjustedTripDuration + "\"";
					
					calendar.setTime(date);
					startTime = TripList.formatTime(calendar, date, timeFormatter, is24Hour);
					startTime = "\"" + startTime + "\"";
					// The same Date object is reused for the finish time, so the start time must
					// be formatted before this line.
					date.setTime(tripFinishTime);
					calendar.setTime(date);
					finishTime = TripList.formatTime(calendar, date, timeFormatter, is24Hour);
					finishTime = "\"" + finishTime + "\"";
					
					if (units.equals("us")) {
						distance = UnitConversions.metersToMiles((double) totalDistance);
						averageSpeed = UnitConversions.mpsToMph(averageSpeed);
						maxSpeed = UnitConversions.mpsToMph(maxSpeed);
					} else {
						distance = UnitConversions.metersToKilometers((double) totalDistance);
						averageSpeed = UnitConversions.mpsToKmh(averageSpeed);
						maxSpeed = UnitConversions.mpsToKmh(maxSpeed);
					}
					
					//create string and append it to the buffer.  Add a newline character at the end.
					buffer.append(currentTripName + "," + tripDate + "," + tripDuration + "," + adjustedTripDuration + "," + startTime + "," + finishTime + "," + pauseTime + "," + startAddress + "," + (double) Math.round(startLatitude * 1000000) / 1000000
							+ "," + (double) Math.round(startLongitude * 1000000) / 1000000 + "," + endAddress + "," + (double) Math.round(endLatitude * 1000000) / 1000000 + "," + (double) Math.round(endLongitude * 1000000) / 1000000 + "," 
							+ distance + "," + averageSpeed + "," + maxSpeed + "," + String.valueOf(reimbursementPerKm) + "," + String.valueOf(reimbursement)+ "," + "\n");

				} while (cursor.moveToNext());

				// An empty result was closed before reaching here.
				if (cursor != null) {
					cursor.close();
				}

				// create string from the buffer
				String csv = buffer.toString();

				// A write failure returns false, which notifyResult reports as an I/O error; the
				// writer is closed either way.
				try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file))) {
					// write the string to a file using FileWriter and
					// BufferedWriter.
					bufferedWriter.write(csv, 0, csv.length());
					bufferedWriter.flush();

				} catch (IOException io) {
					return false;
				}
			}
		}
		return true;
	}

	// Method to notify other components that the export process has finished.
	// Caller can specify whether the file will be emailed to the user or not.
	public void notifyResult(Boolean result) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent("com.torlenex.usaspeedometer.exportsignal");
		Bundle b = new Bundle();

		if (result == false) {// notify failure
			b.putInt("messageId", R.string.io_error);
			intent.putExtras(b);
			lbm.sendBroadcast(intent);
		}
		if (result == true) {// notify export successful
			if (sendEmail == false) {
				b.putInt("messageId", R.string.export_successful);
				intent.putExtras(b);
				lbm.sendBroadcast(intent);
			}

			if (sendEmail == true) {
				b.putInt("messageId", R.string.export_successful);
				intent.putExtras(b);
				lbm.sendBroadcast(intent);

				// The email chooser is started from a non-activity context, which is why
				// FLAG_ACTIVITY_NEW_TASK is set.

				// create email intent to attach file to.
				Intent email = new Intent(android.content.Intent.ACTION_SEND);
				email.setType("text/plain");
				email.putExtra(android.content.Intent.EXTRA_EMAIL, "");
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, "My Trips");
				email.putExtra(android.content.Intent.EXTRA_TEXT, "The attached file shows the statistics for my trips.  View the file in a spreadsheet program like Microsoft Excel.");
				email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

				Intent chooser = Intent.createChooser(email, "Email trip data");
				chooser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(chooser);
			}
		}

		// stop the export service.
		Intent destroy = new Intent();
		destroy.setClassName(context, "com.torlenex.usaspeedometer.FileExportService");
		context.stopService(destroy);
	}
}
