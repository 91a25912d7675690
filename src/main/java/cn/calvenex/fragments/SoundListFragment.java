/*
 * Lists sound files through SoundListAdapter and lets the user delete several after confirmation.
 * The options menu's edit item starts a support ActionMode, which switches the list to multiple
 * choice and the adapter to edit mode. Clicks then only refresh the mode's menu and title, and
 * ending the mode undoes both switches.
 */
package cn.calvenex.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.utils.FileUtils;
import cn.calvenex.widgets.SoundListAdapter;

public class SoundListFragment extends BaseActionModeFragment {
    private ListView listView;
    private SoundListAdapter adapter = null;

    @Override
    public boolean handleBackPress(){
        // Back ends edit mode if it is on; otherwise false lets the host handle it.
        if(adapter.isEditMode()){
            finishActionMode();
            return true;
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.new_dict_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.list_view, container, false);
        adapter = new SoundListAdapter(getActivity());
        listView = (ListView)root.findViewById(R.id.list_view);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView keeps the checks itself; the click only makes onPrepareActionMode
                // update the delete item and the count.
                if (adapter.isEditMode()) {
                    actionMode.invalidate();
                }
            }
        });
        listView.setAdapter(adapter);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.edit){
            startActionMode();
        }
        // Every item is reported as handled, including ids other than edit.
        return true;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Files are looked up by checked position in the adapter's file list, visiting positions from
     * highest to lowest. The checks are cleared and the list is read again afterwards.
     */
    void deleteSelected() {
        AlertDialog.Builder builder = AppDialogs.createConfirmDialog(getActivity(), R.string.dict_item_multiple_delete_msg,  0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                if (checked != null) {
                    for (int i = checked.size() -1 ; i >= 0 ; i--) {
                        int key = checked.keyAt(i);
                        if(checked.valueAt(i)){
                            FileUtils.deleteFile(adapter.getFileList().get(key));
                        }
                    }
                    listView.clearChoices();
                    adapter.notifyDataSetChanged();
                }
            }
        }, null);
        builder.show();
    }

    public void startActionMode() {
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode am, MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.delete_item:
                        deleteSelected();
                        break;
                    default:
                        return false;
                }
                am.invalidate();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode am, Menu menu) {
                // The delete item is added in code, with no menu resource.
                menu.add(0, R.id.delete_item, 0, R.string.delete);
                addMenuItems(menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode am) {
                // Clearing actionMode and the edit flag makes later clicks do nothing.
                actionMode = null;
                adapter.setEditMode(false);
                listView.clearChoices();
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode am, Menu menu) {
                MenuItem it = menu.findItem(R.id.delete_item);
                if (it != null) {
                    it.setEnabled(listView.getCheckedItemCount() > 0);
                }
                // The title only changes while rows are checked, so with none checked it keeps its
                // last text. For example, three checks give the selected_num string formatted with
                // 3.
                if(listView.getCheckedItemCount()> 0) {
                    am.setTitle(String.format(getResources().getString(R.string.selected_num), listView.getCheckedItemCount()));
                }
                return true;
            }
        });
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter.setEditMode(true);
        listView.invalidate();
    }
}
