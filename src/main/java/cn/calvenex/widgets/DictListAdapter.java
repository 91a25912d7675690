/*
 * Lists the child dictionaries of one DictPref node in either normal or edit mode. On each call,
 * getView inflates a fresh row for the current mode, and bindView fills it. A row gets the display
 * name, a bold face for the selected id, an icon, and an overflow button for group entries. That
 * button's click goes to the DictActionListener with the dict id and a mode code. Changing the
 * mode or the DictPref calls notifyDataSetChanged, so visible rows are rebuilt.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.fragments.LibraryTabsFragment;
import cn.calvenex.mdx.DictPref;

public class DictListAdapter extends BaseAdapter implements View.OnClickListener {
    private DictPref dictPref = null;
    private Context context = null;
    private boolean editMode = false;
    private int selectedId = -1;
    private LibraryTabsFragment.DictActionListener actionListener = null;

    /**
     * selectedId is the dict id shown in bold. With -1, no row is bold unless a child has id -1.
     */
    public DictListAdapter( Context context, DictPref pref, int selectedId ) {
        dictPref = pref;
        this.context = context;
        this.selectedId = selectedId;
    }

    public void setEditMode( boolean editMode ) {
        this.editMode = editMode;
        this.notifyDataSetChanged();
    }

    public DictPref getDictPref() {
        return dictPref;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setDictPref( DictPref pref ) {
        dictPref = pref;
        this.notifyDataSetChanged();
    }

    public void setActionListener( LibraryTabsFragment.DictActionListener actionListener ) {
        this.actionListener = actionListener;
    }

    public void bindView( View convertView, int position ) {
        if ( convertView != null ) {
            TextView tv = convertView.findViewById( android.R.id.text1 );
            DictPref pref = dictPref.getChildAt( position );
            tv.setText( AppDialogs.getDisplayName( pref.getDictName() ) );
            tv.setTag( position );

            ImageView iv = convertView.findViewById( R.id.dict_action );
            if ( iv != null ) {
                // Only group entries get the action button, and id 1 never gets one even when it
                // is a group. Hidden buttons are GONE, so they take no space.
                if ( !pref.isDictGroup() || pref.getDictId() == 1 ) {
                    iv.setVisibility( View.GONE );
                } else {
                    iv.setImageResource( R.drawable.ic_more_horiz_white_24dp );
                    iv.setVisibility( View.VISIBLE );
                    // The dict id rides on the tag, so the shared onClick knows which entry was
                    // tapped.
                    iv.setTag( pref.getDictId() );
                    iv.setOnClickListener( this );
                }
            }

            // Normal mode bolds the selected entry and loads its icon. Edit mode does neither and
            // instead disables the row with id 1.
            if ( !isEditMode() ) {
                tv.setTypeface( null, (pref.getDictId() == selectedId) ? Typeface.BOLD : Typeface.NORMAL );

                iv = convertView.findViewById( R.id.dict_icon );
                AppDialogs.loadDictIcon( pref, context, iv );
            } else {
                if ( pref.getDictId() == 1 ) {
                    convertView.setEnabled( false );
                }
            }
        }
    }

    @Override
    public int getCount() {
        if ( dictPref != null ) {
            return dictPref.getChildCount();
        }
        return 0;
    }

    @Override
    public Object getItem( int position ) {
        // Like getItemId, this assumes dictPref is non-null. That holds whenever getCount has
        // returned more than 0.
        return dictPref.getChildAt( position ).getDictName();
    }

    @Override
    public long getItemId( int position ) {
        return dictPref.getChildAt( position ).getDictId();
    }

    @Override
    public View getView( int position, View oldView, ViewGroup parent ) {
        // The layout depends on the mode. A new view is inflated on every call, so oldView is not
        // reused.
        View view = isEditMode() ? LayoutInflater.from( context ).inflate( R.layout.item_book_edit, null ) :
                    LayoutInflater.from( context ).inflate( R.layout.item_book, null );
        bindView( view, position );
        return view;
    }

    @Override
    public void onClick( View v ) {
        if ( v instanceof ImageView ) {
            if ( actionListener != null ) {
                int dictId = (int) v.getTag();
                // Action code 2 is sent in edit mode and 1 otherwise. Nothing happens when no
                // listener is set.
                actionListener.onDictAction( dictId, isEditMode() ? 2 : 1 );
            }
        }
    }

}
