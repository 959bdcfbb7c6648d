/*
 * Resolves the storage base once at construction; every later read and write goes through it as
 * DocumentFile. Plain folders and document trees are handled alike, except where a file: Uri needs
 * java.io streams or plain file creation. A new grant in handleSafResult replaces the base, so the
 * same object keeps working. findFile and createDocument walk relative paths from the app folder,
 * while listFolder looks beside it in the base.
 */
package com.lanvolio.standalone.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import core.common.app.data.PrefsHelper;
import core.common.app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's files (captures, recordings under images/&lt;yyyy-MM-dd&gt;/, the export file), kept in
 * one folder, APP_FOLDER, of a storage base:
 * <ul>
 * <li>below Android 10 the external storage (with the storage permission);</li>
 * <li>from Android 10 the folder tree the user grants through the system picker (request 54959),
 * kept with a persistable permission and its Uri in the preferences. A grant given as a file: Uri
 * (a folder of this machine, as on a host without documents provider) is opened as a plain
 * folder.</li>
 * </ul>
 * The databases of the earlier apps are looked for in two folders beside the app folder.
 * Paths taken by the members are relative to the app folder, with "/" between the parts.
 */
public class StorageHelper
{
	/**
	 * Request code given to the picker; handleSafResult ignores results that carry any other code.
	 */
	public static final int REQUEST_TREE_ACCESS = 54959;

	/** The app's folder in the storage base. */
	private static final String APP_FOLDER = "HCNCCTV";
	/** Folder of the earlier app, holding its data.db3. */
	private static final String LEGACY_FOLDER = "LegacyApp";
	/** Folder of the Mr.Patrol app, holding its data.db3. */
	private static final String MR_PATROL_FOLDER = "MrPatrol";
	/** Preference holding the granted tree's Uri. */
	private static final String PREF_TREE_URI = "storageTreeUri";

	private final Context context;
	/** The storage base; null from Android 10 until a folder is granted. */
	private DocumentFile base;

	public StorageHelper(Context context)
	{
		// The application context is kept, so the helper never holds on to an activity.
		this.context = context.getApplicationContext();
		base = openBase();
	}

	/**
	 * Whether the app may use its storage: always below Android 10 (the storage permission is
	 * asked separately), from Android 10 when a granted folder is at hand.
	 */
	public boolean hasTreeAccess()
	{
		// Below Android 10 the base is external storage, which this method always counts as
		// available.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return true;
		Uri uri = getTreeUri();
		if (uri == null)
			return false;
		// A file: grant has no persisted permission; it counts for as long as the folder exists.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new File(uri.getPath()).isDirectory();
		// The stored Uri must match a persisted grant exactly and hold both read and write.
		for (UriPermission p : context.getContentResolver().getPersistedUriPermissions())
		{
			if (p.getUri().equals(uri) && p.isReadPermission() && p.isWritePermission())
				return true;
		}
		return false;
	}

	/**
	 * Opens the system folder picker; the result comes to the activity's onActivityResult.
	 */
	public void requestSafAccess(Activity activity)
	{
		activity.startActivityForResult(treeIntent(), REQUEST_TREE_ACCESS);
	}

	/**
	 * Opens the system folder picker; the result comes to the fragment's onActivityResult.
	 */
	public void requestSafAccess(Fragment fragment)
	{
		fragment.startActivityForResult(treeIntent(), REQUEST_TREE_ACCESS);
	}

	/**
	 * Takes the folder the user picked. True when a folder was granted.
	 */
	public boolean handleSafResult(Context context, int requestCode, int resultCode, Intent data)
	{
		// Results for other requests, cancelled picks and empty results are passed over with
		// false.
		if (requestCode != REQUEST_TREE_ACCESS ||
				resultCode != Activity.RESULT_OK ||
				data == null ||
				data.getData() == null)
			return false;

		Uri uri = data.getData();
		// A content Uri's grant is taken as persistable so it outlasts the app process; a file Uri
		// has no grant to take.
		if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
		{
			context.getContentResolver().takePersistableUriPermission(uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		}
		// Stored so that openBase finds the folder again in later runs.
		PrefsHelper.getPreferences(context).edit().putString(PREF_TREE_URI, uri.toString()).apply();
		base = openBase(uri);
		// True only when a base could be opened from the Uri.
		return base != null;
	}

	/**
	 * The files in the earlier app's folder, or null if there is none.
	 */
	public DocumentFile[] getLegacyDbFiles()
	{
		return listFolder(LEGACY_FOLDER);
	}

	/**
	 * The files in the Mr.Patrol app's folder, or null if there is none.
	 */
	public DocumentFile[] getMrPatrolDbFiles()
	{
		return listFolder(MR_PATROL_FOLDER);
	}

	/**
	 * Copies a document to a plain file at destPath (an absolute path).
	 */
	public boolean copyFile(Context context, DocumentFile src, String destPath)
	{
		// try-with-resources closes both streams on success and on failure; any IOException is
		// logged and gives false.
		try (InputStream in = openInput(context, src);
			 OutputStream out = new FileOutputStream(destPath))
		{
			copy(in, out);
			return true;
		}
		catch (IOException e)
		{
			Log.e("StorageHelper", "Failed to copy " + src.getUri(), e);
			return false;
		}
	}

	/**
	 * Copies a plain file into the app folder at relDest.
	 */
	public boolean copyFile(Context context, File src, String relDest)
	{
		// With no storage, or no way to make the folders, this gives false without opening src.
		DocumentFile dest = createDocument(relDest);
		if (dest == null)
			return false;
		try (InputStream in = new FileInputStream(src);
			 OutputStream out = openOutput(context, dest))
		{
			copy(in, out);
			return true;
		}
		catch (IOException e)
		{
			Log.e("StorageHelper", "Failed to copy " + src, e);
			return false;
		}
	}

	/**
	 * Saves a bitmap as JPEG in the app folder at relPath.
	 */
	public boolean saveImage(Context context, Bitmap bitmap, String relPath)
	{
		DocumentFile dest = createDocument(relPath);
		if (dest == null)
			return false;
		try (OutputStream out = openOutput(context, dest))
		{
			// JPEG at quality 90; the result is compress's own success flag.
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		catch (IOException e)
		{
			Log.e("StorageHelper", "Failed to save " + relPath, e);
			return false;
		}
	}

	/**
	 * Writes data to the file name in the app folder, replacing what it held.
	 */
	public void writeFile(Context context, byte[] data, String name)
	{
		DocumentFile dest = createDocument(name);
		// Returns without a word when no document can be made; write failures are only logged.
		if (dest == null)
			return;
		try (OutputStream out = openOutput(context, dest))
		{
			out.write(data);
		}
		catch (IOException e)
		{
			Log.e("StorageHelper", "Failed to write " + name, e);
		}
	}

	/**
	 * The file or folder at relPath in the app folder, or null if it does not exist.
	 */
	public DocumentFile findFile(String relPath)
	{
		DocumentFile file = getAppFolder(false);
		// Empty parts from leading or doubled slashes are skipped, and a missing step or app
		// folder gives null. For example, "a//b.jpg" looks up a, then b.jpg inside it.
		for (String part : relPath.split("/"))
		{
			if (file == null)
				return null;
			if (part.isEmpty())
				continue;
			file = file.findFile(part);
		}
		return file;
	}

	public void removeFile(String relPath)
	{
		DocumentFile file = findFile(relPath);
		// A path that does not exist is ignored.
		if (file != null)
			file.delete();
	}

	/**
	 * The plain file of a file: Uri, or null for any other Uri.
	 */
	public static File toFile(String fileUri)
	{
		Uri uri = Uri.parse(fileUri);
		// Only file: Uris with a path give a File.
		if (!ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getPath() == null)
			return null;
		return new File(uri.getPath());
	}

	private Intent treeIntent()
	{
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		// The persistable flag lets handleSafResult keep the grant across restarts; the prefix
		// flag extends it to the documents inside the tree.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
			| Intent.FLAG_GRANT_WRITE_URI_PERMISSION
			| Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
			| Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
		return intent;
	}

	private Uri getTreeUri()
	{
		String uri = PrefsHelper.getPreferences(context).getString(PREF_TREE_URI, null);
		return uri == null ? null : Uri.parse(uri);
	}

	private DocumentFile openBase()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			return DocumentFile.fromFile(Environment.getExternalStorageDirectory());
		Uri uri = getTreeUri();
		// From Android 10 there is no base until a Uri has been stored.
		return uri == null ? null : openBase(uri);
	}

	private DocumentFile openBase(Uri treeUri)
	{
		// A file: Uri is opened as a plain folder, because fromTreeUri expects a document tree
		// Uri.
		if (ContentResolver.SCHEME_FILE.equals(treeUri.getScheme()))
			return DocumentFile.fromFile(new File(treeUri.getPath()));
		return DocumentFile.fromTreeUri(context, treeUri);
	}

	/** The app folder, made if missing and create is set; null without storage. */
	private DocumentFile getAppFolder(boolean create)
	{
		if (base == null)
			return null;
		DocumentFile folder = base.findFile(APP_FOLDER);
		// Only writing paths ask for creation; findFile passes false, so reading never makes the
		// folder.
		if (folder == null && create)
			folder = base.createDirectory(APP_FOLDER);
		return folder;
	}

	private DocumentFile[] listFolder(String name)
	{
		if (base == null)
			return null;
		// These folders sit in the base itself, beside the app folder.
		DocumentFile folder = base.findFile(name);
		// A plain file with that name counts as no folder.
		if (folder == null || !folder.isDirectory())
			return null;
		return folder.listFiles();
	}

	/**
	 * The document at relPath in the app folder, with the folders on the way made as needed. An
	 * existing file is reused (writing replaces its content).
	 */
	private DocumentFile createDocument(String relPath)
	{
		DocumentFile dir = getAppFolder(true);
		// Every part but the last is a folder, and the last is the file name. For "a/b/c.jpg",
		// folders a and b are found or made, then c.jpg is found or made inside b.
		String[] parts = relPath.split("/");
		for (int i = 0; i < parts.length - 1 && dir != null; i++)
		{
			if (parts[i].isEmpty())
				continue;
			DocumentFile child = dir.findFile(parts[i]);
			// A failed createDirectory gives null, which ends the loop and makes the check below
			// return null.
			dir = child != null ? child : dir.createDirectory(parts[i]);
		}
		if (dir == null)
			return null;

		String name = parts[parts.length - 1];
		DocumentFile file = dir.findFile(name);
		// An existing file is returned as it is; openOutput later truncates it, through "wt" or a
		// new FileOutputStream.
		if (file != null)
			return file;

		Uri dirUri = dir.getUri();
		if (ContentResolver.SCHEME_FILE.equals(dirUri.getScheme()))
		{
			// A plain folder: make the file as named (DocumentFile.createFile would add an
			// extension of its own).
			File plain = new File(dirUri.getPath(), name);
			try
			{
				if (!plain.exists() && !plain.createNewFile())
					return null;
			}
			catch (IOException e)
			{
				Log.e("StorageHelper", "Failed to create " + plain, e);
				return null;
			}
			return DocumentFile.fromFile(plain);
		}
		// In a document tree the provider gets a MIME type from the extension; names with an
		// unknown extension get octet-stream.
		return dir.createFile(mimeType(name), name);
	}

	private static String mimeType(String name)
	{
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(FileUtils.extension(name));
		return type != null ? type : "application/octet-stream";
	}

	private static InputStream openInput(Context context, DocumentFile file) throws IOException
	{
		Uri uri = file.getUri();
		// File Uris are read straight from the path. Content Uris go through the resolver, and its
		// null result becomes an IOException, so callers only have to handle IOException.
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new FileInputStream(uri.getPath());
		InputStream in = context.getContentResolver().openInputStream(uri);
		if (in == null)
			throw new IOException("Cannot read " + uri);
		return in;
	}

	private static OutputStream openOutput(Context context, DocumentFile file) throws IOException
	{
		Uri uri = file.getUri();
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
			return new FileOutputStream(uri.getPath());
		// "wt" opens for writing and truncates, so shorter new content leaves no tail of the old.
		OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
		if (out == null)
			throw new IOException("Cannot write " + uri);
		return out;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		int n;
		// Copies until read returns -1; the caller owns both streams and closes them.
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
