/*
 * Keeps a draggable floating icon in an overlay window while the service runs. Tapping it opens
 * PopupForm with a search query; a long press removes it and stops the service. The view, window
 * manager, layout params, running flag and started component are static, so the static helpers
 * startOverlay, setIconVisible and isRunning can act on the live instance; onCreate fills them and
 * sets running, and onDestroy clears them. Drag positions are saved to the engine settings on
 * every move and read back by the next onCreate. On Android O and later the service starts in the
 * foreground and drops foreground status once the icon is set up.
 */
package cn.calvenex.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.app.NotificationCompat;

import cn.calvenex.AppDialogs;
import cn.calvenex.PopupForm;
import cn.calvenex.R;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.utils.ViewUtils;

public class FloatingLookupService extends Service {

    /**
     * Shared with the static helpers; null after onDestroy until the next onCreate.
     */
    private static AppCompatImageView iconView;
    private static WindowManager windowManager;
    private static boolean running;
    private static ComponentName serviceComponent;
    private static WindowManager.LayoutParams layoutParams;

    /**
     * Set by a move and read by the long-press handler, so that a drag does not also remove the
     * icon.
     */
    private boolean dragging = false;

    /**
     * serviceComponent is set by startOverlay, but running only at the end of onCreate, so both
     * are required.
     */
    public static boolean isRunning() {
        return (running && serviceComponent != null);
    }

    /**
     * Precondition: the service has been created, since iconView and windowManager are used
     * directly. The parent checks make repeated calls with the same value harmless.
     */
    public static void setIconVisible(boolean iconVisible) {
        if (serviceComponent == null || !running) {
            return;
        }

        if (iconVisible) {
            if (iconView.getParent() == null) {
                windowManager.addView(iconView, layoutParams);
            }
        } else if (iconView.getParent() != null) {
            windowManager.removeViewImmediate(iconView);
        }
    }

    public static ComponentName startOverlay(Context context) {
        // Without overlay permission the service is not started and null is returned, which
        // ServiceStarter logs as a failure.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            return null;
        }
        // When the service is already running, the component stored by the first start is returned
        // without starting it again.
        if (!running) {
            Intent intent = new Intent(context, FloatingLookupService.class);
            serviceComponent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? context.startForegroundService(intent)
                    : context.startService(intent);
        }
        return serviceComponent;
    }

    public static void stopOverlay(Context context) {
        context.stopService(new Intent(context, FloatingLookupService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = MdxEngine.createNotificationBuilder().
                    setContentText(getString(R.string.hint_float_lookup_tap)).setOngoing(false);
            // A service started with startForegroundService must call startForeground soon after
            // it starts, so this comes first; id 1 names the notification that stopForeground
            // later removes.
            startForeground(1, builder.build());
        }

        // The view lives on in the static field across service instances and is only rebuilt after
        // onDestroy has nulled it.
        if (iconView == null) {
            iconView = new AppCompatImageView(this);
        }
        iconView.setImageResource(R.drawable.float_button);
        // The int overload takes 0 to 255, so 192 is about 75% opacity.
        iconView.setAlpha(192);
        iconView.setAdjustViewBounds(true);

        // 40dp converted to pixels caps both sides; with setAdjustViewBounds the image keeps its
        // aspect ratio within that cap.
        final int px = ViewUtils.dpToPx(this, 40);
        iconView.setMaxHeight(px);
        iconView.setMaxWidth(px);
        iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Point size = new Point();

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The display size is captured once here and used as the drag bounds below.
        windowManager.getDefaultDisplay().getSize(size);
        int layoutType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                layoutType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // FLAG_NOT_FOCUSABLE above lets key input keep going to the app underneath. Top-left
        // gravity makes x and y offsets from the screen's top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.x = MdxEngine.getSettings().getFloatIconX();
        layoutParams.y = MdxEngine.getSettings().getFloatIconY();
        // A negative saved coordinate means no position has been stored. The defaults place the
        // icon at the right edge and below the status and action bars.
        if (layoutParams.x < 0) {
            layoutParams.x = size.x - iconView.getWidth() / 2;
        }
        if (layoutParams.y < 0) {
            layoutParams.y = ViewUtils.getActionBarHeight(this)
                    + ViewUtils.getStatusBarHeight(this) + iconView.getHeight() / 2;
        }

        // If adding the window throws, the exception is logged and running is still set to true
        // below.
        try {
            windowManager.addView(iconView, layoutParams);

            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(FloatingLookupService.this, PopupForm.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("mdict.intent.action.SEARCH");
                    // Clipboard text is sent as the query only when the details setting is on;
                    // otherwise the query is an empty string, never null.
                    String text = null;
                    if (MdxEngine.getSettings().isShowDetails()) {
                        text = AppDialogs.getClipboardText(FloatingLookupService.this);
                    }
                    intent.putExtra("EXTRA_QUERY", text != null ? text : "");
                    startActivity(intent);
                }
            });

            iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (!dragging) {
                        // Removing the view here leaves it without a window token, so onDestroy
                        // will not try to remove it again.
                        windowManager.removeView(iconView);
                        FloatingLookupService.this.stopSelf();
                    }
                    return true;
                }
            });

            iconView.setOnTouchListener(new View.OnTouchListener() {
                private int startX, startY;
                private float touchX, touchY;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning false below lets the view still turn the same events into clicks
                    // and long presses.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dragging = false;
                            startX = layoutParams.x;
                            startY = layoutParams.y;
                            touchX = motionEvent.getRawX();
                            touchY = motionEvent.getRawY();
                            break;

                        case MotionEvent.ACTION_MOVE:
                            // The new position is the start position plus how far the finger moved
                            // in raw screen coordinates: start x 100 and a finger moving from 300
                            // to 340 give x 140.
                            layoutParams.x = startX + (int) (motionEvent.getRawX() - touchX);
                            layoutParams.y = startY + (int) (motionEvent.getRawY() - touchY);

                            // These clamps keep the whole icon inside the display size taken in
                            // onCreate; on the right, x is pulled back to size.x minus the icon
                            // width.
                            if (layoutParams.x < 0) {
                                layoutParams.x = 0;
                            }
                            if (layoutParams.x + iconView.getWidth() >= size.x) {
                                layoutParams.x = size.x - iconView.getWidth();
                            }

                            if (layoutParams.y < 0) {
                                layoutParams.y = 0;
                            }
                            if (layoutParams.y + iconView.getHeight() >= size.y) {
                                layoutParams.y = size.y - iconView.getHeight();
                            }

                            // Update the layout with new X & Y coordinates
                            windowManager.updateViewLayout(view, layoutParams);
                            // Saved on every move, so the next onCreate restores the last spot.
                            MdxEngine.getSettings().setFloatIconX(layoutParams.x);
                            MdxEngine.getSettings().setFloatIconY(layoutParams.y);
                            dragging = true;
                            break;

                        case MotionEvent.ACTION_UP:
                            // The view sees the release of a drag as a cancel, so it opens no
                            // popup and drops the pending long press.
                            if (dragging) {
                                motionEvent.setAction(MotionEvent.ACTION_CANCEL);
                            }
                            dragging = false;
                            break;
                        default:
                            break;
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        running = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Removes the foreground notification once the icon is up; the service itself keeps
            // running.
            stopForeground(Service.STOP_FOREGROUND_REMOVE);
        }
    }

    @Override
    public void onDestroy() {
        // A null token means the view is not attached, as after a long press has removed it.
        if (iconView.getWindowToken() != null) {
            windowManager.removeView(iconView);
        }
        // Clearing the statics makes isRunning false and setIconVisible do nothing until the next
        // onCreate.
        iconView = null;
        running = false;
        serviceComponent = null;
    }
}
