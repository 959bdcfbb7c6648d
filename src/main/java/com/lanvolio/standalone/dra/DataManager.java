/*
 * Lazily made singleton that forwards a month's record search to the DVR library on the device's
 * playback connection when one is open, else on its live one.
 */
package com.lanvolio.standalone.dra;

import core.common.app.model.Device;

/**
 * Record searches for the calendar: the DVR layer under another name. It asks the DVR over the
 * connection DraManager opened for the device, and answers at once.
 */
public class DataManager
{
	private static DataManager instance = null;

	/**
	 * synchronized so that two threads cannot each make an instance.
	 */
	public static synchronized DataManager getInstance()
	{
		if(null == instance)
			instance = new DataManager();
		return instance;
	}

	/**
	 * Adds the number of records of each day of the month (1-12) to dayMarks[day] (day 1-31). A
	 * device without a connection marks nothing.
	 */
	public void fillRecordDays(Device device, int year, int month, int[] dayMarks)
	{
		if(null == device)
			return;
		long handle = (0 != device.playHandle)? device.playHandle: device.liveHandle;
		Dra2JniLib.searchMonth(handle, year, month, dayMarks);
	}
}
