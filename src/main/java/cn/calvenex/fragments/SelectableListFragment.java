/*
 * Abstract list fragment that shows a DictBookmarkRef through a BookmarkAdapter; subclasses supply
 * the source, adapter, menus and layout. Checking items in the adapter calls onItemChecked(),
 * which opens one support action mode while any item is checked, titles it with the count and
 * finishes it when none remain. Action mode item clicks go through onOptionsItemSelected(), so the
 * toolbar and the action mode share the delete-selected and delete-all handlers. Tapping a row
 * closes the action mode and hands its entry to the selection listener, if one is set.
 */
package cn.calvenex.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.mdx.DictBookmarkRef;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.utils.ActionModeCallback;
import cn.calvenex.widgets.BookmarkAdapter;
import cn.calvenex.widgets.CheckableAdapter;

public abstract class SelectableListFragment extends BaseActionModeFragment implements AdapterView.OnItemClickListener, CheckableAdapter.ItemCheckListener {
    public interface OnEntryClickListener {
        /**
         * Called from onItemClick() with finishSearching always false.
         */
        void onEntryClicked(DictEntry entry, boolean finishSearching);
    }

    private OnEntryClickListener selectionListener = null;

    abstract public BookmarkAdapter getAdapter();

    abstract public DictBookmarkRef getBookmarkRef();

    abstract public int getMenuResId();

    abstract public int getActionMenuResId();

    abstract public int getLayoutResId();

    private void deleteSelected() {

        SparseBooleanArray checkedPos = this.getAdapter().getCheckedItems();
        DictBookmarkRef bookmarks = this.getBookmarkRef();
        // Walks keys from highest to lowest so that a removal does not shift indices still to be
        // removed. With 2 and 5 checked, 5 goes first; going upward, removing 2 would move the old
        // entry 5 to index 4.
        for (int i = checkedPos.size() - 1; i >= 0; i--) {
            int index = checkedPos.keyAt(i);
            if (checkedPos.valueAt(i)) {
                bookmarks.remove(index);
            }
        }
        Resources res = getResources();
        Toast.makeText(getActivity(), String.format(res.getString(R.string.n_items_deleted), checkedPos.size()), Toast.LENGTH_LONG).show();
        getAdapter().notifyDataSetChanged();
    }

    public void setSelectionListener(OnEntryClickListener listener) {
        selectionListener = listener;
    }

    protected void setupListView(ListView listView) {
        // Registers this fragment so adapter check changes reach onItemChecked().
        this.getAdapter().setCheckListener(this);
        listView.setAdapter(this.getAdapter());
    }

    // CheckableAdapter.ItemCheckListener
    @Override
    public void onItemChecked(int position, boolean checked) {
        int selCount = this.getAdapter().getCheckedCount();

        if (selCount > 0) {
            // The mode is started only once, and later checks only update the title. For example,
            // 3 checked items give the n_items_selected text formatted with 3.
            if (this.actionMode == null) {
                Resources res = this.getResources();
                ActionModeCallback.ActionModeListener modeListener = new ActionModeCallback.ActionModeListener() {
                    @Override
                    public void onActionModeDestroyed(ActionMode mode) {
                        SelectableListFragment.this.getAdapter().notifyDataSetChanged();
                        actionMode = null;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return SelectableListFragment.this.onOptionsItemSelected(item);
                    }
                };

                ActionModeCallback cb = new ActionModeCallback(res, this.getActionMenuResId(), modeListener);
                AppCompatActivity activity = (AppCompatActivity) getActivity();
                this.actionMode = activity.startSupportActionMode(cb);
            }

            this.actionMode.setTitle(String.format(getResources().getString(R.string.n_items_selected), selCount));
        } else {
            // At zero checked items the mode is finished, and its destroy callback clears the
            // field.
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflating before calling super lets the base class tint these items.
        inflater.inflate(getMenuResId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ViewGroup rootView = (ViewGroup) inflater.inflate(getLayoutResId(), container, false);

        // The layout must contain a ListView with the id android.R.id.list.
        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        listView.setOnItemClickListener(this);
        setupListView(listView);
        // A menu id of 0 means the fragment adds no options menu.
        if(getMenuResId() != 0)
        {
            this.setHasOptionsMenu(true);
        }

        return rootView;
    }

    @Override
    public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int position, long id) {
        // Out-of-range positions are ignored. The entry is then looked up by the row id the
        // adapter reports, not by position.
        if (position < 0 || position >= this.getBookmarkRef().getCount()) return;

        if( selectionListener != null ) {
            DictEntry entry = this.getBookmarkRef().getItemByIndex((int) id).entry;
            if (this.actionMode != null) {
                this.actionMode.finish();
            }
            selectionListener.onEntryClicked(entry, false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_delete_selected) {
            deleteSelected();
            return true;
        } else if (id == R.id.action_delete_all) {
            // The list is cleared only from the confirm dialog's callback, and the adapter is
            // refreshed afterward.
            AppDialogs.createConfirmDialog(getActivity(),
                    R.string.delete_confirm_message, 0, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SelectableListFragment.this.getBookmarkRef().clear();
                            SelectableListFragment.this.getAdapter().notifyDataSetChanged();
                        }
                    },
                    null).show();
            return true;
        }
        // Other items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
