// Stand-in for an outside library's start-up initialiser, called from the Application's onCreate.
// No outside services exist here, so there is nothing to start.
package startup;

import android.content.Context;

public final class ServicesInitializer {

    private ServicesInitializer() {
    }

    public static void initialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
    }
}
