/*
 * Checks how Main handles the back key and lost state. Each test starts from fresh process state.
 * startPlayer adds a device with a login and waits for live video, back sends a full key press,
 * and tap clicks a view of the current screen; the last two then idle 400 ms so animations and
 * posted work finish before the checks. The tests follow back presses through menus, overlays, the
 * exit toast and finishing, and also cover the camera permission flow and the restart when Main
 * runs without Intro.
 */
package com.lanvolio.standalone.scene;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.CAMERA;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackTest
{
	Main main;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
	}

	void startPlayer(String... dvr)
	{
		TestSupport.dvr(dvr);
		TestSupport.savedDevice("Shop", "admin", "1234");
		main = TestSupport.startMain();
		// Auto login with the saved credentials brings up the player, and the tests need its live
		// connection before acting.
		assertTrue(TestSupport.waitFor(() -> DeviceRegistry.getCurrent().liveConnected));
	}

	void back()
	{
		// Clears earlier toasts so assertAsksExit only sees one raised by this press.
		ShadowToast.reset();
		// Both down and up are sent, as a real press delivers them.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestSupport.idle(400);
	}

	void tap(int id)
	{
		main.getCurrentScreen().getView().findViewById(id).performClick();
		TestSupport.idle(400);
	}

	void assertAsksExit()
	{
		assertEquals("Press BACK again to exit.", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
	}

	@Test
	public void backClosesMenusThenOverlayThenExits()
	{
		startPlayer();
		View side = main.findViewById(R.id.main_side_menu), option = main.findViewById(R.id.main_option_menu);
		tap(R.id.menu_btn);
		tap(R.id.option_btn);
		tap(R.id.select_device_btn);
		// With both menus and the device list opened, the menus stand at translation zero. Each
		// back then closes one layer: the side menu first (negative translation), then the option
		// menu (positive), then the device list, then the exit toast, then finishing.
		assertEquals(0, side.getTranslationX() + option.getTranslationX(), 0);
		back();
		assertTrue(side.getTranslationX() < 0);
		assertEquals(0, option.getTranslationX(), 0);
		back();
		assertTrue(option.getTranslationX() > 0);
		assertTrue(main.getCurrentScreen().isDeviceListVisible());
		back();
		assertFalse(main.getCurrentScreen().isDeviceListVisible());
		back();
		assertAsksExit();
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void secondPressExitsOnlyWithinTwoSeconds()
	{
		main = TestSupport.startMain();
		// No device is saved here, so only the exit prompt is exercised.
		back();
		// This back's own 400 ms plus 1700 ms puts 2100 ms of looper time between presses, past
		// the two-second window, so the next press asks again instead of exiting.
		TestSupport.idle(1700);
		back();
		assertAsksExit();
		// This press comes 400 ms after the last one, inside the window, so Main finishes.
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void backClearsChannelSelection()
	{
		// Eight channels here rather than the default four.
		startPlayer("channels=8");
		View view = main.findViewById(R.id.renderview);
		// Actions 0 and 1 are ACTION_DOWN and ACTION_UP, so these are two taps at the same point
		// of the render view, 50 ms apart.
		for (int a : new int[] {0, 1, 0, 1})
		{
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, a, 160, 235, 0));
			TestSupport.idle(50);
		}
		assertTrue(main.getCurrentScreen().isDeviceListVisible());
		back();
		assertFalse(main.getCurrentScreen().isDeviceListVisible());
		back();
		assertAsksExit();
	}

	@Test
	public void permissionRationaleThenSettings()
	{
		// With these preferences and a camera present, setPageMode(2) asks for CAMERA, as the next
		// assertion checks.
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 0).apply();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		main = TestSupport.startMain();
		main.getCurrentScreen().setPageMode(2);
		TestSupport.idle(100);
		Object request = shadowOf(main).getLastRequestedPermission();
		assertEquals(CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// -1 is PERMISSION_DENIED: the user refused, and no rationale is due yet.
		main.onRequestPermissionsResult(214, new String[] {CAMERA}, new int[] {-1});
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
		// Once a rationale is due the app explains first, and agreeing asks again, so the last
		// request is a new object.
		main.getCurrentScreen().setPageMode(2);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		assertNotSame(request, shadowOf(main).getLastRequestedPermission());
		shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, false);
		// Without a rationale after a refusal, a different dialog comes up, and its positive
		// button opens the app's settings page through a package URI.
		main.getCurrentScreen().setPageMode(2);
		assertNotSame(dialog, dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
		dialog.getButton(BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals("package:com.lanvolio.hcncctv", settings.getDataString());
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
		// After the grant and a resume, the same page mode starts the scanner activity.
		main.onResume();
		main.getCurrentScreen().setPageMode(2);
		assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith("QRScanner"));
	}

	@Test
	public void restartsWhenStateLost()
	{
		// the system brings Main back in a new process: Intro never ran
		main = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(main.isFinishing());
		// Main restarts the app through an alarm whose saved intent targets Intro.
		AlarmManager alarms = (AlarmManager) main.getSystemService(Context.ALARM_SERVICE);
		Intent intro = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Intro.class.getName(), intro.getComponent().getClassName());
	}
}
