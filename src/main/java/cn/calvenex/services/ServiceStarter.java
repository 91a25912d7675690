/*
 * Starts or stops the clipboard monitor and the floating lookup service to match the saved
 * settings, either on demand or once the device finishes booting. Each update reads a fresh
 * MdxEngineSetting, so calling it after a setting changes is enough to apply the change.
 */
package cn.calvenex.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.calvenex.mdx.MdxEngineSetting;

public class ServiceStarter extends BroadcastReceiver {

    public static void updateClipboardMonitor(Context context) {
        if (new MdxEngineSetting(context).isClipboardMonitorEnabled()) {
            // A null component is only logged; the setting stays enabled.
            if (ClipboardMonitor.start(context) == null) {
                Log.e("ServiceStarter", "Can't start service " + ClipboardMonitor.class.getName());
            }
        } else {
            ClipboardMonitor.stop(context);
        }

    }

    public static void updateFloatingLookup(Context context) {
        if (new MdxEngineSetting(context).isShowToolbar()) {
            if (FloatingLookupService.startOverlay(context) == null) {
                Log.e("ServiceStarter", "Can't start service " + FloatingLookupService.class.getName());
            }
        } else {
            FloatingLookupService.stopOverlay(context);
        }
    }

    public static void updateAllServices(Context context) {
        updateClipboardMonitor(context);
        updateFloatingLookup(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the boot-completed broadcast is acted on; any other intent is logged and ignored.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            updateAllServices(context);
        } else {
            Log.e("ServiceStarter", "Received unexpected intent " + intent.toString());
        }
    }
}
