/*
 * Base RecyclerView adapter. It inflates one layout per row through a ViewHolderFactory and binds
 * each row through the holder's bind(position). For rows whose root is a CheckableLayout, it keeps
 * a checked flag per adapter position in a sparse array. A click on a checkable row flips its flag
 * and reports it to the RecyclerCheckListener, while clicks on other rows go to the
 * ItemClickListener. The factory has to be set before the first row is created, since
 * onCreateViewHolder returns null without it.
 */
package cn.calvenex.widgets;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public abstract class SelectableRecyclerAdapter<ViewHolder extends SelectableRecyclerAdapter.BaseViewHolder> extends RecyclerView.Adapter<ViewHolder> {
    private int layoutResId;
    private ItemClickListener itemClickListener = null;
    private RecyclerCheckListener checkListener = null;
    ViewHolderFactory<ViewHolder> viewHolderFactory = null;
    /**
     * Only checked positions are stored, and unchecking deletes the key.
     */
    private SparseBooleanArray checkedItems = null;

    public SelectableRecyclerAdapter( int layoutResId ) {
        this.layoutResId = layoutResId;
        checkedItems = new SparseBooleanArray();
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position ) {
        holder.bind( position );
        // A recycled row takes the checked state of its new position.
        if ( holder.itemView instanceof CheckableLayout ) {
            ( (CheckableLayout) holder.itemView ).setChecked( checkedItems.get( position, false ) );
        }
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
        if ( viewHolderFactory != null ) {
            View view = LayoutInflater.from( parent.getContext() ).inflate( layoutResId, parent, false );

            ViewHolder viewHolder = viewHolderFactory.create( view );

            viewHolder.itemView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick( View v ) {
                            if ( itemClickListener != null ) {
                                // The position is read at click time, so it matches the row's
                                // current binding. It can be NO_POSITION (-1) while the item is
                                // being removed.
                                int adapterPosition = viewHolder.getAdapterPosition();
                                itemClickListener.onItemClick( adapterPosition );
                            }
                        }
                    } );
            if ( viewHolder.itemView instanceof CheckableLayout ) {
                CheckableLayout checkableItem = (CheckableLayout) viewHolder.itemView;
                // At creation the holder is not yet bound, so this returns NO_POSITION and the
                // flag reads false. onBindViewHolder sets the real state afterwards.
                int adapterPosition = viewHolder.getAdapterPosition();
                boolean checked = checkedItems.get( adapterPosition, false );
                checkableItem.setChecked( checked );

                // This replaces the item click listener set above. Checkable rows therefore toggle
                // their flag and never call itemClickListener.
                viewHolder.itemView.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        int pos = viewHolder.getAdapterPosition();
                        // The state comes from the adapter's array, not the view. Only the array
                        // and the check listener are updated here.
                        boolean checked = !SelectableRecyclerAdapter.this.checkedItems.get( pos, false );
                        if ( checked ) {
                            SelectableRecyclerAdapter.this.checkedItems.put( pos, checked );
                        } else {
                            SelectableRecyclerAdapter.this.checkedItems.delete( pos );
                        }

                        if ( SelectableRecyclerAdapter.this.checkListener != null ) {
                            SelectableRecyclerAdapter.this.checkListener.onItemChecked( pos, checked );
                        }
                    }
                } );
            }
            return viewHolder;
        }
        return null;
    }

    public void setViewHolderFactory( ViewHolderFactory<ViewHolder> viewHolderFactory ) {
        this.viewHolderFactory = viewHolderFactory;
    }

    /**
     * Holders subclass this and implement bind, which onBindViewHolder calls with the adapter
     * position.
     */
    abstract class BaseViewHolder extends RecyclerView.ViewHolder {
        public BaseViewHolder( View itemView ) {
            super( itemView );
        }

        public abstract void bind( int index );
    }

    public void setCheckListener( RecyclerCheckListener checkListener ) {
        this.checkListener = checkListener;
    }

    public void setItemClickListener( ItemClickListener itemClickListener ) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        void onItemClick( int adapterPosition );
    }

    public interface RecyclerCheckListener {
        void onItemChecked(int position, boolean checked);
    }

    /**
     * Lets the generic base build concrete holders from each inflated row.
     */
    public interface ViewHolderFactory<VH> {
        VH create( View itemView );
    }

}
