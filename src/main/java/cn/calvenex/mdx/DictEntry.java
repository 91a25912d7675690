package cn.calvenex.mdx;

import java.util.ArrayList;

/**
 * One entry of a dictionary: its number, headword and dictionary id. Entry -2 is a command page.
 * An entry of a union group holds one sibling per member dictionary that has the headword.
 */
public class DictEntry {
    private int entryNo = -1;
    private String headword = "";
    private int dictId = -1;
    private ArrayList<DictEntry> siblings = new ArrayList<DictEntry>();

    public DictEntry() {
    }

    public DictEntry(DictEntry other) {
        if (other != null) {
            entryNo = other.entryNo;
            headword = other.headword;
            dictId = other.dictId;
            siblings = new ArrayList<DictEntry>(other.siblings);
        }
    }

    public DictEntry(int entryNo, String headword, int dictId) {
        this.entryNo = entryNo;
        this.headword = headword != null ? headword : "";
        this.dictId = dictId;
    }

    public int getEntryNo() {
        return entryNo;
    }

    public void setEntryNo(int entryNo) {
        this.entryNo = entryNo;
    }

    public String getHeadword() {
        return headword;
    }

    public void setHeadword(String headword) {
        this.headword = headword != null ? headword : "";
    }

    public int getDictId() {
        return dictId;
    }

    public void setDictId(int dictId) {
        this.dictId = dictId;
    }

    public boolean isValid() {
        return entryNo >= 0;
    }

    public boolean isSysCmd() {
        return entryNo == -2;
    }

    public boolean isUnionDictEntry() {
        return !siblings.isEmpty();
    }

    public int getSiblingCount() {
        return siblings.size();
    }

    public DictEntry getSiblingAt(int index) {
        return index >= 0 && index < siblings.size() ? siblings.get(index) : null;
    }

    void addSibling(DictEntry entry) {
        siblings.add(entry);
    }

    // The fields are all held here: init and refresh have nothing to bring in from the engine.
    public void init() {
    }

    /** A linked entry as the trail keeps it: its headword trimmed. */
    public void normalize() {
        headword = headword.trim();
    }

    public void refresh() {
    }

    /** A bookmark keeps the headword and dictionary: a union entry's siblings are found again when it opens. */
    public void prepareForBookmark() {
        normalize();
        siblings.clear();
    }
}
