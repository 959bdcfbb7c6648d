/*
 * Robolectric tests of the settings list, started on place 3. Its first row shows the P2P server,
 * and a tap moves to the next one, which is saved as p2pServerIndex. row formats a row as
 * title=value, and tapP2p clicks row 0 as the list's item click does. With two servers the index
 * runs 0, 1, then back to 0.
 */
package com.lanvolio.standalone.scene.setting;

import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SettingTest
{
	SharedPreferences prefs;
	ListView list;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		prefs = PrefsHelper.getPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putInt("startMenuIndex", 3).apply();
	}

	String row(int i)
	{
		return ((TextView) list.getChildAt(i).findViewById(R.id.title_text)).getText() + "="
			+ ((TextView) list.getChildAt(i).findViewById(R.id.value_text)).getText();
	}

	void start()
	{
		list = TestSupport.startMain().findViewById(R.id.listview);
	}

	void tapP2p()
	{
		list.performItemClick(list.getChildAt(0), 0, 0);
		TestSupport.idle(100);
	}

	@Test
	public void switchServerAndVersion()
	{
		start();
		assertEquals("P2P server=Server 1", row(0));
		assertEquals("Version=1.0.1", row(1));
		tapP2p();
		assertEquals("P2P server=Server 2", row(0));
		assertEquals(1, prefs.getInt("p2pServerIndex", -1));
	}

	@Test
	public void savedIndexRestoredAndWraps()
	{
		// The saved index 1 is set before start, so the page shows it from the beginning. The tap
		// then wraps to 0, and DeviceRegistry holds the same index.
		prefs.edit().putInt("p2pServerIndex", 1).apply();
		start();
		assertEquals("P2P server=Server 2", row(0));
		tapP2p();
		assertEquals("P2P server=Server 1", row(0));
		assertEquals(0, prefs.getInt("p2pServerIndex", -1));
		assertEquals(0, DeviceRegistry.getP2pServerIndex());
	}
}
