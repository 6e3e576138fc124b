/*
 * Shows a closable list of promotional rows, each with a title and a banner image, and opens a
 * store listing in whichever app handles the ACTION_VIEW link when a row is tapped. onCreate fills
 * the title array. onCreateView builds the list, its divider and click handling, and hands the
 * array to BannerAdapter, which reads it by position and asks the fragment for a random pick on
 * row 1. A ColorFadeRunnable cycles the background of one text view; onResume starts it and
 * onPause stops it. The close button removes the fragment with a fade.
 */
package com.torlenex.usaspeedometer;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Random;

public class PromoFragment extends Fragment {

    /**
     * Null until onCreateView runs; onPause and onResume check for that, so a lifecycle call
     * before the view exists does nothing.
     */
    private ColorFadeRunnable fader;
    /**
     * Filled in onCreate, which runs before onCreateView, and read by BannerAdapter by list
     * position, so its length sets the row count.
     */
    private String[] promoTexts;
    private boolean ready = false;

    public PromoFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order must match the banner and click switches by position; position 2 has no banner
        // and no click target, so a click on that row does nothing.
        promoTexts = new String[]{
                "Rate Trip Master Speedometer ☆ ☆ ☆ ☆ ☆",
                "The most versatile GPS for Android devices with complete offline support.",
                "Check out our sponsors.",
                "Get things done on Android, the easy way.",
                "Barometric and location based altimeter, altitude mapper and logger.  Select your source for maximal accuracy.",
                "Never lose your car again!",
                "GPS-powered pedometer, tracker and fitness app for outdoor use.",
                "Speed up your GPS with GPS Reset COM!",
                "Get the temperature anywhere with our real mercury column physics thermometer.",
                "Easiest tool for making land calculations and surveys.",
                "Accurate barometer showing barometric pressure trends.",
                "Our compass package with 3-D and standard compasses."
        };
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.fragment_promo, container, false);
        final TextView fadeView = (TextView) layout.findViewById(R.id.promo_color_fader);
        layout.findViewById(R.id.promo_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setCustomAnimations applies only to operations added after it, so it must come
                // before remove() for the fade-out to play.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
                ft.remove(PromoFragment.this).commit();
            }
        });

        ListView list = (ListView) layout.findViewById(R.id.banner_list);
        // The divider is the transparent drawable's bitmap, rescaled to keep its width and take a
        // height of 8 dp in pixels; the resource must be a bitmap image, or the BitmapDrawable
        // cast throws ClassCastException.
        int dp8 = UnitConversions.dpToPx(8, getContext());
        Bitmap dividerBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.transparent_divider)).getBitmap();
        Bitmap bitmap = Bitmap.createScaledBitmap(dividerBitmap, dividerBitmap.getWidth(), dp8, false);

        list.setDivider(new BitmapDrawable(getResources(), bitmap));
        // The adapter keeps this fragment so it can read promoTexts and call randomBetween while
        // binding rows.
        BannerAdapter bannerAdapter = new BannerAdapter(this, promoTexts);
        list.setAdapter(bannerAdapter);
        ready = true;


        // Created but not started; onResume() posts it and onPause() removes it, so it runs only
        // while the fragment is resumed.
        fader = new ColorFadeRunnable(fadeView);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent url;
                // Each handled position builds an ACTION_VIEW intent for one store listing URL and
                // starts it; a position with no case leaves the switch without doing anything.
                switch (position) {
                    case 0:
                        //Trip Master
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.usaspeedometer"));
                        startActivity(url);
                        break;
                    case 1:
                        //Polaris
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.polarisnavigation"));
                        startActivity(url);
                        break;
                    case 3:
                        //All-in-1 Utilities
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.phonemanagerandoptimizer"));
                        startActivity(url);
                        break;
                    case 4:
                        //Altimeter
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.altimeter"));
                        startActivity(url);
                        break;
                    case 5:
                        //Find my car
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.aaafindmycar"));
                        startActivity(url);
                        break;
                    case 6:
                        //Pedometer
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.pedometer"));
                        startActivity(url);
                        break;
                    case 7:
                        //GPS Reset COM
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.gpsreset"));
                        startActivity(url);
                        break;
                    case 8:
                        //Thermometer
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.dsthermometer"));
                        startActivity(url);
                        break;
                    case 9:
                        //Land Calculator
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.landcalculator"));
                        startActivity(url);
                        break;
                    case 10:
                        //Barometer
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.dsbarometer"));
                        startActivity(url);
                        break;
                    case 11:
                        //Compass Package
                        url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.torlenex.android.compass"));
                        startActivity(url);
                        break;
                }
            }
        });
        return layout;
    }


    // Fades the view's background color back and forth between two colors
    private static class ColorFadeRunnable implements Runnable {

        /**
         * Public so the fragment's onResume and onPause can post and remove this runnable; made
         * with the no-argument Handler constructor, it runs on the looper of the thread that built
         * the view.
         */
        public Handler handler;
        private ColorFadeRunnable(TextView view) {
            this.view = view;
            handler = new Handler();
        }

        private TextView view;
        /**
         * Both color literals are int constants with the top bit set, so they widen to negative
         * longs (0xFF00363D becomes -16763331, 0xFFDC4242 becomes -2342334); the comparisons in
         * run() still order them correctly, and the (int) cast restores the ARGB bits.
         */
        private long startColor = 0xFF00363D;
        private long currentColor = startColor;
        private long endColor = 0xFFDC4242;
        private boolean reversing = false;

        @Override
        public void run() {

            // Each tick adds or subtracts 0x10000, which changes only the red byte, so green and
            // blue stay 0x36 and 0x3D. Going up, 220 steps bring red from 0x00 to 0xDC; the 221st
            // passes endColor, flips reversing and is undone in the same call, so the shown color
            // peaks at 0xFFDC363D. Going down, reversing flips back on reaching startColor. At 50
            // ms per tick, one sweep takes about 11 s.
            if (currentColor <= endColor && !reversing) {
                currentColor += 0x00010000;
                if (currentColor >= endColor) {
                    reversing = true;
                }
            }

            if (reversing) {
                currentColor -= 0x00010000;
                if (currentColor <= startColor) {
                    reversing = false;
                }
            }
            view.setBackgroundColor((int) currentColor);
            // Reposts itself every 50 ms; the only stop is removeCallbacks in onPause().
            handler.postDelayed(this, 50);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (fader != null) {
            // A null token removes every pending post of fader whatever token it was posted with,
            // so the loop stays stopped until the next onResume.
            fader.handler.removeCallbacks(fader, null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (fader != null) {
            // Restarts the loop on resume. onResume() and onPause() are paired so only one copy
            // stays queued.
            fader.handler.post(fader);
        }
    }

    /**
     * Returns a value from n1 to n2 inclusive: (0, 1) calls nextInt(2) and gives 0 or 1. A new
     * Random is made on each call, and n2 < n1 makes the bound zero or negative, which nextInt
     * rejects with IllegalArgumentException.
     */
    public int randomBetween(int n1, int n2) {
        return new Random().nextInt((n2 - n1) + 1) + n1;
    }

    /**
     * The row count comes from the array given to ArrayAdapter, but getView reads each title from
     * promoFragment.promoTexts, so both must be the same array, as onCreateView passes them.
     */
    private static class BannerAdapter extends ArrayAdapter<String> {
        private int bannerWidth;
        private PromoFragment promoFragment;
        private BannerAdapter(PromoFragment promoFragment, String[] texts) {
            super(promoFragment.getContext(), R.layout.promo_banner_row, texts);
            this.promoFragment = promoFragment;
            // Computed once: screen width in pixels less UnitConversions.dpToPx(6); for example,
            // if that conversion returns 18 on a 1080 px wide screen, bannerWidth is 1062.
            bannerWidth = getContext().getResources().getDisplayMetrics().widthPixels - UnitConversions.dpToPx(6, getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BannerViewHolder holder;
            // A row is inflated and its three views looked up only when the list has no recycled
            // view to offer; the holder stored as the tag lets later binds skip findViewById.
            if (convertView == null) {
                convertView = LayoutInflater.from(promoFragment.getContext()).inflate(R.layout.promo_banner_row, null);
                TextView title = (TextView) convertView.findViewById(R.id.promo_title);
                ImageView banner = (ImageView) convertView.findViewById(R.id.promo_banner);
                // The height is set to a 200:410 ratio of bannerWidth, truncated to int: 1062 px
                // gives 518 px.
                banner.getLayoutParams().height = (int)(bannerWidth * (200.0/410.0));
                FrameLayout container = (FrameLayout) convertView.findViewById(R.id.banner_container);
                holder = new BannerViewHolder(title, banner, container);
                convertView.setTag(holder);
            } else {
                holder = (BannerViewHolder) convertView.getTag();
            }

            String title = promoFragment.promoTexts[position];
            // After the text is set, the title height is reset to 60 dp and the banner height to
            // the 200:410 ratio on every bind, recycled rows included; the casts require both
            // views to carry LinearLayout parameters.
            holder.title.setText(title);
            ((LinearLayout.LayoutParams) holder.title.getLayoutParams()).height = UnitConversions.dpToPx(60, getContext());
            ((LinearLayout.LayoutParams) holder.banner.getLayoutParams()).height = (int)(bannerWidth * (200.0/410.0));

            // Gives the container's parent 10 px of padding on each side, in raw pixels rather
            // than dp; the catch discards any exception, so a parent that is not a ViewGroup keeps
            // its padding unchanged.
            try {
                ViewGroup parentParent = (ViewGroup) holder.container.getParent();
                if (parentParent != null) {
                    parentParent.setPadding(10, 10, 10, 10);
                }
            } catch (Exception e) {}

            // Every case except 2 calls removeAllViews on the row's container; case 2 only clears
            // the banner image and leaves whatever the recycled container holds.
            switch (position) {
                case 0:
                    //SpeedUs
                    holder.banner.setImageResource(R.drawable.usa_speedo_banner);
                    holder.container.removeAllViews();
                    break;

                case 1:
                    //Polaris
                    int random = promoFragment.randomBetween(0, 1);
                    switch (random) {
                        case 0:
                            holder.banner.setImageResource(R.drawable.polaris_banner);
                            break;
                        case 1:
                            holder.banner.setImageResource(R.drawable.polaris_banner_feature);
                            break;
                    }
                    holder.container.removeAllViews();
                    break;

                case 2:
                    //Sponsors: a recycled row drops the banner it last showed
                    holder.banner.setImageDrawable(null);
                    break;

                case 3:
                    //All in 1
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.all_in_1_banner);
                    break;

                case 4:
                    //Altimeter
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.altimeter_banner);
                    break;

                case 5:
                    //Find my car
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.find_my_car_banner);
                    break;

                case 6:
                    //Pedometer
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.pedometer_banner);
                    break;

                case 7:
                    //GPS Reset COM
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.gps_reset_banner);
                    break;

                case 8:
                    //DS Thermometer
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.thermometer_banner);
                    break;

                case 9:
                    //Land Calculator
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.land_calculator_banner);
                    break;

                case 10:
                    //Barometer
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.barometer_banner);
                    break;

                case 11:
                    //Compass
                    holder.container.removeAllViews();
                    holder.banner.setImageResource(R.drawable.compass_3d_banner);
                    break;
            }

            return convertView;
        }

        /**
         * Holds the three views found once per inflated row; stored as the row's tag and read back
         * when the row is reused.
         */
        private static class BannerViewHolder {
            private BannerViewHolder(TextView title, ImageView banner, FrameLayout container) {
                this.title = title;
                this.banner = banner;
                this.container = container;
            }
            private TextView title;
            private ImageView banner;
            private FrameLayout container;
        }
    }
}
