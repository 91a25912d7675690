/*
 * Feeds a fast-scroll RecyclerView with the headwords of one dictionary, in one of two modes
 * chosen by the dictionary. A random-access dictionary is read row by row on demand, with as many
 * rows as it reports entries. Otherwise rows come from a list that loadSiblings fills around a
 * given entry. With no valid dictionary, or an empty list, a single placeholder row shows the
 * empty or loading text. setDictionary must come first, since every lookup checks it, and
 * setSelectedEntry marks one row by its entry number.
 */
package cn.calvenex.widgets;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.calvenex.R;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.MdxDictBase;

import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.ArrayList;

public class DictEntryAdapter extends SelectableRecyclerAdapter<DictEntryAdapter.EntryViewHolder>
    implements FastScrollRecyclerView.SectionedAdapter {
    private MdxDictBase dictionary = null;

    /**
     * Id of the current dictionary, stamped on each entry built in random-access mode; -1 while no
     * valid dictionary is set.
     */
    private int dictId = -1;
    private String loadingText = null;
    private String emptyText = null;
    /**
     * Rows of the list mode; always left empty for a random-access dictionary.
     */
    private ArrayList<DictEntry> entries = new ArrayList<>();
    private DictEntry selectedEntry = null;

    public DictEntryAdapter() {
        super(R.layout.mdx_resource_list_item);

        setViewHolderFactory(new ViewHolderFactory<EntryViewHolder>() {
            @Override
            public EntryViewHolder create(View itemView) {
                return new EntryViewHolder(itemView);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        // A row id is its position, so an id follows the row's place and not the entry shown
        // there.
        return position;
    }

    @Override
    @NonNull
    public String getSectionName(int position) {
        // The fast-scroll bubble shows the first UTF-16 char of the headword, e.g. "apple" gives
        // "a"; the placeholder row or an empty headword gives "".
        DictEntry dictEntry = getEntry(position);
        String itemText = "";
        if (dictEntry != null && !TextUtils.isEmpty(dictEntry.getHeadword())) {
            itemText = dictEntry.getHeadword().substring(0, 1);
        }
        return itemText;
    }

    public class EntryViewHolder extends SelectableRecyclerAdapter.BaseViewHolder {
        public EntryViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(int position) {
            DictEntry dictEntry = getEntry(position);
            TextView textView = itemView.findViewById(R.id.mdx_resource_item_name);
            TextView siblingCountView = itemView.findViewById(R.id.mdx_resource_item_extra);
            // Entries are compared by entry number and not by object, since random-access mode
            // builds a fresh DictEntry on every bind.
            itemView.setSelected(dictEntry != null && selectedEntry != null && dictEntry.getEntryNo() == selectedEntry.getEntryNo());
            if (dictEntry != null) {
                textView.setText(dictEntry.getHeadword());
                int count = dictEntry.getSiblingCount();
                if (count != 0) {
                    siblingCountView.setText("(" + count + ")");
                } else {
                    siblingCountView.setText("");
                }
            } else {
                // A null entry is the placeholder row: a valid dictionary means nothing was found,
                // otherwise the dictionary is still loading.
                if (dictionary != null && dictionary.isValid()) {
                    textView.setText(emptyText);
                } else {
                    textView.setText(loadingText);
                }
                siblingCountView.setText("");
            }
        }
    }

    @Override
    public int getItemCount() {
        // A random-access dictionary reports its count as is, zero included, so it gets no
        // placeholder; every other case with no rows counts 1 for the placeholder.
        if (dictionary != null && dictionary.isValid()) {
            if (dictionary.canRandomAccess()) {
                return dictionary.getEntryCount();
            } else if (entries.size() > 0){
                return entries.size();
            }
        }
        return 1;
    }

    public DictEntry getEntry(int position) {
        if (dictionary != null && dictionary.isValid()) {
            if (dictionary.canRandomAccess()) {
                // A new entry holding only the position and dictId is filled by readEntry on each
                // call, so nothing is kept between binds.
                DictEntry dictEntry = new DictEntry(position, "", dictId);
                dictionary.readEntry(dictEntry);
                dictEntry.refresh();
                return dictEntry;
            }
            else if (position < entries.size()) {
                return entries.get(position);
            }
        }
        return null;
    }

    public void loadSiblings(DictEntry dictEntry) {
        // Clearing first means a null or invalid entry leaves the list empty, which shows the
        // placeholder.
        entries.clear();
        if (dictEntry != null && dictEntry.isValid()) {
            if (dictionary != null && dictionary.isValid() && !dictionary.canRandomAccess()) {
                dictionary.getEntries(dictEntry, 30, entries);
            }
        }
        // Only list mode depends on entries, so a random-access dictionary needs no refresh here.
        if (dictionary != null && dictionary.isValid() && !dictionary.canRandomAccess()) {
            notifyDataSetChanged();
        }
    }

    public void setDictionary(MdxDictBase dictionary) {
        this.dictionary = dictionary;
        if (dictionary != null && dictionary.isValid()) {
            dictId = dictionary.getDictInfo().getDictId();
        } else {
            dictId = -1;
        }
        // Drops rows left from the previous dictionary before the full refresh below.
        loadSiblings(null);
        notifyDataSetChanged();
    }

    /**
     * The row of this entry is shown selected.
     */
    public void setSelectedEntry(DictEntry entry) {
        selectedEntry = entry;
        notifyDataSetChanged();
    }

    /**
     * Takes effect at the next bind, since nothing here requests a refresh.
     */
    public void setPlaceholderTexts(String emptyText, String loadingText) {
        this.loadingText = loadingText;
        this.emptyText = emptyText;
    }
}
