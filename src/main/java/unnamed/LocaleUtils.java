package unnamed;

import android.content.Context;

import java.util.Locale;

/** The saved app locale under the name some callers use; LocaleHelper keeps it. */
public class LocaleUtils {
	public static Locale getLocale(Context context, Locale defaultLocale) { return LocaleHelper.getLocale(context, defaultLocale); }
}
