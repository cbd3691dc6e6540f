/*
 * Stand-in for pocketsphinx-android's Assets (CMUSphinx speech recogniser; its native library and
 * models can't be had here). It makes the folder the models would be synced to and copies nothing.
 */
package edu.cmu.pocketsphinx;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class Assets {
    private final File dir;

    public Assets(Context context) throws IOException {
        File base = context.getExternalFilesDir(null);
        if (base == null) throw new IOException("no external storage");
        dir = new File(base, "sync");
    }

    /**
     * Copies nothing, unlike pocketsphinx-android, which syncs its bundled model assets into this
     * folder.
     */
    public File syncAssets() throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        return dir;
    }
}
