/*
 * Reads a two-level group menu from array resources. A top array holds four slots per group, and
 * each group's child array holds two slots per child: a resource id, then a name. Group accessors
 * read the top array, which is held for the object's lifetime. Each child accessor obtains the
 * group's child array afresh, reads one value and recycles it, so no child array stays open
 * between calls.
 */
package cn.calvenex.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import cn.calvenex.R;

public class DictGroupData {
    private Context context;
    private TypedArray typedArray;

    public DictGroupData( Context context, int groupDefRes ) {
        typedArray = context.getResources().obtainTypedArray( groupDefRes );
        this.context = context;
    }

    // Each group takes four entries: id, icon, name, child array.
    private TypedArray getGroupTypedArray( int groupPosition ) {
        // Group n uses index 4n+3, so group 2 reads index 11. An id of 0 means the group has no
        // child array and gives null.
        int groupResId = typedArray.getResourceId( groupPosition * 4 + 3, 0 );
        if ( groupResId != 0 ) {
            return context.getResources().obtainTypedArray( groupResId );
        }
        return null;
    }

    public int getChildResId( int groupPosition, int childPosition ) {
        int resId = 0;
        TypedArray typedGroup = getGroupTypedArray( groupPosition );
        if ( typedGroup != null ) {
            // Child n's id is at index 2n and its name at 2n+1, so child 1 reads indexes 2 and 3.
            // Without a child array the id stays 0 and the name null.
            resId = typedGroup.getResourceId( childPosition * 2 + 0, 0 );
            typedGroup.recycle();
        }
        return resId;
    }

    public String getChildName( int groupPosition, int childPosition ) {
        TypedArray typedGroup = getGroupTypedArray( groupPosition );
        String childName = null;
        if ( typedGroup != null ) {
            childName = typedGroup.getString( childPosition * 2 + 1 );
            typedGroup.recycle();
        }
        return childName;
    }

    public int getChildCount( int groupPosition ) {
        TypedArray typedGroup = getGroupTypedArray( groupPosition );
        int len = 0;
        if ( typedGroup != null ) {
            // A child array of 6 entries gives 3 children, and a missing array gives 0.
            len = typedGroup.length() / 2;
            typedGroup.recycle();
        }
        return len;
    }

    public int getGroupCount() {
        if ( typedArray != null ) {
            // Integer division drops any trailing partial group, so 10 entries count as 2 groups.
            return typedArray.length() / 4;
        }
        return 0;
    }

    @SuppressLint("NewApi")
    public Drawable getGroupIcon( int groupPosition, int color ) {
        int resId = typedArray.getResourceId( groupPosition * 4 + 1, 0 );
        // The icon slot is loaded as a vector drawable and tinted with the given color.
        VectorDrawableCompat compat = VectorDrawableCompat.create( context.getResources(), resId, context.getTheme() );
        compat.setTint( color );
        return compat;
    }

    public int getGroupResId( int groupPosition ) {
        return typedArray.getResourceId( groupPosition * 4, 0 );
    }

    public String getGroupName( int groupPosition ) {
        return typedArray.getString( groupPosition * 4 + 2 );
    }
}
