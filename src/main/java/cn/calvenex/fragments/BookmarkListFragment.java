/*
 * Shows the bookmark list from MdxEngine in the shared selectable list, with the bookmark menus
 * and the frag_bookmark layout. Selection, deletion and action mode come from
 * SelectableListFragment.
 */
package cn.calvenex.fragments;

import cn.calvenex.R;
import cn.calvenex.mdx.DictBookmarkRef;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.widgets.BookmarkAdapter;

public class BookmarkListFragment extends SelectableListFragment {

    private BookmarkAdapter adapter = null;

    public BookmarkListFragment() {
        super();
    }

    @Override
    public BookmarkAdapter getAdapter() {
        // Built on the first call over the bookmark list and reused afterward, so the check state
        // lives in this one instance.
        if(this.adapter == null) {
            this.adapter = new BookmarkAdapter(getActivity(), this.getBookmarkRef(), true);
        }
        return this.adapter;
    }

    @Override
    public DictBookmarkRef getBookmarkRef() {
        return MdxEngine.getBookmarks();
    }

    @Override
    public int getMenuResId() {
        return R.menu.bookmark_menu;
    }

    @Override
    public int getActionMenuResId() {
        return R.menu.selected_bookmark_menu;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.frag_bookmark;
    }
}
