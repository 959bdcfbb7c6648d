/*
 * Static helpers: the name part of a path, a filtered bitmap scale, and decoding a drawable
 * through the application context from DSApplication.
 */
package core.common.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanvolio.standalone.utils.DSApplication;

/**
 * Bitmap and file name helpers.
 */
public class BitmapUtils
{
	/**
	 * The last part of a path, e.g. "ch1_20240501101500.avi".
	 */
	public static String getFileName(String path)
	{
		// Without a '/', lastIndexOf gives -1, so the whole path is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The bitmap scaled to width x height with filtering. flags (e.g. 17923) only ask for the
	 * filtered scale.
	 */
	public static Bitmap scale(Bitmap bitmap, int width, int height, int flags)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Decodes a drawable of the app's resources (may run off the main thread).
	 */
	public static Bitmap loadBitmap(int drawableResId)
	{
		return BitmapFactory.decodeResource(DSApplication.getAppContext().getResources(), drawableResId);
	}
}
