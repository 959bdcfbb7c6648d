package com.lanvolio.standalone.scene;

import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import core.common.app.data.DeviceRegistry;
import core.common.app.model.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest
{
	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		TestSupport.dvr();
	}

	@Test
	public void playerConnects()
	{
		TestSupport.savedDevice("Shop", "admin", "1234");
		Main main = TestSupport.startMain();
		assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
		TestSupport.idle(3000);
		Device d = DeviceRegistry.getCurrent();
		assertTrue(d.liveConnected);
		assertEquals(4, d.channelCount);
	}
}
