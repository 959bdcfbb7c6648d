/*
 * Robolectric tests of the manual page, which shows two tabs of page images in a list and starts a
 * worker thread named Fragment_Worker. tap clicks and idles the looper. assertPages waits for the
 * adapter to fill, then compares every item with the expected drawable. The tests cover switching
 * tabs, switching back before the pages arrive, and whether leaving the page ends the worker.
 */
package com.lanvolio.standalone.scene.manual;

import android.graphics.Bitmap;
import android.widget.Adapter;
import android.widget.ListView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Main;
import core.common.app.util.BitmapUtils;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ManualTest
{
	Main main;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
	}

	void tap(int id)
	{
		main.findViewById(id).performClick();
		TestSupport.idle(400);
	}

	void assertPages(int... pages)
	{
		Adapter a = ((ListView) main.findViewById(R.id.listview)).getAdapter();
		// Polls up to 40 times 50 ms, two seconds in all, for the list to reach the expected size.
		// The count is then asserted exactly, so extra pages from another tab fail the test.
		for (int t = 0; a.getCount() < pages.length && t < 40; t++)
			TestSupport.idle(50);
		assertEquals(pages.length, a.getCount());
		// sameAs compares size, config and pixels, so each item must match the decoded drawable.
		for (int i = 0; i < pages.length; i++)
			assertTrue(BitmapUtils.loadBitmap(pages[i]).sameAs((Bitmap) a.getItem(i)));
	}

	@Test
	public void twoTabsOfPages()
	{
		main = TestSupport.startMain();
		tap(R.id.menu_btn);
		tap(R.id.side_menu_manual_btn);
		assertTrue(main.getCurrentScreen() instanceof ManualFragment);
		assertPages(R.drawable.manual_1_01, R.drawable.manual_1_02, R.drawable.manual_1_03, R.drawable.manual_1_04);
		// The button of the tab being shown is disabled.
		assertFalse(main.findViewById(R.id.manual_type_1_btn).isEnabled());
		tap(R.id.manual_type_2_btn);
		assertPages(R.drawable.manual_2_01, R.drawable.manual_2_02, R.drawable.manual_2_03, R.drawable.manual_2_04);
		assertTrue(main.findViewById(R.id.manual_type_1_btn).isEnabled());
		tap(R.id.manual_type_1_btn);
		assertPages(R.drawable.manual_1_01, R.drawable.manual_1_02, R.drawable.manual_1_03, R.drawable.manual_1_04);
		// back to the other tab before its pages are shown: only the tab chosen last fills the list
		main.findViewById(R.id.manual_type_2_btn).performClick();
		TestSupport.sleep(300);
		main.findViewById(R.id.manual_type_1_btn).performClick();
		assertPages(R.drawable.manual_1_01, R.drawable.manual_1_02, R.drawable.manual_1_03, R.drawable.manual_1_04);
	}

	@Test
	public void leavingThePageEndsItsWorker() throws InterruptedException
	{
		main = TestSupport.startMain();
		Set<Thread> before = workers();
		tap(R.id.menu_btn);
		tap(R.id.side_menu_manual_btn);
		Set<Thread> worker = workers();
		// Removing the threads that were alive before the page opened leaves only the worker this
		// page started.
		worker.removeAll(before);
		assertEquals(1, worker.size());
		tap(R.id.menu_btn);
		tap(R.id.side_menu_setting_btn);
		Thread thread = worker.iterator().next();
		// Opening settings must end the worker within the two-second join.
		thread.join(2000);
		assertFalse(thread.isAlive());
	}

	static Set<Thread> workers()
	{
		Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
		threads.removeIf(t -> !t.getName().equals("Fragment_Worker"));
		return threads;
	}
}
