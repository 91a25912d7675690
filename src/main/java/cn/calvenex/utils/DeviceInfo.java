/*
 * Gathers device and package details: an identifier taken from the telephony device id, then the
 * network MAC address, then the Android ID, each tried only when the one before gave nothing, plus
 * the app's version code and name. collectDeviceId reports which source won and appends the chosen
 * value, passed through AppDialogs.encodeId, to the caller's buffer; getDeviceIdentifier wraps it
 * to return just that string.
 */
package cn.calvenex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import cn.calvenex.AppDialogs;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class DeviceInfo {

    public enum IdSource {
        None, DeviceId, MACAddr, AndroidId;
    }

    public static IdSource collectDeviceId(Context ctx, StringBuffer buf) {
        try {
            IdSource src = IdSource.None;
            TelephonyManager tel = (TelephonyManager) ctx
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String rawId = null;
            // Without READ_PHONE_STATE the telephony id is skipped and rawId stays null, so the
            // MAC address is tried next.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                rawId = tel.getDeviceId();
                src = IdSource.DeviceId;
            }
            if (TextUtils.isEmpty(rawId)) {
                rawId = readMacAddress();
                src = IdSource.MACAddr;
            }
            // When all three sources come back empty, the reported source is still AndroidId.
            if (TextUtils.isEmpty(rawId)) {
                rawId = Settings.Secure.getString(ctx.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                src = IdSource.AndroidId;
            }
            buf.append(AppDialogs.encodeId(rawId));
            return src;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return IdSource.None;
    }

    public static String getDeviceIdentifier(Context ctx) {
        StringBuffer buf = new StringBuffer();
        collectDeviceId(ctx, buf); 
        return buf.toString();
    }

    public static String readMacAddress() {
        String macAddr = null;
        FileReader fstream = null;

        // wlan0 is tried first and eth0 only when wlan0's address file does not exist; with
        // neither file present, null is returned.
        try {
            fstream = new FileReader("/sys/class/net/wlan0/address");
        } catch (FileNotFoundException e) {
            try {
                fstream = new FileReader("/sys/class/net/eth0/address");
            } catch (FileNotFoundException ignored) { }
        }

        if (fstream != null) {
            BufferedReader in = null;
            try {
                in = new BufferedReader(fstream, 1024);
                // Only the first line is read; a read error leaves the result null.
                macAddr = in.readLine();
            } catch (IOException e) {
            } finally {
                if (fstream != null) {
                    try {
                        fstream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return macAddr;
    }

    public static int getVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // -1 marks a package that the package manager cannot find.
        return -1;
    }

    public static String getVersionName(Context context) {
        String version = "";
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            version = packageInfo.versionName;
            // A null or an empty versionName both come back as an empty string; a failed lookup
            // also returns an empty string because version starts out empty.
            if (version == null) return "";
            if (version.length() <= 0) return "";
        } catch (Exception e) {
            Log.e("VersionInfo", "Exception", e);
        }
        return version;
    }

    public static boolean isPreRelease(Context context) {
        // The match ignores case, so a name such as 2.0-rc1 or 3.1beta counts as pre-release.
        String version = getVersionName(context).toUpperCase();
        return version.contains("RC") || version.contains("BETA");
    }
    
    public static boolean isDebugBuild() {
        return false;
    }

}
