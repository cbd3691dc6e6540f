package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The app's folders ("MDrone PIC", "MDrone REC", "MDrone SD" under the app's external files
 * folder), file handling and sharing. Names that other classes also carry hand on to ViewUtils.
 */
public class FileUtils {
	/** Authority of the FileProvider in AndroidManifest.xml (res/xml/file_paths.xml). */
	public static final String PROVIDER_SUFFIX = ".fileprovider";

	static File baseDir(Context context) {
		File dir = context.getExternalFilesDir(null);
		return dir != null ? dir : context.getFilesDir();
	}

	// ---- folders: one folder per name, created on demand ----

	public static String getFolderPath(Context context, String name) {
		File dir = new File(baseDir(context), name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getAppDir(Context context, String name) { return getFolderPath(context, name); }

	public static boolean makeDirs(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	public static boolean ensureDir(String path) { return makeDirs(path); }

	// ---- files ----

	public static boolean exists(String path) {
		return path != null && new File(path).exists();
	}

	public static long getFileSize(String path) {
		return new File(path).length();
	}

	public static boolean deleteFile(String path) {
		return new File(path).delete();
	}

	/** Deletes the file and tells the media store that it is gone. */
	public static boolean deleteMedia(Context context, String path) {
		boolean deleted = deleteFile(path);
		MediaScanner.scanFile(context, new File(path));
		return deleted;
	}

	public static boolean delete(Context context, String path) { return deleteMedia(context, path); }

	/** Writes the bitmap as a JPEG (the ".pic" thumbnails are JPEG data). */
	public static boolean saveBitmap(Bitmap bitmap, String path) {
		try (OutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			return false;
		}
	}

	/** True when the name ends in "." plus one of the extensions, in any case. */
	public static boolean hasExtension(String name, String... exts) {
		if (name == null) return false;
		String lower = name.toLowerCase(Locale.ENGLISH);
		for (String ext : exts) {
			if (lower.endsWith("." + ext.toLowerCase(Locale.ENGLISH))) return true;
		}
		return false;
	}

	/** "512B", "1.50KB", "2.00MB", ... */
	public static String formatFileSize(long bytes) {
		if (bytes < 1024) return bytes + "B";
		String[] units = {"KB", "MB", "GB", "TB"};
		double value = bytes / 1024.0;
		int i = 0;
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return String.format(Locale.ENGLISH, "%.2f%s", value, units[i]);
	}

	public static String formatByteCount(int bytes) { return formatFileSize(bytes); }

	public static String formatTime(String pattern, long ms) { return ViewUtils.formatTime(pattern, ms); }

	// ---- sharing: a chooser with content URIs (file URIs before API 24) ----

	public static Uri uriFor(Context context, File file) {
		return Build.VERSION.SDK_INT >= 24
				? FileProvider.getUriForFile(context, context.getPackageName() + PROVIDER_SUFFIX, file)
				: Uri.fromFile(file);
	}

	/** 0 once the chooser is started, -1 without files, -2 when it cannot be started. */
	public static int share(Activity activity, List<String> paths, String type, String title, int requestCode) {
		if (paths == null || paths.isEmpty()) return -1;
		try {
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (String path : paths) {
				uris.add(uriFor(activity, new File(path)));
			}
			Intent intent = new Intent(uris.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType(type);
			if (uris.size() == 1) {
				intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
			} else {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			}
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivityForResult(Intent.createChooser(intent, title), requestCode);
			return 0;
		} catch (Exception e) {
			return -2;
		}
	}

	public static int shareImages(Activity activity, List<String> paths, String title, int requestCode) { return share(activity, paths, "image/*", title, requestCode); }

	public static int shareVideo(Activity activity, String path, String title) { return share(activity, Collections.singletonList(path), "video/*", title, -1); }

	// ---- names that ViewUtils keeps ----

	public static void showToast(Context context, String msg) { ViewUtils.showToast(context, msg); }

	public static void release() { ViewUtils.release(); }

	public static void layoutView(float x, float y, float w, float h, View view) { ViewUtils.setFrame(x, y, w, h, view); }

	public static void setRoundedBackground(int fillColor, int strokeWidth, int strokeColor, float radius, View view) { ViewUtils.setRoundBackground(fillColor, strokeWidth, strokeColor, radius, view); }
}
