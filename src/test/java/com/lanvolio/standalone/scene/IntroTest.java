package com.lanvolio.standalone.scene;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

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
import org.robolectric.shadows.ShadowDialog;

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
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit()
			.putInt("latestDeviceIndex", b.index).putInt("p2pServerIndex", 1).apply();
		Main main = TestSupport.startMain();
		assertEquals("B", DeviceRegistry.getCurrent().name);
		assertEquals(1, DeviceRegistry.getP2pServerIndex());
		assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
	}

	@Test
	public void firstRunAsksGrantThenOpensDeviceList()
	{
		Intro intro = grant(Activity.RESULT_OK);
		assertTrue(main(intro).getCurrentScreen() instanceof DeviceManager);
		assertTrue(DeviceRegistry.getStorage(intro).hasTreeAccess());
	}

	@Test
	public void firstRunImportsLegacyDb() throws Exception
	{
		legacyDb("LegacyApp");
		Main main = main(grant(Activity.RESULT_OK));
		List<Device> saved = DeviceDb.loadAll();
		assertEquals(2, saved.size());
		assertEquals("Shop", saved.get(0).name);
		assertEquals(2, saved.get(1).position);
		assertTrue(saved.get(0).autoLogin);
		assertFalse(saved.get(1).autoLogin);
		assertEquals("Shop", DeviceRegistry.getCurrent().name);
		assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
	}

	@Test
	public void firstRunImportsMrPatrolDbWhenAnsweredYes() throws Exception
	{
		legacyDb("MrPatrol");
		Intro intro = grant(Activity.RESULT_OK);
		assertNull(shadowOf(intro).getNextStartedActivity());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(50);
		main(intro);
		assertEquals(2, DeviceDb.loadAll().size());
	}

	@Test
	public void firstRunWithPickerCancelledStillOpensMain()
	{
		Intro intro = grant(Activity.RESULT_CANCELED);
		assertTrue(main(intro).getCurrentScreen() instanceof DeviceManager);
		assertFalse(DeviceRegistry.getStorage(intro).hasTreeAccess());
	}

	/** Starts Intro with no saved device, agrees to the folder grant and plays the picker answering for tmp. */
	private Intro grant(int result)
	{
		Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
		TestSupport.idle(200);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(50);
		Intent picker = shadowOf(intro).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		shadowOf(intro).receiveResult(picker, result, new Intent().setData(Uri.fromFile(tmp.getRoot())));
		TestSupport.idle(1000);
		return intro;
	}

	private static Main main(Intro intro)
	{
		Intent next = shadowOf(intro).getNextStartedActivity();
		assertEquals(Main.class.getName(), next.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, next).setup().get();
		TestSupport.idle(200);
		return main;
	}

	/** An earlier app's data.db3 in the folder's sub folder: two devices, the first with a login. */
	private void legacyDb(String sub) throws Exception
	{
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
			new File(tmp.newFolder(sub), "data.db3"), null);
		db.execSQL("CREATE TABLE devices (name TEXT, address TEXT, port INTEGER, id TEXT, password TEXT)");
		db.execSQL("INSERT INTO devices VALUES (?, ?, ?, ?, ?)", new Object[] { "Shop", "127.0.0.1", 36001, "admin", "1234" });
		db.execSQL("INSERT INTO devices (name, address, port) VALUES (?, ?, ?)", new Object[] { "Home", "127.0.0.1", 36001 });
		db.close();
	}
}
