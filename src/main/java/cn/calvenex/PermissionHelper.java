/*
 * Static helpers that obtain write-storage and draw-over-apps access for MainForm and call its
 * granted callbacks. Request codes link each request to its result: storage uses 0 through the
 * runtime permission dialog, and overlay uses 1 through the system settings screen. When access
 * already exists, the granted callback runs at once.
 */
package cn.calvenex;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class PermissionHelper {

	private static final String[] storagePermissions = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	private static final String[] overlayPermissions = new String[] {Manifest.permission.SYSTEM_ALERT_WINDOW};

	static void onOverlayPermissionResult(MainForm form, int requestCode) {
		// The settings screen returns no grant result, so access is checked again here, either as
		// a held permission or through canDrawOverlays.
		if (requestCode == 1) {
			if (PermissionUtils.hasSelfPermissions(form, overlayPermissions) || Settings.canDrawOverlays(form)) {
				form.onOverlayPermissionGranted();
			}
		}
	}

	static void onStoragePermissionResult(MainForm form, int requestCode, int[] grantResults) {
		// verifyPermissions checks every grant result. A denial or another request code triggers
		// no callback.
		if ((requestCode == 0) && PermissionUtils.verifyPermissions(grantResults)) {
			form.onStoragePermissionGranted();
		}
	}

	static void requestStoragePermission(MainForm form) {
		if (PermissionUtils.hasSelfPermissions(form, storagePermissions)) {
			form.onStoragePermissionGranted();
		} else {
			ActivityCompat.requestPermissions(form, storagePermissions, 0);
		}

	}

	static void requestOverlayPermission(MainForm form) {
		if (!PermissionUtils.hasSelfPermissions(form, overlayPermissions) && !Settings.canDrawOverlays(form)) {
			form.startActivityForResult(
					new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
					Uri.parse("package:" + form.getPackageName())),
					1);
		} else {
			form.onOverlayPermissionGranted();
		}
	}
}
