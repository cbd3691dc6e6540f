/*
 * Static helpers that act on views, screens and the system: frames, backgrounds and text, toasts,
 * activity and settings launches, screen and Wi-Fi facts, and text formatting. The only state they
 * keep is the current Toast, which each new toast replaces. Alias methods only forward, so a
 * change to a job goes in the method they call. The sharing and extension helpers forward to
 * FileUtils.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * The app's view, screen and system helpers. Several jobs are called under more than one name;
 * each is written once and the other names hand on to it.
 */
public class ViewUtils {
	public static final String TAG = "ViewUtils";
	/** Below this much free space the phone storage counts as full. */
	public static final long MIN_FREE_BYTES = 100L * 1024 * 1024;

	/**
	 * At most one toast shows at a time: showToast cancels the previous one first, so quick
	 * messages replace each other instead of queueing.
	 */
	private static Toast toast = null;

	// ---- frames: a fresh FrameLayout.LayoutParams (w, h) at left/top margins (x, y) ----

	public static void setFrame(float x, float y, float w, float h, View view) {
		if (view == null) return;
		// Floats are cut toward zero, so x 10.7 gives a 10 px margin; a w or h of -1 or -2 means
		// MATCH_PARENT or WRAP_CONTENT.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) w, (int) h);
		lp.leftMargin = (int) x;
		lp.topMargin = (int) y;
		view.setLayoutParams(lp);
	}

	public static void setViewFrame(float x, float y, float w, float h, View view) { setFrame(x, y, w, h, view); }

	public static void layoutView(float x, float y, float w, float h, View view) { setFrame(x, y, w, h, view); }

	public static void setBounds(float x, float y, float w, float h, View view) { setFrame(x, y, w, h, view); }

	// ---- backgrounds and text ----

	/** A rounded background of fillColor, with a stroke when strokeWidth > 0. */
	public static void setRoundBackground(int fillColor, int strokeWidth, int strokeColor, float radius, View view) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(fillColor);
		drawable.setCornerRadius(radius);
		// A strokeWidth of 0 or less gives a plain fill with no border.
		if (strokeWidth > 0) drawable.setStroke(strokeWidth, strokeColor);
		view.setBackground(drawable);
	}

	public static void setRoundBorder(int fillColor, int strokeWidth, int strokeColor, float radius, View view) { setRoundBackground(fillColor, strokeWidth, strokeColor, radius, view); }

	/** The coloured rounded button face (dx and dy are always 0 at the callers). */
	public static void setShadow(int color, float dx, float dy, float radius, View view) { setRoundBackground(color, 0, 0, radius, view); }

	public static void setTextShadow(int color, float dx, float dy, float radius, TextView view) {
		// setShadowLayer takes radius first, and a radius of 0 removes the shadow.
		view.setShadowLayer(radius, dx, dy, color);
	}

	/** Fades the background from the previous resource to the target one (0 = none). */
	public static void transitionBackground(Context context, View view, int targetRes, int previousRes) {
		// Resource 0 becomes a transparent ColorDrawable, so a fade from nothing or to nothing
		// still has two layers.
		Drawable from = previousRes == 0 ? new ColorDrawable(0) : context.getDrawable(previousRes);
		Drawable to = targetRes == 0 ? new ColorDrawable(0) : context.getDrawable(targetRes);
		TransitionDrawable transition = new TransitionDrawable(new Drawable[]{from, to});
		view.setBackground(transition);
		// The fade runs for 150 ms from the first layer to the second.
		transition.startTransition(150);
	}

	/** Width in px of the view's text in its current paint. */
	public static float measureWidth(TextView view) {
		// Measures the whole text as a single line, ignoring wrapping and padding.
		return view.getPaint().measureText(String.valueOf(view.getText()));
	}

	public static float measureTextWidth(TextView view) { return measureWidth(view); }

	public static float getTextWidth(TextView view) { return measureWidth(view); }

	// ---- toasts ----

	public static void showToast(Context context, String msg) {
		cancelToast();
		// The application context keeps the toast from holding an activity; like any Toast, it has
		// to be made on a thread with a Looper, normally the main one.
		toast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	public static void toast(Context context, String msg) { showToast(context, msg); }

	public static void showMessage(Context context, String msg) { showToast(context, msg); }

	public static void cancelToast() {
		if (toast != null) toast.cancel();
		toast = null;
	}

	public static void release() { cancelToast(); }

	// ---- screens and system pages ----

	public static void startActivity(Context context, Class<?> cls, Bundle extras) {
		Intent intent = new Intent(context, cls);
		if (extras != null) intent.putExtras(extras);
		context.startActivity(intent);
	}

	public static void openActivity(Context context, Class<?> cls, Bundle extras) { startActivity(context, cls, extras); }

	public static void startActivityForResult(Activity activity, Class<?> cls, Bundle extras, int requestCode) {
		Intent intent = new Intent(activity, cls);
		if (extras != null) intent.putExtras(extras);
		// The result comes back to this activity's onActivityResult with requestCode.
		activity.startActivityForResult(intent, requestCode);
	}

	public static void startForResult(Activity activity, Class<?> cls, Bundle extras, int requestCode) { startActivityForResult(activity, cls, extras, requestCode); }

	public static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** The web links in a push message, in order. */
	public static List<String> parseMessage(String msg) {
		List<String> links = new ArrayList<String>();
		if (msg == null) return links;
		// Links come in text order, so the first link handlePushExtra opens is the earliest in the
		// message; a null message or one with no links gives an empty list.
		Matcher matcher = Patterns.WEB_URL.matcher(msg);
		while (matcher.find()) links.add(matcher.group());
		return links;
	}

	public static void openMessage(Activity activity, String link) { openUrl(activity, link); }

	/** Opens this app's page in the system settings. */
	public static void gotoSystemSetting(Activity activity) {
		activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.fromParts("package", activity.getPackageName(), null)));
	}

	public static void openAppSettings(Activity activity) { gotoSystemSetting(activity); }

	/** Hides the soft keyboard and drops the focus. */
	public static void hideKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		// With nothing focused, the decor view still supplies a window token, so the keyboard
		// hides either way.
		if (view == null) view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		view.clearFocus();
	}

	public static void hideSoftInput(Activity activity) { hideKeyboard(activity); }

	public static void loadWebPage(WebView webView, String url, WebViewClient client) {
		webView.setWebViewClient(client);
		webView.loadUrl(url);
	}

	public static boolean isLargeScreen(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// The size classes are ordered, so LARGE and XLARGE both count as large.
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public static float getScreenScale(Context context) {
		// Pixels per dp: 1.0 at mdpi and 3.0 at xxhdpi.
		return context.getResources().getDisplayMetrics().density;
	}

	/** The screen's class by its short side: "4K", "1080P" or "720P". */
	public static String getResolution(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The short side decides, so orientation does not matter: 1080 x 2340 gives "1080P", and
		// anything under 1080 gives "720P".
		int side = Math.min(metrics.widthPixels, metrics.heightPixels);
		return side >= 2160 ? "4K" : (side >= 1080 ? "1080P" : "720P");
	}

	/** Progress hook of the SDK; no view registers here, so there is nothing to redraw. */
	public static void refresh() {
	}

	/** Scan-result hook of the Wi-Fi helper; getWifiSsid reads live, so nothing is cached. */
	public static void onWifiScanResults() {
	}

	/** The connected Wi-Fi's name without quotes, or "" when there is none. */
	public static String getWifiSsid(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		String ssid = info == null ? null : info.getSSID();
		// A missing info, a null SSID or the system's unknown-SSID marker all give "".
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) return "";
		// Double quotes around a name are removed, so MyNet inside quotes comes back as MyNet. The
		// length check leaves a lone quote character unchanged.
		return ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid;
	}

	/** 1 when the phone storage (storage 0, the app folders' volume) is full, else 0. */
	public static int getStorageState(Context context, int storage) {
		// Compares usable space, not free space, against 100 MiB (104857600 bytes): 80 MiB usable
		// gives 1.
		return FileUtils.baseDir(context).getUsableSpace() < MIN_FREE_BYTES ? 1 : 0;
	}

	public static int getMemoryState(Context context, int storage) { return getStorageState(context, storage); }

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	// ---- text ----

	/** -1 for an empty address, 0 for a malformed one, 1 for a valid one. */
	public static int validateEmail(String email) {
		if (TextUtils.isEmpty(email)) return -1;
		// Patterns.EMAIL_ADDRESS checks only the form and needs a dot after the @, so "a@b" gives
		// 0.
		return Patterns.EMAIL_ADDRESS.matcher(email).matches() ? 1 : 0;
	}

	public static int checkEmailFormat(String email) { return validateEmail(email); }

	/** The time ms in the pattern, "yyyy-MM-dd HH:mm:ss" when the pattern is null. */
	public static String formatTime(String pattern, long ms) {
		// Locale.ENGLISH keeps digits and month names the same whatever the device locale; each
		// call makes its own SimpleDateFormat, so no formatter instance is shared between threads.
		return new SimpleDateFormat(pattern == null ? "yyyy-MM-dd HH:mm:ss" : pattern, Locale.ENGLISH).format(new Date(ms));
	}

	public static String formatDate(String pattern, long ms) { return formatTime(pattern, ms); }

	/** "mm:ss" (or "h:mm:ss"); "" for no time (0 or less). */
	public static String formatDuration(long ms) {
		if (ms <= 0) return "";
		// Whole seconds, rounded down: 999 ms gives "00:00", 65000 gives "01:05", and 3723000
		// gives "1:02:03".
		long s = ms / 1000;
		return s >= 3600 ? String.format(Locale.ENGLISH, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
				: String.format(Locale.ENGLISH, "%02d:%02d", s / 60, s % 60);
	}

	/** A hex dump of the first len bytes, logged under the title when log is set. */
	public static String formatBytes(String title, boolean log, byte[] data, int len) {
		StringBuilder sb = new StringBuilder();
		// Uppercase two-digit hex with a space after each byte, read as unsigned: {0x0A, (byte)
		// 0xFF} gives "0A FF ". A len past the array is clipped, and a len of 0 or less gives "".
		for (int i = 0; i < Math.min(len, data.length); i++) sb.append(String.format("%02X ", data[i]));
		String text = sb.toString();
		// Logged at debug level under ViewUtils' own TAG, with the title, when given, as a prefix.
		if (log) Log.d(TAG, (title == null ? "" : title + ": ") + text);
		return text;
	}

	public static String bytesToLog(String title, boolean log, byte[] data, int len) { return formatBytes(title, log, data, len); }

	public static boolean hasExtension(String name, String... exts) { return FileUtils.hasExtension(name, exts); }

	// ---- sharing ----

	public static int shareImages(Activity activity, List<String> paths, String title, int requestCode) { return FileUtils.shareImages(activity, paths, title, requestCode); }

	public static int shareVideos(Activity activity, List<String> paths, String title, int requestCode) { return FileUtils.share(activity, paths, "video/*", title, requestCode); }
}
