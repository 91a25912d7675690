/*
 * Checks that the library, per-dictionary view settings, engine preferences, history and bookmarks
 * survive an engine rebuild. Each test changes state, calls MdxEngine.setup(app) to rebuild the
 * engine from the application, and reads the state back. Dictionaries are written with MdxWriter
 * into files/dicts of the Robolectric application, whose path setUp hands to the engine before any
 * scan.
 */
package cn.calvenex.mdx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MdxEngineTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getFilesDir(), "dicts");
        // Creating sub gives the scan a nested folder and lets makeDict write into it.
        new File(dir, "sub").mkdirs();
        MdxEngine.getSettings().setDictRootDir(dir.getPath());
    }

    private File makeDict(String name) throws Exception {
        // The name may include the sub folder; each record names its file, so pages from different
        // dictionaries can be told apart.
        return new MdxWriter().title(name).add("apple", "<b>apple in " + name + "</b>").add("pear", "pear in " + name).writeMdx(new File(dir, name));
    }

    @Test
    public void folderScanFillsTheLibraryAndGroups() throws Exception {
        File a = makeDict("a.mdx");
        File b = makeDict("sub/b.MDX");
        // The uppercase .MDX extension is still picked up and notes.txt is ignored, hence a count
        // of 2.
        new File(dir, "notes.txt").createNewFile();
        MdxEngine.initLibrary();
        DictPref dicts = MdxEngine.getLibMgr().getDictPref(1);
        assertEquals(2, dicts.getChildCount());
        // The scan's child order is not assumed, so b's id is found by path.
        int idB = dicts.getChildPref(0).getDictName().equals(b.getPath()) ? dicts.getChildPref(0).getDictId() : dicts.getChildPref(1).getDictId();
        assertEquals(b.getPath(), MdxEngine.getLibMgr().getDictPref(idB).getDictName());

        // a new group, as the library screen makes it, holds every dictionary, disabled
        DictPref group = MdxEngine.getLibMgr().newDictPref();
        group.setDictGroup(true);
        group.setUnionGroup(true);
        MdxEngine.getLibMgr().getRootDictPref().addChildPref(group);
        // The merge fills the group with the library's dictionaries, all disabled, so the group is
        // not viewable until one member is enabled.
        MdxEngine.mergeDictListWithUpdate("", group, dicts, false, MdxEngine.getLibMgr(), false);
        assertEquals(2, group.getChildCount());
        assertFalse(group.isViewable());
        DictPref member = group.findChildInfo(idB);
        // updateChildPref stores the change; sortChildDictOrderByStatus then puts enabled members
        // first, moving b to 0.
        member.setDisabled(false);
        group.updateChildPref(member);
        group.sortChildDictOrderByStatus();
        assertEquals(idB, group.getChildPref(0).getDictId());
        assertTrue(group.isViewable());
        assertTrue(group.moveChildToPos(idB, 1));
        // Moving to the position it already holds returns false.
        assertFalse(group.moveChildToPos(idB, 1));
        // Writes the library so that setup below reloads this state.
        MdxEngine.commitLibraryChanges();

        // the library outlives a restart
        MdxEngine.setup(app);
        group = MdxEngine.getLibMgr().getDictPref(group.getDictId());
        assertEquals(2, group.getChildCount());
        assertFalse(group.findChildInfo(idB).isDisabled());
        // After b moved to 1, a sits at 0 and is still disabled.
        assertTrue(group.getChildPref(0).isDisabled());

        // with both members in, the group opens as a union: one entry, a sibling per dictionary
        group.getChildPref(0).setDisabled(false);
        MdxDictBase union = MdxEngine.openDict(group.getDictId());
        assertFalse(union.canRandomAccess());
        DictEntry entry = MdxUtils.CalcFinalEntryInDict(union, false, new DictEntry(-1, "apple", group.getDictId()));
        assertEquals(2, entry.getSiblingCount());

        // a file gone leaves root 1 and the group
        b.delete();
        MdxEngine.initLibrary();
        assertEquals(1, MdxEngine.getLibMgr().getDictPref(1).getChildCount());
        assertEquals(1, group.getChildCount());
        assertNull(MdxEngine.getLibMgr().getDictPref(idB));
        assertEquals(a.getPath(), MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictName());
    }

    @Test
    public void viewSettingAndEngineOptionsReachThePage() throws Exception {
        makeDict("a.mdx");
        MdxEngine.initLibrary();
        int id = MdxEngine.getLibMgr().getDictPref(1).getChildPref(0).getDictId();
        MdxDictBase dict = MdxEngine.openDict(id);
        DictPref pref = dict.getViewSetting();
        pref.setZoomLevel(7);
        pref.setChnConversion(1);
        dict.setViewSetting(pref);
        MdxEngine.saveViewSetting(dict);
        // Written through getInstance() here and through getSettings() below; the test expects
        // both to reach the setting read at page build time.
        MdxEngine.getInstance().getPreferences().edit().putBoolean(MdxEngineSetting.PREF_KEY_AUTO_RESIZE_IMAGE, true).commit();

        MdxEngine.setup(app);
        dict = MdxEngine.openDict(id);
        // Zoom level 7 renders as font-size:200%.
        assertEquals(7, dict.getViewSetting().zoomLevel());
        assertEquals(1, dict.getViewSetting().getChnConversion());
        assertTrue(page(dict, id).contains("font-size:200%"));
        assertTrue(page(dict, id).contains("img{max-width:100%"));
        MdxEngine.getSettings().getPreferences().edit().putBoolean(MdxEngineSetting.PREF_KEY_AUTO_RESIZE_IMAGE, false).commit();
        // Turning the option off takes effect on the next page with no setup call.
        assertFalse(page(dict, id).contains("img{max-width:100%"));
    }

    /**
     * The return code is ignored; a failed load shows up as a missing body.
     */
    private String page(MdxDictBase dict, int id) {
        MdxUrl.LoadUrlDataResult result = new MdxUrl.LoadUrlDataResult();
        MdxUrl.loadUrl(MdxUrl.makeMdxEntryUrl(new DictEntry(-1, "apple", id), "", true, false), dict, null, false, false, result);
        return result.body;
    }

    @Test
    public void historyAndBookmarksSurviveANewEngine() {
        DictBookmarkRef history = MdxEngine.getHistory();
        history.add(new DictEntry(3, "apple", 2));
        history.add(new DictEntry(5, "berry", 2));
        // Re-adding apple does not make a third item: history then holds berry then apple, with
        // the position on the last.
        history.add(new DictEntry(3, "apple", 2));
        MdxEngine.getBookmarks().add(new DictEntry(7, "cherry", 3));

        MdxEngine.setup(app);
        history = MdxEngine.getHistory();
        assertEquals(2, history.getCount());
        assertEquals("apple", history.getItemByIndex(1).entry.getHeadword());
        assertTrue(history.hasPrev());
        assertFalse(history.hasNext());
        assertEquals("berry", history.getPrev().entry.getHeadword());
        assertFalse(history.hasPrev());
        assertEquals("apple", history.getNext().entry.getHeadword());
        assertEquals(0, MdxEngine.getBookmarks().find(new DictEntry(7, "cherry", 3)));
        // Same number and headword but dict id 4 is not found, so the dict id takes part in the
        // match.
        assertEquals(-1, MdxEngine.getBookmarks().find(new DictEntry(7, "cherry", 4)));
        // Removal is persisted too, so the rebuilt engine has no bookmarks.
        MdxEngine.getBookmarks().remove(0);
        MdxEngine.setup(app);
        assertEquals(0, MdxEngine.getBookmarks().getCount());
    }
}
