/*
 * Abstract set of callbacks that RenderView calls with gestures, selection and order changes, and
 * that also serves as RenderView's page controller. Channel arguments are bit masks, one bit per
 * channel number. RenderView reads activeChannels to decide which channels are visible. A fling
 * that goes past the layout's pages reaches onFling through changePage.
 */
package com.lanvolio.standalone.view;

import android.content.Context;

/**
 * Gestures and changes of a RenderView. Channel masks hold one bit per channel number.<br>
 * It is also the view's page controller (RenderView.pageController): a page that the layout cannot
 * turn itself becomes onFling, and the layout tells it which channels it shows.
 */
public abstract class RenderListener
{
	/** Channels that the layout shows (bit per channel); -1 for all */
	int activeChannels = -1;

	/**
	 * @param context context of the page that listens
	 */
	public RenderListener(Context context)
	{
	}

	/**
	 * Two fingers move up or down over the selected channel while PTZ is on; 0 when they stop.
	 *
	 * @param dist vertical distance from where the fingers started (positive: down)
	 * @param maskFlags the selected channel
	 */
	public abstract void onSwipeVertical(float dist, int maskFlags);

	/** The view stopped animating. */
	public abstract void onIdle();

	/**
	 * A channel was tapped and is now the selected one.
	 *
	 * @param lowIndex position of the channel in the view
	 * @param lowChannel channel at that position
	 * @param highChannel the selected channel
	 */
	public abstract void onChannelChanged(int lowIndex, int lowChannel, int highChannel);

	/**
	 * A channel was dragged to another position.
	 *
	 * @param channelSort channel number at each position, 32 entries
	 */
	public abstract void onSortChanged(int[] channelSort);

	/**
	 * @param maskFlags channels shown when the touch ended
	 */
	public abstract void onTouchEnd(int maskFlags);

	/**
	 * One finger drags over the selected channel while PTZ is on.
	 *
	 * @param distX distance from where the finger went down
	 * @param distY distance from where the finger went down
	 * @param maskFlags the selected channel
	 */
	public abstract void onDrag(float distX, float distY, int maskFlags);

	/** The PTZ drag ended. */
	public abstract void onDragEnd(int maskFlags);

	/**
	 * @param lowIndex position of the double-tapped channel
	 * @param lowChannel the double-tapped channel
	 * @param highChannel channel to show alone, or -1 to go back to all channels
	 */
	public abstract void onDoubleClick(int lowIndex, int lowChannel, int highChannel);

	/**
	 * A fling that the layout does not turn into a page of its own.
	 *
	 * @param next true towards the next page
	 */
	public abstract void onFling(boolean next);

	/** Page controller: the layout has no page in that direction. */
	public void changePage(boolean next)
	{
		// Forwards straight to onFling, so a subclass handles a page the layout cannot turn and a
		// fling in the same place.
		onFling(next);
	}

	/** Page controller: the channels the layout now shows (bit per channel), -1 for all. */
	public void setActiveChannels(int mask)
	{
		// RenderView.getVisibleChannelFlags reads this package-private field and ANDs it with the
		// device's channel mask. The default -1 therefore means every channel of the device, e.g.
		// -1 with 4 channels gives 0b1111, and any mask stored here is cut to the channel count in
		// the same way.
		activeChannels = mask;
	}
}
