/*
 * Blanks and restores the activity's screen in response to sensor readings, and only while the
 * proximity setting is on. The third sensor value picks the case. A value strictly between -10 and
 * -9, such as -9.8, turns window brightness off. A value strictly between 9 and 10 restores the
 * system brightness, and any other value changes nothing.
 */
package cn.calvenex;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.view.Window;
import android.view.WindowManager;

import cn.calvenex.mdx.MdxEngine;

public class ProximityScreenListener implements SensorEventListener {
    Activity activity;

    public ProximityScreenListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        if (!MdxEngine.getSettings().isProximitySensorEnabled()) return;

        float value = sensorEvent.values[2];
        if (-10 < value && value < -9) {
            // Activity.setTurnScreenOn is available only from API 27 (O_MR1).
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                activity.setTurnScreenOn(false);
            }
            {
                Window window = activity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // On every API level the screen is dimmed via window brightness.
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                window.setAttributes(params);
            }

            return;
        } else if (9 < value && value < 10) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                activity.setTurnScreenOn(true);
            }
            {
                Window window = activity.getWindow();
                WindowManager.LayoutParams params = window.getAttributes();
                // BRIGHTNESS_OVERRIDE_NONE drops the override so the system brightness applies
                // again.
                params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                window.setAttributes(params);
            }

            return;
        }

    }

    /**
     * Accuracy changes do not affect the brightness.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }
}
