/*
 * Static dialog helpers: a progress check and an alert with a single OK button.
 */
package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import core.common.app.data.Localizer;

/**
 * Dialogs shown over any activity.
 */
public class DialogUtils
{
	/**
	 * Whether a blocking progress dialog is up over the activity. The app shows progress inside its
	 * pages (layers that leave the menus usable), never as a dialog, so none is.
	 */
	public static boolean isProgressShowing(Activity activity)
	{
		return false;
	}

	/**
	 * A message with an OK button that closes it.
	 */
	public static AlertDialog showAlert(Activity activity, String title, String message)
	{
		// The dialog is shown before it is returned, so the caller can keep it to dismiss it
		// later.
		return new AlertDialog.Builder(activity)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(Localizer.get("l10n_okay"), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// OK only dismisses the dialog; nothing else happens on close.
					dialog.dismiss();
				}
			})
			.show();
	}
}
