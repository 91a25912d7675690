/*
 * Shows bookmarked headwords in a checkable list. Each row gives the headword and the display name
 * of the dictionary it came from. Every row position goes through toDataPosition, so the rows can
 * be shown in reverse data order. getView fills the texts and then lets CheckableAdapter bind the
 * row checkbox.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.mdx.DictBookmarkRef;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.MdxEngine;

public class BookmarkAdapter extends CheckableAdapter {
    private DictBookmarkRef bookmarks = null;

    public BookmarkAdapter(Context context, DictBookmarkRef bookmarkArray, boolean reversed) {
        super(context, reversed);
        this.bookmarks = bookmarkArray;
    }

    @Override
    public int getCount() {
        // A missing bookmark set counts as an empty list. getItem and getView have no null check
        // of their own and rely on getCount having returned 0.
        if ( bookmarks != null )
            return bookmarks.getCount();
        return 0;
    }

    @Override
    public Object getItem( int i ) {
        // The row position is mapped to a data index first. With 3 bookmarks shown reversed, row 0
        // shows bookmark 2.
        return bookmarks.getItemByIndex( toDataPosition( i ) ).entry.getHeadword();
    }

    @Override
    public long getItemId( int i ) {
        return toDataPosition( i );
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        if ( convertView == null ) {
            LayoutInflater inflater = LayoutInflater.from( context );
            convertView = inflater.inflate(R.layout.item_bookmark, null );
        }
        if ( convertView != null ) {
            TextView tv = (TextView) convertView.findViewById( android.R.id.text1 );
            String item = (String) getItem( position );
            tv.setText( item );

            tv = (TextView) convertView.findViewById( android.R.id.text2 );
            if ( tv != null ) {
                DictEntry entry = bookmarks.getItemByIndex( toDataPosition( position ) ).entry;

                int dictId = entry.getDictId();
                DictPref currentPref = MdxEngine.getInstance().getDictPref( dictId );
                // An unknown dictionary id gives an empty label, which also clears text left on a
                // recycled row.
                if ( currentPref != null ) {
                    tv.setText( AppDialogs.getDisplayName( currentPref.getDictName() ) );
                } else {
                    tv.setText( "" );
                }
            }
        }

        // super binds the checkbox on this same view and returns it.
        return super.getView( position, convertView, parent );
    }
}
