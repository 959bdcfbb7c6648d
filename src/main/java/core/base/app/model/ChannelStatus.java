/*
 * Holds the two lists exactly as passed in and hands the same objects back without copying, so
 * changes made through either side show in both.
 */
package core.base.app.model;

import java.util.List;

/**
 * What the DVR holds for one channel on the searched day: its recorded periods and its events,
 * each an int[] {startSecondOfDay, endSecondOfDay}.
 */
public class ChannelStatus
{
	private final List<int[]> records;
	private final List<int[]> events;

	public ChannelStatus(List<int[]> records, List<int[]> events)
	{
		this.records = records;
		this.events = events;
	}

	public List<int[]> getRecords()
	{
		return records;
	}

	public List<int[]> getEvents()
	{
		return events;
	}
}
