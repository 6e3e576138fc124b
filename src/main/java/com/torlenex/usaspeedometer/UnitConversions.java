/*
 * Static helpers that convert between dp and pixels, meters and miles or kilometers, and speed
 * units, and that format durations. formatSeconds splits a second count into hours, minutes and
 * seconds and passes them to formatDuration for colon-separated text; Statistics splits that text
 * on colons.
 */
package com.torlenex.usaspeedometer;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class UnitConversions {
	
	
	public static int dpToPx(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Rounded to the nearest pixel. Example: 10 dp at 480 dpi gives 30.
		int px = Math.round(dp * (metrics.densityDpi / 160.0f));
		return px;
	}
	
	
	public static float pxToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of dpToPx without rounding: 30 px at 480 dpi gives 10.0 dp.
		return px / (metrics.densityDpi / 160.0f);
	}
	
	
	public static double metersToMiles(double meters) {
		// Math.floor truncates the result to one decimal place.
		return Math.floor(meters * .000621371 * 10.0) / 10.0;
	}
	
	public static double metersToKilometers(double meters) {
		// Also truncates to one decimal, so 1,999 m gives 1.9, not 2.0.
		return Math.floor(meters/1000.0*10.0) / 10.0;
	}
	
	public static String formatDuration(int h, int m, int s) {
		String hours = String.valueOf(Math.abs(h));
		String minutes = String.valueOf(Math.abs(m));
		String seconds = String.valueOf(Math.abs(s));
		
		// Each field is padded to two digits from its absolute value. Hours of 100 or more keep
		// all their digits, so (123, 4, 5) gives 123:04:05.
		if (Math.abs(s) < 10) {
			seconds = "0" + seconds;
		}
		
		if (Math.abs(m) < 10) {
			minutes = "0" + minutes;
		}
		
		if (Math.abs(h) < 10) {
			hours = "0" + hours;
		}
		return hours + ":" + minutes + ":" + seconds;
	}
	
	/**
	 * For example, 86,400 seconds gives 24:00:00, because hours are not wrapped into days.
	 */
	public static String formatSeconds(int duration) {
		int hours = duration/3600;
		int minutes = (duration%3600)/60;
		int seconds = (duration%3600)%60;
		
		return formatDuration(hours, minutes, seconds);
	}

	
	public static double mpsToMph(double mps) {
		// Rounded to a whole number even though the type is double; 10 m/s gives 22.0.
		return Math.round(mps*2.23694);
	}
	
	public static double mpsToKmh(double mps) {
		return Math.round(mps*3.60);
	}
	
	public static double kmhToMps(double kmh) {
		return kmh*0.277778;
	}
	
	public static double mphToMps(double mph) {
		return mph*0.44704;
	}

}
