/*
 * Shows a speedometer screen whose arc, needle, odometer, compass strip, clock, GPS meter and
 * battery meter are driven by local broadcasts from a speed service. After the view is inflated,
 * onActivityCreated builds SpeedoReceiver and a LayoutHelper. The helper posts a LayoutScaler,
 * which sizes the rings from the screen's short side and then posts SpinnerStarter; that step
 * lowers the scale in 0.01 steps until the layout fits, then starts the spinners and the
 * RedArcSweep searching animation. SpeedoReceiver is registered between onResume and onPause; on
 * the first fix it sets gpsFixed, which ends the sweep and reveals the speed views, and afterwards
 * it maps each speed, distance, max speed and heading extra onto the views. ClockUpdater reposts
 * itself each second on the fragment's Handler while its running flag is true, and the static
 * nested classes read and write the fragment's fields directly.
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
import android.graphics.Color;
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
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class SpeedometerFragment4 extends Fragment {
	private TextView speedText;
	private TextView distanceText;
	private BatteryGPSMeterView gpsMeter;
	private BatteryGPSMeterView batteryMeter;
	private TextView gpsText;
	private TextView batteryText;
	private TextView clockText;
	private ClockUpdater clockUpdater;
	private TextToSpeech tts;
	private Handler handler;
	private SharedPreferences prefs;
	private RedArcSweep redArcSweep;
	private final int arcOffset = 54;
	/**
	 * Read once in onActivityCreated for LayoutHelper's landscape rules; LayoutScaler and
	 * SpinnerStarter read the display's rotation afresh instead.
	 */
	private int displayRotation;
	/**
	 * Set true by SpeedoReceiver on the first-fix message and never cleared here. RedArcSweep
	 * checks it every tick to decide whether to keep sweeping, and LayoutScaler stops resizing the
	 * speed text once it is set.
	 */
	private boolean gpsFixed = false;
	/**
	 * Copied from the latest message that carries satSignal; the GPS meter's tap dialog shows them
	 * as used / total.
	 */
	private int satsUsed;
	private int satCount;
	private float placeholderFloat = 0.0f;
	/**
	 * Init listener that speak() hands to a new TextToSpeech; speak() returns without doing
	 * anything while this is null, so it must be assigned before each call.
	 */
	private SpeechInitListener pendingSpeech = null;
	private ViewGroup rootView;
	private ScreenSelectFragment.OnScreenSelectedListener listener;
	private SpeedoReceiver speedoReceiver;

	private boolean isReady = false;
	private boolean voiceEnabled = true;
	/**
	 * Every unit branch in this class tests only equals("us"), so any other value is treated as
	 * kilometres.
	 */
	private String unitType = "us";
	/**
	 * Start angle for the next max-speed needle animation, replaced by rotateView's return value
	 * each time a maxSpeed extra arrives.
	 */
	private float lastMaxSpeedAngle = 0;
	/**
	 * Sticky flag: once a broadcast reports saveable data it stays true, and every later broadcast
	 * shows the save buttons again if the activity's dialog exists.
	 */
	public boolean hasSaveableData = false;

	/**
	 * -99 means not measured yet. LayoutHelper stores the short screen side here and applyScale
	 * stores the current scale; onResume repositions the unit label only once both are set.
	 */
	private int shortSidePx = -99;
	private double scaleFactor = -99;

	/**
	 * Taken from the "hud" argument; picks the HUD layout and sets the mirrored flag on the arc,
	 * the compass and both meters.
	 */
	private boolean hudMode;
	private String secondParam;

	private Toast toast = null;

	public  SpeedometerFragment4() {
	}

	/**
	 * Both values go into the arguments Bundle, so onCreate can restore them, including when the
	 * system recreates the fragment from its arguments.
	 */
	public static SpeedometerFragment4 newInstance(boolean hudMode, String param2) {
		SpeedometerFragment4 fragment = new SpeedometerFragment4();
		Bundle args = new Bundle();
		args.putBoolean("hud", hudMode);
		args.putString("param2", param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments, hudMode stays false and the normal layout is used.
		if (getArguments() != null) {
			hudMode = getArguments().getBoolean("hud");
			secondParam = getArguments().getString("param2");
		}

		// The application context's default preferences, the same store that onResume,
		// refreshUnits, LayoutHelper and ClockUpdater read.
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		voiceEnabled = prefs.getBoolean("pref_voice_notifications", true);

	}

	@Override 
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
           Bundle savedInstanceState) {
		
		int resource = R.layout.speedometerlayout4;
		if (hudMode) {
			resource = R.layout.speedometerlayout4hud;
		}
		rootView = (ViewGroup) inflater.inflate(resource, container, false);
		speedText = (TextView) rootView.findViewById(R.id.speedtext);
		distanceText = (TextView) rootView.findViewById(R.id.distancetraveledtext);
		batteryMeter = (BatteryGPSMeterView)rootView.findViewById(R.id.batteryview);
		gpsMeter = (BatteryGPSMeterView)rootView.findViewById(R.id.gpsview);
		batteryText = (TextView)rootView.findViewById(R.id.bottomTextViewBat);
		gpsText = (TextView)rootView.findViewById(R.id.bottomTextViewGps);
		clockText = (TextView)rootView.findViewById(R.id.clockText);
		// This asset font is applied only to the clock here; onResume sets the speed and distance
		// fonts from font_pref.
		Typeface clockFont = Typeface.createFromAsset(speedText.getContext().getAssets(), "speedo_digital_font.ttf");
		clockText.setTypeface(clockFont);

		// Each centre bitmap comes from a drawable cast to BitmapDrawable, so both drawables must
		// be bitmaps or the cast throws.
		gpsMeter.setCentralGraphic(
        		((BitmapDrawable)getResources().getDrawable(R.drawable.gps_center_piece)).getBitmap());
		batteryMeter.setCentralGraphic(
        		((BitmapDrawable)getResources().getDrawable(R.drawable.battery_center_piece)).getBitmap());

		// Tapping the GPS meter shows how many satellites are in use
		gpsMeter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					final Dialog dialog = new Dialog(getContext());
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					LayoutInflater inflater = LayoutInflater.from(getContext());
					View dialogView = inflater.inflate(R.layout.satellite_use_dialog_layout, null);
					TextView satText = (TextView)dialogView.findViewById(R.id.textviewsat);
					// The counts are read at tap time, so the dialog reflects the last satellite
					// message received. Any exception while building the dialog is caught, and
					// then nothing is shown.
					satText.setText("Used " + SpeedometerFragment4.this.satsUsed + " / " + SpeedometerFragment4.this.satCount
							+ " satellites.");
					dialog.setContentView(dialogView);
					dialog.show();
				} catch (Exception e) {}
				
			}
		});

		Circle circle = (Circle)rootView.findViewById(R.id.circle);
		LinearCompassView compass = (LinearCompassView)rootView.findViewById(R.id.linearCompassView);
		// Both branches set the flag explicitly, so each view's mirrored state always follows this
		// instance's hudMode.
		if (hudMode) {
			circle.mirrored = true;
			compass.mirrored = true;
			gpsMeter.mirrored = true;
			batteryMeter.mirrored = true;
		} else {
			circle.mirrored = false;
			compass.mirrored = false;
			gpsMeter.mirrored = false;
			batteryMeter.mirrored = false;
		}

		// The no-argument Handler binds to the creating thread's looper, here the main thread;
		// ClockUpdater shares it for its one-second reposting.
		handler = new Handler();
	    clockUpdater = new ClockUpdater(clockText, SpeedometerFragment4.this, handler);

		return rootView;
		
	}
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// Built here rather than in onCreate because the constructor looks up views in rootView
		// and reads the activity; it is registered only later, in onResume.
		speedoReceiver = new SpeedoReceiver(this);
		// Must be read before LayoutHelper is built on the next line, since its constructor tests
		// displayRotation to choose the landscape rules.
		displayRotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

        // Starts the layout pass at full scale; SpinnerStarter may lower the scale later in 0.01
        // steps.
        new LayoutHelper(this).applyScale(1.00);
	}
			
	/**
	 * Collects the views and layout params that the scaling pass resizes and measures the screen,
	 * so that every size derives from its shorter side. Its constructor also applies the fixed
	 * landscape rearrangement, once.
	 */
	private static class LayoutHelper {
		private Main main;
		private String fontPref;
		private DisplayMetrics metrics;
	    private int screenHeight;
	    private int screenWidth;
	    private int shortSide;
		private int longSide;
	    private ViewGroup gaugeContainer;
		private View outerRing;
		private RelativeLayout.LayoutParams outerRingParams;
		private View bottomAnchor;
		private View innerRing;
		private RelativeLayout.LayoutParams innerRingParams;
		private Circle speedArc;
		private RelativeLayout.LayoutParams speedArcParams;
		private View leftSpinner;
		private RelativeLayout.LayoutParams leftSpinnerParams;
		private View rightSpinner;
		private RelativeLayout.LayoutParams rightSpinnerParams;
		private View needle;
		private RelativeLayout.LayoutParams needleParams;
		private View ringOverlay;
		private RelativeLayout.LayoutParams ringOverlayParams;
		private View leftGauge;
		private RelativeLayout.LayoutParams leftGaugeParams;
		private View rightGauge;
		private RelativeLayout.LayoutParams rightGaugeParams;
		private LinearCompassView compassView;
		private RelativeLayout.LayoutParams compassParams;
		private View bottomBar;
		private RelativeLayout.LayoutParams bottomBarParams;
		private RelativeLayout unitBox;
		private RelativeLayout.LayoutParams unitBoxParams;
		private Typeface speedFont;
		private TextView unitLabel;
		private SpeedometerFragment4 fragment;
				
		private LayoutHelper(SpeedometerFragment4 fragment) {
			this.fragment = fragment;
			main = (Main) fragment.getActivity();
			// The font choice decides the unit label's top padding in LayoutScaler.
			fontPref = fragment.prefs.getString("font_pref", "custom");
	        metrics = new DisplayMetrics();
	        main.getWindowManager().getDefaultDisplay().getMetrics(metrics);
	        screenHeight = metrics.heightPixels;
	        screenWidth = metrics.widthPixels;
	        // The shorter side is the base for every ring, needle and gauge size, so the ring
	        // keeps the same size in portrait and landscape. It is also published to the fragment
	        // for onResume's padding.
	        shortSide = Math.min(screenHeight, screenWidth);
	        fragment.shortSidePx = shortSide;
	        longSide = Math.max(screenHeight, screenWidth);

			gaugeContainer = (ViewGroup)fragment.rootView.findViewById(R.id.ringandarccontainer);

			outerRing = fragment.rootView.findViewById(R.id.ringImage);
			outerRingParams = (RelativeLayout.LayoutParams) outerRing.getLayoutParams();
			bottomAnchor = fragment.rootView.findViewById(R.id.bottom_anchor);
			innerRing = fragment.rootView.findViewById(R.id.innercover);
			innerRingParams = (RelativeLayout.LayoutParams) innerRing.getLayoutParams();
			speedArc = ((Circle)fragment.rootView.findViewById(R.id.circle));
			speedArcParams = (RelativeLayout.LayoutParams) speedArc.getLayoutParams();
			leftSpinner = fragment.rootView.findViewById(R.id.rotatingographiccircle2);
			leftSpinnerParams = (RelativeLayout.LayoutParams) leftSpinner.getLayoutParams();
			rightSpinner = fragment.rootView.findViewById(R.id.rotatingographiccircle3);
			rightSpinnerParams = (RelativeLayout.LayoutParams) rightSpinner.getLayoutParams();
			needle = fragment.rootView.findViewById(R.id.maxSpeedNeedle);
			needleParams = (RelativeLayout.LayoutParams) needle.getLayoutParams();
			ringOverlay = fragment.rootView.findViewById(R.id.ring_image_overlay);
			ringOverlayParams = (RelativeLayout.LayoutParams) ringOverlay.getLayoutParams();

			// Both gauge areas are looked up through the activity's view hierarchy rather than
			// through rootView.
			leftGauge = main.findViewById(R.id.gpsgaugearea);
			leftGaugeParams = (RelativeLayout.LayoutParams) leftGauge.getLayoutParams();
			rightGauge = main.findViewById(R.id.batterygaugearea);
			rightGaugeParams = (RelativeLayout.LayoutParams) rightGauge.getLayoutParams();
			compassView = ((LinearCompassView)fragment.rootView.findViewById(R.id.linearCompassView));
			compassParams = (RelativeLayout.LayoutParams) compassView.getLayoutParams();
			bottomBar = fragment.rootView.findViewById(R.id.bottombar);
			bottomBarParams = (RelativeLayout.LayoutParams) bottomBar.getLayoutParams();

			unitBox = (RelativeLayout) fragment.rootView.findViewById(R.id.unitconversionbox);
			unitBoxParams = (RelativeLayout.LayoutParams) unitBox.getLayoutParams();

			speedFont = Typeface.createFromAsset(fragment.speedText.getContext().getAssets(), "custom_font.ttf");
			unitLabel = (TextView)fragment.rootView.findViewById(R.id.unitType);
			unitLabel.setTypeface(speedFont);

			// Landscape: rearrange anchor, compass, unit box and clock
			if (fragment.displayRotation == Surface.ROTATION_90 || fragment.displayRotation == Surface.ROTATION_270
					) {
				ViewGroup v = (ViewGroup) fragment.rootView.findViewById(R.id.bottom_anchor);
				RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)v.getLayoutParams();
				p.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
				v.setLayoutParams(p);
				
				// Compass width is screenWidth × 400/1920, so a 1920 px wide screen gives 400 px.
				// The height follows the 73:187 ratio, 400 × 73/187 = 156 px after truncation, and
				// the bottom bar takes the same size.
				compassParams.width = (int)(screenWidth * 400/1920d);
				compassParams.height = (int)(compassParams.width * 73d/187d);
				bottomBarParams.width = compassParams.width;
				bottomBarParams.height = compassParams.height;
				compassView.setLayoutParams(compassParams);
				bottomBar.setLayoutParams(bottomBarParams);
				compassView.setCompassHeight(compassParams.height);

				// Passing 0 to addRule removes that rule, so the unit box drops its top alignment
				// and centring and sits at the left with an 8 dp margin.
				unitBoxParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
				unitBoxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
				unitBoxParams.leftMargin = UnitConversions.dpToPx(8, fragment.getContext());
				unitBoxParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				unitBox.setLayoutParams(unitBoxParams);
				
				// The clock moves to the top-right corner with an 8 dp right margin, and its BELOW
				// and centring rules are cleared.
				RelativeLayout.LayoutParams clockParams = (RelativeLayout.LayoutParams)fragment.clockText.getLayoutParams();
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				clockParams.addRule(RelativeLayout.BELOW, 0);
				clockParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				clockParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
				clockParams.rightMargin = UnitConversions.dpToPx(8, fragment.getContext());

			} 					
			
		}
		
		/**
		 * Records scale on the fragment for onResume, then posts a new LayoutScaler to the ring
		 * container's queue, so the resizing runs later on the main thread and not inside the
		 * caller. SpinnerStarter calls this again with a smaller scale to retry.
		 */
		public void applyScale(double scale) {
			fragment.scaleFactor = scale;
			gaugeContainer.post(new LayoutHelper.LayoutScaler(fragment, LayoutHelper.this, scale));
		}
				
		/**
		 * Applies one scale value: sizes the rings, needle, overlay and gauges and sets the text
		 * sizes. It then posts SpinnerStarter, so the fit check reads view positions in a later
		 * message.
		 */
		private static class LayoutScaler implements Runnable  {
			private SpeedometerFragment4 fragment;
			private LayoutHelper helper;
			private double scale;
			private Main main;
			private Display display;
			
			private LayoutScaler(SpeedometerFragment4 fragment, LayoutHelper helper, double scale) {
				this.fragment = fragment;
				this.helper = helper;
				this.scale = scale;
				main = (Main) fragment.getActivity();
				display = main.getWindowManager().getDefaultDisplay();

			}
			
			@Override
			public void run() {
				
				// The fragment may have been detached before this posted runnable runs; in that
				// case nothing is resized.
				if (fragment.getContext() == null) {
					return;
				}

				// Rings, spinners and arc share one diameter of 0.92 of the short side times
				// scale. With shortSide 1080 and scale 1.0 that is 993 px, 993.6 truncated.
				helper.innerRingParams.height = (int) (helper.shortSide * 0.92 * scale); 
				helper.innerRingParams.width = (int) (helper.shortSide * 0.92 * scale);
				helper.innerRing.setLayoutParams(helper.innerRingParams);

				helper.outerRingParams.height = (int) (helper.shortSide * 0.92 * scale); 
				helper.outerRingParams.width = (int) (helper.shortSide * 0.92 * scale);
				helper.outerRing.setLayoutParams(helper.outerRingParams);
				helper.leftSpinnerParams.height = (int) (helper.shortSide * 0.92 * scale); 
				helper.leftSpinnerParams.width = (int) (helper.shortSide * 0.92 * scale);
				helper.leftSpinner.setLayoutParams(helper.leftSpinnerParams);
				helper.rightSpinnerParams.height = (int) (helper.shortSide * 0.92 * scale); 
				helper.rightSpinnerParams.width = (int) (helper.shortSide * 0.92 * scale);
				helper.rightSpinner.setLayoutParams(helper.rightSpinnerParams);
				
                helper.speedArcParams.height = (int) (helper.shortSide * 0.92 * scale); 
				helper.speedArcParams.width = (int) (helper.shortSide * 0.92 * scale);            
				
				// The needle is larger than the rings at 1.015 of the short side, 1096 px for 1080
				// at scale 1.0; the overlay takes the full short side, 1080 px.
				helper.needleParams.height = (int) (helper.shortSide * 1.015 * scale); 
				helper.needleParams.width = (int) (helper.shortSide * 1.015 * scale);
				helper.needle.setLayoutParams(helper.needleParams);

				helper.ringOverlayParams.height = (int) (helper.shortSide * scale* 1); 
				helper.ringOverlayParams.width = (int) (helper.shortSide * scale * 1);
				helper.ringOverlay.setLayoutParams(helper.ringOverlayParams);

				int rotation = display.getRotation();
				int margin = UnitConversions.dpToPx(14, fragment.getContext());

				// In landscape both gauges stack at the right, each 0.14 of the short side and not
				// scaled. The battery gauge's top margin skips the GPS gauge plus two margins:
				// with shortSide 1080 the gauges are 151 px, so for a margin of m px it starts at
				// 2m + 151.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {

					    helper.leftGaugeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
					    helper.leftGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					    helper.leftGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
						helper.leftGaugeParams.rightMargin = margin;
						helper.leftGaugeParams.topMargin = margin;
						helper.leftGaugeParams.height = (int) (helper.shortSide * 0.14);
						helper.leftGaugeParams.width = (int) (helper.shortSide * 0.14);

					    helper.rightGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					    helper.rightGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
					    helper.rightGaugeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
						helper.rightGaugeParams.rightMargin = margin;
						helper.rightGaugeParams.topMargin = margin * 2 + helper.leftGaugeParams.height;
						helper.rightGaugeParams.height = (int) (helper.shortSide * 0.14);
						helper.rightGaugeParams.width = (int) (helper.shortSide * 0.14);

				} else {
					{ 
						// In portrait the gauges sit in the top-left and top-right corners, each
						// 0.185 of the short side (199 px for 1080), sharing an 8 dp top margin.
						helper.leftGaugeParams.height = (int) (helper.shortSide * 0.185);  
						helper.leftGaugeParams.width = (int) (helper.shortSide * 0.185);	
						helper.leftGaugeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
						helper.leftGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
						helper.leftGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
						helper.leftGaugeParams.rightMargin = 0;
						helper.leftGaugeParams.leftMargin = margin;
						helper.leftGaugeParams.topMargin = UnitConversions.dpToPx(8, main);
					}
					{ 
						helper.rightGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
						helper.rightGaugeParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
						helper.rightGaugeParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
						helper.rightGaugeParams.topMargin = helper.leftGaugeParams.topMargin;
						helper.rightGaugeParams.rightMargin = margin;
						helper.rightGaugeParams.height = (int) (helper.shortSide * 0.185);
						helper.rightGaugeParams.width = (int) (helper.shortSide  * 0.185);
					}
				}
				
				helper.leftGauge.setLayoutParams(helper.leftGaugeParams);
				helper.rightGauge.setLayoutParams(helper.rightGaugeParams);
				// Before a fix the speed text is sized at 0.06 of the short side times scale.
				// After a fix this step is skipped, so the size set when the speed views were
				// revealed is kept.
				if (!fragment.gpsFixed) {
					fragment.speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
							UnitConversions.pxToDp(helper.shortSide * 0.06f * (float) scale, fragment.speedText.getContext()));
				}
				
				helper.unitLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
						UnitConversions.pxToDp(helper.shortSide * 0.06f * (float) scale, fragment.speedText.getContext()));
				// The custom font gets less top padding than the others: 0.345 against 0.402 of
				// the short side times scale, that is 372 against 434 px for 1080 at scale 1.0.
				if (helper.fontPref.equals("custom")) {
					helper.unitLabel.setPadding(0, (int) (helper.shortSide * .345 * scale), 0, 0);
				} else {
					helper.unitLabel.setPadding(0, (int) (helper.shortSide * .402 * scale), 0, 0);
				}

				// The arc's own width is set to the ring diameter before its params are applied.
				helper.speedArc.setLayoutWidth((int) (helper.shortSide * 0.92 * scale));
				helper.speedArc.setLayoutParams(helper.speedArcParams);
				
				// Posted rather than run directly, so SpinnerStarter measures positions in a
				// message after this one has returned.
				helper.gaugeContainer.post(new SpinnerStarter(fragment, this));
				
			}
			
			/**
			 * Checks whether the scaled layout fits. If it does, it starts the searching
			 * animations; otherwise it lowers the scale and goes through LayoutScaler again.
			 */
			private static class SpinnerStarter implements Runnable {
				private View topView = null;
				private View footerView = null;
				private SpeedometerFragment4 fragment;
				private LayoutScaler scaler;
				
				private SpinnerStarter(SpeedometerFragment4 fragment, LayoutScaler scaler) {						
					this.fragment = fragment;
					this.scaler = scaler;
					
					// If the activity is gone, topView stays null and run returns at once.
					Main main = (Main) fragment.getActivity();
					if (main != null) {
						topView  = main.findViewById(R.id.maxspeedneedleandrotatedkidcontainer);
						footerView = main.findViewById(R.id.footerframelayout);
					}
				}
				
				@Override
				public void run() {
					if (fragment.getContext() == null || topView == null) {		
						return;
					}

					// The layout fits when the needle container starts at or below the bottom
					// anchor and, in portrait, the clock also ends at least 8 dp above the anchor;
					// in landscape only the first test applies.
					int rotation = scaler.display.getRotation();
					// If the layout fits, start the searching animations; otherwise shrink and retry
					if(topView.getTop() >= scaler.helper.bottomAnchor.getBottom() 
							&& 
							(fragment.clockText.getBottom() <= scaler.helper.bottomAnchor.getTop() -
							UnitConversions.dpToPx(8, scaler.main)
							||
							(rotation != Surface.ROTATION_0 && rotation != Surface.ROTATION_180))
							) {

						// The sweep is created only once the layout fits, and it is stored on the
						// fragment so onPause can remove its callbacks from the arc.
						fragment.redArcSweep = new RedArcSweep(fragment, fragment.rootView); 
						scaler.helper.speedArc.post(fragment.redArcSweep);

						// The two spinners turn in opposite directions, one full turn per 1.2 s,
						// repeating until they are cleared at the fix or in onPause.
						RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, 
				                Animation.RELATIVE_TO_SELF, .50f, 
				                Animation.RELATIVE_TO_SELF, .50f);
				        anim.setDuration(1200);
				        anim.setInterpolator(new LinearInterpolator());
				        anim.setRepeatCount(Animation.INFINITE);
				        anim.setRepeatMode(RotateAnimation.RESTART);
				        scaler.helper.leftSpinner.startAnimation(anim);
				        
				        RotateAnimation anim2 = new RotateAnimation(0.0f, -360.0f, 
				                Animation.RELATIVE_TO_SELF, .50f, 
				                Animation.RELATIVE_TO_SELF, .50f);
				        anim2.setDuration(1200);
				        anim2.setInterpolator(new LinearInterpolator());
				        anim2.setRepeatCount(Animation.INFINITE);
				        anim2.setRepeatMode(RotateAnimation.RESTART);
				        scaler.helper.rightSpinner.startAnimation(anim2);

				        // In portrait, if the bottom anchor runs into the footer, the GPS and
				        // battery meters are resized to the gap between the needle container's top
				        // and the anchor's bottom, plus 9 dp. The fit test already required that
				        // top to be at or below the anchor, so the diameter is at least 9 dp.
				        if (
				        		(rotation  == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
				        		&&
				        		scaler.helper.bottomAnchor.getBottom() > footerView.getTop()
				        		) {
					        int newDiameter = topView.getTop() - scaler.helper.bottomAnchor.getBottom();
					        newDiameter += UnitConversions.dpToPx(9, scaler.main);
					        // params and getLayoutParams() name the same object, so width and
					        // height both land on it; the same holds for each pair below.
					        ViewGroup.LayoutParams params = fragment.gpsMeter.getLayoutParams();
					        fragment.gpsMeter.getLayoutParams().width = newDiameter;
					        params.height = newDiameter;
					        fragment.gpsMeter.setDrawingRectangles(newDiameter);

					        params = fragment.batteryMeter.getLayoutParams();
					        fragment.batteryMeter.getLayoutParams().width = newDiameter;
					        params.height = newDiameter;
					        fragment.batteryMeter.setDrawingRectangles(newDiameter);

					        params = fragment.gpsText.getLayoutParams();
					 		fragment.gpsText.getLayoutParams().width = newDiameter;
							params.height = newDiameter;
							params = fragment.batteryText.getLayoutParams();
					        fragment.batteryText.getLayoutParams().width = newDiameter;
					        params.height = newDiameter;
					        // The label text is a fifth of the meter diameter, so a 150 px meter
					        // gets 30 px text. It passes through pxToDp because the size is set in
					        // dip units.
					        float textSize = newDiameter * 0.2f;
							fragment.batteryText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
									UnitConversions.pxToDp(textSize, scaler.main));
							fragment.gpsText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
									UnitConversions.pxToDp(textSize, scaler.main));

				        }
					} else {
						// On a misfit, both gauges get a 15 dp top margin and the pass repeats at
						// scale minus 0.01. Three misfits in a row end near 0.97, and the retries
						// continue until the fit test passes or the fragment detaches.
						scaler.helper.leftGaugeParams.topMargin = UnitConversions.dpToPx(15, fragment.getContext());
						scaler.helper.rightGaugeParams.topMargin = UnitConversions.dpToPx(15, fragment.getContext());
						scaler.helper.applyScale(scaler.scale - .01);
					}
				} 
			}
				
		}
	}
	
		/**
		 * Registers the receiver, reapplies preferences that may have changed while paused, asks
		 * the service for status and data, and restarts the clock. onPause undoes the registration
		 * and stops the clock.
		 */
		@Override
		public void onResume() {
			super.onResume();
			LocalBroadcastManager.getInstance(getContext()).registerReceiver(speedoReceiver, 
		          new IntentFilter("com.torlenex.usaspeedometer.speedometerevents"));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());

			// With the gradient odometer on, a blue or black arc gets the blue background and any
			// other colour gets the plain one. With it off, the second plain background is used.
			String arcColor = prefs.getString("arc_speedo_color_pref", "black");
			boolean gradientOdometer = prefs.getBoolean("pref_gradient_odometer", true);
			final ImageView odometerImage = (ImageView)rootView.findViewById(R.id.odo_background);
			if (gradientOdometer) {
				odometerImage.setImageResource(R.drawable.odometer_background);
				if (arcColor.equals("blue") || arcColor.equals("black")) {
					odometerImage.setImageResource(R.drawable.odometer_background_blue);
				} else {
					odometerImage.setImageResource(R.drawable.odometer_background);
				}
			} else {
				odometerImage.setImageResource(R.drawable.odometer_background2);
			}

			voiceEnabled = prefs.getBoolean("pref_voice_notifications", true);
			
			// The field is updated before the same-named local TextView shadows it, so the test
			// below has to read this.unitType.
			unitType = prefs.getString("unit_pref", "us");
			TextView unitType = (TextView)rootView.findViewById(R.id.unitType);
			TextView unitTypeBottomTopMi = (TextView)rootView.findViewById(R.id.bottomTextViewUpMi);
			TextView unitTypeBottomBottomKm = (TextView)rootView.findViewById(R.id.bottomTextViewUpKm);
			// "us" lights the miles label in full green and dims the kilometres label to rgb(0,
			// 104, 0); any other value does the reverse.
			if (this.unitType.equals("us")) {
				unitType.setText("MPH");
				unitTypeBottomTopMi.setTextColor(Color.GREEN);
				unitTypeBottomBottomKm.setTextColor(Color.rgb(0, 104, 0));
			} else {
				unitType.setText("KPH");
				unitTypeBottomTopMi.setTextColor(Color.rgb(0, 104, 0));
				unitTypeBottomBottomKm.setTextColor(Color.GREEN);
			}
			
			String fontPref = prefs.getString("font_pref", "custom");
        	// Skipped until LayoutHelper and applyScale have replaced both -99 sentinels; the
        	// padding uses the same factors as LayoutScaler.
        	if (shortSidePx != -99 && scaleFactor != -99) {
        		final TextView unitT = (TextView)rootView.findViewById(R.id.unitType);
	        	if (fontPref.equals("custom")) {
	        		unitT.setPadding(0, (int) (shortSidePx * .345 * scaleFactor), 0, 0);
	        	} else {
	        		unitT.setPadding(0, (int) (shortSidePx * .402 * scaleFactor), 0, 0);
	        	}
        	}

			// The custom font is the default; only the "digital" preference switches the speed and
			// distance text to the digital font.
			Typeface font = Typeface.createFromAsset(speedText.getContext().getAssets(), "custom_font.ttf");
			if (fontPref.equals("digital")) {
				font = Typeface.createFromAsset(speedText.getContext().getAssets(), "DS_DIGIB.TTF");
			} 
			speedText.setTypeface(font);
			distanceText.setTypeface(font);

		// Sent after the receiver is registered, so replies broadcast on the speedometer events
		// action can already be received. One request is for the GPS status, the other for the
		// current data.
		Intent i = new Intent("com.torlenex.usaspeedometer.speedoservice");
		i.putExtra("data", "requesting_gps_status");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
		
		i = new Intent("com.torlenex.usaspeedometer.speedoservice");
		i.putExtra("data", "get_data_now");
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(i);
				
		// The running test matches the one inside start(), so resuming never creates a second
		// one-second chain.
		if (clockUpdater != null && handler != null && !clockUpdater.running) {
			clockUpdater.start();

		}

	}
	
	/**
	 * Re-reads unit_pref and updates the unit label and the mi/km highlight the same way onResume
	 * does. prefs is loaded here if onCreate has not set it.
	 */
	public void refreshUnits() {
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
		}
		unitType = prefs.getString("unit_pref", "us");
		TextView unitType = (TextView)rootView.findViewById(R.id.unitType);
		TextView unitTypeBottomTopMi = (TextView)rootView.findViewById(R.id.bottomTextViewUpMi);
		TextView unitTypeBottomBottomKm = (TextView)rootView.findViewById(R.id.bottomTextViewUpKm);
		if (this.unitType.equals("us")) {
			unitType.setText("MPH");
			unitTypeBottomTopMi.setTextColor(Color.GREEN);
			unitTypeBottomBottomKm.setTextColor(Color.rgb(0, 104, 0));
		} else {
			unitType.setText("KPH");
			unitTypeBottomTopMi.setTextColor(Color.rgb(0, 104, 0));
			unitTypeBottomBottomKm.setTextColor(Color.GREEN);
		}
	}
	
	/**
	 * Unregisters the receiver, halts the sweep and spinners and sets both arc angles to 0. It
	 * then performs the same reveal as RedArcSweep does after a fix, tells the service it may send
	 * data, and stops the clock.
	 */
	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(speedoReceiver);
	
		Main main = ((Main)getActivity());
		// The view reset needs the activity for its lookups and for showRedButton; when the
		// activity is gone, only the unregistering runs.
		if (main != null) {

			Circle circle = (Circle)rootView.findViewById(R.id.circle);

			circle.clearAnimation();
			// Removing the posted sweep ends RedArcSweep's 150 ms self-reposting chain.
			circle.removeCallbacks(redArcSweep);
			circle.setGreenAngle(0);
			circle.setRedAngle(0);
			circle.invalidate();
			View rightSpinner = rootView.findViewById(R.id.rotatingographiccircle3);
			View leftSpinner = rootView.findViewById(R.id.rotatingographiccircle2);
			rightSpinner.clearAnimation();
			leftSpinner.clearAnimation();
			rightSpinner.setVisibility(View.GONE);
			leftSpinner.setVisibility(View.GONE);

			speedText.setText("0");
			speedText.setShadowLayer(0f,0f,0f,0);
			speedText.setPadding(0, 0, 0, 0);

			// The speed text becomes 0.26 of the ring's current height, the same rule the fix
			// reveal uses.
			int ringHeight = main.findViewById(R.id.ringImage).getHeight();
			View maxSpeedNeedle = main.findViewById(R.id.maxSpeedNeedle);
			View needleContainer = main.findViewById(R.id.maxspeedneedleandrotatedkidcontainer);
			TextView miLabel = (TextView)rootView.findViewById(R.id.bottomTextViewUpMi);
			TextView kmLabel = (TextView)rootView.findViewById(R.id.bottomTextViewUpKm);
			speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
					UnitConversions.pxToDp(ringHeight * 0.26f, getActivity()));

			ArrayList<View> allViews = new ArrayList<View>();
			allViews.add(rootView.findViewById(R.id.unitType));allViews.add(speedText);
			allViews.add(maxSpeedNeedle);allViews.add(needleContainer);
			allViews.add(kmLabel);allViews.add(miLabel);

	     	// Each listed view is made visible and fades in from transparent over 2 s.
	     	for (View v: allViews) {
	     		v.setVisibility(View.VISIBLE);
	     		AlphaAnimation alphaup = new AlphaAnimation(0.0f, 1.0f);  
	    		alphaup.setDuration(2000);  
		     	v.startAnimation(alphaup);	     	
	     	}

			main.showRedButton(2000);

			Intent i = new Intent("com.torlenex.usaspeedometer.speedoservice");
			i.putExtra("data", "ok_to_send_data");
			LocalBroadcastManager.getInstance(main).sendBroadcast(i);	
			
			// Removing the pending callback and clearing running both end the chain; clearing
			// running also lets onResume call start() again.
			if (clockUpdater != null && handler != null) {
				handler.removeCallbacks(clockUpdater, null);
				clockUpdater.stop();

			}
		}
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host activity must implement the listener; otherwise attaching throws a
		// RuntimeException.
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
		// Shuts down the speech engine that the last speak() call created, if there was one.
		if(tts != null){
			tts.shutdown();
		}
		
		// Only the pending clock callbacks are removed here; running keeps the value onPause left.
		if (clockUpdater != null && handler != null) {
			handler.removeCallbacks(clockUpdater, null);
		}
		// Releases a click that no fix played.
		if (speedoReceiver != null && speedoReceiver.player != null) {
			speedoReceiver.player.release();
		}
	}
	
	/**
	 * Creates a fresh TextToSpeech whose init listener, pendingSpeech, queues the text once the
	 * engine is ready. toSpeak must be the utterance id, not the spoken text, because the
	 * completion callbacks compare ids with it and shut the engine down on a match.
	 */
	public void speak(final String toSpeak) {
        if (getContext() == null || pendingSpeech == null) {
                return;
        }
        tts = new TextToSpeech(getContext(), pendingSpeech);
        
        // Before API 15 only the older completion listener is available; from 15 on the progress
        // listener is used, and only its onDone acts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
        	tts.setOnUtteranceCompletedListener(
        	new TextToSpeech.OnUtteranceCompletedListener() {
        		
        	@Override
        	public void onUtteranceCompleted(String utteranceId) {
        		if (utteranceId.equals(toSpeak)) {
        			tts.shutdown();
        		}
        		
        		}
        	});
        } else {
        	tts.setOnUtteranceProgressListener(
      		  new UtteranceProgressListener() {
      		    @Override
      		    public void onStart(String utteranceId) {
      		    }

      		    @Override
      		    public void onDone(String utteranceId) {
          		if (utteranceId.equals(toSpeak)) {
          			tts.shutdown();
          		}
      		    }

      		    @Override
      		    public void onError(String utteranceId) {
      		    }
      		  });
        }
	}
	
	/**
	 * Holds the text and the utterance id until the engine reports it is ready, then queues the
	 * text on the fragment's current tts.
	 */
	public static class SpeechInitListener implements TextToSpeech.OnInitListener {
        String text = "";
        String utteranceId = "";
        SpeedometerFragment4 fragment;
        
        public SpeechInitListener(String text, String utteranceId, SpeedometerFragment4 fragment) {
                this.fragment = fragment;
                this.text = text;
                this.utteranceId = utteranceId;
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onInit(int status) {
                
                // A failed engine start speaks nothing, and the engine is not shut down here.
                if (status != TextToSpeech.SUCCESS) {
                        return;
                }
                        
                if(fragment.tts != null){

                    // From Lollipop the utterance id is passed as an argument; older versions take
                    // it in the params map, which is how the completion callbacks receive the id.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                      fragment.tts.speak(text, TextToSpeech.QUEUE_ADD, null, utteranceId);
                    }else{
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, utteranceId);
                        fragment.tts.speak(text, TextToSpeech.QUEUE_ADD, map);
                    }

                  }
        }
}
	
	/**
	 * Rotates the view about its centre from oldAngle to newAngle over 1 s and keeps the end
	 * state; the return value lets the caller store the next start angle. For a max of 50 mph the
	 * needle turns to 50 × 1.9286 ≈ 96.4 degrees, and the next call starts from 96.4.
	 */
	private float rotateView(float oldAngle, float newAngle, View view) {
		    RotateAnimation rotate = new RotateAnimation(oldAngle, newAngle
		        , Animation.RELATIVE_TO_SELF, 0.5f,
		        Animation.RELATIVE_TO_SELF, 0.5f);

		    rotate.setDuration(1000);
		    rotate.setFillAfter(true); 
		    view.startAnimation(rotate);

		    return newAngle;
		}
	
	// Sweeps the red arc back and forth until a GPS fix arrives, then reveals the gauges
	private static class RedArcSweep implements Runnable {
	     float angle = 0;
	     int direction = 1;
	     int lastStep = 0;
	     /**
	      * floor(270 × 963/1000) = floor(260.01) = 260, so the turn-back test below compares
	      * against 260 + 9 = 269.
	      */
	     int maxStep= (int)Math.floor(270*963/1000d);
	     Circle circle;
	     View outerRing;
	     Main main;
	     SpeedometerFragment4 fragment;
	     ViewGroup container;
	     
	     /**
	      * Creating the sweep also starts a 1.7 s linear CircleAngleAnimation on the arc, with
	      * arguments 0 and 270 and the two flags shown.
	      */
	     private RedArcSweep(SpeedometerFragment4 fragment, ViewGroup container) {
	    	 this.fragment = fragment;
	    	 this.container = container;
	    	 circle = (Circle)this.container.findViewById(R.id.circle);
	    	 outerRing = this.container.findViewById(R.id.ringImage);
	    	 
	    	 CircleAngleAnimation animation = new CircleAngleAnimation
	    			(circle, 0, (int)Math.floor(270 * 1000/1000d), false, true);
	         animation.setDuration(1700);
	         animation.setInterpolator(new LinearInterpolator());
	         circle.startAnimation(animation);
	         
	    	 main = (Main) fragment.getActivity();
	     }
	     
	     @Override
	     public void run() {
	    	 // Ends the chain once the fragment has detached or the activity was never available.
	    	 if (fragment == null || container == null || fragment.getContext() == null
	    			 || main == null) {
	    		 return;
	    	 }
	     		
	    	// Direction turns up when the floored angle is 0 or -1 and turns down when it equals
	    	// 269. These are equality tests, so they act only on ticks whose floored angle lands
	    	// exactly on those values.
	    	if (lastStep == 0 || lastStep == -1) {
	    		 direction = 1;
	    	 } 
	    	if (lastStep == maxStep + 9) {
	    		direction = -1;
	    	}
	    	if (direction == 1) {
	    		// Each tick moves the red angle by 270/28 ≈ 9.64 degrees, so 28 ticks span 270
	    		// degrees, about 4.2 s at one tick per 150 ms.
	    		angle += 270*1/28d;
	    		circle.setRedAngle(angle);
	    	} else if (direction == -1) {
	    		angle -= 270*1/28d;
	    		circle.setRedAngle(angle);
	    	}
	    	lastStep =  (int) Math.floor(angle);
	    	circle.invalidate();
	        // While gpsFixed is false the sweep reposts itself every 150 ms. The first tick after
	        // SpeedoReceiver sets the flag runs the closing animation instead and stops reposting.
	        if (!fragment.gpsFixed) {
	        	circle.postDelayed(this, 150);
	        } else {

	    		// Both angle arguments are 0 and the first flag is true; the reveal happens in
	    		// this animation's end listener, after 1.7 s.
	    		CircleAngleAnimation animation = new CircleAngleAnimation
	    				(circle, 0, 0, true, true);
	            animation.setDuration(1700);

	            animation.setAnimationListener(new Animation.AnimationListener() {
	                @Override
	                public void onAnimationStart(Animation animation) {

	                }

	                @Override
	                public void onAnimationEnd(Animation animation) {
	            	     
			    	 // The animation can end after the fragment has detached; in that case no
			    	 // views are touched.
			    	 if (fragment == null || container == null || fragment.getActivity() == null
			    			 || main == null) {
			    		 return;
			    	 }

	    	    	 View maxSpeedNeedle = container.findViewById(R.id.maxSpeedNeedle);
	    	    	 View needleContainer = container.findViewById(R.id.maxspeedneedleandrotatedkidcontainer);
	    	    	 View miLabel = container.findViewById(R.id.bottomTextViewUpMi);
	    	    	 View kmLabel = container.findViewById(R.id.bottomTextViewUpKm);

	    	         DisplayMetrics metrics = new DisplayMetrics();
	    	         fragment.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	    	         
	    	         int ringHeight = outerRing.getHeight();
	    	         
					{
						// The announcement plays at most once per activity, because the activity's
						// flag is set right after. pendingSpeech is assigned first since speak()
						// returns without it, and the id passed to speak() equals the listener's
						// utterance id, so the engine shuts down when the announcement finishes.
						if (fragment.voiceEnabled && !((Main) fragment.getActivity()).gpsSignalAcquiredSpeechPlayed) {
							 fragment.pendingSpeech = new SpeechInitListener(
									"GPS Signal Acquired",
									"usaspeedometerison", fragment);
							fragment.speak("usaspeedometerison");
							((Main)fragment.getActivity()).gpsSignalAcquiredSpeechPlayed = true;
						}
					}

	                    // The spinners stop and hide, and the speed text resets to 0 at 0.26 of
	                    // the ring height; a 993 px ring gives about 258 px, converted to dip.
	                    View rightSpinner = container.findViewById(R.id.rotatingographiccircle3);
	    				View leftSpinner = container.findViewById(R.id.rotatingographiccircle2);
	    				rightSpinner.clearAnimation();
	    				leftSpinner.clearAnimation();
	    				rightSpinner.setVisibility(View.GONE);
	    				leftSpinner.setVisibility(View.GONE);

		    			fragment.speedText.setText("0");
		    			fragment.speedText.setShadowLayer(0f,0f,0f,0);
		    			fragment.speedText.setPadding(0, 0, 0, 0);
						fragment.speedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 
								UnitConversions.pxToDp(ringHeight * 0.26f, main));					
	    	         
	    	         {
	    				ArrayList<View> allViews = new ArrayList<View>();
	    				allViews.add(container.findViewById(R.id.unitType));allViews.add(fragment.speedText);
	    				allViews.add(maxSpeedNeedle);allViews.add(needleContainer);
	    				allViews.add(kmLabel);allViews.add(miLabel);

	    		     	for (View v: allViews) {
	    		     		v.setVisibility(View.VISIBLE);
	    		     		AlphaAnimation alphaup = new AlphaAnimation(0.0f, 1.0f);  
	    		     		alphaup.setDuration(2000);  
	    			     	v.startAnimation(alphaup);	     	
	    		     	}
	    		     	
							main.showRedButton(2000);
  								
	    			 // Sent after the reveal, as onPause and SpeedoReceiver's first-fix branch
	    			 // also do.
	    			 Intent i = new Intent("com.torlenex.usaspeedometer.speedoservice");
	    			 i.putExtra("data", "ok_to_send_data");
	    		     LocalBroadcastManager.getInstance(main).sendBroadcast(i);
	    	         }

	                }

	                @Override
	                public void onAnimationRepeat(Animation animation) {
	                }
	            });
	            
	            circle.startAnimation(animation);
	        
	        }
	    }
	
}	
	
	/**
	 * Turns each speedometer broadcast into view updates. Every extra is optional: sentinel
	 * defaults or hasExtra checks mark the absent ones.
	 */
	private static class SpeedoReceiver extends BroadcastReceiver {
		private SpeedometerFragment4 fragment;
	    private View maxSpeedView;
	    private LinearCompassView compass;
	    private float placeholderFloat = 0f;
	    private MediaPlayer player;
	    private Main main;
	    private float previousHeading = 0f;
	    private Circle circle;
	    private double speedScale;

	    private SpeedoReceiver (SpeedometerFragment4 fragment) {
	    	this.fragment = fragment;
		    this.main = (Main) fragment.getActivity();
	    	this.maxSpeedView = fragment.rootView.findViewById(R.id.maxSpeedNeedle);
	        
	    	compass = (LinearCompassView)fragment.rootView.findViewById(R.id.linearCompassView);
		   	
		       // The click is prepared only while the activity has not played it yet and voice is
		       // on, and it releases itself when playback completes.
		       if (!this.main.gpsConnectSoundPlayed && fragment.voiceEnabled) {
		    	   player = MediaPlayer.create(fragment.getContext(), R.raw.click);
		    	   if (player != null) {
		    		   player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		    		   {
		               @Override
		               public void onCompletion(MediaPlayer mediaPlayer)
		               {
		            	   try {
				        	   mediaPlayer.release();
		            	   } catch (Exception e) {}
		               }
		           		});
		    	   }
		       }
		       circle = (Circle)fragment.rootView.findViewById(R.id.circle);
		       // degrees of arc per speed unit
		       speedScale = 1.9285714285720001;
	    }

		@Override
		public void onReceive(Context context, Intent intent) {
			if (fragment == null) {
				return;
			}
			
			// The activity is re-read for each message, so a detached fragment drops the
			// broadcast.
			this.main = (Main) fragment.getActivity();
			if (this.main == null) {
				return;
			}
			
			boolean gpsConnected = false;
			boolean initialFix = intent.getBooleanExtra("initialFix", false);
			gpsConnected = intent.getBooleanExtra("gpsConnected", false);
			// The first-fix message is handled on its own. It notifies the activity, plays the
			// click once, and sets gpsFixed so RedArcSweep ends on its next tick. It then tells
			// the service it may send data and returns, so any other extras on that intent are
			// ignored.
			if (initialFix && gpsConnected) {
				((DoneListener) fragment.getActivity()).onDone();
				try {
					if (player != null) {
						player.start();
						main.gpsConnectSoundPlayed = true;
						// From here the player releases itself when it completes.
						player = null;
					}
				} catch (IllegalStateException e) {}
				fragment.gpsFixed = true;
				
				Intent i = new Intent("com.torlenex.usaspeedometer.speedoservice");
				i.putExtra("data", "ok_to_send_data");
				LocalBroadcastManager.getInstance(fragment.getContext()).sendBroadcast(i);
				return;
				
			}

			// -99 marks a missing value for speed, distance and max speed alike.
			double metersPerSecond = intent.getDoubleExtra("metersPerSecond", -99.0);
			if (metersPerSecond != -99) {
				String speed = "";
				if (fragment.unitType.equals("us")) {
					// The cast truncates: if mpsToMph returns 60.9, the display shows 60 and the
					// red arc goes to 60 × 1.9286 ≈ 115.7 degrees. The same scale applies to km/h
					// values.
					int mph = (int) UnitConversions.mpsToMph(metersPerSecond);
					speed = String.valueOf(mph);
		    		circle.setRedAngle((float)(mph * speedScale));
				}
					else {
					int kph = (int) UnitConversions.mpsToKmh(metersPerSecond);
					speed = String.valueOf(kph);
		    		circle.setRedAngle((float)(kph * speedScale));
				}

				fragment.speedText.setText(speed);

		    	}
			
			double meterDistance = intent.getDoubleExtra("meterDistance", -99.0);
			if (meterDistance != -99) {
				String distance = "";
				if (fragment.unitType.equals("us")) {
					distance = String.valueOf(UnitConversions.metersToMiles(meterDistance));
				}
					else {
					distance = String.valueOf(UnitConversions.metersToKilometers(meterDistance));
				}
				
				fragment.distanceText.setText(distance);
		    	}
				// Applied after speed and distance, so those values in the same intent were
				// already formatted with the previous unit; the later steps in this call use the
				// new one.
				String newUnitType = intent.getStringExtra("unitType");

				if (newUnitType != null) {
					fragment.unitType = newUnitType;
					TextView unitT = (TextView)fragment.rootView.findViewById(R.id.unitType);
					TextView miLabel = (TextView)fragment.rootView.findViewById(R.id.bottomTextViewUpMi);
					TextView kmLabel = (TextView)fragment.rootView.findViewById(R.id.bottomTextViewUpKm);
					if (newUnitType.equals("us")) {
						unitT.setText("MPH");
						miLabel.setTextColor(Color.GREEN);
						kmLabel.setTextColor(Color.rgb(0, 104, 0));
					} else {
						unitT.setText("KPH");
						kmLabel.setTextColor(Color.GREEN);
						miLabel.setTextColor(Color.rgb(0, 104, 0));
					}
				}

				double maxMeterSpeed = intent.getDoubleExtra("maxSpeed", -99.0);
			// Max speed must also be under 5000 m/s. The converted value is truncated to whole
			// units before it sets the green arc and turns the needle.
			if (maxMeterSpeed != -99 && maxMeterSpeed < 5000) {
				double maxSpeed = 0;
				if (fragment.unitType.equals("us")) {
					maxSpeed = (int) UnitConversions.mpsToMph(maxMeterSpeed);
						circle.setGreenAngle((float)(maxSpeed * speedScale));
	
					fragment.lastMaxSpeedAngle = fragment.rotateView(fragment.lastMaxSpeedAngle, (float)(maxSpeed * speedScale), maxSpeedView); 
					
				} else {
					maxSpeed = (int) UnitConversions.mpsToKmh(maxMeterSpeed);
					circle.setGreenAngle((float)(maxSpeed * speedScale));
					fragment.lastMaxSpeedAngle = fragment.rotateView(fragment.lastMaxSpeedAngle, (float)(maxSpeed * speedScale), maxSpeedView); 

				}
		    	}
			
			float heading = intent.getFloatExtra("heading", 999f);
			if (heading != 999f) {
            	float value = headingToAngle(heading);
            	// previousHeading holds the last mapped value, not the raw heading, and starts at
            	// 0. A first heading of 0, mapped to 446, therefore jumps, while a first heading
            	// of 270, mapped to 266, animates.
            	boolean wrapAround = isWrapAround(previousHeading, value);

            	// On a wrap the new value is applied with zero duration, so the strip jumps instead
            	// of animating the long way round.
            	if (wrapAround) {
                	CompassAnimation compassAnimation = new CompassAnimation(compass, value);
                	compassAnimation.setFillAfter(true);
                	compassAnimation.setDuration(0);
                	compassAnimation.setInterpolator(new LinearInterpolator());
                	compass.startAnimation(compassAnimation);
            	} else {
                	CompassAnimation compassAnimation = new CompassAnimation(compass, value);
                	compassAnimation.setFillAfter(true);
                	compassAnimation.setDuration(800);
                	compassAnimation.setInterpolator(new LinearInterpolator());
                	compass.startAnimation(compassAnimation);
                	
            	}
				previousHeading = value;
		    	}
			
			boolean thereIsData = intent.getBooleanExtra("thereIsSaveableData", false);
			
			// Only ever sets the flag; a message without this extra leaves it as it was.
			if(thereIsData) {
				fragment.hasSaveableData = true;
			}
			Main main = ((Main)fragment.getActivity());
			if (main != null) {
				Dialog dialog = main.speedoDialog;
				// The buttons can be shown only while the activity's dialog exists; a dialog
				// opened later gets them on the next broadcast, because the flag stays set.
				if (fragment.hasSaveableData && dialog != null) {
					dialog.findViewById(R.id.savebtn).setVisibility(View.VISIBLE);
					dialog.findViewById(R.id.saveas).setVisibility(View.VISIBLE);
				}
			}
			// One redraw covers both arc angles that this message may have changed.
			circle.invalidate();
			
			// A message without battery or satellite extras leaves those meters as they are.
			if (intent.hasExtra("batteryLevel")) {
				// Shown rounded to a whole percent, so 57.5 becomes 58%.
				float batteryLevel = intent.getFloatExtra("batteryLevel", 0f);
				fragment.batteryMeter.setPercent(batteryLevel);
				fragment.batteryText.setText(Math.round(batteryLevel) + "%");
			}

			if (intent.hasExtra("satSignal")) {
				float satSignal = intent.getFloatExtra("satSignal", 0f);
				// The counts default to 0 when satSignal arrives without them.
				fragment.satsUsed = intent.getIntExtra("satsUsed", 0);
				fragment.satCount = intent.getIntExtra("satCount", 0);
				fragment.gpsMeter.setPercent(satSignal);
				fragment.gpsText.setText(Math.round(satSignal) + "%");
			}
		}

		// Maps a compass heading to the linear compass strip's angle
		private float headingToAngle(float heading) {
		    // Headings from 0 to 180 map upward from 450 at 2 strip degrees per heading degree,
		    // and headings above 180 map below 450. After the 4 degree offset, 0 and 359 give 446
		    // and 444, close together, while 180 and 181 give 806 and 88. Because % keeps the
		    // sign, a negative heading takes the second formula.
		    float tempHeading = heading % 360f;
		    float value = 0f;
		    if (tempHeading >= 0f && tempHeading <= 180f) {
		        value = (5 + (tempHeading / 45f)) * 90f;
		    } else {
		        value = 450f - ((360f - tempHeading) / 45f * 90f);
		    }
		    float offsetDegrees = 4f;
		    return value - offsetDegrees;
		}

	/**
	 * A change of 360 or more between mapped values counts as a wrap: 806 to 88 differs by 718 and
	 * jumps, while 446 to 444 differs by 2 and animates.
	 */
	public boolean isWrapAround(float previousHeading, float value) {
	  float diff = Math.abs(previousHeading - value);
	  return diff >= 360f;
	}
}

	/**
	 * Writes the time into the clock text every second by reposting itself on the shared Handler;
	 * the running flag gates both the repost and start().
	 */
	private static class ClockUpdater implements Runnable {
		private TextView clockText;
		private SpeedometerFragment4 fragment;
	    private Handler handler;
	    private SimpleDateFormat timeFormat;
	    private SharedPreferences prefs;
	    private GregorianCalendar calendar;
	    public boolean running = false;
		    
	    private ClockUpdater (TextView clockText, SpeedometerFragment4 fragment, Handler handler) {
	    	this.clockText = clockText;
	    	this.handler = handler;
		    timeFormat = (SimpleDateFormat)SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);
	        prefs = PreferenceManager.getDefaultSharedPreferences(clockText.getContext().getApplicationContext());
	    	// One calendar instance is reused and set to the current time on each 24-hour tick.
	    	calendar = (GregorianCalendar)GregorianCalendar.getInstance();

	    	this.fragment = fragment;
	    }

		@Override
		public void run() {
			// Once stop() clears running, the next scheduled run returns without reposting, which
			// ends the chain.
			if (!running) {
				return;
			}
	        Date today = new Date();
	        String reportDate;
	        // The 24-hour preference is read on every tick, so a change shows within a second;
	        // otherwise the locale's short time format is used.
	        if (!prefs.getBoolean("pref_24_hour_time", false)){
	        	reportDate = timeFormat.format(today);
	        } else {
	        	calendar.setTime(today);
	        	reportDate = formatClock(calendar);
	        }
	    
	        clockText.setText(reportDate);
            handler.postDelayed(this, 1000);
		}
		
        /**
         * Posting only when not running keeps a single chain; a second start() while running does
         * nothing.
         */
        public void start() {
        	if (!running) {
            	running = true;
            	handler.post(ClockUpdater.this);        		
        	}
        }
        
        public void stop() {
	    	running = false;
        }
        
        /**
         * Zero-pads each field taken from the 24-hour calendar fields, so 9 h 5 min 3 s gives
         * "09:05:03".
         */
        private static String formatClock(GregorianCalendar calendar) {
        	int hour = calendar.get(Calendar.HOUR_OF_DAY);
        	String fHour = hour < 10 ? "0" + hour : String.valueOf(hour);
        	int minute = calendar.get(Calendar.MINUTE);
        	String fMinute = minute < 10 ? "0" + minute : String.valueOf(minute);
        	int second = calendar.get(Calendar.SECOND);
        	String fSecond = second < 10 ? "0" + second : String.valueOf(second);
        	return fHour + ":" + fMinute + ":" + fSecond;
        }
		
	} 
	
}
