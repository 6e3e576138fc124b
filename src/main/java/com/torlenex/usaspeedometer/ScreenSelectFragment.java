/*
 * Shows a grid of screen tiles that slide in one after another, then reports taps to the host
 * activity as integer codes through OnScreenSelectedListener. The saved arc_speedo_color_pref
 * picks a dark or light layout and red or blue highlight drawables. The saved lastFragmentType
 * decides which tile is highlighted and which code some tiles send, and the saved speed_alarm
 * colors the alarm tile. onAttach requires the host to implement the listener and casts it to
 * Main; onDetach clears the listener.
 */
package com.torlenex.usaspeedometer;

import androidx.fragment.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;

public class ScreenSelectFragment extends Fragment {

    private OnScreenSelectedListener listener;
    private String firstParam;
    private String secondParam;

    /**
     * Stores both strings in the arguments bundle under "param1" and "param2"; onCreate copies
     * them back into the fields, and since the framework keeps arguments, they return when the
     * fragment is recreated.
     */
    public static ScreenSelectFragment newInstance(String firstParam, String param2) {
        ScreenSelectFragment fragment = new ScreenSelectFragment();
        Bundle args = new Bundle();
        args.putString("param1", firstParam);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ScreenSelectFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            firstParam = getArguments().getString("param1");
            secondParam = getArguments().getString("param2");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        final String colorPref = sp.getString("arc_speedo_color_pref", "black");

        // "black" and "blue", including the "black" default when nothing is stored, pick the dark
        // layout; any other value picks the light one.
        final ViewGroup layout = (ViewGroup) inflater.inflate((colorPref.equals("black") || colorPref.equals("blue")) ? R.layout.fragment_screen_select_dark_speedo : R.layout.fragment_screen_select_light_speedo, container, false);
        Handler inflationHandler = new Handler();
        int time = 50;
        // Every direct child of the layout is cast to ViewGroup and treated as a row. Each view
        // inside gets its own 100 ms decelerating slide, starting one parent width to the right,
        // posted 15 ms after the previous one: the first starts at 65 ms, the second at 80 ms and
        // the tenth at 200 ms.
        for (int i = 0; i < layout.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) layout.getChildAt(i);
            for (int k = 0; k < row.getChildCount(); k++) {
                TranslateAnimation ta = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 1f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f,
                        Animation.RELATIVE_TO_SELF, 0f);
                ta.setDuration(100);
                ta.setInterpolator(new DecelerateInterpolator());
                View item = row.getChildAt(k);
                SlideInRunnable runnable = new SlideInRunnable(item, ta);
                time += 15;
                inflationHandler.postDelayed(runnable, time);
            }
        }

        // Defaults to 0 when nothing is stored. Values come in pairs that share a highlighted
        // tile: 2 and 3 for the speedometer tile, 4 and 5 for trip reset, 6 and 7 for share, while
        // 0 and 1 highlight none of the three; odd values also change the HUD drawable.
        final int lastFragmentType = sp.getInt("lastFragmentType", 0);

        layout.findViewById(R.id.home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenSelected(0);
            }
        });

        layout.findViewById(R.id.compass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenSelected(1);
            }
        });

        layout.findViewById(R.id.odometer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenSelected(2);
            }
        });

        int hudBackground = 0;
        View hudCircular = layout.findViewById(R.id.hud_circular);
        hudCircular.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenSelected(3);
            }
        });

        final View speedo = layout.findViewById(R.id.speedo_circular);
        speedo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Types 0, 1 and 4 to 7 send 4, and types 2 and 3 send 5; any other stored value
                // makes the tap do nothing.
                if (lastFragmentType == 0 || lastFragmentType == 1 || lastFragmentType == 4 || lastFragmentType == 5 || lastFragmentType == 6 || lastFragmentType == 7) {
                    listener.onScreenSelected(4);
                } else if (lastFragmentType == 2 || lastFragmentType == 3) {
                    listener.onScreenSelected(5);
                }
            }
        });

        final View reset_button = layout.findViewById(R.id.trip_reset);
        reset_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The highlighted tile sends 5 instead of its own code: with lastFragmentType 5
                // this tile sends 5, while the speedometer tile sends 4 and share sends 12.
                if (lastFragmentType == 4 || lastFragmentType == 5) {
                    listener.onScreenSelected(5);
                } else {
                    listener.onScreenSelected(8);
                }


            }
        });

        final View share = layout.findViewById(R.id.share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Types 6 and 7 send 5; every other type sends 12.
                if (lastFragmentType == 6 || lastFragmentType == 7) {
                    listener.onScreenSelected(5);
                } else {
                    listener.onScreenSelected(12);
                }
            }
        });

        // Highlight drawables are red when the preference is "red" and blue for any other value,
        // the same rule used for the HUD and alarm tiles below.
        if (lastFragmentType == 2 || lastFragmentType == 3) {
            if (colorPref.equals("red")) {
                speedo.setBackgroundResource(R.drawable.circular_background_speedo_view_screen_red);
            } else {
                speedo.setBackgroundResource(R.drawable.circular_background_speedo_view_screen_blue);
            }
        }

        if (lastFragmentType == 4 || lastFragmentType == 5) {
            if (colorPref.equals("red")) {
                reset_button.setBackgroundResource(R.drawable.circular_background_speedo_view_screen_red);
            } else {
                reset_button.setBackgroundResource(R.drawable.circular_background_speedo_view_screen_blue);
            }
        }

        if (lastFragmentType == 6 || lastFragmentType == 7) {
            if (colorPref.equals("red")) {
                share.setBackgroundResource(R.drawable.circular_background_speedo_view_screen_red);
            } else {
                share.setBackgroundResource(R.drawable.circular_background_speedo_view_screen_blue);
            }
        }

        // Odd types 1, 3, 5 and 7 get the hud_green drawable for the color preference, and every
        // other value gets the hud_red one.
        if (lastFragmentType == 1 || lastFragmentType == 3 || lastFragmentType == 5 || lastFragmentType == 7) {
            if (colorPref.equals("red")) {
                hudBackground = R.drawable.circular_background_hud_green_red;
                hudCircular.setBackgroundResource(hudBackground);
            } else {
                hudBackground = R.drawable.circular_background_hud_green_blue;
                hudCircular.setBackgroundResource(hudBackground);
            }
        } else {
            if (colorPref.equals("red")) {
                hudBackground = R.drawable.circular_background_hud_red_red;
                hudCircular.setBackgroundResource(hudBackground);
            } else {
                hudBackground = R.drawable.circular_background_hud_red_blue;
                hudCircular.setBackgroundResource(hudBackground);
            }
        }

        layout.findViewById(R.id.quit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenSelected(9);
            }
        });

        final View alarm = layout.findViewById(R.id.alarm);
        alarm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onScreenSelected(11);
            }
        });

        // -99 is both the default and the unset marker; any other stored value, 0 included,
        // selects the green alarm drawable, and the exact float comparison holds because -99 is
        // read back as the same float.
        float speed_alarm = sp.getFloat("speed_alarm", -99);
        if (speed_alarm != -99) {
            if (colorPref.equals("red")) {
                alarm.setBackgroundResource(R.drawable.circular_background_alarm_green_red);
            } else {
                alarm.setBackgroundResource(R.drawable.circular_background_alarm_green_blue);
            }
        } else {
            if (colorPref.equals("red")) {
                alarm.setBackgroundResource(R.drawable.circular_background_alarm_red_red);
            } else {
                alarm.setBackgroundResource(R.drawable.circular_background_alarm_red_blue);
            }
        }

        return layout;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching throws a RuntimeException, so the
        // click handlers can call listener while the fragment is attached.
        if (context instanceof OnScreenSelectedListener) {
            listener = (OnScreenSelectedListener) context;
            // Casting the activity to Main throws ClassCastException for any other host; the
            // overlay is shown only when the layout has that view.
            View overlay = ((Main) getActivity()).findViewById(R.id.initialization_overlay);
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Requires an attached Main whose layout contains initialization_overlay; otherwise the cast
     * or the call on a null view throws.
     */
    public void showOverlay() {
        ((Main) getActivity()).findViewById(R.id.initialization_overlay).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps the fragment from holding the detached activity.
        listener = null;
    }

    public interface OnScreenSelectedListener {
        void onScreenSelected(int item);
    }

    private static class SlideInRunnable implements Runnable {
        public View view;
        public TranslateAnimation animation;

        private SlideInRunnable(View view, TranslateAnimation animation) {
            this.view = view;
            this.animation = animation;
        }

        @Override
        public void run() {
            // The view is made VISIBLE just before its slide starts, so it appears at the moment
            // its animation begins.
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
    }
}
