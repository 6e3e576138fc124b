// Stand-in for an outside library's base Application class that the app's Application extends.
// It adds nothing to android.app.Application.
package application;

import android.app.Application;

public class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
