/*
 * Shows one level of the library tree, the children of a DictPref, starting at the root picked by
 * dictType. The user can select, reorder, enable, rename, group and delete entries. reloadAdapter
 * rebuilds the list from MdxEngine's library manager, and edits are written back with
 * updateDictPref followed by commitLibraryChanges. Editing runs inside a support ActionMode
 * started by startActionMode, whose callback shows menu items by whether the list is at a root or
 * inside an opened group. Inside a sub group the ListView's checked rows mirror the children's
 * enabled flags, and restoreCheckedState keeps the two in step.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;

import cn.calvenex.AppDialogs;
import cn.calvenex.NavigationManager;
import cn.calvenex.R;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.mdx.MdxLibraryMgrRef;
import cn.calvenex.utils.FileUtils;
import cn.calvenex.widgets.DictListAdapter;
import cn.calvenex.widgets.TouchListView;

public class DictListFragment extends BaseActionModeFragment {
    private DictListAdapter adapter;
    private ListView listView;
    private LibraryTabsFragment.DictActionListener selectListener;
    /**
     * Id of the root DictPref this tab lists: 1 for the dictionary root, while GroupListFragment
     * sets 0 for the group root. isSubGroup compares the shown pref against it.
     */
    private int dictType = 1;

    private TouchListView.DropListener dropListener = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            int dictId = (int) adapter.getItemId(from);
            if(adapter.getDictPref().moveChildToPos(dictId, to)){
                restoreCheckedState();
                MdxEngine.getLibMgr().updateDictPref(adapter.getDictPref());
                MdxEngine.commitLibraryChanges();
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Sets every child of the opened group to enabled or disabled, writing each back into the
     * parent before the parent is saved once. At a root it changes nothing but still refreshes the
     * action menu, so it must only run while actionMode is set.
     */
    private void setChildrenEnabled(boolean enabled) {
        int id = adapter.getDictPref().getDictId();
        // ids 1 and 0 are the dictionary and group roots
        if(id != 1 && id != 0) {
            DictPref dictPref = adapter.getDictPref();
            for (int i = 0; i < dictPref.getChildCount(); i++) {
                DictPref child = dictPref.getChildPref(i);
                child.setDisabled(!enabled);
                dictPref.updateChildPref(child);
            }
            MdxEngine.getLibMgr().updateDictPref(dictPref);
            MdxEngine.commitLibraryChanges();
            adapter.setDictPref(dictPref);
            restoreCheckedState();
        }
        actionMode.invalidate();
    }

    /**
     * True when no child is disabled, which includes a pref with no children. The toggle action
     * uses this to disable all only when all are enabled, and to enable all otherwise.
     */
    private boolean allChildrenEnabled() {
        DictPref dictPref = adapter.getDictPref();
        for(int i=0; i<dictPref.getChildCount(); i++){
            if(dictPref.getChildPref(i).isDisabled()){
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces the adapter with a fresh one for this tab's root, which is how the list leaves an
     * opened group. With keepEditMode the old adapter's edit flag carries over; otherwise the new
     * adapter keeps its own. listView must already exist, and checks are cleared because they
     * refer to the old rows.
     */
    private void reloadAdapter(boolean keepEditMode) {
        boolean editMode = false;
        if(adapter != null){
            editMode = adapter.isEditMode();
        }
        adapter = new DictListAdapter(getActivity(), MdxEngine.getLibMgr().getDictPref(dictType), MdxEngine.getAppSettings().getLastLibraryId());
        adapter.setActionListener(new LibraryTabsFragment.DictActionListener() {
            @Override
            public void onDictAction(int dictId, int action) {
                // action 2 opens a group for editing
                if (action == 2) {
                    // The group's pref goes through mergeDictListWithUpdate together with the
                    // dictionary root (id 1), and the merged result is both shown and saved.
                    DictPref dictPref = MdxEngine.getLibMgr().getDictPref(dictId);
                    MdxEngine.mergeDictListWithUpdate("", dictPref, MdxEngine.getLibMgr().getDictPref(1), false, MdxEngine.getLibMgr(), false);
                    adapter.setDictPref(dictPref);
                    MdxEngine.getLibMgr().updateDictPref(dictPref);
                    MdxEngine.commitLibraryChanges();

                    // Inside a group the drawer indicator is turned off and the mode title shows
                    // the group name; reloadAdapter turns the indicator back on when leaving.
                    NavigationManager.getInstance().getDrawerToggle().setDrawerIndicatorEnabled(false);
                    actionMode.setTitle(adapter.getDictPref().getDictName());
                    actionMode.invalidate();

                    // Checks are only drawn in edit mode, where they stand for enabled children.
                    if (adapter.isEditMode()) {
                        restoreCheckedState();
                    }
                }
            }
        });
        if(keepEditMode){
            adapter.setEditMode(editMode);
        }
        listView.clearChoices();
        listView.setAdapter(adapter);
        // The drawer toggle may not exist yet, so it is checked before use.
        if (NavigationManager.getInstance().getDrawerToggle() != null) {
            NavigationManager.getInstance().getDrawerToggle().setDrawerIndicatorEnabled(true);
        }
        if(actionMode != null) {
            actionMode.setTitle("");
        }
    }

    /**
     * Row i is checked when child i is enabled. At either root nothing is checked, because there a
     * check means a selection for delete or rename instead.
     */
    private void restoreCheckedState(){
        listView.clearChoices();
        DictPref dictPref = adapter.getDictPref();
        if(dictPref.getDictId() != 1 && dictPref.getDictId() != 0) {
            for (int i = 0; i < dictPref.getChildCount(); i++) {
                listView.setItemChecked(i, !dictPref.getChildPref(i).isDisabled());
            }
        }
    }

    /**
     * True when an opened group is shown instead of this tab's root. For example, a group opened
     * from the group tab (dictType 0) has an id other than 0.
     */
    boolean isSubGroup(){
        return (adapter.getDictPref().getDictId() != dictType);
    }

    /**
     * Asks for confirmation, then removes each checked child from the shown pref. Positions are
     * visited from the highest down, so a removal only affects rows after those still to be
     * visited. With rows 1 and 3 checked, row 3 goes first and row 1 still names the same child.
     */
    void deleteSelected() {
        int type = adapter.getDictPref().getDictId();
        // Id 0 means the group list, so the message speaks of groups; otherwise it speaks of
        // dictionaries.
        int messageRes = type == 0 ? R.string.dict_group_multiple_delete_msg : R.string.dict_item_multiple_delete_msg;
        AlertDialog.Builder builder = AppDialogs.createConfirmDialog(getActivity(), messageRes,  0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DictPref parent = adapter.getDictPref();

                SparseBooleanArray checked = listView.getCheckedItemPositions();
                int count = 0;
                if (checked != null) {
                    for (int i = checked.size() -1 ; i >= 0 ; i--) {
                        int key = checked.keyAt(i);
                        if(checked.valueAt(i)){
                            DictPref dictToDelete = adapter.getDictPref().getChildPref(key);
                            parent.removeChildDictPref(dictToDelete.getDictId());
                            // For a dictionary, the file named by its name is deleted along with
                            // the .mdd and .css files that share its name without extension. Only
                            // the main file's success is counted. A group has no files and is
                            // counted as soon as it is removed.
                            if(!dictToDelete.isDictGroup()) {
                                String dictName = dictToDelete.getDictName();
                                String resName = AppDialogs.stripExtension(dictName);
                                if (FileUtils.deleteFile(dictName)) {
                                    ++count;
                                }
                                FileUtils.deleteFile(resName + ".mdd");
                                FileUtils.deleteFile(resName + ".css");
                            }else{
                                ++count;
                            }
                        }
                    }
                    // Saving and then reloading with edit mode kept leaves the user in action mode
                    // on a list without the removed rows.
                    Toast.makeText(getActivity(), String.format(getResources().getString(R.string.item_deleted_msg), count), Toast.LENGTH_LONG).show();
                    MdxEngine.getLibMgr().updateDictPref(parent);
                    MdxEngine.commitLibraryChanges();
                    reloadAdapter(true);
                }
            }
        }, null);
        builder.show();
    }

    public void startActionMode() {
        actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(new ActionMode.Callback() {
            @Override
            public boolean onActionItemClicked(ActionMode am, MenuItem item) {
                // Each handled action ends with invalidate, so onPrepareActionMode recomputes
                // visibility, enabled state and title. Unknown ids return false.
                int id = item.getItemId();
                switch (id) {
                    case R.id.delete_item:
                        deleteSelected();
                        break;
                    case R.id.create_group_item: {
                        // The new union group is added to the shown pref and saved to the library
                        // manager without a commit. The rename dialog commits once the user
                        // confirms a name, and onStop commits otherwise.
                        DictPref newGroup = MdxEngine.getLibMgr().newDictPref();
                        newGroup.setDictGroup(true);
                        newGroup.setUnionGroup(true);
                        newGroup.setDictName("New Group");
                        DictPref parent = adapter.getDictPref();
                        parent.addChildPref(newGroup);
                        adapter.setDictPref(parent);
                        MdxEngine.getLibMgr().updateDictPref(parent);
                        showRenameDialog(newGroup);
                    }
                        break;
                    // The up arrow leaves an opened group for this tab's root and keeps edit mode.
                    case androidx.appcompat.R.id.up:
                        reloadAdapter(true);
                        am.setTitle("");
                        break;
                    case R.id.toggle: {
                        // Disables all children when every one is enabled; otherwise enables all.
                        setChildrenEnabled(!allChildrenEnabled());
                    }
                    break;
                    case R.id.rename_item: {
                        // Renames the first checked row. onPrepareActionMode only enables this
                        // item when exactly one row is checked.
                        SparseBooleanArray checked = listView.getCheckedItemPositions();
                        if (checked != null) {
                            int i = 0;
                            // The array can keep positions whose value is false after they were
                            // unchecked, so those are skipped.
                            while (i < checked.size() && !checked.valueAt(i)) {
                                ++i;
                            }
                            if (i < checked.size()) {
                                int key = checked.keyAt(i);
                                DictPref dictPref = adapter.getDictPref().getChildPref(key);
                                if (dictPref != null) {
                                    showRenameDialog(dictPref);
                                }
                            }
                        }
                    }
                    break;
                default:
                    return false;
                }
                am.invalidate();
                return true;
            }

            @Override
            public boolean onCreateActionMode(ActionMode am, Menu menu) {
                am.getMenuInflater().inflate(R.menu.dict_edit_menu, menu);
                addMenuItems(menu);
                // A new edit session starts with nothing selected.
                listView.clearChoices();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode am) {
                // actionMode is cleared first so reloadAdapter skips setting a title on the mode
                // being destroyed. reloadAdapter(false) then returns to the root with a fresh
                // adapter whose edit flag is not carried over.
                actionMode = null;
                reloadAdapter(false);
                listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
                listView.clearChoices();
            }

            @Override
            public boolean onPrepareActionMode(ActionMode am, Menu menu) {
                // root is true only at the group list's root (id 0), where groups can be created
                // and renamed.
                boolean root = adapter.getDictPref().getDictId() == 0;

                MenuItem it = menu.findItem(R.id.delete_item);
                if (it != null) {
                    // Delete is offered only at a tab's root and needs at least one checked row,
                    // because inside a group checks stand for enabled state.
                    if(!isSubGroup()){
                        it.setVisible(true);
                        it.setEnabled(listView.getCheckedItemCount() > 0);
                    }else{
                        it.setVisible(false);
                    }
                }

                it = menu.findItem(androidx.appcompat.R.id.up);
                if(it != null){
                    it.setVisible(isSubGroup());
                    it.setEnabled(isSubGroup());
                }

                it = menu.findItem(R.id.toggle);
                if(it != null){
                    it.setVisible(isSubGroup());
                    it.setEnabled(isSubGroup());
                }

                it = menu.findItem(R.id.merge_group_item);
                if(it != null){
                    it.setVisible(false);
                    it.setEnabled(false);
                }

                it = menu.findItem(R.id.create_group_item);
                if(it != null){
                    it.setVisible(root);
                    it.setEnabled(root);
                }

                it = menu.findItem(R.id.rename_item);
                if (it != null) {
                    it.setVisible(root);
                    // Rename needs exactly one checked row and the group root.
                    it.setEnabled(listView.getCheckedItemCount() == 1&& root);
                }
                if(isSubGroup()) {
                    // A sub group keeps its name as the title, set when it was opened.
                    am.setTitle(adapter.getDictPref().getDictName());
                }else if(listView.getCheckedItemCount()> 0) {
                    // For example, with three rows checked the title is the selected_num string
                    // formatted with 3.
                    am.setTitle(String.format(getResources().getString(R.string.selected_num), listView.getCheckedItemCount()));
                }else{
                    am.setTitle("");
                }

                addMenuItems(menu);
                return true;
            }
        });
        // Multiple choice lets rows hold checks; onDestroyActionMode sets it back to none.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter.setEditMode(true);
        listView.invalidate();
    }

    /**
     * Renames pref in place and ignores an empty name. Both the shown pref's copy of the child and
     * the child's own library entry are updated before the commit.
     */
    void showRenameDialog(final DictPref pref) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setCancelable(true)
                .setTitle("Edit group name")
                .setNegativeButton(R.string.cancel, null);
        EditText input = new EditText(getActivity());
        input.setText(pref.getDictName());
        builder.setView(input);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String newName = input.getText().toString();
                if (newName.length() > 0) {
                    pref.setDictName(newName);
                    adapter.getDictPref().updateChildPref(pref);
                    MdxEngine.getLibMgr().updateDictPref(pref);
                    MdxEngine.commitLibraryChanges();
                    adapter.notifyDataSetChanged();
                }
            }
        });
        builder.show();
    }

    public void setSelectListener(LibraryTabsFragment.DictActionListener listener){
        this.selectListener = listener;
    }

    /**
     * Must be set before the view is created, because reloadAdapter reads it then.
     */
    public void setDictType(int dictType){
        this.dictType = dictType;
    }

    @Override
    public boolean handleBackPress(){
        if(isSubGroup()) {
            reloadAdapter(true);
            return true;
        }else if(adapter.isEditMode()){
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

        listView = (ListView) root.findViewById(R.id.list_view);
        // The adapter is built only after listView is found, because reloadAdapter sets it on the
        // list.
        reloadAdapter(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter.isEditMode()) {
                    DictPref pref = adapter.getDictPref().getChildPref(position);
                    if(pref != null) {
                        // A child with id 1, the dictionary root, cannot be selected, so its check
                        // is undone and a toast explains why.
                        if(pref.getDictId() == 1){
                            listView.setItemChecked(position, false);
                            Toast.makeText(getActivity(), R.string.sub_item_unselectable, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    int dictId = adapter.getDictPref().getDictId();
                    // Inside a group a click toggles that child's enabled state. Children are then
                    // sorted by status, so rows move and the checks are rebuilt from the new
                    // order. At a root the check is left as a plain selection.
                    if (dictId != 1 && dictId != 0) {
                        pref.setDisabled(!pref.isDisabled());
                        DictPref group = adapter.getDictPref();
                        group.updateChildPref(pref);
                        group.sortChildDictOrderByStatus();
                        MdxEngine.getLibMgr().updateDictPref(group);
                        MdxEngine.commitLibraryChanges();
                        adapter.setDictPref(group);
                        restoreCheckedState();
                    }
                    // Refreshes the menu and the selected count after each click.
                    actionMode.invalidate();
                } else if (selectListener != null) {
                    // Outside edit mode the row id is the dict id. Plain dictionaries and viewable
                    // groups are passed to the listener with action 0.
                    MdxLibraryMgrRef lib = MdxEngine.getLibMgr();
                    int dictId = (int)id;
                    DictPref dictPref = lib.getDictPref(dictId);
                    if(!dictPref.isDictGroup() || dictPref.isViewable()) {
                        selectListener.onDictAction(dictId, 0);
                    }
                }
            }
        });
        ((TouchListView) listView).setDropListener(dropListener);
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

    @Override
    public void onStop() {
        // The shown pref is saved and committed on stop, so edits only sent to the library
        // manager, such as a new group whose rename was cancelled, are kept.
        MdxEngine.getLibMgr().updateDictPref(adapter.getDictPref());
        MdxEngine.commitLibraryChanges();
        super.onStop();
    }
}
