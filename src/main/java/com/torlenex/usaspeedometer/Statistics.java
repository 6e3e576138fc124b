/*
 * Shows driving totals from recorded trips: distance, duration and charges for all trips and for
 * trips started in the last 7, 30 and 365 days. onCreate reads the unit preference into
 * unitSystem, opens the database through SpeedoDatabase and runs one TripTable query per period,
 * summing the rows and writing text into the views. customSearch starts CustomSearchActivity to
 * pick a date range, and onActivityResult sums that range the same way, hides the default block
 * and shows the custom one. onActivityResult reuses the unitSystem and database fields that
 * onCreate set.
 */
package com.torlenex.usaspeedometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

public class Statistics extends androidx.appcompat.app.AppCompatActivity {

	/**
	 * Set in onCreate, and reopened in onActivityResult if it is null or no longer open.
	 */
	private SQLiteDatabase database;
	/**
	 * "us" selects miles and a dollar sign; any other value selects kilometers with no currency
	 * symbol. Overwritten from the unit_pref preference in onCreate.
	 */
	private String unitSystem = "us";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_statistics);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    unitSystem = prefs.getString("unit_pref", "us");
		
		long tripsDistance, total7DayTripDistance, total30DayTripDistance, totalYearTripDistance;
		int distanceInMeters;
		double reimbursement, chargeForAllTrips = 0.0, total7DayCharges = 0.0, total30DayCharges = 0.0, totalYearCharges = 0.0;
		long tripsDuration, total7DayTripDuration, total30DayTripDuration, totalYearTripDuration;
		int startTime, endTime;
		tripsDistance = total7DayTripDistance = total30DayTripDistance = totalYearTripDistance = 0;
		tripsDuration = total7DayTripDuration = total30DayTripDuration = totalYearTripDuration = 0;
		String statisticsText = "";
		  
		database = SpeedoDatabase.getDatabase(this);
		// Creates the table when it does not exist yet, so the SELECTs below work before any trip
		// has been saved.
		database.execSQL("CREATE TABLE IF NOT EXISTS TripTable (TripName TEXT, RelatedTableName TEXT, TripStartTime INTEGER, TripEndTime INTEGER," +
			" TripStartLatitude REAL, TripStartLongitude REAL, StartAddress TEXT, TripEndLatitude REAL, TripEndLongitude REAL, EndAddress TEXT," +
			" TripDistanceMeters INTEGER, TripMaxSpeedMetersPerSec REAL, TripAverageSpeedMetersPerSec REAL, ReimbursementPerKm REAL," +
			" TripPauseTime INTEGER);");
		
		// Every query in this class leaves out rows named tempName. The loops read only the two
		// time columns, TripDistanceMeters and ReimbursementPerKm, out of the listed columns.
		Cursor c = database.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime," +
			" TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, EndAddress," +
			" TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm" +
			" FROM TripTable where TripName != 'tempName'", null);
		
		TextView allTime = (TextView) findViewById(R.id.statsAllTrips);
		TextView distance7days = (TextView) findViewById(R.id.stats7DayDistance);
		TextView time7days = (TextView) findViewById(R.id.stats7DayTime);
		TextView reimburse7days = (TextView) findViewById(R.id.stats7DayCharges);
		TextView distance30days = (TextView) findViewById(R.id.stats30DayDistance);
		TextView time30days = (TextView) findViewById(R.id.stats30DayTime);
		TextView reimburse30days = (TextView) findViewById(R.id.stats30DayCharges);
		TextView distanceYear = (TextView) findViewById(R.id.statsYearDistance);
		TextView timeYear = (TextView) findViewById(R.id.statsYearTime);
		TextView reimburseYear = (TextView) findViewById(R.id.statsYearCharges);
		
		// Charges always show exactly two fraction digits, with grouping taken from the default
		// locale; for example, 1234.5 shows as 1,234.50 under US English.
		DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
		formatter.setMinimumFractionDigits(2);
		formatter.setMaximumFractionDigits(2);
		
		
		
		// Each cutoff is a fixed span of milliseconds back from now. For example, 7 days is
		// 604,800,000 ms. The L suffix keeps the products in long arithmetic, because 30 days
		// (2,592,000,000) and 365 days would overflow an int.
		long currentTime = new Date().getTime();
		long sevenDaysMark = currentTime - (7L*24*60*60*1000);
		long thirtyDaysMark = currentTime - (30L*24*60*60*1000);
		long oneYearMark = currentTime - (365L*24*60*60*1000);
		
		
		// Add all distances, time, and reimbursement together and display results
		//ALL TRIP STATISTICS =========================================================
		
		if (c.moveToFirst()) {
			// Each row adds end minus start time to the duration, its meters to the distance, and
			// ReimbursementPerKm times its kilometers to the charge. For example, a rate of 0.5
			// over 12,000 m adds 6.0.
			do {
				endTime = c.getInt(c.getColumnIndex("TripEndTime"));
				startTime = c.getInt(c.getColumnIndex("TripStartTime"));
				tripsDuration += endTime - startTime;
				distanceInMeters = c.getInt(c.getColumnIndex("TripDistanceMeters"));
				tripsDistance += distanceInMeters;
				reimbursement = c.getDouble(c.getColumnIndex("ReimbursementPerKm"));
				chargeForAllTrips += reimbursement * (distanceInMeters/1000.0);
			} while(c.moveToNext());
		}
		

		String currency = "";
		String totalDistance;
		
		// The unit setting picks both the distance conversion and the currency prefix. Both
		// conversions truncate to one decimal place.
		if (unitSystem.equals("us")) {
			totalDistance = UnitConversions.metersToMiles(tripsDistance) + " miles";
			currency = "$";
		}
		
		else {
			totalDistance = UnitConversions.metersToKilometers(tripsDistance) + " kilometers";
			currency = "";
		}
		
		// The summed milliseconds are rounded to whole seconds. For example, 3,725,400 ms becomes
		// 3725 s, which formatSeconds turns into 01:02:05.
		long timeInSeconds = Math.round(tripsDuration/1000.0);
		String totalDuration = UnitConversions.formatSeconds((int) timeInSeconds);
		// Indexing t[0] to t[2] relies on formatSeconds returning three colon-separated fields.
		String[] t = totalDuration.split(":");
		String totalCharge = currency + formatter.format(chargeForAllTrips);
		
		statisticsText = "All Trips";
		statisticsText += "\nDistance " + totalDistance;
		statisticsText += "\nTime " + t[0] + " hrs, " + t[1] + " mins, " + t[2] + " secs";
		statisticsText += "\nCharges " + totalCharge;
		
		allTime.setText(statisticsText);
		// Closed before c is reassigned to the next period's query.
		c.close();
		
		
		
		// 7 DAY STATISTICS
		
		String distancePerWeek;
		String timePerWeek;
		String chargePerWeek;
		
		// BETWEEN includes both ends and tests only the start time, so a trip that began inside
		// the window counts in full even if it ended later.
		c = database.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime," +
				" TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, EndAddress," +
				" TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm" +
				" FROM TripTable where TripName != 'tempName' AND TripStartTime BETWEEN " +sevenDaysMark+ " AND " +currentTime, null);
		
		if (c.moveToFirst()) {
			do {
				endTime = c.getInt(c.getColumnIndex("TripEndTime"));
				startTime = c.getInt(c.getColumnIndex("TripStartTime"));
				total7DayTripDuration += endTime - startTime;
				distanceInMeters = c.getInt(c.getColumnIndex("TripDistanceMeters"));
				total7DayTripDistance += distanceInMeters;
				reimbursement = c.getDouble(c.getColumnIndex("ReimbursementPerKm"));
				total7DayCharges += reimbursement * (distanceInMeters/1000.0);
			} while(c.moveToNext());
		}
		
		// In non-US units this stays empty, so charges show without a symbol.
		String currencyFor7Days = "";
		
		
		if (unitSystem.equals("us")) {
			distancePerWeek = UnitConversions.metersToMiles(total7DayTripDistance) + " miles";
			currencyFor7Days = "$";
		}
		
		else {
			distancePerWeek = UnitConversions.metersToKilometers(total7DayTripDistance) + " kilometers";
		}
		
		// Uses the same rounding and three-field split as the all-trips block, but distance, time
		// and charge each go into their own view instead of one combined text.
		timeInSeconds = Math.round(total7DayTripDuration/1000.0);
		totalDuration = UnitConversions.formatSeconds((int) timeInSeconds);
		t = totalDuration.split(":");
		timePerWeek = t[0] + " hrs, " + t[1] + " mins, " + t[2] + " secs";
		chargePerWeek = currencyFor7Days + formatter.format(total7DayCharges);
		
		
		distance7days.setText(distancePerWeek);
		time7days.setText(timePerWeek);
		reimburse7days.setText(chargePerWeek);
		c.close();
		
		
		//30 DAYS STATISTICS ==========================================================
		
		String distancePerMonth = "";
		String timePerMonth = "";
		String chargePerMonth = "";
		
		String currencyFor30Days = "";
		
		// The window starts at thirtyDaysMark, 2,592,000,000 ms before currentTime, and otherwise
		// filters like the 7-day query.
		c = database.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime," +
				" TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, EndAddress," +
				" TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm" +
				" FROM TripTable where TripName != 'tempName' AND TripStartTime BETWEEN " +thirtyDaysMark+ " AND " +currentTime, null);
		
		if (c.moveToFirst()) {
			do {
				endTime = c.getInt(c.getColumnIndex("TripEndTime"));
				startTime = c.getInt(c.getColumnIndex("TripStartTime"));
				total30DayTripDuration += endTime - startTime;
				distanceInMeters = c.getInt(c.getColumnIndex("TripDistanceMeters"));
				total30DayTripDistance += distanceInMeters;
				reimbursement = c.getDouble(c.getColumnIndex("ReimbursementPerKm"));
				total30DayCharges += reimbursement * (distanceInMeters/1000.0);
			} while(c.moveToNext());
		}
		
		// Sets the currency only in the US branch; the empty default covers the other case.
		if (unitSystem.equals("us")) {
			distancePerMonth = UnitConversions.metersToMiles(total30DayTripDistance) + " miles";
			currencyFor30Days = "$";
		}
		
		else {
			distancePerMonth = UnitConversions.metersToKilometers(total30DayTripDistance) + " kilometers";
		}
		
		timeInSeconds = Math.round(total30DayTripDuration/1000.0);
		totalDuration = UnitConversions.formatSeconds((int) timeInSeconds);
		t = totalDuration.split(":");
		timePerMonth = t[0] + " hrs, " + t[1] + " mins, " + t[2] + " secs";
		chargePerMonth = currencyFor30Days + formatter.format(total30DayCharges);
		
		distance30days.setText(distancePerMonth);
		time30days.setText(timePerMonth);
		reimburse30days.setText(chargePerMonth);
		c.close();
		
		
		//1 YEAR STATISTICS ===========================================================
		
		String distancePerYear = "";
		String timePerYear = "";
		String chargePerYear = "";
		
		String currencyForYear = "";
		
		// The year window is a flat 365 days, 31,536,000,000 ms, whatever the calendar year's
		// length.
		c = database.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime," +
				" TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, EndAddress," +
				" TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm" +
				" FROM TripTable where TripName != 'tempName' AND TripStartTime BETWEEN " +oneYearMark+ " AND " +currentTime, null);
		
		if (c.moveToFirst()) {
			do {
				endTime = c.getInt(c.getColumnIndex("TripEndTime"));
				startTime = c.getInt(c.getColumnIndex("TripStartTime"));
				totalYearTripDuration += endTime - startTime;
				distanceInMeters = c.getInt(c.getColumnIndex("TripDistanceMeters"));
				totalYearTripDistance += distanceInMeters;
				reimbursement = c.getDouble(c.getColumnIndex("ReimbursementPerKm"));
				totalYearCharges += reimbursement * (distanceInMeters/1000.0);
			} while(c.moveToNext());
		}
		

		if (unitSystem.equals("us")) {
			distancePerYear = UnitConversions.metersToMiles(totalYearTripDistance) + " miles";
			currencyForYear = "$";
		}
		
		else {
			distancePerYear = UnitConversions.metersToKilometers(totalYearTripDistance) + " kilometers";
			
		}
		
		timeInSeconds = Math.round(totalYearTripDuration/1000.0);
		totalDuration = UnitConversions.formatSeconds((int) timeInSeconds);
		t = totalDuration.split(":");
		timePerYear = t[0] + " hrs, " + t[1] + " mins, " + t[2] + " secs";
		chargePerYear = currencyForYear + formatter.format(totalYearCharges);
		
		distanceYear.setText(distancePerYear);
		timeYear.setText(timePerYear);
		reimburseYear.setText(chargePerYear);
		// Last query of onCreate; the database field stays open for onActivityResult.
		c.close();
	}
	


	/**
	 * Takes a View so it can serve as a click handler. The request code passed here is the one
	 * onActivityResult checks for before handling the result.
	 */
	public void customSearch(View view) {
		Intent csIntent = new Intent(this, CustomSearchActivity.class);
		startActivityForResult(csIntent, CustomSearchActivity.requestCode);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_from_left);
	}
	
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

	}
	
	
	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		TextView customTitle, distance, time, charge;
		long customDistance, customMillis;
		double customCharges;
		String customDistanceText, customTimeText, currencySymbol;
		customDistance = customMillis = 0;
		customCharges = 0;
		customDistanceText = customTimeText = currencySymbol = "";
		Cursor c;
		
		// Acts only on a result from CustomSearchActivity with its own result code and a non-null
		// Intent; any other result leaves the screen as it was.
		if (requestCode == CustomSearchActivity.requestCode && resultCode == CustomSearchActivity.resultCode && data != null) {
			Bundle extras = data.getExtras();
			// Both bounds are epoch milliseconds, and a missing key reads as 0.
			long startDate = extras.getLong("startDateInMs");
			long endDate = extras.getLong("endDateInMs");
			// Hides the fixed-period block and shows the custom block in its place.
			findViewById(R.id.defaultStats).setVisibility(View.GONE);
			findViewById(R.id.customStats).setVisibility(View.VISIBLE);
			
			java.text.DateFormat dFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
			Date date = new Date(startDate);
			customTitle = (TextView) findViewById(R.id.customTitle);
			String title = "Custom Search\nFrom " + dFormat.format(date) + "\nTo ";
			// The same Date object is reused for the end date once the start date has been
			// formatted.
			date.setTime(endDate);
			title += dFormat.format(date);
			customTitle.setText(title);
			
			int tripStartTime, tripEndTime, distanceInMeters;
			double reimbursementPerKm;
			
			// Queries only after making sure the handle exists and is open.
			if (database == null || !database.isOpen()) {
				database = SpeedoDatabase.getDatabase(this);
			}
			
			// The range includes both dates and tests start time only, as the fixed-period queries
			// do.
			c = database.rawQuery("SELECT TripName, RelatedTableName, TripStartTime, TripEndTime," +
					" TripStartLatitude, TripStartLongitude, StartAddress, TripEndLatitude, TripEndLongitude, EndAddress," +
					" TripDistanceMeters, TripMaxSpeedMetersPerSec, TripAverageSpeedMetersPerSec, ReimbursementPerKm" +
					" FROM TripTable where TripName != 'tempName' AND TripStartTime BETWEEN " +startDate+ " AND " +endDate, null);
			
			//Add distances, time, and charges together and display results
			if (c.moveToFirst()) {
				do {
					tripEndTime = c.getInt(c.getColumnIndex("TripEndTime"));
					tripStartTime = c.getInt(c.getColumnIndex("TripStartTime"));
					customMillis += tripEndTime - tripStartTime;
					distanceInMeters = c.getInt(c.getColumnIndex("TripDistanceMeters"));
					customDistance += distanceInMeters;
					reimbursementPerKm = c.getDouble(c.getColumnIndex("ReimbursementPerKm"));
					customCharges += reimbursementPerKm * (distanceInMeters/1000.0);
				} while(c.moveToNext());
			}
			c.close();
			
			if (unitSystem.equals("us")) {
				customDistanceText = UnitConversions.metersToMiles(customDistance) + " miles";
				currencySymbol = "$";
			}
			
			else {
				customDistanceText = UnitConversions.metersToKilometers(customDistance) + " kilometers";
				currencySymbol = "";
			}
			
			// Rounded and split the same way as in onCreate. A new formatter is built here because
			// the one in onCreate was local to that method.
			long timeInSeconds = Math.round(customMillis/1000.0);
			customTimeText = UnitConversions.formatSeconds((int) timeInSeconds);
			String[] s = customTimeText.split(":");
			
			DecimalFormat formatter = (DecimalFormat) DecimalFormat.getInstance();
			formatter.setMinimumFractionDigits(2);
			formatter.setMaximumFractionDigits(2);
			
			distance = (TextView) findViewById(R.id.customStatsDistance);
			time = (TextView) findViewById(R.id.customStatsDuration);
			charge = (TextView) findViewById(R.id.customStatsCharges);
			
			distance.setText(customDistanceText);
			time.setText(s[0] + " hrs, " + s[1] + " mins, " + s[2] + " secs");
			charge.setText(currencySymbol + formatter.format(customCharges));
		}
	}


	
}
