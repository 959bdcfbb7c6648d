package com.lanvolio.standalone;

import android.content.Intent;
import android.os.Looper;

import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.dra.DraManager;
import com.lanvolio.standalone.scene.Intro;
import com.lanvolio.standalone.scene.Main;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.model.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a new process's static state, the stand-in DVR's settings, and the app started
 * as the launcher starts it.
 */
public final class TestSupport
{
	private TestSupport() {}

	/** Clears the app's static state, as a new process would (Robolectric keeps statics between tests). */
	public static void newProcess()
	{
		try
		{
			// The private static fields are nulled through reflection so nothing of the last
			// test's store or storage object is left in them.
			Field db = DeviceDb.class.getDeclaredField("instance");
			db.setAccessible(true);
			db.set(null, null);
			Field storage = DeviceRegistry.class.getDeclaredField("storage");
			storage.setAccessible(true);
			storage.set(null, null);
		}
		catch (ReflectiveOperationException e)
		{
			// A renamed or missing field fails the test at once rather than leaving old state
			// behind.
			throw new AssertionError(e);
		}
		DraManager.getInstance().release();
		// the last test's DVR (its port, sessions, threads, settings and frame receiver) ends
		Dra2JniLib.draExit();
		Dra2JniLib.setStreamListener(null);
		System.clearProperty("dvr.config");
		DeviceRegistry.setDevices(null);
		DeviceRegistry.setCurrentDevice(null);
		DeviceRegistry.setEditing(null);
		// The store is opened last, once the static fields above are cleared.
		DeviceDb.open(RuntimeEnvironment.getApplication());
	}

	/**
	 * Points the stand-in DVR (4 channels at 127.0.0.1:36001, login admin / 1234) at settings holding the
	 * given extra lines, e.g. "records=2026-12-01 08:00:00-09:30:00".
	 */
	public static void dvr(String... lines)
	{
		try
		{
			// Each call writes a new temporary file and repoints the property, so a later call in
			// the same test replaces the settings rather than adding to them.
			File file = File.createTempFile("dvr", ".properties");
			file.deleteOnExit();
			try (FileWriter out = new FileWriter(file))
			{
				out.write("name=Test DVR\naddress=127.0.0.1\nport=36001\nchannels=4\n"
					+ "channel.names=Front door,Parking,Lobby,Office\nlogin.id=admin\nlogin.password=1234\n");
				// Extra lines follow the base ones, so a key such as channels=8 comes after
				// channels=4.
				for (String line : lines)
					out.write(line + "\n");
			}
			System.setProperty("dvr.config", file.getPath());
		}
		catch (IOException e)
		{
			throw new AssertionError(e);
		}
	}

	/** A device of the stand-in DVR, saved in the app's store. */
	public static Device savedDevice(String name, String userId, String password)
	{
		Device device = new Device();
		device.name = name;
		device.address = "127.0.0.1";
		device.port = 36001;
		// A null user id saves a device without auto login.
		device.autoLogin = userId != null;
		device.userId = userId;
		device.password = password;
		DeviceDb.save(device);
		return device;
	}

	/** Starts Intro as the launcher does, lets the splash end and starts the Main it opens. */
	public static Main startMain()
	{
		return startMainController().get();
	}

	/** The same, with the controller that pauses and resumes Main as the system does. */
	public static ActivityController<Main> startMainController()
	{
		Intro intro = Robolectric.buildActivity(Intro.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// 1100 ms of looper time lets the splash finish, so Intro has recorded the intent for
		// Main.
		idle(1100);
		Intent next = shadowOf(intro).getNextStartedActivity();
		// Main is started from that intent, because Robolectric records started activities without
		// launching them.
		ActivityController<Main> main = Robolectric.buildActivity(Main.class, next).setup();
		idle(200);
		return main;
	}

	/** Runs the main looper until done holds, for about 10 s of real time at most; returns whether it does. */
	public static boolean waitFor(BooleanSupplier done)
	{
		// Each round advances the looper 50 ms and sleeps about 25 ms of real time (20 here, 5
		// inside idle). So 400 rounds give about 10 s of real time and 20 s of looper time.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++)
		{
			idle(50);
			sleep(20);
		}
		return done.getAsBoolean();
	}

	/** Runs the main looper for the given time; work on other threads gets real time to answer. */
	public static void idle(long millis)
	{
		// Time goes in 50 ms steps rounded up: idle(120) runs three steps, 150 ms, with 15 ms of
		// real sleep, and idle(0) runs none.
		for (long t = 0; t < millis; t += 50)
		{
			shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
			sleep(5);
		}
		// Runs whatever is due at the final clock time, including work that other threads have
		// just posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException e)
		{
			// An interrupt becomes an assertion failure, ending the test rather than cutting the
			// wait short.
			throw new AssertionError(e);
		}
	}
}
