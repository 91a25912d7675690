/*
 * Starts a drag in onInterceptTouchEvent when a press lands on a visible grabber, then takes every
 * later event in onTouchEvent until the finger lifts or the gesture is cancelled. dragPos holds
 * the dragged position between the two methods and is INVALID_POSITION when no drag is under way.
 * The dragged row is dimmed to half opacity until the drag ends.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.calvenex.R;

/**
 * A list whose rows can be reordered by dragging. A drag starts on a row's grabber view
 * (R.id.grabber; rows without one cannot be dragged) and ends where the finger is lifted, which
 * reports the two positions to the drop listener. The list itself moves nothing.
 */
public class TouchListView extends ListView {
    public interface DropListener {
        void drop( int from, int to );
    }

    private DropListener dropListener = null;
    private int dragPos = INVALID_POSITION;

    public TouchListView( Context context ) {
        super( context );
    }

    public TouchListView( Context context, AttributeSet attrs ) {
        super( context, attrs );
    }

    public void setDropListener( DropListener listener ) {
        dropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent( MotionEvent ev ) {
        if ( dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN ) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int pos = pointToPosition( x, y );
            // getChildAt counts only visible rows: position 7 with first visible position 5 is
            // child 2.
            View row = pos == INVALID_POSITION ? null : getChildAt( pos - getFirstVisiblePosition() );
            View grabber = row == null ? null : row.findViewById( R.id.grabber );
            if ( grabber != null && grabber.isShown() ) {
                Rect r = new Rect( 0, 0, grabber.getWidth(), grabber.getHeight() );
                // The grabber's bounds are moved into the list's coordinates so they can be tested
                // against the touch point.
                offsetDescendantRectToMyCoords( grabber, r );
                if ( r.contains( x, y ) ) {
                    dragPos = pos;
                    row.setAlpha( 0.5f );
                    // Intercepting the down event sends it, and the rest of the gesture, to
                    // onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent( ev );
    }

    @Override
    public boolean onTouchEvent( MotionEvent ev ) {
        if ( dragPos == INVALID_POSITION ) {
            return super.onTouchEvent( ev );
        }
        int action = ev.getAction();
        // Move events are consumed with no visible change; the row itself never moves.
        if ( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ) {
            int from = dragPos;
            dragPos = INVALID_POSITION;
            View row = getChildAt( from - getFirstVisiblePosition() );
            if ( row != null ) {
                row.setAlpha( 1f );
            }
            int to = pointToPosition( (int) ev.getX(), (int) ev.getY() );
            // A cancel, a lift outside any row, or a lift on the starting row drops nothing;
            // lifting on row 5 after grabbing row 2 calls drop(2, 5).
            if ( action == MotionEvent.ACTION_UP && to != INVALID_POSITION && to != from ) {
                dropListener.drop( from, to );
            }
        }
        return true;
    }
}
