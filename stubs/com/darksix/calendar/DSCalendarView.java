// Stand-in for the maker's calendar view library (com.darksix.calendar, not served): a small month view with the members CalendarPopup calls, under the names it calls.
package com.darksix.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Month view: a header with the month and the arrows to page it, the weekday names, and six
 * week rows starting on Sunday. Months are 1-12 in every call. A tap on a day between the
 * minimum and maximum date selects it; a tap on an arrow or a sideways swipe shows the previous
 * or next month. Days with a mark (see p) get a filled circle, the selected day a ring.
 */
public class DSCalendarView extends View
{
	/**
	 * Listener of the calendar
	 */
	public interface d
	{
		/** The shown month changed (month 1-12). */
		void b(int year, int month);

		/** A day was tapped and selected (month 1-12). */
		void a(int year, int month, int day);
	}

	private static final int COLOR_TEXT = 0xFF333333;
	private static final int COLOR_DISABLED = 0xFFBBBBBB;
	private static final int COLOR_MARK = 0xFFFFC870;
	private static final int COLOR_SELECTED = 0xFF1E88E5;

	/** Minimum, maximum and selected date, and the shown month: {year, month 1-12, day} */
	private final int[] minDate = {1970, 1, 1};
	private final int[] maxDate = {2100, 12, 31};
	private final int[] selectedDate = {1970, 1, 1};
	private int shownYear = 1970;
	private int shownMonth = 1;

	/** Day marks per month (key year * 12 + month - 1, index = day of month) */
	private final Map<Integer, int[]> marks = new HashMap<>();

	private d listener;

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	/** Where the current touch went down */
	private float downX, downY;

	public DSCalendarView(Context context)
	{
		this(context, null);
	}

	public DSCalendarView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		density = context.getResources().getDisplayMetrics().density;
		textPaint.setTextAlign(Paint.Align.CENTER);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(COLOR_MARK);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(2 * density);
		ringPaint.setColor(COLOR_SELECTED);
	}

	/** Sets the first selectable date. */
	public void o(int year, int month, int day)
	{
		minDate[0] = year;
		minDate[1] = month;
		minDate[2] = day;
	}

	/** Sets the last selectable date. */
	public void n(int year, int month, int day)
	{
		maxDate[0] = year;
		maxDate[1] = month;
		maxDate[2] = day;
	}

	/** Selects a date and shows its month. */
	public void m(int year, int month, int day)
	{
		selectedDate[0] = year;
		selectedDate[1] = month;
		selectedDate[2] = day;
		shownYear = year;
		shownMonth = month;
	}

	/**
	 * Applies the dates set before: the selection is kept between the minimum and the maximum,
	 * its month is shown, and the view is drawn again.
	 */
	public void i()
	{
		if(compare(selectedDate, minDate) < 0)
			System.arraycopy(minDate, 0, selectedDate, 0, 3);
		if(compare(selectedDate, maxDate) > 0)
			System.arraycopy(maxDate, 0, selectedDate, 0, 3);
		shownYear = selectedDate[0];
		shownMonth = selectedDate[1];
		invalidate();
	}

	public void setOnCalendarListener(d listener)
	{
		this.listener = listener;
	}

	/**
	 * @return the selected day (Calendar.MONTH is 0-based)
	 */
	public Calendar getSelectedDate()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(selectedDate[0], selectedDate[1] - 1, selectedDate[2]);
		return calendar;
	}

	/**
	 * @return the mark stored for the day by p, 0 when none was stored
	 */
	public int k(int year, int month, int day)
	{
		int[] monthMarks = marks.get(monthKey(year, month));
		if(monthMarks == null || day >= monthMarks.length)
			return 0;
		return monthMarks[day];
	}

	/**
	 * Stores the marks of a month (a copy; index = day of month, 0 = no mark) and draws them.
	 */
	public void p(int year, int month, int[] dayMarks)
	{
		marks.put(monthKey(year, month), dayMarks.clone());
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED)
			width = (int)(300 * density);
		// Header and weekday row, then six week rows, each a seventh of the width high.
		int height = (int)(cellSize(width) * 7.6f);
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float cell = cellSize(getWidth());
		float header = cell;
		float weekRow = cell * 0.6f;

		// Header: arrows and the month
		textPaint.setTextSize(cell * 0.4f);
		textPaint.setFakeBoldText(true);
		float textY = header / 2 - (textPaint.ascent() + textPaint.descent()) / 2;
		textPaint.setColor(canPage(-1) ? COLOR_TEXT : COLOR_DISABLED);
		canvas.drawText("<", cell / 2, textY, textPaint);
		textPaint.setColor(canPage(1) ? COLOR_TEXT : COLOR_DISABLED);
		canvas.drawText(">", getWidth() - cell / 2, textY, textPaint);
		textPaint.setColor(COLOR_TEXT);
		canvas.drawText(String.format("%04d-%02d", shownYear, shownMonth), getWidth() / 2f, textY, textPaint);

		// Weekday names, Sunday first
		String[] weekdays = DateFormatSymbols.getInstance().getShortWeekdays();
		textPaint.setTextSize(cell * 0.28f);
		textPaint.setFakeBoldText(false);
		float weekY = header + weekRow / 2 - (textPaint.ascent() + textPaint.descent()) / 2;
		for(int col = 0; col < 7; col++)
			canvas.drawText(weekdays[Calendar.SUNDAY + col], cell * col + cell / 2, weekY, textPaint);

		// Days
		textPaint.setTextSize(cell * 0.36f);
		int firstColumn = firstColumn();
		int days = daysInMonth(shownYear, shownMonth);
		float radius = cell * 0.4f;
		for(int day = 1; day <= days; day++)
		{
			int slot = firstColumn + day - 1;
			float cx = cell * (slot % 7) + cell / 2;
			float cy = header + weekRow + cell * (slot / 7) + cell / 2;

			if(k(shownYear, shownMonth, day) != 0)
				canvas.drawCircle(cx, cy, radius, fillPaint);
			boolean selected = shownYear == selectedDate[0] && shownMonth == selectedDate[1]
				&& day == selectedDate[2];
			if(selected)
				canvas.drawCircle(cx, cy, radius, ringPaint);

			textPaint.setFakeBoldText(selected);
			textPaint.setColor(isSelectable(shownYear, shownMonth, day)
				? (selected ? COLOR_SELECTED : COLOR_TEXT) : COLOR_DISABLED);
			canvas.drawText(Integer.toString(day), cx,
				cy - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
		}
		textPaint.setFakeBoldText(false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		switch(event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				return true;

			case MotionEvent.ACTION_UP:
				performClick();
				float cell = cellSize(getWidth());
				float dx = event.getX() - downX;
				// A sideways swipe of a fifth of the width pages: to the left shows the next month.
				if(Math.abs(dx) > getWidth() / 5f && Math.abs(dx) > Math.abs(event.getY() - downY))
				{
					page(dx < 0 ? 1 : -1);
					return true;
				}
				if(downY < cell)
				{
					if(downX < cell)
						page(-1);
					else if(downX > getWidth() - cell)
						page(1);
					return true;
				}
				tapDay(downX, downY - cell - cell * 0.6f, cell);
				return true;
		}
		return true;
	}

	/**
	 * Selects the day under a point of the week rows (y from the top of the first row).
	 */
	private void tapDay(float x, float y, float cell)
	{
		if(y < 0)
			return;
		int slot = (int)(y / cell) * 7 + (int)(x / cell);
		int day = slot - firstColumn() + 1;
		if(day < 1 || day > daysInMonth(shownYear, shownMonth)
			|| !isSelectable(shownYear, shownMonth, day))
			return;

		selectedDate[0] = shownYear;
		selectedDate[1] = shownMonth;
		selectedDate[2] = day;
		invalidate();
		if(listener != null)
			listener.a(shownYear, shownMonth, day);
	}

	/**
	 * Shows the month before (-1) or after (1) the shown one, if it has selectable days.
	 */
	private void page(int step)
	{
		if(!canPage(step))
			return;
		int key = monthKey(shownYear, shownMonth) + step;
		shownYear = key / 12;
		shownMonth = key % 12 + 1;
		invalidate();
		if(listener != null)
			listener.b(shownYear, shownMonth);
	}

	private boolean canPage(int step)
	{
		int key = monthKey(shownYear, shownMonth) + step;
		return key >= monthKey(minDate[0], minDate[1]) && key <= monthKey(maxDate[0], maxDate[1]);
	}

	private boolean isSelectable(int year, int month, int day)
	{
		int[] date = {year, month, day};
		return compare(date, minDate) >= 0 && compare(date, maxDate) <= 0;
	}

	/** Column (0 = Sunday) of the first day of the shown month */
	private int firstColumn()
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(shownYear, shownMonth - 1, 1);
		return calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
	}

	private static int daysInMonth(int year, int month)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(year, month - 1, 1);
		return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
	}

	private static int monthKey(int year, int month)
	{
		return year * 12 + month - 1;
	}

	private static int compare(int[] a, int[] b)
	{
		for(int i = 0; i < 3; i++)
		{
			if(a[i] != b[i])
				return a[i] < b[i] ? -1 : 1;
		}
		return 0;
	}

	private static float cellSize(int width)
	{
		return width / 7f;
	}
}
