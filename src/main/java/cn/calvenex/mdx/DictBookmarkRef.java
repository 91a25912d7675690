package cn.calvenex.mdx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * All list operations are native. Indexes run from 0 to getCount() - 1.
 */
public class DictBookmarkRef {
    private long fInstance;
    private int fType;

    public class BookmarkItem {
        public DictEntry entry;
        public long time;
    }

    public void sort() {
        if(getCount() > 0) {
            ArrayList<BookmarkItem> list = new ArrayList<BookmarkItem>(getCount());
            for(int i=0; i < getCount(); i++) {
                list.add(getItemByIndex(i));
            }
            // Orders by headword, ignoring case. The sorted list stays local to this method.
            Collections.sort(list, new Comparator<BookmarkItem>() {
                @Override
                public int compare(BookmarkItem o1, BookmarkItem o2) {
                    return o1.entry.getHeadword().compareToIgnoreCase(o2.entry.getHeadword());
                }
            });
        }
    }
    public native int getCount();
    public native int find(DictEntry e);
    public native BookmarkItem getItemByIndex(int idx);

    public native void remove(int idx);
    public native void add(DictEntry entry);
    public native void clear();

    public native boolean hasNext();
    public native boolean hasPrev();
    public native BookmarkItem getNext();
    public native BookmarkItem getPrev();
}
