/*
 * Turns text keys into strings from the app's resources for the current locale, and caches each
 * answer until reload clears the cache. init or reload must run first; before that, get returns
 * each key unchanged and caches it. needsReload compares the resources' current locale with the
 * one recorded at the last reload, so a caller can reload after a language change.
 */
package core.common.app.data;

import android.app.Application;
import android.content.res.Resources;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts of the app. Each l10n_ key is a string resource of the same name (English in values/),
 * looked up by name in the app's resource package ('-', which a resource name can't hold, as '_').
 * A key without a resource reads as itself.
 */
public class Localizer
{
	private static final String RESOURCE_PACKAGE = "com.lanvolio.hcncctv";

	private static Application application = null;
	/** Locale the texts were read for; null before the first load. */
	private static Locale loadedLocale = null;
	private static final Map<String, String> texts = new ConcurrentHashMap<>();

	public static void init(Application app)
	{
		reload(app);
	}

	/**
	 * True when the locale changed since the texts were last read.
	 */
	public static boolean needsReload()
	{
		if (application == null)
			return false;
		// loadedLocale is set whenever application is, since reload sets both together.
		return !currentLocale(application).equals(loadedLocale);
	}

	/**
	 * Drops the texts read so far; they are read again for the current locale.
	 */
	public static void reload(Application app)
	{
		application = app;
		loadedLocale = currentLocale(app);
		texts.clear();
	}

	public static String get(String key)
	{
		String text = texts.get(key);
		if (text != null)
			return text;

		text = key;
		if (application != null)
		{
			Resources res = application.getResources();
			// getIdentifier returns 0 when no string resource of that name exists. For example, a
			// key l10n_a-b is looked up as l10n_a_b.
			int id = res.getIdentifier(key.replace('-', '_'), "string", RESOURCE_PACKAGE);
			if (id != 0)
				text = res.getString(id);
		}
		// Misses are cached too, so a key without a resource costs only one lookup until the next
		// reload.
		texts.put(key, text);
		return text;
	}

	/**
	 * The text of key used as a format string, e.g. "Remove %s?" with the device name.
	 */
	public static String getFormatted(String key, Object... args)
	{
		// If the text's format specifiers don't match args, for example a %s with no argument,
		// String.format throws.
		return String.format(get(key), args);
	}

	@SuppressWarnings("deprecation")
	private static Locale currentLocale(Application app)
	{
		return app.getResources().getConfiguration().locale;
	}
}
