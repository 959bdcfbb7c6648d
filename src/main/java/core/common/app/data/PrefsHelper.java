/*
 * Opens the private preferences file named after the package plus "_preferences", so it reads and
 * writes the same values as the default preferences.
 */
package core.common.app.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's default preferences (the file PreferenceManager.getDefaultSharedPreferences uses).
 */
public class PrefsHelper
{
	public static SharedPreferences getPreferences(Context context)
	{
		return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
	}
}
