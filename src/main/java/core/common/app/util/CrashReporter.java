/*
 * Static helpers for toasts and dp-to-pixel sizes, plus report, which restarts the app at Intro in
 * a cleared task at most once per process.
 */
package core.common.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;
import android.widget.Toast;

import com.lanvolio.standalone.scene.Intro;

/**
 * Toasts, screen density, and recovery when an activity cannot start properly.
 */
public class CrashReporter
{
	private static boolean recovering = false;

	public static void showToast(Context context, String text, int duration)
	{
		Toast.makeText(context, text, duration).show();
	}

	/**
	 * dp to pixels of this screen.
	 */
	public static float dpToPx(float dp)
	{
		return dp * getDensity();
	}

	public static float getDensity()
	{
		// Read from Resources.getSystem(), so no context is needed. With density 2.0, 16 dp gives
		// 32 px.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	/**
	 * An activity failed while setting up the app's state: the app starts again from Intro in a
	 * fresh task, which builds the state anew. Done once per process, so a failing Intro cannot
	 * loop.
	 */
	public static void report(Context context)
	{
		Log.e("CrashReporter", "Invalid application state, restarting from Intro");
		if (recovering)
			return;
		// The flag stays set for the life of the process, so later reports only log.
		recovering = true;

		Intent intent = new Intent(context, Intro.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
