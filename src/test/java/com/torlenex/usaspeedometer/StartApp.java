/*
 * Prints what a fresh install shows on launch: it finds the launcher activity through the package
 * manager, starts it, and follows each activity it starts while the current one is finishing. It
 * then dumps the visible text of the screen that stays.
 */
package com.torlenex.usaspeedometer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the app on a fresh install: the launcher activity from the manifest is started
 * under the application class, and each screen it hands on to is followed until one stays.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// The first activity matching MAIN and LAUNCHER for this package is taken as the entry
		// point.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
		System.out.println("Application: " + app.getClass().getName());
		launch.setClassName(app, launcher.activityInfo.name);
		Activity screen;
		do {
			System.out.println("Starting " + launch.getComponent().getShortClassName());
			screen = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			launch = shadowOf(app).getNextStartedActivity();
		} while (screen.isFinishing() && launch != null);
		StringBuilder text = new StringBuilder();
		collectText(screen.getWindow().getDecorView(), text);
		System.out.println("Screen shown: " + screen.getClass().getSimpleName() + "\n" + text);
	}

	private static void collectText(View view, StringBuilder text) {
		// A view that is not visible hides its whole subtree, so text in gone or invisible
		// children is left out.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}
}
