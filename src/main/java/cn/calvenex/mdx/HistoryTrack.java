/*
 * Keeps a stack of navigation records: addRecord pushes one, and popRecord takes back the newest,
 * or null when none is left. Each TrackRec holds copies of the from and to entries, their scroll
 * positions and the query, and the short methods are other names for these.
 */
package cn.calvenex.mdx;

import java.util.ArrayList;

public class HistoryTrack {
    private ArrayList<TrackRec> records = new ArrayList<TrackRec>();

    public void clear() {
        records.clear();
    }

    public void push(DictEntry from, DictEntry to, int fromPos, int toPos, String query) { addRecord(from, to, fromPos, toPos, query); }
    public TrackRec pop() { return popRecord(); }
    public boolean canGoBack() { return hasRecords(); }

    public boolean hasRecords() {
        return records.size() > 0;
    }

    public void addRecord(DictEntry from, DictEntry to, int fromPos, int toPos, String query) {
        records.add(new TrackRec(from, to, fromPos, toPos, query));
    }

    public TrackRec popRecord() {
        TrackRec rec = null;
        if(records.size() > 0) {
            // Removes the last record, so records come back newest first.
            rec = records.remove(records.size()-1);
        }
        return rec;
    }

    public class TrackRec {
        private DictEntry fromEntry;   // track rec 需要fromEntry和toEntry
        private DictEntry toEntry;
        private int fromPos;
        private int toPos;
        private String query = null;

        public TrackRec(DictEntry from, DictEntry to, int fromPos, int toPos, String query) {
            // Both entries are built anew from the arguments.
            this.fromEntry = new DictEntry(from);
            this.toEntry = new DictEntry(to);
            this.fromPos = fromPos;
            this.toPos = toPos;
            this.query = query;
        }

        public String getQuery() {
            return this.query;
        }

        public DictEntry getEntry() { return getFromEntry(); }
        public DictEntry getLinkedEntry() { return getToEntry(); }
        /**
         * The vertical position is the one saved for the from entry; getScrollX always reports 0.
         */
        public int getScrollY() { return getFromPos(); }
        public int getScrollX() { return 0; }
        public String getState() { return getQuery(); }

        public DictEntry getFromEntry() {
            return fromEntry;
        }

        public int getFromPos() {
            return fromPos;
        }

        public int getToPos() {
            return toPos;
        }

        public DictEntry getToEntry() {
            return toEntry;
        }
    }
}
