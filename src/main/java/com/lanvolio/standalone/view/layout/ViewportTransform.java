/*
 * Keeps a content-to-screen transform and drives it from touch and a per-frame clock. handleTouch
 * pans directly, and handleFling takes the same events into a VelocityTracker and may start an
 * inertial scroll. update() is meant to run every frame to apply that scroll, any auto-scroll and
 * the glide back into bounds, and isAnimating() tells the caller whether another frame is needed.
 * All bounds come from minX/maxX/minY/maxY, so the content, viewport and margin sizes must be set
 * before reset() or update() give sensible positions.
 */
package com.lanvolio.standalone.view.layout;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Maps content space to screen space: screen = content * scale + translation.<br>
 * Content larger than the viewport is panned by touch, keeps scrolling after a vertical fling and
 * auto-scrolls while a channel is dragged near an edge; it stays within the viewport. Content
 * smaller than the viewport stays put: centred horizontally, and vertically placed so that the
 * space left above and below it is in the ratio of the vertical margins. When the bounds change,
 * the content glides back into them.<br>
 * Velocities are in pixels per 16 ms (one frame at 60 fps).
 */
public class ViewportTransform
{
	/** Release speed below which a touch is no fling */
	private static final float MIN_FLING_VELOCITY = 3.0f;
	/** Share of the scroll speed kept after 16 ms */
	private static final float FRICTION = 0.95f;

	private float contentWidth = 0.0f, contentHeight = 0.0f;
	private float viewportWidth = 0.0f, viewportHeight = 0.0f;
	private float marginTop = 0.0f, marginBottom = 0.0f;
	private float scale = 1.0f;
	private float translationX = 0.0f, translationY = 0.0f;
	/** Velocity of the last fling */
	private float velocityX = 0.0f, velocityY = 0.0f;
	/** Speed of the running inertial scroll, 0 when none runs */
	private float scrollVelocityY = 0.0f;
	/**
	 * Pixels added to the translation on every update() while non-zero, whatever the elapsed time.
	 */
	private float autoScrollX = 0.0f, autoScrollY = 0.0f;
	/**
	 * Time of the previous update(); -1 makes the first update() count as exactly one frame.
	 */
	private long lastUpdate = -1L;

	/**
	 * While true, update() leaves out the glide back into bounds, so it waits until the finger
	 * lifts.
	 */
	private boolean touching = false;
	/**
	 * The pointer that pans; ACTION_MOVE ignores all the others.
	 */
	private int pointerId = -1;
	private float lastX, lastY;
	private VelocityTracker tracker = null;

	public void setContentSize(float width, float height)
	{
		contentWidth = width;
		contentHeight = height;
	}

	public void setViewportSize(float width, float height)
	{
		viewportWidth = width;
		viewportHeight = height;
	}

	/**
	 * @param top space above the content
	 * @param bottom space below the content
	 */
	public void setVerticalMargins(float top, float bottom)
	{
		marginTop = top;
		marginBottom = bottom;
	}

	/** Puts the content at its rest position (top-left when larger than the viewport), motion stopped. */
	public void reset()
	{
		// For large content the max values are the top-left extreme, 0. For small content min
		// equals max, which is the fixed rest position.
		translationX = maxX();
		translationY = maxY();
		scrollVelocityY = 0.0f;
		autoScrollX = 0.0f;
		autoScrollY = 0.0f;
	}

	/**
	 * Copies only the transform, not sizes, margins or motion, so the target's own bounds apply at
	 * its next update().
	 */
	public void copyTo(ViewportTransform target)
	{
		target.translationX = translationX;
		target.translationY = translationY;
		target.scale = scale;
	}

	/**
	 * Pans the content with the finger.
	 */
	public void handleTouch(MotionEvent event)
	{
		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			// A new touch stops an inertial scroll at once.
			scrollVelocityY = 0.0f;
			pointerId = event.getPointerId(0);
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE: {
			int index = event.findPointerIndex(pointerId);
			if(index < 0)
				break;
			// Pans by the finger's movement since the last event, clamped so that large content
			// never uncovers the viewport and small content does not move.
			translationX = clamp(translationX + event.getX(index) - lastX, minX(), maxX());
			translationY = clamp(translationY + event.getY(index) - lastY, minY(), maxY());
			lastX = event.getX(index);
			lastY = event.getY(index);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			// The panning finger left: another one takes over.
			if(event.getPointerId(event.getActionIndex()) == pointerId) {
				// The lifting pointer is still in the event: if it is index 0, index 1 takes over,
				// otherwise index 0 does.
				int index = (event.getActionIndex() == 0)? 1: 0;
				pointerId = event.getPointerId(index);
				lastX = event.getX(index);
				lastY = event.getY(index);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			break;
		default:
			break;
		}
	}

	/**
	 * Follows the touch's speed; on release, a fast enough touch is a fling: its velocity is kept
	 * (getVelocityX/Y) and a mostly vertical fling over content taller than the viewport keeps
	 * scrolling.
	 *
	 * @return true when the touch ended with a fling
	 */
	public boolean handleFling(MotionEvent event)
	{
		if(null == tracker)
			tracker = VelocityTracker.obtain();
		int action = event.getActionMasked();
		if(action == MotionEvent.ACTION_DOWN)
			tracker.clear();
		tracker.addMovement(event);
		if(action != MotionEvent.ACTION_UP)
			return false;

		// Units of 16 ms give pixels per frame, the same unit as MIN_FLING_VELOCITY and the scroll
		// step in update().
		tracker.computeCurrentVelocity(16);
		float vX = tracker.getXVelocity();
		float vY = tracker.getYVelocity();
		// E.g. vX = 2 and vY = 2 give about 2.83, below 3, so this is no fling.
		if(Math.hypot(vX, vY) < MIN_FLING_VELOCITY)
			return false;

		velocityX = vX;
		velocityY = vY;
		// Only vertical motion continues, and only when minY < maxY, that is when the scaled
		// content is taller than the viewport.
		if(Math.abs(vY) > Math.abs(vX) && minY() < maxY())
			scrollVelocityY = vY;
		return true;
	}

	/**
	 * @param dx pixels added to the horizontal translation on each update, 0 to stop
	 * @param dy pixels added to the vertical translation on each update, 0 to stop
	 */
	public void setAutoScroll(float dx, float dy)
	{
		autoScrollX = dx;
		autoScrollY = dy;
	}

	/**
	 * Moves the content on by its inertial scroll, its auto-scroll, and back into its bounds.
	 */
	public void update()
	{
		final long now = SystemClock.uptimeMillis();
		// Elapsed time in 16 ms frames, limited so that a long pause does not jump.
		final float frames = (lastUpdate < 0L)? 1.0f: Math.min((now - lastUpdate) / 16.0f, 4.0f);
		lastUpdate = now;

		if(scrollVelocityY != 0.0f) {
			float moved = translationY + scrollVelocityY * frames;
			translationY = clamp(moved, minY(), maxY());
			// Friction compounds per frame: after 2 frames the speed is 0.95^2, about 0.90 of what
			// it was.
			scrollVelocityY *= (float)Math.pow(FRICTION, frames);
			// Hitting a bound, or dropping below half a pixel per frame, ends the scroll.
			if(translationY != moved || Math.abs(scrollVelocityY) < 0.5f)
				scrollVelocityY = 0.0f;
		}

		if(autoScrollX != 0.0f || autoScrollY != 0.0f) {
			// Auto-scroll adds a fixed step per call, not per elapsed frame, clamped to the same
			// bounds as panning.
			translationX = clamp(translationX + autoScrollX, minX(), maxX());
			translationY = clamp(translationY + autoScrollY, minY(), maxY());
		}

		if(!touching) {
			// Content left out of bounds, e.g. after a size change, glides back instead of
			// jumping.
			translationX = settle(translationX, clamp(translationX, minX(), maxX()), frames);
			translationY = settle(translationY, clamp(translationY, minY(), maxY()), frames);
		}
	}

	/** @return true while an inertial scroll runs */
	public boolean isScrolling()
	{
		return scrollVelocityY != 0.0f;
	}

	/** @return true while the content moves on its own */
	public boolean isAnimating()
	{
		// Also true while untouched content sits out of bounds, since update() still has a glide
		// to run.
		return scrollVelocityY != 0.0f || autoScrollX != 0.0f || autoScrollY != 0.0f
			|| (!touching && (translationX != clamp(translationX, minX(), maxX())
				|| translationY != clamp(translationY, minY(), maxY())));
	}

	public float getScale()
	{
		return scale;
	}

	public float getTranslationX()
	{
		return translationX;
	}

	public float getTranslationY()
	{
		return translationY;
	}

	public float getVelocityX()
	{
		return velocityX;
	}

	public float getVelocityY()
	{
		return velocityY;
	}

	private float minX()
	{
		float width = contentWidth * scale;
		// When the content is narrower than the viewport, min and max are both the centring
		// offset, so it cannot move (viewport 1000, content 600: both 200). When it is wider, the
		// range runs from viewport minus width (right edges aligned) up to 0.
		return (width <= viewportWidth)? (viewportWidth - width) * 0.5f: viewportWidth - width;
	}

	private float maxX()
	{
		float width = contentWidth * scale;
		return (width <= viewportWidth)? (viewportWidth - width) * 0.5f: 0.0f;
	}

	private float minY()
	{
		float height = contentHeight * scale;
		return (height <= viewportHeight)? restY(height): viewportHeight - height;
	}

	private float maxY()
	{
		float height = contentHeight * scale;
		return (height <= viewportHeight)? restY(height): 0.0f;
	}

	/** Top of content smaller than the viewport: the free space split in the margins' ratio */
	private float restY(float height)
	{
		float margins = marginTop + marginBottom;
		// With no margins the free space splits evenly. E.g. viewport 800, content 500, margins 40
		// and 120 give a ratio of 0.25 and a top at 75.
		float ratio = (margins > 0.0f)? marginTop / margins: 0.5f;
		return (viewportHeight - height) * ratio;
	}

	/** A quarter of the way to the target per frame, snapping when close */
	private static float settle(float value, float target, float frames)
	{
		// The step grows with the elapsed frames and is capped at 1, so it never overshoots; e.g.
		// 2 frames cover half the remaining gap.
		float step = Math.min(1.0f, 0.25f * frames);
		float next = value + (target - value) * step;
		// The snap ends the approach; without it translation would never equal the clamped value
		// and isAnimating() would stay true.
		return (Math.abs(target - next) < 0.5f)? target: next;
	}

	private static float clamp(float value, float min, float max)
	{
		return (value < min)? min: ((value > max)? max: value);
	}
}
