package unnamed;

import android.util.Log;

import java.util.Locale;

/**
 * printf-style logging to logcat. A message without arguments is logged as it is.
 */
public class LogUtil {

	public static void log(int priority, String tag, String fmt, Object... args) {
		String msg = (args == null || args.length == 0) ? fmt : String.format(Locale.ENGLISH, fmt, args);
		Log.println(priority, tag, String.valueOf(msg));
	}

	public static void d(String tag, String fmt, Object... args) { log(Log.DEBUG, tag, fmt, args); }

	public static void debug(String tag, String fmt, Object... args) { log(Log.DEBUG, tag, fmt, args); }

	public static void i(String tag, String fmt, Object... args) { log(Log.INFO, tag, fmt, args); }

	public static void info(String tag, String fmt, Object... args) { log(Log.INFO, tag, fmt, args); }

	public static void log(String tag, String fmt, Object... args) { log(Log.INFO, tag, fmt, args); }

	public static void w(String tag, String fmt, Object... args) { log(Log.WARN, tag, fmt, args); }

	public static void warn(String tag, String fmt, Object... args) { log(Log.WARN, tag, fmt, args); }

	public static void e(String tag, String fmt, Object... args) { log(Log.ERROR, tag, fmt, args); }

	public static void error(String tag, String fmt, Object... args) { log(Log.ERROR, tag, fmt, args); }
}
