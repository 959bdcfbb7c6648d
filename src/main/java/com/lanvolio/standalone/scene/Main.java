/*
 * Hosts one device screen at a time in the content layer, with a side menu and an option menu as
 * fragments beside it. onCreate sets up the message handler, network monitoring and the native DRA
 * library with its manager, and onDestroy releases them; the first onResume picks the start
 * screen. showScreen swaps screens and reloads the option menu, while the open flags of both menus
 * steer touch handling, the Back key and the toggles. Network change messages reach the shown
 * screen and set a connection mode on every registered device.
 */
package com.lanvolio.standalone.scene;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;

import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.common.app.model.Device;
import core.common.app.net.NetworkMonitor;
import core.common.app.util.CrashReporter;
import core.common.app.util.DebugConfig;
import core.common.app.util.PermissionHelper;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.dra.DraManager;
import com.lanvolio.standalone.scene.device.DeviceManager;
import com.lanvolio.standalone.scene.gallery.GalleryFragment;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import com.lanvolio.standalone.scene.menu.OptionMenu;
import com.lanvolio.standalone.scene.menu.SideMenu;
import com.lanvolio.standalone.scene.setting.SettingFragment;
import com.lanvolio.standalone.utils.BaseDeviceFragment;
import com.lanvolio.standalone.utils.DSActivity;
import com.lanvolio.standalone.utils.DSApplication;
import com.lanvolio.standalone.utils.DialogUtils;

import java.util.List;

public class Main extends DSActivity
{
	private NetworkMonitor networkReceiver = null;
	private BaseDeviceFragment currentScreen = null;
	private SideMenu sideMenu = null;
	private OptionMenu optionMenu = null;
	private DraManager draManager = null;
	private boolean backPressedOnce = false;
	/**
	 * Track which menu is showing; toggles, touch dispatch and the Back key read them, and only
	 * the open and close methods write them.
	 */
	private boolean sideMenuOpen = false, optionMenuOpen = false;

	private void initMenus()
	{
		// Both menus are fragments declared in the layout; they must be found before
		// selectStartScreen uses sideMenu, which holds because onResume runs after onCreate.
		sideMenu = (SideMenu) getSupportFragmentManager().findFragmentById(R.id.main_side_menu);
		optionMenu = (OptionMenu) getSupportFragmentManager().findFragmentById(R.id.main_option_menu);
	}

	private void selectStartScreen()
	{
		Class<? extends BaseDeviceFragment> screenClass;
		SharedPreferences prefs = PrefsHelper.getPreferences(getBaseContext());
		// A stored index 0 to 3 picks device manager, player, gallery or settings if the side menu
		// allows that item. Otherwise a current device prefers the player, then the first allowed
		// of device manager, gallery and settings, and finally the player regardless. Example:
		// index 2 with item 2 disabled, a current device and item 1 allowed gives PlayerFragment.
		int idx = prefs.getInt("startMenuIndex", -1);
		if (idx == 0 &&
				sideMenu.canSelectItem(0))
		{
			screenClass = DeviceManager.class;
		}
		else if (idx == 1 &&
				sideMenu.canSelectItem(1))
		{
			screenClass = PlayerFragment.class;
		}
		else if (idx == 2 &&
				sideMenu.canSelectItem(2))
		{
			screenClass = GalleryFragment.class;
		}
		else if (idx == 3 &&
				sideMenu.canSelectItem(3))
		{
			screenClass = SettingFragment.class;
		}
		else if (DeviceRegistry.getCurrent() != null &&
				sideMenu.canSelectItem(1))
		{
			screenClass = PlayerFragment.class;
		}
		else if (sideMenu.canSelectItem(0))
		{
			screenClass = DeviceManager.class;
		}
		else if (sideMenu.canSelectItem(2))
		{
			screenClass = GalleryFragment.class;
		}
		else if (sideMenu.canSelectItem(3))
		{
			screenClass = SettingFragment.class;
		}
		else
		{
			screenClass = PlayerFragment.class;
		}

		try
		{
			// newInstance needs a public no-argument constructor; if it fails, currentScreen stays
			// null and the next onResume tries again.
			BaseDeviceFragment screen = screenClass.newInstance();
			showScreen(screen);
		}
		catch (InstantiationException | IllegalAccessException e)
		{
			e.printStackTrace();
		}
	}

	private void updateDeviceStatus(int state)
	{
		List<Device> devices = DeviceRegistry.getDevices();
		if (devices.isEmpty())
			return;
		// Mode is 2 on Wi-Fi, 1 on mobile and 0 otherwise, and the same mode goes to every
		// registered device.
		int mode = 0;
		if (NetworkMonitor.isWifi())
		{
			mode = 0x02;
		}
		else if (NetworkMonitor.isMobile())
		{
			mode = 0x01;
		}
		for (Device d : devices)
		{
			draManager.setDeviceMode(d, mode);
		}
	}

	public void closeOptionMenu(boolean animate)
	{
		// Without a screen the call does nothing and the open flag keeps its value; onPageDetached
		// is called on both opening and closing a menu.
		if (currentScreen == null)
			return;
		currentScreen.onPageDetached();
		optionMenu.hideMenu(animate);
		optionMenuOpen = false;
	}

	public void closeSideMenu(boolean animate)
	{
		if (currentScreen == null)
			return;
		currentScreen.onPageDetached();
		sideMenu.hideMenu(animate);
		sideMenuOpen = false;
	}

	public BaseDeviceFragment getCurrentScreen()
	{
		return currentScreen;
	}

	public List<Integer> getOptionMenuIds()
	{
		return optionMenu.getItemOrder();
	}

	public void openOptionMenu(boolean animate)
	{
		// A menu does not open while no screen is shown, while the screen is in its selected
		// state, or while a progress dialog is up.
		if (currentScreen == null ||
				currentScreen.selected ||
				DialogUtils.isProgressShowing(this))
			return;
		currentScreen.onPageDetached();
		optionMenu.showMenu(animate);
		optionMenuOpen = true;
	}

	public void openSideMenu(boolean animate)
	{
		if (currentScreen == null ||
				currentScreen.selected ||
				DialogUtils.isProgressShowing(this))
			return;
		currentScreen.onPageDetached();
		sideMenu.showMenu(animate);
		sideMenuOpen = true;
	}

	public void refreshLiveView()
	{
		if (currentScreen instanceof PlayerFragment)
		{
			((PlayerFragment) currentScreen).requestFlushDevice();
		}
	}

	/**
	 * A screen with the same menu place counts as already shown, and the current screen can refuse
	 * the swap. currentScreen is set before updateTitleBar and the close calls, because those
	 * return early while it is null.
	 */
	public void showScreen(BaseDeviceFragment screen)
	{
		if (currentScreen != null &&
				currentScreen.getMenuPlace() == screen.getMenuPlace())
			return;
		if (currentScreen != null && !currentScreen.canReplaceWith(screen))
		{
			return;
		}
		// Title-bar padding and non-full-screen mode are restored for each new screen, whatever
		// the previous one changed.
		setMenuPadding(true);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.main_contents_layer, screen);
		// commit runs asynchronously, so the fragment may not be attached yet when the lines below
		// use it.
		transaction.commit();
		currentScreen = screen;
		setRequestedOrientation(screen.getScreenOrientation());
		updateTitleBar();
		closeSideMenu(false);
		closeOptionMenu(false);
		optionMenu.loadSceneMenu(currentScreen);
	}

	public void setMenuPadding(boolean visible)
	{
		ViewGroup sideMenuLayer = findViewById(R.id.main_side_menu_layer);
		ViewGroup optionMenuLayer = findViewById(R.id.main_option_menu_layer);
		View dimmedLayer = findViewById(R.id.main_dimmed_layer);
		// The padding equals the title bar height, keeping both menu layers and the dimmed layer
		// below the title bar; false sets it to 0 so they reach the top.
		int padding = getResources().getDimensionPixelSize(R.dimen.title_bar_height);
		if (!visible)
			padding = 0;
		sideMenuLayer.setPadding(0, padding, 0, 0);
		optionMenuLayer.setPadding(0, padding, 0, 0);
		dimmedLayer.setPadding(0, padding, 0, 0);
	}

	public void setOptionMenuItemEnabled(int id, boolean enabled)
	{
		optionMenu.setItemEnabled(id, enabled);
	}

	public void setOptionMenuItemSelected(int id, boolean selected)
	{
		optionMenu.setItemSelected(id, selected);
	}

	public void toggleOptionMenu(boolean animate)
	{
		if (optionMenuOpen)
			closeOptionMenu(animate);
		else
			openOptionMenu(animate);
	}

	public void toggleSideMenu(boolean animate)
	{
		if (sideMenuOpen)
			closeSideMenu(animate);
		else
			openSideMenu(animate);
	}

	public void updateTitleBar()
	{
		if (sideMenu == null || currentScreen == null)
			return;
		PermissionHelper.setStatusBarStyle(this, R.color.indicator_color_light, false);
		// The side menu's drawer mode follows the shown screen's menu place.
		sideMenu.setDrawerMode(currentScreen.getMenuPlace());
	}

	public void refreshOptionMenu()
	{
		optionMenu.loadSceneMenu(currentScreen);
	}

	/**
	 * The option menu has measured itself: the shown screen's items are loaded into it unless it
	 * holds them already (a configuration change keeps the states the screen set).
	 */
	public void onOptionMenuReady()
	{
		if (currentScreen != null && getOptionMenuIds().isEmpty())
			refreshOptionMenu();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// While busy or while a progress dialog is showing, every touch is swallowed before any
		// menu check.
		if (busy)
		{
			Log.i("3R_Main", "Touch disabled");
			return true;
		}
		if (DialogUtils.isProgressShowing(this))
		{
			Log.i("3R_Main", "Progressing, touch disabled");
			return true;
		}
		// A touch right of the open side menu is consumed whole: only ACTION_DOWN closes the menu,
		// and the rest of that gesture is swallowed too so it does not reach the screen below.
		if (sideMenuOpen &&
				sideMenu != null &&
				ev.getX() > sideMenu.getMenuWidth())
		{
			if (ev.getAction() == MotionEvent.ACTION_DOWN)
				closeSideMenu(true);
			return true;
		}
		if (optionMenuOpen && optionMenu != null)
		{
			// The check treats the option menu as sitting at the right edge: on a 1080-pixel-wide
			// screen with a 300-pixel menu, touches left of x = 780 close it.
			float screenWidth = getResources().getDisplayMetrics().widthPixels;
			if (ev.getX() < screenWidth - optionMenu.getMenuWidth())
			{
				if (ev.getAction() == MotionEvent.ACTION_DOWN)
					closeOptionMenu(true);
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		PermissionHelper.setStatusBar(this,R.color.indicator_color_light);

		// initHandlers runs before mainHandler is passed to the network monitor.
		initHandlers(false);

		networkReceiver = NetworkMonitor.register(this);
		networkReceiver.start(mainHandler);

		// The native library is initialised before DraManager is fetched, and onDestroy releases
		// the manager before draExit.
		Dra2JniLib.draInit();
		draManager = DraManager.getInstance();
		initMenus();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		draManager.release();
		Dra2JniLib.draExit();

		if (networkReceiver != null)
		{
			networkReceiver.unregister(this);
		}

		if (application != null)
		{
			application.exitApp(this);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		switch (keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
			{
				// Back closes an open side menu, then an open option menu, then a shown device
				// list, before the double-press exit check.
				if (sideMenuOpen)
				{
					closeSideMenu(true);
					return true;
				}
				if (optionMenuOpen)
				{
					closeOptionMenu(true);
					return true;
				}
				if (currentScreen.isDeviceListVisible())
				{
					currentScreen.onBecomeVisible();
					return true;
				}
				else if (!backPressedOnce)
				{
					backPressedOnce = true;
					CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_press_back_for_exit"), Toast.LENGTH_SHORT);
					// reset the "press back again" state after two seconds
					mainHandler.sendEmptyMessageDelayed(52480, 2000);
					return true;
				}
				// A second press within two seconds falls through to the superclass's default Back
				// handling.
				break;
			}

			case KeyEvent.KEYCODE_MENU:
			{
				toggleSideMenu(true);
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results reach the shown screen only from Android M on; otherwise they are just logged in
		// debug mode.
		if (currentScreen != null &&
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			currentScreen.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			if (DebugConfig.enabled)
			{
				Log.w("3R_Main", "Request permission result ignored");
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (currentScreen == null)
		{
			selectStartScreen();
		}
	}

	@Override
	protected void handleMainMessage(Message msg)
	{
		switch (msg.what)
		{
			// back press timeout
			case 52480:
			{
				backPressedOnce = false;
				break;
			}

			// network state changed
			case NetworkMonitor.MSG_NETWORK_CHANGED:
			{
				// On disconnect only a toast is shown and the screen is not told; the device mode
				// is updated in both cases, to 0 when neither Wi-Fi nor mobile is reported.
				if (NetworkMonitor.isDisconnected())
				{
					CrashReporter.showToast(getBaseContext(), Localizer.get("l10n_network_disconnect"), Toast.LENGTH_LONG);
				}
				else
				{
					currentScreen.onNetworkChanged(NetworkMonitor.networkType);
				}
				updateDeviceStatus(NetworkMonitor.networkType);
				break;
			}
		}
	}

	@Override
	protected void onAppReady()
	{
		if (sideMenu != null)
		{
			// The side menu rebuilds its items once the app reports it is ready.
			sideMenu.refreshMenu();
		}
	}

	@Override
	protected void onPermissionResult(String permission, boolean granted)
	{
		if (currentScreen != null)
		{
			// Permission results go to the shown screen and are dropped while none is shown.
			currentScreen.onPermissionResult(permission, granted);
		}
	}
}
