/*
 * Runs find-in-page for an MdxViewBase inside a support action mode with a SearchView and next and
 * previous buttons. startSearch keeps the activity and close listener, then opens the mode. Each
 * query change calls find, and each button calls findNext or findPrevious and invalidates the
 * mode, which reruns onPrepareActionMode to refresh the match state. The view reports that state
 * back through the same callback object, registered in the constructor, which enables or disables
 * the buttons. Closing the mode ends the search and notifies the listener.
 */
package cn.calvenex.widgets;

import android.content.res.AssetManager;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.utils.ViewUtils;

public class SearchModeController {
    public interface CloseListener {
        void onClose();
    }

    private MdxViewBase mdxView;
    private CloseListener closeListener = null;
    private AppCompatActivity activity = null;
    private ActionMode actionMode = null;
    /**
     * One object serves as both the action mode callback and the view's value callback, so
     * reported values reach the menu it keeps.
     */
    private SearchActionCallback actionCallback = new SearchActionCallback();

    public SearchModeController(AssetManager assetManager, MdxViewBase mdxView) {
        this.mdxView = mdxView;
        this.mdxView.setValueCallback(actionCallback);
    }

    private void setupSearchView(SearchView searchView) {
        searchView.setQueryHint(activity.getText(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting does nothing more, since matching already runs as the text changes;
                // returning true consumes the event.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the text sends no find call to the view.
                if (newText.length() != 0) {
                    mdxView.find(newText);
                }
                return true;
            }
        });

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (MdxEngine.getSettings().isSearchFocusHandlingEnabled()) {
                    if (hasFocus) {
                        AppDialogs.onSearchFocused(activity);
                    } else {
                        AppDialogs.onSearchFocusLost(activity);
                    }
                }
            }
        });
    }

    public ActionMode startSearch(AppCompatActivity activity, CloseListener listener) {
        // activity must be set before the mode starts, since onCreateActionMode tints icons with
        // it and setupSearchView reads the hint through it.
        this.activity = activity;
        this.closeListener = listener;
        actionMode = activity.startSupportActionMode(actionCallback);
        SearchView searchView = new SearchView(activity);
        ViewUtils.styleSearchView(searchView);
        setupSearchView(searchView);
        actionMode.setCustomView(searchView);

        searchView.requestFocus();
        this.mdxView.setSearchActive(true);
        return actionMode;
    }

    private class SearchActionCallback implements ActionMode.Callback, MdxViewBase.ScriptValueCallback {
        /**
         * Set in onPrepareActionMode; until then onValueChanged drops every value.
         */
        private Menu menu = null;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.action_mode_search_bar, menu);
            AppDialogs.tintMenuIcons(activity, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            this.menu = menu;
            if (this.menu != null) {
                // Runs on every invalidate, so the view re-reports its match state after each find
                // step.
                mdxView.enableFindMenu();
                mdxView.updateMatchState();
            }
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_search_next:
                    mdxView.findNext();
                    break;
                case R.id.action_search_previous:
                    mdxView.findPrevious();
                    break;
                default:
                    return false;
            }
            // invalidate reruns onPrepareActionMode, which asks the view for the new match state.
            mode.invalidate();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mdxView.onSearchEnded();
            if (closeListener != null) {
                closeListener.onClose();
            }
        }

        @Override
        public void onValueChanged(MdxView view, final String name, final String value, long callId) {
            if (menu == null || name == null) {
                return;
            }
            // new Handler() binds to the calling thread's Looper, so the menu changes run there
            // after this call returns; the calling thread must have a Looper.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (name.equalsIgnoreCase("hasPrevMatch")) {
                        MenuItem menuItem = menu.findItem(R.id.action_search_previous);
                        if (menuItem != null) {
                            // parseBoolean gives true only for "true" in any letter case; any
                            // other value disables the button.
                            menuItem.setEnabled(Boolean.parseBoolean(value));
                        }
                    }
                    if (name.equalsIgnoreCase("hasNextMatch")) {
                        MenuItem menuItem = menu.findItem(R.id.action_search_next);
                        if (menuItem != null) {
                            menuItem.setEnabled(Boolean.parseBoolean(value));
                        }
                    }
                    if (name.equalsIgnoreCase("totalMatched")) {
                        if (actionMode != null) {
                            // A new match total invalidates the mode, which reruns
                            // onPrepareActionMode and so updateMatchState.
                            actionMode.invalidate();
                        }
                    }
                }
            });
        }
    }
}
