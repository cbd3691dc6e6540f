/*
 * Tests the frame view without a screen. It snapshots the last frame it was given into a JPEG file
 * of the asked size. It also records frames to a file between startARecord and stopRecord,
 * reporting the recording state and calling the event listener.
 */
package com.briviLio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class lxEglViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so each test gets a fresh view.
     */
    private final lxEglView view = new lxEglView(app);

    @Test
    public void snapshotOfLastFrameWritesJpegOfAskedSize() throws Exception {
        // A 64x48 NV12 frame is 64 × 48 × 3/2 = 4608 bytes: 3072 bytes of luma followed by 1536
        // bytes of interleaved chroma.
        byte[] nv12 = new byte[64 * 48 * 3 / 2];
        Arrays.fill(nv12, (byte) 120);
        view.set(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888));
        // This frame comes after the 100x50 bitmap, so it is the last frame and the one the
        // snapshot uses.
        view.set(nv12, 64, 48, 2);
        File jpg = new File(app.getExternalFilesDir(null), "shot.jpg");
        // a zero side keeps the frame's own
        view.snapshot(0, 24, 1, jpg.getPath());

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpg.getPath(), opts);
        assertEquals(64, opts.outWidth);
        // Width 0 keeps the frame's 64, and height 24 is the one asked for.
        assertEquals(24, opts.outHeight);
        try (FileInputStream in = new FileInputStream(jpg)) {
            // A JPEG file starts with the bytes FF D8.
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void recordingWritesEachFrameToItsFile() throws Exception {
        File mp4 = new File(app.getExternalFilesDir(null), "rec.mp4");
        int[] events = {0};
        // Success is 0, and the recording state is 2 while recording.
        assertEquals(0, view.startARecord(1280, 720, null, mp4.getPath(), false, es -> events[0]++));
        assertEquals(2, view.getRecState());
        view.set(new byte[1280 * 720 * 3 / 2], 1280, 720);
        view.stopRecord();
        // After stopRecord the state goes back to 0, and the listener has been called exactly
        // once.
        assertEquals(0, view.getRecState());
        assertEquals(1, events[0]);
        try (FileInputStream in = new FileInputStream(mp4)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }
}
