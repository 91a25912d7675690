/*
 * Robolectric tests of work the app does in the background. They cover the update check against a
 * local UpdateServer and the download and install it leads to, the content provider and
 * FileProvider that serve dictionary resources to other apps, and the face-down screen switch
 * driven by the accelerometer. Each test builds its own files in a TemporaryFolder. The @Before
 * hook clears FileProvider's folder cache so those files can be shared, and @After stops any
 * server a test started. The two nested shadows replace local sockets with in-memory pipes for the
 * test that reads through the content provider.
 */
package cn.calvenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import androidx.core.content.FileProvider;

import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.MdxView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by the update tests and stopped after each one.
     */
    private UpdateServer server;

    /** FileProvider keeps the folders it read for the process, but each test has folders of its own. */
    @Before
    public void forgetFileProviderFolders() throws Exception {
        // sCache is a private static field of FileProvider, so it is reached by reflection and
        // cleared.
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Serves a version file naming a build (this one is 1, as the manifest says) at the host the setting names. */
    private void serveVersion(int build) throws Exception {
        server = new UpdateServer(tmp.getRoot());
        File dir = tmp.newFolder("version");
        // The version file names both the version and the build, and points its download URL at
        // the same server; with build 2 the URL ends in /calvenex-2.apk.
        Files.write(new File(dir, "app_android.xml").toPath(), ("<?xml version=\"1.0\"?><app><version>" + build + ".0</version><build>"
                + build + "</build><url>" + server.getHost() + "/calvenex-" + build + ".apk</url></app>").getBytes("UTF-8"));
        setUpdateHost(server.getHost());
    }

    private void setUpdateHost(String host) {
        // commit writes the preference at once, so a check started right after it sees the host.
        MdxEngine.getSettings().getPreferences().edit().putString(MdxEngineSetting.PREF_KEY_UPDATE_HOST, host).commit();
    }

    /** The drawer's "check for updates": waits for the background fetch, then runs its answer. */
    private Activity checkForUpdates() throws Exception {
        Activity activity = Robolectric.setupActivity(MainForm.class);
        // The threads alive before the check are noted, so that only the ones it starts are waited
        // for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        NavigationManager.getInstance().onNavigationItemSelected(R.id._upgrade);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Each new non-daemon thread gets up to ten seconds; a thread still running after that
            // is not waited for.
            if (!before.contains(t) && !t.isDaemon()) t.join(10000);
        }
        // Whatever the fetch posted to the main thread runs only when the main looper is idled.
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
        // Accepting the offer is what enqueues the download.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The first download request must be for the apk URL from the version file.
        assertEquals(server.getHost() + "/calvenex-2.apk", shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        // The download-complete broadcast for id 0 is what the app answers with the install
        // screen.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The install intent must open the apk as a package archive through the app's FileProvider
        // authority.
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("cn.calvenex.fileProvider", install.getData().getAuthority());
    }

    @Test
    public void sameBuildIsUpToDate() throws Exception {
        // Build 1 is this app's own build, so the test expects no dialog and the up-to-date toast.
        serveVersion(1);
        checkForUpdates();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.promptYouAreUpToDate), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerShowsNothing() throws Exception {
        server = new UpdateServer(tmp.getRoot());
        String host = server.getHost();
        // The server is started only to obtain a host address and is stopped at once, so the
        // check's request finds no server there.
        server.stop();
        setUpdateHost(host);
        checkForUpdates();
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());
        // A failed check leaves the last check date at 0.
        assertEquals(0, MdxEngine.getSettings().getLastUpdateCheckDate());
    }

    /**
     * The image content of the .mdd; each read of the image is compared with it byte for byte.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /** The main screen with a dictionary (and its .mdd) opened, as after the storage permission. */
    private ActivityController<MainForm> mainScreen() throws Exception {
        // One entry, apple, whose definition refers to img/a.png, the file that the .mdd stores
        // under \img\a.png.
        new MdxWriter().title("Words").add("apple", "apple: a fruit <img src=\"img/a.png\">").writeMdx(tmp.newFile("words.mdx"));
        new MdxWriter().add("\\img\\a.png", PNG).writeMdd(tmp.newFile("words.mdd"));
        // Both files lie in the temporary folder, which is set as the dictionary root.
        MdxEngine.getSettings().setDictRootDir(tmp.getRoot().getAbsolutePath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // setup takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainForm.class).setup();
    }

    private static byte[] read(Uri uri) throws IOException {
        // Left open: closing a descriptor under Robolectric needs java.io opened to it.
        return RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri).readAllBytes();
    }

    /**
     * Runs with the local socket shadows below. Each URI has the dictionary id, then either a
     * resource path or entry/ followed by an entry number and a headword.
     */
    @Test
    @Config(shadows = {ShadowLocalServerSocket.class, ShadowLocalSocket.class})
    public void contentProviderServesTheCurrentDictionary() throws Exception {
        mainScreen();
        // The provider's paths start with this dictionary id.
        int id = MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictId();
        assertArrayEquals(PNG, read(Uri.parse("content://cn.calvenex.mdxProvider/" + id + "/img/a.png")));
        assertTrue(new String(read(Uri.parse("content://cn.calvenex.mdxProvider/" + id + "/entry/-1/apple")), "UTF-8").contains("apple: a fruit"));
        // A missing resource makes openInputStream fail with FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> read(Uri.parse("content://cn.calvenex.mdxProvider/" + id + "/img/none.png")));
    }

    @Test
    public void imageOfADefinitionOpensInAnotherApp() throws Exception {
        MainForm main = mainScreen().get();
        // The search loads apple's page, with its image, into the viewer.
        main.getDictView().search("apple", true);
        int id = MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictId();
        // The viewer's WebView is given a hit test result for an image at that image's mdx URL.
        MdxView view = main.findViewById(R.id.mdxViewer);
        ((ShadowWebView) Shadow.extract(view.getHtmlView())).setHitTestResult(ShadowWebView.createHitTestResult(
                android.webkit.WebView.HitTestResult.IMAGE_TYPE, "mdx://calvenex.cn/" + id + "/img/a.png"));
        // A long press on the image (the shadow WebView passes no press to its listener itself).
        shadowOf(view.getHtmlView()).getOnLongClickListener().onLongClick(view.getHtmlView());
        Intent intent;
        // Started activities are taken in order until the first ACTION_VIEW, skipping any that
        // were started before it.
        while (!Intent.ACTION_VIEW.equals((intent = shadowOf(main).getNextStartedActivity()).getAction())) {
        }
        assertEquals("image/*", intent.getType());
        assertEquals("cn.calvenex.fileProvider", intent.getData().getAuthority());
        // The shared file must hold the same bytes that the .mdd stores.
        assertArrayEquals(PNG, read(intent.getData()));
    }

    @Test
    public void faceDownTurnsTheScreenOffWhileTheMainScreenShows() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        ActivityController<MainForm> controller = mainScreen();
        MainForm main = controller.get();
        // The face-down switch follows the proximity-sensor preference, which is turned on here
        // after the screen is up.
        MdxEngine.getSettings().getPreferences().edit().putBoolean(MdxEngineSetting.PREF_KEY_PROXIMITY_SENSOR, true).commit();
        // A z of +9.8 is a phone lying face up and -9.8 one lying face down; each event reaches
        // every listener registered with the sensor manager.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        assertTrue(shadowOf(main).getTurnScreenOn());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, -9.8f}).build());
        assertFalse(shadowOf(main).getTurnScreenOn());
        // Lying face down also sets the window brightness to 0.
        assertEquals(0f, main.getWindow().getAttributes().screenBrightness, 0f);

        MdxEngine.getSettings().getPreferences().edit().putBoolean(MdxEngineSetting.PREF_KEY_PROXIMITY_SENSOR, false).commit();
        // With the preference off, lying face up no longer turns the screen on.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 0, 9.8f}).build());
        assertFalse(shadowOf(main).getTurnScreenOn());
        controller.pause();
        // Pausing the screen must unregister its sensor listener.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }

    /** The JVM has no local sockets: a server keeps its connections in a queue by name. */
    @Implements(LocalServerSocket.class)
    public static class ShadowLocalServerSocket {
        /**
         * Queues are keyed by socket name so a connecting client can find its server; the map is
         * static, so every instance shares it.
         */
        static final Map<String, BlockingQueue<LocalSocket>> servers = new ConcurrentHashMap<>();
        private final BlockingQueue<LocalSocket> queue = new LinkedBlockingQueue<>();

        @Implementation
        protected void __constructor__(String name) {
            // Constructing a server registers its queue under its name, replacing any earlier
            // queue of that name.
            servers.put(name, queue);
        }

        @Implementation
        protected LocalSocket accept() throws InterruptedException {
            // accept blocks until a client's connect adds a peer socket.
            return queue.take();
        }

        /**
         * close does nothing, so the queue stays registered.
         */
        @Implementation
        protected void close() {
        }
    }

    /** A connection is two pipes; the descriptor holds the rest of the reply, once the server has closed. */
    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        private InputStream in;
        private OutputStream out;

        @Implementation
        protected void connect(LocalSocketAddress address) throws IOException {
            // The peer is the server side of the connection, and its shadow gets the other ends of
            // the pipes.
            LocalSocket peer = new LocalSocket();
            ShadowLocalSocket server = Shadow.extract(peer);
            server.in = new PipedInputStream();
            // The two pipes cross: what this socket writes, the peer reads, and what the peer
            // writes, this socket reads.
            out = new PipedOutputStream((PipedInputStream) server.in);
            in = new PipedInputStream();
            server.out = new PipedOutputStream((PipedInputStream) in);
            // A server of that name must have been constructed first; the peer is what its accept
            // returns.
            ShadowLocalServerSocket.servers.get(address.getName()).add(peer);
        }

        @Implementation
        protected boolean isConnected() {
            // in is set only by connect, so a socket counts as connected once connect has run.
            return in != null;
        }

        @Implementation
        protected InputStream getInputStream() {
            return in;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return out;
        }

        @Implementation
        protected FileDescriptor getFileDescriptor() throws IOException {
            // Files.copy reads until the peer closes its output, so this blocks until the whole
            // reply is written; the reply is then served from a temporary file that is deleted
            // when the JVM exits.
            File rest = File.createTempFile("reply", null);
            rest.deleteOnExit();
            Files.copy(in, rest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new FileInputStream(rest).getFD();
        }

        @Implementation
        protected void close() throws IOException {
            // Closing the output ends the peer's input stream; the input stream is left open.
            out.close();
        }
    }
}
