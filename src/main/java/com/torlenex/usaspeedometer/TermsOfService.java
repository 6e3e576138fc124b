/*
 * Shows a localized privacy policy page in a fullscreen activity that has a toolbar. On creation
 * it inflates the layout and sets the toolbar as the action bar with an up arrow. It then picks an
 * HTML file from the app's assets by matching the device's default language code, and loads that
 * file into a WebView. Both the back key and the toolbar's up button close the activity with no
 * transition animation.
 */
package com.torlenex.usaspeedometer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import java.util.Locale;

public class TermsOfService extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Fullscreen window
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The fullscreen flag is applied before the superclass setup and setContentView, so the
        // layout is first attached to a window that already hides the status bar.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tos_layout);

        // Set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.terms_of_service);
        // The title comes from a string resource, and enabling the up arrow makes its presses
        // arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

        WebView webview = (WebView) findViewById(R.id.webview);
        // Only the language part of the default locale is compared, so the region is ignored. For
        // example, pt_BR and pt_PT both give pt and load the _pt page.
        String local = Locale.getDefault().getLanguage();
        // Each branch builds a Locale from a code and reads its language back, so the comparison
        // uses the same normalized form that Locale reports rather than the raw literal.
        if (local.equals(new Locale("pt").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_pt.html");
        } else if (local.equals(new Locale("es").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_es.html");
        } else if (local.equals(new Locale("fr").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_fr.html");
        } else if (local.equals(new Locale("it").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_it.html");
        } else if (local.equals(new Locale("de").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_de.html");
        } else if (local.equals(new Locale("ru").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_ru.html");
        } else if (local.equals(new Locale("ar").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_ar.html");
        } else if (local.equals(new Locale("pl").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_pl.html");
        } else if (local.equals(new Locale("tr").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_tr.html");
        } else if (local.equals(new Locale("bg").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_bg.html");
        } else if (local.equals(new Locale("hr").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_hr.html");
        } else if (local.equals(new Locale("cs").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_cs.html");
        } else if (local.equals(new Locale("da").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_da.html");
        } else if (local.equals(new Locale("nl").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_nl.html");
        } else if (local.equals(new Locale("fil").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_fil.html");
        } else if (local.equals(new Locale("fi").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_fi.html");
        } else if (local.equals(new Locale("el").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_el.html");
        } else if (local.equals(new Locale("iw").getLanguage()) || local.equals(new Locale("he").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_iw.html");
        } else if (local.equals(new Locale("hi").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_hi.html");
        } else if (local.equals(new Locale("hu").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_hu.html");
        } else if (local.equals(new Locale("id").getLanguage()) || local.equals(new Locale("in").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_in.html");
        } else if (local.equals(new Locale("ja").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_ja.html");
        } else if (local.equals(new Locale("ko").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_ko.html");
        } else if (local.equals(new Locale("ro").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_ro.html");
        } else if (local.equals(new Locale("sv").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_sv.html");
        } else if (local.equals(new Locale("th").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_th.html");
        } else if (local.equals(new Locale("uk").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_uk.html");
        } else if (local.equals(new Locale("vi").getLanguage())) {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_vi.html");
        } else {
            webview.loadUrl("file:///android_asset/privacy/privacy_policy_en.html");
        }
    }



    /**
     * The back key finishes the activity and passes 0, 0 to suppress the exit animation. Returning
     * true consumes the event so the default back handling does not also run, while every other
     * key goes to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Only the home (up) item closes the activity, again without animation. True is returned for
     * every item, so the superclass handler is never called.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            overridePendingTransition(0, 0);
        }
        return true;
    }
}
