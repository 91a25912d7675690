package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.utils.UpdateChecker;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private UpdateServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Serves a version file naming a build (this one is 1, as the manifest says) at the host the setting names. */
    private void serveVersion(int build) throws Exception {
        server = new UpdateServer(tmp.getRoot());
        File dir = tmp.newFolder("version");
        Files.write(new File(dir, "app_android.xml").toPath(), ("<?xml version=\"1.0\"?><app><version>" + build + ".0</version><build>"
                + build + "</build><url>" + server.getHost() + "/calvenex-" + build + ".apk</url></app>").getBytes("UTF-8"));
        setUpdateHost(server.getHost());
    }

    private void setUpdateHost(String host) {
        MdxEngine.getSettings().getPreferences().edit().putString(MdxEngineSetting.PREF_KEY_UPDATE_HOST, host).commit();
    }

    /** The drawer's "check for updates": waits for the background fetch, then runs its answer. */
    private Activity checkForUpdates() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        UpdateChecker.fetchVersionInfo(activity, true);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && !t.isDaemon()) t.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void newerBuildIsOfferedDownloadedAndInstalled() throws Exception {
        serveVersion(2);
        // As on a device, the Download folder lies under the external storage root.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        Activity activity = checkForUpdates();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(server.getHost() + "/calvenex-2.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.calvenex.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void sameBuildIsUpToDate() throws Exception {
        serveVersion(1);
        checkForUpdates();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.promptYouAreUpToDate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsNothing() throws Exception {
        server = new UpdateServer(tmp.getRoot());
        String host = server.getHost();
        server.stop();
        setUpdateHost(host);
        checkForUpdates();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, MdxEngine.getSettings().getLastUpdateCheckDate());
    }
}
