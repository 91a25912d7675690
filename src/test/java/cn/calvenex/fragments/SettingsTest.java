/*
 * Drives MainForm's Settings screens and tool bar editor under Robolectric, then reads each effect
 * on the dictionary view, the library or the stored settings. A shadow limits TextToSpeech's
 * available languages to French. Setup writes one dictionary, whose only entry is an image tag,
 * into a temporary folder, points the engine at it and keeps the activity controller for lifecycle
 * steps. Screens are reached from the drawer and sub-screens by clicking their header preference.
 * home() then pops the back stack one entry at a time so the changes take effect on return.
 */
package cn.calvenex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;

import com.google.android.material.navigation.NavigationView;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import cn.calvenex.MainForm;
import cn.calvenex.R;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.MdxView;

/**
 * The Settings screen and the tool bar editor, each job from MainForm's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsTest.FrenchTts.class)
public class SettingsTest {
    /** The system's speech engine: it speaks French. */
    @Implements(TextToSpeech.class)
    public static class FrenchTts extends ShadowTextToSpeech {
        /**
         * Only this method is overridden, and it returns a one-element set, so the language
         * choices hold just fr_FR.
         */
        @Implementation
        protected Set<Locale> getAvailableLanguages() {
            return Collections.singleton(Locale.FRANCE);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so the speech test can pause, stop, restart and resume the same activity.
     */
    private ActivityController<MainForm> controller;
    private MainForm form;

    /** The app starts with one dictionary in its folder. */
    @Before
    public void start() throws Exception {
        File dicts = tmp.newFolder("dicts");
        // The entry's whole body is an image tag, so the image test can see how the page styles
        // it.
        new MdxWriter().add("apple", "<img src=\"apple.png\">").writeMdx(new File(dicts, "apple.mdx"));
        MdxEngine.getSettings().setDictRootDir(dicts.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(MainForm.class).setup();
        form = controller.get();
    }

    /**
     * Idles first so pending fragment transactions commit, then returns the fragment now in
     * _content.
     */
    private Fragment top() {
        shadowOf(Looper.getMainLooper()).idle();
        return form.getSupportFragmentManager().findFragmentById(R.id._content);
    }

    private Fragment drawer(int id) {
        NavigationView nav = form.findViewById(R.id._navigation);
        nav.getMenu().performIdentifierAction(id, 0);
        return top();
    }

    /**
     * Clicks the header preference whose key is the screenKey string on the root Settings screen
     * and returns the sub-screen it opens.
     */
    private OptionsFragment open(int screenKey) {
        Preference screen = ((OptionsFragment) drawer(R.id._settings)).findPreference(form.getString(screenKey));
        screen.performClick();
        return (OptionsFragment) top();
    }

    private void click(OptionsFragment page, String key) {
        ((Preference) page.findPreference(key)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Pops one back stack entry per pass and idles after each pop, until none are left.
     */
    private void home() {
        while (form.getSupportFragmentManager().getBackStackEntryCount() > 0) {
            form.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each name clicks the matching row in the newest dialog. A click may open a new picker
     * dialog, so the latest one is fetched again after each click. OK is pressed at the end; with
     * no names, the folder the picker shows first is accepted.
     */
    private void pickFolder(String... names) {
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        for (String name : names) {
            shadowOf(picker).clickOnItem(Arrays.asList(shadowOf(picker).getItems()).indexOf(name));
            picker = ShadowAlertDialog.getLatestAlertDialog();
        }
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the Dictionaries screen and counts the rows of its dictionary list.
     */
    private int libraryCount() {
        drawer(R.id._dicts);
        return ((ListView) form.findViewById(R.id.list_view)).getCount();
    }

    @Test
    public void textSizeReachesThePage() {
        ((ListPreference) open(R.string.pref_header_display).findPreference(MdxEngineSetting.PREF_KEY_TEXT_SIZE)).setValue("150");
        // The text size 150 set on the display screen shows up as the WebView's textZoom of 150
        // after return.
        home();
        assertEquals(150, ((MdxView) form.findViewById(R.id.mdxViewer)).getHtmlView().getSettings().getTextZoom());
    }

    /**
     * Searches for the word and returns the HTML last loaded into the main viewer's WebView.
     */
    private String page(String word) {
        form.getDictView().search(word, false);
        return shadowOf(((MdxView) form.findViewById(R.id.mdxViewer)).getHtmlView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void imageOptionReachesTheNextPage() {
        // By default the page carries an img max-width rule. Clicking the auto-resize option turns
        // it off, and the next page keeps the image but drops the rule.
        assertTrue(page("apple").contains("img{max-width:100%"));
        click(open(R.string.pref_header_options), MdxEngineSetting.PREF_KEY_AUTO_RESIZE_IMAGE);
        home();
        String page = page("apple");
        assertTrue(page.contains("apple.png"));
        assertFalse(page.contains("img{max-width:100%"));
    }

    @Test
    public void subScreenOpensAndBackReturns() {
        // The sub-screen pushes a new fragment and sets the action bar title; back returns the
        // same root instance and restores the Settings title.
        OptionsFragment root = (OptionsFragment) drawer(R.id._settings);
        ((Preference) root.findPreference(form.getString(R.string.pref_header_speech))).performClick();
        assertNotSame(root, top());
        assertEquals(form.getString(R.string.pref_header_speech), form.getSupportActionBar().getTitle());
        form.onBackPressed();
        assertSame(root, top());
        assertEquals(form.getString(R.string.title_settings), form.getSupportActionBar().getTitle());
    }

    @Test
    public void chosenFolderFillsTheLibrary() throws Exception {
        // Two dictionaries go in a sibling folder of dicts, while the library starts with one.
        File more = tmp.newFolder("more");
        new MdxWriter().add("pear", "pear").writeMdx(new File(more, "pear.mdx"));
        new MdxWriter().add("plum", "plum").writeMdx(new File(more, "plum.mdx"));
        assertEquals(1, libraryCount());
        click(open(R.string.pref_header_options), form.getString(R.string.pref_key_choose_dict_dir));
        // The picker opens at the current folder; ".." steps up to the temporary root, "more"
        // steps in, and OK makes it the dictionary folder.
        pickFolder("..", "more");
        home();
        assertEquals(more.getPath(), MdxEngine.getSettings().getDictRootDir());
        assertEquals(2, libraryCount());
    }

    @Test
    public void folderThatDoesNotExistYetIsTaken() {
        // A folder that does not exist is kept as the root when the picker is accepted unchanged,
        // and the library then lists nothing.
        String missing = new File(tmp.getRoot(), "missing").getPath();
        MdxEngine.getSettings().setDictRootDir(missing);
        click(open(R.string.pref_header_options), form.getString(R.string.pref_key_choose_dict_dir));
        pickFolder();
        home();
        assertEquals(missing, MdxEngine.getSettings().getDictRootDir());
        assertEquals(0, libraryCount());
        // a missing folder lists the storage root, and its rows open there
        File shelf = new File(Environment.getExternalStorageDirectory(), "shelf");
        shelf.mkdirs();
        click(open(R.string.pref_header_options), form.getString(R.string.pref_key_choose_dict_dir));
        // Since the picker opened at the storage root, stepping into shelf and pressing OK sets
        // it; the value is read without leaving the screen.
        pickFolder("shelf");
        assertEquals(shelf.getPath(), MdxEngine.getSettings().getDictRootDir());
    }

    @Test
    public void ttsEngineAndLanguageAreChosen() {
        ResolveInfo engineInfo = new ResolveInfo();
        engineInfo.activityInfo = new ActivityInfo();
        engineInfo.activityInfo.packageName = "org.example.tts";
        engineInfo.activityInfo.name = "org.example.tts.Check";
        engineInfo.nonLocalizedLabel = "Example speech";
        // Registering an activity for ACTION_CHECK_TTS_DATA makes the package manager report one
        // speech engine, whose label becomes the first engine entry.
        shadowOf(form.getPackageManager()).addResolveInfoForIntent(new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA), engineInfo);
        OptionsFragment speech = open(R.string.pref_header_speech);
        ListPreference engine = speech.findPreference(MdxEngineSetting.PREF_KEY_TTS_ENGINE);
        ListPreference language = speech.findPreference(MdxEngineSetting.PREF_KEY_TTS_LANGUAGE);
        // Language stays off until an engine is bound.
        assertFalse(language.isEnabled());
        assertEquals("Example speech", engine.getEntries()[0]);
        controller.pause().stop().restart().resume(); // sent away and brought back
        // The engine is chosen after the restart from its first value, and onInit with SUCCESS is
        // called directly to enable the language list. Its first value is the French locale from
        // the shadow, stored as fr_FR.
        engine.setValue(engine.getEntryValues()[0].toString());
        speech.onInit(TextToSpeech.SUCCESS); // the engine is bound
        assertTrue(language.isEnabled());
        language.setValue(language.getEntryValues()[0].toString());
        home();
        assertEquals("org.example.tts", MdxEngine.getSettings().getTtsEngine());
        assertEquals("fr_FR", MdxEngine.getSettings().getTtsLanguage());
        // Choosing the engine also started ACTION_CHECK_TTS_DATA for a result.
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, shadowOf(form).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void blankOrNonNumericExpandCountExpandsAll() {
        // The count is edited as text: "2" reads as 2, a blank reads as -1 (expand all), and
        // non-numeric input is stored as "-1".
        EditTextPreference count = open(R.string.pref_header_options).findPreference(MdxEngineSetting.PREF_KEY_EXPAND_COUNT);
        count.setText("2");
        assertEquals(2, MdxEngine.getSettings().getDefaultExpandCount());
        count.setText(" ");
        assertEquals(-1, MdxEngine.getSettings().getDefaultExpandCount());
        count.setText("abc");
        assertEquals("-1", MdxEngine.getSettings().getPreferences().getString(MdxEngineSetting.PREF_KEY_EXPAND_COUNT, null));
    }

    /**
     * Offsets the grabber's bounds into list coordinates to press at its centre, then lifts at the
     * target row's mid-height with the same x; both events use time 0.
     */
    private void drag(ListView list, int from, int to) {
        View grabber = list.getChildAt(from).findViewById(R.id.grabber);
        Rect r = new Rect(0, 0, grabber.getWidth(), grabber.getHeight());
        list.offsetDescendantRectToMyCoords(grabber, r);
        View target = list.getChildAt(to);
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, r.centerX(), target.getTop() + target.getHeight() / 2f, 0));
    }

    /**
     * When the bar's preference is disabled, the custom-bars preference is clicked first to enable
     * it. The editor dialog is then fetched through the MenuConfigDialogFragment tagged with the
     * tool bar header string.
     */
    private AlertDialog editBar(int key) {
        OptionsFragment bars = open(R.string.pref_header_toolbar);
        if (!bars.findPreference(form.getString(key)).isEnabled())
            click(bars, form.getString(R.string.pref_key_custom_bars_portrait));
        click(bars, form.getString(key));
        return (AlertDialog) ((MenuConfigDialogFragment) form.getSupportFragmentManager()
                .findFragmentByTag(form.getString(R.string.pref_header_toolbar))).getDialog();
    }

    @Test
    public void barButtonsAreArrangedHiddenAndRestored() {
        assertNotNull(form.findViewById(R.id.bottom_bar).findViewById(R.id.menu_prev_entry));
        AlertDialog editor = editBar(R.string.pref_key_config_top_bar);
        ListView rows = editor.findViewById(R.id._draggableMenuList);
        // Dragging row 0 to row 2 moves menu_back to third place and lifts menu_next to first. The
        // tap on row 0 then hides menu_next, as the asserts after saving show.
        drag(rows, 0, 2);
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home();
        Menu header = ((Toolbar) form.findViewById(R.id.doc_header_menu)).getMenu();
        assertEquals(R.id.menu_next, header.getItem(0).getItemId());
        assertFalse(header.getItem(0).isVisible());
        assertEquals(R.id.menu_back, header.getItem(2).getItemId());

        editor = editBar(R.string.pref_key_config_bottom_bar);
        rows = editor.findViewById(R.id._draggableMenuList);
        // Tapping the bottom bar's first row hides it, so menu_prev_entry is no longer in the
        // bottom bar's views.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home();
        assertNull(form.findViewById(R.id.bottom_bar).findViewById(R.id.menu_prev_entry));

        editor = editBar(R.string.pref_key_config_top_bar);
        // The neutral button restores the default order and visibility, so after OK menu_back is
        // first and visible again.
        editor.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        home();
        header = ((Toolbar) form.findViewById(R.id.doc_header_menu)).getMenu();
        assertEquals(R.id.menu_back, header.getItem(0).getItemId());
        assertTrue(header.getItem(0).isVisible());
    }
}
