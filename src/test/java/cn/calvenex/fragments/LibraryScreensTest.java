/*
 * Works MainForm's drawer screens: the dictionary, group and sound tabs of Dictionaries, plus
 * History and Bookmarks. Setup writes alpha (three headwords) and beta (two) into a dicts folder
 * under the app's files directory, points the engine there and starts the activity. Helpers pick a
 * drawer item and return the fragment shown in R.id._content. They lay out a ListView at 480x800
 * so its rows exist as child views, tap rows, fire action-mode items and press the positive button
 * of the newest dialog. Each helper idles the main looper, so the posted work has run before the
 * asserts read the views or the engine state.
 */
package cn.calvenex.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import cn.calvenex.MainForm;
import cn.calvenex.R;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.DictGroupData;
import cn.calvenex.widgets.DictGroupExpandableAdapter;

/**
 * The drawer's Dictionaries (dictionary, group and sound tabs), History and Bookmarks screens,
 * worked from MainForm on dictionaries written for the test.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryScreensTest {
    private File alpha, beta;
    private MainForm form;

    @Before
    public void setUp() throws Exception {
        // The folder is created before the writers put their files in it.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dicts");
        dir.mkdirs();
        // writeMdx returns the file it wrote; the references let the delete test check which file
        // is gone from disk.
        alpha = new MdxWriter().add("apple", "a").add("apricot", "b").add("avocado", "c").writeMdx(new File(dir, "alpha.mdx"));
        beta = new MdxWriter().add("banana", "d").add("blueberry", "e").writeMdx(new File(dir, "beta.mdx"));
        MdxEngine.getSettings().setDictRootDir(dir.getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form = Robolectric.buildActivity(MainForm.class).setup().get();
    }

    private static void idle() {
        // Runs every task already queued on the main looper, with no time limit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a screen in the drawer and returns the fragment it shows. */
    private Fragment drawer(int id) {
        NavigationView nav = form.findViewById(R.id._navigation);
        // Fires the drawer menu item as a selection would, which replaces the fragment in
        // _content.
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
        return form.getSupportFragmentManager().findFragmentById(R.id._content);
    }

    /**
     * Opens the Dictionaries screen anew on each call, then selects a tab: 0 dictionaries, 1
     * groups, 2 sounds.
     */
    private BaseActionModeFragment tab(int index) {
        LibraryTabsFragment tabs = (LibraryTabsFragment) drawer(R.id._dicts);
        // Robolectric's TabHost has no tab views to click: the tab is chosen as a click would
        // (a click on the current tab changes nothing).
        TabHost host = (TabHost) tabs.getView();
        if (host.getCurrentTab() != index) {
            host.setCurrentTab(index);
        }
        idle();
        return tabs.currentFragment();
    }

    /**
     * A ListView only creates its row children after measure and layout, so the list is laid out
     * before getChildAt is used. It must be called again after the data changes, so the new rows
     * are built.
     */
    private static ListView list(Fragment f, int id) {
        ListView lv = f.getView().findViewById(id);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
        return lv;
    }

    private static void tap(ListView lv, int pos) {
        // Passes the row view, its position and its adapter id, as the list's own click would.
        lv.performItemClick(lv.getChildAt(pos), pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    /**
     * Reads the row's text1 label; it needs list() to have run since the last data change.
     */
    private static String text(ListView lv, int pos) {
        return ((TextView) lv.getChildAt(pos).findViewById(android.R.id.text1)).getText().toString();
    }

    /**
     * Needs an action mode already started on the fragment, either by the edit menu item or by a
     * checked row.
     */
    private static void action(BaseActionModeFragment f, int id) {
        f.actionMode.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Takes the newest AlertDialog; a non-null input goes into its custom view, which must be an
     * EditText, before OK is pressed; null just confirms.
     */
    private static void confirm(String input) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (input != null) {
            ((EditText) shadowOf(dialog).getView()).setText(input);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * An empty back stack means the tapped item closed the screen and returned to the dictionary
     * view.
     */
    private boolean home() {
        return form.getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    @Test
    public void dictionaryTabListsOpensReordersAndDeletes() throws Exception {
        // the folder is scanned again when the screen opens
        new MdxWriter().add("grape", "f").writeMdx(new File(alpha.getParentFile(), "gamma.mdx"));
        // The scan now finds three files, with alpha first. List item ids are dictionary ids, so
        // position 1's id is beta's.
        DictListFragment dicts = (DictListFragment) tab(0);
        ListView lv = list(dicts, R.id.list_view);
        assertEquals(3, lv.getCount());
        assertEquals("alpha", text(lv, 0));
        int betaId = (int) lv.getItemIdAtPosition(1);
        // Outside edit mode a tap opens the dictionary: the screen closes and beta becomes the
        // last library id.
        tap(lv, 1);
        assertTrue(home());
        assertEquals(betaId, MdxEngine.getSettings().getLastLibraryId());

        dicts = (DictListFragment) tab(0);
        // The edit menu item starts the action mode for reordering and checking rows.
        shadowOf(form).clickMenuItem(android.R.id.edit);
        lv = list(dicts, R.id.list_view);
        // nothing checked: delete is off
        assertFalse(dicts.actionMode.getMenu().findItem(R.id.delete_item).isEnabled());
        // The drag presses at the grabber's centre on row 0 and lifts 300 ms later at row 1's
        // mid-height, moving alpha below beta. The x coordinate adds the row's left to the
        // grabber's own left and half its width.
        View row = lv.getChildAt(0), grabber = row.findViewById(R.id.grabber);
        float x = row.getLeft() + grabber.getLeft() + grabber.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f, 0));
        View last = lv.getChildAt(1);
        lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, last.getTop() + last.getHeight() / 2f, 0));
        lv = list(dicts, R.id.list_view);
        assertEquals("beta", text(lv, 0));
        // The new order is saved in the library, so library pref 1's first child is now beta.
        assertEquals(betaId, MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictId());

        // In edit mode a tap checks row 1, which is alpha after the drag. Deleting it removes
        // alpha.mdx from disk, keeps beta.mdx and leaves two rows.
        tap(lv, 1);
        action(dicts, R.id.delete_item);
        confirm(null);
        assertFalse(alpha.exists());
        assertTrue(beta.exists());
        assertEquals(2, list(dicts, R.id.list_view).getCount());
    }

    @Test
    public void groupTabCreatesRenamesFillsOpensAndDeletesGroups() {
        DictListFragment groups = (DictListFragment) tab(1);
        shadowOf(form).clickMenuItem(android.R.id.edit);
        // The group tab starts with one row, so the created group Fruit becomes row 1.
        action(groups, R.id.create_group_item);
        confirm("Fruit");
        ListView lv = list(groups, R.id.list_view);
        assertEquals(2, lv.getCount());
        assertEquals("Fruit", text(lv, 1));
        // The row's item id is the group's dictionary id, used to read its DictPref back from the
        // library.
        DictPref group = MdxEngine.getLibMgr().getDictPref((int) lv.getItemIdAtPosition(1));

        // an empty name changes nothing; another one renames
        tap(lv, 1);
        // Renaming with "" keeps the name Fruit, and "Fruits" replaces it.
        action(groups, R.id.rename_item);
        confirm("");
        assertEquals("Fruit", group.getDictName());
        action(groups, R.id.rename_item);
        confirm("Fruits");
        assertEquals("Fruits", MdxEngine.getLibMgr().getDictPref(group.getDictId()).getDictName());
        // The second tap unchecks the row again before its members are opened.
        tap(lv, 1);

        // members: the group lists every dictionary, a check takes one in
        lv = list(groups, R.id.list_view);
        // The row's dict_action button opens the group's members. The action mode title becomes
        // the group name, and every dictionary is listed, unchecked; one tap checks one in.
        lv.getChildAt(1).findViewById(R.id.dict_action).performClick();
        idle();
        assertEquals("Fruits", groups.actionMode.getTitle().toString());
        lv = list(groups, R.id.list_view);
        assertEquals(2, lv.getCount());
        assertEquals(0, lv.getCheckedItemCount());
        tap(lv, 1);
        assertEquals(1, lv.getCheckedItemCount());
        assertEquals("Fruits", groups.actionMode.getTitle().toString());
        // Up leaves the member list for the root, where delete is offered again.
        action(groups, androidx.appcompat.R.id.up); // delete comes back at the root
        assertTrue(groups.actionMode.getMenu().findItem(R.id.delete_item).isVisible());
        // The members are opened once more and left with two backs. The group's first child is
        // then saved as enabled.
        list(groups, R.id.list_view).getChildAt(1).findViewById(R.id.dict_action).performClick();
        idle();
        form.onBackPressed();
        form.onBackPressed();
        idle();
        assertFalse(MdxEngine.getLibMgr().getDictPref(group.getDictId()).getChildPref(0).isDisabled());

        // opened as one union dictionary
        lv = list(groups, R.id.list_view);
        // Outside edit mode a tap opens the whole group as one union dictionary and makes it the
        // last library id.
        tap(lv, 1);
        assertTrue(home());
        assertEquals(group.getDictId(), MdxEngine.getSettings().getLastLibraryId());

        groups = (DictListFragment) tab(1);
        shadowOf(form).clickMenuItem(android.R.id.edit);
        lv = list(groups, R.id.list_view);
        tap(lv, 1);
        action(groups, R.id.delete_item);
        confirm(null);
        // Deleting the group leaves the library root with a single child.
        assertEquals(1, MdxEngine.getLibMgr().getRootDictPref().getChildCount());
    }

    @Test
    public void groupWithNoMemberDoesNotOpenAndLastTabComesBack() {
        // The group is built straight in the library manager: a union group named Empty with no
        // children, committed before the tab opens so that it shows as row 1.
        DictPref group = MdxEngine.getLibMgr().newDictPref();
        group.setDictGroup(true);
        group.setUnionGroup(true);
        group.setDictName("Empty");
        MdxEngine.getLibMgr().getRootDictPref().addChildPref(group);
        MdxEngine.commitLibraryChanges();

        DictListFragment groups = (DictListFragment) tab(1);
        // A group with no member does not open, so the screen stays on the back stack.
        tap(list(groups, R.id.list_view), 1);
        assertFalse(home());

        // Leaving for the home page and coming back shows the groups tab again instead of the
        // first tab.
        drawer(R.id._homePage);
        LibraryTabsFragment tabs = (LibraryTabsFragment) drawer(R.id._dicts);
        android.widget.TabHost th = (android.widget.TabHost) tabs.getView().findViewById(android.R.id.tabhost);
        System.out.println("DBG " + tabs.getView() + " " + th.getTabWidget() + " " + th.getTabWidget().getTabCount() + " " + th.getTabWidget().getChildCount()+ " " + th.getCurrentTabTag());
        assertTrue(tabs.currentFragment() instanceof GroupListFragment);
    }

    @Test
    public void soundTabDeletesTheCheckedFiles() throws Exception {
        // Only the .mp3 and .wav files are listed, and the .txt file beside them is not, so the
        // tab counts two rows.
        File mp3 = new File(MdxEngine.getStorageDir() + "a.mp3"), wav = new File(MdxEngine.getStorageDir() + "b.wav");
        mp3.createNewFile();
        wav.createNewFile();
        new File(MdxEngine.getStorageDir() + "notes.txt").createNewFile();
        BaseActionModeFragment sounds = tab(2);
        ListView lv = list(sounds, R.id.list_view);
        assertEquals(2, lv.getCount());
        shadowOf(form).clickMenuItem(android.R.id.edit);
        lv = list(sounds, R.id.list_view);
        // Checking row 0 and deleting removes a.mp3, keeps b.wav and leaves one row.
        tap(lv, 0);
        action(sounds, R.id.delete_item);
        confirm(null);
        assertFalse(mp3.exists());
        assertTrue(wav.exists());
        assertEquals(1, list(sounds, R.id.list_view).getCount());
    }

    @Test
    public void historyListsNewestFirstOpensAddsToBookmarksAndDeletes() {
        // Alpha's id is read as the first child of library pref 1, the same lookup the reorder
        // test checks.
        int alphaId = MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictId();
        // Added in the order apple, apricot, avocado; the list shows the newest first, so avocado
        // is row 0.
        MdxEngine.getHistory().add(new DictEntry(0, "apple", alphaId));
        MdxEngine.getHistory().add(new DictEntry(1, "apricot", alphaId));
        MdxEngine.getHistory().add(new DictEntry(2, "avocado", alphaId));
        SelectableListFragment history = (SelectableListFragment) drawer(R.id._history);
        ListView lv = list(history, android.R.id.list);
        assertEquals("avocado", text(lv, 0));

        // The checkbox clicks select rows 0 and 2 (avocado and apple) and start the action mode
        // with a count title; adding puts both into the bookmarks.
        lv.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        lv.getChildAt(2).findViewById(android.R.id.checkbox).performClick();
        assertEquals("2 selected", history.actionMode.getTitle().toString());
        action(history, R.id.action_add_selected);
        assertEquals(2, MdxEngine.getBookmarks().getCount());

        lv = list(history, android.R.id.list);
        // Checking row 0 and deleting removes avocado from the history, leaving apricot then
        // apple.
        lv.getChildAt(0).findViewById(android.R.id.checkbox).performClick();
        action(history, R.id.action_delete_selected);
        assertEquals(2, MdxEngine.getHistory().getCount());
        assertEquals("apricot", text(list(history, android.R.id.list), 0));

        // Row 1 is now apple, and tapping it opens that lookup in the dictionary view.
        tap(list(history, android.R.id.list), 1);
        assertTrue(home());
        assertEquals("apple", form.getDictView().getCurrentEntry().getHeadword());

        history = (SelectableListFragment) drawer(R.id._history);
        // Delete all is an options menu item that asks for confirmation before it empties the
        // history.
        shadowOf(form).clickMenuItem(R.id.action_delete_all);
        confirm(null);
        assertEquals(0, MdxEngine.getHistory().getCount());
    }

    @Test
    public void bookmarksOpenDeleteSelectedAndDeleteAll() {
        // Beta is the second child of library pref 1.
        int betaId = MdxEngine.getLibMgr().getDictPref(1).getChildPref(1).getDictId();
        MdxEngine.getBookmarks().add(new DictEntry(0, "banana", betaId));
        MdxEngine.getBookmarks().add(new DictEntry(1, "blueberry", betaId));
        SelectableListFragment bookmarks = (SelectableListFragment) drawer(R.id._bookMarks);
        ListView lv = list(bookmarks, android.R.id.list);
        assertEquals(2, lv.getCount());
        // Deleting row 1 removes banana and leaves blueberry at index 0, so bookmarks also list
        // the newest first.
        lv.getChildAt(1).findViewById(android.R.id.checkbox).performClick();
        action(bookmarks, R.id.action_delete_selected);
        assertEquals("blueberry", MdxEngine.getBookmarks().getItemByIndex(0).entry.getHeadword());

        tap(list(bookmarks, android.R.id.list), 0);
        assertTrue(home());
        assertEquals("blueberry", form.getDictView().getCurrentEntry().getHeadword());

        drawer(R.id._bookMarks);
        shadowOf(form).clickMenuItem(R.id.action_delete_all);
        confirm(null);
        assertEquals(0, MdxEngine.getBookmarks().getCount());
    }

    @Test
    public void drawerListReadsTheMenuArray() {
        // The drawer adapter is built from a menu array resource: six groups, with Dictionaries at
        // group 1, no children, and its row titled with title_dicts.
        DictGroupExpandableAdapter adapter = new DictGroupExpandableAdapter(form, new DictGroupData(form, 2130903043));
        assertEquals(6, adapter.getGroupCount());
        assertEquals(R.id._dicts, adapter.getGroupId(1));
        assertEquals(0, adapter.getRealChildrenCount(1));
        View row = adapter.getGroupView(1, false, null, null);
        assertEquals(form.getString(R.string.title_dicts), ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
    }
}
