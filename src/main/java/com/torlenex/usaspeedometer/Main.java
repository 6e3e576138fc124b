/*
 * Runs the app's main screen. It starts the recording SpeedometerService if it is not already
 * running, and swaps speedometer screens and the screen selector into one container, remembering
 * the chosen screen as an int preference. Menu and selector actions become commands sent to the
 * service as local broadcasts with a data extra. The trip dialog held in speedoDialog is the one
 * that the save, map and command buttons dismiss. Saving a trip or quitting without saving
 * finishes the activity after sending its command.
 */
package com.torlenex.usaspeedometer;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Hosts the speedometer screens and the screen selector, keeps the recording service running and
 * sends the trip commands of its menu to that service.
 */
public class Main extends androidx.appcompat.app.AppCompatActivity implements ScreenSelectFragment.OnScreenSelectedListener, DoneListener {

	/**
	 * Replaced on each showSpeedoDialog call; menuCommand, saveTrip and showCurrentTrip dismiss
	 * whichever one is current, so they must only run from its buttons.
	 */
	public Dialog speedoDialog;
	public boolean gpsConnectSoundPlayed = false, gpsSignalAcquiredSpeechPlayed = false, controlPanelEnabled = false;
	private SharedPreferences prefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Starting the service begins a trip; a running one keeps the trip it has.
		if (!isServiceRunning(SpeedometerService.class, this)) {
			startService(new Intent(this, SpeedometerService.class));
		}

		// Each action has a button on the first screen and one among the meter buttons; showScreen
		// shows whichever pair suits the current screen.
		findViewById(R.id.rangefinder_button).setOnClickListener((view) -> showScreenSelect());
		findViewById(R.id.buttonMeterMenu).setOnClickListener((view) -> showScreenSelect());
		findViewById(R.id.nearby_button).setOnClickListener((view) -> showSpeedoDialog());
		findViewById(R.id.buttonMeterMenu2).setOnClickListener((view) -> showSpeedoDialog());

		// Restores the last screen; with no stored value it opens type 0, the first screen without
		// HUD.
		showScreen(prefs.getInt("lastFragmentType", 0));
	}

	/**
	 * Walks the list of running services and matches on class name alone, so any listed service of
	 * that class counts as running.
	 */
	public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Shows the screen of a stored type: the pair (0/1, 2/3, 4/5) picks the screen and an odd
	 * value its HUD mode. Pair 6/7 has no screen in this version and shows the first one.
	 */
	private void showScreen(int fragmentType) {
		// Example: type 5 gives hud true and pair 5 / 2 = 2, the SpeedometerFragment3 screen.
		boolean hud = fragmentType % 2 == 1;
		Fragment screen;
		if (fragmentType / 2 == 1) {
			screen = SpeedometerFragment4.newInstance(hud, null);
		} else if (fragmentType / 2 == 2) {
			screen = SpeedometerFragment3.newInstance(hud, null);
		} else {
			screen = SpeedometerFragment.newInstance(hud, null);
		}
		// commitNow finishes the replacement synchronously, before the button visibility below is
		// set.
		getSupportFragmentManager().beginTransaction().replace(R.id.screen_container, screen).commitNow();

		// The rangefinder and nearby buttons show only when the new fragment is a
		// SpeedometerFragment.
		boolean first = screen instanceof SpeedometerFragment;
		findViewById(R.id.rangefinder_button).setVisibility(first ? View.VISIBLE : View.GONE);
		findViewById(R.id.nearby_button).setVisibility(first ? View.VISIBLE : View.GONE);
		// The fourth screen fades its buttons in through showRedButton once it is ready.
		int meterButtons = screen instanceof SpeedometerFragment3 ? View.VISIBLE : View.GONE;
		findViewById(R.id.buttonMeterMenu).setVisibility(meterButtons);
		findViewById(R.id.buttonMeterMenu2).setVisibility(meterButtons);
	}

	private void showScreenSelect() {
		// The selector takes the container and every overlay button is hidden; a choice in
		// onScreenSelected brings a screen back.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.screen_container, ScreenSelectFragment.newInstance(null, null)).commitNow();
		findViewById(R.id.rangefinder_button).setVisibility(View.GONE);
		findViewById(R.id.nearby_button).setVisibility(View.GONE);
		findViewById(R.id.buttonMeterMenu).setVisibility(View.GONE);
		findViewById(R.id.buttonMeterMenu2).setVisibility(View.GONE);
	}

	/**
	 * Makes both meter buttons visible and fades each from transparent to opaque over duration
	 * milliseconds, giving each its own animation object.
	 */
	public void showRedButton(int duration) {
		for (int id : new int[]{R.id.buttonMeterMenu, R.id.buttonMeterMenu2}) {
			View button = findViewById(id);
			button.setVisibility(View.VISIBLE);
			AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
			fadeIn.setDuration(duration);
			button.startAnimation(fadeIn);
		}
	}

	@Override
	public void onDone() {
		// Hides the initialization overlay when the DoneListener callback fires; nothing here
		// shows it again.
		findViewById(R.id.initialization_overlay).setVisibility(View.GONE);
	}

	@Override
	public void onScreenSelected(int item) {
		// Screen items keep the HUD bit of the stored type and set the pair, while item 3 flips
		// only the HUD bit. Example: stored 5 with item 0 gives 5 % 2 = 1, the first screen in HUD
		// mode; item 3 on 5 gives 4.
		int fragmentType = prefs.getInt("lastFragmentType", 0);
		if (item == 0) {
			fragmentType = fragmentType % 2;
		} else if (item == 4) {
			fragmentType = 2 + fragmentType % 2;
		} else if (item == 8) {
			fragmentType = 4 + fragmentType % 2;
		} else if (item == 3) {
			fragmentType = fragmentType ^ 1;
		} else if (item == 9) {
			// The service is told to stop and discard the trip, and the stored screen type is left
			// as it was.
			sendCommand("stopservicedontsave");
			finish();
			return;
		} else if (item == 11) {
			askSpeedAlarm();
			return;
		}
		// Any item not handled above stores the type unchanged and rebuilds the same screen;
		// commit writes before showScreen runs.
		prefs.edit().putInt("lastFragmentType", fragmentType).commit();
		showScreen(fragmentType);
	}

	private void askSpeedAlarm() {
		// The alarm is typed in the chosen unit but always stored in meters per second.
		final boolean us = prefs.getString("unit_pref", "us").equals("us");
		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		new AlertDialog.Builder(this)
				.setTitle(us ? "Speed alarm (MPH)" : "Speed alarm (KPH)")
				.setMessage("Leave empty to turn the alarm off.")
				.setView(input)
				.setPositiveButton(R.string.ok, (dialog, which) -> {
					String text = input.getText().toString().trim();
					// -99 is what gets stored when the entry does not parse; any number that
					// parses, zero or negative included, is converted and stored instead.
					float alarm = -99;
					try {
						double speed = Double.parseDouble(text);
						alarm = (float) (us ? UnitConversions.mphToMps(speed) : UnitConversions.kmhToMps(speed));
					} catch (NumberFormatException e) {
						// An empty or unreadable entry turns the alarm off.
					}
					prefs.edit().putFloat("speed_alarm", alarm).commit();
					// Item 5 matches no branch, so this only re-stores and re-shows the current
					// screen.
					onScreenSelected(5);
				})
				.show();
	}

	private void sendCommand(String data) {
		// Only receivers registered in this process for this action get the command, and they read
		// it from the data extra.
		Intent command = new Intent("com.torlenex.usaspeedometer.speedoservice");
		command.putExtra("data", data);
		LocalBroadcastManager.getInstance(this).sendBroadcast(command);
	}

	/**
	 * The trip menu. Its save and map buttons stay hidden until the current screen reveals its
	 * own pair on saveable data, which the service reports in answer to get_data_now.
	 */
	private void showSpeedoDialog() {
		// A new dialog each time, stored in speedoDialog so the handlers below and the helper
		// methods dismiss this one.
		speedoDialog = new Dialog(this);
		speedoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		speedoDialog.setContentView(R.layout.speedo_dialog);
		// All three save buttons save at once, under a name built from the current time.
		for (int id : new int[]{R.id.save_trip, R.id.button1, R.id.savebtn}) {
			speedoDialog.findViewById(id).setOnClickListener((view) -> saveTrip(tripNameNow()));
		}
		// Save as asks for a name first, prefilled with the same time-based name.
		speedoDialog.findViewById(R.id.saveas).setOnClickListener((view) -> askTripName());
		for (int id : new int[]{R.id.show_map_button, R.id.button2}) {
			speedoDialog.findViewById(id).setOnClickListener((view) -> showCurrentTrip());
		}
		speedoDialog.findViewById(R.id.pause_button).setOnClickListener((view) -> menuCommand("pauseRecording"));
		speedoDialog.findViewById(R.id.resume_button).setOnClickListener((view) -> menuCommand("restartRecording"));
		speedoDialog.findViewById(R.id.reset_trip_button).setOnClickListener((view) -> menuCommand("doReset"));
		speedoDialog.findViewById(R.id.reset_total_button).setOnClickListener((view) -> {
			// The total distance reset goes out under its own action, not as a data command to the
			// service action.
			LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("reset_total_distance"));
			speedoDialog.dismiss();
		});
		speedoDialog.findViewById(R.id.trip_list_button).setOnClickListener((view) -> {
			speedoDialog.dismiss();
			startActivity(new Intent(this, TripList.class));
		});
		speedoDialog.show();
		sendCommand("get_data_now");
	}

	/**
	 * Used by pause, resume and trip reset, which act on the running service and leave this
	 * activity open.
	 */
	private void menuCommand(String data) {
		sendCommand(data);
		speedoDialog.dismiss();
	}

	/**
	 * Month abbreviation, day, year and 12-hour time in the default locale. The name has minute
	 * resolution, so two saves in the same minute share a name but still get different table
	 * names.
	 */
	private static String tripNameNow() {
		return new SimpleDateFormat("MMM d, yyyy h:mm a").format(new Date());
	}

	private void askTripName() {
		final EditText input = new EditText(this);
		// Whatever text remains when OK is pressed, even empty, becomes the trip name.
		input.setText(tripNameNow());
		new AlertDialog.Builder(this)
				.setTitle("Trip name")
				.setView(input)
				.setPositiveButton(R.string.ok, (dialog, which) -> saveTrip(input.getText().toString()))
				.show();
	}

	/**
	 * The service saves the track under a new table, stores the trip and stops itself.
	 */
	private void saveTrip(String tripName) {
		Intent command = new Intent("com.torlenex.usaspeedometer.speedoservice");
		command.putExtra("data", "stopservicesave");
		command.putExtra("tripName", tripName);
		// The current time in milliseconds keeps each saved track's table name distinct from
		// earlier ones.
		command.putExtra("tableName", "Trip" + System.currentTimeMillis());
		LocalBroadcastManager.getInstance(this).sendBroadcast(command);
		speedoDialog.dismiss();
		// The activity closes right after sending, without waiting for the service to finish
		// saving.
		finish();
	}

	/**
	 * Opens the map on the trip being recorded: its TrackData points read as a TripTable row.
	 */
	private void showCurrentTrip() {
		// Builds one TripTable-shaped row from the live trip's preferences and the newest
		// TrackData point, so the mapIntent that opens saved trips can open this one too.
		long start = prefs.getLong("tripStartTime", 0);
		long now = new Date().getTime();
		long pauses = prefs.getLong("timeSpentInPauses", 0);
		double distance = prefs.getFloat("tripDistance", 0);
		// Time spent moving in whole seconds, at least 1 so the average never divides by zero.
		// Example: 600000 ms elapsed with 60000 ms paused gives 540 s, and 5400 m then averages 10
		// m/s.
		long seconds = Math.max(1, (now - start - pauses) / 1000);
		// Start coordinates are stored as longs scaled by ten million and divided back here. The
		// end point is the TrackData row with the latest TimeStamp, and the max speed is that
		// table's largest Speed.
		Cursor trip = SpeedoDatabase.getDatabase(this).rawQuery("SELECT ? AS TripName, 'TrackData' AS RelatedTableName, "
				+ "? AS TripStartTime, ? AS TripEndTime, ? AS TripStartLatitude, ? AS TripStartLongitude, "
				+ "'Address not available' AS StartAddress, Latitude AS TripEndLatitude, Longitude AS TripEndLongitude, "
				+ "'Address not available' AS EndAddress, ? AS TripDistanceMeters, "
				+ "(SELECT MAX(Speed) FROM TrackData) AS TripMaxSpeedMetersPerSec, ? AS TripAverageSpeedMetersPerSec, "
				+ "? AS TripPauseTime FROM TrackData ORDER BY TimeStamp DESC LIMIT 1",
				new String[]{tripNameNow(), String.valueOf(start), String.valueOf(now),
						String.valueOf(prefs.getLong("tripStartLatitudeE7", 0) / 10000000d),
						String.valueOf(prefs.getLong("tripStartLongitudeE7", 0) / 10000000d),
						String.valueOf(distance), String.valueOf(distance / seconds), String.valueOf(pauses)});
		// With no TrackData rows the query returns no row, so the menu stays open and no map
		// opens.
		if (trip.moveToFirst()) {
			speedoDialog.dismiss();
			startActivity(TripList.mapIntent(this, trip));
		}
		trip.close();
	}
}
