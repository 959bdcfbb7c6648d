/*
 * Robolectric tests of the gallery screen and its detail page, run against three files in a
 * temporary folder handed to the app's storage: two images from one day and a video from the next
 * day. Each test starts in setUp's fresh process, starts the main activity on the gallery, and
 * drives it with synthetic touches whose positions cell works out from the grid layout.
 * Robolectric records started activities without launching them, so open builds the detail from
 * the captured intent, and tests hand results back by hand. Deletes go through a confirmation
 * dialog, which confirm accepts.
 */
package com.lanvolio.standalone.scene.gallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.view.GalleryTableView;

import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;
import core.common.app.data.PrefsHelper;
import core.common.app.util.TimeUtils;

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
import java.io.FileWriter;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * dir is the folder the storage is given; images is its HCNCCTV subfolder, which holds the
	 * dated folders.
	 */
	private File dir, images;
	// newest first: C (05-02), then B, A (05-01)
	private static final String A = "images/2024-05-01/[Shop] ch1_20240501090000.jpg";
	private static final String B = "images/2024-05-01/[Shop] ch2_20240501101500.jpg";
	/**
	 * Sections follow the date in the path, not the file time: C gets the oldest modified time in
	 * setUp, yet it comes first.
	 */
	private static final String C = "images/2024-05-02/[Shop] Live_1Ch_2024_05_02_08_00_00.avi";

	@Before
	public void setUp() throws Exception
	{
		TestSupport.newProcess();
		Context ctx = RuntimeEnvironment.getApplication();
		dir = tmp.newFolder();
		// Reports a successful folder pick of the temporary folder, so the storage reads and
		// deletes files under dir.
		DeviceRegistry.getStorage(ctx).handleSafResult(ctx, 54959, Activity.RESULT_OK,
			new Intent().setData(Uri.fromFile(dir)));
		// Place 2 in the side menu is the gallery, so startMain opens the gallery directly.
		PrefsHelper.getPreferences(ctx).edit().putInt("startMenuIndex", 2).commit();
		images = new File(dir, "HCNCCTV");
		// Times are in milliseconds. The video's detail title is built from its time of 500 000,
		// while the image titles come from their names.
		file(A, 1000_000);
		file(B, 2000_000);
		file(C, 500_000);
		// Only A and C get thumbnails, so the delete tests can check that removing a file also
		// removes its stored thumbnail.
		DeviceDb.saveThumbnail(A, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		DeviceDb.saveThumbnail(C, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
	}

	private void file(String path, long time) throws Exception
	{
		File f = new File(images, path);
		// Creates the date folder that the path names.
		f.getParentFile().mkdirs();
		new FileWriter(f).append("x").close();
		f.setLastModified(time);
	}

	private static void touch(View v, float x0, float x1, float y, long wait)
	{
		// All three events share the down time t; equal x0 and x1 make a tap, and a swipe passes
		// through the midpoint. A long press comes from idling the looper for wait ms while the
		// finger is down, because the event times stay only 40 ms apart.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		if (wait > 0)
			TestSupport.idle(wait);
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x1, y, 0));
		TestSupport.idle(300);
	}

	/** Taps a column of a section (one row each, 3 columns); a wait makes it a long press. */
	private static void cell(GalleryTableView g, int section, int column, long wait)
	{
		// The assumed layout: each section has a 36 dp header and one row of three square cells,
		// each a third of the width. For a 300 px view at density 1, section 1 column 0 is at x =
		// 50 and y = 2 * 36 + 100 + 50 = 222.
		float c = g.getWidth() / 3f, h = 36 * g.getResources().getDisplayMetrics().density;
		float x = c * column + c / 2, y = h * (section + 1) + c * section + c / 2;
		touch(g, x, x, y, wait);
	}

	private static void confirm()
	{
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.idle(300);
	}

	private static String title(Activity a)
	{
		return ((TextView) a.findViewById(R.id.filename_text)).getText().toString();
	}

	private Main main;
	private Intent next;

	/** Starts the app on the gallery, taps a cell and starts the detail it asks for. */
	private GalleryDetail open(int section, int column)
	{
		// main and next stay in fields, so tests can check the gallery and send the detail's
		// result back to it.
		main = TestSupport.startMain();
		TestSupport.idle(500);
		cell(main.findViewById(R.id.gallery_view), section, column, 0);
		next = shadowOf(main).getNextStartedActivity();
		GalleryDetail d = Robolectric.buildActivity(GalleryDetail.class, next).setup().get();
		TestSupport.idle(300);
		return d;
	}

	@Test
	public void tapOpensDetailAtItem()
	{
		// Section 1 is 2024-05-01, and its first cell is B, the later of that day's two images.
		GalleryDetail d = open(1, 0);
		assertTrue(main.getCurrentScreen() instanceof GalleryFragment);
		assertEquals(View.GONE, main.findViewById(R.id.empty_text).getVisibility());
		assertEquals(GalleryDetail.class.getName(), next.getComponent().getClassName());
		assertEquals("[Shop] CH2 2024-05-01 10:15:00", title(d));
	}

	@Test
	public void selectionByDateDeletedAfterConfirm()
	{
		main = TestSupport.startMain();
		TestSupport.idle(500);
		GalleryTableView g = main.findViewById(R.id.gallery_view);
		// A 700 ms press on A starts selection, and the plain tap on C then adds to it. The list
		// follows gallery order, C before A, not the order of the taps.
		cell(g, 1, 1, 700);
		cell(g, 0, 0, 0);
		assertEquals(Arrays.asList(C, A), g.getSelectedList());
		main.findViewById(R.id.delete_btn).performClick();
		// Nothing is deleted until the dialog is confirmed.
		assertTrue(new File(images, A).exists());
		confirm();
		TestSupport.idle(500);
		assertFalse(new File(images, A).exists() || new File(images, C).exists());
		assertTrue(new File(images, B).exists());
		assertNull(DeviceDb.getThumbnail(A));
		assertNull(DeviceDb.getThumbnail(C));
		// Selection mode ends after the delete, which hides the button.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.delete_btn).getVisibility());
		// Only B remains, so its day is now section 0 and the tap opens the detail at index 0.
		cell(g, 0, 0, 0);
		assertEquals(0, shadowOf(main).getNextStartedActivity().getIntExtra("selectedIndex", -1));
	}

	@Test
	public void detailSwipesAndPlaysVideoInline()
	{
		GalleryDetail d = open(1, 0);
		View v = d.findViewById(R.id.renderview);
		ViewGroup layer = d.findViewById(R.id.video_player_layer);
		touch(v, 160, 160, 200, 0);	// an image: nothing plays
		assertEquals(View.GONE, layer.getVisibility());
		// A swipe to the right turns back to the previous item in gallery order, from B to C. C's
		// title is its formatted file time.
		touch(v, 50, 250, 200, 0);
		assertEquals(TimeUtils.format(500_000, TimeUtils.FORMAT_DATE_TIME), title(d));
		touch(v, 160, 160, 200, 0);
		assertEquals(View.VISIBLE, layer.getVisibility());
		assertTrue(layer.getChildAt(0) instanceof VideoView);
		// Back hides the player layer.
		d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, layer.getVisibility());
		assertTrue(new File(images, C).delete());
		touch(v, 160, 160, 200, 0);	// its file is gone: nothing plays, and the pages still turn
		assertEquals(View.GONE, layer.getVisibility());
		touch(v, 250, 50, 200, 0);
		assertEquals("[Shop] CH2 2024-05-01 10:15:00", title(d));
	}

	@Test
	public void detailDeletesPages()
	{
		// Section 0 column 0 is C, so the two deletes remove C and then B, moving to the next page
		// each time.
		GalleryDetail d = open(0, 0);
		for (int i = 0; i < 2; i++)
		{
			d.findViewById(R.id.delete_btn).performClick();
			confirm();
		}
		assertFalse(new File(images, C).exists() || new File(images, B).exists());
		assertNull(DeviceDb.getThumbnail(C));
		assertEquals("[Shop] CH1 2024-05-01 09:00:00", title(d));
		// The detail sets RESULT_OK once something is deleted but stays open while pages remain.
		// Deleting the last page finishes it.
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		assertFalse(d.isFinishing());
		d.findViewById(R.id.delete_btn).performClick();
		confirm();
		assertTrue(d.isFinishing());
		// With the result handed back, the gallery has nothing left and shows its empty text.
		shadowOf(main).receiveResult(next, Activity.RESULT_OK, null);
		TestSupport.idle(500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.empty_text).getVisibility());
	}

	@Test
	public void galleryAsksForFolderGone()
	{
		// Starts on place 0, so the gallery is opened only after its folder has been moved away.
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 0).commit();
		main = TestSupport.startMain();
		File moved = new File(tmp.getRoot(), "moved");
		assertTrue(dir.renameTo(moved));
		main.findViewById(R.id.side_menu_gallery_btn).performClick();
		TestSupport.idle(300);
		assertTrue(main.getCurrentScreen() instanceof GalleryFragment);
		// Accepts the dialog the gallery shows for the missing folder. The activity it then starts
		// is answered with the moved folder, after which the files are listed again.
		confirm();
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
			new Intent().setData(Uri.fromFile(moved)));
		TestSupport.idle(500);
		assertEquals(View.GONE, main.findViewById(R.id.empty_text).getVisibility());
	}
}
