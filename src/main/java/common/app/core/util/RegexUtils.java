/*
 * Compiles the pattern on every call and returns the groups of the first match only.
 */
package common.app.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular expression helper.
 */
public class RegexUtils
{
	/**
	 * Finds regex in input. Returns the captured groups (index 0 = the first group), or null if
	 * there is no match.
	 *
	 * @param ignoreCase match letters in either case
	 */
	public static String[] match(String regex, String input, boolean ignoreCase)
	{
		Pattern pattern = Pattern.compile(regex, ignoreCase ? Pattern.CASE_INSENSITIVE : 0);
		Matcher matcher = pattern.matcher(input);
		// find() searches anywhere in input, so the pattern need not cover the whole string.
		if (!matcher.find())
			return null;

		// A pattern without groups yields an empty array, not null, so null means only "no match";
		// a group that took no part in the match is null.
		String[] groups = new String[matcher.groupCount()];
		for (int i = 0; i < groups.length; i++)
			groups[i] = matcher.group(i + 1);
		return groups;
	}
}
