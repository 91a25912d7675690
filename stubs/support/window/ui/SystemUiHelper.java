// Stand-in for the outside support.window.ui.SystemUiHelper, which no registry serves.
// Only the constructor is called: it reads the window's system UI flags when they change.
package support.window.ui;

import android.app.Activity;

public class SystemUiHelper {
    private final boolean fullscreen;

    public SystemUiHelper(Activity activity) {
        fullscreen = activity != null && (activity.getWindow().getDecorView().getSystemUiVisibility()
                & android.view.View.SYSTEM_UI_FLAG_FULLSCREEN) != 0;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }
}
