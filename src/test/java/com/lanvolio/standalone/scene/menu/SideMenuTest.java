/*
 * Robolectric tests of the side menu. Each of its five buttons opens the matching page and marks
 * only that button, and the menu key, the back key and a touch outside open and close it. ITEMS
 * and PAGES are matched by place, the same place number the other tests store as startMenuIndex.
 * isOpen reads the menu's state from its horizontal offset.
 */
package com.lanvolio.standalone.scene.menu;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import com.lanvolio.standalone.scene.device.DeviceManager;
import com.lanvolio.standalone.scene.gallery.GalleryFragment;
import com.lanvolio.standalone.scene.manual.ManualFragment;
import com.lanvolio.standalone.scene.setting.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest
{
	private static final int[] ITEMS = { R.id.side_menu_device_btn, R.id.side_menu_player_btn,
		R.id.side_menu_gallery_btn, R.id.side_menu_setting_btn, R.id.side_menu_manual_btn };
	private static final Class<?>[] PAGES = { DeviceManager.class, PlayerFragment.class,
		GalleryFragment.class, SettingFragment.class, ManualFragment.class };

	private Main main;
	private SideMenu menu;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		// A saved device is in place before main starts.
		TestSupport.dvr();
		TestSupport.savedDevice("Shop", "admin", "1234");
		main = TestSupport.startMain();
		menu = (SideMenu) main.getSupportFragmentManager().findFragmentById(R.id.main_side_menu);
	}

	@Test
	public void opensEachPageAndMarksIt()
	{
		// Visits all five places, each time opening the menu from the current page's own menu
		// button.
		for (int place : new int[] { 0, 2, 3, 4, 1 })
		{
			main.getCurrentScreen().getView().findViewById(R.id.menu_btn).performClick();
			TestSupport.idle(300);
			assertTrue(isOpen());
			menu.getView().findViewById(ITEMS[place]).performClick();
			TestSupport.idle(300);
			assertSame(PAGES[place], main.getCurrentScreen().getClass());
			assertFalse(isOpen());
			// Exactly one button, the one just used, is selected.
			for (int i = 0; i < ITEMS.length; i++)
				assertEquals(i == place, menu.getView().findViewById(ITEMS[i]).isSelected());
		}
	}

	@Test
	public void menuKeyOpensBackAndTouchOutsideClose()
	{
		key(KeyEvent.KEYCODE_MENU);
		assertTrue(isOpen());
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(isOpen());
		key(KeyEvent.KEYCODE_MENU);
		long t = SystemClock.uptimeMillis();
		// x = menu width + 10 lands just right of the open menu, and that touch closes it.
		main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, menu.getMenuWidth() + 10, 300, 0));
		TestSupport.idle(300);
		assertFalse(isOpen());
	}

	private void key(int code)
	{
		main.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		TestSupport.idle(300);
	}

	private boolean isOpen()
	{
		View v = menu.getView();
		// After 300 ms of idling, the menu must be fully open at offset 0 or fully hidden at minus
		// its width; any offset in between fails here.
		assertTrue(v.getTranslationX() == 0 || v.getTranslationX() == -menu.getMenuWidth());
		return v.getTranslationX() == 0;
	}
}
