/*
 * Exercises lookups that happen outside the main screen: a search intent opening PopupForm, the
 * boot broadcast starting the clipboard monitor and floating button, MainForm's overlay permission
 * request, and a copied word opening the popup. Setup writes a two-word dictionary, loads the
 * library and stores that dictionary as the last one opened, which the popup then shows.
 * Robolectric only records started services and activities, so tests read them from the
 * application shadow in start order and build services by hand to drive them.
 */
package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.services.ClipboardMonitor;
import cn.calvenex.services.FloatingLookupService;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PopupLookupTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    /** A dictionary in the library, opened last on the main screen. */
    @Before
    public void library() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new MdxWriter().title("Words").add("apple", "apple: a fruit").add("banana", "banana: a yellow fruit")
                .writeMdx(new File(tmp.getRoot(), "words.mdx"));
        MdxEngine.getSettings().setDictRootDir(tmp.getRoot().getAbsolutePath());
        MdxEngine.initLibrary();
        // The only child of getDictPref(1) is words.mdx, and its id becomes the last library.
        MdxEngine.getSettings().setLastLibrary(MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictId());
    }

    private static Intent search(String query) {
        // The action and extra name from which the popup reads its query.
        return new Intent("mdict.intent.action.SEARCH").putExtra("EXTRA_QUERY", query);
    }

    private static String page(PopupForm popup) {
        // The popup's dictView fragment owns the viewer; this returns the last HTML loaded into
        // its WebView.
        return shadowOf(((cn.calvenex.widgets.MdxView) popup.dictView.getView().findViewById(R.id.mdxViewer)).getHtmlView())
                .getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void popupShowsTheQueryAndANewQueryReplacesIt() {
        ActivityController<PopupForm> popup = Robolectric.buildActivity(PopupForm.class, search("apple")).setup();
        assertTrue(page(popup.get()).contains("apple: a fruit"));
        // newIntent delivers a second search to the same activity, which replaces both the page
        // and the current entry.
        popup.newIntent(search("banana"));
        assertTrue(page(popup.get()).contains("banana: a yellow fruit"));
        assertEquals("banana", popup.get().dictView.getCurrentEntry().getHeadword());
    }

    @Test
    public void emptyQueryOpensTheWordList() {
        // A blank query of one space leaves the word list showing and an empty current headword.
        PopupForm popup = Robolectric.buildActivity(PopupForm.class, search(" ")).setup().get();
        assertEquals(View.VISIBLE, popup.findViewById(R.id.doc_list).getVisibility());
        assertEquals("", popup.dictView.getCurrentEntry().getHeadword());
    }

    @Test
    public void floatingButtonAfterBootOpensThePopupMovesAndCloses() {
        // Without this permission the floating service is not started, as the permission test
        // shows.
        ShadowSettings.setCanDrawOverlays(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The boot receiver runs on the main looper; idling lets it start both services, the
        // clipboard monitor first.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ClipboardMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(FloatingLookupService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The recorded start did not run the service, so it is created here to reach its window.
        ServiceController<FloatingLookupService> service = Robolectric.buildService(FloatingLookupService.class).create();
        WindowManager windowManager = (WindowManager) service.get().getSystemService(Context.WINDOW_SERVICE);
        // The floating icon is the first view added to the service's window manager.
        View icon = windowViews(windowManager).get(0);
        icon.performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupForm.class.getName(), intent.getComponent().getClassName());
        assertEquals("mdict.intent.action.SEARCH", intent.getAction());

        // Dragging from 100,100 to 40,130 moves 60 pixels left, so the saved icon x is the
        // starting x minus 60; the 30 pixels down leave x untouched.
        int x = ((WindowManager.LayoutParams) icon.getLayoutParams()).x;
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 130, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, 130, 0));
        assertEquals(x - 60, MdxEngine.getSettings().getFloatIconX());
        // A one-pixel move before lifting; since the click's popup start was already taken above,
        // no further activity start must be recorded for either drag.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, 2, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 2, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity()); // a drag opens no popup

        // A long press removes the icon from the window and makes the service stop itself.
        icon.performLongClick();
        assertTrue(windowViews(windowManager).isEmpty());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private static java.util.List<View> windowViews(WindowManager windowManager) {
        // The views the shadow window manager holds at this moment.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    @Test
    public void noOverlayPermissionAsksForItAndShowsNoButton() {
        ShadowSettings.setCanDrawOverlays(false);
        ActivityController<MainForm> main = Robolectric.buildActivity(MainForm.class).setup();
        // Skips other activities MainForm starts on launch until the overlay settings request; the
        // loop ends on null if there is none.
        Intent request;
        while ((request = shadowOf(app).getNextStartedActivity()) != null
                && !Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(request.getAction())) {
        }
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertNull(nextStarted(FloatingLookupService.class));

        ShadowSettings.setCanDrawOverlays(true);
        // Returning from settings with the permission now granted makes MainForm start the
        // floating service.
        shadowOf(main.get()).receiveResult(request, 0, null);
        assertEquals(FloatingLookupService.class.getName(), nextStarted(FloatingLookupService.class));
    }

    /**
     * Drains started service intents until one names the given class; everything before it is
     * consumed, and null means none matched.
     */
    private String nextStarted(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(service.getName())) return service.getName();
        }
        return null;
    }

    @Test
    public void copiedTextOpensThePopup() {
        Robolectric.buildService(ClipboardMonitor.class).create();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", " banana "));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupForm.class.getName(), intent.getComponent().getClassName());
        assertEquals("banana", intent.getStringExtra("EXTRA_QUERY"));
    }
}
