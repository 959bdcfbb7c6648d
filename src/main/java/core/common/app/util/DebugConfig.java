/*
 * Loads optional debug switches from a properties file in the app's external files folder into
 * public static flags. loadConfig reads the file, trims each value, and overwrites only the flags
 * whose key is present, so absent keys keep their current values. A missing or unreadable file
 * leaves every flag unchanged.
 */
package core.common.app.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Debug switches. A file debug.properties in the app's external files folder
 * (Android/data/com.lanvolio.hcncctv/files/) sets them, e.g. "enabled=true"; without it the
 * defaults stay.
 */
public class DebugConfig
{
	public static final String FILE_NAME = "debug.properties";

	/** Debug logging and debug helpers. */
	public static boolean enabled = false;
	/** Verbose logging of the player. */
	public static boolean verbose = false;
	/** Retry a refused login with the default empty login, and keep the login on disconnect. */
	public static boolean autoLogin = true;
	/** Offer "delete all devices" in the device list. */
	public static boolean deleteAllEnabled = false;

	/**
	 * Reads the debug file and applies its switches. Returns its entries, empty without the file.
	 */
	public static Map<String, String> loadConfig(Context context)
	{
		Map<String, String> configs = new HashMap<>();
		File file = new File(context.getExternalFilesDir(null), FILE_NAME);
		// isFile is also false for a folder with that name.
		if (!file.isFile())
			return configs;

		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file))
		{
			props.load(in);
		}
		catch (IOException e)
		{
			Log.e("DebugConfig", "Failed to read " + file, e);
			return configs;
		}
		for (String key : props.stringPropertyNames())
			configs.put(key, props.getProperty(key).trim());

		enabled = flag(configs, "enabled", enabled);
		verbose = flag(configs, "verbose", verbose);
		autoLogin = flag(configs, "autoLogin", autoLogin);
		deleteAllEnabled = flag(configs, "deleteAllEnabled", deleteAllEnabled);
		return configs;
	}

	private static boolean flag(Map<String, String> configs, String key, boolean current)
	{
		String value = configs.get(key);
		// parseBoolean is true only for "true" in any letter case. A value of "yes" or "1" sets
		// the flag to false, not back to its current value.
		return value == null ? current : Boolean.parseBoolean(value);
	}
}
