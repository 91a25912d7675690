package cn.calvenex;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Watches a view's touches and reports taps and horizontal swipes with the number of fingers
 * used (fingers). A tap's count is 1, or 2 for the second tap of a double tap; a swipe's direction
 * is 0 for a swipe to the left (forward) and 1 for a swipe to the right (back).
 */
public class ViewGestureFilter implements View.OnTouchListener {
	public interface GestureListener {
		void onTap(View v, int count, int fingers, MotionEvent e);

		void onSwipe(View v, int direction, int fingers, MotionEvent e);
	}

	private final GestureListener listener;
	private final int touchSlop;
	private final int swipeMinDistance;
	private float downX, downY;
	private int fingers = 0;
	private long lastTapTime = 0;
	private int tapCount = 0;

	public ViewGestureFilter(Context context, GestureListener listener) {
		this.listener = listener;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		swipeMinDistance = touchSlop * 6;
	}

	/**
	 * Never consumes the event, so the view still scrolls and follows links.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = e.getX();
				downY = e.getY();
				fingers = 1;
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				fingers = Math.max(fingers, e.getPointerCount());
				break;
			case MotionEvent.ACTION_UP:
				float dx = e.getX() - downX;
				float dy = e.getY() - downY;
				if (listener == null)
					break;
				if (Math.abs(dx) >= swipeMinDistance && Math.abs(dx) > Math.abs(dy) * 2) {
					tapCount = 0;
					listener.onSwipe(v, dx < 0 ? 0 : 1, fingers, e);
				} else if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) {
					// A tap within the double-tap timeout of the last one counts as its second tap.
					long now = e.getEventTime();
					tapCount = (tapCount == 1 && now - lastTapTime <= ViewConfiguration.getDoubleTapTimeout()) ? 2 : 1;
					lastTapTime = now;
					listener.onTap(v, tapCount, fingers, e);
				}
				break;
		}
		return false;
	}
}
