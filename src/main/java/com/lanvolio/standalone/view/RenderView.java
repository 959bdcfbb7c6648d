/*
 * Draws up to 32 channel tiles where the ChannelLayout places them and turns touches into layout
 * moves and listener callbacks. Positions map to channel numbers through channelSort, while the
 * per-channel arrays are indexed by channel number, so lookups go through channelAt and indexOf.
 * The stream setters only store values. onDraw, driven by the periodic redraw runnable or by
 * requestRender, takes new frames and reports the visible channel mask whenever it has changed.
 * onTouchEvent routes each touch to one mode (reordering, two-finger swipe, PTZ drag, or the
 * layout's select and fling) and ends every touch with onTouchEnd.
 */
package com.lanvolio.standalone.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.view.channel.ChannelFrame;
import com.lanvolio.standalone.view.channel.VideoChannel;
import com.lanvolio.standalone.view.layout.ChannelLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The live view: draws each channel where its ChannelLayout puts it (the channel's latest frame,
 * its name in the header, the OSD time and the POS text) and turns touches into layout moves and
 * RenderListener calls.<br>
 * Channels (0-31) are shown in the order of the channel sort: position i shows channel
 * channelSort[i]. A channel can be shown alone in high resolution (setHighResChannel), channels
 * can be selected (selectChannel), and one position is the selected one that PTZ, audio and the
 * highlight follow (selectedIndex).<br>
 * Gestures: a tap selects the channel (onChannelChanged); a double tap asks to show it alone or to
 * go back to all channels (onDoubleClick); a long press picks a channel up to move it to another
 * position (onSortChanged); a fling turns the layout's page or, past the last one, goes to
 * onFling. With PTZ on, a drag that starts on the selected channel goes to onDrag / onDragEnd and
 * two fingers moving vertically to onSwipeVertical. onTouchEnd follows every touch, and any
 * change of the channels shown.
 */
public class RenderView extends View
{
	/** Redraw interval while resumed: about 15 frames per second */
	private static final long REDRAW_INTERVAL_MS = 66L;

	/** PTZ input by drag and swipe on the selected channel */
	public boolean ptzEnabled = false;
	/** Show the POS text over the channels */
	public boolean posVisible = false;
	/** Show the channels' time over them */
	public boolean osdVisible = false;
	/** Position of the selected channel, -1 for none */
	public int selectedIndex = -1;
	/** Position that the layout shows first: its page, or the channel shown alone */
	public int currentChannel = 0;
	/** Turns pages the layout cannot turn itself; the RenderListener */
	public RenderListener pageController = null;

	/**
	 * Set by setRenderModule. While it is null, onDraw paints black only and onTouchEvent consumes
	 * nothing.
	 */
	private ChannelLayout layout = null;
	private RenderListener listener = null;

	/**
	 * Number of positions in use (0-32). Every loop and lookup stops here, so channels past it are
	 * never drawn or reported.
	 */
	private int channelCount = 0;
	/** Channel shown at each position */
	private final int[] channelSort = new int[32];
	/**
	 * One VideoChannel per channel number, created once in the constructor. drawChannel and
	 * isOnSelectedChannel read their bounds.
	 */
	private final VideoChannel[] channels = new VideoChannel[32];
	/**
	 * Channel being dragged during a reorder. onDraw skips it in the normal pass and draws it
	 * last, so it lies on top of the other tiles.
	 */
	private VideoChannel floatingChannel = null;
	/**
	 * Set by moveChannel and cleared by onChannelDropped, so a single onSortChanged reports a
	 * whole drag, however many moves it made.
	 */
	private boolean sortChanged = false;
	/** Selected channels, bit per channel */
	private int selection = 0;
	/**
	 * Channel shown alone, -1 for none. While it is set, it alone forms the visible and
	 * high-stream masks, and no borders are drawn.
	 */
	private int highResChannel = -1;

	// Per channel: stream size, frame, name, time (seconds of the day, -1 none), POS text
	private final int[] streamWidth = new int[32];
	private final int[] streamHeight = new int[32];
	/**
	 * Set by setStreamInfo and cleared by currentFrame after it captures, so a frame is captured
	 * once per stream report or bitmap resize.
	 */
	private final boolean[] newFrame = new boolean[32];
	private final Bitmap[] frames = new Bitmap[32];
	private final String[] names = new String[32];
	/**
	 * -1 hides the OSD time; the constructor and setChannelCount reset entries to -1.
	 */
	private final int[] times = new int[32];
	private final String[] posTexts = new String[32];

	// Touch state
	private final GestureDetector gestureDetector;
	/**
	 * True only while onDoubleTap calls layout.handleTap, so a showController call made during
	 * that call takes the double-tap branch.
	 */
	private boolean doubleTap = false;
	/**
	 * Set by onLongPress. While it is true, every event goes to layout.handleTouch until the touch
	 * ends.
	 */
	private boolean reordering = false;
	/**
	 * Decided on ACTION_DOWN: PTZ is on and the finger came down on the selected channel.
	 */
	private boolean ptzDrag = false;
	private boolean swiping = false;
	/**
	 * downX and downY mark where the first finger went down and are the origin of onDrag's
	 * distances. swipeStartY is the average y of the fingers when the second one came down.
	 */
	private float downX, downY, swipeStartY;
	/**
	 * Animation state at the previous draw, so onIdle fires only once when an animation stops.
	 */
	private boolean wasAnimating = false;
	/** Channels shown as last reported with onTouchEnd */
	private int reportedFlags = 0;

	private final float density;
	private final Paint fillPaint = new Paint();
	/**
	 * Bitmap filtering smooths frames that are scaled to fit their tile.
	 */
	private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	/**
	 * Posts itself again after each invalidate, so once started it redraws every 66 ms until
	 * onPause removes it.
	 */
	private final Runnable redraw = new Runnable() {
		@Override
		public void run() {
			invalidate();
			postDelayed(this, REDRAW_INTERVAL_MS);
		}
	};

	public RenderView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		// Every channel starts at its own position and with no time.
		for(int i = 0; i < 32; ++i) {
			channels[i] = new VideoChannel(i);
			channelSort[i] = i;
			times[i] = -1;
		}
		fillPaint.setColor(0xFF202020);
		borderPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.WHITE);
		textPaint.setShadowLayer(2.0f, 1.0f, 1.0f, Color.BLACK);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Cleared here as well, so a showController call made during this tap sees a
				// single tap.
				doubleTap = false;
				if(null != layout)
					layout.handleTap(e);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				doubleTap = true;
				if(null != layout)
					layout.handleTap(e);
				doubleTap = false;
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				// No reorder starts while a PTZ drag or a swipe owns the touch.
				if(null == layout || ptzDrag || swiping)
					return;
				// The layout picks up the channel under the touch and drags it until the touch ends.
				reordering = true;
				// Sends an ACTION_DOWN at the long-press point; from here onTouchEvent feeds the
				// rest of the touch to handleTouch.
				layout.handleTouch(e, MotionEvent.ACTION_DOWN);
				requestRender();
			}
		});
	}

	// region Layout

	public void setRenderModule(ChannelLayout layout)
	{
		this.layout = layout;
		layout.setRenderView(this);
		// Before the first layout pass, getWidth and getHeight are still 0; onSizeChanged passes
		// the real size later.
		layout.setScreenSize(getWidth(), getHeight());
		layout.layoutPages(true);
		requestRender();
	}

	public ChannelLayout getRenderModule()
	{
		return layout;
	}

	/** Lays the channels out again at once, scroll position reset. */
	public void resetLayout()
	{
		if(null != layout)
			layout.layoutPages(false);
	}

	/**
	 * @param channel channel to show alone in high resolution, which becomes the selection and
	 *                the current position; -1 for none (a channel that was shown alone is then
	 *                no longer selected)
	 */
	public void setHighResChannel(int channel)
	{
		// The channel becomes the only selected one, e.g. channel 5 gives selection 0b100000 and,
		// if it is shown at position 2, selectedIndex and currentChannel 2.
		if(channel >= 0) {
			selection = 1 << channel;
			selectedIndex = indexOf(channel);
			if(selectedIndex >= 0)
				currentChannel = selectedIndex;
		} else if(highResChannel >= 0)
			selection = 0;
		highResChannel = channel;
		relayout();
	}

	public int getHighResChannel()
	{
		return highResChannel;
	}

	/** @return the video of the channel shown alone, null for none */
	public VideoChannel getHighresVideo()
	{
		return (highResChannel >= 0)? channels[highResChannel]: null;
	}

	/**
	 * @param count number of channels of the device (0-32)
	 */
	public void setChannelCount(int count)
	{
		// Capped at 32 to match the per-channel arrays.
		channelCount = Math.min(count, 32);
		// Channels the device does not have lose their stream.
		for(int i = channelCount; i < 32; ++i) {
			streamWidth[i] = 0;
			streamHeight[i] = 0;
			times[i] = -1;
			posTexts[i] = null;
		}
		// Keeps only the selected channels below the new count, e.g. count 4 keeps bits 0b1111.
		selection &= countMask();
		if(currentChannel >= channelCount)
			currentChannel = 0;
		// A selected position past the count moves to the first position, or to none when there
		// are no channels.
		if(selectedIndex < 0 || selectedIndex >= channelCount)
			selectedIndex = (channelCount > 0)? 0: -1;
		relayout();
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	/**
	 * @param position position in the view (0-31)
	 * @return the video at that position, null past the channel count
	 */
	public VideoChannel getChannel(int position)
	{
		if(position < 0 || position >= channelCount)
			return null;
		return channels[channelSort[position]];
	}

	/**
	 * @param sort channel number at each position, 32 entries
	 */
	public void setSort(int[] sort)
	{
		// Copies exactly 32 entries, so sort must hold at least 32; arraycopy copies the values
		// rather than keeping the caller's array.
		System.arraycopy(sort, 0, channelSort, 0, 32);
		relayout();
	}

	/** Shows the channels in their own order again. */
	public void resetSort()
	{
		for(int i = 0; i < 32; ++i)
			channelSort[i] = i;
		relayout();
	}

	/**
	 * Moves the channel at position from to position to; the ones between move up by one.
	 */
	public void moveChannel(int from, int to)
	{
		// The selected channel is read before the shift so that selectedIndex can follow it
		// afterwards.
		final int selected = getSelectedChannel();
		final int moved = channelSort[from];
		// Shifts the positions in between one step toward from, e.g. moving from 1 to 3 turns
		// [A,B,C,D] into [A,C,D,B].
		if(from < to)
			System.arraycopy(channelSort, from + 1, channelSort, from, to - from);
		else
			System.arraycopy(channelSort, to, channelSort, to + 1, from - to);
		channelSort[to] = moved;
		sortChanged = true;
		// The selection stays on its channel.
		if(selected >= 0)
			selectedIndex = indexOf(selected);
	}

	/** @param channel the channel being dragged, drawn above the others; null when none */
	public void setFloatingChannel(VideoChannel channel)
	{
		floatingChannel = channel;
	}

	/** The dragged channel was put down: a changed order goes to onSortChanged. */
	public void onChannelDropped()
	{
		floatingChannel = null;
		// The listener gets a clone, so it cannot change channelSort through the array.
		if(sortChanged) {
			sortChanged = false;
			if(null != listener)
				listener.onSortChanged(channelSort.clone());
		}
		requestRender();
	}

	// endregion

	// region Selection and flags

	/** Adds channel to the selection and makes it the selected position. */
	public void selectChannel(int channel)
	{
		// Unlike setHighResChannel this adds to the selection. selectedIndex becomes -1 when the
		// channel is not among the shown positions.
		selection |= 1 << channel;
		selectedIndex = indexOf(channel);
		requestRender();
	}

	/** Empties the selection; selectedIndex stays. */
	public void clearChannelSelection()
	{
		selection = 0;
		requestRender();
	}

	public boolean hasChannelSelection()
	{
		return selection != 0;
	}

	/** While channels are selected, touches do not move the current position. */
	public boolean isSelectionLocked()
	{
		return hasChannelSelection();
	}

	/** @return the channel at selectedIndex, -1 for none */
	public int getSelectedChannel()
	{
		return channelAt(selectedIndex);
	}

	/**
	 * @return channels to stream in high resolution: the channel shown alone, otherwise the
	 * selected channels
	 */
	public int getHighChannelFlag()
	{
		// e.g. with no channel shown alone, selection 0b1010 and 3 channels, the result is 0b0010.
		return (highResChannel >= 0)? 1 << highResChannel: selection & countMask();
	}

	/** @return channels to stream in low resolution: the other channels shown */
	public int getLowChannelFlag()
	{
		// e.g. visible 0b1111 and high 0b0010 give low 0b1101.
		return getVisibleChannelFlags() & ~getHighChannelFlag();
	}

	/**
	 * @return the channels shown: the channel shown alone, otherwise the channels that the layout
	 * shows (its page)
	 */
	public int getVisibleChannelFlags()
	{
		if(highResChannel >= 0)
			return 1 << highResChannel;
		// Without a page controller, every channel of the device counts as shown.
		int active = (null != pageController)? pageController.activeChannels: -1;
		return active & countMask();
	}

	/** @return the channels shown that have a stream, null for none */
	public ChannelFrame[] getVisibleChannels()
	{
		final int flags = getVisibleChannelFlags();
		List<ChannelFrame> list = new ArrayList<>();
		for(int i = 0; i < channelCount; ++i) {
			// Channels without a known stream size are left out, so a shown channel can be missing
			// from the result.
			if(0 != (flags & (1 << i)) && streamWidth[i] > 0 && streamHeight[i] > 0)
				list.add(new ChannelFrame(i, streamWidth[i], streamHeight[i]));
		}
		// Returns null rather than an empty array.
		return list.isEmpty()? null: list.toArray(new ChannelFrame[0]);
	}

	/** @return the channel at position index with its stream size, null past the channel count */
	public ChannelFrame getChannelFrame(int index)
	{
		final int channel = channelAt(index);
		if(channel < 0)
			return null;
		return new ChannelFrame(channel, streamWidth[channel], streamHeight[channel]);
	}

	// endregion

	// region Channel data (stream callbacks may call from any thread)

	public void setStreamInfo(int channel, int width, int height)
	{
		streamWidth[channel] = width;
		streamHeight[channel] = height;
		// Marks the channel, so the next draw captures a frame at this size.
		newFrame[channel] = true;
	}

	public void setChannelTime(int channel, int hour, int minute, int second)
	{
		// e.g. 13:05:09 is stored as 47109.
		times[channel] = hour * 3600 + minute * 60 + second;
	}

	public void setChannelName(int channel, String name)
	{
		names[channel] = name;
	}

	public void setPosText(int channel, String text)
	{
		posTexts[channel] = text;
		// Unlike the other stream setters, this one asks for a redraw.
		requestRender();
	}

	// endregion

	// region Drawing

	/** Draws again soon; callable from any thread. */
	public void requestRender()
	{
		// postInvalidate, not invalidate, so that stream threads can call this method.
		postInvalidate();
	}

	/** Starts redrawing regularly. */
	public void onResume()
	{
		// Removing first keeps a second onResume from starting a second redraw loop.
		removeCallbacks(redraw);
		post(redraw);
	}

	/** Stops redrawing regularly. */
	public void onPause()
	{
		removeCallbacks(redraw);
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if(null != layout) {
			layout.setScreenSize(width, height);
			layout.layoutPages(false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(Color.BLACK);
		if(null == layout)
			return;

		// Called once per frame, before any tile bounds are read.
		layout.update();
		for(int i = 0; i < channelCount; ++i) {
			final VideoChannel video = getChannel(i);
			if(video != floatingChannel)
				drawChannel(canvas, video, i);
		}
		if(null != floatingChannel)
			drawChannel(canvas, floatingChannel, indexOf(floatingChannel.slot));

		// Channels shown that changed without a touch (columns, view mode, channel count) are
		// reported as at the end of a touch, so that their streams follow.
		final int flags = getVisibleChannelFlags();
		// reportedFlags is also set at the end of each touch, so a change already reported there
		// is not sent again.
		if(flags != reportedFlags && null != listener) {
			reportedFlags = flags;
			listener.onTouchEnd(flags);
		}

		final boolean animating = layout.isAnimating();
		// Keeps drawing at display rate while the layout animates; onIdle fires only on the draw
		// where the animation has just stopped.
		if(animating)
			postInvalidateOnAnimation();
		else if(wasAnimating && null != listener)
			listener.onIdle();
		wasAnimating = animating;
	}

	private void drawChannel(Canvas canvas, VideoChannel video, int position)
	{
		final float left = video.getLeft(), top = video.getTop();
		final float right = video.getRight(), bottom = video.getBottom();
		// Tiles less than one pixel wide or high are skipped.
		if(right - left < 1.0f || bottom - top < 1.0f)
			return;

		final int channel = video.slot;
		rect.set(left, top, right, bottom);
		final Bitmap frame = currentFrame(channel);
		if(null != frame)
			canvas.drawBitmap(frame, null, rect, framePaint);
		else
			canvas.drawRect(rect, fillPaint);

		// Name and time go in the header band above the video when the layout leaves one,
		// otherwise over the video's top.
		final float band = (bottom - top) * layout.getVerticalOffsetRatio();
		// With a header band, the text takes 60% of it and its baseline sits 30% of the band above
		// the tile. Without a band, the text is 7% of the tile height but at least 10 dp. E.g. a
		// 300 px tile with ratio 0.1 gives band 30, text 18 and a baseline 9 px above the top.
		final float textSize = (band > 0.0f)? band * 0.6f: Math.max(10.0f * density, (bottom - top) * 0.07f);
		final float padding = 4.0f * density;
		final float baseline = (band > 0.0f)? top - band * 0.3f: top + textSize * 1.2f;
		textPaint.setTextSize(textSize);
		// Channels without a name show their number counted from 1, e.g. channel 0 as CH 1.
		String name = names[channel];
		if(null == name)
			name = "CH " + (channel + 1);
		canvas.drawText(name, left + padding, baseline, textPaint);

		final int time = times[channel];
		if(osdVisible && time >= 0) {
			// The name, time and POS text share one paint, so the alignment goes back to left
			// after the time is drawn.
			textPaint.setTextAlign(Paint.Align.RIGHT);
			// e.g. 47109 seconds prints as 13:05:09.
			canvas.drawText(String.format(Locale.US, "%02d:%02d:%02d",
				time / 3600, time / 60 % 60, time % 60), right - padding, baseline, textPaint);
			textPaint.setTextAlign(Paint.Align.LEFT);
		}

		final String posText = posTexts[channel];
		if(posVisible && null != posText && !posText.isEmpty()) {
			final String[] lines = posText.split("\n");
			float y = bottom - padding - (lines.length - 1) * textSize * 1.2f;
			for(String line: lines) {
				canvas.drawText(line, left + padding, y, textPaint);
				y += textSize * 1.2f;
			}
		}

		// Selected channels in yellow, the selected position in white; none around a channel shown
		// alone.
		if(highResChannel >= 0)
			return;
		// Selected channels get a 3 dp yellow border. The selected position gets a 1.5 dp white
		// one only when its channel is not in the selection.
		if(0 != (selection & (1 << channel))) {
			borderPaint.setColor(Color.YELLOW);
			borderPaint.setStrokeWidth(3.0f * density);
			canvas.drawRect(rect, borderPaint);
		} else if(position == selectedIndex) {
			borderPaint.setColor(Color.WHITE);
			borderPaint.setStrokeWidth(1.5f * density);
			canvas.drawRect(rect, borderPaint);
		}
	}

	/** @return the channel's frame, taken anew when one arrived; null before the first */
	private Bitmap currentFrame(int channel)
	{
		final int width = streamWidth[channel], height = streamHeight[channel];
		// With no stream size there is no frame, and drawChannel fills the tile grey.
		if(width < 1 || height < 1)
			return null;
		Bitmap frame = frames[channel];
		// A new bitmap is made when the stream size changes; the old one is recycled, and a
		// capture is forced.
		if(null == frame || frame.getWidth() != width || frame.getHeight() != height) {
			if(null != frame)
				frame.recycle();
			frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			frames[channel] = frame;
			newFrame[channel] = true;
		}
		// Dra2JniLib.captureFrame gets the bitmap only when the channel is flagged, so an
		// unchanged channel shows its last bitmap again.
		if(newFrame[channel]) {
			newFrame[channel] = false;
			Dra2JniLib.captureFrame(frame, channel);
		}
		return frame;
	}

	// endregion

	// region Touch

	public void setOnRenderListener(RenderListener listener)
	{
		this.listener = listener;
		// The same listener is the page controller, so its activeChannels decides which channels
		// are shown.
		pageController = listener;
	}

	/**
	 * The layout found a tapped channel: a tap selects it, a double tap asks to show it alone, or
	 * to go back to all channels when a channel is shown alone or selected.
	 *
	 * @param index position of the channel
	 */
	public void showController(MotionEvent event, int index)
	{
		if(null == listener)
			return;
		final int channel = channelAt(index);
		if(doubleTap) {
			// Asks for all channels again when one is shown alone or any are selected; otherwise
			// it asks for the tapped channel alone, e.g. position 2 showing channel 7 gives
			// highChannel 7.
			final int highChannel = (highResChannel >= 0 || hasChannelSelection())? -1: channel;
			listener.onDoubleClick(index, channel, highChannel);
		} else {
			// Reading the channel back after the move means lowChannel and highChannel are the
			// same here.
			selectedIndex = index;
			listener.onChannelChanged(index, channel, getSelectedChannel());
		}
		requestRender();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(null == layout)
			return false;

		final int action = event.getActionMasked();
		if(action == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
			// The PTZ drag is decided at the first finger; a change of ptzEnabled during the touch
			// does not alter it.
			ptzDrag = ptzEnabled && isOnSelectedChannel(downX, downY);
		}
		// Every event goes through the detector first, so a long press can switch to reordering
		// before the routing below.
		gestureDetector.onTouchEvent(event);

		// Bit of the selected channel, 0 when none, e.g. channel 3 gives 8.
		final int mask = (getSelectedChannel() >= 0)? 1 << getSelectedChannel(): 0;
		// A second finger turns a PTZ touch into a swipe and ends any drag first, so onDrag and
		// onSwipeVertical never run together.
		if(action == MotionEvent.ACTION_POINTER_DOWN && ptzEnabled && mask != 0 && !reordering && !swiping) {
			// Two fingers: vertical swipe instead of drag.
			if(ptzDrag && null != listener)
				listener.onDragEnd(mask);
			ptzDrag = false;
			swiping = true;
			swipeStartY = averageY(event);
		}

		final boolean end = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if(reordering) {
			// At the end of the touch the layout gets -1 in place of the action.
			layout.handleTouch(event, end? -1: action);
			if(end)
				reordering = false;
		} else if(swiping) {
			if(action == MotionEvent.ACTION_MOVE && event.getPointerCount() > 1 && null != listener)
				listener.onSwipeVertical(averageY(event) - swipeStartY, mask);
			else if(action == MotionEvent.ACTION_POINTER_UP && event.getPointerCount() == 2 && null != listener)
				listener.onSwipeVertical(0.0f, mask);
			if(end)
				swiping = false;
		} else if(ptzDrag) {
			if(action == MotionEvent.ACTION_MOVE && null != listener)
				listener.onDrag(event.getX() - downX, event.getY() - downY, mask);
			if(end) {
				ptzDrag = false;
				if(null != listener)
					listener.onDragEnd(mask);
			}
		} else {
			// Outside the special modes, the layout handles selection and page flings.
			layout.handleSelect(event);
			layout.handleFling(event);
		}

		if(end && null != listener) {
			// Stored so that onDraw does not report the same mask again.
			reportedFlags = getVisibleChannelFlags();
			listener.onTouchEnd(reportedFlags);
		}
		invalidate();
		return true;
	}

	private boolean isOnSelectedChannel(float x, float y)
	{
		final VideoChannel video = getChannel(selectedIndex);
		return null != video && x >= video.getLeft() && x <= video.getRight()
			&& y >= video.getTop() && y <= video.getBottom();
	}

	private static float averageY(MotionEvent event)
	{
		float sum = 0.0f;
		for(int i = 0; i < event.getPointerCount(); ++i)
			sum += event.getY(i);
		// The mean y over all pointers, so every finger counts the same.
		return sum / event.getPointerCount();
	}

	// endregion

	private void relayout()
	{
		if(null != layout)
			layout.layoutPages(true);
		requestRender();
	}

	/** @return channel shown at position, -1 past the channel count */
	private int channelAt(int position)
	{
		return (position >= 0 && position < channelCount)? channelSort[position]: -1;
	}

	/** @return position of channel, -1 when not shown */
	private int indexOf(int channel)
	{
		for(int i = 0; i < channelCount; ++i) {
			if(channelSort[i] == channel)
				return i;
		}
		return -1;
	}

	/** @return a bit for each channel of the device */
	private int countMask()
	{
		// In Java, 1 << 32 wraps to 1, so 32 channels use -1 for all bits; e.g. 5 channels give
		// 0b11111.
		return (channelCount >= 32)? -1: (1 << channelCount) - 1;
	}
}
