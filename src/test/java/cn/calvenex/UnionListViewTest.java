package cn.calvenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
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
import cn.calvenex.mdx.MdxWriter;
import cn.calvenex.widgets.MdxView;

import java.io.File;
import java.util.concurrent.TimeUnit;

/** A union group of two dictionaries in the "IsolatedWeb" view mode: an item per dictionary. */
@RunWith(RobolectricTestRunner.class)
public class UnionListViewTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainForm form;

    @Before
    public void openUnionGroup() throws Exception {
        File dir = tmp.newFolder("dicts");
        new MdxWriter().title("Alpha").add("apple", "Alpha apple, see <a href=\"entry://banana\">banana</a>")
                .add("banana", "Alpha banana").writeMdx(new File(dir, "Alpha.mdx"));
        new MdxWriter().title("Beta").add("apple", "Beta apple").writeMdx(new File(dir, "Beta.mdx"));
        MdxEngine.getSettings().setDictRootDir(dir.getAbsolutePath() + "/");
        MdxEngine.getSettings().getPreferences().edit().putString("ViewMode", "IsolatedWeb")
                .putString("ExpandCount", "1").putBoolean("ExpandOnlyCurrent", true).apply();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void start() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // a phone, used by touch
        form = Robolectric.buildActivity(MainForm.class).setup().visible().get();
        idle();
        NavigationManager.getInstance().onDictAction(1, 0);
        idle();
        EditText box = form.findViewById(R.id.search_src_text);
        box.setText("apple");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private View item(int i) {
        return ((ViewGroup) form.findViewById(R.id.entry_container)).getChildAt(i);
    }

    private String title(int i) {
        return ((TextView) item(i).findViewById(R.id.title)).getText().toString();
    }

    private MdxView web(int i) {
        return item(i).findViewById(R.id.html_item);
    }

    private boolean expanded(int i) {
        return web(i).getVisibility() == View.VISIBLE;
    }

    /** A tap on a button of the bottom bar, or an item of the header bar's menu. */
    private void press(int id) {
        View button = form.findViewById(R.id.bottom_bar).findViewById(id);
        if (button != null)
            button.performClick();
        else
            ((Toolbar) form.findViewById(R.id.doc_header_menu)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** The page's script answers the last call made to it. */
    private void answer(int i, String value) {
        shadowOf(web(i).getHtmlView()).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
        idle();
    }

    private String script(int i) {
        return shadowOf(web(i).getHtmlView()).getLastEvaluatedJavascript();
    }

    private String page(int i) {
        return shadowOf(web(i).getHtmlView()).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aWordInBothShowsAnItemPerDictionary() {
        start();
        assertEquals("Alpha", title(0));
        assertEquals("Beta", title(1));
        assertTrue(page(0), page(0).contains("Alpha apple"));
        assertEquals(View.GONE, item(2).getVisibility());
    }

    @Test
    public void aTapOnATitleExpandsItAndCollapsesTheOthers() {
        start();
        assertTrue(expanded(0)); // the default expand count is 1
        assertFalse(expanded(1));
        item(1).findViewById(R.id.title).performClick();
        idle();
        assertTrue(page(1), page(1).contains("Beta apple"));
        assertTrue(expanded(1));
        assertFalse(expanded(0));
        item(1).findViewById(R.id.title).performClick();
        assertFalse(expanded(1));
    }

    @Test
    public void expandAllAndCollapseAllFromTheMenu() {
        start();
        press(R.id.menu_expand_all);
        assertTrue(expanded(0) && expanded(1));
        assertTrue(page(1), page(1).contains("Beta apple"));
        press(R.id.menu_collapse_all);
        assertFalse(expanded(0) || expanded(1));
    }

    @Test
    public void theSiblingsDrawerListsTheMembersAndJumpsToOne() {
        start();
        shadowOf(form).clickMenuItem(R.id.siblings);
        DrawerLayout drawer = form.findViewById(R.id.drawer_layout);
        for (int i = 0; i < 5; i++) { // the drawer slides in as the screen is drawn
            drawer.computeScroll();
            idle();
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        RecyclerView list = form.findViewById(R.id.siblings);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Beta", ((TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(android.R.id.text1)).getText().toString());
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(expanded(1));
        assertFalse(expanded(0));
    }

    @Test
    public void pageUpDownTopAndBottomStepBetweenMembers() {
        start();
        press(R.id.menu_page_down);
        assertTrue(expanded(1) && !expanded(0));
        press(R.id.menu_page_up);
        assertTrue(expanded(0) && !expanded(1));
        press(R.id.menu_scroll_bottom);
        assertTrue(expanded(1) && !expanded(0));
        press(R.id.menu_scroll_top);
        assertTrue(expanded(0) && !expanded(1));
    }

    @Test
    public void aLinkInsideAnItemIsFollowedAndBackComesToIt() {
        start();
        assertTrue(shadowOf(web(0).getHtmlView()).getWebViewClient().shouldOverrideUrlLoading(web(0).getHtmlView(), "entry://banana"));
        idle();
        assertEquals("Alpha", title(0));
        assertTrue(page(0), page(0).contains("Alpha banana"));
        assertEquals(View.VISIBLE, form.findViewById(R.id.mdxViewer).getVisibility());
        assertEquals(View.GONE, item(1).getVisibility());
        form.onBackPressed();
        idle();
        assertTrue(page(0), page(0).contains("Alpha apple") && expanded(0));
        assertEquals(View.VISIBLE, item(1).getVisibility());
    }

    @Test
    public void findInPageMovesBetweenMatchesAcrossItems() {
        start();
        press(R.id.menu_search_dict);
        ((EditText) form.getWindow().getDecorView().findViewById(R.id.action_mode_bar).findViewById(R.id.search_src_text)).setText("apple");
        idle();
        assertTrue(script(0), script(0).contains("HighlightAllOccurrencesOfString(\"apple\""));
        answer(0, "1");
        answer(1, "1"); // two matches in all: the first is shown
        assertTrue(script(0), script(0).contains("scrollToMatchPos(0)"));
        form.findViewById(R.id.action_search_next).performClick();
        idle();
        assertTrue(script(1), script(1).contains("scrollToMatchPos(0)"));
        assertTrue(script(0), script(0).contains("scrollToMatchPos(-1)"));
        form.findViewById(R.id.action_search_previous).performClick();
        idle();
        assertTrue(script(0), script(0).contains("scrollToMatchPos(0)"));
    }

    @Test
    public void theLookupIsAddedToTheHistory() {
        start();
        assertEquals(1, MdxEngine.getHistory().getCount());
        assertEquals("apple", MdxEngine.getHistory().getItemByIndex(0).entry.getHeadword());
        assertTrue(MdxEngine.getHistory().getItemByIndex(0).entry.isUnionDictEntry());
    }
}
