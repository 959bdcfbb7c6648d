/*
 * Robolectric tests that drive the player screen of the Main activity against a test DVR started
 * through TestSupport. They check the connection state of DeviceRegistry's current device,
 * dialogs, preferences, the DeviceDb store and the last values Dra2JniLib recorded. setUp gives
 * the DVR a free port, save writes devices that point at that port, and start launches Main and
 * waits for either a connection or a login prompt. Helpers then feed touches into the RenderView,
 * click through dialogs and menus, and turn what the view draws into a string that the tests match
 * with regular expressions.
 */
package com.lanvolio.standalone.scene.calendar;

import android.app.AlertDialog;
import android.graphics.*;
import android.os.SystemClock;
import android.view.*;
import android.widget.*;
import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.dra.Dra2JniLib;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.view.RenderView;
import com.lanvolio.standalone.view.layout.*;
import core.common.app.data.*;
import core.common.app.model.Device;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest
{
	/**
	 * Set by start, or by a test that launches Main itself; the view helpers below only work after
	 * that.
	 */
	Main main;
	RenderView rv;
	/**
	 * Port of this test's DVR; every saved device must carry it.
	 */
	int port;

	/** A DVR on a free port of its own: other test runs on this machine may hold the default one. */
	@Before
	public void setUp() throws java.io.IOException
	{
		// Called first, so the store and registry start from TestSupport's fresh-process state
		// before the DVR and devices are set up.
		TestSupport.newProcess();
		// Binding port 0 lets the system pick a free port; the try block closes the socket right
		// away, so the DVR can bind the same number next.
		try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		TestSupport.dvr("port=" + port);
	}

	/**
	 * Rewrites the TestSupport device to this test's port before saving it; null id and password
	 * leave it without a stored login.
	 */
	void save(String name, String id, String pw)
	{
		Device device = TestSupport.savedDevice(name, id, pw);
		device.port = port;
		DeviceDb.save(device);
	}

	/**
	 * Saves a "Shop" device, launches Main and waits for one of two outcomes: the current device
	 * is connected, or a login dialog is showing.
	 */
	void start(String id, String pw)
	{
		save("Shop", id, pw);
		main = TestSupport.startMain();
		rv = main.findViewById(R.id.renderview);
		// && binds tighter than ||, so the dialog half needs both a dialog and its id input; an
		// error dialog without that field does not end the wait.
		TestSupport.waitFor(() -> cur().liveConnected || null != ShadowAlertDialog.getLatestAlertDialog() && null != ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.id_input));
	}

	/**
	 * Read fresh on every call, so waits notice a switch to another device.
	 */
	static Device cur()
	{
		return DeviceRegistry.getCurrent();
	}

	/** Runs the app until done, giving the DVR's threads real time. */
	<T extends View> T v(int id)
	{
		// Looks a view up by id in Main; the generic return lets callers assign any View subtype
		// without a cast, and a wrong type fails only at run time.
		return main.findViewById(id);
	}

	PlayerFragment page()
	{
		// Valid only while the player is the current screen; otherwise the cast throws
		// ClassCastException.
		return (PlayerFragment) main.getCurrentScreen();
	}

	/** What the view draws once its channels have moved into place: texts and frame colours with their places. */
	String draw()
	{
		StringBuilder out = new StringBuilder();
		// An 8x8 bitmap is enough because the overrides record calls instead of painting: a text
		// adds itself, and a bitmap adds its top-left pixel in hex and its destination rect, each
		// ending with a bar.
		Canvas canvas = new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)) {
			@Override public void drawText(String text, float x, float y, Paint paint) { out.append(text).append('|'); }
			@Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
				out.append(Integer.toHexString(b.getPixel(0, 0))).append(dst.toShortString()).append('|');
			}
		};
		rv.draw(canvas);
		TestSupport.sleep(350);
		// The first pass starts the channels moving; the log is cleared after the pause, so only
		// the second, settled pass is returned.
		out.setLength(0);
		rv.draw(canvas);
		return out.toString();
	}

	void touch(int action, float x, float y, long t)
	{
		// Down time is 0 and event time is t, so callers passing increasing t give the view real
		// intervals between events.
		rv.dispatchTouchEvent(MotionEvent.obtain(0, t, action, x, y, 0));
	}

	void login(String id, String pw)
	{
		// Must be the login dialog with both inputs; the wait after the click ends on a connection
		// or when another dialog, such as an error, replaces this one.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.id_input)).setText(id);
		((EditText) dialog.findViewById(R.id.pw_input)).setText(pw);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> cur().liveConnected || dialog != ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void connectsAndShowsTheChannelsWithNamesAndTimes()
	{
		start("admin", "1234");
		assertEquals(View.GONE, v(R.id.connection_progress_layer).getVisibility());
		assertEquals("Shop", ((TextView) v(R.id.select_device_text)).getText().toString());
		page().setPageMode(24);
		String drawn = draw();
		// Frames and texts appear in channel order, and each frame colour comes before its
		// channel's name; Front door and Office are each followed by an hh:mm:ss time.
		assertTrue(drawn, drawn.matches("ff1e88e5\\[0.*Front door\\|\\d\\d:\\d\\d:\\d\\d\\|ff43a047.*Parking.*Lobby.*fffdd835.*Office\\|\\d\\d:\\d\\d:\\d\\d\\|"));
	}

	@Test
	public void loginDialogThenConnection()
	{
		start(null, null);
		assertFalse(DeviceRegistry.getCurrent().liveConnected);
		login("admin", "1234");
		assertTrue(DeviceRegistry.getCurrent().liveConnected);
		// Four channels are expected from the test DVR once the login succeeds.
		assertEquals(4, rv.getChannelCount());
	}

	/** Leaving the player clears the login in memory; every way back connects with the stored one. */
	@Test
	public void autoLoginDeviceConnectsWithoutAskingOnEveryWayIntoThePlayer()
	{
		save("Home", "admin", "1234");
		start("admin", "1234");
		Device first = cur();
		// Picks whichever registered device was not connected first, without assuming the list
		// order.
		Device other = DeviceRegistry.getDevices().get(first == DeviceRegistry.getDevices().get(0) ? 1 : 0);
		sideMenu(R.id.side_menu_setting_btn);
		assertNull(first.userId);
		sideMenu(R.id.side_menu_player_btn);
		connectsWithoutAsking(first);
		sideMenu(R.id.side_menu_device_btn);
		((androidx.recyclerview.widget.RecyclerView) v(R.id.listview)).getChildAt(DeviceRegistry.getDevices().indexOf(other)).performClick();
		connectsWithoutAsking(other);
		ListView dropDown = v(R.id.device_listview);
		// Matches by index rather than position, so the drop-down's order does not matter.
		for (int i = 0; i < dropDown.getAdapter().getCount(); i++)
		{
			if (((Device) dropDown.getAdapter().getItem(i)).index == first.index)
				dropDown.performItemClick(null, i, i);
		}
		connectsWithoutAsking(first);
	}

	/**
	 * Idles 300 ms after the click so the screen change completes before the caller's next step.
	 */
	void sideMenu(int button)
	{
		v(R.id.menu_btn).performClick();
		v(button).performClick();
		TestSupport.idle(300);
	}

	void connectsWithoutAsking(Device device)
	{
		// The wait also ends on any dialog, so an unexpected login prompt fails on the assertions
		// below instead of running out the wait.
		TestSupport.waitFor(() -> cur() == device && device.liveConnected || null != ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(device.liveConnected);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void magicIpDevicesAreReachedThroughTheSelectedP2pServer()
	{
		// Restarts the DVR with one magic IP registered, HCN0001; HCN0002 below is not registered.
		TestSupport.dvr("port=" + port, "magicip=HCN0001");
		// commit writes synchronously, so the server index is stored before Main starts.
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("p2pServerIndex", 1).commit();
		for (String name : new String[] {"HCN0001", "HCN0002"})
		{
			Device device = TestSupport.savedDevice(name, "admin", "1234");
			device.useMagicIp = true;
			device.address = name;
			// Port 0 and the name as the address: these devices are reached by magic IP through
			// the selected server, not by address and port.
			device.port = 0;
			DeviceDb.save(device);
		}
		main = TestSupport.startMain();
		TestSupport.waitFor(() -> cur().liveConnected);
		assertEquals(1, cur().connectionType);
		((ListView) v(R.id.device_listview)).performItemClick(null, 1, 1);
		TestSupport.waitFor(() -> null != ShadowAlertDialog.getLatestAlertDialog());
		// The error names the unregistered device and the server address that index 1 selects.
		assertEquals("MagicIP HCN0002 is not registered at 127.0.0.1", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void refusedLoginRetriesWithTheNextCredentialThenShowsTheError()
	{
		// The stored password is wrong, so start ends at the login dialog.
		start("admin", "9999");
		// A second wrong password; the dialog that follows has no id input, so it is the error
		// rather than another prompt.
		login("admin", "0000");
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(error.isShowing());
		assertNull(error.findViewById(R.id.id_input));
		assertEquals(View.VISIBLE, v(R.id.disconnect_message_layer).getVisibility());
		// Reconnect must bring up a new dialog, which is the login prompt filled next.
		v(R.id.reconnect_button).performClick();
		TestSupport.waitFor(() -> error != ShadowAlertDialog.getLatestAlertDialog());
		login("admin", "1234");
		assertTrue(DeviceRegistry.getCurrent().liveConnected);
	}

	@Test
	public void switchesDeviceByListAndFling()
	{
		save("Home", "admin", "1234");
		start("admin", "1234");
		Device first = DeviceRegistry.getCurrent();
		((ListView) v(R.id.device_listview)).performItemClick(null, 1, 1);
		TestSupport.waitFor(() -> cur() != first && cur().liveConnected);
		Device second = cur();
		assertNotSame(first, second);
		assertTrue(second.liveConnected && !first.liveConnected);
		long t = SystemClock.uptimeMillis();
		// A 200 px leftward swipe in 20 ms counts as a fling, which must switch back to the first
		// device and disconnect the second.
		touch(MotionEvent.ACTION_DOWN, 300, 300, t);
		touch(MotionEvent.ACTION_MOVE, 200, 300, t + 10);
		touch(MotionEvent.ACTION_UP, 100, 300, t + 20);
		TestSupport.waitFor(() -> first.liveConnected);
		assertSame(first, DeviceRegistry.getCurrent());
		assertTrue(first.liveConnected && !second.liveConnected);
	}

	@Test
	public void encryptedAndPlainLoginsBothLogIn()
	{
		// The DVR accepts the id enc:boss, so the prefix is part of the id for both the encrypted
		// and the plain device.
		TestSupport.dvr("port=" + port, "login.id=enc:boss");
		save("Home", "enc:boss", "1234");
		Device home = DeviceDb.loadAll().get(0);
		home.encrypted = true;
		// encrypted is set before both calls and the device is saved again, so the first stored
		// row differs from the plain text while start's "Shop" row stays plain.
		home.encryptUserId();
		home.encryptPassword();
		DeviceDb.save(home);
		start("enc:boss", "1234");
		java.util.List<Device> stored = DeviceDb.loadAll();
		assertNotEquals("enc:boss", stored.get(0).userId);
		assertNotEquals("1234", stored.get(0).password);
		assertEquals("enc:boss 1234", stored.get(1).userId + " " + stored.get(1).password);
		Device first = cur();
		assertTrue(first.liveConnected);
		((ListView) v(R.id.device_listview)).performItemClick(null, 1, 1);
		assertTrue(TestSupport.waitFor(() -> cur() != first && cur().liveConnected));
	}

	void choose(String tag)
	{
		((ViewGroup) v(R.id.control_button_layer)).getChildAt(0).performClick();
		v(R.id.overlay_button).findViewWithTag(tag).performClick();
	}

	@Test
	public void changesLayoutAndColumns()
	{
		start("admin", "1234");
		choose("c");
		assertTrue(rv.getRenderModule() instanceof PagedGridLayout);
		choose("2");
		assertEquals(2, PrefsHelper.getPreferences(main).getInt("viewerColumnCount", 0));
		String d = draw();
		// toShortString prints [left,top][right,bottom], so the first frame spans x 0 to 160 and
		// the next starts at 160: two columns 160 px wide.
		assertTrue(d, d.matches("ff1e88e5\\[0.0,[^|]*\\]\\[160.0,.*ff43a047\\[160.0,.*fffdd835.*"));
		choose("1");
		assertTrue(rv.getRenderModule() instanceof SingleChannelLayout);
		d = draw();
		// A single channel spans x 0 to 320, and only its name is drawn.
		assertTrue(d, d.matches("ff1e88e5\\[0.0,[^|]*\\]\\[320.0,[^|]*\\]\\|Front door\\|"));
		choose("s");
		assertTrue(rv.getRenderModule() instanceof ListLayout);
		// The default true makes this fail if list mode never wrote the key.
		assertFalse(PrefsHelper.getPreferences(main).getBoolean("viewerTypeClassic", true));
	}

	@Test
	public void dragReordersAndSaves()
	{
		start("admin", "1234");
		draw();
		long t = SystemClock.uptimeMillis();
		// A press at (53,239) is held 600 ms to pick the channel up, then moved to x 240 and
		// released there.
		touch(MotionEvent.ACTION_DOWN, 53, 239, t);
		TestSupport.idle(600);
		touch(MotionEvent.ACTION_MOVE, 240, 239, t + 700);
		draw();
		touch(MotionEvent.ACTION_UP, 240, 239, t + 800);
		// After the drop the saved order is 1,2,0,3; only the first four entries are compared.
		assertArrayEquals(new int[] {1, 2, 0, 3}, java.util.Arrays.copyOf(DeviceDb.loadAll().get(0).channelSort, 4));
		page().setPageMode(25);
		assertEquals(2, DeviceDb.loadAll().get(0).channelSort[2]);
	}

	@Test
	public void ptzCodesFollowTheDragDirection()
	{
		start("admin", "1234");
		draw();
		page().setPageMode(21);
		long t = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, 53, 239, t);
		touch(MotionEvent.ACTION_MOVE, 253, 239, t + 10);
		assertEquals(1, Dra2JniLib.lastPtzCommand);
		assertEquals(3, Dra2JniLib.lastPtzValue);
		assertEquals(1, Dra2JniLib.lastPtzChannel);
		// (-147,39) is 200 px left of and 200 px above the press point, a diagonal that is
		// recorded as command 10.
		touch(MotionEvent.ACTION_MOVE, -147, 39, t + 20);
		assertEquals(10, Dra2JniLib.lastPtzCommand);
		touch(MotionEvent.ACTION_UP, -147, 39, t + 30);
		assertEquals(100, Dra2JniLib.lastPtzCommand);
		// A tap at x 265 followed by a 400 ms idle must leave the later command aimed at channel
		// 4.
		touch(MotionEvent.ACTION_DOWN, 265, 239, t + 500);
		touch(MotionEvent.ACTION_UP, 265, 239, t + 550);
		TestSupport.idle(400);
		page().setPageMode(21);
		assertEquals(100, Dra2JniLib.lastPtzCommand);
		assertEquals(4, Dra2JniLib.lastPtzChannel);
	}

	@Test
	public void talkSendsMicrophoneChunks()
	{
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Each read sleeps 20 ms and reports a full buffer, so audio arrives at a steady pace
			// with no hardware.
			@Override public int readInByteArray(byte[] b, int offset, int size, boolean blocking) { TestSupport.sleep(20); return size; }
		});
		start("admin", "1234");
		page().setPageMode(5);
		TestSupport.waitFor(() -> Dra2JniLib.sentAudioBytes >= 2048);
		// The same mode a second time must stop sending: in 200 ms at most 1024 more bytes may
		// arrive.
		page().setPageMode(5);
		long sent = Dra2JniLib.sentAudioBytes;
		assertTrue(sent >= 1024);
		assertEquals(0, Dra2JniLib.lastAudioChannel);
		TestSupport.sleep(200);
		assertTrue(Dra2JniLib.sentAudioBytes - sent <= 1024);
	}

	@Test
	public void controlsReachTheDvrAndPosTextIsShown()
	{
		java.util.Calendar now = java.util.Calendar.getInstance();
		// %tF prints today as yyyy-MM-dd and Locale.US keeps the digits ASCII, so the event covers
		// the whole day.
		TestSupport.dvr("port=" + port, String.format(java.util.Locale.US, "events=%tF 00:00:00-23:59:59 pos 2 SALE 12.00", now));
		start("admin", "1234");
		// Each mode is set once, in this order; the checks then read the state Dra2JniLib
		// recorded.
		for (int option : new int[] {4, 6, 7, 23, 22})
			page().setPageMode(option);
		TestSupport.waitFor(() -> cur().alarmOn);
		assertTrue(Dra2JniLib.alarmOn && Dra2JniLib.panicOn && Dra2JniLib.iframeOn);
		assertEquals(0, Dra2JniLib.audioChannel);
		assertTrue(draw().contains("Parking|SALE 12.00|"));
	}

	@Test
	public void controlPanelHidesAfter3sUnlessPinned()
	{
		start("admin", "1234");
		View open = v(R.id.menu_raise_down_btn);
		// After 3 s with no input the toggle is deselected and the panel sits translated below its
		// place.
		TestSupport.idle(3000);
		assertFalse(open.isSelected());
		assertTrue(v(R.id.bottom_control_layer).getTranslationY() > 0);
		open.performClick();
		((CheckBox) v(R.id.menu_lock_checkbox)).setChecked(true);
		TestSupport.idle(3500);
		assertTrue(open.isSelected());
		assertEquals(0, v(R.id.bottom_control_layer).getTranslationY(), 0);
	}

	@Test
	public void networkLossDisconnectsAndTheLinkComesBack()
	{
		start("admin", "1234");
		Device device = DeviceRegistry.getCurrent();
		android.net.ConnectivityManager manager = main.getSystemService(android.net.ConnectivityManager.class);
		// The original NetworkInfo is kept so the link can be restored later.
		android.net.NetworkInfo wifi = manager.getActiveNetworkInfo();
		ShadowConnectivityManager network = shadowOf(manager);
		network.setActiveNetworkInfo(null);
		// The app reacts to the broadcast rather than to the shadow change alone.
		main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> !device.liveConnected);
		assertEquals(View.VISIBLE, v(R.id.disconnect_message_layer).getVisibility());
		network.setActiveNetworkInfo(wifi);
		main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> device.liveConnected);
		assertTrue(device.liveConnected);
		assertEquals(View.GONE, v(R.id.disconnect_message_layer).getVisibility());
	}

	/** The link is lost and the app leaves at once: the retry it had scheduled does not connect in the background. */
	@Test
	public void pauseDropsTheScheduledReconnect()
	{
		save("Shop", "admin", "1234");
		org.robolectric.android.controller.ActivityController<Main> controller = TestSupport.startMainController();
		main = controller.get();
		TestSupport.waitFor(() -> cur().liveConnected);
		Device device = cur();
		shadowOf(main.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
		main.sendBroadcast(new android.content.Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
		TestSupport.waitFor(() -> !device.liveConnected);
		// Pausing right after the drop and idling 1.5 s gives any scheduled retry time to fire.
		controller.pause();
		TestSupport.idle(1500);
		assertFalse(device.liveConnected);
	}
}
