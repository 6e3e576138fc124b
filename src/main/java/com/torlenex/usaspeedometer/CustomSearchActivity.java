/*
 * Picks a date range in two taps on one date picker. The first tap stores the start of the chosen
 * day, relabels the button and shows a tip that fades out. The second tap stores the end of the
 * chosen day, then returns both times in milliseconds as result extras and finishes. onDestroy
 * cancels a pending fade.
 */
package com.torlenex.usaspeedometer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomSearchActivity extends androidx.appcompat.app.AppCompatActivity {
	/**
	 * The result is returned with resultCode 74 rather than a standard result constant.
	 */
	public static int requestCode = 73;
	public static int resultCode = 74;
	private SQLiteDatabase database;
	private DatePicker datePicker;
	private int tapCount = 0;
	private long startDateMs = 0, endDateMs = 0;
	private FadeOutRunnable fadeTask;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_search_activity_layout);
		Toolbar t = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(t);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		
		datePicker = (DatePicker) findViewById(R.id.date_picker);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefs.getString("unit_pref", "us");

		database = SpeedoDatabase.getDatabase(this);

	}

	public void runSearch(View v) {
		// The tap count decides whether the picked day is taken as the start or the end.
		tapCount++;
		int year = datePicker.getYear();
		int day = datePicker.getDayOfMonth();
		int month = datePicker.getMonth();
		// The start date counts from its first moment, the end date up to its last.
		Calendar c = new GregorianCalendar(year, month, day);
		// A picked day D becomes midnight of D+1 minus 1 ms, which is 23:59:59.999 on D in local
		// time.
		if (tapCount > 1) {
			c.add(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MILLISECOND, -1);
		}

		if (tapCount == 1) {
			startDateMs = c.getTimeInMillis();
			Button butt = (Button) findViewById(R.id.search_button);
			butt.setText("Save End Date");
			View tip = findViewById(R.id.tip);
			// Clearing here undoes a fill-after fade left by an earlier animation, so the tip
			// shows at full opacity.
			tip.clearAnimation();
			tip.setVisibility(View.VISIBLE);
			tip.setClickable(true);
			Handler fadeHandler = new Handler();
			fadeTask = new FadeOutRunnable(tip, fadeHandler);
			// The tip stays fully visible for 1500 ms, then fades over another 1500 ms.
			fadeHandler.postDelayed(fadeTask, 1500);
		} else {
			// Any tap after the first ends the activity, since finish follows right away.
			endDateMs = c.getTimeInMillis();
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putLong("startDateInMs", startDateMs);
			b.putLong("endDateInMs", endDateMs);
			intent.putExtras(b);
			setResult(resultCode, intent);
			finish();
		}

	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending fade stops it from touching the view after the activity is gone.
		if (fadeTask != null) {
			fadeTask.handler.removeCallbacks(fadeTask);
		}
	}

	/**
	 * It keeps its handler so onDestroy can remove it from the same queue.
	 */
	private static class FadeOutRunnable implements Runnable {
		private View v;
		private Handler handler;
		private FadeOutRunnable(View view, Handler handler) {
			this.v = view;
			this.handler = handler;
		}
		@Override
		public void run() {
			Animation a = new AlphaAnimation(1.0f, 0.0f);
			a.setDuration(1500);
			a.setInterpolator(new DecelerateInterpolator());
			// Fill-after keeps the view transparent until the listener hides it.
			a.setFillAfter(true);
			a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// If the context is null, the listener skips hiding the view.
					if (v.getContext() == null) return;
					try {
						v.clearAnimation();
						v.setVisibility(View.GONE);
						v.setClickable(false);
					} catch (Exception e) {}
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			v.startAnimation(a);
		}
	}
	


	

}
