/*
 * Turns one press-and-release on a view into either a click or a horizontal swipe for a
 * SwipeInterface. ACTION_DOWN records x and calls onTouch, and ACTION_UP measures the horizontal
 * travel against a 50 dp threshold.
 */
package info.meltanix.core.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class ActivitySwipeDetector implements View.OnTouchListener {
	public interface SwipeInterface {
		void onLeftToRight(View v);

		void onRightToLeft(View v);

		void onTouch(View v);

		void onClick(View v);
	}

	private static final int MIN_DISTANCE_DP = 50;
	private final SwipeInterface listener;
	private final boolean consume;
	private final float minDistance;
	private float downX;

	public ActivitySwipeDetector(Activity activity, SwipeInterface listener, boolean consume) {
		this.listener = listener;
		this.consume = consume;
		// The dp threshold is converted to pixels once; at density 2.0 it is 100 px.
		minDistance = MIN_DISTANCE_DP * activity.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			listener.onTouch(v);
			break;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;

			// Travel below the threshold in either direction is a click; at 100 px, a travel of
			// -99 is a click and -100 is a right-to-left swipe.
			if (Math.abs(deltaX) < minDistance)
				listener.onClick(v);
			else if (deltaX > 0)
				listener.onLeftToRight(v);
			else
				listener.onRightToLeft(v);
			break;
		}

		// Returned for every action, so when consume is true the view's own touch handling never
		// receives these events.
		return consume;
	}
}
