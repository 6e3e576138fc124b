/*
 * Shows a live trip dashboard (speed, distance, max and average speed, heading with a scrolling
 * compass strip, battery and satellite meters, a clock and elapsed time) and sizes all of it from
 * the screen height and width. Data arrives as local broadcasts on the speedometerevents action,
 * which SpeedoEventReceiver turns into text, meter and animation updates. Each time the fragment
 * resumes it asks the service for a fresh snapshot on the speedoservice action. ClockUpdater
 * reposts itself every second on a Handler while running. The receiver must be built after
 * onCreateView has set rootView, and it is registered only between onResume and onPause.
 */
package com.torlenex.usaspeedometer;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import static android.util.TypedValue.COMPLEX_UNIT_DIP;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class SpeedometerFragment extends Fragment {
    private TextView speedText, speedTextSecondary, distanceText;

    private LinearCompassView compassView;

    /**
     * Turns each speedometer event broadcast into view updates. It holds direct references to the
     * fragment's views, looked up once at construction, so it must not be created before rootView
     * is inflated.
     */
    private static class SpeedoEventReceiver extends BroadcastReceiver {
        /**
         * Last value handed to the compass animation. This is the strip rotation from
         * computeRotation, not a raw heading in degrees, so isWrapAround compares like with like.
         */
        private float lastHeading = 0f;

        private SpeedometerFragment owner;

        private ImageView gpsStatusIcon;
        private TextView maxSpeedText;
        private TextView averageSpeedText;
        private TextView headingText;
        private LinearCompassView compass;
        private Main main;
        /**
         * One-shot connect sound. It is non-null only from construction until the first fix plays
         * it, or until onDestroy releases it.
         */
        private MediaPlayer chime;

        /**
         * Caches views from owner.rootView and the hosting Main activity. The chime is prepared
         * only when Main has not yet played the connect sound and voice notifications are on, so a
         * second receiver in the same activity stays silent.
         */
        private SpeedoEventReceiver(SpeedometerFragment owner) {
            this.owner = owner;
            main = (Main) owner.getActivity();
            averageSpeedText = (TextView) owner.rootView.findViewById(R.id.average_speed_text);
            maxSpeedText = (TextView) owner.rootView.findViewById(R.id.max_speed_text);
            headingText = (TextView) owner.rootView.findViewById(R.id.heading_text);
            gpsStatusIcon = (ImageView) owner.rootView.findViewById(R.id.gps_status_icon);
            compass = (LinearCompassView) owner.rootView.findViewById(R.id.linear_compass);
            if (!main.gpsConnectSoundPlayed && owner.voiceEnabled) {
                chime = MediaPlayer.create(owner.getContext(), R.raw.chime);
                if (chime != null) {
                    // Releasing on completion frees the player without the fragment tracking it
                    // after playback starts.
                    chime.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            try {
                                mp.release();
                            } catch (Exception ignored) {}
                        }
                    });
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Main is re-read on every broadcast, because the activity captured at construction
            // may be gone; if the fragment is detached the event is dropped.
            if (owner == null) {
                return;
            }
            main = (Main) owner.getActivity();
            if (main == null) {
                return;
            }

            // A broadcast flagged initialFix takes this branch only; its other extras (speed,
            // distance and so on) are not read.
            if (intent.getBooleanExtra("initialFix", false)) {
                owner.tripStarted = true;
                ImageView gpsStatusIcon = (ImageView) owner.rootView.findViewById(R.id.gps_status_icon);
                ((DoneListener) owner.getActivity()).onDone();

                    // Zero makes the next clock tick report 0 seconds. Once tripStarted is set,
                    // that tick reloads tripStartTime from preferences, so elapsed time appears
                    // from the tick after.
                    owner.clockUpdater.tripStartTime = 0;
                    boolean locationOn = owner.prefs.getBoolean("locationOn", false);
                    // The clock starts only if the locationOn preference is true. start() itself
                    // ignores a repeat call, but this check also keeps the status icon unchanged
                    // when the clock is already running.
                    if (!owner.clockUpdater.running && locationOn) {
                        owner.clockUpdater.start();
                        gpsStatusIcon.setImageResource(R.drawable.yes_signal);
                    }

                // Tells the service the fragment is ready to receive data after the fix.
                Intent okToSendData = new Intent("com.torlenex.usaspeedometer.speedoservice");
                okToSendData.putExtra("data", "ok_to_send_data");
                LocalBroadcastManager.getInstance(owner.getContext().getApplicationContext())
                        .sendBroadcast(okToSendData);
                try {
                    if (chime != null) {
                        // Both Main flags are set before playing, so later receivers in this
                        // activity skip the chime and the spoken announcement.
                        main.gpsSignalAcquiredSpeechPlayed = true;
                        main.gpsConnectSoundPlayed = true;
                        chime.start();
                        // From here the chime releases itself when it completes.
                        chime = null;
                        // The second argument is the utterance ID. speak() receives that same ID
                        // as its message, so its completion listener can match the ID and shut the
                        // engine down after this one announcement.
                        owner.ttsInitListener = new SpeechInitListener("GPS signal acquired", "usaspeedometerison", owner);
                        owner.speak("usaspeedometerison");
                    }
                } catch (Exception ignored) {}
            } else {
                // Pause and resume may arrive in the same intent as data extras, so they are
                // checked first and processing continues below.
                if (intent.getBooleanExtra("pause", false)) {
                    owner.clockUpdater.stop();
                    ((ImageView) owner.rootView.findViewById(R.id.gps_status_icon)).setImageResource(R.drawable.no_signal);
                }
                if (intent.getBooleanExtra("resume", false)) {
                    owner.clockUpdater.start();
                }
                // Each numeric extra uses a sentinel default (-99, or 999 for heading) to mean
                // "not sent", so a broadcast can update any subset of fields.
                double metersPerSecond = intent.getDoubleExtra("metersPerSecond", -99d);
                if (metersPerSecond != -99d) {
                    // The int cast truncates, so a converted 59.9 shows as 59, while max and
                    // average below round to the nearest whole number.
                    String speed = owner.unitType.equals("us") ? String.valueOf((int) UnitConversions.mpsToMph(metersPerSecond)) : String.valueOf((int) UnitConversions.mpsToKmh(metersPerSecond));
                    owner.speedText.setText(speed);
                }

                // If unit prefs is altered, change text to match
                String unitType = intent.getStringExtra("unitType");
                // The unit change takes effect after the speed text above, so a speed carried in
                // the same intent is still shown in the old unit. Distance, max and average below
                // use the new one.
                if (unitType != null) {
                    owner.unitType = unitType;
                    TextView unit = (TextView) owner.rootView.findViewById(R.id.unit_prefs_textview);
                    if (unitType.equals("us")) {
                        unit.setText("MPH");
                    } else {
                        unit.setText("KPH");
                    }
                }

                double meterDistance = intent.getDoubleExtra("meterDistance", 0d);
                // Zero doubles as "not sent", so a distance of exactly zero never updates the text
                // or the signal icon.
                if (meterDistance != 0d) {
                    owner.tripStarted = true;
                    gpsStatusIcon.setImageResource(R.drawable.yes_signal);
                    String distance = owner.unitType.equals("us") ? (String.valueOf(UnitConversions.metersToMiles(meterDistance)) + " MI") : (String.valueOf(UnitConversions.metersToKilometers(meterDistance)) + " KM");
                    owner.distanceText.setText(distance);
                }

                double maxMeterSpeed = intent.getDoubleExtra("maxSpeed", -99d);
                // Values of 5000 m/s or more are ignored, which keeps an out-of-range maximum off
                // the display.
                if (maxMeterSpeed != -99d && maxMeterSpeed < 5000) {
                    String max = owner.unitType.equals("us") ? ("MAX " + String.valueOf((int) (double) Math.round(UnitConversions.mpsToMph(maxMeterSpeed)))) : ("MAX " + String.valueOf((int) (double) Math.round(UnitConversions.mpsToKmh(maxMeterSpeed))));
                    maxSpeedText.setText(max);
                }

                double averageSpeedMps = intent.getDoubleExtra("averageSpeedMps", -99d);
                if (averageSpeedMps != -99d) {
                    String average = owner.unitType.equals("us") ? ("AVG " + String.valueOf((int) (double) Math.round(UnitConversions.mpsToMph(averageSpeedMps)))) : ("AVG " + String.valueOf((int) (double) Math.round(UnitConversions.mpsToKmh(averageSpeedMps))));
                    averageSpeedText.setText(average);
                }

                float heading = intent.getFloatExtra("heading", 999f);
                // The heading label and the strip are updated together, and lastHeading is stored
                // only after the animation is chosen.
                if (heading != 999f) {
                    String headingCompass = headingToCompass(heading);
                    headingText.setText(headingCompass);
                    float rotation = computeRotation(heading);
                    // Strip positions are continuous everywhere except across 180 degrees, where
                    // they jump between 806 and about 88. A difference of 360 or more can only be
                    // that seam, or the first heading after creation measured from lastHeading's
                    // initial 0.
                    boolean goingThroughZero = isWrapAround(lastHeading, rotation);
                    if (goingThroughZero) {
                        // The strip is set straight to the new value. Example: last 88, new 806,
                        // so the strip is set to 806 with no animation.
                        // A duration of 0 makes the jump across the seam immediate. Ordinary moves
                        // below animate over 800 ms.
                        CompassAnimation ca = new CompassAnimation(compass, rotation);
                        ca.setFillAfter(true);
                        ca.setDuration(0);
                        ca.setInterpolator(new LinearInterpolator());
                        compass.startAnimation(ca);
                    } else {
                        // Normal case, for example 90 to 135 degrees: the rotation goes from 626
                        // to 716 and is animated linearly over 800 ms.
                        CompassAnimation ca = new CompassAnimation(compass, rotation);
                        ca.setFillAfter(true);
                        ca.setDuration(800);
                        ca.setInterpolator(new LinearInterpolator());
                        compass.startAnimation(ca);
                    }
                    lastHeading = rotation;
                }

                boolean thereIsSaveableData = intent.getBooleanExtra("thereIsSaveableData", false);
                // The flag is sticky: a later broadcast without it never clears it, so the save
                // and map buttons stay visible once shown.
                if (thereIsSaveableData) {
                    owner.hasSaveableData = true;
                }

                Main main = (Main) owner.getActivity();
                if (main != null) {
                    Dialog speedoDialog = main.speedoDialog;
                    // The dialog lives on Main and may not exist yet. When it does, its save and
                    // map buttons are revealed on each broadcast once saveable data has been seen.
                    if (owner.hasSaveableData && speedoDialog != null && speedoDialog.getContext() != null) {
                        speedoDialog.findViewById(R.id.save_trip).setVisibility(View.VISIBLE);
                        speedoDialog.findViewById(R.id.show_map_button).setVisibility(View.VISIBLE);
                    }
                }

                // A broadcast without battery or signal extras, such as a pause, leaves those
                // meters as they are.
                if (intent.hasExtra("batteryLevel")) {
                    float batteryPercent = intent.getFloatExtra("batteryLevel", 0f);
                    owner.batteryMeter.setPercent(batteryPercent);

                    owner.batteryText.setText(Math.round(batteryPercent) + "%");
                }

                if (intent.hasExtra("satSignal")) {
                    // The satellite counts travel with the signal extra and are kept for the GPS
                    // meter's click dialog.
                    float satSignalPercent = intent.getFloatExtra("satSignal", 0f);
                    owner.gpsMeter.setPercent(satSignalPercent);
                    owner.gpsText.setText(Math.round(satSignalPercent) + "%");

                    owner.satsUsed = intent.getIntExtra("satsUsed", 0);
                    owner.satCount = intent.getIntExtra("satCount", 0);
                }
            }
        }

        /**
         * Maps a compass heading to a strip position at 2 units per degree, minus a fixed 4-unit
         * offset. The range 0 to 180 maps to 446 to 806 (90 gives 626). The range above 180 maps
         * to 88 up to 446 (270 gives 266, 359 gives 444). 0 and 360 both give 446, so north is
         * continuous, and the only break is at south.
         */
        private float computeRotation(float heading) {
            float modulated = heading % 360f;
            float rotation = 0f;
            if (modulated >= 0f && modulated <= 180f) {
                rotation = ((modulated / 45f) + 5) * 90f;
            } else {
                rotation = 450f - (360f - modulated) / 45f * 90;
            }

            rotation -= 4f;

            return rotation;
        }

        /**
         * True when two strip positions are at least 360 apart. For example 806 and 88 differ by
         * 718, which is the jump across 180 degrees.
         */
        public boolean isWrapAround(float lastPosition, float newPosition) {
            float difference = Math.abs(lastPosition - newPosition);
            return difference >= 360f;
        }

        /**
         * Splits the circle into eight 45-degree sectors centred on the compass points. A boundary
         * value belongs to the sector below it: 22.5 gives N and 67.5 gives N E. A heading outside
         * 0 to 360 matches no branch and keeps the default N.
         */
        private static String headingToCompass(float heading) {
            String direction = "N";
            if ((heading > 337.5 && heading <= 360) || (heading >= 0 && heading <= 22.5)) {
                direction = "N";
            } else if (heading > 22.5 && heading <= 67.5) {
                direction = "N E";
            } else if (heading > 67.5 && heading <= 112.5) {
                direction = "E";
            } else if (heading > 112.5 && heading <= 157.5) {
                direction = "S E";
            } else if (heading > 157.5 && heading <= 202.5) {
                direction = "S";
            } else if (heading > 202.5 && heading <= 247.5) {
                direction = "S W";
            } else if (heading > 247.5 && heading <= 292.5) {
                direction = "W";
            } else if (heading > 292.5 && heading <= 337.5) {
                direction = "N W";
            }

            return direction;
        }
    }

    /**
     * Updates the clock and elapsed-time text once per second by reposting itself on the
     * fragment's Handler. The running flag is the only stop signal: run() checks it before doing
     * anything or rescheduling.
     */
    private static class ClockUpdater implements Runnable {
        public boolean running = false;
        private TextView clockText, elapsedText;
        private Handler handler;
        private SimpleDateFormat timeFormat;
        /**
         * Trip start in epoch milliseconds. Zero means not yet known, and the elapsed time is
         * treated as 0.
         */
        private long tripStartTime;
        private SpeedometerFragment owner;
        private SharedPreferences prefs;
        private GregorianCalendar calendar;

        /**
         * The clock's own preferences come from the clock text's application context. The pause
         * total is read through owner.prefs instead, and both are the default shared preferences.
         */
        private ClockUpdater(TextView clockText, TextView elapsedText, SpeedometerFragment owner, Handler handler) {
            this.clockText = clockText;
            this.elapsedText = elapsedText;
            this.handler = handler;
            timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(DateFormat.SHORT);
            prefs = PreferenceManager.getDefaultSharedPreferences(clockText.getContext().getApplicationContext());
            calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            this.owner = owner;
        }

        @Override
        public void run() {
            if (running) {
                String timeString;
                String elapsedTime;
                Date now = new Date();
                int elapsedInSeconds;
                long diff;
                // Elapsed time is wall time since the trip start minus the accumulated pause time,
                // both from preferences. For example, start 1,000,000 ms, now 1,065,500 ms and
                // pauses 5,000 ms give 60,500 ms, or 60 seconds.
                if (tripStartTime != 0) {
                    long pauses = owner.prefs.getLong("timeSpentInPauses", 0);
                    diff = now.getTime() - tripStartTime - pauses;
                    elapsedInSeconds = (int) (diff / 1000);
                } else {
                    elapsedInSeconds = 0;
                }

                // The preference is read every tick, so toggling 24-hour time takes effect within
                // a second.
                boolean timeFormat24Hours = prefs.getBoolean("pref_24_hour_time", false);
                if (!timeFormat24Hours) {
                    timeString = timeFormat.format(now);
                } else {
                    calendar.setTime(now);
                    timeString = formatTime(calendar);
                }

                clockText.setText(timeString);

                // The start time used for the elapsed value above comes from the previous tick, so
                // a newly stored tripStartTime is reflected one tick later. A zero elapsed value
                // leaves the previous text in place.
                if (owner.tripStarted) {
                    tripStartTime = prefs.getLong("tripStartTime", 0);
                    if (elapsedInSeconds != 0) {
                        elapsedTime = "ET " + UnitConversions.formatSeconds(elapsedInSeconds);
                        elapsedText.setText(elapsedTime);
                    }
                }

                // The reschedule sits inside the running check, so stop() ends the loop after at
                // most one more tick.
                handler.postDelayed(this, 1000);
            }
        }

        /**
         * The running guard keeps repeated start calls from posting a second concurrent loop.
         */
        public void start() {
            if (!running) {
                running = true;
                handler.post(this);
            }
        }

        public void stop() {
            running = false;
        }

        /**
         * Builds a zero-padded 24-hour string. For example 9:05:07 becomes "09:05:07" and 21:30:00
         * becomes "21:30:00".
         */
        private static String formatTime(GregorianCalendar calendar) {
            int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
            int min = calendar.get(GregorianCalendar.MINUTE);
            String minute = min < 10 ? "0" + min : String.valueOf(min);
            int s = calendar.get(GregorianCalendar.SECOND);
            String second = s < 10 ? "0" + s : String.valueOf(s);
            String hrString = hour < 10 ? "0" + hour : String.valueOf(hour);
            return hrString + ":" + minute + ":" + second;
        }

    }

    /**
     * Speaks a single queued message once the TextToSpeech engine it is attached to finishes
     * initializing. It relies on owner.tts having been assigned by speak() before the asynchronous
     * init callback runs.
     */
    public static class SpeechInitListener implements TextToSpeech.OnInitListener {
        String message = "";
        String utteranceId = "";
        SpeedometerFragment owner;

        public SpeechInitListener(String message, String utteranceId, SpeedometerFragment owner) {
            this.owner = owner;
            this.message = message;
            this.utteranceId = utteranceId;
        }

        @Override
        public void onInit(int status) {
            // Any status other than SUCCESS drops the message silently.
            if (status == TextToSpeech.SUCCESS) {
                if (owner.tts != null) {
                    // From Lollipop on, the utterance ID is passed directly. Older versions pass
                    // it in the params map under "utteranceId", the key TextToSpeech.Engine uses,
                    // so progress listeners receive the ID either way.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        owner.tts.speak(this.message, TextToSpeech.QUEUE_ADD, null, utteranceId);
                    } else {
                        HashMap<String, String> ttsParams = new HashMap<String, String>();
                        ttsParams.put("utteranceId", utteranceId);
                        owner.tts.speak(this.message, TextToSpeech.QUEUE_ADD, ttsParams);
                    }
                }
            }
        }

    }

    /**
     * Host callback held between onAttach and onDetach. onAttach throws when the context does not
     * provide it.
     */
    private ScreenSelectFragment.OnScreenSelectedListener listener;
    private SpeedoEventReceiver speedoReceiver;
    private boolean hudMode;
    private int displayRotation;
    private TextView batteryText, gpsText;
    private BatteryGPSMeterView batteryMeter, gpsMeter;
    private ViewGroup rootView;
    private Handler handler;
    private ClockUpdater clockUpdater;
    private SharedPreferences prefs;
    /**
     * Either "us" for miles and MPH or anything else for kilometres and KPH. It is reloaded from
     * the unit_pref preference on resume and can be changed by an event broadcast.
     */
    private String unitType = "us";

    // GPS status
    private int satsUsed;
    private int satCount;
    private float heading = 0f;
    /**
     * Set by the receiver when the service reports saveable trip data, and used to reveal the save
     * and map buttons in Main's dialog.
     */
    public boolean hasSaveableData = false;
    private float textSize = 0f;
    /**
     * Read in onCreate and again on resume. It decides only whether the receiver prepares the
     * connect chime, and therefore the spoken announcement.
     */
    private boolean voiceEnabled = true;
    /**
     * Set on the first fix or the first nonzero distance. It lets the clock load the trip start
     * time and show elapsed time.
     */
    private boolean tripStarted = false;
    private TextToSpeech tts;
    /**
     * Must be assigned before speak() is called, because speak() does nothing while it is null.
     */
    private SpeechInitListener ttsInitListener = null;

    /**
     * The hud flag picks the mirrored HUD layout. The arguments bundle lets it survive fragment
     * recreation.
     */
    public static SpeedometerFragment newInstance(boolean hudMode, String param2) {
        SpeedometerFragment fragment = new SpeedometerFragment();
        Bundle args = new Bundle();
        args.putBoolean("hud", hudMode);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            hudMode = getArguments().getBoolean("hud");
        }
        // Application context is used, so the preferences object does not hold on to the activity.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        voiceEnabled = prefs.getBoolean("pref_voice_notifications", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // HUD and normal modes inflate different layouts, but the code below looks up the same
        // view IDs in both, so both layouts must contain them.
        rootView = (ViewGroup) inflater.inflate((hudMode) ? R.layout.fragment_speedometer_hud : R.layout.fragment_speedometer, container, false);

        speedText = (TextView) rootView.findViewById(R.id.speedometer_number);
        speedTextSecondary = (TextView) rootView.findViewById(R.id.speedometer_number_secondary);
        distanceText = (TextView) rootView.findViewById(R.id.distance_number);
        batteryMeter = (BatteryGPSMeterView) rootView.findViewById(R.id.battery_meter);
        gpsMeter = (BatteryGPSMeterView) rootView.findViewById(R.id.gps_meter);
        batteryText = (TextView) rootView.findViewById(R.id.battery_text);
        gpsText = (TextView) rootView.findViewById(R.id.gps_text);

        Bitmap batteryCenterImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.battery_center_piece)).getBitmap();
        batteryMeter.setCentralGraphic(batteryCenterImage);
        Bitmap gpsCenterImage = ((BitmapDrawable)getResources().getDrawable(R.drawable.gps_center_piece)).getBitmap();
        gpsMeter.setCentralGraphic(gpsCenterImage);

        // Tapping the GPS meter shows the satellite counts from the most recent signal broadcast.
        // Before any arrive, it reads "Used 0 / 0 satellites."
        gpsMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    final Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    ViewGroup container = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.gps_status_dialog, null);
                    TextView text = (TextView) container.findViewById(R.id.gps_status_dialog_text);
                    String msg = "Used " + satsUsed + " / " + satCount + " satellites.";
                    text.setText(msg);
                    dialog.setContentView(container);
                    dialog.show();
                } catch (Exception ignored) {}
            }
        });

        Typeface face = Typeface.createFromAsset(speedText.getContext().getAssets(), "speedo_digital_font.ttf");
        Typeface notSkewedFace = Typeface.createFromAsset(speedText.getContext().getAssets(), "digital_font.ttf");
        speedText.setTypeface(face, Typeface.ITALIC);
        speedTextSecondary.setTypeface(face, Typeface.ITALIC);
        distanceText.setTypeface(face);

        compassView = (LinearCompassView) rootView.findViewById(R.id.linear_compass);
        int height = UnitConversions.dpToPx(43.8f, getContext());
        compassView.setCompassHeight(height);
        // Mirrored drawing matches the flipped HUD layout, which is meant to be read as a
        // reflection.
        if (hudMode) {
            compassView.mirrored = true;
            batteryMeter.mirrored = true;
            gpsMeter.mirrored = true;
        } else {
            compassView.mirrored = false;
            batteryMeter.mirrored = false;
            gpsMeter.mirrored = false;
        }
        TextView clockTV = (TextView) rootView.findViewById(R.id.latitude_text_view);
        clockTV.setTypeface(face);
        TextView elapsedTV = (TextView) rootView.findViewById(R.id.longitude_text_view);
        elapsedTV.setTypeface(face);
        TextView headingTV = (TextView) rootView.findViewById(R.id.heading_text);
        headingTV.setTypeface(notSkewedFace);
        TextView maxSpeedTV = (TextView) rootView.findViewById(R.id.max_speed_text);
        maxSpeedTV.setTypeface(face);
        TextView averageSpeedTV = (TextView) rootView.findViewById(R.id.average_speed_text);
        averageSpeedTV.setTypeface(face);
        TextView unitTV = (TextView) rootView.findViewById(R.id.unit_prefs_textview);
        unitTV.setTypeface(face);

        // Text sizes and widths based on DPI and screen size.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Fills dm with the default display's metrics, so the sizes below follow the current
        // window orientation.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;

        // The speed digits take 74% of the screen height, converted to dp. They are shrunk by 0.85
        // on mdpi and 0.94 on hdpi and truncated to whole dp. Other densities keep the full size.
        textSize = (screenHeight * 0.74f);
        textSize = UnitConversions.pxToDp(textSize, getContext());
        if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            textSize = (int) (textSize * .85);
        } else if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            textSize = (int) (textSize * .94);
        }
        speedText.setTextSize(COMPLEX_UNIT_DIP, textSize);
        speedTextSecondary.setTextSize(COMPLEX_UNIT_DIP, textSize);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) unitTV.getLayoutParams();
        // The unit label sits 15% of the digit height above the bottom. For a 720 px screen that
        // is 720 × 0.74 × 0.15 = 79.92, truncated to 79 px.
        params.bottomMargin = (int) (screenHeight * 0.74f * .15);

        // Max speed
        maxSpeedTV.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.088f, getContext()));
        LinearLayout.LayoutParams lparams = (LinearLayout.LayoutParams) maxSpeedTV.getLayoutParams();
        lparams.width = (int) (screenWidth * .21);
        maxSpeedTV.setLayoutParams(lparams);

        // Average speed
        averageSpeedTV.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.088f, getContext()));
        lparams = (LinearLayout.LayoutParams) averageSpeedTV.getLayoutParams();
        lparams.width = (int) (screenWidth * .25);
        averageSpeedTV.setLayoutParams(lparams);

        // Heading text
        headingTV.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.078f, getContext()));
        lparams = (LinearLayout.LayoutParams) headingTV.getLayoutParams();
        lparams.width = (int) (screenWidth * .1);
        headingTV.setLayoutParams(lparams);

        // Unit prefs
        unitTV.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.105f, getContext()));

        // Distance
        distanceText.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.088f, getContext()));
        lparams = (LinearLayout.LayoutParams) distanceText.getLayoutParams();
        lparams.width = (int) (screenWidth * .29);
        distanceText.setLayoutParams(lparams);

        // Clock
        clockTV.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.092f, getContext()));
        lparams = (LinearLayout.LayoutParams) clockTV.getLayoutParams();
        lparams.width = (int) (screenWidth * .24);
        clockTV.setLayoutParams(lparams);

        // Elapsed time
        elapsedTV.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * 0.092f, getContext()));
        lparams = (LinearLayout.LayoutParams) elapsedTV.getLayoutParams();
        lparams.width = (int) (screenWidth * .3);
        elapsedTV.setLayoutParams(lparams);

        // GPS status icon
        ImageView statusIcon = (ImageView) rootView.findViewById(R.id.gps_status_icon);
        lparams = (LinearLayout.LayoutParams) statusIcon.getLayoutParams();
        lparams.height = lparams.width = (int) (screenHeight * .08);

        // The handler is created on the UI thread, so ClockUpdater's text updates run there as
        // well.
        handler = new Handler();
        clockUpdater = new ClockUpdater(clockTV, elapsedTV, this, handler);

        Main main = (Main) getActivity();
        // These buttons belong to the activity's layout, not this fragment's. They are
        // repositioned on each view creation: right-aligned in normal mode and left-aligned in the
        // mirrored HUD.
        View targetsButton = main.findViewById(R.id.rangefinder_button);
        RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) targetsButton.getLayoutParams();
        if (!hudMode) {
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            p.rightMargin = (int) (screenWidth * .02);
            // The button sits 18% of the screen height from the top and is a square 15% of the
            // height. A 1080 px screen gives a margin of 194 px and a size of 162 px.
            p.topMargin = (int) (screenHeight * .18);
            p.width = p.height = (int) (screenHeight * .15);
        } else {
            p.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            p.leftMargin = (int) (screenWidth * .02);
            p.topMargin = (int) (screenHeight * .18);
            p.width = p.height = (int) (screenHeight * .15);
        }
        targetsButton.setLayoutParams(p);

        View nearbyButton = main.findViewById(R.id.nearby_button);
        RelativeLayout.LayoutParams nearbyParams = (RelativeLayout.LayoutParams) nearbyButton.getLayoutParams();
        if (!hudMode) {
            nearbyParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            nearbyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            nearbyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            nearbyParams.rightMargin = (int) (screenWidth * .02);
            // The nearby button is stacked below the targets button: same top offset, plus the
            // targets button's height, plus a 15 dp gap.
            nearbyParams.topMargin = (int) (screenHeight * .18) + p.height + UnitConversions.dpToPx(15, main);
            nearbyParams.width = nearbyParams.height = (int) (screenHeight * .15);
        } else {
            nearbyParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
            nearbyParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            nearbyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            nearbyParams.leftMargin = (int) (screenWidth * .02);
            nearbyParams.topMargin = (int) (screenHeight * .18) + p.height + UnitConversions.dpToPx(15, main);
            nearbyParams.width = nearbyParams.height = (int) (screenHeight * .15);
        }
        nearbyButton.setLayoutParams(nearbyParams);

        // Both meters are squares 24% of the screen height, with the same density scaling as the
        // speed digits. The compound assignment truncates back to int, so 259 on mdpi becomes 220.
        int markHeight = (int) (screenHeight * .24);
        if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM) {
            markHeight *= .85;
        } else if (dm.densityDpi == DisplayMetrics.DENSITY_HIGH) {
            markHeight *= .94;
        }
        RelativeLayout.LayoutParams batteryMeterParams = (RelativeLayout.LayoutParams) batteryMeter.getLayoutParams();
        batteryMeterParams.height = markHeight;
        batteryMeterParams.width = markHeight;
        batteryMeter.setLayoutParams(batteryMeterParams);
        batteryMeter.setDrawingRectangles(markHeight);

        RelativeLayout.LayoutParams gpsMeterParams = (RelativeLayout.LayoutParams) gpsMeter.getLayoutParams();
        gpsMeterParams.height = markHeight;
        gpsMeterParams.width = markHeight;
        gpsMeter.setLayoutParams(gpsMeterParams);
        gpsMeter.setDrawingRectangles(markHeight);

        RelativeLayout.LayoutParams battParam = (RelativeLayout.LayoutParams) batteryText.getLayoutParams();
        battParam.width = markHeight;
        battParam.height = markHeight;
        batteryText.setLayoutParams(battParam);
        // Percentage text is 18% of the meter size. Its box matches the meter exactly so the text
        // overlays it.
        batteryText.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(markHeight * .18f, main));

        RelativeLayout.LayoutParams gpsParam = (RelativeLayout.LayoutParams) gpsText.getLayoutParams();
        gpsParam.width = markHeight;
        gpsParam.height = markHeight;
        gpsText.setLayoutParams(gpsParam);
        gpsText.setTextSize(COMPLEX_UNIT_DIP, UnitConversions.pxToDp(markHeight * .18f, main));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver is built here rather than in onCreate because its constructor reads views
        // from rootView and needs the Main activity.
        speedoReceiver = new SpeedoEventReceiver(this);
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        displayRotation = display.getRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens before the two requests below, so replies sent in response are not
        // missed.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(speedoReceiver, new IntentFilter("com.torlenex.usaspeedometer.speedometerevents"));
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        voiceEnabled = prefs.getBoolean("pref_voice_notifications", true);

        // Preferences are re-read on resume so unit and voice changes made on other screens apply
        // when returning here.
        unitType = prefs.getString("unit_pref", "us");
        TextView unit = (TextView) rootView.findViewById(R.id.unit_prefs_textview);
        if (unitType.equals("us")) {
            unit.setText("MPH");
        } else {
            unit.setText("KPH");
        }

        Intent gpsStatus = new Intent("com.torlenex.usaspeedometer.speedoservice");
        // Asks the service to resend GPS status, and then for an immediate data snapshot, so the
        // display fills in without waiting for the next regular update.
        gpsStatus.putExtra("data", "requesting_gps_status");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(gpsStatus);

        Intent getDataIntent = new Intent("com.torlenex.usaspeedometer.speedoservice");
        getDataIntent.putExtra("data", "get_data_now");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(getDataIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // While paused, no events reach the views. The clock loop is cancelled both by removing
        // the pending post and by clearing running.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(speedoReceiver);
        ViewGroup compassTitle = (ViewGroup) rootView.findViewById(R.id.title_container);
        if ((clockUpdater != null) && (handler != null)) {
            handler.removeCallbacks(clockUpdater, null);
            clockUpdater.stop();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting context must implement OnScreenSelectedListener. Otherwise attaching fails
        // with a RuntimeException.
        if (context instanceof ScreenSelectFragment.OnScreenSelectedListener) {
            listener = (ScreenSelectFragment.OnScreenSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any pending clock tick is dropped so it cannot touch views after the fragment is
        // destroyed.
        if ((clockUpdater != null) && (handler != null)) {
            handler.removeCallbacks(clockUpdater, null);
        }
        if (tts != null) {
            // Shuts down an engine whose announcement did not reach its completion callback.
            // shutdown() may also already have run from that callback.
            tts.shutdown();
        }
        // Releases a chime that no fix played.
        if (speedoReceiver != null && speedoReceiver.chime != null) {
            speedoReceiver.chime.release();
        }
    }

    /**
     * Creates a new TextToSpeech engine on each call, with ttsInitListener as its init callback,
     * which does the actual speaking. The message argument is compared against utterance IDs, not
     * spoken text, so callers pass the listener's utterance ID here. Without context or a
     * listener, nothing happens.
     */
    public void speak(final String message) {
        if (getContext() != null && ttsInitListener != null) {
            tts = new TextToSpeech(getContext(), ttsInitListener);

            // Below API 15 only the older completion listener is available, so the same
            // shutdown-on-match logic is registered through it.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        if (utteranceId.equals(message)) {
                            tts.shutdown();
                        }
                    }
                });
            } else {
                tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String utteranceId) {
                    }

                    @Override
                    public void onDone(String utteranceId) {
                        // Shutting down only for a matching ID releases the engine after the one
                        // announcement it was created for.
                        if (utteranceId.equals(message)) {
                            tts.shutdown();
                        }
                    }

                    @Override
                    public void onError(String utteranceId) {
                    }
                });
            }
        }
    }
}
