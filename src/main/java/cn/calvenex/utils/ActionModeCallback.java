/*
 * Adapts an action mode to a caller-supplied listener: the menu resource given at construction is
 * inflated when the mode is created, item clicks and destruction are forwarded to the listener,
 * and a click the listener reports as handled ends the mode.
 */
package cn.calvenex.utils;

import android.content.res.Resources;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;

public class ActionModeCallback implements ActionMode.Callback {

    public interface ActionModeListener {
        boolean onActionItemClicked(ActionMode mode, MenuItem item);
        void onActionModeDestroyed(ActionMode mode);
    }

    private int menuResId;
    private ActionModeListener listener = null;

    public ActionModeCallback(Resources res, int menuResId, ActionModeListener listener) {
        this.menuResId = menuResId;
        this.listener = listener;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setCustomView(null);
        mode.getMenuInflater().inflate(menuResId, menu);
        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // A true result from the listener finishes the mode; either way the click counts as
        // consumed, even when there is no listener.
        if (listener != null && listener.onActionItemClicked(mode, item)) {
             mode.finish();
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (listener != null) {
            listener.onActionModeDestroyed(mode);
        }
    }
}
