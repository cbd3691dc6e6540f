package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;

import com.briviLio.lxEglView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.IntBuffer;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Stand-in for the native library "lxEglView" (the view's EGL renderer), as a Robolectric shadow of
 * com.briviLio.lxEglView's native methods. It keeps the last frame it is given (Bitmap, I420 or NV12)
 * and draws it over the view where the view is drawn into a canvas (a screen picture), answers a snapshot with that frame's pixels through the view's own
 * onSnapshotCbk (which scales and writes the JPEG), draws frames into a recording's input surface
 * where the host lets it, and gives the clock for getTm.
 */
@Implements(lxEglView.class)
public class ShadowLxEglView extends ShadowSurfaceView {
    @RealObject
    private lxEglView view;
    private Bitmap frame;
    private Surface recSurface;
    private long recStartMs;

    @Implementation
    protected long ntvCreate(String keys) {
        view.setWillNotDraw(false);
        return 1;
    }

    @Implementation
    protected int ntvSetBitmap(long cntx, Bitmap bitmap) {
        return keep(bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, false));
    }

    @Implementation
    protected int ntvSetYuv420p(long cntx, byte[] yuv, int width, int height) {
        return keep(yuvToBitmap(yuv, width, height, false));
    }

    /** format 1 is I420, 2 is NV12. */
    @Implementation
    protected int ntvSetYuv(long cntx, byte[] yuv, int width, int height, int format) {
        return keep(format == 1 || format == 2 ? yuvToBitmap(yuv, width, height, format == 2) : null);
    }

    private int keep(Bitmap bitmap) {
        if (bitmap == null) return -1;
        frame = bitmap;
        Surface surface = recSurface;
        if (surface != null) {
            try {
                Canvas canvas = surface.lockCanvas(null);
                canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
                surface.unlockCanvasAndPost(canvas);
            } catch (RuntimeException e) {
                // the host cannot draw into the encoder's surface
            }
        }
        return 0;
    }

    @Override
    @Implementation
    protected void draw(Canvas canvas) {
        super.draw(canvas);
        Bitmap f = frame;
        if (f != null) canvas.drawBitmap(f, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
    }

    @Implementation
    protected void ntvSnapshot(long cntx, int scaleW, int scaleH, int kw, String path) {
        Bitmap f = frame;
        int w = f == null ? 0 : f.getWidth(), h = f == null ? 0 : f.getHeight();
        int[] pixels = null;
        if (f != null) {
            pixels = new int[w * h];
            f.getPixels(pixels, 0, w, 0, 0, w, h);
            // native pixels are raw RGBA memory: swap to it where the host's Bitmap reads memory
            if (hostReadsRgbaMemory()) {
                for (int i = 0; i < pixels.length; i++) {
                    int p = pixels[i];
                    pixels[i] = (p & 0xFF00FF00) | ((p >> 16) & 0xFF) | ((p & 0xFF) << 16);
                }
            }
        }
        ReflectionHelpers.callInstanceMethod(view, "onSnapshotCbk",
                ClassParameter.from(int.class, f == null ? -1 : 0),
                ClassParameter.from(int.class, w), ClassParameter.from(int.class, h),
                ClassParameter.from(int.class, scaleW), ClassParameter.from(int.class, scaleH),
                ClassParameter.from(int.class, kw), ClassParameter.from(int[].class, pixels),
                ClassParameter.from(String.class, path));
    }

    private static boolean hostReadsRgbaMemory() {
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.copyPixelsFromBuffer(IntBuffer.wrap(new int[]{0xFF0000FF}));
        return probe.getPixel(0, 0) != 0xFF0000FF;
    }

    @Implementation
    protected int ntvStartRec(long cntx, Surface surface, boolean addAudio) {
        recSurface = surface;
        recStartMs = System.currentTimeMillis();
        return 0;
    }

    @Implementation
    protected int ntvStopRec(long cntx) {
        recSurface = null;
        return 0;
    }

    @Implementation
    protected long ntvRecTms(long cntx) {
        return recSurface == null ? 0 : System.currentTimeMillis() - recStartMs;
    }

    /** local: wall-clock fields of this zone, else UTC ones; the zone fields are this zone's. */
    @Implementation
    protected static lxEglView.lxTm getTm(boolean local) {
        TimeZone zone = TimeZone.getDefault();
        Calendar c = Calendar.getInstance(local ? zone : TimeZone.getTimeZone("UTC"));
        int offsetMs = zone.getOffset(c.getTimeInMillis());
        lxEglView.lxTm tm = new lxEglView.lxTm();
        tm.tm_sec = c.get(Calendar.SECOND);
        tm.tm_min = c.get(Calendar.MINUTE);
        tm.tm_hour = c.get(Calendar.HOUR_OF_DAY);
        tm.tm_mday = c.get(Calendar.DAY_OF_MONTH);
        tm.tm_mon = c.get(Calendar.MONTH);
        tm.tm_year = c.get(Calendar.YEAR) - 1900;
        tm.tm_wday = c.get(Calendar.DAY_OF_WEEK) - 1;
        tm.tm_yday = c.get(Calendar.DAY_OF_YEAR) - 1;
        tm.tm_isdst = local && zone.inDaylightTime(c.getTime()) ? 1 : 0;
        tm.tm_gmtoff = local ? offsetMs / 1000 : 0;
        tm.tz_minuteswest = -offsetMs / 60000;
        return tm;
    }

    // BT.601 YUV 4:2:0 (I420 planes or NV12 interleaved UV) to ARGB
    private static Bitmap yuvToBitmap(byte[] yuv, int w, int h, boolean nv12) {
        int cw = (w + 1) / 2, ch = (h + 1) / 2;
        if (yuv == null || w < 1 || h < 1 || yuv.length < w * h + 2 * cw * ch) return null;
        int[] px = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y / 2) * cw + x / 2;
                int lum = yuv[y * w + x] & 0xFF;
                int u = (nv12 ? yuv[w * h + 2 * c] : yuv[w * h + c]) & 0xFF;
                int v = (nv12 ? yuv[w * h + 2 * c + 1] : yuv[w * h + cw * ch + c]) & 0xFF;
                int r = clamp(lum + 1.402f * (v - 128));
                int g = clamp(lum - 0.344f * (u - 128) - 0.714f * (v - 128));
                int b = clamp(lum + 1.772f * (u - 128));
                px[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float v) {
        return v < 0 ? 0 : (v > 255 ? 255 : (int) v);
    }
}
