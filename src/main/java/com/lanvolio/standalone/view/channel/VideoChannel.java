/*
 * Holds one channel's rect and moves it once per frame. A caller sets start*, target* and
 * animationDuration, then calls update() every frame; update() interpolates the content-space
 * centre and size and derives the screen edges from them. The getters only report what the last
 * update() computed, so they read 0 before the first call. To restart the animation, set
 * animationStartTime back to -1 along with a new duration; the next update() then takes that
 * call's time as the start.
 */
package com.lanvolio.standalone.view.channel;

/**
 * Where one channel's video sits: a rect given by its centre and size in content space (the
 * coordinates the ChannelLayout works in), animated from start* to target* over
 * animationDuration. A negative size means hidden. update() also keeps the rect in screen space
 * (screen = content * scale + translation).
 */
public class VideoChannel
{
	/** Channel number of the video, the bit index of this channel in channel masks */
	public int slot;

	/**
	 * Where the rect ends up; update() also uses these directly when no animation runs.
	 */
	public float targetX, targetY, targetWidth, targetHeight;
	/**
	 * Where the rect is at t = 0; ignored once animationDuration is back to -1.
	 */
	public float startX, startY, startWidth, startHeight;
	/** Length of the running animation in ms; -1 when no animation runs */
	public long animationDuration = -1L;
	/** When the animation started; -1 until the next update starts it */
	public long animationStartTime = -1L;
	/** Zoom step of the video; 0 when not zoomed */
	public int zoomLevel = 0;

	/** Current rect in content space */
	private float x, y, width, height;
	/** Current rect in screen space */
	private float left, top, right, bottom;

	public VideoChannel(int slot)
	{
		this.slot = slot;
	}

	/**
	 * Moves the rect on along its animation (or to the target when none runs) and maps it to the
	 * screen.
	 *
	 * @param now current time in ms
	 * @param translationX screen position of the content origin
	 * @param translationY screen position of the content origin
	 * @param scale content scale
	 */
	public void update(long now, float translationX, float translationY, float scale)
	{
		// Any duration of 0 or more means an animation is pending or running.
		if(animationDuration > -1L) {
			if(animationStartTime < 0L)
				animationStartTime = now;
			// Linear progress from 0 to 1, where a zero duration jumps straight to the end instead
			// of dividing by zero. E.g. 150 ms into a 300 ms animation gives t = 0.5, which the
			// easing below turns into 0.75.
			float t = (animationDuration > 0L)?
				(now - animationStartTime) / (float)animationDuration: 1.0f;
			// Reaching the end stops the animation, so later updates take the else branch and sit
			// on the target.
			if(t >= 1.0f) {
				t = 1.0f;
				animationDuration = -1L;
			}
			// Ease out: fast at first, slowing down towards the target.
			t = 1.0f - (1.0f - t) * (1.0f - t);
			x = startX + (targetX - startX) * t;
			y = startY + (targetY - startY) * t;
			width = startWidth + (targetWidth - startWidth) * t;
			height = startHeight + (targetHeight - startHeight) * t;
		} else {
			x = targetX;
			y = targetY;
			width = targetWidth;
			height = targetHeight;
		}

		// Each edge is half the size either side of the centre. E.g. x = 100, width = 40, scale =
		// 2, translationX = 10 gives left = 170 and right = 250. A negative size swaps the edges,
		// so left > right for a hidden rect.
		left = (x - width * 0.5f) * scale + translationX;
		right = (x + width * 0.5f) * scale + translationX;
		top = (y - height * 0.5f) * scale + translationY;
		bottom = (y + height * 0.5f) * scale + translationY;
	}

	/** @return centre x in content space */
	public float getX()
	{
		return x;
	}

	/** @return centre y in content space */
	public float getY()
	{
		return y;
	}

	/** @return width in content space (negative when hidden) */
	public float getWidth()
	{
		return width;
	}

	/** @return height in content space (negative when hidden) */
	public float getHeight()
	{
		return height;
	}

	/** @return left edge on the screen */
	public float getLeft()
	{
		return left;
	}

	/** @return right edge on the screen */
	public float getRight()
	{
		return right;
	}

	/** @return top edge on the screen */
	public float getTop()
	{
		return top;
	}

	/** @return bottom edge on the screen */
	public float getBottom()
	{
		return bottom;
	}
}
