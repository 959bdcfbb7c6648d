/*
 * Bridges the DVR library and the app: public calls forward to the device's live or playback
 * handle, while logins and searches run on one worker thread and send their results back to the
 * main thread. Native events can arrive on any thread and are posted to the main thread, where
 * handleDevices maps each handle to its Device. Every listener call goes through post or call,
 * which drop it after release or when no listener is set. connect has to run first, since the
 * stream calls use the handles onLogin stores; disconnect and a lost link set them back to 0
 * through closeHandles.
 */
package com.lanvolio.standalone.dra;

import android.os.Handler;
import android.os.Looper;

import core.base.app.model.ChannelStatus;
import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.P2pServerList;
import core.common.app.model.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's side of the DVR SDK (Dra2JniLib), one for the app. It opens two connections per
 * device, one for live and one for playback and searches, keeps the device's connection fields
 * and answers through the DraListener, always on the main thread:
 * <ul>
 * <li>connect (a MagicIP device through the selected P2P server): onDeviceConnecting, then
 * onDeviceNameReceived and onDeviceConnected, or onLoginRequired when the device has no login
 * yet, or onDeviceConnectFailed when it failed (errorCode 24-26: login refused; errorMessage)</li>
 * <li>disconnect: onDeviceDisconnecting, then onDeviceDisconnected; a lost link: onDeviceError</li>
 * <li>searchRecords: onRecordDaysFound; searchDayRecords: onDayRecordsFound (getChannelStatus
 * then holds the day)</li>
 * <li>from the DVR: end of a played record onEndOfStream, recording finished
 * onRecordingChanged(false), alarm state onAlarmChanged, POS text onPosText, sensor
 * onSensorDetected, motion onMotionDetected, video loss onVideoLoss (channel masks)</li>
 * </ul>
 * Device fields are only changed on the main thread.
 */
public class DraManager
{
	/** A call on the listener. */
	private interface Call
	{
		void on(DraListener listener);
	}

	private static DraManager instance = null;

	/**
	 * Every listener call and every change to a Device field made by this class runs on this
	 * handler's thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Logins and searches, which wait for the DVR, run here one after another. */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	/** Device of every handle given out, kept after the handle closes for its last notices. */
	private final Map<Long, Device> handleDevices = new HashMap<>();
	/** Result of the last day search of each device. */
	private final Map<Device, ChannelStatus[]> channelStatus = new HashMap<>();
	/** Devices whose login runs. */
	private final Set<Device> connecting = new HashSet<>();
	private DraListener listener = null;
	/**
	 * Every queued callback checks this, so nothing reaches the listener after release; volatile
	 * so that a release on another thread is seen.
	 */
	private volatile boolean released = false;

	public static synchronized DraManager getInstance()
	{
		if(null == instance)
			instance = new DraManager();
		return instance;
	}

	private DraManager()
	{
		// The callback only posts, so handleEvent and the maps it reads are used on the main
		// thread alone; release unregisters it.
		Dra2JniLib.setEventListener(new Dra2JniLib.EventCallback()
		{
			@Override
			public void onEvent(final long handle, final int type, final int value, final String text)
			{
				mainHandler.post(() -> handleEvent(handle, type, value, text));
			}
		});
	}

	/**
	 * Closes every connection and ends this manager; getInstance makes a new one.
	 */
	public void release()
	{
		synchronized(DraManager.class)
		{
			// Clears the static only if this is still the current instance, so releasing an old
			// manager cannot drop a newer one.
			if(this == instance)
				instance = null;
		}
		released = true;
		// shutdownNow interrupts a login or search in progress. A login that has already posted
		// onLogin still runs, sees released and closes its handles.
		worker.shutdownNow();
		Dra2JniLib.setEventListener(null);
		mainHandler.removeCallbacksAndMessages(null);
		// The loading flags are reset here because onLogin may never run for these devices.
		for(Device device: connecting)
		{
			device.liveLoading = false;
			device.playLoading = false;
		}
		connecting.clear();
		// The copy holds each device once, although handleDevices stores it under both of its
		// handles.
		for(Device device: new HashSet<>(handleDevices.values()))
			closeHandles(device);
		handleDevices.clear();
		listener = null;
	}

	/**
	 * Tells the DVR layer the phone's network: 0x02 Wi-Fi, 0x01 mobile, 0 none (the connections
	 * are lost).
	 */
	public void setDeviceMode(Device device, int mode)
	{
		if(null == device)
			return;
		// A handle of 0 is skipped, so a side that is not connected is left alone.
		long liveHandle = device.liveHandle, playHandle = device.playHandle;
		if(0 != liveHandle)
			Dra2JniLib.setNetworkMode(liveHandle, mode);
		if(0 != playHandle)
			Dra2JniLib.setNetworkMode(playHandle, mode);
	}

	/** Receiver of the device events, null for none. */
	public void setListener(DraListener listener)
	{
		this.listener = listener;
	}

	public void connect(final Device device)
	{
		if(null == device)
			return;
		// Clearing the closed flags first lets a login still running for an earlier connect keep
		// its result, since onLogin discards it only when both flags are set.
		device.liveClosed = false;
		device.playClosed = false;
		// A login under way answers for this call too.
		if(device.liveLoading || device.playLoading)
			return;

		post(l -> l.onDeviceConnecting(device));
		// Either side already connected: the owner gets connecting then connected, in posting
		// order, without a new login.
		if(device.liveConnected || device.playConnected)
		{
			post(l -> l.onDeviceConnected(device));
			return;
		}
		// An auto-login device whose login was cleared in memory takes the stored one back, unless
		// the last login failed (errorCode): then the login dialog asks.
		if(device.autoLogin && 0 == device.errorCode && (null == device.userId || device.userId.isEmpty()))
		{
			for(Device saved: DeviceDb.loadAll())
			{
				if(saved.index == device.index)
				{
					device.userId = saved.userId;
					device.password = saved.password;
				}
			}
		}
		final String userId = device.getUserId();
		if(null == userId || userId.isEmpty())
		{
			post(l -> l.onLoginRequired(device));
			return;
		}

		final String password = device.getPassword();
		final String address = device.address;
		final int port = device.port;
		// The server is picked now, on the calling thread, from the currently selected index.
		final String server = device.useMagicIp? P2pServerList.servers[DeviceRegistry.getP2pServerIndex()]: null;
		// Both loading flags are set before the worker starts, so another connect returns early
		// until onLogin clears them.
		device.liveLoading = true;
		device.playLoading = true;
		device.connectionType = 0;
		connecting.add(device);
		worker.execute(() -> login(device, server, address, port, userId, password));
	}

	/**
	 * Closes both connections of the device on purpose.
	 */
	public void disconnect(final Device device)
	{
		if(null == device)
			return;
		device.liveClosed = true;
		device.playClosed = true;
		// The handles close at once, while both closed flags stay set so that an onLogin still
		// pending discards the handles it brings.
		closeHandles(device);
		post(l -> l.onDeviceDisconnecting(device));
		post(l -> l.onDeviceDisconnected(device));
	}

	/** The next frames of the device's streams start with a key frame. */
	public void flush(Device device)
	{
		if(null == device)
			return;
		Dra2JniLib.flush(device.liveHandle);
		Dra2JniLib.flush(device.playHandle);
	}

	/** Asks the DVR which days have records. */
	public void searchRecords(final Device device)
	{
		if(null == device)
			return;
		// The handle is read on the calling thread; the worker uses this value even if the device
		// is closed in the meantime.
		final long handle = searchHandle(device);
		if(0 == handle)
			return;
		worker.execute(() -> {
			// The result is only checked for null; on null nothing is posted and the owner gets no
			// answer.
			if(null != Dra2JniLib.searchDates(handle))
				post(l -> l.onRecordDaysFound(device));
		});
	}

	/**
	 * Asks the DVR for the records and events of a day (month 1-12); recordIndex picks one of the
	 * day's records, which playback of that day then plays.
	 */
	public void searchDayRecords(final Device device, final int year, final int month, final int day,
		final int recordIndex)
	{
		if(null == device)
			return;
		final long handle = searchHandle(device);
		if(0 == handle)
			return;
		// Read before the worker runs, so the array has the device's channel count at the time of
		// the call.
		final int channelCount = device.channelCount;
		worker.execute(() -> {
			int[][] records = Dra2JniLib.searchDay(handle, year, month, day, recordIndex);
			int[][] events = Dra2JniLib.searchEvents(handle, year, month, day);
			// Both searches have to succeed; otherwise nothing is posted and the owner gets no
			// answer.
			if(null == records || null == events)
				return;
			final ChannelStatus[] statusList = new ChannelStatus[channelCount];
			for(int channel = 0; channel < channelCount; ++channel)
			{
				List<int[]> channelRecords = new ArrayList<>();
				for(int[] record: records)
					channelRecords.add(new int[] { record[0], record[1] });
				List<int[]> channelEvents = new ArrayList<>();
				for(int[] event: events)
				{
					// Events are split by channel using their third value, and only the first two
					// values of each row are kept.
					if(event[2] == channel)
						channelEvents.add(new int[] { event[0], event[1] });
				}
				statusList[channel] = new ChannelStatus(channelRecords, channelEvents);
			}
			// Posted directly rather than through post so that the map is filled on the main
			// thread before the listener reads it through getChannelStatus.
			mainHandler.post(() -> {
				if(released)
					return;
				channelStatus.put(device, statusList);
				call(l -> l.onDayRecordsFound(device));
			});
		});
	}

	/** Records and events of each channel from the last day search, or null. */
	public ChannelStatus[] getChannelStatus(Device device)
	{
		// closeHandles removes the entry, so this is null after a disconnect or a lost link.
		return channelStatus.get(device);
	}

	/** Name the DVR gives the channel (0-based), or null. */
	public String getChannelName(Device device, int channel)
	{
		if(null == device)
			return null;
		return Dra2JniLib.getChannelName(anyHandle(device), channel);
	}

	/** Streams live pictures (high resolution for the channels of highChannelFlag); playback stops. */
	public void startLive(Device device, int highChannelFlag, int lowChannelFlag)
	{
		if(null == device)
			return;
		Dra2JniLib.stopStream(device.playHandle);
		Dra2JniLib.startLive(device.liveHandle, highChannelFlag, lowChannelFlag);
	}

	/**
	 * Plays the records from timestamp {year, month, day, hour, minute, second} at the speed
	 * (negative: backward, 0: paused); live stops.
	 */
	public void startPlayback(Device device, int highChannelFlag, int lowChannelFlag, int[] timestamp,
		double speed)
	{
		if(null == device)
			return;
		Dra2JniLib.stopStream(device.liveHandle);
		Dra2JniLib.startPlayback(device.playHandle, highChannelFlag, lowChannelFlag, timestamp, speed);
	}

	public void seek(Device device, int[] timestamp)
	{
		if(null == device)
			return;
		Dra2JniLib.seek(device.playHandle, timestamp);
	}

	public void stopStreaming(Device device)
	{
		if(null == device)
			return;
		Dra2JniLib.stopStream(device.liveHandle);
		Dra2JniLib.stopStream(device.playHandle);
	}

	/** Playback speed: x-32 to x32, 0 pauses, negative plays backward. */
	public void setPlaySpeed(Device device, double multiplier)
	{
		if(null == device)
			return;
		Dra2JniLib.setSpeed(device.playHandle, multiplier);
	}

	/** PTZ command (0-5, 10-13; 100 stops) with its value for the channel(s) given. */
	public void sendPtz(Device device, int channelMask, int command, int value)
	{
		if(null == device)
			return;
		Dra2JniLib.sendPtz(device.liveHandle, channelMask, command, value);
	}

	/**
	 * Speaker: plays the channel's audio, or turns the speaker off (audioChannel -1) when the
	 * channel is the one playing already or no channel (-1).
	 */
	public void setAudioChannel(Device device, int channel)
	{
		if(null == device)
			return;
		long handle = anyHandle(device);
		if(0 == handle)
			return;
		// Example: channel 3 while audioChannel is 3 gives -1 (off); channel 5 then gives 5. Any
		// negative channel always means off.
		int audioChannel = (channel < 0 || channel == device.audioChannel)? -1: channel;
		Dra2JniLib.setAudioChannel(handle, audioChannel);
		device.audioChannel = audioChannel;
	}

	/** Talk: PCM audio to the channel's speaker. May be called off the main thread. */
	public void sendAudio(Device device, int channel, byte[] data, int length)
	{
		if(null == device)
			return;
		Dra2JniLib.sendAudio(device.liveHandle, channel, data, length);
	}

	/**
	 * Sets the channels on screen, which the streams then carry in low resolution. maskGroup is
	 * the group of 32 channels the mask covers; the app shows 32 channels, group 0.
	 */
	public void updateChannelMask(Device device, int maskGroup, int maskFlags)
	{
		// Masks for any group other than 0 are ignored.
		if(null == device || 0 != maskGroup)
			return;
		Dra2JniLib.setChannelMask(device.liveHandle, maskFlags);
		Dra2JniLib.setChannelMask(device.playHandle, maskFlags);
	}

	/** Switches the DVR's alarm output; alarmOn follows when the DVR answers (onAlarmChanged). */
	public void setAlarm(Device device, boolean on)
	{
		if(null == device)
			return;
		Dra2JniLib.setAlarm(device.liveHandle, on);
	}

	public void setPanic(Device device, boolean on)
	{
		// panicOn changes only when the library reports success; setIframe below keeps iframeOn
		// the same way.
		if(null != device && Dra2JniLib.setPanic(device.liveHandle, on))
			device.panicOn = on;
	}

	/** Key frames only. */
	public void setIframe(Device device, boolean on)
	{
		if(null != device && Dra2JniLib.setIframe(anyHandle(device), on))
			device.iframeOn = on;
	}

	/**
	 * Records the live channels into the folder until stopRecording; onRecordingChanged(false)
	 * tells when the files are complete.
	 *
	 * @return false when the recording could not start
	 */
	public boolean startRecording(Device device, String folder)
	{
		return null != device && Dra2JniLib.startRecording(device.liveHandle, folder);
	}

	public void stopRecording(Device device)
	{
		if(null == device)
			return;
		Dra2JniLib.stopRecording(device.liveHandle);
	}

	//region  Internal

	/**
	 * On the worker: both logins, at address:port or, with a server, to the MagicIP name in
	 * address through that P2P server; then the result goes to the main thread.
	 */
	private void login(final Device device, String server, String address, int port, String userId,
		String password)
	{
		// Live first. The error text is read right after the live dial so the playback dial cannot
		// overwrite it, and the playback dial runs only when live gave a positive handle.
		final long liveHandle = dial(server, address, port, userId, password);
		final String error = Dra2JniLib.getLastError();
		final long playHandle = (liveHandle > 0)? dial(server, address, port, userId, password): 0;
		// After a failed live dial these values are never used, because onLogin returns before
		// reading them.
		long handle = (liveHandle > 0)? liveHandle: playHandle;
		final int channelCount = Dra2JniLib.getChannelCount(handle);
		final String dvrName = Dra2JniLib.getDeviceName(handle);
		final int connectionType = Dra2JniLib.getConnectionType(handle);
		mainHandler.post(() -> onLogin(device, liveHandle, playHandle, error, channelCount, dvrName,
			connectionType));
	}

	private static long dial(String server, String address, int port, String userId, String password)
	{
		if(null == server)
			return Dra2JniLib.connect(address, port, userId, password);
		return Dra2JniLib.connectP2p(server, address, userId, password);
	}

	private void onLogin(final Device device, long liveHandle, long playHandle, String error, int channelCount,
		String dvrName, int connectionType)
	{
		connecting.remove(device);
		device.liveLoading = false;
		device.playLoading = false;
		// Disconnected while logging in
		if(released || (device.liveClosed && device.playClosed))
		{
			// These handles never entered handleDevices, so closing them is all the cleanup
			// needed.
			if(liveHandle > 0)
				Dra2JniLib.disconnect(liveHandle);
			if(playHandle > 0)
				Dra2JniLib.disconnect(playHandle);
			return;
		}

		if(liveHandle > 0)
		{
			device.liveHandle = liveHandle;
			device.liveConnected = true;
			handleDevices.put(liveHandle, device);
		}
		if(playHandle > 0)
		{
			device.playHandle = playHandle;
			device.playConnected = true;
			handleDevices.put(playHandle, device);
		}
		// Reached only when the live dial failed, since a positive live handle is the only way a
		// playback dial happens.
		if(!device.liveConnected && !device.playConnected)
		{
			// A failed dial returns a non-positive value whose negation becomes errorCode, so -3
			// stores 3; a non-zero errorCode also stops connect from restoring the stored login.
			device.errorCode = (int)-liveHandle;
			device.errorMessage = error;
			call(l -> l.onDeviceConnectFailed(device));
			return;
		}

		// Clearing errorCode lets connect restore the stored login again after a later logout.
		device.errorCode = 0;
		device.errorMessage = null;
		device.channelCount = channelCount;
		device.connectionType = connectionType;
		device.audioChannel = -1;
		// The DVR's name, kept only for a device the user gave no name
		if(null == device.name || device.name.isEmpty())
			device.name = dvrName;
		// The name goes out before the connection notice, both on the main thread in this order.
		call(l -> l.onDeviceNameReceived(device));
		call(l -> l.onDeviceConnected(device));
	}

	/** On the main thread: a notice of the DVR. */
	private void handleEvent(final long handle, int type, final int value, final String text)
	{
		if(released)
			return;
		// Handles this manager never gave out find no device and are dropped.
		final Device device = handleDevices.get(handle);
		if(null == device)
			return;
		// Only the end of a recording is still told for a closed connection.
		if(handle != device.liveHandle && handle != device.playHandle && Dra2JniLib.EVENT_RECORD_END != type)
			return;

		switch(type)
		{
		case Dra2JniLib.EVENT_END_OF_STREAM:
			call(l -> l.onEndOfStream(device));
			break;
		case Dra2JniLib.EVENT_RECORD_END:
			call(l -> l.onRecordingChanged(device, false));
			break;
		case Dra2JniLib.EVENT_ALARM:
			device.alarmOn = (0 != value);
			call(l -> l.onAlarmChanged(device));
			break;
		case Dra2JniLib.EVENT_POS:
			// Tells the listener whether the POS text came over the live connection or the
			// playback one.
			final boolean live = (handle == device.liveHandle);
			call(l -> l.onPosText(device, live, value, text));
			break;
		case Dra2JniLib.EVENT_SENSOR:
			call(l -> l.onSensorDetected(device, value));
			break;
		case Dra2JniLib.EVENT_MOTION:
			call(l -> l.onMotionDetected(device, value));
			break;
		case Dra2JniLib.EVENT_VIDEO_LOSS:
			call(l -> l.onVideoLoss(device, value));
			break;
		case Dra2JniLib.EVENT_LINK_LOST:
			// The handles are closed before the error fields are set, so the owner sees a
			// disconnected device that carries the error.
			closeHandles(device);
			device.errorCode = value;
			device.errorMessage = text;
			call(l -> l.onDeviceError(device, value));
			break;
		default:
			break;
		}
	}

	private void closeHandles(Device device)
	{
		if(0 != device.liveHandle)
			Dra2JniLib.disconnect(device.liveHandle);
		if(0 != device.playHandle)
			Dra2JniLib.disconnect(device.playHandle);
		// The old handles stay in handleDevices, which lets a late recording end still find its
		// device.
		device.liveHandle = 0;
		device.playHandle = 0;
		device.liveConnected = false;
		device.playConnected = false;
		device.audioChannel = -1;
		// Day search results belong to the connection, so they go with it.
		channelStatus.remove(device);
	}

	/** Connection for searches: the playback one, else the live one (0: none). */
	private static long searchHandle(Device device)
	{
		return (0 != device.playHandle)? device.playHandle: device.liveHandle;
	}

	/** Any open connection of the device (0: none). */
	private static long anyHandle(Device device)
	{
		return (0 != device.liveHandle)? device.liveHandle: device.playHandle;
	}

	private void post(final Call call)
	{
		// Always queued, even on the main thread, so the listener call comes after anything
		// already posted.
		mainHandler.post(() -> call(call));
	}

	/** On the main thread: calls the listener, if any. */
	private void call(Call call)
	{
		// The listener is read once, so the check and the call use the same one.
		DraListener current = listener;
		if(!released && null != current)
			call.on(current);
	}

	//endregion
}
