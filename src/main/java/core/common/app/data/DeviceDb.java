/*
 * Wraps one app-wide SQLiteOpenHelper behind static methods. open() creates the singleton, and
 * every other call reaches the database through db(), which dereferences that instance. save()
 * assigns index and position itself, then updates the row or else inserts it, and loadAll() reads
 * the rows back in position order. loadFrom() reads a different database file with its own column
 * names. Thumbnails are PNG blobs keyed by path, replaced on each save.
 */
package core.common.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import core.common.app.model.Device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's database: the saved devices (table devices) and the thumbnails of the captured and
 * recorded files (table thumbnails, PNG by the file's path in the app storage, e.g.
 * images/2024-05-01/ch1_20240501101500.jpg). open() must have run before the other calls.
 */
public class DeviceDb extends SQLiteOpenHelper
{
	private static final String DB_NAME = "devices.db";
	private static final int DB_VERSION = 1;

	private static DeviceDb instance = null;

	private DeviceDb(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Booleans are stored as 0/1 integers and channel_sort as comma-separated integers. Every
		// column has a default, so an insert that leaves some out still fills the row.
		db.execSQL("CREATE TABLE devices ("
			+ "id INTEGER PRIMARY KEY,"
			+ "position INTEGER NOT NULL DEFAULT 0,"
			+ "name TEXT NOT NULL DEFAULT '',"
			+ "address TEXT NOT NULL DEFAULT '',"
			+ "port INTEGER NOT NULL DEFAULT 0,"
			+ "use_magic_ip INTEGER NOT NULL DEFAULT 0,"
			+ "event_record_only INTEGER NOT NULL DEFAULT 0,"
			+ "enhanced_search INTEGER NOT NULL DEFAULT 0,"
			+ "highres_channel INTEGER NOT NULL DEFAULT 0,"
			+ "auto_login INTEGER NOT NULL DEFAULT 0,"
			+ "encrypted INTEGER NOT NULL DEFAULT 0,"
			+ "user_id TEXT NOT NULL DEFAULT '',"
			+ "password TEXT NOT NULL DEFAULT '',"
			+ "channel_sort TEXT NOT NULL DEFAULT '')");
		// path is the primary key, so saveThumbnail's REPLACE keeps one image per file.
		db.execSQL("CREATE TABLE thumbnails (path TEXT PRIMARY KEY, image BLOB)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/**
	 * Opens (and on the first run creates) the database.
	 */
	public static synchronized DeviceDb open(Context context)
	{
		if (instance == null)
			instance = new DeviceDb(context.getApplicationContext());
		return instance;
	}

	private static SQLiteDatabase db()
	{
		return instance.getWritableDatabase();
	}

	/**
	 * The saved devices in list order.
	 */
	public static List<Device> loadAll()
	{
		List<Device> list = new ArrayList<>();
		// Equal positions are ordered by id.
		try (Cursor c = db().query("devices", null, null, null, null, null, "position, id"))
		{
			while (c.moveToNext())
				list.add(readDevice(c));
		}
		return list;
	}

	/**
	 * Saves the device under its index. A new device (index 0) gets the next index, and the last
	 * place in the list if it has none. Without auto login no login is kept; a login cleared in
	 * memory (null) leaves the stored one as it is.
	 */
	public static boolean save(Device device)
	{
		SQLiteDatabase db = db();
		// Index 0 means unsaved. The object itself receives the new index, so a second save
		// updates the same row.
		if (device.index == 0)
			device.index = nextIndex();
		// A device without a place goes to the end; e.g. saved positions 1 to 3 give 4.
		if (device.position == 0)
			device.position = nextPosition();

		ContentValues values = new ContentValues();
		values.put("position", device.position);
		values.put("name", device.name == null ? "" : device.name);
		values.put("address", device.address == null ? "" : device.address);
		values.put("port", device.port);
		values.put("use_magic_ip", device.useMagicIp ? 1 : 0);
		values.put("event_record_only", device.eventRecordOnly ? 1 : 0);
		values.put("enhanced_search", device.enhancedSearch ? 1 : 0);
		values.put("highres_channel", device.highresChannel ? 1 : 0);
		values.put("auto_login", device.autoLogin ? 1 : 0);
		values.put("encrypted", device.encrypted ? 1 : 0);
		// Without auto login the stored login is blanked, even if the object still holds one.
		if (!device.autoLogin)
		{
			values.put("user_id", "");
			values.put("password", "");
		}
		else
		{
			// A null field is left out of values, so an update keeps the column's current value
			// and an insert gets the default ''.
			if (device.userId != null)
				values.put("user_id", device.userId);
			if (device.password != null)
				values.put("password", device.password);
		}
		// E.g. {2, 0, 1} is stored as "2,0,1".
		values.put("channel_sort", joinSort(device.channelSort));

		try
		{
			String[] args = { String.valueOf(device.index) };
			// Update first; if no row has this id, the device is new and is inserted with its id
			// set explicitly.
			if (db.update("devices", values, "id = ?", args) > 0)
				return true;
			values.put("id", device.index);
			return db.insert("devices", null, values) != -1;
		}
		catch (SQLiteException e)
		{
			Log.e("DeviceDb", "Failed to save device", e);
			return false;
		}
	}

	/**
	 * The index a new device gets: one above the highest saved one.
	 */
	public static int nextIndex()
	{
		// IFNULL covers an empty table, which gives 1.
		try (Cursor c = db().rawQuery("SELECT IFNULL(MAX(id), 0) + 1 FROM devices", null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	public static void removeDevice(Device device)
	{
		// The other devices keep their positions, so the sequence may have a gap.
		db().delete("devices", "id = ?", new String[] { String.valueOf(device.index) });
	}

	/**
	 * Removes every saved device.
	 */
	public static void clearAll()
	{
		db().delete("devices", null, null);
	}

	/**
	 * Reads the devices of another app's database file (the legacy data.db3). Its layout, as read
	 * here: a table "devices" with the columns name, address, port, id (login ID) and password;
	 * a missing column reads as empty. The devices come back unsaved (index 0), in the table's
	 * order, with auto login when a login ID is present. Null if the file cannot be read.
	 */
	public static List<Device> loadFrom(String dbPath)
	{
		SQLiteDatabase legacy;
		try
		{
			// Opened read-only, so the other app's file is never changed.
			legacy = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
		}
		catch (SQLiteException e)
		{
			Log.e("DeviceDb", "Failed to open " + dbPath, e);
			return null;
		}

		List<Device> list = new ArrayList<>();
		// A missing devices table makes the query throw, and that is reported as null, like an
		// unreadable file.
		try (Cursor c = legacy.query("devices", null, null, null, null, null, null))
		{
			while (c.moveToNext())
			{
				Device d = new Device();
				d.name = getString(c, "name");
				d.address = getString(c, "address");
				// The port reads as 0 when the column is missing.
				d.port = c.getColumnIndex("port") < 0 ? 0 : c.getInt(c.getColumnIndex("port"));
				// In the legacy table, id holds the login ID, not a row key.
				d.userId = getString(c, "id");
				d.password = getString(c, "password");
				// getString returns "" rather than null, so this test needs no null check.
				d.autoLogin = !d.userId.isEmpty();
				list.add(d);
			}
		}
		catch (SQLiteException e)
		{
			Log.e("DeviceDb", "No device table in " + dbPath, e);
			list = null;
		}
		finally
		{
			// Closed on every path, including when the table is missing.
			legacy.close();
		}
		return list;
	}

	/**
	 * Keeps the thumbnail of a file of the app storage (path relative to it).
	 */
	public static void saveThumbnail(String path, Bitmap bitmap)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, and Bitmap.compress ignores the quality argument for it.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

		ContentValues values = new ContentValues();
		values.put("path", path);
		values.put("image", out.toByteArray());
		db().insertWithOnConflict("thumbnails", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * The thumbnail kept for a file, or null.
	 */
	public static Bitmap getThumbnail(String path)
	{
		try (Cursor c = db().query("thumbnails", new String[] { "image" }, "path = ?",
				new String[] { path }, null, null, null))
		{
			if (!c.moveToFirst())
				return null;
			byte[] data = c.getBlob(0);
			// decodeByteArray returns null for data it cannot decode.
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		}
	}

	/**
	 * Forgets a deleted file: drops its thumbnail.
	 */
	public static void deleteThumbnail(String path)
	{
		db().delete("thumbnails", "path = ?", new String[] { path });
	}

	private static int nextPosition()
	{
		try (Cursor c = db().rawQuery("SELECT IFNULL(MAX(position), 0) + 1 FROM devices", null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	private static Device readDevice(Cursor c)
	{
		Device d = new Device();
		// getColumnIndexOrThrow: this app's own table must have these columns, unlike the lenient
		// lookup in getString.
		d.index = c.getInt(c.getColumnIndexOrThrow("id"));
		d.position = c.getInt(c.getColumnIndexOrThrow("position"));
		d.name = getString(c, "name");
		d.address = getString(c, "address");
		d.port = c.getInt(c.getColumnIndexOrThrow("port"));
		d.useMagicIp = c.getInt(c.getColumnIndexOrThrow("use_magic_ip")) != 0;
		d.eventRecordOnly = c.getInt(c.getColumnIndexOrThrow("event_record_only")) != 0;
		d.enhancedSearch = c.getInt(c.getColumnIndexOrThrow("enhanced_search")) != 0;
		d.highresChannel = c.getInt(c.getColumnIndexOrThrow("highres_channel")) != 0;
		d.autoLogin = c.getInt(c.getColumnIndexOrThrow("auto_login")) != 0;
		d.encrypted = c.getInt(c.getColumnIndexOrThrow("encrypted")) != 0;
		d.userId = getString(c, "user_id");
		d.password = getString(c, "password");

		String sort = getString(c, "channel_sort");
		if (!sort.isEmpty())
		{
			// Stored entries beyond channelSort's length are dropped, and slots with no stored
			// value keep what the new Device holds.
			String[] parts = sort.split(",");
			for (int i = 0; i < parts.length && i < d.channelSort.length; i++)
				d.channelSort[i] = Integer.parseInt(parts[i]);
		}
		return d;
	}

	/** A text column, "" when the column is missing or NULL. */
	private static String getString(Cursor c, String column)
	{
		int i = c.getColumnIndex(column);
		// Covers both a column that is missing, as in legacy files, and a SQL NULL.
		if (i < 0 || c.isNull(i))
			return "";
		return c.getString(i);
	}

	private static String joinSort(int[] sort)
	{
		StringBuilder sb = new StringBuilder();
		// An empty array gives "", which readDevice treats as no stored order.
		for (int i = 0; i < sort.length; i++)
		{
			if (i > 0)
				sb.append(',');
			sb.append(sort[i]);
		}
		return sb.toString();
	}
}
