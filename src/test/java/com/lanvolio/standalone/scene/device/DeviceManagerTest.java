package com.lanvolio.standalone.scene.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import com.lanvolio.standalone.utils.ExportFormat;
import com.lanvolio.standalone.utils.QrCodeUtils;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.common.app.model.Device;
import core.common.app.util.DebugConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest
{
	Main main;
	DeviceManager dm;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		TestSupport.dvr();
	}

	private void start()
	{
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 0).commit();
		main = TestSupport.startMain();
		dm = (DeviceManager) main.getCurrentScreen();
	}

	private RecyclerView list()
	{
		return dm.getView().findViewById(R.id.listview);
	}

	private String names()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getChildCount(); i++)
			sb.append(((TextView) list().getChildAt(i).findViewById(R.id.device_name_text)).getText()).append(' ');
		return sb.toString().trim();
	}

	private Intent next()
	{
		return shadowOf(main).getNextStartedActivity();
	}

	private void answer(Intent started, int result)
	{
		shadowOf(main).receiveResult(started, result, null);
		TestSupport.idle(100);
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent)
	{
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
	}

	private static void set(Activity a, int layer, Object value)
	{
		View v = a.findViewById(layer);
		if (value instanceof String)
			((EditText) v.findViewById(R.id.input)).setText((String) value);
		else
			((CheckBox) v.findViewById(R.id.checkbox)).setChecked((Boolean) value);
	}

	private static String save(Activity a)
	{
		a.findViewById(R.id.save_btn).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	private static void touch(View v, int action, float x, float y)
	{
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
		TestSupport.idle(50);
	}

	@Test
	public void listEditsDeletesAndOpensThePlayer()
	{
		TestSupport.savedDevice("Shop", "admin", "1234");
		Device home = TestSupport.savedDevice("Home", null, null);
		TestSupport.savedDevice("Depot", null, null);
		start();
		assertEquals("Shop Home Depot", names());
		list().getChildAt(1).findViewById(R.id.edit_btn).performClick();
		assertEquals(EditDevice.class.getName(), next().getComponent().getClassName());
		assertEquals(home.index, DeviceRegistry.getEditingDevice().index);
		list().getChildAt(1).findViewById(R.id.delete_btn).performClick();
		confirm();
		assertEquals("Shop Depot", names());
		assertEquals(2, DeviceDb.loadAll().size());
		list().getChildAt(1).performClick();
		TestSupport.idle(200);
		assertTrue(main.getCurrentScreen() instanceof PlayerFragment);
		assertEquals("Depot", DeviceRegistry.getCurrent().name);
	}

	@Test
	public void dragOrderSurvivesARestartAndDeleteAllEmptiesTheStore()
	{
		for (String n : "A B C D E".split(" "))
			TestSupport.savedDevice(n, null, null);
		DeviceDb.removeDevice(DeviceDb.loadAll().get(0));
		DeviceDb.removeDevice(DeviceDb.loadAll().get(0));
		start();
		RecyclerView rv = list();
		View row = rv.getChildAt(2), handle = row.findViewById(R.id.drag_handle);
		float x = handle.getLeft() + 5, y = row.getTop() + handle.getTop() + 5;
		touch(rv, MotionEvent.ACTION_DOWN, x, y);
		touch(rv, MotionEvent.ACTION_MOVE, x, y - 10);
		touch(rv, MotionEvent.ACTION_MOVE, x, y - row.getHeight() * 1.5f);
		touch(rv, MotionEvent.ACTION_UP, x, y - row.getHeight() * 1.5f);
		TestSupport.idle(500);
		assertEquals("C E D", names());
		TestSupport.newProcess();
		start();
		assertEquals("C E D", names());

		DebugConfig.deleteAllEnabled = true;
		dm.setPageMode(5);
		DebugConfig.deleteAllEnabled = false;
		confirm();
		assertTrue(DeviceDb.loadAll().isEmpty());
		assertEquals(0, list().getChildCount());
	}
}
