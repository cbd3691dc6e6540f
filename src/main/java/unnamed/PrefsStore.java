package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings in one SharedPreferences file. Values keep their type (Boolean, Integer,
 * Float, Long, String); an enum is stored by its name.
 */
public class PrefsStore {
	public static final String FILE_NAME = "mdrone_prefs";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
	}

	/** The stored value, or defaultObject when the key has none. */
	public static Object get(Context context, String key, Object defaultObject) {
		Object value = prefs(context).getAll().get(key);
		return value == null ? defaultObject : value;
	}

	public static void put(Context context, String key, Object value) {
		SharedPreferences.Editor editor = prefs(context).edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Float) {
			editor.putFloat(key, (Float) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else if (value instanceof Enum) {
			editor.putString(key, ((Enum<?>) value).name());
		} else {
			editor.putString(key, value == null ? null : value.toString());
		}
		editor.apply();
	}
}
