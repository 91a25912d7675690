/*
 * Base fragment that tracks its open ActionMode and pads list views placed under a
 * CoordinatorLayout. handleBackPress() lets a back press close the action mode first and reports
 * whether the press was consumed. Once the activity is created, if padding is enabled and some
 * ancestor of the view is a CoordinatorLayout, ListViews in the view tree get bottom padding equal
 * to the action bar height. Options menu items are tinted through AppDialogs.
 */
package cn.calvenex.fragments;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import cn.calvenex.AppDialogs;
import cn.calvenex.utils.ViewUtils;

abstract public class BaseActionModeFragment extends Fragment implements ActionModeHost{
    ActionMode actionMode = null;
    boolean paddingEnabled = true;

    /**
     * Checks every ancestor, not just the direct parent; a null view gives false.
     */
    private boolean hasCoordinatorParent(View view)
    {
        if(view != null)
        {
            ViewParent p = view.getParent();
            while(p != null)
            {
                if(p instanceof CoordinatorLayout)
                {
                    return true;
                }
                p = p.getParent();
            }
        }
        return false;
    }

    @Override
    public boolean supportsActionMode() {
        return true;
    }

    @Override
    public boolean handleBackPress() {
        if(actionMode != null)
        {
            finishActionMode();
            return true;
        }
        return false;
    }

    public void finishActionMode()
    {
        if(actionMode != null)
        {
            actionMode.finish();
        }
        // Cleared even when no mode was open, so later back presses fall through to the host.
        actionMode = null;
    }

    public void applyBottomPadding(View view)
    {
        // If both view and getView() are null, nothing is padded.
        int additionalPadding = ViewUtils.getActionBarHeight(getContext());
        if(view == null)
        {
            view = getView();
        }
        applyPaddingRecursive(view, additionalPadding);
    }

    public void applyPaddingRecursive(@Nullable View view, int additionalPadding)
    {
        if(view == null)
        {
            return;
        }
        // A ListView is padded only when its bottom padding is 0, which keeps padding set in its
        // layout, and its own children are not visited. For example, with a 56 px action bar, a
        // ListView with 0 bottom padding gets 56.
        if (view instanceof ListView) {
            if (view.getPaddingBottom() == 0) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), additionalPadding);
            }
        }
        else if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            for (int childIndex = 0; childIndex < vg.getChildCount(); childIndex++) {
                applyPaddingRecursive(vg.getChildAt(childIndex), additionalPadding);
            }
        }
    }

    @Override
    @CallSuper
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setPaddingEnabled(false) takes effect only if it is called before this runs.
        if (paddingEnabled && hasCoordinatorParent(getView())) {
            applyBottomPadding(getView());
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        addMenuItems(menu);
    }

    public void addMenuItems(Menu menu) {
        AppDialogs.tintMenuIcons(getActivity(), menu);
    }

    public void setPaddingEnabled(boolean enabled)
    {
        paddingEnabled = enabled;
    }

    /**
     * Accepts every panel menu without changes.
     */
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return true;
    }

    public void onPanelClosed(int featureId, Menu menu) {
    }

    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return true;
    }

}
