// Stand-in for an outside library's AppPreferences: getPreferences(Context) gives the app-wide
// SharedPreferences file (a real, persistent one) where first-run flags such as tos_accepted and
// app_setup_complete are kept.
package preference;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {

    private static final String FILE_NAME = "app_preferences";

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext == null) {
            appContext = context;
        }
        return appContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}
