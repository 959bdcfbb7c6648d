/*
 * Owns the target's touch listener and turns its events into a drag of translationY. A touch must
 * move past the system touch slop before sliding starts; after that the panel follows the finger,
 * clamped to 0..slideDistance. On release, snapEnabled decides whether the panel animates to the
 * nearer end or stays where it is. Touches arrive only after setTarget has attached the listener,
 * and the listener hears of touch start and end, slide start and slide end.
 */
package core.base.app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Lets a panel at the bottom be slid down and up by touch: a drag on the target moves its
 * translationY between 0 (open) and the slide distance (closed); on release it snaps to the nearer
 * end when snapping is on.
 */
public class SlideMenuController
{
	public interface SlideListener
	{
		/** @param closed true when the panel ended at the slide distance */
		void onSlideEnd(boolean closed);

		/** The panel started to move. */
		void onSlideStart();

		/** @param released false when a touch on the panel starts, true when it ends */
		void onTouchChanged(boolean released);
	}

	private final int touchSlop;
	private View target = null;
	private SlideListener listener = null;
	private boolean snapEnabled = false;
	private int slideDistance = 0;
	private float downY = 0.0f;
	private float startTranslation = 0.0f;
	private boolean sliding = false;

	public SlideMenuController(Context context)
	{
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setSnapEnabled(boolean enabled)
	{
		snapEnabled = enabled;
	}

	/** @param distance how far the panel moves down to close, px */
	public void setSlideDistance(int distance)
	{
		slideDistance = distance;
	}

	public void setListener(SlideListener listener)
	{
		this.listener = listener;
	}

	public void setTarget(View target)
	{
		this.target = target;
		target.setOnTouchListener(new View.OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				handleTouch(event);
				// Consuming every event keeps the whole gesture, UP included, coming to this
				// listener.
				return true;
			}
		});
	}

	private void handleTouch(MotionEvent event)
	{
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getRawY();
			// Each touch starts unslid, so a tap never moves the panel.
			sliding = false;
			if(null != listener)
				listener.onTouchChanged(false);
			break;
		case MotionEvent.ACTION_MOVE:
			if(!sliding) {
				// Below the slop the touch may still be a tap.
				if(Math.abs(event.getRawY() - downY) < touchSlop)
					break;
				// The panel follows the finger from here on, taken over from any running animation.
				sliding = true;
				target.animate().cancel();
				startTranslation = target.getTranslationY();
				// Measuring from here means the panel does not jump by the slop distance when
				// sliding begins.
				downY = event.getRawY();
				if(null != listener)
					listener.onSlideStart();
			}
			// E.g. slideDistance 300, starting at 0, with the finger 450 px down: clamped to 300.
			target.setTranslationY(Math.max(0.0f,
				Math.min(startTranslation + event.getRawY() - downY, slideDistance)));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if(null != listener)
				listener.onTouchChanged(true);
			// A touch that never slid ends without onSlideEnd.
			if(!sliding)
				break;
			sliding = false;
			final float translation = target.getTranslationY();
			final boolean closed;
			if(snapEnabled) {
				// Closes past the midpoint: with a distance of 300, a release at 151 animates to
				// 300, and one at 150 animates back to 0.
				closed = translation > slideDistance * 0.5f;
				target.animate().translationY(closed? slideDistance: 0.0f).setDuration(200).start();
			} else
				closed = translation >= slideDistance;
			// With snapping, closed is the end point of the 200 ms animation, reported as soon as
			// it starts.
			if(null != listener)
				listener.onSlideEnd(closed);
			break;
		default:
			break;
		}
	}
}
