/*
 * Checks a server for a newer app build, then downloads and installs it. fetchVersionInfo builds
 * the version XML URL and runs an UpdateCheckTask on a new thread. parseVersionInfo turns the XML
 * into a VersionInfo, UpdatePrompt compares it with the installed build, and downloadApk queues
 * the APK and installs it once the download finishes. checkUpdateIfDue throttles automatic checks
 * using the last check time stored in settings.
 */
package cn.calvenex.utils;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Xml;

import androidx.core.content.FileProvider;

import cn.calvenex.mdx.MdxEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;

import org.xmlpull.v1.XmlPullParser;

public class UpdateChecker {

    /**
     * Keeps only build, which is -1 when absent, and url, which is "" when absent; version and
     * description are read but not stored.
     */
    public static class VersionInfo {
        public VersionInfo() {
        }

        private int build = -1;
        private String url = "";

        public int getBuild() {
            return build;
        }

        public String getUrl() {
            return url;
        }

        public void setVersion(String version) {
        }

        public void setBuild(int build) {
            this.build = build;
        }

        public void setDescription(String description) {
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }

    public static void checkUpdateIfDue(Context context) {
        // 7 days (604,800,000 ms) for release builds and 1 day for pre-release builds; debug
        // builds check on every call.
        long interval = !DeviceInfo.isPreRelease(context) ? 7*24*60*60*1000L : 24*60*60*1000L;
        if (DeviceInfo.isDebugBuild()) {
            interval = 0;
        }

        // Runs only with the hint setting on, and quietly: no toast appears when the app is
        // already up to date.
        if (MdxEngine.getSettings().isShowHint() && System.currentTimeMillis() - MdxEngine.getSettings().getLastUpdateCheckDate() >= interval) {
            // fetch in background
            fetchVersionInfo(context, false);
        }
    }

    public static void installApk(Context context, String file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setAction(Intent.ACTION_VIEW);
        File apkFile = new File(file);
        // Before Android N a file URI is passed directly; from N on, the APK is shared through a
        // FileProvider with a read grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else { //Uri.FROM_FILE becomes illegal on apps with target 24 or above
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match a FileProvider declared in the manifest, or getUriForFile
            // throws.
            Uri apkUri = FileProvider.getUriForFile(context, "cn.calvenex.fileProvider", apkFile);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }

    public static VersionInfo parseVersionInfo(byte[] data) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(data), "utf-8");
            int evtType = parser.getEventType();
            VersionInfo version = new VersionInfo();

            while (evtType != XmlPullParser.END_DOCUMENT) {
                switch (evtType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Tag names match in any case. A build value that is not an integer
                        // throws, and the whole parse then returns null.
                        if ("version".equalsIgnoreCase(parser.getName())) {
                            version.setVersion(parser.nextText());
                        } else if ("url".equalsIgnoreCase(parser.getName())) {
                            version.setUrl(parser.nextText());
                        } else if ("description".equalsIgnoreCase(parser.getName())) {
                            version.setDescription(parser.nextText());
                        } else if ("build".equalsIgnoreCase(parser.getName())) {
                            version.setBuild(Integer.parseInt(parser.nextText()));
                        }
                        break;
                    default:
                        break;
                }
                evtType = parser.next();
            }

            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The id of this instance's queued download, compared by the completion receiver.
     */
    long downloadId;

    public static void fetchVersionInfo(Context context, boolean showUpToDate) {
        String url = MdxEngine.getSettings().getUpdateHost() + (DeviceInfo.isPreRelease(context) ? "/version/app_android_test.xml" : "/version/app_android.xml");
        // The pre-release flag selects the test XML, and the device identifier is appended as a
        // query parameter.
        url += "?AndroidId="+DeviceInfo.getDeviceIdentifier(context);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The handler is bound to the calling thread's looper, so this must be called from a
        // thread that has one; the prompt later runs there.
        Handler handler = new Handler();
        new Thread(new UpdateCheckTask(url, os, context, handler, showUpToDate)).start();
    }

    public boolean downloadApk(final Context context, String appUrl, String title, String description, final String dest) {
        downloadId = DownloadHelper.enqueue(context, appUrl, title, description, dest, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Ids of other downloads are ignored; only the matching id unregisters the
                // receiver and starts the install.
                if (downloadId == id) {
                    context.unregisterReceiver(this);
                    installApk(context, dest);
                }
            }
        });
        // An id of -1 counts as failure.
        return downloadId != -1;
    }
}
