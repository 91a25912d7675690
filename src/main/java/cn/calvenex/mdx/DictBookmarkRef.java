/*
 * Keeps the entries in memory and mirrors them to a JSON array in the file, where each object
 * holds entryNo, headword, dictId and time. The file is read once in the constructor and rewritten
 * whole after every add, remove and clear. fInstance is the history cursor: add puts it on the
 * newest item, remove pulls it back inside the list, and getNext and getPrev step it without
 * leaving the range.
 */
package cn.calvenex.mdx;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import cn.calvenex.utils.FileUtils;

/**
 * A list of entries saved in a file: the history (fType 1, with a cursor for back and next) or
 * the bookmarks (fType 0). Indexes run from 0 to getCount() - 1.
 */
public class DictBookmarkRef {
    /**
     * Index of the current item, or -1 when the list is empty; it is cast to int when used as an
     * index.
     */
    private long fInstance;
    private int fType;
    private final File file;
    private final ArrayList<BookmarkItem> items = new ArrayList<BookmarkItem>();

    public class BookmarkItem {
        public DictEntry entry;
        public long time;
    }

    /**
     * A missing or unreadable file leaves the list empty.
     */
    DictBookmarkRef(File file, boolean history) {
        this.file = file;
        fType = history ? 1 : 0;
        StringBuilder sb = new StringBuilder();
        if (file.isFile() && FileUtils.readFileText(file.getPath(), sb)) {
            JSONArray list = JSON.parseArray(sb.toString());
            for (int i = 0; i < list.size(); i++) {
                JSONObject o = list.getJSONObject(i);
                items.add(newItem(new DictEntry(o.getIntValue("entryNo"), o.getString("headword"), o.getIntValue("dictId")), o.getLongValue("time")));
            }
        }
        // The cursor starts on the last, newest item, or at -1 for an empty list.
        fInstance = items.size() - 1;
    }

    private BookmarkItem newItem(DictEntry entry, long time) {
        BookmarkItem item = new BookmarkItem();
        item.entry = entry;
        item.time = time;
        return item;
    }

    /**
     * Uses the same four key names the constructor reads and writes the text as UTF8.
     */
    private void save() {
        JSONArray list = new JSONArray();
        for (BookmarkItem item : items) {
            JSONObject o = new JSONObject();
            o.put("entryNo", item.entry.getEntryNo());
            o.put("headword", item.entry.getHeadword());
            o.put("dictId", item.entry.getDictId());
            o.put("time", item.time);
            list.add(o);
        }
        FileUtils.writeStringToFile(file.getPath(), list.toJSONString(), "UTF8");
    }

    public void sort() {
        if(getCount() > 0) {
            ArrayList<BookmarkItem> list = new ArrayList<BookmarkItem>(getCount());
            for(int i=0; i < getCount(); i++) {
                list.add(getItemByIndex(i));
            }
            Collections.sort(list, new Comparator<BookmarkItem>() {
                @Override
                public int compare(BookmarkItem o1, BookmarkItem o2) {
                    return o1.entry.getHeadword().compareToIgnoreCase(o2.entry.getHeadword());
                }
            });
        }
    }
    public int getCount() {
        return items.size();
    }

    /** The index of the item with the entry's dictionary, number and headword; -1 when absent. */
    public int find(DictEntry e) {
        for (int i = 0; i < items.size(); i++) {
            DictEntry d = items.get(i).entry;
            // The first match wins, and the headword is compared case-sensitively.
            if (d.getDictId() == e.getDictId() && d.getEntryNo() == e.getEntryNo() && d.getHeadword().equals(e.getHeadword())) return i;
        }
        return -1;
    }

    public BookmarkItem getItemByIndex(int idx) {
        return items.get(idx);
    }

    public void remove(int idx) {
        items.remove(idx);
        // Only a cursor past the new end moves. With three items and the cursor on 2, removing any
        // item leaves it on 1; removing item 0 with the cursor on 1 leaves it on 1, which is now
        // the item that was at 2.
        if (fInstance >= items.size()) fInstance = items.size() - 1;
        save();
    }

    /**
     * An entry already listed moves to the end; the history cursor goes to it.
     */
    public void add(DictEntry entry) {
        // For example, [a, b, c] followed by add(a) gives [b, c, a] with the cursor on 2.
        int idx = find(entry);
        if (idx >= 0) items.remove(idx);
        // Stores a new DictEntry built from the argument, stamped with the current time in
        // milliseconds.
        items.add(newItem(new DictEntry(entry), System.currentTimeMillis()));
        fInstance = items.size() - 1;
        save();
    }

    public void clear() {
        items.clear();
        fInstance = -1;
        save();
    }

    public boolean hasNext() {
        // For an empty list the cursor -1 is not below -1, so this is false.
        return fInstance < items.size() - 1;
    }

    public boolean hasPrev() {
        return fInstance > 0;
    }

    /** Moves the cursor on; at the end it stays (an empty item when the list is empty). */
    public BookmarkItem getNext() {
        if (hasNext()) fInstance++;
        return fInstance >= 0 ? items.get((int) fInstance) : newItem(new DictEntry(), 0);
    }

    /**
     * At the first item the cursor stays there; an empty list returns a blank item with time 0.
     */
    public BookmarkItem getPrev() {
        if (hasPrev()) fInstance--;
        return fInstance >= 0 ? items.get((int) fInstance) : newItem(new DictEntry(), 0);
    }
}
