/*
 * Switches an activity's window between normal and immersive full screen, and puts full screen
 * back when the system shows its bars again. The fullscreen field, read from the window flag at
 * construction, is the wanted state. setFullscreen and toggleFullscreen change it, and a system UI
 * listener posts reapplyFullscreen, which calls the static enterFullscreen only while that state
 * is on.
 */
package cn.calvenex.widgets;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.WindowManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import cn.calvenex.utils.ViewUtils;

public class FullscreenHelper {
    Activity activity;
    /**
     * Wanted state, which can differ from the window while the system bars are briefly shown.
     */
    boolean fullscreen;

    public FullscreenHelper(Activity activity) {
        this.activity = activity;
        this.fullscreen = isFullscreen(activity);

        // white window background
        this.activity.getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        this.activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Posting runs the reapply after the current visibility change has been handled,
                // instead of changing flags inside the callback.
                FullscreenHelper.this.activity.getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        reapplyFullscreen();
                    }
                });
            }
        });
    }

    public static void enterFullscreen(Activity activity) {
        View decorView = activity.getWindow().getDecorView();

        // With fitsSystemWindows off, the CoordinatorLayout no longer insets its content, so it
        // draws under the hidden bars.
        View coordinatorLayout = ViewUtils.findViewByClass(decorView, CoordinatorLayout.class);
        if (coordinatorLayout != null) {
            coordinatorLayout.setFitsSystemWindows(false);
        }

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing the hide
        // flags.
        int systemUiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        decorView.setSystemUiVisibility(systemUiFlags);
    }

    public static boolean isFullscreen(Activity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
        View decorView = activity.getWindow().getDecorView();

        if (fullscreen) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // toggle system UI flags
        int systemUiFlags = decorView.getSystemUiVisibility();
        if (!fullscreen) {
            systemUiFlags &= ~(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            systemUiFlags |= (
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
        decorView.setSystemUiVisibility(systemUiFlags);

        View coordinatorLayout = ViewUtils.findViewByClass(decorView, CoordinatorLayout.class);
        // Only leaving full screen restores the insets here; entering leaves the CoordinatorLayout
        // unchanged until enterFullscreen runs.
        if (coordinatorLayout != null && !fullscreen) {
            coordinatorLayout.setFitsSystemWindows(!fullscreen);
        }
    }

    public void reapplyFullscreen() {
        // Out of full screen this does nothing, so the listener never pulls the window back into
        // full screen after it was left.
        if (fullscreen) {
            enterFullscreen(activity);
        }
    }

    public void toggleFullscreen() {
        setFullscreen(!fullscreen);
    }
}
