/*
 * Checks what Intro does at start-up before handing over to Main. A first run with no saved device
 * asks for a folder grant, which grant plays through the system picker. Intro may then import
 * devices from an earlier app's database, found in the granted folder or, below Android 10, in
 * external storage after the storage permission. main picks up the activity Intro recorded,
 * asserts that it is Main and starts it. Each test then checks which screen Main shows and what
 * the device store and registry hold.
 */
package com.lanvolio.standalone.scene;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import com.lanvolio.standalone.scene.device.DeviceManager;
import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.PrefsHelper;
import core.common.app.model.Device;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IntroTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		TestSupport.dvr();
	}

	@Test
	public void startsOnPlayerWithLatestDevice()
	{
		TestSupport.savedDevice("A", "admin", "1234");
		Device b = TestSupport.savedDevice("B", "admin", "1234");
		// B's index and a server index of 1 are stored as a previous run would leave them, and
		// Intro must restore both.
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit()
			.putInt("latestDeviceIndex", b.index).putInt("p2pServerIndex", 1).apply();
		// Saved devices mean no first-run dialog, so startMain's fixed idles are enough.
		Main main = TestSupport.startMain();
		assertEquals("B", DeviceRegistry.getCurrent().name);
		assertEquals(1, DeviceRegistry.getP2pServerIndex());
		assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
	}

	@Test
	public void firstRunAsksGrantThenOpensDeviceList()
	{
		Intro intro = grant(Activity.RESULT_OK);
		// With no imported device the device list screen comes up, and the grant is kept.
		assertTrue(main(intro).getCurrentScreen() instanceof DeviceManager);
		assertTrue(DeviceRegistry.getStorage(intro).hasTreeAccess());
	}

	@Test
	public void firstRunImportsLegacyDb()
	{
		// The database sits under the granted tmp folder, so it is only reachable through the
		// granted tree.
		legacyDb(tmp.getRoot(), "LegacyApp");
		Main main = main(grant(Activity.RESULT_OK));
		List<Device> saved = DeviceDb.loadAll();
		assertEquals(2, saved.size());
		assertEquals("Shop", saved.get(0).name);
		assertEquals(2, saved.get(1).position);
		// Only the first row has an id, and auto login follows from that.
		assertTrue(saved.get(0).autoLogin);
		assertFalse(saved.get(1).autoLogin);
		// The first imported device becomes current, so Main opens on the player rather than on
		// the device list.
		assertEquals("Shop", DeviceRegistry.getCurrent().name);
		assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
	}

	@Test
	public void firstRunImportsMrPatrolDbWhenAnsweredYes()
	{
		legacyDb(tmp.getRoot(), "MrPatrol");
		Intro intro = grant(Activity.RESULT_OK);
		// Two seconds pass with no Main started: for this sub folder the import waits on the
		// question.
		TestSupport.idle(2000);
		assertNull(shadowOf(intro).getNextStartedActivity());
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(question.isShowing());
		question.getButton(BUTTON_POSITIVE).performClick();
		// Answering yes imports both devices into the store and the registry, and Main follows.
		TestSupport.idle(50);
		assertTrue(main(intro).getCurrentScreen() instanceof PlayerFragment);
		assertEquals(2, DeviceDb.loadAll().size());
		assertEquals(2, DeviceRegistry.getDevices().size());
	}

	@Test
	public void startBelowAndroid10ImportsLegacyDbAfterStoragePermission()
	{
		legacyDb(Environment.getExternalStorageDirectory(), "LegacyApp");
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is forced through reflection and restored in finally, so later tests in the run
		// see the real value again.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try
		{
			ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class).setup();
			TestSupport.idle(200);
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
			TestSupport.idle(50);
			String[] asked = shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions;
			// Below Android 10, the positive answer requests WRITE_EXTERNAL_STORAGE.
			assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
			controller.pause();
			shadowOf(controller.get().getApplication()).grantPermissions(asked);
			// The permission is granted in the shadow and reported as granted (0), between pause
			// and resume as a real result arrives.
			controller.get().onRequestPermissionsResult(214, asked, new int[] { 0 });
			controller.resume();
			// One second covers the import and the splash before Main is asked for.
			TestSupport.idle(1000);
			Main main = main(controller.get());
			assertEquals(2, DeviceRegistry.getDevices().size());
			assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
		}
		finally
		{
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void firstRunWithPickerCancelledStillOpensMain()
	{
		Intro intro = grant(Activity.RESULT_CANCELED);
		assertTrue(main(intro).getCurrentScreen() instanceof DeviceManager);
		// A cancelled picker leaves no tree access, yet Intro still moves on to Main.
		assertFalse(DeviceRegistry.getStorage(intro).hasTreeAccess());
	}

	/**
	 * Starts Intro with no saved device, agrees to the folder grant and plays the picker answering for tmp,
	 * its result between Intro's pause and resume as the system delivers it.
	 */
	private Intro grant(int result)
	{
		ActivityController<Intro> controller = Robolectric.buildActivity(Intro.class).setup();
		Intro intro = controller.get();
		TestSupport.idle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(50);
		Intent picker = shadowOf(intro).getNextStartedActivity();
		// The positive answer must open the system tree picker.
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		controller.pause();
		shadowOf(intro).receiveResult(picker, result, new Intent().setData(Uri.fromFile(tmp.getRoot())));
		controller.resume();
		// One second lets Intro act on the result and get past its splash.
		TestSupport.idle(1000);
		return intro;
	}

	private static Main main(Intro intro)
	{
		Intent next = shadowOf(intro).getNextStartedActivity();
		// Fails unless the last activity Intro started is Main.
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		TestSupport.idle(200);
		return main;
	}

	/** An earlier app's data.db3 in the folder's sub folder: two devices, the first with a login. */
	private static void legacyDb(File folder, String sub)
	{
		File dir = new File(folder, sub);
		dir.mkdirs();
		// openOrCreateDatabase creates the file at that path.
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "data.db3"), null);
		db.execSQL("CREATE TABLE devices (name TEXT, address TEXT, port INTEGER, id TEXT, password TEXT)");
		db.execSQL("INSERT INTO devices VALUES (?, ?, ?, ?, ?)", new Object[] { "Shop", "127.0.0.1", 36001, "admin", "1234" });
		// Leaving id and password out stores them as NULL, so the second device has no login.
		db.execSQL("INSERT INTO devices (name, address, port) VALUES (?, ?, ?)", new Object[] { "Home", "127.0.0.1", 36001 });
		db.close();
	}
}
