/*
 * Feeds an animated expandable list from a DictGroupData. Group rows show the group name and a
 * tinted icon, and child rows show the child name. Counts, labels and ids are read from the
 * resource arrays on every call. Group and child ids are their resource ids, which is why the
 * adapter reports stable ids. A row is inflated only when no recycled view is passed in.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.idunnololz.widgets.AnimatedExpandableListView;

import cn.calvenex.R;
import cn.calvenex.utils.ViewUtils;

public class DictGroupExpandableAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private Context context;
    private DictGroupData groupData;

    public DictGroupExpandableAdapter( Context context, DictGroupData data ) {
        this.context = context;
        this.groupData = data;
    }

    @Override
    public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View oldView, ViewGroup parent) {
        if ( oldView == null ) {
            oldView = LayoutInflater.from( context ).inflate( R.layout.item_group_child, null );
        }

        if ( oldView != null ) {
            TextView childTitleView = (TextView) oldView.findViewById( android.R.id.text1 );
            childTitleView.setText( groupData.getChildName( groupPosition, childPosition ) );
        }
        return oldView;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groupData.getChildName( groupPosition, childPosition );
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child resource ids double as item ids, and a missing child array gives id 0.
        return groupData.getChildResId( groupPosition, childPosition );
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupData.getGroupName( groupPosition );
    }

    @Override
    public int getGroupCount() {
        return groupData.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group resource ids serve as group ids, or 0 when the slot holds no resource.
        return groupData.getGroupResId( groupPosition );
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View oldView, ViewGroup parent) {
        if ( oldView == null ) {
            oldView = LayoutInflater.from( context ).inflate( R.layout.item_group_parent, null );
        }

        if ( oldView != null )  {
            TextView groupTitleView = (TextView) oldView.findViewById( android.R.id.text1 );
            groupTitleView.setText( (String) getGroup( groupPosition ) );

            ImageView iv = (ImageView) oldView.findViewById( android.R.id.icon );

            iv.setLayerType( View.LAYER_TYPE_SOFTWARE, null );
            // The tint is the theme's colorPrimaryDark, resolved on each bind, so the icon follows
            // the current theme.
            iv.setImageDrawable( groupData.getGroupIcon( groupPosition,
                    ViewUtils.resolveThemeAttributeByName( context, "colorPrimaryDark" ).data ) );
        }

        return oldView;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        return groupData.getChildCount(groupPosition);
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from resource ids, which stay fixed for a given group and child position.
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
