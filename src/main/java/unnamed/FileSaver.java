package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Saves one download. The bytes go to path + ".part"; stop moves them to path when exactly the
 * expected count arrived, and finish drops a short one. Active from start until finish.
 */
public class FileSaver {
    private String path = null;
    private long expected = 0;
    private long written = 0;
    private OutputStream out = null;
    private boolean active = false;

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void start(String path, int expectedSize) {
        stop();
        this.path = path;
        expected = expectedSize;
        written = 0;
        active = true;
        try {
            out = new FileOutputStream(path + ".part");
        } catch (IOException e) {
            LogUtil.e("FileSaver", "open %s: %s", path, e);
        }
    }

    public synchronized void write(byte[] data, int off, int len) {
        if (out == null) {
            return;
        }
        try {
            out.write(data, off, len);
            written += len;
        } catch (IOException e) {
            stop();
        }
    }

    /**
     * Closes the file, at its path once complete; the save stays active until finish.
     */
    public synchronized void stop() {
        try {
            if (out != null) {
                out.close();
                if (written == expected) {
                    new File(path + ".part").renameTo(new File(path));
                }
            }
        } catch (IOException ignored) {
        }
        out = null;
    }

    public synchronized void finish() {
        stop();
        if (!active) {
            return;
        }
        active = false;
        new File(path + ".part").delete();
    }
}
