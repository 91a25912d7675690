package cn.calvenex.helpers;

import android.app.Activity;

/**
 * Holds the activity a screen runs in.
 */
public class ActivityHelper {
    private final Activity activity;

    public ActivityHelper(Activity activity) {
        this.activity = activity;
    }
}
