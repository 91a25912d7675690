/*
 * Base list adapter that adds a checkbox to each row and stores its checked state in a sparse
 * array, keyed by data position rather than row position. Subclasses build and fill the row, then
 * call super.getView. That call tags the checkbox with the data position and attaches one shared
 * click listener. The listener flips the stored state and reports it to the optional
 * ItemCheckListener. Every notifyDataSetChanged drops all stored checks.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

public abstract class CheckableAdapter extends BaseAdapter {
    Context context = null;
    private boolean reversed = false;
    private ItemCheckListener checkListener;
    private SparseBooleanArray checkedItems = null;
    private CheckClickListener clickListener = new CheckClickListener();

    public CheckableAdapter( Context context, boolean reversed ) {
        this.context = context;
        // This getCount call runs before the subclass constructor has set its fields. Its value is
        // only an initial capacity, and the array grows as needed.
        checkedItems = new SparseBooleanArray( getCount() );
        this.reversed = reversed;
    }

    public SparseBooleanArray getCheckedItems() {
        return checkedItems;
    }

    public int getCheckedCount() {
        // Unchecking deletes the key instead of storing false, so the array size equals the number
        // of checked rows.
        return checkedItems.size();
    }

    public int toDataPosition( int position ) {
        // With 5 items shown reversed, row 0 maps to data 4 and row 4 to data 0. The mapping is
        // its own inverse.
        return reversed ? ( getCount() - 1 - position ) : position;
    }

    public boolean isReversed() {
        return reversed;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent ) {
        // A null view is returned as null, so subclasses create the row before calling this.
        if ( convertView != null ) {
            CheckBox checkBox = convertView.findViewById( getCheckboxId() );
            if ( checkBox != null && checkedItems != null ) {
                checkBox.setClickable( true );
                checkBox.setTag( toDataPosition( position ) );
                checkBox.setChecked( checkedItems.get( toDataPosition( position ), false ) );
                checkBox.setOnClickListener( clickListener );
            }
        }
        return convertView;
    }

    public void setCheckListener( ItemCheckListener checkListener ) {
        this.checkListener = checkListener;
    }

    public interface ItemCheckListener {
        void onItemChecked(int position, boolean checked);
    }

    @Override
    public void notifyDataSetChanged() {
        checkedItems = new SparseBooleanArray( getCount() );
        super.notifyDataSetChanged();
    }

    public int getCheckboxId() {
        return android.R.id.checkbox;
    }

    class CheckClickListener implements View.OnClickListener {
        public CheckClickListener() {
        }

        @Override
        public void onClick( View v ) {
            // The tag holds the data position set in getView, so the toggle lands on the right
            // item even when the list is reversed.
            int pos = (Integer) v.getTag();
            boolean checked = !checkedItems.get( pos, false );
            if ( checked ) {
                checkedItems.put( pos, checked );
            } else {
                checkedItems.delete( pos );
            }

            if ( checkListener != null ) {
                checkListener.onItemChecked( pos, checked );
            }
        }
    }

}
