package cn.calvenex.mdx;

import java.util.ArrayList;

/**
 * An open dictionary: one .mdx file (with the .mdd beside it), or a union group over several.
 * The no-argument constructor gives an empty, invalid dictionary.
 */
public class MdxDictBase {
    // TODO(dict): every body below

    public MdxDictBase() {
    }

    /** Opens the dictionary or group of a library node; an invalid MdxDictBase when it can't. */
    public static MdxDictBase open(DictPref pref) {
        return new MdxDictBase();
    }

    public static boolean isMdxCmd(String text) {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public boolean canRandomAccess() {
        return true;
    }

    public int getEntryCount() {
        return 0;
    }

    public DictPref getDictInfo() {
        return null;
    }

    public void getEntries(DictEntry from, int max, ArrayList<DictEntry> entries) {
    }

    public void readEntry(DictEntry entry) {
    }

    public void getHeadword(DictEntry entry) {
    }

    public void locateEntry(String text, boolean a, boolean b, boolean c, boolean d, DictEntry entry) {
    }

    public String getTitle(int dictId, boolean b) {
        return "";
    }

    public DictPref getViewSetting() {
        return null;
    }

    public void setViewSetting(DictPref pref) {
    }

    public byte[] getDataEntry(int dictId, String name, boolean b) {
        return null;
    }

    public boolean hasDataEntry(String name, boolean b) {
        return false;
    }
}
