package unnamed;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/** Adds a saved photo or recording to the media store (the Android 10+ path). */
public class MediaScanner {
    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }
}
