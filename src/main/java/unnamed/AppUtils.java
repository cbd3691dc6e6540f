/*
 * Small static helpers for building file paths and for opening a media file in another app through
 * an ACTION_VIEW intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class AppUtils {
    public static String joinPath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    /**
     * Shows the file in a viewer app, as a video or an image by its extension. Nothing happens
     * when no app can show it.
     */
    public static void openFile(Context context, String path) {
        File file = new File(path);
        Uri uri = FileUtils.uriFor(context, file);
        String type = FileUtils.hasExtension(path, "mov", "mp4", "avi", "3gp") ? "video/*" : "image/*";
        // NEW_TASK lets a non-activity context start the viewer, and the read grant lets the
        // viewer open the content URI.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Any failure, such as no app matching the type, is only logged.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.w("AppUtils", "open %s: %s", path, e);
        }
    }
}
