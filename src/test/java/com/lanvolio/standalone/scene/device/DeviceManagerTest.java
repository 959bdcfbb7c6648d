/*
 * Robolectric tests for the device list screen and the activities it starts: EditDevice, QRScanner
 * and ImportDevice, plus export through a file provider. start stores startMenuIndex 0 so that
 * Main opens on the DeviceManager, which the tests drive by clicking rows or calling setPageMode.
 * Child activities are not run by Main: a test reads the started intent with next, builds the
 * activity itself with open, and returns its result code with answer so that the list refreshes.
 * Outcomes are read back from the list rows, toasts, dialogs and DeviceDb.
 */
package com.lanvolio.standalone.scene.device;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
	/**
	 * Set by start; a second start after newProcess replaces it.
	 */
	DeviceManager dm;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		TestSupport.dvr();
	}

	private void start()
	{
		// commit writes synchronously, before Main reads the value at launch; the cast below
		// relies on index 0 opening the DeviceManager.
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
		// Only rows the RecyclerView has laid out are counted; names are joined by single spaces.
		for (int i = 0; i < list().getChildCount(); i++)
			sb.append(((TextView) list().getChildAt(i).findViewById(R.id.device_name_text)).getText()).append(' ');
		return sb.toString().trim();
	}

	private Intent next()
	{
		// Each call removes one intent from Main's queue, so a second call returns the next
		// intent.
		return shadowOf(main).getNextStartedActivity();
	}

	private void answer(Intent started, int result)
	{
		// The result carries no data; the 100 ms idle lets the list update afterwards.
		shadowOf(main).receiveResult(started, result, null);
		TestSupport.idle(100);
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent)
	{
		// setup() runs create, start, postCreate, resume and visible, so the activity is ready for
		// clicks.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle(100);
	}

	/**
	 * Each editor field is a layer holding either an input or a checkbox; any value that is not a
	 * String is cast to Boolean, so another type throws.
	 */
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
		// Returns the latest toast, which is an earlier one if this save showed a dialog or no
		// toast.
		return ShadowToast.getTextOfLatestToast();
	}

	private static String text(Activity a, int layer)
	{
		return ((EditText) a.findViewById(layer).findViewById(R.id.input)).getText().toString();
	}

	private static String summary(List<Device> ds)
	{
		StringBuilder sb = new StringBuilder();
		for (Device d : ds)
			sb.append(d.name).append(d.address).append(d.port).append(d.autoLogin).append(d.getUserId()).append(d.getPassword()).append(';');
		return sb.toString();
	}

	private static void touch(View v, int action, float x, float y)
	{
		// Each event is stamped with the current uptime, and the 50 ms idle puts time between the
		// drag's steps.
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
		// Row 1 is Home; after the delete the rows shift, so row 1 is Depot when it is clicked
		// below.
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
		// Removes A and B, leaving C, D and E.
		DeviceDb.removeDevice(DeviceDb.loadAll().get(0));
		DeviceDb.removeDevice(DeviceDb.loadAll().get(0));
		start();
		RecyclerView rv = list();
		View row = rv.getChildAt(2), handle = row.findViewById(R.id.drag_handle);
		// Row 2 is E; the press lands 5 px inside its handle, shifted into list coordinates by the
		// row's top.
		float x = handle.getLeft() + 5, y = row.getTop() + handle.getTop() + 5;
		touch(rv, MotionEvent.ACTION_DOWN, x, y);
		// A small first move starts the drag, then a move of 1.5 rows up carries E above D: C E D.
		touch(rv, MotionEvent.ACTION_MOVE, x, y - 10);
		touch(rv, MotionEvent.ACTION_MOVE, x, y - row.getHeight() * 1.5f);
		touch(rv, MotionEvent.ACTION_UP, x, y - row.getHeight() * 1.5f);
		TestSupport.idle(500);
		assertEquals("C E D", names());
		// A new process reloads from the store, so the order that follows is the saved one.
		TestSupport.newProcess();
		start();
		assertEquals("C E D", names());

		// The flag is on only around setPageMode(5); the confirmation runs after it is switched
		// off.
		DebugConfig.deleteAllEnabled = true;
		dm.setPageMode(5);
		DebugConfig.deleteAllEnabled = false;
		confirm();
		assertTrue(DeviceDb.loadAll().isEmpty());
		assertEquals(0, list().getChildCount());
	}

	@Test
	public void addSavesAnEncryptedLoginAndTheEditorShowsTheQrCode()
	{
		TestSupport.savedDevice("Shop", null, null);
		start();
		dm.setPageMode(1);
		Intent add = next();
		EditDevice ed = open(EditDevice.class, add);
		assertEquals(View.GONE, ed.findViewById(R.id.qr_code_image).getVisibility());
		set(ed, R.id.device_name_layer, " Home ");
		set(ed, R.id.address_layer, "127.0.0.1");
		set(ed, R.id.port_layer, "36001");
		set(ed, R.id.auto_login_layer, true);
		set(ed, R.id.crypto_layer, true);
		set(ed, R.id.event_record_layer, true);
		set(ed, R.id.id_layer, " admin");
		set(ed, R.id.password_layer, "12 34");
		save(ed);
		assertTrue(ed.isFinishing());
		// Returning the editor's result code to Main is what makes the new row appear.
		answer(add, shadowOf(ed).getResultCode());
		assertEquals("Shop Home", names());
		Device d = DeviceDb.loadAll().get(1);
		// The new device follows Shop and is numbered 2 in both index and position.
		assertEquals(2, d.index);
		assertEquals(2, d.position);
		assertTrue(d.eventRecordOnly && d.encrypted && !d.highresChannel);
		assertFalse(d.userId.contains("admin") || d.password.contains("12 34"));
		assertEquals("admin12 34", d.getUserId() + d.getPassword());

		// Reopening on the saved device shows the plain id and a QR code; saving it unchanged must
		// keep the plain password.
		DeviceRegistry.setEditing(d);
		ed = open(EditDevice.class, new Intent(main, EditDevice.class));
		assertEquals("admin", text(ed, R.id.id_layer));
		assertNotNull(((ImageView) ed.findViewById(R.id.qr_code_image)).getDrawable());
		save(ed);
		assertEquals("12 34", DeviceDb.loadAll().get(1).getPassword());
	}

	@Test
	public void editorRefusesBadInput()
	{
		TestSupport.savedDevice("Shop", null, null);
		start();
		dm.setPageMode(1);
		EditDevice ed = open(EditDevice.class, next());
		set(ed, R.id.port_layer, "70000");
		save(ed);
		assertEquals(Localizer.get("l10n_invalid_device_port"),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		set(ed, R.id.port_layer, "36001");
		// The checks come in order: name, address, id when auto-login is on, then duplicate name;
		// each save fills one more field.
		assertEquals(Localizer.get("l10n_no_device_name"), save(ed));
		set(ed, R.id.device_name_layer, "SHOP");
		assertEquals(Localizer.get("l10n_no_device_address"), save(ed));
		set(ed, R.id.address_layer, "127.0.0.1");
		set(ed, R.id.auto_login_layer, true);
		assertEquals(Localizer.get("l10n_no_device_id"), save(ed));
		set(ed, R.id.id_layer, "admin");
		assertEquals(Localizer.get("l10n_device_name_duplicated"), save(ed));
		assertFalse(ed.isFinishing());
		assertEquals(1, DeviceDb.loadAll().size());
	}

	@Test
	public void qrCodeOfASavedDeviceIsScannedIntoTheEditor()
	{
		Device shop = TestSupport.savedDevice("Shop", "admin", "1234");
		shop.encrypted = true;
		shop.encryptUserId();
		shop.encryptPassword();
		DeviceDb.save(shop);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
		start();
		DeviceRegistry.setEditing(shop);
		// The QR bitmap comes from the editor of the saved, encrypted device.
		Bitmap qr = ((BitmapDrawable) ((ImageView) open(EditDevice.class, new Intent(main, EditDevice.class))
			.findViewById(R.id.qr_code_image)).getDrawable()).getBitmap();

		dm.setPageMode(2);
		TestSupport.idle(100);
		String[] camera = { Manifest.permission.CAMERA };
		assertArrayEquals(camera, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
		// The request is answered by calling onRequestPermissionsResult directly, after the shadow
		// application grants the permission.
		main.onRequestPermissionsResult(214, camera, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent scan = next();
		// A camera entry is added before QRScanner is built; its camera field is read by
		// reflection below to feed a preview frame.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		QRScanner scanner = open(QRScanner.class, scan);
		// An NV21 frame of 640x480 holds a 307200-byte Y plane plus 153600 bytes of chroma, 460800
		// in all. The QR's green values go into the Y plane at offset 20,20 on a white background
		// of 255.
		byte[] nv21 = new byte[640 * 480 * 3 / 2];
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < qr.getHeight(); y++)
			for (int x = 0; x < qr.getWidth(); x++)
				nv21[(y + 20) * 640 + x + 20] = (byte) Color.green(qr.getPixel(x, y));
		shadowOf((Camera) ReflectionHelpers.getField(scanner, "camera")).invokePreviewCallback(nv21);
		assertTrue(scanner.isFinishing());
		answer(scan, shadowOf(scanner).getResultCode());
		EditDevice ed = open(EditDevice.class, next());
		assertEquals("Shop 127.0.0.1 36001 admin", text(ed, R.id.device_name_layer) + " " + text(ed, R.id.address_layer)
			+ " " + text(ed, R.id.port_layer) + " " + text(ed, R.id.id_layer));
	}

	@Test
	public void exportIsSharedThroughTheFileProvider() throws Exception
	{
		TestSupport.savedDevice("Shop", "admin", "1234");
		TestSupport.savedDevice("Home", null, null);
		start();
		File dir = new File(Environment.getExternalStorageDirectory(), "granted");
		dir.mkdirs();
		// Passes a folder as an OK result so that export has somewhere to write.
		DeviceRegistry.getStorage(main).handleSafResult(main, 54959, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
		dm.setPageMode(3);
		// The started intent wraps the ACTION_SEND in EXTRA_INTENT.
		Intent send = next().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("com.lanvolio.hcncctv.provider", uri.getAuthority());
		byte[] data = main.getContentResolver().openInputStream(uri).readAllBytes();
		// Decoding the shared bytes must give the same names, addresses, ports, auto-login and
		// plain logins as the store.
		assertEquals(summary(DeviceDb.loadAll()), summary(ExportFormat.decode(data)));
	}

	@Test
	public void importAddsTheFileDevices() throws Exception
	{
		TestSupport.savedDevice("Shop", null, null);
		start();
		Device depot = new Device(), dup = new Device();
		depot.name = "Depot";
		// "SHOP" matches the stored "Shop" ignoring case, so only Depot is added.
		dup.name = "SHOP";
		File file = File.createTempFile("export", ".pion");
		file.deleteOnExit();
		Files.write(file.toPath(), ExportFormat.encode(Arrays.asList(depot, dup)));
		dm.setPageMode(4);
		Intent started = next();
		ImportDevice imp = open(ImportDevice.class, started);
		// ImportDevice starts a picker; its result is answered with the temp file's uri.
		shadowOf(imp).receiveResult(shadowOf(imp).getNextStartedActivity(), Activity.RESULT_OK,
			new Intent().setData(Uri.fromFile(file)));
		assertTrue(imp.isFinishing());
		answer(started, shadowOf(imp).getResultCode());
		assertEquals("Shop Depot", names());
	}
}
