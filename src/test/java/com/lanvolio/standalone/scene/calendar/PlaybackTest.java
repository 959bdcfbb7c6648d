package com.lanvolio.standalone.scene.calendar;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.darksix.calendar.DSCalendarView;
import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.view.TimelineView;
import core.common.app.data.DeviceRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest
{
	/** Days with records: A (two records) and B (one), before today. */
	private final Calendar today = Calendar.getInstance(), a = back(1), b = back(3);
	/** Last playback frame: year, month, day, seconds of the day. */
	private volatile int[] frame;
	private Main main;

	/**
	 * Same clock time, the given number of days earlier; 1 and 3 keep A and B at most one month
	 * before today.
	 */
	private static Calendar back(int days)
	{
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -days);
		return c;
	}

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		// A has records from 08:00 to 10:00 and from 11:00 to 12:00, and B one from 10:00 to
		// 11:00; %1$tF reuses A for the second record.
		TestSupport.dvr(String.format("records=%tF 08:00:00-10:00:00,%1$tF 11:00:00-12:00:00,%tF 10:00:00-11:00:00", a, b));
	}

	@Test
	public void calendarButtonStartsPlaybackOfPickedDay()
	{
		AlertDialog popup = open();
		pick(popup, b);
		((TimePicker)popup.findViewById(R.id.timepicker)).setHour(10);	// inside B's record, whatever the hour now
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> isDay(b)));
		assertFalse(popup.isShowing());
		// The button shows the year over the month and day of the date being played.
		assertEquals(String.format("%tY\n%<tm-%<td", b), ((TextView)main.findViewById(R.id.calendar_btn)).getText().toString());
	}

	@Test
	public void calendarMarksRecordCountOfEachDay()
	{
		DSCalendarView view = open().findViewById(R.id.datepicker);
		// A tap half a cell from the left edge, near the top, pages back one month.
		tap(view, view.getWidth() / 14f, 5);	// previous month
		Calendar c = back(today.get(Calendar.DAY_OF_MONTH) - 1);
		c.add(Calendar.MONTH, -1);	// first day of the previous month, to the end of this month
		for(; c.get(Calendar.MONTH) != (today.get(Calendar.MONTH) + 1) % 12; c.add(Calendar.DAY_OF_MONTH, 1))
		{
			String day = String.format("%tF", c);
			// Two marks for A's two records, one for B, and none elsewhere.
			int marks = day.equals(String.format("%tF", a))? 2: day.equals(String.format("%tF", b))? 1: 0;
			assertEquals(day, marks, view.k(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH)));
		}
	}

	@Test
	public void dayWithoutRecordsIsRefused()
	{
		AlertDialog popup = open();
		// Today has no records in the settings, so the popup stays open and no playback frame
		// arrives.
		pick(popup, today);
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(500);
		assertEquals(main.getString(R.string.l10n_no_record_data), ShadowToast.getTextOfLatestToast());
		assertTrue(popup.isShowing());
		assertNull(frame);
	}

	@Test
	public void playsChosenRecordFromChosenTime()
	{
		play();
		// 11:30 is second 41400 of the day, and the first frame must fall within the minute after
		// it.
		assertTrue(frame[3] >= 41400 && frame[3] < 41460);
	}

	@Test
	public void seekAndSpeedReachDvrAndEndPauses()
	{
		play();
		View timeline = main.findViewById(R.id.timeline_view);
		// x is the fraction of the day times the width: 43140 of 86400 seconds is just under half.
		tap(timeline, timeline.getWidth() * 43140 / 86400f, 5);	// 11:59:00
		// Frames must land within ten seconds of the tapped time.
		assertTrue(TestSupport.waitFor(() -> frame[3] >= 43130 && frame[3] < 43150));
		SeekBar slider = main.findViewById(R.id.playrate_slider);
		long start = System.nanoTime();
		slider.setProgress(16);	// x32: 30 s of record in under 10 s
		// 30 s past the seek point; the record ends at 12:00, 60 s after the seek.
		assertTrue(TestSupport.waitFor(() -> frame[3] > 43170));
		assertTrue(System.nanoTime() - start < 10_000_000_000L);
		// At the record's end playback pauses: the slider goes back to 8 and a toast says so.
		assertTrue(TestSupport.waitFor(() -> slider.getProgress() == 8));
		assertEquals(main.getString(R.string.l10n_finish_to_play), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pickingTheShownDeviceAgainKeepsPlayback()
	{
		play();
		((ListView)main.findViewById(R.id.device_listview)).performItemClick(null, 0, 0);
		// Clicking the device already shown must not restart playback, so frames keep advancing
		// from where they were.
		int at = frame[3];
		assertTrue(TestSupport.waitFor(() -> frame[3] >= at + 3));
		int[] time = new int[6];
		((TimelineView)main.findViewById(R.id.timeline_view)).saveTimeTo(time);
		// The timeline holds hour, minute and second in slots 3 to 5, and its second of the day
		// must have moved past the frame seen at the click.
		assertTrue(time[3] * 3600 + time[4] * 60 + time[5] > at + 1);
	}

	@Test
	public void playbackOfTodayGoesOnPastTheRefresh()
	{
		// Replaces the setUp settings with one record covering all of today.
		TestSupport.dvr(String.format("records=%tF 00:00:00-23:59:59", today));
		AlertDialog popup = open();
		pick(popup, today);
		((TimePicker)popup.findViewById(R.id.timepicker)).setHour(5);
		((TimePicker)popup.findViewById(R.id.timepicker)).setMinute(0);
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> isDay(today)));
		((SeekBar)main.findViewById(R.id.playrate_slider)).setProgress(16);	// x32: 2 min of record in 4 s
		// Real time for the DVR to stream faster than live before the looper runs.
		TestSupport.sleep(4000);
		TestSupport.idle(12000);	// today's records are searched again after 10 s
		// 5:00 is second 18000, and the frame must be more than 64 s further on after the refresh
		// at 10 s.
		assertTrue(frame[3] + "", frame[3] > 5 * 3600 + 64);
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void dayOfTheSixthWeekRowIsPicked()
	{
		Calendar day = new GregorianCalendar(2027, Calendar.JANUARY, 31);	// a Sunday, slot 35
		TestSupport.dvr(String.format("records=%tF 00:00:00-23:59:59", day));
		AlertDialog popup = open();
		DSCalendarView view = popup.findViewById(R.id.datepicker);
		float cell = view.getWidth() / 7f;
		// Months are counted as year times 12 plus month, with January as 0. Each tap on the right
		// end of the top row steps forward, and each tap on the left end steps back, until the
		// target month shows.
		for(int m = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH); m != 2027 * 12; m += m < 2027 * 12? 1: -1)
			tap(view, m < 2027 * 12? view.getWidth() - cell / 2: cell / 2, cell / 2);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// Slot 35 is row 5, column 0, so its centre is 2.1 + 5 = 7.1 cells down. The calendar's
		// window position is added because the tap goes through the dialog's decor view.
		tap(popup.getWindow().getDecorView(), at[0] + cell / 2, at[1] + cell * 7.1f);	// through the dialog, as a finger
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(TestSupport.waitFor(() -> isDay(day)));
	}

	/** Day A, 11:30, the second of its records. */
	private void play()
	{
		AlertDialog popup = open();
		pick(popup, a);
		TimePicker time = popup.findViewById(R.id.timepicker);
		time.setHour(11);
		time.setMinute(30);
		popup.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(300);
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		// Two records on day A bring up a second dialog to choose between them.
		assertNotSame(popup, choice);
		ListView list = (ListView)shadowOf(choice).getView();
		assertEquals(2, list.getCount());
		// Index 1 is the record from 11:00 to 12:00.
		list.performItemClick(null, 1, 1);
		assertTrue(TestSupport.waitFor(() -> isDay(a)));
	}

	private AlertDialog open()
	{
		TestSupport.savedDevice("Shop", "admin", "1234");
		main = TestSupport.startMain();
		assertTrue(TestSupport.waitFor(() -> DeviceRegistry.getCurrent().liveConnected));
		try
		{
			// The app's listener is read from the private static field once live is connected,
			// then wrapped so that every frame still reaches it.
			Field field = Dra2JniLib.class.getDeclaredField("streamListener");
			field.setAccessible(true);
			Dra2JniLib.FrameCallback app = (Dra2JniLib.FrameCallback)field.get(null);
			Dra2JniLib.setStreamListener(new Dra2JniLib.FrameCallback()
			{
				@Override
				public void onLiveFrame(long h, int y, int mo, int d, int hh, int mi, int s, int ms, int c, int w, int he, boolean k)
				{
					app.onLiveFrame(h, y, mo, d, hh, mi, s, ms, c, w, he, k);
				}

				@Override
				public void onPlaybackFrame(long h, int y, int mo, int d, int hh, int mi, int s, int ms, int c, int w, int he, boolean k)
				{
					// A new array each time, so a reader never sees a half-updated frame.
					frame = new int[] {y, mo, d, hh * 3600 + mi * 60 + s};
					app.onPlaybackFrame(h, y, mo, d, hh, mi, s, ms, c, w, he, k);
				}
			});
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		main.findViewById(R.id.calendar_btn).performClick();
		TestSupport.idle(300);
		// The popup is the latest dialog after the button click.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps the day on the calendar, which shows today's month, paging back first when needed. */
	private void pick(AlertDialog popup, Calendar day)
	{
		DSCalendarView view = popup.findViewById(R.id.datepicker);
		float cell = view.getWidth() / 7f;
		// A and B lie at most one month back, so one tap at the top left is enough.
		if(day.get(Calendar.MONTH) != today.get(Calendar.MONTH))
			tap(view, cell / 2, cell / 2);
		Calendar first = (Calendar)day.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// slot counts cells from the first row's Sunday. A month starting on a Wednesday has
		// offset 3, so day 10 is slot 12: column 5, row 1, tapped 3.1 cells down, with 2.1 cells
		// for the rows above the days.
		int slot = first.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY + day.get(Calendar.DAY_OF_MONTH) - 1;
		tap(view, cell * (slot % 7) + cell / 2, cell * (2.1f + slot / 7));
	}

	private static void tap(View view, float x, float y)
	{
		long t = SystemClock.uptimeMillis();
		// Down and up share a down time and come 50 ms apart, as one finger tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		TestSupport.idle(100);
	}

	private boolean isDay(Calendar day)
	{
		// frame is read once, so all three fields come from the same frame.
		int[] f = frame;
		return null != f && f[0] == day.get(Calendar.YEAR) && f[1] == day.get(Calendar.MONTH) + 1 && f[2] == day.get(Calendar.DAY_OF_MONTH);
	}

}
