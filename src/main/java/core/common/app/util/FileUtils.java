/*
 * Static file helpers: deleting a single file or a whole folder, the free external space, and a
 * file name's extension.
 */
package core.common.app.util;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * Plain file helpers.
 */
public class FileUtils
{
	/**
	 * Deletes a file; true if it was deleted.
	 */
	public static boolean removeFile(String path)
	{
		return new File(path).delete();
	}

	/**
	 * Bytes the app can still write to the external storage.
	 */
	public static long getFreeSpace()
	{
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static void deleteRecursively(String path)
	{
		deleteRecursively(new File(path));
	}

	/**
	 * The extension of a file name in lower case, without the dot ("" if none).
	 */
	public static String extension(String fileName)
	{
		int dot = fileName.lastIndexOf('.');
		if (dot < 0)
			return "";
		// Locale.ROOT keeps a locale's case rules, such as Turkish dotted i, from changing the
		// result; "Clip.AVI" gives "avi".
		return fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static void deleteRecursively(File file)
	{
		// listFiles is null for a plain file or an unreadable folder, so those go straight to
		// delete. Children are deleted first because a folder must be empty to be deleted; failed
		// deletes are ignored.
		File[] children = file.listFiles();
		if (children != null)
		{
			for (File child : children)
				deleteRecursively(child);
		}
		file.delete();
	}
}
