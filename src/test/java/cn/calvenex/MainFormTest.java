/*
 * Drives MainForm under Robolectric the way a user would, against two dictionaries written into a
 * temporary folder before each test: Alpha, with a companion resource file holding an image and a
 * sound, and Beta. Helpers type into the search box one prefix at a time, submit, press bar
 * buttons or fall back to header menu items, and read back the last HTML the viewer's WebView
 * loaded. Each helper ends by idling the main looper, so posted work has run before the
 * assertions. FindWebView replaces the stock WebView shadow for the whole class, so find-in-page
 * requests can be recorded and answered by hand.
 */
package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import cn.calvenex.fragments.DictViewFragment;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.FullscreenHelper;
import cn.calvenex.widgets.MdxView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's jobs, each as a user does it from MainForm, on two dictionaries made here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainFormTest.FindWebView.class)
public class MainFormTest {
    /** Keeps what the page was asked to find; the find results are handed back by the test. */
    @Implements(WebView.class)
    public static class FindWebView extends ShadowWebView {
        /**
         * Static so a test can read it directly. Each find query is appended as typed, and each
         * findNext as ">" for forward or "<" for backward, so a test checks the sequence by index.
         */
        static List<String> finds = new ArrayList<>();
        /**
         * The listener that the page code registered, kept so a test can report match counts to it
         * as the real WebView would after a search.
         */
        static WebView.FindListener findListener;

        /**
         * Replaces the real search, so nothing is searched and only the query is recorded.
         */
        @Implementation
        protected void findAllAsync(String find) { finds.add(find); }

        @Implementation
        protected void findNext(boolean forward) { finds.add(forward ? ">" : "<"); }

        @Implementation
        protected void setFindListener(WebView.FindListener listener) { findListener = listener; }
    }

    /**
     * TemporaryFolder gives each test a fresh folder and deletes it afterwards, so dictionaries
     * and the fonts folder never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainForm form;

    @Before
    public void makeDictionaries() throws Exception {
        File dir = tmp.newFolder("dicts");
        // Alpha's apple links to banana with an entry link and embeds pic.png. Blueberry holds
        // only a link record pointing to apple, and the traditional-script headword gives the
        // conversion test something to change.
        MdxWriter alpha = new MdxWriter().title("Alpha").description("The alpha test dictionary")
                .add("apple", "A red fruit, see <a href=\"entry://banana\">banana</a>.<img src=\"pic.png\">")
                .add("banana", "A yellow fruit.").add("blueberry", "@@@LINK=apple").add("cherry", "A small fruit.").add("國家", "國家 country");
        // Forty filler headwords, zz00 to zz39, sort after the others and make the list long
        // enough that cherry can be scrolled to the top.
        for (int i = 0; i < 40; i++)
            alpha.add(String.format("zz%02d", i), "filler " + i);
        alpha.writeMdx(new File(dir, "Alpha.mdx"));
        // A 48-byte buffer with the RIFF, WAVE, fmt and data tags at their header offsets. It is
        // stored as apple.wav, so apple has a dictionary sound while banana does not.
        byte[] wav = new byte[48];
        System.arraycopy("RIFF".getBytes(), 0, wav, 0, 4);
        System.arraycopy("WAVEfmt ".getBytes(), 0, wav, 8, 8);
        wav[16] = 16; wav[20] = 1; wav[22] = 1; wav[24] = 0x40; wav[25] = 0x1f; wav[34] = 16;
        System.arraycopy("data".getBytes(), 0, wav, 36, 4);
        wav[40] = 4;
        // Resource keys start with a backslash; pic.png and apple.wav are the names that the apple
        // definition and the voice test rely on.
        new MdxWriter().add("\\pic.png", new byte[]{(byte) 0x89, 'P', 'N', 'G'}).add("\\apple.wav", wav)
                .writeMdd(new File(dir, "Alpha.mdd"));
        // Beta also has the headword apple, so tests choose a dictionary by id, never by word.
        new MdxWriter().title("Beta").add("apple", "Beta apple").add("berry", "Beta berry").writeMdx(new File(dir, "Beta.mdx"));
        // Points the library at the new folder before any activity starts, so the form scans
        // exactly these dictionaries.
        MdxEngine.getSettings().setDictRootDir(dir.getAbsolutePath() + "/");
        // Granted up front so that permission checks in MainForm pass without showing a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SYSTEM_ALERT_WINDOW);
        // finds is static and survives between tests; clearing it makes index 0 the first query of
        // the current test.
        FindWebView.finds.clear();
    }

    private void start() {
        // setup runs create, start and resume in turn, and visible attaches the window so that
        // views get laid out and can be clicked.
        form = Robolectric.buildActivity(MainForm.class).setup().visible().get();
        idle();
    }

    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs every task due by then,
        // including short delayed posts; an assertion made before this would see that work still
        // queued.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private DictViewFragment dictView() {
        return form.getDictView();
    }

    private WebView web() {
        return ((MdxView) form.findViewById(R.id.mdxViewer)).getHtmlView();
    }

    private String page() {
        // Data of the most recent loadDataWithBaseURL call; before any page has loaded, the shadow
        // returns null and this throws.
        return shadowOf(web()).getLastLoadDataWithBaseURL().data;
    }

    private int dictId(String name) {
        // Walks the children of the pref that getDictPref(1) returns and matches on the end of the
        // dictionary name, so "Alpha.mdx" finds Alpha whatever folder precedes it; returns -1 when
        // nothing matches.
        DictPref root = MdxEngine.getLibMgr().getDictPref(1);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildPref(i).getDictName().endsWith(name))
                return root.getChildPref(i).getDictId();
        return -1;
    }

    /** Typed a letter at a time. */
    private void type(String text) {
        // For "cher" this sets "c", "ch", "che" and "cher", firing the text watchers once per
        // prefix as a keyboard would; the looper idles only after the last one.
        for (int i = 1; i <= text.length(); i++)
            ((EditText) form.findViewById(R.id.search_src_text)).setText(text.substring(0, i));
        idle();
    }

    private void submit(String word) {
        type(word);
        ((EditText) form.findViewById(R.id.search_src_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /** A tap on a button of the header bar or of the bottom bar. */
    private void press(int id) {
        View button = form.findViewById(id);
        // A button present in the layout is clicked; an id with no view is taken as an item of the
        // header toolbar's menu and run through performIdentifierAction.
        if (button != null)
            button.performClick();
        else
            ((Toolbar) form.findViewById(R.id.doc_header_menu)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private void openFirstDictionary() {
        start();
        // Opens Alpha through the same call the library drawer uses, then lets the resulting page
        // and list load.
        NavigationManager.getInstance().onDictAction(dictId("Alpha.mdx"), 0);
        idle();
    }

    @Test
    public void startShowsTheWelcomePage() throws Exception {
        MdxEngine.getSettings().setDictRootDir(tmp.newFolder("empty").getPath()); // no dictionary yet
        start();
        // With no dictionary in the root folder, the viewer shows the welcome page with the app
        // name and version.
        assertTrue(page(), page().contains("Calvenex Dictionary") && page().contains("Version 1.0 (1)"));
        // A word starting with a colon is taken as a command; :AboutApp brings the welcome page
        // back.
        submit(":AboutApp");
        assertTrue(page(), page().contains("Calvenex Dictionary"));
    }

    @Test
    public void opensTheDictionaryChosenInTheLibrary() {
        start();
        NavigationManager.getInstance().onDictAction(dictId("Beta.mdx"), 0);
        idle();
        // Opening a dictionary stores its id as the last library id.
        assertEquals(dictId("Beta.mdx"), MdxEngine.getSettings().getLastLibraryId());
        dictView().showEntryList();
        idle();
        RecyclerView list = form.findViewById(R.id.doc_list);
        // Beta's list starts at apple, the first of its two headwords.
        assertEquals("apple", ((TextView) list.getChildAt(0).findViewById(R.id.mdx_resource_item_name)).getText().toString());
    }

    @Test
    public void typingScrollsTheListToTheNearestHeadword() {
        openFirstDictionary();
        type("cher");
        RecyclerView list = form.findViewById(R.id.doc_list);
        // The layout manager's first visible position gives the row at the top after typing, and
        // its name label must read cherry.
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertEquals("cherry", ((TextView) list.getLayoutManager().findViewByPosition(first).findViewById(R.id.mdx_resource_item_name)).getText().toString());
    }

    @Test
    public void submitOrTapARowShowsTheDefinition() {
        openFirstDictionary();
        submit("banana");
        assertTrue(page(), page().contains("A yellow fruit."));
        dictView().showEntryList();
        idle();
        RecyclerView list = form.findViewById(R.id.doc_list);
        // Position 3 is cherry in the sorted order apple, banana, blueberry, cherry, so tapping it
        // shows "A small fruit.".
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertTrue(page(), page().contains("A small fruit."));
    }

    @Test
    public void linksAreFollowedAndTheBackKeyComesBackAlongThem() {
        openFirstDictionary();
        submit("apple");
        // The client returns true for an entry link, meaning the app loads banana itself instead
        // of letting the WebView navigate.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "entry://banana"));
        idle();
        assertTrue(page(), page().contains("A yellow fruit."));
        // The first back press returns along the link to apple; the second leaves the definition
        // for the entry list.
        form.onBackPressed();
        idle();
        assertTrue(page(), page().contains("A red fruit"));
        form.onBackPressed();
        assertEquals(View.VISIBLE, form.findViewById(R.id.doc_list).getVisibility());
    }

    @Test
    public void historyGoesBackAndForward() {
        openFirstDictionary();
        submit("apple");
        submit("banana");
        form.onBackPressed(); // to the list, the history stays
        // Even with the list showing, menu_back steps back to apple and menu_next steps forward to
        // banana.
        press(R.id.menu_back);
        assertTrue(page(), page().contains("A red fruit"));
        press(R.id.menu_next);
        assertTrue(page(), page().contains("A yellow fruit."));
    }

    @Test
    public void theHeartBookmarksTheCurrentEntry() {
        openFirstDictionary();
        submit("banana");
        press(R.id.menu_favorite);
        assertEquals("banana is bookmarked", ShadowToast.getTextOfLatestToast());
        // find returns a non-negative index for a bookmarked entry and a negative one otherwise,
        // so the second press removes the bookmark.
        assertTrue(MdxEngine.getFavoritesManager().find(dictView().getCurrentEntry()) >= 0);
        press(R.id.menu_favorite);
        assertTrue(MdxEngine.getFavoritesManager().find(dictView().getCurrentEntry()) < 0);
    }

    @Test
    public void previousAndNextHeadword() {
        openFirstDictionary();
        submit("banana");
        // From banana, next reaches blueberry, whose link record shows apple's text, and then
        // cherry. Two steps back from cherry reach banana, and one more reaches apple directly,
        // because it sits just before banana.
        press(R.id.menu_next_entry);
        assertTrue(page(), page().contains("A red fruit"));   // blueberry links to apple
        press(R.id.menu_next_entry);
        assertTrue(page(), page().contains("A small fruit."));
        press(R.id.menu_prev_entry);
        press(R.id.menu_prev_entry);
        assertTrue(page(), page().contains("A yellow fruit."));
        press(R.id.menu_prev_entry);
        assertTrue(page(), page().contains("A red fruit"));
    }

    @Test
    public void zoomFontAndChineseConversionOfThisDictionary() throws Exception {
        // An empty Serif.ttf in a fonts folder under the dictionary root is enough for it to be
        // offered as a font.
        new File(MdxEngine.getSettings().getDictRootDir(), "fonts").mkdirs();
        new File(MdxEngine.getSettings().getDictRootDir(), "fonts/Serif.ttf").createNewFile();
        openFirstDictionary();
        submit("國家");
        // Zoom is kept per dictionary, in that dictionary's pref.
        int zoom = MdxEngine.getLibMgr().getDictPref(dictId("Alpha.mdx")).zoomLevel();
        press(R.id.menu_zoom_in);
        assertEquals(zoom + 1, MdxEngine.getLibMgr().getDictPref(dictId("Alpha.mdx")).zoomLevel());
        // The page's font-size is expected to be 60% plus 20% per level: level 2 gives 100%, and
        // one step in gives 120%.
        assertTrue(page(), page().contains("font-size:" + (60 + (zoom + 1) * 20) + "%"));
        press(R.id.menu_zoom_out);
        assertTrue(page(), page().contains("font-size:" + (60 + zoom * 20) + "%"));
        dictView().handleMenuAction(R.id.menu_font);
        AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the font dialog is the file name without its extension; choosing it makes the
        // page reference Serif.ttf.
        assertEquals("Serif", shadowOf(fonts).getItems()[1].toString());
        shadowOf(fonts).clickOnItem(1);
        idle();
        assertTrue(page(), page().contains("Serif.ttf"));
        dictView().handleMenuAction(R.id.menu_conversion);
        // Item 1 of the conversion dialog turns 國家 into 国家, so the page shows the simplified form.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertTrue(page(), page().contains("国家 country"));
    }

    @Test
    public void findInThePage() {
        openFirstDictionary();
        submit("apple");
        press(R.id.menu_search_dict);
        // The find box sits in the action mode bar on the decor view, outside the activity
        // content, and shares its id with the main search field.
        EditText box = (EditText) form.getWindow().getDecorView().findViewById(R.id.action_mode_bar)
                .findViewById(R.id.search_src_text);
        box.setText("fruit");
        idle();
        // Typing hands the text straight to findAllAsync.
        assertEquals("fruit", FindWebView.finds.get(0));
        // Reports two matches, the first one active and counting done, as the WebView would after
        // searching.
        FindWebView.findListener.onFindResultReceived(0, 2, true);
        idle();
        form.findViewById(R.id.action_search_next).performClick();
        // The next button asks for the forward match, which is recorded as ">".
        assertEquals(">", FindWebView.finds.get(1));
    }

    @Test
    public void speaksTheDictionarySoundElseTextToSpeech() {
        List<Integer> written = new ArrayList<>();
        // Records the size of each AudioTrack write, so a sound played from the dictionary shows
        // up as a non-empty list.
        ShadowAudioTrack.addAudioDataListener((track, audio, format) -> written.add(audio.length));
        openFirstDictionary();
        // Opening a dictionary asks the speech engine to check its data and waits for the result;
        // answering with the pass code lets the form go on to set up speech.
        Intent check = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        shadowOf(form).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
        idle();
        submit("apple");
        // apple has apple.wav among Alpha's resources, so the voice button plays it through
        // AudioTrack.
        press(R.id.menu_voice);
        assertFalse(written.isEmpty());
        submit("banana");
        // banana has no sound, so the button falls back to speaking the headword.
        press(R.id.menu_voice);
        assertEquals("banana", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void anImageOfTheDefinitionOpensInAViewer() {
        openFirstDictionary();
        submit("apple");
        // Makes the next hit test report an image whose URL carries Alpha's id and pic.png, as a
        // long press on the picture would.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE,
                "mdx://calvenex.cn/" + dictId("Alpha.mdx") + "/pic.png"));
        // Clears earlier starts, such as the speech data check, so the next started activity is
        // the one caused by the long press.
        shadowOf(form).clearNextStartedActivities();
        shadowOf(web()).getOnLongClickListener().onLongClick(web()); // what the web view does on a long press
        Intent viewer = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/*", viewer.getType());
    }

    @Test
    public void toolBarsShowAndHide() {
        openFirstDictionary();
        View header = form.findViewById(R.id.doc_header_menu), bottom = form.findViewById(R.id.bottom_bar);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two down-up pairs at the same point, each lifted 50 ms after pressing, make a double
            // tap.
            web().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            web().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        }
        idle();
        // the double tap's popup menu hangs on an anchor added to the content
        assertEquals(2, ((android.view.ViewGroup) form.findViewById(android.R.id.content)).getChildCount());
        // menu_show_toolbar toggles the header: the first call hides it and the second shows it
        // again.
        dictView().handleMenuAction(R.id.menu_show_toolbar);
        assertEquals(View.GONE, header.getVisibility());
        dictView().handleMenuAction(R.id.menu_show_toolbar);
        assertEquals(View.VISIBLE, header.getVisibility());
        // A long press on the bottom bar hides it.
        bottom.performLongClick();
        assertEquals(View.GONE, bottom.getVisibility());
        // The toggle is sent as a bare menu item built on the spot, with no inflated menu behind
        // it.
        form.onOptionsItemSelected(new androidx.appcompat.view.menu.MenuBuilder(form).add(0, R.id.menu_hide_statusbar_toggle, 0, ""));
        assertTrue(FullscreenHelper.isFullscreen(form));
        // The mask keeps both flags, and the result must be FULLSCREEN alone, so low profile must
        // be clear.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, form.getWindow().getDecorView().getSystemUiVisibility()
                & (View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE));
    }

    @Test
    public void helpAboutAndFeedback() {
        openFirstDictionary();
        NavigationView nav = form.findViewById(R.id._navigation);
        // About shows the open dictionary's description; help shows the welcome text.
        nav.getMenu().performIdentifierAction(R.id._about, 0);
        idle();
        assertTrue(page(), page().contains("The alpha test dictionary"));
        nav.getMenu().performIdentifierAction(R.id._help, 0);
        idle();
        assertTrue(page(), page().contains("Calvenex Dictionary"));
        // Cleared so that the feedback intent is the next started activity.
        shadowOf(form).clearNextStartedActivities();
        nav.getMenu().performIdentifierAction(R.id._feedback, 0);
        Intent feedback = shadowOf(form).getNextStartedActivity();
        // Feedback opens a mail link through ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW, feedback.getAction());
        assertEquals("mailto:feedback@example.com", feedback.getDataString());
    }

    @Test
    public void exitByTheDrawerAndByTwoBackPresses() {
        start();
        ((NavigationView) form.findViewById(R.id._navigation)).getMenu().performIdentifierAction(R.id._exit, 0);
        assertTrue(form.isFinishing());
        start();
        // With the list showing, the first back press only warns with a toast, and the second
        // finishes the activity.
        dictView().showEntryList();
        form.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        form.onBackPressed();
        assertTrue(form.isFinishing());
    }

    @Test
    @Config(qualifiers = "w1024dp-h600dp-land")
    public void splitViewOnAWideScreen() {
        // The wide landscape qualifier picks the wide layout, where the list and the viewer are
        // both visible and mdxView is a LinearLayout.
        openFirstDictionary();
        submit("apple");
        assertEquals(View.VISIBLE, form.findViewById(R.id.doc_list).getVisibility());
        assertEquals(View.VISIBLE, form.findViewById(R.id.mdxViewer).getVisibility());
        assertTrue(form.findViewById(R.id.mdxView) instanceof android.widget.LinearLayout);
    }
}
