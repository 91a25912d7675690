/*
 * Watches the system clipboard while this service runs and opens PopupForm with each new non-blank
 * text clip as its search query. Callers use start and stop; onCreate registers the clipboard
 * listener and onDestroy removes it, so the listener lasts exactly as long as the service. onBind
 * returns null, so the service can be started but not bound.
 */
package cn.calvenex.services;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import cn.calvenex.AppDialogs;
import cn.calvenex.PopupForm;

/**
 * Looks up text copied in any app: each new text clip opens the popup with it.
 */
public class ClipboardMonitor extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

    private ClipboardManager clipboard;

    /**
     * Gives null when the service cannot be started.
     */
    public static ComponentName start(Context context) {
        // startService can throw, for example when Android 8 and later refuse to start a service
        // from the background; the exception is printed and null is returned.
        try {
            return context.startService(new Intent(context, ClipboardMonitor.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, ClipboardMonitor.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.addPrimaryClipChangedListener(this);
    }

    @Override
    public void onDestroy() {
        clipboard.removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    public void onPrimaryClipChanged() {
        String text = AppDialogs.getClipboardText(this);
        if (text == null || text.trim().isEmpty()) {
            return;
        }
        Intent intent = new Intent(this, PopupForm.class);
        // A service has no activity task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction("mdict.intent.action.SEARCH");
        // The query is trimmed here, so a copied " apple\n" is searched as "apple".
        intent.putExtra("EXTRA_QUERY", text.trim());
        startActivity(intent);
    }
}
