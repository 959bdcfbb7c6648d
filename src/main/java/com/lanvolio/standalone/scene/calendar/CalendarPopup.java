package com.lanvolio.standalone.scene.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.widget.TimePicker;

import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.util.TimeUtils;

import com.darksix.calendar.DSCalendarView;
import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.dra.DataManager;

import java.util.Calendar;

/**
 * 달력보여주기에 리용되는 현시창
 */
public class CalendarPopup
{
	/** 자료관리기 */
	private DataManager dataSource;

	/** 선택결과 Callback */
	private SelectionListener callback;

	/** 대화창 */
	private AlertDialog dialog;

	/** 달력 View */
	private DSCalendarView calendarView;

	/** 시계 View */
	private TimePicker timePicker;

	/** 자료가 있는 날자들*/
	private int[] markedDays = new int[32];
	
	/** 날자 선택의 확인/취소를 통보받기 위한 Callback */
	public interface SelectionListener
	{
		/**
		 * 확인단추로 날자와 시간을 선택하였을때 호출되는 부분
		 * @param selection 선택한 날자
		 * @param recordCount 달력 View에서 얻은 선택날자의 값
		 */
		void onConfirm(int[] selection, int recordCount);

		/**
		 * Called from the Cancel button. Back and outside taps cannot close the dialog.
		 */
		void onCancel();
	}

	/**
	 * 달력 날자위치 변경 Callback
	 */
	private class DateChangeListener implements DSCalendarView.d
	{
		@Override
		public void b(int year, int month)
		{
			// 기록있는 날자들 로드
			refreshMarks(year, month);
		}

		@Override
		public void a(int year, int month, int day)
		{
		}
	}

	/**
	 * 달력 보여주기대화창을 만든다.
	 * 달력보기와 시계보기를 같은 창에서 파라메터에 준 날자대로 열기한다.
	 *
	 * @param date 열기할 날자 (비여있을수 있음)
	 */
	public CalendarPopup(Activity activity, int date[], SelectionListener cb)
	{
        // Portrait stays locked until dismiss() is called. That is the only place rotation is
        // given back.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);    //세로화면으로 한다.

		dataSource = DataManager.getInstance();
		callback = cb;

		// Fields are read by index as year, month, day, hour, minute, so a passed date needs at
		// least five fields.
		int[] now = TimeUtils.toDateFields(System.currentTimeMillis());
		int[] selection;
		if(date != null) {
			selection = date;
		}
		else {
			selection = now;
		}
		
		View rootView = View.inflate(activity, R.layout.popup_calendar, null);
		
		// 달력 View를 초기화한다.
		Resources res = activity.getResources();
		int minYear = res.getInteger(R.integer.calendar_min_year);
		int minMonth = res.getInteger(R.integer.calendar_min_month);
		int minDate = res.getInteger(R.integer.calendar_min_date);
		calendarView = rootView.findViewById(R.id.datepicker);
		calendarView.o(minYear, minMonth, minDate);
		// Built from the current year plus ten, with today's month and day.
		calendarView.n(now[0] + 10, now[1], now[2]);
		calendarView.m(selection[0], selection[1], selection[2]);
		calendarView.i();
		
		calendarView.setOnCalendarListener(new DateChangeListener());
		
		// 시계 View를 초기화한다.
		timePicker = rootView.findViewById(R.id.timepicker);
		
		// setHour and setMinute exist only from API 23. Older devices use the earlier setters.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			timePicker.setCurrentHour(selection[3]);
			timePicker.setCurrentMinute(selection[4]);
		} else {
			timePicker.setHour(selection[3]);
			timePicker.setMinute(selection[4]);
		}

		// 현재 달에서 자료가 기록되여있는 날자들을 읽기
		refreshMarks(selection[0], selection[1]);

		// 대화창 설정, 보여주기
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// The OK button gets no listener here because the default one would close the dialog. It
		// is replaced after show().
		builder.setView(rootView)
			.setPositiveButton(Localizer.get("l10n_okay"), null)
			.setNegativeButton(Localizer.get("l10n_cancel"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// callback으로 선택을 취소하였다는것을 알리기
					if(callback != null)
						callback.onCancel();
				}
			})
			.setCancelable(false);	// back button 혹은 대화창 바깥부분클릭에 의하여 닫기되지 않게 한다.

		// getButton only returns the buttons once the dialog is shown, so the override below must
		// follow show().
		dialog = builder.show();

		// positive 단추의 기본 닫기동작 대신 선택된 날자를 처리한다.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmSelection();	// Callback actions
			}
		});
	}

	/**
	 * 대화창에서 선택된 날자를 처리한다.
	 */
	private void confirmSelection()
	{
		// 선택한 날자 + 시간얻기
		// 년/월/일/시/분/
		int[] selection = new int[6];
		
		// Index 5 of the six fields is never set and stays 0.
		Calendar selectedDate = calendarView.getSelectedDate();
		selection[0] = selectedDate.get(Calendar.YEAR);
		// Calendar months are 0-based. Adding 1 gives 1 to 12, the range refreshMarks takes.
		selection[1] = selectedDate.get(Calendar.MONTH) + 1; // 1 ~ 12
		selection[2] = selectedDate.get(Calendar.DAY_OF_MONTH);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			selection[3] = timePicker.getCurrentHour();
			selection[4] = timePicker.getCurrentMinute();
		} else {
			selection[3] = timePicker.getHour();
			selection[4] = timePicker.getMinute();
		}

		int recordCount = calendarView.k(
				selection[0], selection[1], selection[2]);

		// Callback actions
		if(callback != null) {
			callback.onConfirm(selection, recordCount);
		}
	}

	/**
	 * 자료가 기록되여있는 날자들을 달력우에 그리기
	 * @param year 년
	 * @param month 월 ( 1 ~ 12 )
	 */
	private void refreshMarks(int year, int month)
	{
		// Cleared before every fill, so days marked for the previous month do not remain.
		for(int i = 0; i < this.markedDays.length; ++i) {
			this.markedDays[i] = 0;
		}

		// 현재 달에서 자료가 기록되여있는 날자들을 markedDays에 담는다.
		dataSource.fillRecordDays(DeviceRegistry.getCurrent(), year, month, this.markedDays);
		calendarView.p(year, month, markedDays);
	}

	/**
	 * 창닫기
	 */
	public void dismiss(Activity activity)
	{
		// The owner must call this to close the popup, since OK does not close it. Only this call
		// restores rotation.
		if(dialog != null)
			dialog.dismiss();

		// 화면회전기능을 복귀한다.
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);

		// 모든 참조들을 free시키기
		dataSource = null;
		// References are released, so the popup cannot be used again after dismiss().
		dialog = null;
		calendarView = null;
		timePicker = null;
		callback = null;
	}

}//end of calendar class
