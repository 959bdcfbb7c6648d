/*
 * Hides the soft keyboard and clears the focused view's focus, for use before a page's views are
 * taken away.
 */
package com.lanvolio.standalone.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Activity helpers.
 */
public class ActivityUtils
{
	/**
	 * Lets go of the input a page's views hold before they are removed: the soft keyboard is
	 * hidden and the focused view loses its focus.
	 */
	public static void release(FragmentActivity activity)
	{
		View focused = activity.getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (focused == null)
			return;
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		focused.clearFocus();
	}
}
