/*
 * Drives the union-group result list of MainForm under Robolectric, from a lookup of "apple" in
 * two small dictionaries. Setup writes the dictionaries into a temporary folder, points the engine
 * at it and stores the IsolatedWeb view mode, all before the activity is built, so MainForm reads
 * them on start. It then calls NavigationManager.onDictAction(1, 0) and submits the search box.
 * Each test reads item views by index (0 is Alpha, 1 is Beta) and idles the main looper after
 * every action so posted UI work runs before its asserts.
 */
package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxEngineSetting;
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.MdxEntryListView;
import cn.calvenex.widgets.MdxView;

import java.io.File;
import java.util.concurrent.TimeUnit;

/**
 * The list view of a union group (view mode IsolatedWeb), from MainForm on the group of all
 * dictionaries, two made here.
 */
@RunWith(RobolectricTestRunner.class)
public class UnionListTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainForm form;

    @Before
    public void start() throws Exception {
        // Set before the activity is built, so the views it creates start out in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone, used by touch
        File dir = tmp.newFolder("dicts");
        // Both dictionaries hold "apple", so the lookup yields one item per dictionary; Alpha's
        // apple links to its pear for the link test, and "plum" exists only in Beta and is the
        // last headword the paging test uses.
        new MdxWriter().title("Alpha").add("apple", "Alpha apple, see <a href=\"entry://pear\">pear</a>").add("pear", "Alpha pear")
                .writeMdx(new File(dir, "Alpha.mdx"));
        new MdxWriter().title("Beta").add("apple", "Beta apple").add("plum", "Beta plum").writeMdx(new File(dir, "Beta.mdx"));
        MdxEngine.getSettings().setDictRootDir(dir.getAbsolutePath() + "/");
        MdxEngine.getInstance().getPreferences().edit().putString(MdxEngineSetting.PREF_KEY_VIEW_MODE, "IsolatedWeb").commit();
        // Granted up front so permission checks pass while the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.SYSTEM_ALERT_WINDOW);
        // visible() makes the window visible, so its views get laid out and clicks reach them.
        form = Robolectric.buildActivity(MainForm.class).setup().visible().get();
        NavigationManager.getInstance().onDictAction(1, 0);
        // The idle after choosing the library lets it load before the search box is filled and
        // submitted.
        idle();
        EditText box = form.findViewById(R.id.search_src_text);
        box.setText("apple");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    /**
     * Runs main-looper tasks that fall due within the next 100 ms, so short delayed posts settle;
     * anything due later stays pending.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private MdxEntryListView listView() {
        return (MdxEntryListView) form.findViewById(R.id.mdxViewer);
    }

    /**
     * The item views live in entry_container in member order, so index 0 is Alpha and index 1 is
     * Beta.
     */
    private ViewGroup items() {
        return form.findViewById(R.id.entry_container);
    }

    private View item(int i) {
        return items().getChildAt(i);
    }

    /**
     * Returns the HTML last given to item i's WebView through loadDataWithBaseURL, or "" when none
     * was loaded, so a contains() check fails instead of throwing.
     */
    private String page(int i) {
        WebView web = ((MdxView) item(i).findViewById(R.id.html_item)).getHtmlView();
        return shadowOf(web).getLastLoadDataWithBaseURL() == null ? "" : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * An item counts as expanded only when its html_item view is VISIBLE; INVISIBLE or GONE both
     * read as collapsed.
     */
    private boolean expanded(int i) {
        return item(i).findViewById(R.id.html_item).getVisibility() == View.VISIBLE;
    }

    /**
     * Menu actions go straight to the dictionary view's handler instead of through a toolbar, then
     * the looper is idled.
     */
    private void press(int id) {
        form.getDictView().handleMenuAction(id);
        idle();
    }

    @Test
    public void aWordInBothShowsAnItemPerDictionaryWithTitleAndIcon() {
        assertEquals("Alpha", ((TextView) item(0).findViewById(R.id.title)).getText().toString());
        assertEquals("Beta", ((TextView) item(1).findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) item(1).findViewById(R.id.icon)).getDrawable());
        // The container holds a third item view that stays GONE, because only two dictionaries
        // match.
        assertEquals(View.GONE, item(2).getVisibility());
        assertTrue(page(0), page(0).contains("Alpha apple"));
        assertTrue(page(1), page(1).contains("Beta apple"));
    }

    @Test
    public void aTitleTapOpensOrClosesItsItem() {
        // The lookup opened both items, so the first tap closes Alpha and the second opens it
        // again.
        item(0).findViewById(R.id.title).performClick();
        assertFalse(expanded(0));
        item(0).findViewById(R.id.title).performClick();
        assertTrue(expanded(0) && expanded(1));
        // collapse-others, and the default expand count of the next lookup
        MdxEngine.getInstance().getPreferences().edit().putBoolean(MdxEngineSetting.PREF_KEY_EXPAND_ONLY_CURRENT, true).commit();
        // With expand-only-current on, closing and reopening Beta collapses every other item,
        // leaving only Beta open.
        item(1).findViewById(R.id.title).performClick();
        item(1).findViewById(R.id.title).performClick();
        assertTrue(!expanded(0) && expanded(1));
        // The expand count applies to the next lookup, so after a fresh search for "apple" only
        // the first item opens.
        MdxEngine.getSettings().setDefaultExpandCount(1);
        form.getDictView().search("apple", false);
        idle();
        assertTrue(expanded(0) && !expanded(1));
    }

    @Test
    public void expandAllAndCollapseAllFromTheMenu() {
        press(R.id.menu_collapse_all);
        assertTrue(!expanded(0) && !expanded(1));
        press(R.id.menu_expand_all);
        assertTrue(expanded(0) && expanded(1));
    }

    @Test
    public void theSiblingsDrawerListsTheMembersAndJumpsToOne() {
        // Everything is collapsed first, so Beta can only be expanded by the tap on its drawer
        // row.
        press(R.id.menu_collapse_all);
        ((DrawerLayout) form.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false); // a swipe from the edge
        idle();
        // The siblings list inside the drawer has one row per member: two here, with Beta second.
        // Tapping Beta's row expands only that member.
        RecyclerView members = form.findViewById(R.id.drawer_layout).findViewById(R.id.siblings);
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals("Beta", ((TextView) members.getChildAt(1).findViewById(android.R.id.text1)).getText().toString());
        members.getChildAt(1).performClick();
        idle();
        assertTrue(!expanded(0) && expanded(1));
    }

    @Test
    public void pagingStepsBetweenMembers() {
        // From all collapsed, page down moves to the next member and expands it; scroll top goes
        // back to the first.
        press(R.id.menu_collapse_all);
        press(R.id.menu_page_down);
        assertTrue(expanded(1));
        press(R.id.menu_scroll_top);
        assertTrue(expanded(0));
        press(R.id.menu_scroll_bottom);
        press(R.id.menu_page_up);
        // findSiblingIndex maps the current entry's first sibling back to a list position; 0 means
        // Alpha, reached by page up from the bottom.
        assertEquals(0, listView().findSiblingIndex(form.getDictView().getCurrentEntry().getSiblingAt(0).getDictId()));
        assertTrue(expanded(0));
        // Headwords across both dictionaries run apple, pear, plum, so next entry on plum leaves
        // the current entry unchanged.
        form.getDictView().search("plum", false); // the last headword: no next one
        idle();
        press(R.id.menu_next_entry);
        assertEquals("plum", form.getDictView().getCurrentEntry().getHeadword());
    }

    @Test
    public void aLinkInAnItemIsFollowedAndBackComesToIt() {
        WebView web = ((MdxView) item(0).findViewById(R.id.html_item)).getHtmlView();
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "entry://pear"));
        idle();
        assertEquals("pear", form.getDictView().getCurrentEntry().getHeadword());
        assertTrue(page(0), page(0).contains("Alpha pear"));
        // After the jump the union list is still shown, and Alpha's item now holds pear.
        assertEquals(View.VISIBLE, listView().getVisibility());
        // Back restores the apple lookup: Alpha's page and its expanded state, and Beta's item
        // visible again.
        form.onBackPressed(); // back to the item the link was in
        idle();
        assertTrue(page(0), page(0).contains("Alpha apple") && expanded(0));
        assertEquals(View.VISIBLE, item(1).getVisibility());
    }

    @Test
    public void findInPageMovesBetweenMatchesAcrossItems() {
        // Find-in-page opens in the action mode bar, and typing into its box starts a count in
        // every item's page.
        press(R.id.menu_search_dict);
        EditText box = form.findViewById(R.id.action_mode_bar).findViewById(R.id.search_src_text);
        box.setText("apple");
        idle();
        // each item counts its matches in its page script and answers
        answer(0, "1");
        // Alpha answered 1 match just above and Beta answers 2 here, three matches in all.
        answer(1, "2");
        // Once the counts are in, the first match is shown, which is Alpha's match 0. Each next
        // click steps one on, crossing into Beta's match 0 and then its match 1.
        assertTrue(script(0).contains("scrollToMatchPos(0)"));
        form.findViewById(R.id.action_search_next).performClick();
        idle();
        assertTrue(script(1).contains("scrollToMatchPos(0)"));
        form.findViewById(R.id.action_search_next).performClick();
        idle();
        assertTrue(script(1).contains("scrollToMatchPos(1)"));
    }

    /**
     * Returns the last script run in item i's WebView, which carries the scrollToMatchPos call
     * being checked.
     */
    private String script(int i) {
        return shadowOf(((MdxView) item(i).findViewById(R.id.html_item)).getHtmlView()).getLastEvaluatedJavascript();
    }

    /**
     * Calls the callback passed with item i's last evaluateJavascript call, so the value arrives
     * as the page would return it, then idles so the reply is handled.
     */
    private void answer(int i, String value) {
        shadowOf(((MdxView) item(i).findViewById(R.id.html_item)).getHtmlView()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    @Test
    public void theLookupIsAddedToTheHistory() {
        // find returns an index of 0 or more when the entry is in the history; the lookup made in
        // setup should have added it.
        assertTrue(MdxEngine.getHistory().find(form.getDictView().getCurrentEntry()) >= 0);
    }
}
