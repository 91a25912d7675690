/*
 * Draws a drawable divider under each visible RecyclerView child, spanning the list width inside
 * its horizontal padding. No item offsets are added, so the divider is painted just past the
 * child's bottom margin with no extra space reserved.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;

    public DividerDecoration(Context context, int dividerResId) {
        divider = ContextCompat.getDrawable(context, dividerResId );
    }

    @Override
    public void onDraw( Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // A child ending at 200 with bottom margin 8 and a 2 px divider gets bounds from 208
            // to 210.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
