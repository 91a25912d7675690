/*
 * WebView that acts as a nested scrolling child, so an enclosing scroll parent can take part of
 * each vertical drag. Every NestedScrollingChild method forwards to one
 * NestedScrollingChildHelper. onTouchEvent offers each move to the parent both before and after
 * the view's own share. It keeps the running window shift in nestedOffsetY and hands WebView a
 * copy of the event moved back by that amount. While the parent is moving the view, WebView's own
 * gesture is cancelled, and a synthetic down restarts it once the parent stops.
 */
package cn.calvenex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

import androidx.core.view.MotionEventCompat;
import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingChildHelper;
import androidx.core.view.ViewCompat;

public class NestedWebView extends WebView implements NestedScrollingChild {
    /**
     * Out-arrays reused across events. scrollOffset receives the view's shift in its window from
     * the last dispatch, and scrollConsumed receives the distances the parent consumed.
     */
    private final int[] scrollOffset = new int[2];
    /**
     * Total vertical window shift since the last ACTION_DOWN.
     */
    private int nestedOffsetY;
    private final int[] scrollConsumed = new int[2];

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedHelper();
    }

    private NestedScrollingChildHelper nestedHelper;

    private void initNestedHelper() {
        nestedHelper = new NestedScrollingChildHelper(this);
        // This goes through the override below, so the helper has to exist before this call.
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean dispatchNestedFling( float velocityX, float velocityY, boolean consumed ) {
        return nestedHelper.dispatchNestedFling( velocityX, velocityY, consumed );
    }

    @Override
    public boolean dispatchNestedPreFling( float velocityX, float velocityY ) {
        return nestedHelper.dispatchNestedPreFling( velocityX, velocityY );
    }

    @Override
    public boolean dispatchNestedPreScroll( int dx, int dy, int[] consumed, int[] offsetInWindow ) {
        return nestedHelper.dispatchNestedPreScroll( dx, dy, consumed, offsetInWindow );
    }

    @Override
    public boolean dispatchNestedScroll( int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow ) {
        return nestedHelper.dispatchNestedScroll( dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow );
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return nestedHelper.hasNestedScrollingParent();
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return nestedHelper.isNestedScrollingEnabled();
    }

    @Override
    public void setNestedScrollingEnabled( boolean enabled ) {
        nestedHelper.setNestedScrollingEnabled( enabled );
    }

    @Override
    public boolean startNestedScroll( int axes ) {
        return nestedHelper.startNestedScroll( axes );
    }

    @Override
    public void stopNestedScroll() {
        nestedHelper.stopNestedScroll();
    }

    private int lastY;
    private boolean dragStarted;
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        boolean retValue = false;
        // A copy keeps the shifted coordinates off the caller's event. It is recycled at the end
        // on every path.
        MotionEvent shiftedEvent = MotionEvent.obtain( event );

        int action = MotionEventCompat.getActionMasked( event );
        if ( action == MotionEvent.ACTION_DOWN ) {
            nestedOffsetY = 0;
        }
        int y = (int) event.getY();
        // Adds back the distance the view has moved in its window, so the coordinates WebView sees
        // stay continuous. Only the copy is shifted; the caller's event stays as it came.
        shiftedEvent.offsetLocation( 0, nestedOffsetY );

        switch ( action ) {
            case MotionEvent.ACTION_DOWN: {
                lastY = y;
                // start NestedScroll
                startNestedScroll( ViewCompat.SCROLL_AXIS_VERTICAL );
                // The original event is passed on DOWN. It matches the copy, since the offset was
                // just reset to 0.
                retValue = super.onTouchEvent( event );
                dragStarted = false;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // The delta is positive when the finger moves up: lastY 500 and y 480 give 20, so
                // the content should scroll down.
                int deltaY = lastY - y;
                // NestedPreScroll
                if ( dispatchNestedPreScroll( 0, deltaY, scrollConsumed, scrollOffset ) ) {
                    // The parent's share is removed: with 20 asked and 15 consumed, 5 is left for
                    // this view.
                    deltaY -= scrollConsumed[1];
                    shiftedEvent.offsetLocation( 0, scrollOffset[1] );
                    nestedOffsetY += scrollOffset[1];
                }
                int oldY = getScrollY();
                // lastY is stored in the view's shifted frame, so the next delta does not count
                // the shift as finger movement.
                lastY = y - scrollOffset[1];
                // Scroll is clamped only at the top. At scrollY 0, a delta of -20 gives 0 consumed
                // and -20 unconsumed for the parent. The actual scroll is still left to WebView
                // itself.
                int newScrollY = Math.max( 0, oldY + deltaY );
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // NestedScroll
                if ( dispatchNestedScroll( 0, dyConsumed, 0, dyUnconsumed, scrollOffset ) ) {
                    lastY -= scrollOffset[1];
                    shiftedEvent.offsetLocation( 0, scrollOffset[1] );
                    nestedOffsetY += scrollOffset[1];
                }
                // When there is neither a consumed share nor a shift, WebView handles the move. If
                // a parent drag was running, the move is resent as DOWN so WebView starts a fresh
                // gesture from this point.
                if ( scrollConsumed[1] == 0 && scrollOffset[1] == 0 ) {
                    if ( dragStarted ) {
                        dragStarted = false;
                        shiftedEvent.setAction( MotionEvent.ACTION_DOWN );
                        super.onTouchEvent( shiftedEvent );
                    } else {
                        retValue = super.onTouchEvent( shiftedEvent );
                    }
                } else if ( Math.abs( lastY - y ) >= 10 ) {
                    if ( !dragStarted ) {
                        dragStarted = true;
                        // cancel the WebView's own touch handling while the parent scrolls
                        MotionEvent cancel = MotionEvent.obtain(
                                        0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0 );
                        super.onTouchEvent( cancel );
                        cancel.recycle();
                    }
                }
                break;
            }

            // A secondary finger lifting is ignored.
            case MotionEvent.ACTION_POINTER_UP: {
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            // Each of these ends the nested scroll, including a second finger going down.
            case MotionEvent.ACTION_POINTER_DOWN: {
                stopNestedScroll();
                retValue = super.onTouchEvent( shiftedEvent );
                break;
            }
        }
        shiftedEvent.recycle();
        return retValue;
    }
}
