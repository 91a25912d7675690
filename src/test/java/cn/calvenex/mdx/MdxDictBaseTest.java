/*
 * Exercises MdxDictBase end to end, from library scan to rendered page. Each test starts from a
 * fresh temporary folder holding words.mdx with its words.mdd and a second dictionary, more.mdx.
 * The engine's root directory is pointed there and the folder is rescanned, then dictionaries are
 * opened by the ids the scan assigned. Pages come through MdxUrl.loadUrl, so the checks cover
 * redirects, style sheet expansion, mdd resources and sounds, union groups, view settings,
 * commands and failure codes. The helpers chain: pref finds a file among the children of pref 1,
 * open turns that into a dictionary, and load asserts the return code of a URL load.
 */
package cn.calvenex.mdx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dictionaries opened through the library as the app does: their folder scanned, then opened by id. */
@RunWith(RobolectricTestRunner.class)
public class MdxDictBaseTest {
    /**
     * Stored under \img\a.png in words.mdd and expected back unchanged through both resource URL
     * forms in resourceAndSoundFromTheMdd.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /**
     * A new folder per test, so a file written in one test, such as locked.mdx, never enters
     * another test's library.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File words;

    @Before
    public void library() throws IOException {
        // The style sheet is read in groups of three lines (number, opening, closing), so
        // `1`apple`2` in the first record becomes <b>apple</b><i>…</i> as the page check shows.
        // The nine records sort as apple, apple, banana, cherry, date, fruit, pear, plum, 汉语,
        // which is where entry numbers 2 and 3 below come from.
        MdxWriter w = new MdxWriter().title("Words").description("About <i>words</i>").styleSheet("1\n<b>\n</b>\n2\n<i>\n</i>")
                .add("apple", "`1`apple`2` a fruit <img src=\"img/a.png\"> <a href=\"entry://pear\">pear</a>")
                .add("apple", "second apple record").add("fruit", "@@@LINK=apple").add("汉语", "中文 汉语");
        for (String word : new String[]{"banana", "cherry", "date", "pear", "plum"}) {
            w.add(word, "a " + word);
        }
        words = w.writeMdx(new File(tmp.getRoot(), "words.mdx"));
        new MdxWriter().add("\\img\\a.png", PNG).add("\\hello.spx", MdxWriter.speexTone(0.1)).writeMdd(new File(tmp.getRoot(), "words.mdd"));
        // Shares the headword apple with words.mdx, which gives the union entry its second
        // sibling.
        new MdxWriter().title("More").add("apple", "other apple").add("kiwi", "a kiwi").writeMdx(new File(tmp.getRoot(), "more.mdx"));
        // The root directory has to be set before initLibrary, since the scan reads it.
        MdxEngine.getSettings().setDictRootDir(tmp.getRoot().getAbsolutePath());
        MdxEngine.initLibrary();
    }

    /**
     * Pref 1 lists every scanned dictionary by absolute path; if no child matches, the result is
     * null and open fails with a NullPointerException.
     */
    private DictPref pref(File file) {
        DictPref dicts = MdxEngine.getLibMgr().getDictPref(1);
        for (int i = 0; i < dicts.getChildCount(); i++) {
            if (dicts.getChildPref(i).getDictName().equals(file.getAbsolutePath())) {
                return dicts.getChildPref(i);
            }
        }
        return null;
    }

    private MdxDictBase open(File file) {
        return MdxEngine.openDict(pref(file).getDictId());
    }

    /**
     * Codes the tests rely on: 0 for a loaded page or resource, 1 for something missing from the
     * dictionary, -1 for a refused load (encrypted dictionary, foreign scheme).
     */
    private MdxUrl.LoadUrlDataResult load(MdxDictBase dict, String url, int expected) {
        MdxUrl.LoadUrlDataResult result = new MdxUrl.LoadUrlDataResult();
        assertEquals(expected, MdxUrl.loadUrl(url, dict, null, false, false, result));
        return result;
    }

    @Test
    public void openAndCount() {
        MdxDictBase dict = open(words);
        assertTrue(dict.isValid());
        assertTrue(dict.canRandomAccess());
        // Nine, because the two apple records count as separate entries.
        assertEquals(9, dict.getEntryCount());
        assertEquals("Words", dict.getTitle(dict.getDictInfo().getDictId(), false));
        // Only the entry number is given; readEntry fills in the headword at position 2, which is
        // banana after the two apples.
        DictEntry entry = new DictEntry(2, "", dict.getDictInfo().getDictId());
        dict.readEntry(entry);
        assertEquals("banana", entry.getHeadword());
    }

    @Test
    public void locateFindsTheNearestEntry() {
        MdxDictBase dict = open(words);
        DictEntry entry = new DictEntry();
        // Cherry at index 3 is the first headword not below "Ch" when case is ignored.
        dict.locateEntry("Ch", true, true, true, false, entry);
        assertEquals("cherry", entry.getHeadword());
        assertEquals(3, entry.getEntryNo());
        entry = new DictEntry();
        // 龥 sorts after every headword, including 汉语, and the expected result is an invalid entry
        // rather than the last one.
        dict.locateEntry("龥", true, true, true, false, entry);
        assertFalse(entry.isValid());
    }

    @Test
    public void entryPageFollowsRedirectAndAppliesStyleSheet() {
        MdxDictBase dict = open(words);
        int id = dict.getDictInfo().getDictId();
        // Entry number -1 means lookup by headword; fruit's record is @@@LINK=apple, so the page
        // comes back as apple with both apple records.
        MdxUrl.LoadUrlDataResult page = load(dict, MdxUrl.makeMdxEntryUrl(new DictEntry(-1, "fruit", id), "", true, false), 0);
        assertEquals("apple", page.entry.getHeadword());
        assertEquals("text/html", page.mimeType);
        assertTrue(page.body, page.body.contains("<b>apple</b><i> a fruit <img src=\"img/a.png\"> <a href=\"entry://pear\">pear</a></i>"));
        assertTrue(page.body.contains("second apple record"));
        assertTrue(page.body.contains("<base href=\"mdx://calvenex.cn/" + id + "/\">"));
        MdxUrl.MdxUrlParseResult link = new MdxUrl.MdxUrlParseResult();
        assertEquals(0, MdxUrl.parseUrl(dict, "entry://pear#top", link));
        assertEquals("pear", link.entry.getHeadword());
        assertEquals("top", link.fragment);
        assertTrue(load(dict, "entry://pear", 0).body.contains("a pear"));
    }

    @Test
    public void resourceAndSoundFromTheMdd() {
        MdxDictBase dict = open(words);
        // The path after the id maps onto the mdd key \img\a.png.
        MdxUrl.LoadUrlDataResult image = load(dict, "mdx://calvenex.cn/" + dict.getDictInfo().getDictId() + "/img/a.png", 0);
        assertArrayEquals(PNG, image.data);
        assertEquals("image/png", image.mimeType);
        // The same bytes come back with the id segment left out and a query string added.
        assertArrayEquals(PNG, load(dict, "mdx://calvenex.cn/img/a.png?v=1", 0).data);
        assertTrue(dict.hasDataEntry("\\hello.spx", true));
        byte[] sound = dict.getDataEntry(dict.getDictInfo().getDictId(), "\\hello.spx", true);
        assertEquals("Ogg", new String(sound, 0, 3));
        assertArrayEquals(sound, load(dict, "sound://hello.spx", 0).data);
        assertEquals("RIFF", new String(MdxUtils.decodeSpeex(sound, true), 0, 4));
    }

    @Test
    public void encryptedDictionaryIsRefused() throws IOException {
        // Written after the @Before scan, so initLibrary has to run again before pref can find it.
        File locked = new MdxWriter().encrypted(1).add("apple", "locked").writeMdx(tmp.newFile("locked.mdx"));
        MdxEngine.initLibrary();
        MdxDictBase dict = open(locked);
        assertFalse(dict.isValid());
        load(dict, "entry://apple", -1);
    }

    @Test
    public void unionEntryHasASiblingPerDictionary() {
        // Opening pref 1 itself gives a union over words and more, which has no random access.
        MdxDictBase union = MdxEngine.openDict(1);
        assertTrue(union.isValid());
        assertFalse(union.canRandomAccess());
        // "Apple" matches the lowercase headword in both dictionaries, hence two siblings.
        DictEntry entry = MdxUtils.CalcFinalEntryInDict(union, false, new DictEntry(-1, "Apple", 1));
        assertEquals(2, entry.getSiblingCount());
        // With an expand count of 1, only one of the two <details> blocks is open: split yields 3
        // pieces for two occurrences and 2 pieces for one.
        MdxEngine.getEngine().setPrefDefaultExpandCount(1);
        MdxEngine.getEngine().setPrefAutoResizeImage(true);
        MdxUrl.LoadUrlDataResult page = load(union, MdxUrl.makeMdxEntryUrl(entry, "", true, false), 0);
        assertTrue(page.body.contains("<summary>Words</summary>") && page.body.contains("<summary>More</summary>"));
        assertEquals(3, page.body.split("<details").length);
        assertEquals(2, page.body.split("<details open").length);
        assertTrue(page.body.contains("img{max-width:100%;height:auto}"));
        assertTrue(page.body.contains("second apple record") && page.body.contains("other apple"));
        // Sibling order is not asserted, so the sibling whose dict id is not words' is taken.
        DictEntry more = page.entry.getSiblingAt(0).getDictId() == pref(words).getDictId() ? page.entry.getSiblingAt(1) : page.entry.getSiblingAt(0);
        // A single sibling's URL renders only that dictionary's record, so the text between the
        // body tags must be exactly "other apple".
        assertEquals("other apple", load(union, MdxUrl.makeMdxEntryUrl(more, "", true, false), 0).body.replaceAll(".*<body>|</body>.*", ""));
        ArrayList<DictEntry> list = new ArrayList<DictEntry>();
        // Listing starts at the union entry; banana exists only in words and so has one sibling.
        union.getEntries(entry, 3, list);
        assertEquals("apple banana cherry", list.get(0).getHeadword() + " " + list.get(1).getHeadword() + " " + list.get(2).getHeadword());
        assertEquals(2, list.get(0).getSiblingCount());
        assertEquals(1, list.get(1).getSiblingCount());
    }

    @Test
    public void viewSettingsCommandPageAndErrors() throws IOException {
        MdxDictBase dict = open(words);
        int id = dict.getDictInfo().getDictId();
        // Zoom level 4 renders as font-size:140%; conversion mode 2 shows 汉语 as 漢語 in the page
        // while 中文 is unchanged.
        dict.getViewSetting().setZoomLevel(4);
        dict.getViewSetting().setChnConversion(2);
        String page = load(dict, MdxUrl.makeMdxEntryUrl(new DictEntry(-1, "汉语", id), "", true, false), 0).body;
        assertTrue(page, page.contains("font-size:140%") && page.contains("中文 漢語"));
        // Smart lookup lets the traditional form find the simplified headword.
        MdxEngine.getEngine().setPrefSmartChnLookup(true);
        assertEquals("汉语", MdxUtils.CalcFinalEntryInDict(dict, false, new DictEntry(-1, "漢語", id)).getHeadword());

        // The leading space and the capital letter are both accepted.
        assertTrue(MdxDictBase.isMdxCmd(" :About"));
        // Entry number -2 with ":about" requests the command page, built from Title and
        // Description.
        page = load(dict, MdxUrl.makeMdxEntryUrl(new DictEntry(-2, ":about", id), "", true, false), 0).body;
        assertTrue(page.contains("<h3>Words</h3>About <i>words</i>"));

        MdxUrl.LoadUrlDataResult missing = load(dict, "entry://nothing", 1);
        assertEquals("", missing.body);
        load(dict, "mdx://calvenex.cn/" + id + "/img/none.png", 1);
        load(dict, "http://example.org/", -1);

        // No rescan happens before reopening, so pref still points at the damaged file; losing 10
        // bytes, and then the whole file, both yield an invalid dictionary.
        RandomAccessFile cut = new RandomAccessFile(words, "rw");
        cut.setLength(cut.length() - 10);
        cut.close();
        assertFalse(open(words).isValid());
        assertTrue(words.delete());
        assertFalse(open(words).isValid());
        assertFalse(new MdxDictBase().isValid());
    }
}
