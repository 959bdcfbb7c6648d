/*
 * Checks capture and recording from the live player, and how their files reach the gallery. setUp
 * saves a device with a login and works out today's images folder under the tmp root. start can
 * grant that root as the storage tree, then starts Main and waits until all four channels show
 * frames. Results are checked by file name pattern, thumbnail width, media scanner paths and the
 * numbered external cache folder that a recording fills before it is saved.
 */
package com.lanvolio.standalone.scene.calendar;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.scene.gallery.GalleryDetail;
import com.lanvolio.standalone.scene.gallery.GalleryFragment;
import com.lanvolio.standalone.view.RenderView;
import core.common.app.data.DeviceDb;
import core.common.app.data.DeviceRegistry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.*;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptureRecordTest
{
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private Main main;
	private PlayerFragment player;
	private File gallery;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		TestSupport.dvr();
		TestSupport.savedDevice("Shop", "admin", "1234");
		// Saved files are looked for in the images folder named for today's date in yyyy-MM-dd
		// form.
		gallery = new File(tmp.getRoot(), "HCNCCTV/images/" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
	}

	private void start(boolean grant)
	{
		// Granting ahead hands the storage object the same result the picker would, so tests that
		// use it never play the picker.
		if(grant)
			DeviceRegistry.getStorage(RuntimeEnvironment.getApplication()).handleSafResult(RuntimeEnvironment.getApplication(),
				54959, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(tmp.getRoot())));
		main = TestSupport.startMain();
		RenderView rv = main.findViewById(R.id.renderview);
		// the 4 channels' frames are in: capture and recording need them
		assertTrue(TestSupport.waitFor(() -> DeviceRegistry.getCurrent().liveConnected
			&& rv.getVisibleChannels() != null && rv.getVisibleChannels().length == 4));
		player = (PlayerFragment)main.getCurrentScreen();
	}

	/** Plays the system folder picker after the app's request. */
	private void pickFolder(int result)
	{
		// The positive button of the app's latest dialog, which must lead to the tree picker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
		TestSupport.idle(100);
		Intent picker = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
		// The answer always names the tmp root, and with RESULT_CANCELED the app must not treat it
		// as a grant.
		shadowOf(main).receiveResult(picker, result, new Intent().setData(Uri.fromFile(tmp.getRoot())));
	}

	/** Names in the gallery folder, with their thumbnails checked. */
	private List<String> saved(String pattern)
	{
		String[] names = gallery.list();
		// list() is null while the folder does not exist, and that counts as no files.
		List<String> list = names == null? new ArrayList<>(): Arrays.asList(names);
		for(String n: list) {
			assertTrue(n, n.matches(pattern));
			// Each saved file must also have a 480-pixel-wide thumbnail in the store, keyed by its
			// path below the root.
			assertEquals(480, DeviceDb.getThumbnail("images/" + gallery.getName() + "/" + n).getWidth());
		}
		return list;
	}

	@Test
	public void captureSavesEachVisibleChannel()
	{
		start(false);
		ViewGroup bar = main.findViewById(R.id.control_button_layer);
		// The capture button is found by its label among the bar's children.
		for(int i = 0; i < bar.getChildCount(); ++i)
			if("Capture".equals(((TextView)bar.getChildAt(i)).getText().toString()))
				bar.getChildAt(i).performClick();
		// Storage was not granted, so the capture asks for a folder first.
		pickFolder(Activity.RESULT_OK);
		assertTrue(TestSupport.waitFor(() -> "Image saved to the gallery.".equals(ShadowToast.getTextOfLatestToast())));
		List<String> names = saved("\\[Shop\\] ch[1-4]_\\d{14}\\.jpg");
		// In a name such as [Shop] ch3_..., index 9 is the channel digit, so four distinct digits
		// mean one image per channel.
		assertEquals(4, names.stream().map(n -> n.charAt(9)).distinct().count());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(gallery, names.get(0)).getPath()));
	}

	@Test
	public void recordSavesFilesToGallery()
	{
		start(true);
		// The first call starts a recording into a numbered external cache folder; the second,
		// made after the metadata is registered, ends it.
		player.setPageMode(3);
		TestSupport.idle(1000);
		File folder = main.getExternalCacheDir().listFiles(f -> f.getName().matches("\\d+"))[0];
		for(File f: folder.listFiles()) {
			// The shadow retriever only returns what is registered for a path, so each recorded
			// file is given a size, a duration and a frame for the gallery to read.
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_WIDTH, "160");
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_VIDEO_HEIGHT, "90");
			ShadowMediaMetadataRetriever.addMetadata(f.getPath(), METADATA_KEY_DURATION, "0");
			ShadowMediaMetadataRetriever.addFrame(f.getPath(), 0, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		}
		player.setPageMode(3);
		assertTrue(TestSupport.waitFor(() -> "Recording saved to the gallery.".equals(ShadowToast.getTextOfLatestToast())));
		List<String> names = saved("\\[Shop\\] ch[1-4]_\\d{14}\\.avi");
		assertEquals(4, names.size());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(gallery, names.get(0)).getPath()));
		// Saving moves the files into the gallery and removes the cache folder.
		assertFalse(folder.exists());
		// a recording tapped in the gallery gets its title from its name in the detail
		main.showScreen(new GalleryFragment());
		TestSupport.idle(500);
		View g = main.findViewById(R.id.gallery_view);
		// The gallery has three columns: c is a cell's width, and y is the centre of the first
		// cell below a 36 dp band.
		float c = g.getWidth() / 3f, y = 36 * g.getResources().getDisplayMetrics().density + c / 2;
		g.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, c / 2, y, 0));
		// Down and up 20 ms apart make a tap on the first item, which starts the detail activity.
		g.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, c / 2, y, 0));
		GalleryDetail d = Robolectric.buildActivity(GalleryDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestSupport.idle(300);
		// The detail title is built from the file name: ch becomes CH, and the 14-digit stamp
		// becomes a date and a time.
		assertTrue(((TextView)d.findViewById(R.id.filename_text)).getText().toString()
			.matches("\\[Shop\\] CH[1-4] \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void recordingInLiveGoesOnPastTheRefreshOfToday()
	{
		TestSupport.dvr(String.format("records=%tF 00:00:00-23:59:59", new Date()));
		start(true);
		// The popup opens on today, and its positive button starts playback of today, which
		// searches the day's records.
		main.findViewById(R.id.calendar_btn).performClick();
		TestSupport.idle(300);
		ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();	// today: playback, a day search
		TestSupport.idle(500);
		// Back to live, then recording starts.
		main.findViewById(R.id.live_btn).performClick();
		player.setPageMode(3);
		TestSupport.idle(12000);	// today's records are searched again after 10 s
		// Twelve seconds span the refresh, yet the recording goes on: the progress layer is gone
		// and its one cache folder is still there.
		assertEquals(android.view.View.GONE, main.findViewById(R.id.recording_progress_layer).getVisibility());
		assertEquals(1, main.getExternalCacheDir().listFiles(f -> f.getName().matches("\\d+")).length);
	}

	@Test
	public void pageChangeWhileRecordingWaitsForSave()
	{
		start(true);
		player.setPageMode(3);
		// Half a second into the recording, the gallery is asked for.
		TestSupport.idle(500);
		main.showScreen(new GalleryFragment());
		// The screen does not change at once, and nothing is saved yet.
		assertSame(player, main.getCurrentScreen());
		assertEquals(0, gallery.exists()? gallery.list().length: 0);
		// Once the save ends, the gallery screen follows and the folder holds the four files.
		assertTrue(TestSupport.waitFor(() -> main.getCurrentScreen() instanceof GalleryFragment));
		assertEquals(4, gallery.list().length);
	}

	@Test
	public void storageRefusals()
	{
		start(false);
		player.setPageMode(2);
		pickFolder(Activity.RESULT_CANCELED);
		TestSupport.idle(300);
		assertEquals("Permission denied.", ShadowToast.getTextOfLatestToast());
		assertFalse(gallery.exists());

		// The cache folder is taken before external storage is moved.
		File cache = main.getExternalCacheDir();
		// External storage is moved to a folder that does not exist, and the grant is given again
		// directly, so the next recording is refused for lack of space.
		ShadowEnvironment.setExternalStorageDirectory(new File(tmp.getRoot(), "none").toPath());
		DeviceRegistry.getStorage(main).handleSafResult(main, 54959, Activity.RESULT_OK,
			new Intent().setData(Uri.fromFile(tmp.getRoot())));
		player.setPageMode(3);
		TestSupport.idle(300);
		assertEquals(main.getString(R.string.l10n_not_enough_space),
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// No numbered cache folder is left, because the recording never started.
		assertEquals(0, cache.listFiles(f -> f.getName().matches("\\d+")).length);
	}
}
