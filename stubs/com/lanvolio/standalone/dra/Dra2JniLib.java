/*
 * Stand-in for the DVR SDK's native binding (com.lanvolio.standalone.dra.Dra2JniLib, a JNI library
 * that is not served) and for the one DVR behind it.
 *
 * The simulated DVR answers on a TCP port of this machine (a greeting line, then the connection is
 * closed); login, streams, searches, recording and commands are then played in this process.
 * Everything it answers comes from its settings, a properties file read by draInit:
 *   - the file named by the system property "dvr.config" when that is set, otherwise
 *   - the class-path resource "/dvr.properties", which is stubs/dvr.properties (the build copies
 *     stubs/*.properties to the class path).
 * Without settings no DVR answers and every connect fails. Keys (see stubs/dvr.properties):
 *   name, address, port, channels, channel.names (comma list), login.id, login.password,
 *   sessions (most connections at once), records, events (see parseRecord / parseEvent), magicip
 *   (the DVR's MagicIP name, which a P2P server of this machine resolves; see connectP2p).
 *
 * Frames and events are delivered on the DVR's own background thread ("DVR"), five ticks a second.
 * What reached the DVR from the app is kept in the public static fields below for tests.
 */
package com.lanvolio.standalone.dra;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Static binding to the DVR SDK. A connection is a handle (> 0); a failed connect returns the
 * negated error code and {@link #getLastError()} describes it.
 */
public class Dra2JniLib
{
	/**
	 * Frames as they are decoded, called on the DVR thread. Months are 1-12.
	 */
	public interface FrameCallback
	{
		void onLiveFrame(long handle, int year, int month, int day, int hour, int minute, int second,
			int millisecond, int channel, int width, int height, boolean keyFrame);

		void onPlaybackFrame(long handle, int year, int month, int day, int hour, int minute, int second,
			int millisecond, int channel, int width, int height, boolean keyFrame);
	}

	/**
	 * Notices from the DVR, called on the DVR thread. value: a channel mask (motion, sensor,
	 * video loss), the channel (POS, with the text), 1/0 (alarm), the error code (link lost), else 0.
	 */
	public interface EventCallback
	{
		void onEvent(long handle, int type, int value, String text);
	}

	public static final int EVENT_END_OF_STREAM = 1;
	public static final int EVENT_RECORD_END = 2;
	public static final int EVENT_ALARM = 3;
	public static final int EVENT_POS = 4;
	public static final int EVENT_SENSOR = 5;
	public static final int EVENT_MOTION = 6;
	public static final int EVENT_VIDEO_LOSS = 7;
	public static final int EVENT_LINK_LOST = 8;

	public static final int ERROR_UNREACHABLE = 1;
	public static final int ERROR_NOT_DVR = 2;
	public static final int ERROR_LINK_LOST = 3;
	/** Refused logins. */
	public static final int ERROR_UNKNOWN_ID = 24;
	public static final int ERROR_WRONG_PASSWORD = 25;
	public static final int ERROR_SESSIONS_FULL = 26;

	// What reached the DVR (reset by draInit)
	public static volatile int lastPtzChannel = -1;
	public static volatile int lastPtzCommand = -1;
	public static volatile int lastPtzValue = 0;
	public static volatile int ptzCommandCount = 0;
	/** Channel whose audio the DVR sends, -1 = none. */
	public static volatile int audioChannel = -1;
	/** Channel the last talk audio was sent to, and all talk audio bytes received. */
	public static volatile int lastAudioChannel = -1;
	public static volatile long sentAudioBytes = 0;
	public static volatile boolean alarmOn = false;
	public static volatile boolean panicOn = false;
	/** Streams send key frames only. */
	public static volatile boolean iframeOn = false;
	/** Last network mode the app reported (0x02 Wi-Fi, 0x01 mobile, 0 none; -1 none reported). */
	public static volatile int networkMode = -1;

	private static final String GREETING = "DRA2 ";
	private static final int CONNECT_TIMEOUT_MS = 3000;
	private static final int TICK_MS = 200;
	/** A key frame every this many frames (once a second). */
	private static final int KEY_FRAME_INTERVAL = 5;
	private static final int HIGH_WIDTH = 1280, HIGH_HEIGHT = 720;
	private static final int LOW_WIDTH = 352, LOW_HEIGHT = 240;
	/** Size of the recorded video frames. */
	private static final int RECORD_WIDTH = 160, RECORD_HEIGHT = 90;
	private static final int[] CHANNEL_COLORS = {
		0xFF1E88E5, 0xFF43A047, 0xFFE53935, 0xFFFDD835, 0xFF8E24AA, 0xFF00ACC1, 0xFFFB8C00, 0xFF6D4C41
	};
	private static final int STREAM_NONE = 0, STREAM_LIVE = 1, STREAM_PLAYBACK = 2;

	private static final Object LOCK = new Object();
	private static volatile FrameCallback streamListener = null;
	private static volatile EventCallback eventListener = null;
	private static volatile String lastError = null;

	// DVR state, guarded by LOCK
	private static Settings settings = null;
	private static ServerSocket server = null;
	/** Answers on the port; draExit waits for it, as the port is only free once it has left accept. */
	private static Thread portThread = null;
	private static volatile Thread dvrThread = null;
	private static final Map<Long, Session> sessions = new LinkedHashMap<>();
	private static final List<Object[]> pendingEvents = new ArrayList<>();
	private static long nextHandle = 1;

	/**
	 * Starts the SDK: reads the settings and lets the DVR answer. A running SDK is restarted.
	 */
	public static void draInit()
	{
		draExit();
		synchronized(LOCK)
		{
			lastPtzChannel = -1;
			lastPtzCommand = -1;
			lastPtzValue = 0;
			ptzCommandCount = 0;
			audioChannel = -1;
			lastAudioChannel = -1;
			sentAudioBytes = 0;
			alarmOn = false;
			panicOn = false;
			iframeOn = false;
			networkMode = -1;
			lastError = null;

			settings = Settings.load();
			if(null != settings)
				startServer(settings);
			final Thread thread = new Thread("DVR")
			{
				@Override
				public void run()
				{
					runDvr(this);
				}
			};
			thread.setDaemon(true);
			dvrThread = thread;
			thread.start();
		}
	}

	/**
	 * Stops the SDK: all connections end (recordings are closed) and the DVR stops answering.
	 */
	public static void draExit()
	{
		synchronized(LOCK)
		{
			dvrThread = null;
			for(Session session: sessions.values())
				session.stopRecording();
			sessions.clear();
			pendingEvents.clear();
			if(null != server)
			{
				try
				{
					server.close();
					portThread.join(2000);
				}
				catch(IOException | InterruptedException e)
				{
					Log.w("DVR", "Closing the DVR port: " + e.getMessage());
				}
				server = null;
			}
			settings = null;
		}
	}

	/** Receiver of the decoded frames (null: none). */
	public static void setStreamListener(FrameCallback listener)
	{
		streamListener = listener;
	}

	/** Receiver of the DVR's notices (null: none). */
	public static void setEventListener(EventCallback listener)
	{
		eventListener = listener;
	}

	/**
	 * Copies the newest picture of a channel into the bitmap: the DVR's pictures are one colour
	 * per channel.
	 */
	public static void captureFrame(Bitmap bitmap, int channel)
	{
		bitmap.eraseColor(channelColor(channel));
	}

	/** Description of the last failed connect. */
	public static String getLastError()
	{
		return lastError;
	}

	/**
	 * Connects and logs in to the DVR at address:port. Blocks up to a few seconds.
	 *
	 * @return the connection handle (> 0), or the negated error code (ERROR_*)
	 */
	public static long connect(String address, int port, String userId, String password)
	{
		String greeting;
		try(Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
			socket.setSoTimeout(CONNECT_TIMEOUT_MS);
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
				StandardCharsets.UTF_8));
			greeting = in.readLine();
		}
		catch(IOException | IllegalArgumentException e)
		{
			return fail(ERROR_UNREACHABLE, "Cannot reach " + address + ":" + port + ": " + e.getMessage());
		}
		if(null == greeting || !greeting.startsWith(GREETING))
			return fail(ERROR_NOT_DVR, "No DVR answers at " + address + ":" + port);

		synchronized(LOCK)
		{
			if(null == settings)
				return fail(ERROR_UNREACHABLE, "The DVR is not running");
			if(!settings.loginId.equals(userId))
				return fail(ERROR_UNKNOWN_ID, "Unknown user ID");
			if(!settings.loginPassword.equals(null == password? "": password))
				return fail(ERROR_WRONG_PASSWORD, "Wrong password");
			if(sessions.size() >= settings.maxSessions)
				return fail(ERROR_SESSIONS_FULL, "Too many connections to the DVR");
			Session session = new Session(nextHandle++);
			sessions.put(session.handle, session);
			return session.handle;
		}
	}

	/**
	 * Connects and logs in to the DVR of a MagicIP name through a P2P server, which must be a
	 * server of this machine: it knows the DVR under the name of the setting magicip, and the two
	 * ends then meet by punch-through. Blocks up to a few seconds.
	 *
	 * @return the connection handle (> 0), or the negated error code (ERROR_*)
	 */
	public static long connectP2p(String server, String magicIp, String userId, String password)
	{
		String address;
		int port;
		try
		{
			if(!InetAddress.getByName(server).isLoopbackAddress())
				return fail(ERROR_UNREACHABLE, "No P2P server answers at " + server);
		}
		catch(IOException e)
		{
			return fail(ERROR_UNREACHABLE, "Cannot reach the P2P server " + server + ": " + e.getMessage());
		}
		synchronized(LOCK)
		{
			if(null == settings || settings.magicIp.isEmpty() || !settings.magicIp.equalsIgnoreCase(magicIp))
				return fail(ERROR_UNREACHABLE, "MagicIP " + magicIp + " is not registered at " + server);
			address = settings.address;
			port = settings.port;
		}
		long handle = connect(address, port, userId, password);
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null != session)
				session.connectionType = 1;
		}
		return handle;
	}

	/**
	 * Ends a connection; a recording on it is closed.
	 */
	public static void disconnect(long handle)
	{
		synchronized(LOCK)
		{
			Session session = sessions.remove(handle);
			if(null != session && session.stopRecording())
				queueEvent(handle, EVENT_RECORD_END, 0, null);
		}
	}

	/**
	 * Tells the DVR layer the phone's network (0x02 Wi-Fi, 0x01 mobile, 0 none). Without a
	 * network the connection is lost (EVENT_LINK_LOST).
	 */
	public static void setNetworkMode(long handle, int mode)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null == session)
				return;
			networkMode = mode;
			if(0 != mode)
				return;
			sessions.remove(handle);
			if(session.stopRecording())
				queueEvent(handle, EVENT_RECORD_END, 0, null);
			queueEvent(handle, EVENT_LINK_LOST, ERROR_LINK_LOST, "Network unreachable");
		}
	}

	/** The DVR's name, or null for no connection. */
	public static String getDeviceName(long handle)
	{
		synchronized(LOCK)
		{
			return sessions.containsKey(handle)? settings.name: null;
		}
	}

	/** How the connection reaches the DVR: 0 directly, 1 punch-through, 2 UDP proxy (0 for none). */
	public static int getConnectionType(long handle)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			return (null != session)? session.connectionType: 0;
		}
	}

	/** Number of channels, 0 for no connection. */
	public static int getChannelCount(long handle)
	{
		synchronized(LOCK)
		{
			return sessions.containsKey(handle)? settings.channels: 0;
		}
	}

	/** Name the DVR gives a channel (0-based), null for none. */
	public static String getChannelName(long handle, int channel)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle) || channel < 0 || channel >= settings.channelNames.length)
				return null;
			return settings.channelNames[channel];
		}
	}

	/**
	 * Streams live pictures of the channels in highFlags (high resolution) and lowFlags.
	 */
	public static void startLive(long handle, int highFlags, int lowFlags)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null == session)
				return;
			session.stream = STREAM_LIVE;
			session.highFlags = highFlags;
			session.lowFlags = lowFlags;
			session.frameCount = 0;
			session.activeEvents.clear();
		}
	}

	/**
	 * Plays the records from timestamp {year, month, day, hour, minute, second} at the speed
	 * (negative: backward, 0: paused). The record played is the one searchDay picked for that day,
	 * else the one holding the time, else the next one in the direction of play.
	 */
	public static void startPlayback(long handle, int highFlags, int lowFlags, int[] timestamp, double speed)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null == session)
				return;
			session.stream = STREAM_PLAYBACK;
			session.highFlags = highFlags;
			session.lowFlags = lowFlags;
			session.frameCount = 0;
			session.speed = speed;
			session.locate(timestamp);
		}
	}

	/** Moves a running playback to the timestamp. */
	public static void seek(long handle, int[] timestamp)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null == session || STREAM_PLAYBACK != session.stream)
				return;
			session.frameCount = 0;
			session.locate(timestamp);
		}
	}

	/** Speed of a playback (negative: backward, 0: paused). */
	public static void setSpeed(long handle, double speed)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null != session)
				session.speed = speed;
		}
	}

	/** Stops the stream of a connection (a recording goes on). */
	public static void stopStream(long handle)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null != session)
				session.stream = STREAM_NONE;
		}
	}

	/** Sets the channels streamed in low resolution, for example the ones on screen. */
	public static void setChannelMask(long handle, int mask)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null != session)
				session.lowFlags = mask & ~session.highFlags;
		}
	}

	/** The next frame of the stream is a key frame. */
	public static void flush(long handle)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null != session)
				session.frameCount = 0;
		}
	}

	/**
	 * Days that have records, as yyyymmdd in order; null for no connection.
	 */
	public static int[] searchDates(long handle)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return null;
			TreeSet<Integer> dates = new TreeSet<>();
			for(Record record: settings.records)
				dates.add(record.date());
			int[] result = new int[dates.size()];
			int i = 0;
			for(int date: dates)
				result[i++] = date;
			return result;
		}
	}

	/**
	 * Adds the number of records of each day of a month (1-12) to dayCounts[day].
	 *
	 * @return the number of days with records, -1 for no connection
	 */
	public static int searchMonth(long handle, int year, int month, int[] dayCounts)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return -1;
			int days = 0;
			for(Record record: settings.records)
			{
				if(record.year != year || record.month != month || record.day >= dayCounts.length)
					continue;
				if(0 == dayCounts[record.day]++)
					++days;
			}
			return days;
		}
	}

	/**
	 * Record number recordIndex (0-based, in order of time) of a day, which playback of that day
	 * then plays.
	 *
	 * @return {{startSecond, endSecond}} of the record, empty when the day has no such record, null
	 *         for no connection
	 */
	public static int[][] searchDay(long handle, int year, int month, int day, int recordIndex)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null == session)
				return null;
			List<Record> records = recordsOf(year, month, day);
			if(recordIndex < 0 || recordIndex >= records.size())
			{
				session.selected = null;
				return new int[0][];
			}
			session.selected = records.get(recordIndex);
			return new int[][] { { session.selected.start, session.selected.end } };
		}
	}

	/**
	 * Events of a day: rows of {startSecond, endSecond, channel (0-based), EVENT_* type}; null for
	 * no connection.
	 */
	public static int[][] searchEvents(long handle, int year, int month, int day)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return null;
			List<int[]> rows = new ArrayList<>();
			for(Event event: settings.events)
			{
				if(event.isOn(year, month, day))
					rows.add(new int[] { event.start, event.end, event.channel, event.type });
			}
			return rows.toArray(new int[0][]);
		}
	}

	/** Sends a PTZ command (channel or mask as the app gives it; 100 = stop). */
	public static void sendPtz(long handle, int channel, int command, int value)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return;
			lastPtzChannel = channel;
			lastPtzCommand = command;
			lastPtzValue = value;
			++ptzCommandCount;
		}
	}

	/** Chooses the channel whose audio the DVR sends (-1: none). */
	public static void setAudioChannel(long handle, int channel)
	{
		synchronized(LOCK)
		{
			if(sessions.containsKey(handle))
				audioChannel = channel;
		}
	}

	/** Sends talk audio (PCM) to a channel's speaker. */
	public static void sendAudio(long handle, int channel, byte[] data, int length)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return;
			lastAudioChannel = channel;
			sentAudioBytes += length;
		}
	}

	/** Switches the DVR's alarm output; the DVR answers with its alarm state (EVENT_ALARM). */
	public static void setAlarm(long handle, boolean on)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return;
			alarmOn = on;
			queueEvent(handle, EVENT_ALARM, on? 1: 0, null);
		}
	}

	/** Switches panic recording. False for no connection. */
	public static boolean setPanic(long handle, boolean on)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return false;
			panicOn = on;
			return true;
		}
	}

	/** Switches key-frame-only streaming. False for no connection. */
	public static boolean setIframe(long handle, boolean on)
	{
		synchronized(LOCK)
		{
			if(!sessions.containsKey(handle))
				return false;
			iframeOn = on;
			return true;
		}
	}

	/**
	 * Records the channels of the connection's live stream into the folder, one AVI file per
	 * channel, until stopRecording (EVENT_RECORD_END once the files are closed).
	 *
	 * @return false without a live stream or when the files cannot be written
	 */
	public static boolean startRecording(long handle, String folder)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null == session || STREAM_LIVE != session.stream || null != session.recorders)
				return false;
			String time = String.format(Locale.US, "%1$tY%1$tm%1$td%1$tH%1$tM%1$tS", Calendar.getInstance());
			List<AviWriter> recorders = new ArrayList<>();
			try
			{
				int channels = session.highFlags | session.lowFlags;
				for(int channel = 0; channel < settings.channels; ++channel)
				{
					if(0 == (channels & 1 << channel))
						continue;
					File file = new File(folder, "ch" + (channel + 1) + "_" + time + ".avi");
					recorders.add(new AviWriter(file, RECORD_WIDTH, RECORD_HEIGHT, channelColor(channel)));
				}
			}
			catch(IOException e)
			{
				Log.w("DVR", "Cannot record: " + e.getMessage());
				for(AviWriter recorder: recorders)
					recorder.close();
				return false;
			}
			if(recorders.isEmpty())
				return false;
			session.recorders = recorders;
			session.recordClock = 0;
			return true;
		}
	}

	/** Ends the recording of the connection. */
	public static void stopRecording(long handle)
	{
		synchronized(LOCK)
		{
			Session session = sessions.get(handle);
			if(null != session && session.stopRecording())
				queueEvent(handle, EVENT_RECORD_END, 0, null);
		}
	}

	//region  DVR

	private static long fail(int code, String message)
	{
		lastError = message;
		return -code;
	}

	private static int channelColor(int channel)
	{
		return CHANNEL_COLORS[(channel < 0? 0: channel) % CHANNEL_COLORS.length];
	}

	private static void queueEvent(long handle, int type, int value, String text)
	{
		pendingEvents.add(new Object[] { handle, type, value, text });
	}

	private static List<Record> recordsOf(int year, int month, int day)
	{
		List<Record> records = new ArrayList<>();
		for(Record record: settings.records)
		{
			if(record.isOn(year, month, day))
				records.add(record);
		}
		Collections.sort(records, (a, b) -> a.start - b.start);
		return records;
	}

	/** The DVR's port: each connection gets the greeting and is closed. */
	private static void startServer(Settings dvr)
	{
		try
		{
			server = new ServerSocket(dvr.port, 8, InetAddress.getByName(dvr.address));
		}
		catch(IOException e)
		{
			Log.e("DVR", "The DVR cannot answer at " + dvr.address + ":" + dvr.port + ": " + e.getMessage());
			return;
		}
		final ServerSocket port = server;
		final byte[] greeting = (GREETING + dvr.name + "\n").getBytes(StandardCharsets.UTF_8);
		Thread thread = new Thread("DVR port")
		{
			@Override
			public void run()
			{
				while(!port.isClosed())
				{
					try(Socket client = port.accept())
					{
						OutputStream out = client.getOutputStream();
						out.write(greeting);
						out.flush();
					}
					catch(IOException e)
					{
						// closed by draExit, or the client went away
					}
				}
			}
		};
		thread.setDaemon(true);
		portThread = thread;
		thread.start();
	}

	private static void runDvr(Thread self)
	{
		long last = System.nanoTime();
		while(self == dvrThread)
		{
			try
			{
				Thread.sleep(TICK_MS);
			}
			catch(InterruptedException e)
			{
				return;
			}
			long now = System.nanoTime();
			tick(self, (now - last) / 1e9);
			last = now;
		}
	}

	/**
	 * One tick of the DVR: queued events, frames and stream events of every connection, recorded
	 * frames. Listeners are called after the lock is left.
	 */
	private static void tick(Thread self, double seconds)
	{
		List<Object[]> events = new ArrayList<>();
		List<Object[]> frames = new ArrayList<>();
		synchronized(LOCK)
		{
			if(self != dvrThread)
				return;
			events.addAll(pendingEvents);
			pendingEvents.clear();
			Calendar now = Calendar.getInstance();
			for(Session session: sessions.values())
			{
				if(STREAM_LIVE == session.stream)
					session.liveTick(now, frames, events);
				else if(STREAM_PLAYBACK == session.stream)
					session.playbackTick(seconds, frames, events);
				session.recordTick(seconds);
			}
		}

		EventCallback eventCallback = eventListener;
		if(null != eventCallback)
		{
			for(Object[] event: events)
				eventCallback.onEvent((Long)event[0], (Integer)event[1], (Integer)event[2], (String)event[3]);
		}
		FrameCallback frameCallback = streamListener;
		if(null != frameCallback)
		{
			for(Object[] frame: frames)
			{
				int[] f = (int[])frame[2];
				if((Boolean)frame[1])
					frameCallback.onLiveFrame((Long)frame[0], f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], (Boolean)frame[3]);
				else
					frameCallback.onPlaybackFrame((Long)frame[0], f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], (Boolean)frame[3]);
			}
		}
	}

	/** One connection to the DVR and its stream. Guarded by LOCK. */
	private static class Session
	{
		final long handle;
		/** 0 direct, 1 punch-through, 2 UDP proxy. */
		int connectionType = 0;
		int stream = STREAM_NONE;
		int highFlags = 0, lowFlags = 0;
		int frameCount = 0;
		/** Events going on at the last tick. */
		final Set<Event> activeEvents = new HashSet<>();
		// playback
		int playYear, playMonth, playDay;
		/** Play position, seconds of the day. */
		double position = 0;
		double speed = 1;
		/** Record played, null: none left in the direction of play. */
		Record playing = null;
		boolean atEnd = false;
		/** Record picked by searchDay. */
		Record selected = null;
		// recording
		List<AviWriter> recorders = null;
		double recordClock = 0;

		Session(long handle)
		{
			this.handle = handle;
		}

		/** Finds the record to play at the timestamp and moves there. */
		void locate(int[] timestamp)
		{
			playYear = timestamp[0];
			playMonth = timestamp[1];
			playDay = timestamp[2];
			position = timestamp[3] * 3600 + timestamp[4] * 60 + timestamp[5];
			atEnd = false;
			activeEvents.clear();
			playing = null;
			if(null != selected && selected.isOn(playYear, playMonth, playDay))
				playing = selected;
			else
			{
				List<Record> records = recordsOf(playYear, playMonth, playDay);
				for(Record record: records)
				{
					if(record.start <= position && position <= record.end)
					{
						playing = record;
						break;
					}
				}
				if(null == playing)
				{
					for(Record record: records)
					{
						if(speed >= 0 && record.start > position && null == playing)
							playing = record;
						else if(speed < 0 && record.end < position)
							playing = record;
					}
				}
			}
			if(null != playing)
				position = Math.max(playing.start, Math.min(playing.end, position));
		}

		void liveTick(Calendar now, List<Object[]> frames, List<Object[]> events)
		{
			int year = now.get(Calendar.YEAR), month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
			int second = now.get(Calendar.HOUR_OF_DAY) * 3600 + now.get(Calendar.MINUTE) * 60 + now.get(Calendar.SECOND);
			addFrames(true, year, month, day, second, now.get(Calendar.MILLISECOND), frames);

			// Events that began since the last tick
			int[] masks = new int[EVENT_LINK_LOST + 1];
			Set<Event> active = new HashSet<>();
			for(Event event: settings.events)
			{
				if(!event.isOn(year, month, day) || second < event.start || second > event.end)
					continue;
				active.add(event);
				if(activeEvents.contains(event))
					continue;
				if(EVENT_POS == event.type)
					events.add(new Object[] { handle, EVENT_POS, event.channel, event.text });
				else
					masks[event.type] |= 1 << event.channel;
			}
			activeEvents.clear();
			activeEvents.addAll(active);
			for(int type: new int[] { EVENT_SENSOR, EVENT_MOTION, EVENT_VIDEO_LOSS })
			{
				if(0 != masks[type])
					events.add(new Object[] { handle, type, masks[type], null });
			}
		}

		void playbackTick(double seconds, List<Object[]> frames, List<Object[]> events)
		{
			if(0 == speed || atEnd)
			{
				// paused, or at the end until a seek or a turn of direction
				if(atEnd && null != playing && (speed < 0? position > playing.start: position < playing.end))
					atEnd = false;
				return;
			}
			if(null == playing)
			{
				atEnd = true;
				events.add(new Object[] { handle, EVENT_END_OF_STREAM, 0, null });
				return;
			}
			position += speed * seconds;
			if(speed > 0 && position >= playing.end || speed < 0 && position <= playing.start)
			{
				position = speed > 0? playing.end: playing.start;
				atEnd = true;
				events.add(new Object[] { handle, EVENT_END_OF_STREAM, 0, null });
				return;
			}
			int second = (int)position;
			addFrames(false, playYear, playMonth, playDay, second, (int)((position - second) * 1000), frames);

			// POS texts recorded at the play position
			Set<Event> active = new HashSet<>();
			for(Event event: settings.events)
			{
				if(EVENT_POS != event.type || !event.isOn(playYear, playMonth, playDay)
					|| second < event.start || second > event.end)
					continue;
				active.add(event);
				if(!activeEvents.contains(event))
					events.add(new Object[] { handle, EVENT_POS, event.channel, event.text });
			}
			activeEvents.clear();
			activeEvents.addAll(active);
		}

		/** One frame of each streamed channel at the time. */
		void addFrames(boolean live, int year, int month, int day, int second, int millisecond, List<Object[]> frames)
		{
			boolean keyFrame = iframeOn || 0 == frameCount % KEY_FRAME_INTERVAL;
			++frameCount;
			int channels = highFlags | lowFlags;
			for(int channel = 0; channel < settings.channels; ++channel)
			{
				if(0 == (channels & 1 << channel))
					continue;
				boolean high = 0 != (highFlags & 1 << channel);
				int[] fields = { year, month, day, second / 3600, second / 60 % 60, second % 60, millisecond,
					channel, high? HIGH_WIDTH: LOW_WIDTH, high? HIGH_HEIGHT: LOW_HEIGHT };
				frames.add(new Object[] { handle, live, fields, keyFrame });
			}
		}

		/** One recorded frame a second. */
		void recordTick(double seconds)
		{
			if(null == recorders)
				return;
			recordClock += seconds;
			while(recordClock >= 1)
			{
				recordClock -= 1;
				for(AviWriter recorder: recorders)
				{
					try
					{
						recorder.addFrame();
					}
					catch(IOException e)
					{
						Log.w("DVR", "Recording: " + e.getMessage());
					}
				}
			}
		}

		/** Closes the recorded files; false when nothing was recorded. */
		boolean stopRecording()
		{
			if(null == recorders)
				return false;
			for(AviWriter recorder: recorders)
				recorder.close();
			recorders = null;
			return true;
		}
	}

	//endregion

	//region  Settings

	/** A recorded period of one day (all channels), seconds of the day. */
	private static class Record
	{
		int year, month, day, start, end;

		boolean isOn(int year, int month, int day)
		{
			return this.year == year && this.month == month && this.day == day;
		}

		int date()
		{
			return year * 10000 + month * 100 + day;
		}
	}

	/** An event of one channel (0-based) in a period of a day. */
	private static class Event extends Record
	{
		int type, channel;
		String text;
	}

	private static class Settings
	{
		String name, address, loginId, loginPassword, magicIp;
		int port, channels, maxSessions;
		String[] channelNames;
		final List<Record> records = new ArrayList<>();
		final List<Event> events = new ArrayList<>();

		/** The settings, or null when there are none. */
		static Settings load()
		{
			Properties properties = new Properties();
			String path = System.getProperty("dvr.config");
			try(InputStream in = (null != path)? new FileInputStream(path):
				Dra2JniLib.class.getResourceAsStream("/dvr.properties"))
			{
				if(null == in)
				{
					Log.e("DVR", "No DVR settings (dvr.properties)");
					return null;
				}
				properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			}
			catch(IOException e)
			{
				Log.e("DVR", "Cannot read the DVR settings: " + e.getMessage());
				return null;
			}

			Settings dvr = new Settings();
			dvr.name = properties.getProperty("name", "");
			dvr.address = properties.getProperty("address", "127.0.0.1");
			dvr.port = Integer.parseInt(properties.getProperty("port").trim());
			dvr.channels = Integer.parseInt(properties.getProperty("channels").trim());
			dvr.loginId = properties.getProperty("login.id", "");
			dvr.loginPassword = properties.getProperty("login.password", "");
			dvr.magicIp = properties.getProperty("magicip", "").trim();
			dvr.maxSessions = Integer.parseInt(properties.getProperty("sessions", "8").trim());
			dvr.channelNames = new String[dvr.channels];
			String[] names = properties.getProperty("channel.names", "").split(",");
			for(int i = 0; i < dvr.channels; ++i)
				dvr.channelNames[i] = (i < names.length)? names[i].trim(): "";
			for(String entry: properties.getProperty("records", "").split(","))
			{
				if(!entry.trim().isEmpty())
					dvr.records.add(parseRecord(entry.trim(), new Record()));
			}
			for(String entry: properties.getProperty("events", "").split(","))
			{
				if(!entry.trim().isEmpty())
					dvr.events.add(parseEvent(entry.trim()));
			}
			return dvr;
		}

		/** "2026-12-01 08:00:00-09:30:00" (one day; the end is included). */
		static Record parseRecord(String entry, Record record)
		{
			String[] parts = entry.split(" ");
			String[] date = parts[0].split("-");
			String[] period = parts[1].split("-");
			record.year = Integer.parseInt(date[0]);
			record.month = Integer.parseInt(date[1]);
			record.day = Integer.parseInt(date[2]);
			record.start = parseSeconds(period[0]);
			record.end = parseSeconds(period[1]);
			if(record.end < record.start)
				throw new IllegalArgumentException("DVR settings: period ends before it starts: " + entry);
			return record;
		}

		/**
		 * "2026-12-01 08:10:00-08:11:00 motion 1": a record-like period, the type (motion, sensor,
		 * videoloss, pos) and the channel (1-based); pos adds its text: "... pos 2 SALE 12.00".
		 */
		static Event parseEvent(String entry)
		{
			String[] parts = entry.split(" +", 5);
			Event event = (Event)parseRecord(parts[0] + " " + parts[1], new Event());
			switch(parts[2].toLowerCase(Locale.US))
			{
			case "motion":
				event.type = EVENT_MOTION;
				break;
			case "sensor":
				event.type = EVENT_SENSOR;
				break;
			case "videoloss":
				event.type = EVENT_VIDEO_LOSS;
				break;
			case "pos":
				event.type = EVENT_POS;
				break;
			default:
				throw new IllegalArgumentException("DVR settings: unknown event type: " + entry);
			}
			event.channel = Integer.parseInt(parts[3]) - 1;
			event.text = (parts.length > 4)? parts[4]: "";
			return event;
		}

		static int parseSeconds(String time)
		{
			String[] fields = time.trim().split(":");
			return Integer.parseInt(fields[0]) * 3600 + Integer.parseInt(fields[1]) * 60 + Integer.parseInt(fields[2]);
		}
	}

	//endregion

	/**
	 * Writes an AVI file of uncompressed 24-bit frames of one colour, one frame a second. The
	 * sizes and the index are written by close().
	 */
	private static class AviWriter
	{
		private static final int MOVI_OFFSET = 220, HEADER_SIZE = 224;
		private final RandomAccessFile file;
		private final int frameSize;
		private final byte[] frame;
		private final ByteArrayOutputStream index = new ByteArrayOutputStream();
		private int frames = 0;

		AviWriter(File path, int width, int height, int color) throws IOException
		{
			int stride = (width * 3 + 3) & ~3;
			frameSize = stride * height;
			frame = new byte[frameSize];
			for(int y = 0; y < height; ++y)
			{
				for(int x = 0; x < width; ++x)
				{
					int i = y * stride + x * 3;
					frame[i] = (byte)color;
					frame[i + 1] = (byte)(color >> 8);
					frame[i + 2] = (byte)(color >> 16);
				}
			}

			ByteBuffer header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN);
			fourcc(header, "RIFF").putInt(0);
			fourcc(header, "AVI ");
			fourcc(header, "LIST").putInt(192);
			fourcc(header, "hdrl");
			fourcc(header, "avih").putInt(56);
			header.putInt(1000000).putInt(frameSize).putInt(0).putInt(0x10)	// AVIF_HASINDEX
				.putInt(0).putInt(0).putInt(1).putInt(frameSize + 8).putInt(width).putInt(height)
				.putInt(0).putInt(0).putInt(0).putInt(0);
			fourcc(header, "LIST").putInt(116);
			fourcc(header, "strl");
			fourcc(header, "strh").putInt(56);
			fourcc(header, "vids");
			fourcc(header, "DIB ");
			header.putInt(0).putInt(0).putInt(0).putInt(1).putInt(1).putInt(0).putInt(0)
				.putInt(frameSize + 8).putInt(-1).putInt(0)
				.putShort((short)0).putShort((short)0).putShort((short)width).putShort((short)height);
			fourcc(header, "strf").putInt(40);
			header.putInt(40).putInt(width).putInt(height).putShort((short)1).putShort((short)24)
				.putInt(0).putInt(frameSize).putInt(0).putInt(0).putInt(0).putInt(0);
			fourcc(header, "LIST").putInt(4);
			fourcc(header, "movi");

			file = new RandomAccessFile(path, "rw");
			file.setLength(0);
			file.write(header.array());
			addFrame();
		}

		void addFrame() throws IOException
		{
			long offset = file.getFilePointer();
			ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
			fourcc(chunk, "00db").putInt(frameSize);
			file.write(chunk.array());
			file.write(frame);

			ByteBuffer entry = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
			fourcc(entry, "00db").putInt(0x10).putInt((int)(offset - MOVI_OFFSET)).putInt(frameSize);
			index.write(entry.array());
			++frames;
		}

		void close()
		{
			try
			{
				long indexStart = file.getFilePointer();
				ByteBuffer chunk = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				fourcc(chunk, "idx1").putInt(index.size());
				file.write(chunk.array());
				file.write(index.toByteArray());
				patch(4, (int)(file.length() - 8));
				patch(48, frames);	// avih total frames
				patch(140, frames);	// strh length
				patch(MOVI_OFFSET - 4, (int)(indexStart - MOVI_OFFSET));
				file.close();
			}
			catch(IOException e)
			{
				Log.w("DVR", "Closing a recording: " + e.getMessage());
			}
		}

		private void patch(long offset, int value) throws IOException
		{
			file.seek(offset);
			file.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
		}

		private static ByteBuffer fourcc(ByteBuffer buffer, String code)
		{
			return buffer.put(code.getBytes(StandardCharsets.US_ASCII));
		}
	}
}
