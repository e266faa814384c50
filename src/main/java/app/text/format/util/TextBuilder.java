package app.text.format.util;

import android.content.Context;
import android.preference.Preference;

/**
 * Small text helpers used to build the device information screen.
 */
public final class TextBuilder
{
	/**
	 * A preference showing only the given title.
	 */
	public static Preference createPreference ( Context context, String title )
	{
		Preference preference = new Preference( context );
		preference.setTitle( title );
		return preference;
	}

	/**
	 * Starts the builder that appendWithSeparator extends.
	 */
	public static StringBuilder newBuilder ( String text )
	{
		return new StringBuilder( text );
	}

	/**
	 * Appends the separator, then the text, and returns the whole string.
	 */
	public static String appendWithSeparator ( StringBuilder builder, String separator, String text )
	{
		// The builder keeps what is appended, so calls accumulate: "a", then ", " and "b", gives
		// "a, b".
		return builder.append( separator ).append( text ).toString();
	}
}
