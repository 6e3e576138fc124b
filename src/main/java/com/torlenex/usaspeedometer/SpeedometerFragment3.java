/*
 * Shows a live speedometer screen with speed, trip and total distance, max and average speed, a
 * strip compass, battery and satellite meters, a clock and elapsed trip time. onCreateView
 * inflates either the normal or the mirrored heads-up layout and sizes nearly every view as a
 * fraction of the screen height or width. onActivityCreated builds a SpeedometerReceiver that
 * caches views from that layout, so it must run after the views exist. onResume registers the
 * receiver for local broadcasts and asks the service to send its status and data, and onPause
 * unregisters it and stops the clock. Each broadcast is unpacked in onReceive, which updates the
 * views, starts the one-second ClockUpdater on the first fix and may play a sound and a spoken
 * announcement.
 */
package com.torlenex.usaspeedometer;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * The host activity must be a Main, must implement ScreenSelectFragment.OnScreenSelectedListener
 * (onAttach throws otherwise) and is also cast to DoneListener when the first fix arrives.
 */
public class SpeedometerFragment3 extends Fragment {
    private static final String ARG_PARAM2 = "param2";

    /**
     * Read from the "hud" argument in onCreate; it picks the heads-up layout, mirrors the compass
     * and meters, and moves the activity's menu buttons to the right edge.
     */
    private boolean hud;

    private ScreenSelectFragment.OnScreenSelectedListener mListener;

    /**
     * Created in onCreateView with the time and elapsed-time views; it is only started from the
     * receiver, on the first fix or on a resume broadcast.
     */
    private ClockUpdater clock;
    /**
     * Built in onActivityCreated and registered only between onResume and onPause.
     */
    private SpeedometerReceiver receiver;
    private ViewGroup rootView;
    private Handler handler;

    private LinearCompassView compass;
    private TextView speedText, distanceText, totalDistanceText;
    private int rotation;
    private BatteryGPSMeterView batteryMeter, gpsMeter;
    private TextView batteryText, gpsText;

    /**
     * Replaced by a new engine on each speak call and shut down when its utterance finishes or
     * when the fragment is destroyed.
     */
    private TextToSpeech tts;
    private SharedPreferences prefs;
    /**
     * Init listener carrying the text and utterance id for the next speak call; speak does nothing
     * while this is null.
     */
    private SpeechInitListener pendingSpeech = null;
    /**
     * Re-read from preferences in onCreate and onResume; the receiver only prepares the fix sound
     * when this is true.
     */
    private boolean voiceEnabled = true;
    /**
     * "us" selects miles and MPH, any other value kilometres and KPH; it comes from the
     * "unit_pref" preference in onResume and can be replaced by a "unitType" broadcast extra.
     */
    private String unitType = "us";
    private float placeholderFloat = 0;
    /**
     * Set to true by the receiver when a broadcast carries "thereIsSaveableData"; it is not
     * cleared in this class, so the save buttons stay revealed afterwards.
     */
    public boolean hasSaveableData = false;
    private float textSize = 0;
    /**
     * Filled from "satSignal" broadcasts and shown in the dialog that opens when the GPS meter is
     * tapped; both stay 0 until such a broadcast arrives.
     */
    private int satsUsed, satCount;
    /**
     * Set by the first fix or by any broadcast with a non-zero trip distance; the clock only
     * refreshes trip start and elapsed time while it is true.
     */
    private boolean gpsFixed = false;

    public SpeedometerFragment3() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param hud    Whether the mirrored heads-up layout is used.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SpeedometerFragment3.
     */
    public static SpeedometerFragment3 newInstance(boolean hud, String param2) {
        SpeedometerFragment3 fragment = new SpeedometerFragment3();
        Bundle args = new Bundle();
        args.putBoolean("hud", hud);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments hud keeps its default false, giving the normal layout.
            hud = getArguments().getBoolean("hud");
        }
        // The application context keeps the preferences handle independent of this fragment's
        // lifetime.
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        voiceEnabled = prefs.getBoolean("pref_voice_notifications", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The heads-up layout is expected to hold the same view ids, since every lookup below is
        // shared between the two layouts.
        rootView = (ViewGroup) inflater.inflate(hud ? R.layout.meter_hud : R.layout.meter, container,
                false);


        speedText = (TextView) rootView.findViewById(R.id.speedometerText);
        distanceText = (TextView) rootView.findViewById(R.id.distanceText);
        totalDistanceText = (TextView) rootView.findViewById(R.id.totalDistanceText);
        batteryMeter = (BatteryGPSMeterView) rootView.findViewById(R.id.battery_meter);
        gpsMeter = (BatteryGPSMeterView) rootView.findViewById(R.id.gps_meter);
        batteryText = (TextView) rootView.findViewById(R.id.batteryMeterText);
        gpsText = (TextView) rootView.findViewById(R.id.gpsMeterText);
        // Both meters use the cyan arc and are given their centre bitmaps before they are sized
        // further down.
        batteryMeter.useCyanArc();
        Bitmap bm = ((BitmapDrawable) getResources().getDrawable(R.drawable.battery_center_piece_cyan)).getBitmap();
        batteryMeter.setCentralGraphic(bm);
        gpsMeter.useCyanArc();
        Bitmap bm2 = ((BitmapDrawable) getResources().getDrawable(R.drawable.gps_center_piece_cyan)).getBitmap();
        gpsMeter.setCentralGraphic(bm2);

        //Set fonts
        Typeface f = Typeface.createFromAsset(speedText.getContext().getAssets(), "speedo_digital_font.ttf");
        Typeface.createFromAsset(speedText.getContext().getAssets(), "digital_font.ttf");
        speedText.setTypeface(f);
        distanceText.setTypeface(f);
        TextView speedColor = (TextView) rootView.findViewById(R.id.speedometerTextColor);
        speedColor.setTypeface(f);
        TextView time = (TextView) rootView.findViewById(R.id.timeTextView);
        time.setTypeface(f);
        TextView timeActual = (TextView) rootView.findViewById(R.id.timeActualTextView);
        timeActual.setTypeface(f);
        TextView timeActualColor = (TextView) rootView.findViewById(R.id.timeActualTextViewColor);
        timeActualColor.setTypeface(f);
        TextView elapsedColor = (TextView) rootView.findViewById(R.id.elapsedTextViewColor);
        elapsedColor.setTypeface(f);
        TextView totalDistanceTextViewColor = (TextView) rootView.findViewById(R.id.totalDistanceTextViewColor);
        totalDistanceTextViewColor.setTypeface(f);
        TextView totalDistanceText = (TextView) rootView.findViewById(R.id.totalDistanceText);
        totalDistanceText.setTypeface(f);
        TextView speedUnits = (TextView) rootView.findViewById(R.id.mph);
        speedUnits.setTypeface(f);
        TextView max = (TextView) rootView.findViewById(R.id.max);
        max.setTypeface(f);
        TextView average = (TextView) rootView.findViewById(R.id.average);
        average.setTypeface(f);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;


        //Set text size
        textSize = .31f * screenHeight;
        // The speed digits take 31% of the screen height, scaled by 0.93; on a 1920 px tall screen
        // that is 595.2 × 0.93 ≈ 553.5 px, then converted to dp because setTextSize below is given
        // dip units.
        textSize = textSize * .93f;
        textSize = UnitConversions.pxToDp(textSize, getContext());
        speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        speedColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        // Max, average and total distance share one size of 4.4% of the screen height, e.g. 84.48
        // px on a 1920 px screen before the dp conversion.
        float maxAvgTextSize = .044f * screenHeight;
        maxAvgTextSize = UnitConversions.pxToDp(maxAvgTextSize, getContext());
        max.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxAvgTextSize);
        totalDistanceTextViewColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxAvgTextSize);
        totalDistanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxAvgTextSize);
        average.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxAvgTextSize);
        TextView totalDistanceText1 = (TextView) rootView.findViewById(R.id.totalDistanceText1);
        totalDistanceText1.setTypeface(f);
        totalDistanceText1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxAvgTextSize);
        // Unit label and trip distance use their own fractions, 4.2% and 8.8% of the screen
        // height.
        speedUnits.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * .042f, getContext()));
        distanceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UnitConversions.pxToDp(screenHeight * .088f, getContext()));
        float timeSize = .05f * screenHeight;
        timeSize = UnitConversions.pxToDp(timeSize, getContext());
        time.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeSize);
        timeActual.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeSize);
        timeActualColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeSize);
        elapsedColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, timeSize);

        // Make the GPS signal icon the correct size
        ImageView img = (ImageView) rootView.findViewById(R.id.imageSatellite);
        RelativeLayout.LayoutParams iconParams = (RelativeLayout.LayoutParams) img.getLayoutParams();
        // The satellite icon is made square at 4% of the screen height; these params are changed
        // in place without a setLayoutParams call.
        double iconSize = .04 * screenHeight;
        iconParams.height = (int) iconSize;
        iconParams.width = (int) iconSize;

        compass = (LinearCompassView) rootView.findViewById(R.id.linearCompassView);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) compass.getLayoutParams();
        // The compass is 7% of the screen height tall and keeps a 187:73 width to height ratio; on
        // a 1920 px screen the height is (int) 134.4 = 134 and the width (int) 343.26 = 343.
        int compassHeight = (int) (.07 * screenHeight);
        layoutParams.height = compassHeight;
        double compassWidth = compassHeight * 187d / 73d;
        layoutParams.width = (int) compassWidth;
        compass.setLayoutParams(layoutParams);
        // The compass receives its pixel height separately from its layout params.
        compass.setCompassHeight(compassHeight);

        View totalDistanceFrame = rootView.findViewById(R.id.totalDistanceMetersFrame);
        RelativeLayout.LayoutParams totalDistanceParams = (RelativeLayout.LayoutParams) totalDistanceFrame.getLayoutParams();
        // The total distance frame copies the compass size so the two blocks match.
        totalDistanceParams.height = layoutParams.height;
        totalDistanceParams.width = layoutParams.width;
        totalDistanceFrame.setLayoutParams(totalDistanceParams);


        // Adjust top padding
        rootView.findViewById(R.id.meterContentFrame).setPadding(0, (int) (.04 * screenHeight), 0, 0);

        // The handler is bound to the thread running onCreateView, so the clock's reposts run on
        // the UI thread and may touch views.
        handler = new Handler();
        clock = new ClockUpdater(time, timeActual, this, handler);
        // The two menu buttons belong to the host activity's layout, not to this fragment's view,
        // so this fragment resizes and moves views it does not own.
        Main m = (Main) getActivity();
        View button1 = m.findViewById(R.id.buttonMeterMenu);
        RelativeLayout.LayoutParams buttonLp = (RelativeLayout.LayoutParams) button1.getLayoutParams();
        // Passing 0 clears the centring rule; TRUE below sets a rule, and the two alignments
        // are cleared and set in pairs so only one side is ever active.
        buttonLp.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        // Each button is a square 15% of the screen width; on a 1080 px wide screen that is 162
        // px, placed 7.5% of the height down, e.g. 144 px on a 1920 px screen.
        buttonLp.height = (int) (.15 * screenWidth);
        buttonLp.width = (int) (.15 * screenWidth);
        buttonLp.topMargin = (int) (.075 * screenHeight);

        // Normal layout pins the button to the left edge; heads-up pins it to the right, and the
        // meters and compass are told to draw mirrored.
        if (!hud) {
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            buttonLp.leftMargin = (int) (.02 * screenWidth);
            compass.mirrored = false;
            batteryMeter.mirrored = false;
            gpsMeter.mirrored = false;
        } else {
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            buttonLp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            buttonLp.rightMargin = (int) (.02 * screenWidth);
            compass.mirrored = true;
            batteryMeter.mirrored = true;
            gpsMeter.mirrored = true;
        }
        button1.setLayoutParams(buttonLp);

        View button2 = m.findViewById(R.id.buttonMeterMenu2);
        RelativeLayout.LayoutParams buttonLp2 = (RelativeLayout.LayoutParams) button2.getLayoutParams();
        buttonLp2.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
        buttonLp2.height = (int) (.15 * screenWidth);
        buttonLp2.width = (int) (.15 * screenWidth);
        // The second button sits one button height plus 10 dp below the first; with the numbers
        // above its top margin is 144 + 162 px plus 10 dp.
        int newTopMargin = buttonLp.topMargin + buttonLp.height + UnitConversions.dpToPx(10, m);
        buttonLp2.topMargin = newTopMargin;

        if (!hud) {
            buttonLp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            buttonLp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            buttonLp2.leftMargin = (int) (.02 * screenWidth);
        } else {
            buttonLp2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            buttonLp2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            buttonLp2.rightMargin = (int) (.02 * screenWidth);
        }
        button2.setLayoutParams(buttonLp2);

        // Both circular meters and their percentage labels are squares 22% of the screen width,
        // e.g. (int) 237.6 = 237 px on a 1080 px wide screen.
        int gpsSize = (int) (.22 * screenWidth);
        RelativeLayout.LayoutParams bmLp = (RelativeLayout.LayoutParams) batteryMeter.getLayoutParams();
        bmLp.width = gpsSize;
        bmLp.height = gpsSize;
        batteryMeter.setLayoutParams(bmLp);
        batteryMeter.setDrawingRectangles(gpsSize);

        RelativeLayout.LayoutParams gpsMeterLp = (RelativeLayout.LayoutParams) gpsMeter.getLayoutParams();
        gpsMeterLp.width = gpsSize;
        gpsMeterLp.height = gpsSize;
        gpsMeter.setLayoutParams(gpsMeterLp);
        gpsMeter.setDrawingRectangles(gpsSize);

        RelativeLayout.LayoutParams gpsTextLp = (RelativeLayout.LayoutParams) gpsText.getLayoutParams();
        gpsTextLp.height = gpsSize;
        gpsTextLp.width = gpsSize;
        // Label text is 19.6% of the meter size, e.g. 237 × 0.196 ≈ 46.5 px before the dp
        // conversion.
        float gpsTextSize = gpsSize * .196f;
        gpsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UnitConversions.pxToDp(gpsTextSize, getContext()));
        gpsText.setLayoutParams(gpsTextLp);

        RelativeLayout.LayoutParams batteryTextLp = (RelativeLayout.LayoutParams) batteryText.getLayoutParams();
        batteryTextLp.height = gpsSize;
        batteryTextLp.width = gpsSize;
        float batteryTextSize = gpsSize * .196f;
        batteryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, UnitConversions.pxToDp(batteryTextSize, getContext()));
        batteryText.setLayoutParams(batteryTextLp);

        // The following methods will align "Distance" TextViews vertically
        rootView.post(new CenterAlignRunnable(rootView, this));

        // Tapping the GPS meter opens an untitled dialog showing the latest satellite counts; any
        // exception while building it is caught and no dialog appears.
        gpsMeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Dialog dialog = new Dialog(getContext());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    LayoutInflater inflater = LayoutInflater.from(getContext());

                    ViewGroup container = (ViewGroup) inflater.inflate(R.layout.sat_use_dialog, null);
                    TextView satText = (TextView) container.findViewById(R.id.satUseTextView);
                    satText.setText("Used " + satsUsed + " / " + satCount + " satellites.");
                    dialog.setContentView(container);
                    dialog.show();
                } catch (Exception ex) {

                }
            }
        });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The receiver reads views from rootView in its constructor, so it has to be created after
        // onCreateView has filled rootView.
        receiver = new SpeedometerReceiver(this);
        rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the two requests below lets the replies the service broadcasts back
        // reach the receiver.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("com.torlenex.usaspeedometer.speedometerevents"));

        //Check settings
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        voiceEnabled = prefs.getBoolean("pref_voice_notifications", true);
        unitType = prefs.getString("unit_pref", "us");
        TextView speedUnits = (TextView) rootView.findViewById(R.id.mph);
        TextView totalDistance = (TextView) rootView.findViewById(R.id.totalDistanceText);
        // The stored total is in metres and is converted for display; the converted double is
        // concatenated as-is, so it shows whatever digits the conversion yields.
        double d = prefs.getFloat("totalDistance", 0);
        String text;
        if (unitType.equals("us")) {
            speedUnits.setText("MPH");
            d = UnitConversions.metersToMiles(d);
            text = d + " MI";
        } else {
            speedUnits.setText("KPH");
            d = UnitConversions.metersToKilometers(d);
            text = d + " KM";
        }
        totalDistance.setText(text);

        // Two separate requests go to the service action, one for GPS status and one for current
        // data, each as a "data" extra.
        Intent i = new Intent("com.torlenex.usaspeedometer.speedoservice");
        i.putExtra("data", "requesting_gps_status");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);

        Intent getDataIntent = new Intent("com.torlenex.usaspeedometer.speedoservice");
        getDataIntent.putExtra("data", "get_data_now");
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(getDataIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // From here until the next onResume no broadcasts update the views.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        ViewGroup rootView = (ViewGroup) this.rootView.findViewById(R.id.fragmentMeterRoot);

        // Removing pending callbacks and clearing running both stop the once-a-second repost
        // chain.
        if (clock != null && handler != null) {
            // Remove clock from handler's queue and stop it:
            handler.removeCallbacks(clock, null);
            clock.stop();
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a context that is not the listener fails immediately with a
        // RuntimeException.
        if (context instanceof ScreenSelectFragment.OnScreenSelectedListener) {
            mListener = (ScreenSelectFragment.OnScreenSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued clock tick so none runs after the fragment is destroyed.
        if (clock != null && handler != null) {
            // Remove clock from handler's queue:
            handler.removeCallbacks(clock, null);
        }
        // Shuts down the engine still held by the fragment, if speak ever created one.
        if (tts != null) {
            tts.shutdown();
        }
        // Releases a sound that no fix played.
        if (receiver != null && receiver.sound != null) {
            receiver.sound.release();
        }
    }


    /**
     * Builds a fresh TextToSpeech engine whose init callback is pendingSpeech, which does the
     * actual speaking once the engine is ready; the argument is used only to recognise the
     * finished utterance and shut the engine down.
     */
    public void speak(String text) {
        // Without a context or a prepared SpeechInitListener nothing is spoken.
        if (getContext() != null && pendingSpeech != null) {
            tts = new TextToSpeech(getContext(), pendingSpeech);
            // Below API 15 the older completion listener is used; from API 15 on,
            // UtteranceProgressListener is used.
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {

                    @Override
                    public void onUtteranceCompleted(String utteranceId) {
                        // The receiver passes the utterance id as the argument, so this matches
                        // when that announcement finishes and releases the engine.
                        if (utteranceId.equals(text)) {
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
                        if (utteranceId.equals(text)) {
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


    /**
     * Refreshes the clock text and the elapsed trip time once a second by reposting itself on the
     * fragment's handler while running is true.
     */
    private static class ClockUpdater implements Runnable {

        private TextView clockText, elapsedText;
        private SpeedometerFragment3 owner;
        private SimpleDateFormat timeFormat;
        private GregorianCalendar calendar;
        private long tripStartTime;
        /**
         * Clearing this ends the repost chain on the next tick; start checks it so the runnable is
         * not queued twice.
         */
        public boolean running = false;
        private Handler handler;
        private SharedPreferences prefs;

        private ClockUpdater(TextView clockText, TextView elapsedText, SpeedometerFragment3 owner, Handler handler) {
            this.clockText = clockText;
            this.elapsedText = elapsedText;
            this.handler = handler;
            // Short locale time format, used when the 24-hour preference is off.
            timeFormat = (SimpleDateFormat) SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
            prefs = PreferenceManager.getDefaultSharedPreferences(clockText.getContext().getApplicationContext());
            calendar = (GregorianCalendar) GregorianCalendar.getInstance();
            this.owner = owner;
        }

        @Override
        public void run() {

            // A tick that runs after stop does nothing and does not repost, which ends the loop.
            if (running) {
                Date date = new Date();
                int elapsedSeconds = 0;

                // Calculate elapsed travel time
                if (tripStartTime != 0) {
                    // Elapsed time is wall time since trip start minus time spent paused; e.g.
                    // 125000 ms since start with 5000 ms of pauses gives 120 seconds.
                    long timeSpentInPauses = owner.prefs.getLong("timeSpentInPauses", 0);
                    long elapsedMillis = date.getTime() - tripStartTime - timeSpentInPauses;
                    elapsedSeconds = (int) (elapsedMillis / 1000);
                }

                String s;
                // With the 24-hour preference on, the time is built by formatTime as HH:mm:ss
                // instead of the locale short format.
                if (!prefs.getBoolean("pref_24_hour_time", false)) {
                    s = timeFormat.format(date);
                } else {
                    calendar.setTime(date);
                    s = formatTime(calendar);
                }

                clockText.setText(s);

                // The trip start time read here is used on the next tick, so after the first fix
                // resets it to 0 one tick passes before elapsed time appears.
                if (owner.gpsFixed) {
                    tripStartTime = prefs.getLong("tripStartTime", 0);
                    // A zero elapsed value leaves the previous elapsed text in place rather than
                    // showing zero.
                    if (elapsedSeconds != 0) {
                        String elapsedString = com.torlenex.usaspeedometer.UnitConversions.formatSeconds(elapsedSeconds);
                        elapsedText.setText(elapsedString);
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }

        /**
         * Posts the first tick immediately; later ticks follow at one-second delays from run.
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
         * Zero-pads hour, minute and second to two digits each, e.g. 9:05:03 becomes "09:05:03"
         * and 14:30:07 stays "14:30:07".
         */
        private static String formatTime(GregorianCalendar calendar) {
            int hour = calendar.get(GregorianCalendar.HOUR_OF_DAY);
            int minute = calendar.get(GregorianCalendar.MINUTE);
            String minuteString;
            int second = calendar.get(GregorianCalendar.SECOND);
            String secondString;

            if (minute < 10) {
                minuteString = "0" + minute;
            } else {
                minuteString = String.valueOf(minute);
            }

            if (second < 10) {
                secondString = "0" + second;
            } else {
                secondString = String.valueOf(second);
            }

            String time;
            if (hour < 10) {
                time = "0" + hour + ":" + minuteString + ":" + secondString;
            } else {
                time = hour + ":" + minuteString + ":" + secondString;
            }

            return time;
        }
    }


    /**
     * Turns each local broadcast from the service into view updates; extras that are missing or
     * carry their sentinel value leave the matching view unchanged.
     */
    private static class SpeedometerReceiver extends BroadcastReceiver {

        private SpeedometerFragment3 owner;
        /**
         * Last compass position in compass units, starting at 0, compared against each new
         * position to choose between a jump and an animation.
         */
        private float lastHeading = 0;
        /**
         * Created only if the sound has not yet been played for this activity and voice is on; it
         * is consumed by the first fix.
         */
        private MediaPlayer sound;
        private Main main;
        private TextView maxSpeedText, averageSpeedText;
        private ImageView gpsConnectImage;
        private LinearCompassView compass;

        private SpeedometerReceiver(SpeedometerFragment3 owner) {
            this.owner = owner;
            main = (Main) owner.getActivity();
            averageSpeedText = (TextView) owner.rootView.findViewById(R.id.average);
            maxSpeedText = (TextView) owner.rootView.findViewById(R.id.max);
            gpsConnectImage = (ImageView) owner.rootView.findViewById(R.id.imageSatellite);
            compass = (LinearCompassView) owner.rootView.findViewById(R.id.linearCompassView);
            // The played flag lives on the activity, so recreating this fragment does not prepare
            // the sound again once it has played.
            if (!main.gpsConnectSoundPlayed && owner.voiceEnabled) {
                sound = MediaPlayer.create(owner.getContext(), R.raw.usa_speedometer_bkgrd_music_1);
                if (sound != null) {
                    // The player releases itself when playback completes; a failure while
                    // releasing is ignored.
                    sound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            try {
                                mediaPlayer.release();
                            } catch (Exception ex) {
                            }
                        }
                    });
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts arriving after the fragment lost its context or activity are dropped.
            if (owner == null || owner.getContext() == null) {
                return;
            }
            main = (Main) owner.getActivity();
            if (main == null) {
                return;
            }

            // Update TextViews and SatPip once GPS signal is acquired
            boolean initialFix = intent.getBooleanExtra("initialFix", false);
            // The first-fix broadcast resets the trip clock, marks the fix, notifies the activity
            // and is handled instead of the data branch below.
            if (initialFix) {
                // Forces elapsed time to stay hidden until the clock rereads the trip start from
                // preferences on a later tick.
                owner.clock.tripStartTime = 0;
                owner.gpsFixed = true;
                DoneListener listener = (DoneListener) owner.getActivity();
                listener.onDone();
                ImageView img = (ImageView) owner.rootView.findViewById(R.id.imageSatellite);
                boolean locationOn = owner.prefs.getBoolean("locationOn", false);
                // The clock is started here only if it is not running and the "locationOn"
                // preference is set; the signal icon changes only in that case.
                if (!owner.clock.running && locationOn) {
                    img.setImageResource(R.drawable.yes_signal);
                    owner.clock.start();
                }

                // Tells the service it may now send data broadcasts.
                Intent i = new Intent("com.torlenex.usaspeedometer.speedoservice");
                i.putExtra("data", "ok_to_send_data");
                LocalBroadcastManager.getInstance(owner.getContext().getApplicationContext()).sendBroadcast(i);

                try {
                    if (sound != null) {
                        // Both activity flags are set before playing so the sound and the speech
                        // happen once per activity.
                        main.gpsSignalAcquiredSpeechPlayed = true;
                        main.gpsConnectSoundPlayed = true;
                        sound.start();
                        // From here the sound releases itself when it completes.
                        sound = null;
                        String utteranceId = "usaspeedometerison";
                        // The speech is prepared before speak is called, because speak only acts
                        // when pendingSpeech is set.
                        owner.pendingSpeech = new SpeechInitListener("GPS signal acquired", utteranceId, owner);
                        owner.speak(utteranceId);
                    }
                } catch (Exception ex) {

                }
            } else {
                // A pause stops the clock and shows the no-signal icon; a resume restarts the
                // clock.
                if (intent.getBooleanExtra("pause", false)) {
                    owner.clock.stop();
                    gpsConnectImage.setImageResource(R.drawable.no_signal);
                }
                if (intent.getBooleanExtra("resume", false)) {
                    owner.clock.start();
                }
                // Update speedometer text
                double metersPerSecond = intent.getDoubleExtra("metersPerSecond", -99);
                // -99 marks a missing value; the current speed is truncated toward zero, so 29.9
                // MPH shows as 29.
                if (metersPerSecond != -99) {
                    int speedValue;
                    String speedText;
                    // Speed units follow the unit type in effect when the broadcast arrives.
                    if (owner.unitType.equals("us")) {
                        speedValue = (int) UnitConversions.mpsToMph(metersPerSecond);
                        speedText = String.valueOf(speedValue);
                    } else {
                        speedValue = (int) UnitConversions.mpsToKmh(metersPerSecond);
                        speedText = String.valueOf(speedValue);
                    }
                    owner.speedText.setText(speedText);
                }

                // Update distance
                double meterDistance = intent.getDoubleExtra("meterDistance", 0);
                // A distance of exactly 0 is treated as no data, so it neither updates the text
                // nor marks the fix.
                if (meterDistance != 0) {
                    // Change image to indicate proper functioning
                    owner.gpsFixed = true;
                    gpsConnectImage.setImageResource(R.drawable.yes_signal);
                    String distance;
                    if (owner.unitType.equals("us")) {
                        double miles = UnitConversions.metersToMiles(meterDistance);
                        distance = String.valueOf(miles) + " MI";
                    } else {
                        double kilometers = UnitConversions.metersToKilometers(meterDistance);
                        distance = String.valueOf(kilometers) + " KM";
                    }

                    owner.distanceText.setText(distance);
                }

                // Update total distance
                double totalDistanceMeters = intent.getDoubleExtra("totalDistanceMeters", -99);
                // -99 marks a missing total; the total in metres is converted the same way as in
                // onResume.
                if (totalDistanceMeters != -99) {
                    String totalDistanceString;
                    if (owner.unitType.equals("us")) {
                        double totalDistanceMiles = UnitConversions.metersToMiles(totalDistanceMeters);
                        totalDistanceString = String.valueOf(totalDistanceMiles) + " MI";
                    } else {
                        double totalDistanceKilometers = UnitConversions.metersToKilometers(totalDistanceMeters);
                        totalDistanceString = String.valueOf(totalDistanceKilometers) + " KM";
                    }
                    owner.totalDistanceText.setText(totalDistanceString);
                }

                // Update unit type preference
                String unitPref = intent.getStringExtra("unitType");
                // A unit change updates the label at once; speed and distance text change on their
                // next broadcast.
                if (unitPref != null) {
                    owner.unitType = unitPref;
                    TextView unitTypeTextView = (TextView) owner.rootView.findViewById(R.id.mph);
                    if (unitPref.equals("us")) {
                        unitTypeTextView.setText("MPH");
                    } else {
                        unitTypeTextView.setText("KPH");
                    }
                }

                // Update Max speed
                double maxSpeedMps = intent.getDoubleExtra("maxSpeed", -99);
                if (maxSpeedMps != -99) {
                    if (maxSpeedMps < 5000) { // If value is suspiciously high, don't update the max speed
                        int speedValue;
                        String speedText;
                        if (owner.unitType.equals("us")) {
                            // Max and average are rounded rather than truncated, so 29.9 MPH shows
                            // as "MAX 30".
                            speedValue = (int) (double) Math.round(UnitConversions.mpsToMph(maxSpeedMps));
                            speedText = "MAX " + String.valueOf(speedValue);
                        } else {
                            speedValue = (int) (double) Math.round(UnitConversions.mpsToKmh(maxSpeedMps));
                            speedText = "MAX " + String.valueOf(speedValue);
                        }
                        maxSpeedText.setText(speedText);
                    }
                }

                // Update average speed
                double averageSpeedMps = intent.getDoubleExtra("averageSpeedMps", -99);
                if (averageSpeedMps != -99) {
                    int speedValue;
                    String speedText;
                    if (owner.unitType.equals("us")) {
                        speedValue = (int) (double) Math.round(UnitConversions.mpsToMph(averageSpeedMps));
                        speedText = "AVG " + String.valueOf(speedValue);
                    } else {
                        speedValue = (int) (double) Math.round(UnitConversions.mpsToKmh(averageSpeedMps));
                        speedText = "AVG " + String.valueOf(speedValue);
                    }
                    averageSpeedText.setText(speedText);
                }

                // Update compass heading
                float heading = intent.getFloatExtra("heading", 999); // noHeading = 999.  If noHeading, don't update heading
                // Each new heading is converted to compass units and shown either by a jump or by
                // an 800 ms linear animation that stays at its end position.
                if (heading != 999) {
                    float rotation = toCompassDegrees(heading);
                    // Compass units are twice heading degrees, so a jump of 360 units or more is
                    // half a turn of heading; then the compass is moved at once to the new heading
                    // instead of being animated the long way round.
                    if (isWrapAround(lastHeading, rotation)) {
                        CompassAnimation animation = new CompassAnimation(compass, rotation);
                        animation.setFillAfter(true);
                        animation.setDuration(0);
                        animation.setInterpolator(new LinearInterpolator());
                        compass.startAnimation(animation);
                    } else {
                        CompassAnimation animation = new CompassAnimation(compass, rotation);
                        animation.setFillAfter(true);
                        animation.setDuration(800);
                        animation.setInterpolator(new LinearInterpolator());
                        compass.startAnimation(animation);
                    }
                    // Stored in compass units, so the next comparison uses the position actually
                    // shown.
                    lastHeading = rotation;
                }
                // Make "Save Data" button visible if there is data to save
                boolean saveable = intent.getBooleanExtra("thereIsSaveableData", false);
                // Saveable data sets a sticky flag that reveals both save buttons in the
                // activity's speedometer dialog whenever the dialog exists.
                if (saveable) {
                    owner.hasSaveableData = true;
                }

                // Update "Save Data" button if there is saveable data
                Main main = (Main) owner.getActivity();
                if (main != null) {
                    Dialog dialog = main.speedoDialog;
                    if (owner.hasSaveableData && dialog != null) {
                        dialog.findViewById(R.id.button1).setVisibility(View.VISIBLE);
                        dialog.findViewById(R.id.button2).setVisibility(View.VISIBLE);
                    }
                }

                // Update battery and GPS meters when the broadcast carries them
                if (intent.hasExtra("batteryLevel")) {
                    // The level is drawn on the meter and rounded for the label, e.g. 87.6 shows
                    // as "88%".
                    float battery = intent.getFloatExtra("batteryLevel", 0);
                    owner.batteryMeter.setPercent(battery);
                    owner.batteryText.setText(String.valueOf(Math.round(battery)) + "%");
                }

                if (intent.hasExtra("satSignal")) {
                    float satSignal = intent.getFloatExtra("satSignal", 0);
                    owner.gpsMeter.setPercent(satSignal);
                    owner.gpsText.setText(String.valueOf(Math.round(satSignal)) + "%");
                    // Satellite counts come with the signal extra and default to 0 when missing.
                    owner.satsUsed = intent.getIntExtra("satsUsed", 0);
                    owner.satCount = intent.getIntExtra("satCount", 0);
                }
            }
        }


        // Returns corrected compass degrees from azimuth
        private float toCompassDegrees(float x) {
            // Maps 0–180 degrees to 450–810 and above 180 up to 360 to 90–450, two units per
            // degree, then shifts by -4; e.g. 0 gives 446, 90 gives 626, 270 gives 266.
            float degrees;
            int arrowOffset = -4;
            // Java's remainder keeps the sign, so a negative heading stays negative and takes the
            // second branch.
            x = x % 360;
            if (x >= 0 && x <= 180) {
                degrees = (90 * ((x / 45f) + 5));
            } else {
                // Just past 180 degrees the result drops from about 806 to about 88, a jump that
                // isWrapAround detects.
                degrees = ((360 - x) / 45f) * 90;
                degrees = 450f - degrees;
            }
            x = degrees + arrowOffset;
            return x;
        }


        /**
         * Reports a jump of 360 units or more in either direction, e.g. 806 to 88 is a difference
         * of 718.
         */
        public boolean isWrapAround(float lastPosition, float newPosition) {
            if (Math.abs(lastPosition - newPosition) >= 360) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Posted to the root view so it runs after layout, when view positions and heights are known.
     */
    private static class CenterAlignRunnable implements Runnable {

        private ViewGroup root;
        private SpeedometerFragment3 owner;

        private CenterAlignRunnable(ViewGroup root, SpeedometerFragment3 owner) {
            this.root = root;
            this.owner = owner;
        }

        @Override
        public void run() {

            // Skipped once the fragment has no activity, e.g. if the view was torn down before the
            // post ran.
            if (root.getContext() == null || owner.getActivity() == null) {
                return;
            }

            try {
                View top = root.findViewById(R.id.textViewClock);
                View bottom = root.findViewById(R.id.elapsedTimeFrame);
                int t = top.getTop();
                int b = bottom.getBottom();
                View target = root.findViewById(R.id.Distance);
                // Centres the Distance view on the midpoint between the clock's top and the
                // elapsed frame's bottom; with top 100, bottom 500 and height 80 the top margin
                // becomes 300 − 40 = 260.
                int center = (t + b) / 2;
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) target.getLayoutParams();
                lp.topMargin = center - (target.getHeight() / 2);
                target.setLayoutParams(lp);
            } catch (Exception e) {
            } catch (Error err) {
            }
        }
    }

    /**
     * Speaks its text once the TextToSpeech engine reports it is ready, tagged with the utterance
     * id that the completion listener in speak matches.
     */
    public static class SpeechInitListener implements TextToSpeech.OnInitListener {

        String text = "";
        String utteranceId = "";
        SpeedometerFragment3 owner;

        public SpeechInitListener(String text, String utteranceId, SpeedometerFragment3 owner) {
            this.owner = owner;
            this.text = text;
            this.utteranceId = utteranceId;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onInit(int status) {
            // Speaks only when initialisation succeeded and the fragment still holds an engine;
            // otherwise nothing is said and the engine is left as is.
            if (status == TextToSpeech.SUCCESS && owner.tts != null) {
                // From API 21 the id is passed directly; earlier versions pass it in the parameter
                // map, so the completion callback receives the same id either way.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    owner.tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
                } else {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                    owner.tts.speak(text, TextToSpeech.QUEUE_ADD, map);
                }
            }
        }
    }
}
