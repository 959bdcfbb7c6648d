/*
 * Static activity helpers that wrap AndroidX permission checks and requests, set the status bar's
 * colour and icon tone, and ask the media store to rescan a file. checkPermission condenses the
 * grant and rationale queries into a 0/1/2 code. requestPermission always uses REQUEST_CODE, so
 * the result reaches onRequestPermissionsResult with that code. notifyFileSaved picks how to ask
 * for the scan by the URI's scheme.
 */
package core.common.app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

/**
 * Runtime permissions, the status bar look, and telling the media store about saved files.
 */
public class PermissionHelper
{
	/** Request code of every permission request; the activities handle results only for it. */
	public static final int REQUEST_CODE = 214;

	/**
	 * 0 = granted, 1 = denied and a rationale should be shown, 2 = not granted otherwise (never
	 * asked, or denied for good).
	 */
	public static int checkPermission(Activity activity, String permission)
	{
		if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
			return 0;
		// shouldShowRequestPermissionRationale is false both before the first request and after
		// "don't ask again", which is why those two cases share code 2.
		if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission))
			return 1;
		return 2;
	}

	public static void requestPermission(Activity activity, String permission)
	{
		ActivityCompat.requestPermissions(activity, new String[] { permission }, REQUEST_CODE);
	}

	/**
	 * Colours the status bar with a colour resource.
	 */
	public static void setStatusBar(Activity activity, int colorRes)
	{
		Window window = activity.getWindow();
		// The translucent flag is cleared and system bar drawing turned on because
		// setStatusBarColor has no effect otherwise.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(activity, colorRes));
	}

	/**
	 * Colours the status bar and picks its icons: light icons for a dark bar, dark icons otherwise.
	 */
	public static void setStatusBarStyle(Activity activity, int colorRes, boolean lightIcons)
	{
		setStatusBar(activity, colorRes);
		// The flag is inverted on purpose: light icons belong on a dark bar, which is the
		// non-light status bar style.
		setLightStatusBar(activity, !lightIcons);
	}

	/**
	 * A light status bar has dark icons (Android 6 and up).
	 */
	@SuppressWarnings("deprecation")
	public static void setLightStatusBar(Activity activity, boolean light)
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
			return;
		View decor = activity.getWindow().getDecorView();
		int flags = decor.getSystemUiVisibility();
		// Only the light-status-bar bit changes; any other system UI flags already set are kept.
		if (light)
			flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		else
			flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		decor.setSystemUiVisibility(flags);
	}

	/**
	 * Has the media store look at a file that was written or deleted, so galleries show it as it is.
	 */
	@SuppressWarnings("deprecation")
	public static void notifyFileSaved(Context context, DocumentFile file)
	{
		Uri uri = file.getUri();
		// A file URI has a path the scanner can read directly; a content URI from DocumentFile is
		// sent as a scan broadcast instead.
		if ("file".equals(uri.getScheme()))
			MediaScannerConnection.scanFile(context, new String[] { uri.getPath() }, null, null);
		else
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
	}

	public static void deleteDocument(Context context, DocumentFile file)
	{
		file.delete();
	}
}
