/*
 * Robolectric tests of the option menu on the device page. They cover its rows, an edit mode where
 * rows are dragged and unchecked to hide them, restoring the defaults, and whether these choices
 * survive a restart. setUp starts the app on place 0, and start opens the menu again after each
 * restart. rows reduces the shown rows to the first letter of each title, so an order reads as a
 * short string such as AAEI; getOptionMenuIds gives the ids of the shown rows.
 */
package com.lanvolio.standalone.scene.menu;

import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.TestSupport;
import com.lanvolio.standalone.scene.Main;
import core.common.app.data.PrefsHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionMenuTest
{
	Main main;
	RecyclerView list;

	@Before
	public void setUp()
	{
		TestSupport.newProcess();
		// Place 0 of the side menu is the device page, whose option button start presses.
		PrefsHelper.getPreferences(RuntimeEnvironment.getApplication()).edit().putInt("startMenuIndex", 0).apply();
		start();
	}

	void start()
	{
		main = TestSupport.startMain();
		list = main.findViewById(R.id.option_menu_list);
		// The menu is opened from the current screen's own option button.
		click(main.getCurrentScreen().getView().findViewById(R.id.option_btn));
	}

	void click(View v)
	{
		v.performClick();
		TestSupport.idle(300);
	}

	View row(int i)
	{
		return list.getChildAt(i);
	}

	String rows()
	{
		String s = "";
		for (int i = 0; i < list.getChildCount(); i++)
			s += ((TextView) row(i).findViewById(R.id.title_text)).getText().charAt(0);
		return s;
	}

	void touch(int action, float x, float y)
	{
		// The coordinates are screen positions from getLocationOnScreen, and the event goes to the
		// activity, so it passes through the whole view tree.
		main.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		TestSupport.idle(50);
	}

	/** Drags row 0 by its drag handle two and a half rows down, to place 2. */
	void dragFirstRowDown()
	{
		int[] xy = new int[2];
		row(0).findViewById(R.id.drag_handle).getLocationOnScreen(xy);
		// The +5 keeps the touch inside the handle. Ten moves of a quarter row each end 2.5 rows
		// lower.
		float h = row(0).getHeight() / 4f;
		touch(MotionEvent.ACTION_DOWN, xy[0] + 5, xy[1] + 5);
		for (int i = 1; i <= 10; i++)
			touch(MotionEvent.ACTION_MOVE, xy[0] + 5, xy[1] + 5 + i * h);
		touch(MotionEvent.ACTION_UP, xy[0] + 5, xy[1] + 5 + 10 * h);
	}

	void editAndHideThird()
	{
		click(main.findViewById(R.id.option_menu_edit_button));
		dragFirstRowDown();
		// After the drag, row 2 holds the moved first row, so its checkbox is the one cleared.
		click(row(2).findViewById(R.id.checkbox));
	}

	@Test
	public void optionRunsFromMenu()
	{
		// rows: Add manually, Add by QR code, Export, Import
		assertEquals("AAEI", rows());
		// Item id 1 is the first row; while it is disabled, a tap starts nothing.
		main.setOptionMenuItemEnabled(1, false);
		click(row(0));
		assertNull(shadowOf(main).getNextStartedActivity());
		main.setOptionMenuItemEnabled(1, true);
		click(row(0));
		assertEquals("com.lanvolio.standalone.scene.device.EditDevice",
			shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reorderAndHiddenKeptAfterReload()
	{
		editAndHideThird();
		// Dragging row 0 to place 2 turns AAEI into AEAI, and the unchecked row stays listed while
		// editing.
		assertEquals("AEAI", rows());
		// Leaving edit mode drops the unchecked row. The restart shows the choice was saved, with
		// id 1 gone.
		click(main.findViewById(R.id.option_menu_edit_button));
		assertEquals("AEI", rows());
		start();
		assertEquals("AEI", rows());
		assertEquals("[2, 3, 4]", main.getOptionMenuIds().toString());
		// edit mode lists the hidden one, unchecked, last
		click(main.findViewById(R.id.option_menu_edit_button));
		assertEquals("AEIA", rows());
		assertFalse(((android.widget.CheckBox) row(3).findViewById(R.id.checkbox)).isChecked());
	}

	@Test
	public void closingInEditModeKeepsOrderNotCheckboxes()
	{
		editAndHideThird();
		// Back closes the menu while still in edit mode. After the restart the new order is kept,
		// but all four rows show, so the unchecked box was not applied, and edit mode is off.
		main.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		start();
		assertEquals("AEAI", rows());
		assertEquals(View.GONE, row(0).findViewById(R.id.checkbox).getVisibility());
	}

	@Test
	public void restoreDefaults()
	{
		editAndHideThird();
		// Leaving edit mode and entering it again saves the hidden row first, so restore has a
		// change to undo.
		click(main.findViewById(R.id.option_menu_edit_button));
		click(main.findViewById(R.id.option_menu_edit_button));
		click(main.findViewById(R.id.option_menu_restore_button));
		assertEquals("AAEI", rows());
		click(main.findViewById(R.id.option_menu_edit_button));
		// The restart confirms that the restored defaults were saved.
		start();
		assertEquals("[1, 2, 3, 4]", main.getOptionMenuIds().toString());
	}

	@Test
	public void exportStaysDisabledAfterTurning()
	{
		// the device list is empty, so Export (row 2) is greyed
		assertFalse(row(2).findViewById(R.id.title_text).isEnabled());
		// A copy of the configuration, turned to landscape and passed straight to
		// onConfigurationChanged, checks that Export stays disabled after the change.
		Configuration turned = new Configuration(main.getResources().getConfiguration());
		turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
		main.onConfigurationChanged(turned);
		TestSupport.idle(300);
		assertFalse(row(2).findViewById(R.id.title_text).isEnabled());
	}
}
