// Stand-in for an outside splash-screen installer (like androidx.core:core-splashscreen's
// installSplashScreen). The activity keeps its own theme and layout, so install does nothing.
package splashscreen;

import android.app.Activity;

public final class SplashInstaller {

    private SplashInstaller() {
    }

    public static void install(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity");
        }
    }
}
