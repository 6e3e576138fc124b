/*
 * Robolectric tests of the Statistics screen's totals. Before each test, five 30-minute trips are
 * written with TripListTest.saveTrip at whole-day offsets back from one captured time, and the
 * tests read the text of the totals views. The second test also walks the custom range flow:
 * CustomSearchActivity is started for a result, a date is picked and saved twice, and the result
 * is handed back to Statistics, which then hides the default totals and shows the custom ones.
 */
package com.torlenex.usaspeedometer;

import static com.torlenex.usaspeedometer.TripListTest.saveTrip;
import static com.torlenex.usaspeedometer.TripListTest.setPref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/** Trip totals for all time, the 7, 30 and 365-day windows, and a chosen date range. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

	private static final long DAY = 86400000L;
	private long now;

	@Before
	public void saveTrips() {
		now = new Date().getTime();
		// Each trip lasts 30 minutes; the rate is per km.
		saveTrip("Two days ago", "Trip1", now - 2 * DAY, 10000, 0.5);
		saveTrip("Twenty days ago", "Trip2", now - 20 * DAY, 20000, 0.25);
		saveTrip("Last spring", "Trip3", now - 200 * DAY, 40000, 0.05);
		saveTrip("Long ago", "Trip4", now - 400 * DAY, 80000, 0.1);
		// This TrackData row is in none of the totals asserted below. If it were counted, the
		// 7-day distance would be 1,010 km rather than 10 km and the 7-day charges $1,005.00
		// rather than $5.00.
		saveTrip("tempName", "TrackData", now - DAY, 1000000, 1.0);
	}

	@After
	public void tearDown() {
		SpeedoDatabase.closeDatabase();
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void totalsForAllTripsAndTheLastWeekMonthAndYear() {
		Statistics stats = Robolectric.buildActivity(Statistics.class).setup().get();

		// The four kept trips give 10 + 20 + 40 + 80 = 150 km, which is 93.2 miles, and 4 × 30
		// minutes = 2 hours. Charges are 10 × 0.5 + 20 × 0.25 + 40 × 0.05 + 80 × 0.1 = 5 + 5 + 2 +
		// 8 = $20.
		assertEquals("All Trips\nDistance 93.2 miles\nTime 02 hrs, 00 mins, 00 secs\nCharges $20.00", text(stats, R.id.statsAllTrips));
		// Only Trip1 is within 7 days: 10 km is 6.2 miles, and 10 × 0.5 = $5.
		assertEquals("6.2 miles", text(stats, R.id.stats7DayDistance));
		assertEquals("00 hrs, 30 mins, 00 secs", text(stats, R.id.stats7DayTime));
		assertEquals("$5.00", text(stats, R.id.stats7DayCharges));
		// Trip1 and Trip2 give 30 km, which is 18.6 miles, one hour and $10.
		assertEquals("18.6 miles", text(stats, R.id.stats30DayDistance));
		assertEquals("01 hrs, 00 mins, 00 secs", text(stats, R.id.stats30DayTime));
		assertEquals("$10.00", text(stats, R.id.stats30DayCharges));
		// Trip3 at 200 days is in and Trip4 at 400 days is out. That gives 70 km, which is 43.496
		// miles and is shown as 43.4, and $5 + $5 + $2 = $12.
		assertEquals("43.4 miles", text(stats, R.id.statsYearDistance));
		assertEquals("01 hrs, 30 mins, 00 secs", text(stats, R.id.statsYearTime));
		assertEquals("$12.00", text(stats, R.id.statsYearCharges));
	}

	@Test
	public void customSearchTotalsTheTripsBetweenTheChosenDates() {
		setPref("unit_pref", "metric");
		Calendar from = Calendar.getInstance();
		from.setTimeInMillis(now - 25 * DAY);
		Calendar to = Calendar.getInstance();
		to.setTimeInMillis(now - DAY);
		// Trips early on the first day and late on the last day of the range count too.
		saveTrip("First day", "Trip5", new GregorianCalendar(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH), 0, 0, 30).getTimeInMillis(), 1000, 0.0);
		saveTrip("Last day", "Trip6", new GregorianCalendar(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH), 23, 59, 0).getTimeInMillis(), 1000, 0.0);
		Statistics stats = Robolectric.buildActivity(Statistics.class).setup().get();
		stats.findViewById(R.id.custom_search_button).performClick();
		ShadowActivity.IntentForResult request = shadowOf(stats).getNextStartedActivityForResult();
		assertEquals(CustomSearchActivity.class.getName(), request.intent.getComponent().getClassName());

		CustomSearchActivity search = Robolectric.buildActivity(CustomSearchActivity.class, request.intent).setup().get();
		DatePicker picker = search.findViewById(R.id.date_picker);
		picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
		// The first press keeps the start date. The activity stays open and relabels its button
		// for the end date.
		search.findViewById(R.id.search_button).performClick();
		assertEquals("Save End Date", text(search, R.id.search_button));
		assertEquals(View.VISIBLE, search.findViewById(R.id.tip).getVisibility());
		picker.updateDate(to.get(Calendar.YEAR), to.get(Calendar.MONTH), to.get(Calendar.DAY_OF_MONTH));
		search.findViewById(R.id.search_button).performClick();
		assertTrue(search.isFinishing());

		Intent result = shadowOf(search).getResultIntent();
		// receiveResult passes the search's result code and intent to the onActivityResult of
		// Statistics, under the pending request that request.intent matches.
		shadowOf(stats).receiveResult(request.intent, shadowOf(search).getResultCode(), result);
		assertEquals(View.GONE, stats.findViewById(R.id.defaultStats).getVisibility());
		assertEquals(View.VISIBLE, stats.findViewById(R.id.customStats).getVisibility());
		DateFormat medium = DateFormat.getDateInstance(DateFormat.MEDIUM);
		assertEquals("Custom Search\nFrom " + medium.format(from.getTime()) + "\nTo " + medium.format(to.getTime()), text(stats, R.id.customTitle));
		// In range are Trip1 (10 km), Trip2 (20 km), and Trip5 and Trip6 (1 km each, rate 0),
		// which make 32 km and four 30-minute trips; the TrackData row on the last day is left
		// out. Charges are 5 + 5 = 10.00, shown with no currency sign.
		assertEquals("32.0 kilometers", text(stats, R.id.customStatsDistance));
		assertEquals("02 hrs, 00 mins, 00 secs", text(stats, R.id.customStatsDuration));
		assertEquals("10.00", text(stats, R.id.customStatsCharges));
	}
}
