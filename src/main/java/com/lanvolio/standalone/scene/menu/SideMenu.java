/*
 * Side menu page that slides its own view in and out by translation and opens the chosen page
 * through Main. The five entries are found in setupContent and indexed by place. The same index is
 * used for ITEM_IDS, ITEM_KEYS, the switch in selectItem and the saved start page. currentPlace
 * and menuShown can be set before the views exist. setupContent and onSetupComplete then apply
 * them once the layout is built, and again after each rebuild.
 */
package com.lanvolio.standalone.scene.menu;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.lanvolio.hcncctv.R;
import com.lanvolio.standalone.scene.Main;
import com.lanvolio.standalone.scene.calendar.PlayerFragment;
import com.lanvolio.standalone.scene.device.DeviceManager;
import com.lanvolio.standalone.scene.gallery.GalleryFragment;
import com.lanvolio.standalone.scene.manual.ManualFragment;
import com.lanvolio.standalone.scene.setting.SettingFragment;
import com.lanvolio.standalone.utils.BaseDeviceFragment;

import core.common.app.data.Localizer;
import core.common.app.data.PrefsHelper;
import core.common.app.model.OptionItem;
import core.common.app.util.CrashReporter;

import java.util.List;

/**
 * The page menu that slides in from the left edge: Device list (0), Player (1), Gallery (2),
 * Settings (3) and Manual (4). A place is the number the page's getMenuPlace gives; the current
 * page's place is marked. Choosing one of the first four makes it the start page.
 */
public class SideMenu extends BaseDeviceFragment
{
	/**
	 * Button ids in place order; they must line up with ITEM_KEYS and with the cases in
	 * selectItem.
	 */
	private static final int[] ITEM_IDS = {
		R.id.side_menu_device_btn,
		R.id.side_menu_player_btn,
		R.id.side_menu_gallery_btn,
		R.id.side_menu_setting_btn,
		R.id.side_menu_manual_btn
	};
	private static final String[] ITEM_KEYS = {
		"l10n_contents_title_device_list",
		"l10n_contents_title_player",
		"l10n_contents_title_gallery",
		"l10n_contents_title_setting",
		"l10n_contents_title_manual"
	};

	/**
	 * Filled in setupContent; until then the entries are null, which every loop checks.
	 */
	private final TextView[] items = new TextView[ITEM_IDS.length];
	private View menuLayer = null;
	/**
	 * Menu layer width in pixels; hideMenu moves the view left by this amount.
	 */
	private int menuWidth = 0;
	/**
	 * Last state asked for, kept so onSetupComplete can restore it without animation.
	 */
	private boolean menuShown = false;
	/** Place of the page shown, -1 before the first. */
	private int currentPlace = -1;

	/**
	 * Whether the place has an entry the user can choose.
	 */
	public boolean canSelectItem(int index)
	{
		// Places out of range, or entries not yet built, count as not selectable.
		if (index < 0 || index >= items.length || items[index] == null)
			return false;
		return items[index].getVisibility() == View.VISIBLE && items[index].isEnabled();
	}

	/**
	 * Marks the entry of the page shown, by its menu place.
	 */
	public void setDrawerMode(int place)
	{
		currentPlace = place;
		for (int i = 0; i < items.length; i++)
		{
			// Only the entry at place is marked; a place of -1 or out of range clears every mark.
			if (items[i] != null)
				items[i].setSelected(i == place);
		}
	}

	/**
	 * Sets the entries' texts again (after a locale change).
	 */
	public void refreshMenu()
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] != null)
				items[i].setText(Localizer.get(ITEM_KEYS[i]));
		}
	}

	public int getMenuWidth() { return menuWidth; }

	public void showMenu(boolean animate)
	{
		View content = getView();
		if (content == null)
			return;
		menuShown = true;

		// About 0.8 ms per dp travelled, as the option menu.
		float currentX = content.getTranslationX();
		// Duration comes from the distance left to travel, in dp. For example, at density 3 with
		// the view at -600 px: 600 / 3 = 200 dp, and 200 * 0.8 gives 160 ms; a view already at 0
		// moves in 0 ms.
		long time = (long) ((Math.abs(currentX) / CrashReporter.getDensity()) * 0.8f);
		if (animate)
			content.animate().translationX(0.0f).setInterpolator(new DecelerateInterpolator()).setDuration(time).start();
		else
			content.setTranslationX(0.0f);
	}

	public void hideMenu(boolean animate)
	{
		View content = getView();
		if (content == null)
			return;
		menuShown = false;

		// Moved left by its whole width, out of the screen.
		float currentX = content.getTranslationX();
		// The distance left is menuWidth + currentX. With menuWidth 600 and the view at 0, the
		// move is 600 px, which is 200 dp or 160 ms at density 3.
		long time = (long) ((Math.abs(menuWidth + currentX) / CrashReporter.getDensity()) * 0.8f);
		if (animate)
			content.animate().translationX(-menuWidth).setInterpolator(new AccelerateInterpolator()).setDuration(time).start();
		else
			content.setTranslationX(-menuWidth);
	}

	/**
	 * Opens the page of a place through Main. The menu closes with the page change, or right away
	 * when the page stays (it is already shown, or refuses to be replaced now).
	 */
	private void selectItem(int place)
	{
		Main main = (Main) getActivity();
		if (main == null)
			return;

		// Only places 0 to 3 are stored; choosing the manual (4) leaves the start page as it was.
		if (place <= 3)
			PrefsHelper.getPreferences(main).edit().putInt("startMenuIndex", place).apply();

		BaseDeviceFragment page;
		switch (place)
		{
			case 0: page = new DeviceManager(); break;
			case 1: page = new PlayerFragment(); break;
			case 2: page = new GalleryFragment(); break;
			case 3: page = new SettingFragment(); break;
			// Any place above 3 opens the manual.
			default: page = new ManualFragment(); break;
		}
		main.showScreen(page);
		// When Main did not make the new page current, no page change will close the menu, so it
		// is closed here.
		if (main.getCurrentScreen() != page)
			main.closeSideMenu(true);
	}

	@Override
	protected int getLayoutResId() { return R.layout.fragment_side_menu; }

	@Override
	protected void setupContent(ViewGroup content)
	{
		menuLayer = content.findViewById(R.id.side_menu_layer);
		for (int i = 0; i < ITEM_IDS.length; i++)
		{
			final int place = i;
			// place is copied into a final local so that each listener keeps its own index.
			items[i] = content.findViewById(ITEM_IDS[i]);
			items[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					selectItem(place);
				}
			});
		}
		refreshMenu();
		// Reapplies a mark set before the views existed, or kept from an earlier layout.
		setDrawerMode(currentPlace);
	}

	@Override
	protected void onSetupComplete(ViewGroup content)
	{
		// This is the width declared in the layer's layout params, not a measured width.
		menuWidth = menuLayer.getLayoutParams().width;
		// Also runs on each configuration change: the menu keeps its state.
		if (menuShown)
			showMenu(false);
		else
			hideMenu(false);
	}

	/**
	 * The menu has no option items or title of its own and ignores page modes.
	 */
	@Override
	public List<OptionItem> getOptionItems() { return null; }

	@Override
	public String getPageTitle() { return null; }

	@Override
	public void setPageMode(int mode) {}
}
