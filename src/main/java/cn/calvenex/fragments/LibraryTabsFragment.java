/*
 * Builds three tabs in a FragmentTabHost backed by the child fragment manager and reopens the tab
 * saved in app settings. A tab change ends every action mode, stores the new tab tag and passes
 * the select listener kept here to the new list. Menu and options calls reach whichever fragment
 * is registered under the current tab's tag.
 */
package cn.calvenex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTabHost;

import java.util.List;

import cn.calvenex.R;
import cn.calvenex.mdx.MdxEngine;

/**
 Hosts the dictionary, group and sound lists in tabs and forwards
 menu and back events to the fragment of the current tab.
 */

public class LibraryTabsFragment extends BaseActionModeFragment {
    /**
     * Action 0 selects a dictionary; action 2 opens a group for editing.
     */
    public interface DictActionListener {
        void onDictAction(int dictId, int action);
    }

    private FragmentTabHost tabHost = null;
    private DictActionListener selectListener;

    /**
     * Only the dictionary and group lists take the listener; the sound list and a null fragment
     * are passed over.
     */
    private void attachListener(Fragment frag) {
        if (frag instanceof DictListFragment) {
            ((DictListFragment)frag).setSelectListener(selectListener);
        }
    }

    @Override
    public boolean handleBackPress() {
        BaseActionModeFragment frag = currentFragment();
        if (frag != null && frag.handleBackPress()) {
            return true;
        }
        return false;
    }

    @Override
    public void finishActionMode(){
        // Ends this fragment's mode, then every child fragment's mode, including tabs not
        // currently shown.
        ActionMode mode = actionMode;
        if (mode != null) {
            mode.finish();
        }
        actionMode = null;

        FragmentManager fragmentManager = getChildFragmentManager();
        List<Fragment> fragList = fragmentManager.getFragments();
        for(Fragment frag: fragList){
            if(frag instanceof BaseActionModeFragment){
                ((BaseActionModeFragment) frag).finishActionMode();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        BaseActionModeFragment frag = currentFragment();
        if(frag != null) {
            frag.onCreateOptionsMenu(menu, inflater);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dict_library_tabs, container, false);

        // The library is set up before any tab fragment is added, because the lists read it when
        // their views are built.
        MdxEngine.initLibrary();
        FragmentManager fragmentManager = getChildFragmentManager();
        tabHost = (FragmentTabHost) view.findViewById(android.R.id.tabhost);
        tabHost.setup(getActivity(), fragmentManager, android.R.id.tabcontent);

        tabHost.addTab(tabHost.newTabSpec("dict").setIndicator(getResources().getString(R.string.dictionaries), null), DictListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("groups").setIndicator(getResources().getString(R.string.groups), null), GroupListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec("sound").setIndicator(getResources().getString(R.string.sounds), null), SoundListFragment.class, null);
        tabHost.setOnTabChangedListener(new FragmentTabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                finishActionMode();
                String tag = tabHost.getCurrentTabTag();
                MdxEngine.getAppSettings().setLastLibraryTab(tag);
                BaseActionModeFragment frag = currentFragment();
                // The tab host may not have committed the new fragment yet; running pending
                // transactions makes it findable by tag.
                if (frag == null) {
                    fragmentManager.executePendingTransactions();
                    frag = currentFragment();
                }
                attachListener(frag);
                // The options menu is rebuilt so it comes from the new tab's fragment.
                getActivity().supportInvalidateOptionsMenu();
            }
        });
        // Restores the tag written on the last tab change.
        String tab = MdxEngine.getAppSettings().getLastLibraryTab();
        tabHost.setCurrentTabByTag(tab);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Fragment frag = currentFragment();
        if(frag != null) {
            // Returns the tab's answer, or false when no fragment is shown yet.
            return frag.onOptionsItemSelected(item);
        }
        return false;
    }

    @Override
    public void onStart() {
        Fragment frag = currentFragment();
        attachListener(frag);
        super.onStart();
    }

    public BaseActionModeFragment currentFragment(){
        // Tab fragments are stored under their tab tags dict, groups and sound. All three classes
        // extend BaseActionModeFragment, so the cast holds. Returns null before the fragment is
        // added.
        Fragment frag = getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());
        if(frag != null){
            return (BaseActionModeFragment)frag;
        }else{
            return null;
        }
    }

    public void setSelectListener(DictActionListener listener){
        this.selectListener = listener;
    }
}
