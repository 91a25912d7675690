/*
 * Shows the history list from MdxEngine in the shared selectable list and adds a menu action that
 * copies the checked history entries into the bookmarks. Deletion and action mode come from
 * SelectableListFragment.
 */
package cn.calvenex.fragments;

import android.content.res.Resources;
import android.util.SparseBooleanArray;
import android.view.MenuItem;
import android.widget.Toast;

import cn.calvenex.R;
import cn.calvenex.mdx.DictBookmarkRef;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.widgets.BookmarkAdapter;

public class HistoryListFragment extends SelectableListFragment {

    private BookmarkAdapter adapter = null;

    /**
     * Reads the adapter field directly, so getAdapter() must already have run, as setupListView()
     * does in onCreateView(). Each checked key is a history index whose entry is prepared and then
     * added to the bookmark list.
     */
    private void addSelectedToBookmarks() {
        SparseBooleanArray checkedPos = adapter.getCheckedItems();
        DictBookmarkRef bookmarkList = MdxEngine.getBookmarks();
        DictBookmarkRef historyList = MdxEngine.getHistory();
        for (int pos = 0; pos < checkedPos.size(); pos++) {
            int index = checkedPos.keyAt(pos);
            // Keys stored with a false value are skipped.
            if (checkedPos.valueAt(pos) == true) {
                DictEntry histEntry = historyList.getItemByIndex(index).entry;
                histEntry.prepareForBookmark();
                bookmarkList.add(histEntry);
            }
        }
        Resources res = getResources();
        Toast.makeText(getActivity(), String.format(res.getString(R.string.n_items_added), checkedPos.size()), Toast.LENGTH_LONG).show();
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other item, including the delete actions, is handled by SelectableListFragment.
        if (id == R.id.action_add_selected) {
            addSelectedToBookmarks();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public HistoryListFragment() {
        super();
    }

    @Override
    public BookmarkAdapter getAdapter() {
        // Built on the first call over the history list and reused afterward.
        if(this.adapter == null) {
            this.adapter = new BookmarkAdapter(getActivity(), this.getBookmarkRef(), true);
        }
        return this.adapter;
    }

    @Override
    public DictBookmarkRef getBookmarkRef() {
        return MdxEngine.getHistory();
    }

    @Override
    public int getMenuResId() {
        return R.menu.history_menu;
    }

    @Override
    public int getActionMenuResId() {
        return R.menu.selected_history_menu;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.frag_bookmark;
    }
}
