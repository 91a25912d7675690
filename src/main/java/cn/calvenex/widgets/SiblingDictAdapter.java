/*
 * Lists the dictionaries of an entry's siblings, one row per run of consecutive siblings from the
 * same dictionary. It keeps each run's dictionary name and first entry in two lists with matching
 * indexes. Rows use the item_book layout through a factory that builds SiblingViewHolders. Each
 * row shows the display and raw dictionary names and the dictionary's icon file, or else a check
 * icon tinted with the theme's colorPrimaryDark.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.drawable.DrawableCompat;

import cn.calvenex.AppDialogs;
import cn.calvenex.R;
import cn.calvenex.mdx.DictEntry;
import cn.calvenex.mdx.DictPref;
import cn.calvenex.mdx.MdxEngine;
import cn.calvenex.utils.ViewUtils;

import java.io.File;
import java.util.ArrayList;

public class SiblingDictAdapter extends SelectableRecyclerAdapter<SiblingDictAdapter.SiblingViewHolder> {
    private ArrayList<String> siblingNames = new ArrayList<String>();
    private ArrayList<DictEntry> siblingEntries = new ArrayList<DictEntry>();
    private Drawable checkIcon;

    public SiblingDictAdapter( Context context, DictEntry entry ) {
        super( R.layout.item_book );
        // The factory is set before setEntry, whose notifyDataSetChanged may cause rows to be
        // created.
        setViewHolderFactory( new ViewHolderFactory<SiblingViewHolder>() {
            @Override
            public SiblingViewHolder create( View itemView ) {
                return new SiblingViewHolder( itemView );
            }
        } );

        setEntry( entry );

        // A temporary image view loads the resource as a drawable. Wrapping it lets the tint apply
        // to the wrapper.
        AppCompatImageView view = new AppCompatImageView( context );
        view.setImageResource( R.drawable.ic_check_white_24dp );
        checkIcon = DrawableCompat.wrap( view.getDrawable() );
        DrawableCompat.setTint( checkIcon, ViewUtils.resolveThemeAttributeByName( context, "colorPrimaryDark" ).data );
    }

    @Override
    public int getItemCount() {
        return siblingNames.size();
    }

    public ArrayList<DictEntry> getSiblingEntries() {
        return siblingEntries;
    }

    @Override
    public long getItemId(int position) {
        // Item ids are simply positions.
        return position;
    }

    public void setEntry( DictEntry entry ) {
        siblingNames.clear();
        siblingEntries.clear();

        if ( entry != null ) {
            int siblingCount = entry.getSiblingCount();
            // Only consecutive duplicates collapse: sibling dict ids 3, 3, 5, 3 give three rows,
            // for 3, 5 and 3. lastDictId starts at -1, so the first sibling always starts a run
            // unless its id is -1.
            for ( int i = 0, lastDictId = -1; i < siblingCount; i++ ) {
                DictEntry sibling = entry.getSiblingAt( i );
                if ( lastDictId != sibling.getDictId() ) {
                    lastDictId = sibling.getDictId();
                    DictPref pref = MdxEngine.getInstance().getDictPref(lastDictId);
                    // A dictionary with no pref is skipped, along with the rest of its run, since
                    // lastDictId is already set. Both lists keep the same length.
                    if ( pref != null ) {
                        siblingNames.add( pref.getDictName() );
                        siblingEntries.add( sibling );
                    }
                }
            }
        }
        notifyDataSetChanged();
    }


    class SiblingViewHolder extends SelectableRecyclerAdapter.BaseViewHolder {

        public SiblingViewHolder( View itemView ) {
            super( itemView );
        }

        @Override
        public void bind( int position ) {
            // The position indexes siblingNames, which lines up with the list returned by
            // getSiblingEntries.
            String dictName = siblingNames.get( position );

            TextView tv = (TextView) this.itemView.findViewById( android.R.id.text1 );
            tv.setText( AppDialogs.getDisplayName( dictName ) );

            tv = this.itemView.findViewById( android.R.id.text2 );
            if ( tv != null ) {
                tv.setText( dictName );
            }

            ImageView iv = this.itemView.findViewById( R.id.dict_icon );
            // The dictionary's icon file is used when one exists. Otherwise the shared tinted
            // check icon is shown.
            File pngFile = AppDialogs.getDictIconFile( dictName );
            if ( pngFile != null ) {
                iv.setImageURI( Uri.fromFile( pngFile ) );
            } else {
                iv.setImageDrawable( SiblingDictAdapter.this.checkIcon );
            }
        }
    }
}
