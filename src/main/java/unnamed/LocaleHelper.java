package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * The one saved app locale. LocaleUtils and LocaleStore read it under their own names.
 */
public class LocaleHelper {
	public static final String LOCALE_KEY = "eAppLocaleKey";

	public static void saveLocale(Context context, Locale locale) {
		PrefsStore.put(context, LOCALE_KEY, locale.toLanguageTag());
	}

	/** The saved locale, or defaultLocale when none is saved. */
	public static Locale getLocale(Context context, Locale defaultLocale) {
		Object tag = PrefsStore.get(context, LOCALE_KEY, null);
		return tag instanceof String ? Locale.forLanguageTag((String) tag) : defaultLocale;
	}

	/**
	 * Puts the saved locale into the context's own Resources, so getString answers in that
	 * language at once, and returns the context (for attachBaseContext).
	 */
	@SuppressWarnings("deprecation")
	public static Context applyLocale(Context context) {
		Locale locale = getLocale(context, null);
		if (locale != null) {
			Resources res = context.getResources();
			Configuration config = new Configuration(res.getConfiguration());
			config.setLocale(locale);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
		return context;
	}
}
