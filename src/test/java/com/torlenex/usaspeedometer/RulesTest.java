/*
 * Checks the static helpers behind speed, distance and time display against hand-worked numbers:
 * great-circle meters, unit conversions that floor distances to a tenth and round speeds, dp/px at
 * a fixed density, and zero-padded durations.
 */
package com.torlenex.usaspeedometer;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The pure rules under the recording service and the trip screens. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void distanceIsGreatCircleMetersAndZeroToOrFromTheNoFixPoint() {
		// One degree along a meridian or the equator: 6371000 * pi / 180 m.
		assertEquals(111194.9, DistanceCalculator.distanceMeters(10, 20, 11, 20), 0.1);
		assertEquals(111194.9, DistanceCalculator.distanceMeters(0, 1, 0, 2), 0.1);
		// Longitude shrinks with latitude: 1 degree at 60 N is about half.
		assertEquals(55597.0, DistanceCalculator.distanceMeters(60, 10, 60, 11), 30);
		// Swapping the two ends must give the same distance, here for a long east-west pair far
		// from the no-fix point.
		assertEquals(DistanceCalculator.distanceMeters(40, -74, 34, -118),
				DistanceCalculator.distanceMeters(34, -118, 40, -74), 1e-6);
		// (0, 0) means "no fix", whichever end it is.
		assertEquals(0, DistanceCalculator.distanceMeters(0, 0, 1, 1), 0);
		assertEquals(0, DistanceCalculator.distanceMeters(1, 1, 0, 0), 0);
	}

	@Test
	public void distancesFloorToOneDecimalAndSpeedsRoundToWholeUnits() {
		// 1609 m is 0.99978 mi and floors to 0.9, while 1610 m is 1.0004 mi; rounding to nearest
		// would give 1.0 for both.
		assertEquals(0.9, UnitConversions.metersToMiles(1609), 0);
		assertEquals(1.0, UnitConversions.metersToMiles(1610), 0);
		// 1999 m is 1.999 km, which is cut down to 1.9 rather than rounded up to 2.0.
		assertEquals(1.9, UnitConversions.metersToKilometers(1999), 0);
		assertEquals(2.0, UnitConversions.metersToKilometers(2000), 0);
		assertEquals(23, UnitConversions.mpsToMph(10.2), 0); // 22.8
		assertEquals(22, UnitConversions.mpsToMph(10), 0);   // 22.37
		assertEquals(37, UnitConversions.mpsToKmh(10.2), 0); // 36.72
		assertEquals(4.4704, UnitConversions.mphToMps(10), 1e-9);
		assertEquals(10.0, UnitConversions.kmhToMps(36), 1e-4);
	}

	/**
	 * xxhdpi is a density of 3, so 10 dp is 30 px and 1.6 dp is 4.8 px, which rounds up to 5.
	 */
	@Test
	@Config(qualifiers = "xxhdpi")
	public void dpAndPxConvertAtTheScreenDensity() {
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(30, UnitConversions.dpToPx(10, context));
		assertEquals(5, UnitConversions.dpToPx(1.6f, context)); // 4.8
		assertEquals(10f, UnitConversions.pxToDp(30, context), 1e-6);
	}

	@Test
	public void durationsPadEachFieldToTwoDigits() {
		assertEquals("01:02:05", UnitConversions.formatSeconds(3725));
		assertEquals("00:00:59", UnitConversions.formatSeconds(59));
		assertEquals("10:59:09", UnitConversions.formatSeconds(10 * 3600 + 59 * 60 + 9));
		// The hour field grows past two digits instead of wrapping, so 123 hours prints in full.
		assertEquals("123:00:00", UnitConversions.formatSeconds(123 * 3600));
		assertEquals("09:10:00", UnitConversions.formatDuration(9, 10, 0));
	}
}
