/*
 * Draws one day as a timeline and maps horizontal touches to seconds of the day. The period lists
 * are stored per channel as they are passed in and are read on every draw. The current time is a
 * volatile int written by updateTime from any thread, by setTime and by touches. While a touch
 * lasts, touching blocks updateTime so the stream cannot move the line away from the finger; pause
 * does the same until resume. Time maps to x linearly: x = width × seconds / 86400.
 */
package com.lanvolio.standalone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import java.util.List;
import java.util.Locale;

/**
 * The 24 hours of a day across the width: an hour ruler on top, below it one lane per channel with
 * its recorded periods and, over them, its event periods, and a line at the current time
 * (24:00:00, the right end, while live).<br>
 * Dragging moves the time under the finger (onScrub), releasing seeks there (onSeek).
 * updateTime follows the stream unless paused or touched; setTime always applies.
 */
public class TimelineView extends View
{
	/**
	 * onTouchEvent makes every call. A down sends onTouchChanged(true) and then onScrub, each move
	 * sends onScrub, a release sends onTouchChanged(false) before onSeek, and a cancel sends only
	 * onTouchChanged(false).
	 */
	public interface TimelineListener
	{
		/** @param position seconds of the day under the finger */
		void onScrub(int position);

		/** @param position seconds of the day where the finger left */
		void onSeek(int position);

		/** @param touching true when a touch starts, false when it ends */
		void onTouchChanged(boolean touching);
	}

	private static final int DAY_SECONDS = 24 * 3600;

	private TimelineListener listener = null;
	private int channelCount = 0;
	/**
	 * Recorded periods per channel; a null entry draws nothing in that lane. The unchecked
	 * suppression is needed because Java cannot create generic arrays.
	 */
	@SuppressWarnings("unchecked")
	private final List<int[]>[] records = new List[32];
	/**
	 * Event periods per channel, drawn over the records; null draws nothing.
	 */
	@SuppressWarnings("unchecked")
	private final List<int[]>[] events = new List[32];
	/** Current time in seconds of the day */
	private volatile int time = DAY_SECONDS;
	/**
	 * Volatile because updateTime, pause and resume can run on threads other than the ones that
	 * draw and take touches.
	 */
	private volatile boolean paused = false;
	private volatile boolean touching = false;

	private final float density;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TimelineView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = getResources().getDisplayMetrics().density;
		// The text size sets the ruler height, so the lane layout depends on it.
		paint.setTextSize(10.0f * density);
	}

	public void setOnTimelineListener(TimelineListener listener)
	{
		this.listener = listener;
	}

	public void setChannelCount(int count)
	{
		// Capped at 32 to match the arrays.
		channelCount = Math.min(count, 32);
		invalidate();
	}

	/**
	 * @param periods recorded periods, each {start, end} in seconds of the day
	 */
	public void setRecords(int channel, List<int[]> periods)
	{
		// The list is kept by reference, so later changes to it show on the next draw.
		records[channel] = periods;
		invalidate();
	}

	/**
	 * @param periods event periods, each {start, end} in seconds of the day
	 */
	public void setEvents(int channel, List<int[]> periods)
	{
		events[channel] = periods;
		invalidate();
	}

	/** Removes all records and events. */
	public void clear()
	{
		for(int i = 0; i < 32; ++i) {
			records[i] = null;
			events[i] = null;
		}
		invalidate();
	}

	/** Sets the current time; 24:00:00 is the end of the day (live). */
	public void setTime(int hour, int minute, int second)
	{
		// There is no range check here; 24:00:00 gives 86400, which draws at the right end.
		time = hour * 3600 + minute * 60 + second;
		postInvalidate();
	}

	/** The stream's time; ignored while paused or touched. Callable from any thread. */
	public void updateTime(int hour, int minute, int second)
	{
		// The update is dropped rather than queued, so after resume the line shows the next stream
		// time.
		if(paused || touching)
			return;
		time = hour * 3600 + minute * 60 + second;
		postInvalidate();
	}

	/** Stops following updateTime. */
	public void pause()
	{
		paused = true;
	}

	/** Follows updateTime again. */
	public void resume()
	{
		paused = false;
		invalidate();
	}

	/** Writes the current time as hour, minute, second into timestamp[3..5]. */
	public void saveTimeTo(int[] timestamp)
	{
		// Read once into a local, so all three fields come from the same value, e.g. 47109 gives
		// 13, 5, 9.
		final int seconds = time;
		timestamp[3] = seconds / 3600;
		timestamp[4] = seconds / 60 % 60;
		timestamp[5] = seconds % 60;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final float width = getWidth();
		final float height = getHeight();
		canvas.drawColor(0xFF101010);

		// Hour ruler: a tick each hour, a label every few hours as far as they fit.
		final float rulerHeight = paint.getTextSize() * 1.6f;
		// A label needs 2.5 widths of "00". The smallest step of 1, 2, 3, 4 or 6 hours that fits
		// is used, otherwise 12. E.g. 240 px and 25 px labels give 10 px per hour, so the step is
		// 3.
		final float labelWidth = paint.measureText("00") * 2.5f;
		int labelStep = 12;
		for(int step: new int[] {1, 2, 3, 4, 6}) {
			if(width / 24.0f * step >= labelWidth) {
				labelStep = step;
				break;
			}
		}
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(density);
		paint.setTextAlign(Paint.Align.CENTER);
		for(int hour = 0; hour <= 24; ++hour) {
			final float x = width * hour / 24.0f;
			// Hours 0 and 24 get no label, so no label is cut at the edges; labelled hours get a
			// longer tick.
			final boolean labelled = hour % labelStep == 0 && hour > 0 && hour < 24;
			canvas.drawLine(x, rulerHeight * (labelled? 0.7f: 0.8f), x, rulerHeight, paint);
			if(labelled)
				canvas.drawText(String.format(Locale.US, "%02d", hour), x, rulerHeight * 0.6f, paint);
		}

		// One lane per channel: records, then events over them.
		if(channelCount > 0) {
			final float laneHeight = (height - rulerHeight) / channelCount;
			// A gap of one dp, but at most 20% of the lane height, separates the lanes.
			final float gap = Math.min(density, laneHeight * 0.2f);
			for(int i = 0; i < channelCount; ++i) {
				final float top = rulerHeight + laneHeight * i + gap;
				final float bottom = rulerHeight + laneHeight * (i + 1);
				drawPeriods(canvas, records[i], 0xFF2E9E4F, top, bottom);
				// Events are drawn after the records, so they cover them.
				drawPeriods(canvas, events[i], 0xFFD83A3A, top, bottom);
			}
		}

		// Current time
		final float x = Math.min(width * time / DAY_SECONDS, width - density);
		paint.setColor(Color.YELLOW);
		paint.setStrokeWidth(2.0f * density);
		canvas.drawLine(x, 0.0f, x, height, paint);
	}

	private void drawPeriods(Canvas canvas, List<int[]> periods, int color, float top, float bottom)
	{
		if(null == periods)
			return;
		final float width = getWidth();
		paint.setColor(color);
		for(int[] period: periods) {
			// e.g. 3600 seconds on a 960 px view gives x = 40.
			final float left = width * period[0] / DAY_SECONDS;
			// At least a pixel wide, so that short periods show.
			final float right = Math.max(width * period[1] / DAY_SECONDS, left + 1.0f);
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// e.g. x 480 on a 960 px view gives 43200. The result is clamped to 0..86399, so a touch
		// never seeks to 24:00:00.
		int position = (int)(event.getX() / getWidth() * DAY_SECONDS);
		position = Math.max(0, Math.min(position, DAY_SECONDS - 1));

		switch(event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touching = true;
			final ViewParent parent = getParent();
			if(null != parent)
				parent.requestDisallowInterceptTouchEvent(true);
			if(null != listener)
				listener.onTouchChanged(true);
			// fall through
		case MotionEvent.ACTION_MOVE:
			// The line follows the finger directly, since touching keeps updateTime out.
			time = position;
			if(null != listener)
				listener.onScrub(position);
			break;
		case MotionEvent.ACTION_UP:
			time = position;
			touching = false;
			if(null != listener) {
				listener.onTouchChanged(false);
				listener.onSeek(position);
			}
			break;
		// A cancel leaves the time where the last move put it and sends no seek.
		case MotionEvent.ACTION_CANCEL:
			touching = false;
			if(null != listener)
				listener.onTouchChanged(false);
			break;
		default:
			break;
		}
		invalidate();
		return true;
	}
}
