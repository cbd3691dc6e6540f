/*
 * A SurfaceView that hands its surface and its content (YUV buffers, bitmaps, solid colors) to a
 * native rendering context held as the handle lxCntx, and forwards pan, zoom, rotate, mirror,
 * split-screen, filter, snapshot and recording commands to it. The native context is created in
 * init, gets the surface through the SurfaceHolder callbacks, and is released by destroy. While
 * the surface exists, a RanderThread paces render requests at 20 to 45 fps when bAutoRander is
 * set; otherwise each mutator asks for a frame through requestRender. Touch input becomes panning,
 * pinch zoom and single or double taps. Snapshots come back from native code through
 * onSnapshotCbk, which saves them as JPEG and registers them with the media scanner.
 */
package com.briviLio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.annotation.NonNull;

import com.briviLio.lxFilter.lxFilter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.EventSource;
import unnamed.MediaScanner;

public class lxEglView extends SurfaceView implements SurfaceHolder.Callback{
    private static final String TAG = "lxEglView";

    private Context mCntx = null;
    /**
     * Native context handle returned by ntvCreate; it is 0 before init and after destroy, and
     * every native call receives it.
     */
    private long lxCntx = 0l;

    static {
        // Runs once when the class loads, so every native method below is bound before any
        // instance exists.
        System.loadLibrary("lxEglView");
    }

    public static native long getTimeUs();
    public static native lxTm getTm(boolean local);
    /**
     * Filled by the native getTm; the fields follow the C struct tm and struct timezone layout, so
     * months count from 0 and years from 1900.
     */
    public static class lxTm{
        /* Seconds.	[0-60] (1 leap second) */
        public int tm_sec = 0;
        /* Minutes.	[0-59] */
        public int tm_min = 0;
        /* Hours.	[0-23] */
        public int tm_hour = 0;
        /* Day.		[1-31] */
        public int tm_mday = 0;
        /* Month.	[0-11] */
        public int tm_mon = 0;
        /* Year	- 1900.  */
        public int tm_year = 0;
        /* Day of week.	[0-6] */
        public int tm_wday = 0;
        /* Days in year.[0-365]	*/
        public int tm_yday = 0;
        /* DST.		[-1/0/1]*/
        public int tm_isdst = 0;
        /* Seconds east of GMT.  */
        public long tm_gmtoff = 0;
        /* Minutes west of GMT.  */
        public int tz_minuteswest = 0;
        /* Type of DST correction.  */
        public int tz_dsttime = 0;

        @Override
        public String toString() {
            return "utcTm{" +
                    "tm_sec=" + tm_sec +
                    ", tm_min=" + tm_min +
                    ", tm_hour=" + tm_hour +
                    ", tm_mday=" + tm_mday +
                    ", tm_mon=" + tm_mon +
                    ", tm_year=" + tm_year +
                    ", tm_wday=" + tm_wday +
                    ", tm_yday=" + tm_yday +
                    ", tm_isdst=" + tm_isdst +
                    ", tm_gmtoff=" + tm_gmtoff +
                    ", tz_minuteswest=" + tz_minuteswest +
                    ", tz_dsttime=" + tz_dsttime +
                    '}';
        }
    } ;
    private native long ntvCreate(String keys);

    private native void ntvDestroy(long lxCntx);

    private native int ntvSetColor(long lxCntx, int argb);

    private native int ntvSetYuv(long lxCntx, byte[] yuv, int width, int height, int format);

    private native int ntvSetYuv420p(long lxCntx, byte[] yuv, int width, int height);

    private native int ntvSetBitmap(long lxCntx, Bitmap bitmap);

    private native void ntvSurfaceCreated(long lxCntx, Surface surface);

    private native void ntvSurfaceChanged(long lxCntx, Surface surface, int width, int height);

    private native void ntvSurfaceDestroyed(long lxCntx);

    private native lxPt2f ntvGetStMove(long lxCntx);

    private native void ntvSetStMove(long lxCntx, float x, float y);
    private native void ntvSetStMoveDx(long lxCntx, float x, float y);
    private native void ntvSetPtMove(long lxCntx, float s, float x, float y);

    private native void ntvSetPtMoveDx(long lxCntx, float s, float dx, float dy);

    private native boolean ntvBStMoveX(long lxCntx);
    private native boolean ntvBStMoveY(long lxCntx);

    private native void ntvSetLimtScale(long lxCntx, float min, float max);

    private native void ntvSetScale(long lxCntx, float scale);

    private native void ntvSetContentMode(long lxCntx, int ContentMode);

    private native void ntvSetbFollowContentMode(long lxCntx, boolean bFollowContentMode);
    private native float ntvGetScale(long lxCntx);

    private native void ntvSetScaleDx(long lxCntx, float s, float dx, float dy);

    private native void ntvSetRotate(long lxCntx, float rotate);

    private native void ntvSetRotateDx(long lxCntx, float rotate);
    private native void ntvRequestRender(long lxCntx);

    private native void ntvAddRunnable(long lxCntx, Runnable runnable);

    private native void ntvSetRoll(long lxCntx, float rotate);

    private native void ntvSetMirror(long lxCntx, boolean bFlipX, boolean bFlipY);

    private native void ntvSnapshot(long lxCntx, int ScaleW, int ScaleH, int Kw, String FilePath);
    private native int  ntvStartRec(long lxCntx,Surface surface, boolean bAddAudio);
    private native int  ntvStopRec(long lxCntx);
    private native long ntvRecTms(long lxCntx);
    private native int  ntvAddFilter(long lxCntx, long lxFliterCntx);
    private native int  ntvDelFilter(long lxCntx, long lxFliterCntx);

    private native void ntvSetSplitScreen(long lxCntx, int x, int y);
    private native void ntvTurnMirror(long lxCntx, boolean x, boolean y);
    private native void ntvCleanFilter(long lxCntx);

    /**
     * Wall-clock timestamps of submitted frames, one per set(...) call; getCurFps prunes this list
     * and counts it, and the monitor on the list guards both sides.
     */
    private final List<Long> fpsList = new ArrayList<Long>();
    /**
     * Upper and lower bounds that setRanderFps clamps the render-loop rate to.
     */
    private static final int lxFpsMax = 45;
    private static final int lxFpsMin = 20;

    /**
     * Mutable 2D float pair; set changes this instance in place, while add, sub, mul, div and
     * center return a new point and leave this one unchanged.
     */
    public static class lxPt2f{
        public float x = 0.f;
        public float y = 0.f;
        public lxPt2f() {}
        public lxPt2f(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public void set(float x, float y) {
            this.x = x;
            this.y = y;
        }
        public void set(lxPt2f pt) {
            this.x = pt.x;
            this.y = pt.y;
        }
        public lxPt2f add(lxPt2f pt) {
            return new lxPt2f(this.x + pt.x , this.y + pt.y);
        }
        public lxPt2f add(float x, float y) {
            return new lxPt2f(this.x + x , this.y + y);
        }

        public lxPt2f div(lxPt2f pt) {
            return new lxPt2f(this.x / pt.x , this.y / pt.y);
        }
        public lxPt2f div(float x, float y) {
            return new lxPt2f(this.x / x , this.y / y);
        }

        public lxPt2f mul(lxPt2f pt) {
            return new lxPt2f(this.x * pt.x, this.y * pt.y);
        }
        public lxPt2f mul(float x, float y) {
            return new lxPt2f(this.x * x , this.y * y);
        }

        public lxPt2f sub(lxPt2f pt) {
            return new lxPt2f(this.x - pt.x, this.y - pt.y);
        }
        public lxPt2f sub(float x, float y) {
            return new lxPt2f(this.x - x, this.y - y);
        }
        public lxPt2f center() {
            return new lxPt2f(this.x / 2.0f, this.y / 2.0f);
        }
    }
    /**
     * Surface size in pixels from surfaceChanged, used to normalize the pinch focus point to the
     * 0..1 range.
     */
    private final lxPt2f WinSize = new lxPt2f();
    private ScaleGestureDetector scaleGestureDetector;

    public static enum ContentMode {
        ScaleToFill, //像素拉伸填充
        AspectFit,  //等比缩放，带黑边
        AspectFill,  //等比缩放填充，无黑边
    }
    /**
     * Zoom bounds pushed to native in init and used by onSetScale to clamp each zoom step.
     */
    private float mSclMin = 1.0f, mSclMax = 50.0f;
    public static interface Callback{
        void onlxEglViewScaleCenterPoint(lxPt2f scalPt);
    }
    public Callback mCbk = null;
    /**
     * When true, RanderThread drives rendering and requestRender does nothing; when false, only
     * explicit requestRender calls draw.
     */
    public boolean bAutoRander = true;
    private void addFps() {
        synchronized (fpsList) {
            fpsList.add(System.currentTimeMillis());
        }
    }
    /**
     * The set overloads share the view's monitor with stopRecord, record a timestamp for getCurFps
     * and return the native status code.
     */
    public synchronized int set(byte[] rgb, int width, int height, int format) {
        addFps();
        return ntvSetYuv(lxCntx, rgb, width, height, format);
    }
    public synchronized int set(byte[] yuv, int width, int height) {
        addFps();
        return ntvSetYuv420p(lxCntx, yuv, width, height);
    }
    public synchronized int set(int argb) {
        addFps();
        return ntvSetColor(lxCntx, argb);
    }

    public synchronized int set(Bitmap bitmap) {
        addFps();
        return ntvSetBitmap(lxCntx, bitmap);
    }
    public void setStMove(float x, float y) {
        ntvSetStMove(lxCntx, x,y);
    }
    public void setPtMove(float s, float x, float y) {
        ntvSetPtMove(lxCntx, s,x,y);
    }
    public void setPtMoveDx(float s, float dx, float dy) {
        ntvSetPtMoveDx(lxCntx, s,dx,dy);
    }
    public void setLimtScale(float min, float max) {
        ntvSetLimtScale(lxCntx,min,max);
    }
    public void setScale(float scale) {
        ntvSetScale(lxCntx, scale);
    }
    public void setRoll(float rotate) { ntvSetRoll(lxCntx, rotate); }
    public void setMirror(boolean bFlipX, boolean bFlipY) { ntvSetMirror(lxCntx, bFlipX, bFlipY); }
    /**
     * Maps the enum to the native codes 0, 1 and 2; setContentMode(int) passes a raw code straight
     * through.
     */
    public void setContentMode(ContentMode ContentMode) {
        int cmode = 0;
        switch(ContentMode) {
            case ScaleToFill: cmode = 0; break;
            case AspectFit: cmode = 1; break;
            case AspectFill: cmode = 2; break;
            default: cmode = 0; break;
        }
        ntvSetContentMode(lxCntx, cmode);
        requestRender();
    }
    public void setContentMode(int cmode) {
        ntvSetContentMode(lxCntx, cmode);
        requestRender();
    }
    public void setbFollowContentMode(boolean bFollowContentMode) {
        ntvSetbFollowContentMode(lxCntx, bFollowContentMode);
    }
    public void setStMoveDx(float dx, float dy) {
        ntvSetStMoveDx(lxCntx, dx, dy);
    }
    public float getScale() {
        return ntvGetScale(lxCntx);
    }
    public lxPt2f getStMove() { return ntvGetStMove(lxCntx); }
    public void setScaleDx(float s, float dx, float dy) {
        ntvSetScaleDx(lxCntx, s, dx, dy);
    }
    public int addFilter(lxFilter fltr) { return ntvAddFilter(lxCntx, fltr.lxCntx); }
    public int delFilter(lxFilter fltr) {
        return ntvDelFilter(lxCntx, fltr.lxCntx);
    }
    public void setSplitScreen(int x, int y) {
        ntvSetSplitScreen(lxCntx, x, y);
        requestRender();
    }
    public void setRotate(float rotate) {
        ntvSetRotate(lxCntx, rotate);
    }
    public void setRotateDx(float rotate) {
        ntvSetRotateDx(lxCntx, rotate);
    }
    /**
     * Returns early in auto mode because the render thread will request the next frame anyway.
     */
    public void requestRender() {
        if(bAutoRander)return;
        ntvRequestRender(lxCntx);
    }
    /**
     * Message id for the delayed single-tap dispatch, so a second tap can cancel it.
     */
    private static final int MSG_SingleClick = 0x5555;
    public void addRunnable(Runnable runnable) {
        ntvAddRunnable(lxCntx, runnable);
    }
    /**
     * Not called directly: the call is wrapped in a Runnable and handed to the native context with
     * ntvAddRunnable.
     */
    public void cleanFilter() {
        addRunnable(new Runnable() {
            @Override
            public void run() {
                ntvCleanFilter(lxCntx);
            }
        });
    }

    /**
     * Returns silently for a null bitmap or path or for a directory, replaces any existing file,
     * and always writes JPEG at quality 100 whatever the extension.
     */
    public static void onSaveBitmap(Bitmap bitmap, String strFile) {
        if (bitmap == null) return;
        if (strFile == null) return;
        File file = new File(strFile);
        if(file.isDirectory())return;
        if(file.exists())file.delete();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public interface SnapshotCbk{
        public void onSnapshotCbk(int result, int width, int height, int ScaleWidth, int ScaleHeight, int Kw,int []piexs, String strPath);
    }
    private SnapshotCbk mSnapshotCbk = null;
    /**
     * This overload keeps whatever SnapshotCbk an earlier call stored; in manual mode
     * requestRender supplies the frame to capture, and in auto mode the render thread does.
     */
    public void snapshot(int ScaleWidth, int ScaleHeight, int Kw, String FilePath) {
        ntvSnapshot(lxCntx, ScaleWidth, ScaleHeight, Kw, FilePath);
        requestRender();
    }
    public void snapshot(int ScaleWidth, int ScaleHeight, int Kw, String FilePath, SnapshotCbk Cbk) {
        mSnapshotCbk = Cbk;
        ntvSnapshot(lxCntx, ScaleWidth, ScaleHeight, Kw, FilePath);
        requestRender();
    }


    /**
     * Scales with a Matrix so the result is exactly dst_w by dst_h; note the height argument comes
     * first.
     */
    private Bitmap imageScale(Bitmap bitmap,int dst_h,int dst_w){
        int src_w = bitmap.getWidth();
        int src_h = bitmap.getHeight();
        float scale_w = ((float)dst_w)/src_w;
        float scale_h = ((float)dst_h)/src_h;
        Matrix matrix = new Matrix();
        matrix.postScale(scale_w, scale_h);
        return Bitmap.createBitmap( bitmap, 0, 0, src_w, src_h, matrix, true);
    }
    // Invoked from native code.
    private void onSnapshotCbk(int result, int width, int height, int ScaleWidth, int ScaleHeight, int Kw,int []piexs, String strPath) {
        // The user callback gets the raw result before any checks, so it also sees failures and
        // empty pixel arrays.
        if(mSnapshotCbk != null) {
            mSnapshotCbk.onSnapshotCbk(result, width, height, ScaleWidth, ScaleHeight, Kw,piexs, strPath);
        }
        // Saving continues only for a successful result with pixels, a positive size and a
        // non-empty path.
        if((piexs == null) || (width <= 0) || (height <= 0))return;
        if(strPath == null)return;
        if(result != 0)return;
        if(TextUtils.isEmpty(strPath))return;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The int array is copied as is into an ARGB_8888 bitmap of width by height pixels.
        bitmap.copyPixelsFromBuffer(IntBuffer.wrap(piexs));
        // A zero scale dimension keeps the original one: a 1920x1080 capture with ScaleWidth 960
        // and ScaleHeight 0 becomes 960x1080.
        if((ScaleWidth != 0) || (ScaleHeight != 0)) {
            bitmap = imageScale(bitmap, ScaleHeight != 0 ? ScaleHeight : height,  ScaleWidth != 0 ? ScaleWidth : width);
        }
        onSaveBitmap(bitmap, strPath);
        if(TextUtils.isEmpty(strPath))return;
        // Files ending in .pic are written but not announced to the media scanner.
        if(strPath.endsWith(".pic"))return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            MediaScanner.scanFile(mCntx, new File(strPath));

        else {
            try {
                mCntx.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + strPath)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }






    /**
     * Render pacing loop: it wakes every millisecond and acts only when more than 1000/mRanderFps
     * ms have passed, e.g. 50 ms at 20 fps or 22 ms at 45 fps after integer division.
     */
    public class RanderThread extends Thread{
        public boolean IsRun = true;
        private long mRanderTms = 0;
        /**
         * Each new thread resets the rate to 20 fps. Interrupting the sleep ends the loop, which
         * is how destroyCmdThread stops it promptly.
         */
        @Override
        public void run() {
            setRanderFps(20);
            while(IsRun) {
                try { Thread.sleep(1); } catch(Exception ex) { break; }
                long tm = System.currentTimeMillis();
                long ms = 1000l / mRanderFps;
                if(tm - mRanderTms > ms) {
                    mRanderTms = tm;
                    // Called each tick to prune stale frame timestamps; the count it returns is
                    // discarded here.
                    getCurFps();
                    if(bAutoRander) {
                        ntvRequestRender(lxCntx);
                    }
                }
            }
        }
    }
    private RanderThread mThread = null;
    /**
     * Signals the loop through IsRun and interrupt, then drops the reference without waiting for
     * the thread to finish.
     */
    private void destroyCmdThread(){
        if(mThread != null) {
            mThread.IsRun = false;
            mThread.interrupt();
            mThread = null;
        }
    }
    private void createCmdThread(){
        // Stops any existing loop first, so mThread is null below and a fresh thread always
        // starts.
        destroyCmdThread();
        if(mThread == null){
            mThread = new RanderThread();
            mThread.start();
        }
    }



    /**
     * VR mode sets native content mode 1 (AspectFit in the enum mapping) with a 2x1 split; leaving
     * it restores mode 0 with a single 1x1 view, and setSplitScreen asks for a redraw.
     */
    public void setVr3d(boolean bVr3d) {
        this.bVr3d = bVr3d;
        ntvSetContentMode(lxCntx, this.bVr3d ? 1 : 0);
        setSplitScreen(this.bVr3d ? 2 : 1, 1);
    }

    public void trunVr3d() {

        setVr3d(!bVr3d);
    }
    public boolean getVr3d() {
        return bVr3d;
    }
    public void turnMirror(boolean x, boolean y) {
        ntvTurnMirror(lxCntx, x, y);
        requestRender();
    }
    private boolean bVr3d = false;
    /**
     * Returns -1 if an encoder already exists and -2 if constructing it throws; otherwise the
     * encoder's input surface goes to ntvStartRec as the recording target and 0 is returned.
     */
    public int createEncoder(  int w, int h,
                               String strbasepath,
                               String strPubUrl, boolean bAddAudio,
                               EventSource.OutputCallback cbk,
                               EventSource.EventListener cbkState) {
        if(mHwEncoder != null)return -1;
        try {
            mHwEncoder = new EventSource( w, h, strbasepath,  strPubUrl);
        } catch (Exception e) {
            e.printStackTrace();
            mHwEncoder = null;
        }
        if(mHwEncoder == null)return -2;
        mHwEncoder.stateCallback = cbkState;
        mHwEncoder.outputCallback = cbk;
        ntvStartRec(lxCntx, mHwEncoder.getInputSurface(), bAddAudio);
        return 0;
    }
    public int startLRecord(  int w, int h,
                              boolean bAddAudio,
                              EventSource.OutputCallback cbk,
                              EventSource.EventListener cbkState) {
        // Passes no base path or URL and keeps the output callback.
        return createEncoder( w,h,null,null, bAddAudio,
                cbk, cbkState);
    }
    public int startARecord(  int w, int h,
                              String strbasepath,
                              String strPubUrl, boolean bAddAudio,
                              EventSource.EventListener cbkState) {
        // Passes a base path and URL and no output callback.
        return createEncoder( w,h,strbasepath,strPubUrl, bAddAudio,
                null, cbkState);
    }
    public void stopRecord() {
        // Holds the view's monitor, the same one the set overloads use, while the encoder is
        // stopped, cleared and native recording ends.
        synchronized (lxEglView.this) {
            if(mHwEncoder == null)return;
            mHwEncoder.stop();
            mHwEncoder = null;
            ntvStopRec(lxCntx);
        }
    }
    /**
     * Example: 10 becomes 20 and 60 becomes 45; values from 20 to 45 pass unchanged.
     */
    public void setRanderFps(int fps) {
        if(fps < lxFpsMin)fps = lxFpsMin;
        if(fps > lxFpsMax)fps = lxFpsMax;
        this.mRanderFps = fps;
    }
    /**
     * Drops timestamps older than 1000 ms and returns how many remain, i.e. frames submitted in
     * the last second.
     */
    public int getCurFps() {
        synchronized (fpsList) {
            long curtm = System.currentTimeMillis();
            Iterator<Long> iterator = fpsList.iterator();
            while (iterator.hasNext()) {
                long diffms = curtm - iterator.next();
                if (diffms > 1000) {
                    iterator.remove();
                }
            }
            return fpsList.size();
        }
    }
    private long mRanderFps = lxFpsMin;
    public long getRecTimeMs() {
        return ntvRecTms(lxCntx);
    }
    private EventSource mHwEncoder = null;
    private int getHwEncoderCount() {
        if(mHwEncoder == null)return 0;
        return mHwEncoder.count;
    }
    /**
     * Reports 0 when no encoder exists, else the encoder's own state.
     */
    public int getRecState() {
        if(mHwEncoder == null) return 0;
        return mHwEncoder.getState();
    }
    public lxEglView(@NonNull Context context) {
        super(context);
        init(context);
    }
    /**
     * Reads a string from the application's manifest meta-data, using the ApplicationInfoFlags
     * overload from Tiramisu on; it yields null when there is no meta-data bundle, no such key, or
     * the package lookup fails.
     */
    public static String getInfo(Context mCntx, String param){
        String data = null;
        try {
            ApplicationInfo applicationInfo;
            PackageManager packageManager = mCntx.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                applicationInfo = packageManager.getApplicationInfo(mCntx.getPackageName(), PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            } else {
                applicationInfo = packageManager.getApplicationInfo(mCntx.getPackageName(), PackageManager.GET_META_DATA);
            }
            Bundle bundle = applicationInfo.metaData;
            data = bundle == null ? null : bundle.getString(param);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return data;
    }
    /**
     * ntvCreate must run before setLimtScale, since the limits are sent to the handle it returns.
     */
    private void init(@NonNull Context context){
        mCntx = context;
        lxCntx = ntvCreate(getInfo(context, "LXLIB_SIGKEY"));
        getHolder().addCallback(this);
        setLimtScale(mSclMin, mSclMax);
        scaleGestureDetector = new ScaleGestureDetector(
                context,
                new ScaleListener()
        );
    }
    public lxEglView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    public lxEglView(@NonNull Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    /**
     * The native side gets the surface before the render loop starts issuing requests.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        ntvSurfaceCreated(lxCntx, holder.getSurface());
        createCmdThread();
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Stores the size before the native resize so later pinch focus points are normalized
        // against the current surface.
        WinSize.set(width, height);
        ntvSurfaceChanged(lxCntx, holder.getSurface(), width, height);

    }
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The render loop is stopped before the native side releases its surface.
        destroyCmdThread();
        ntvSurfaceDestroyed(lxCntx);
    }
    /**
     * Zeroes the handle after the native release; the view then holds no context.
     */
    public void destroy() {
        ntvDestroy(lxCntx);
        lxCntx = 0;
    }

    public interface GestureCbk {
        void lxEglViewTouchEvenCbk(lxEglView lxEglView, int type);
        /**
         * The type codes passed here come from onSetScale: 1 at pinch start, 2 while scaling, 0 at
         * pinch end.
         */
        void lxEglViewScaleChangeCbk(lxEglView lxEglView, int type);
    }
    public GestureCbk mGestureCbk = null;
    private long ClickOldTms = 0;
    private void lgOnDoubleClick() {
        if(mGestureCbk == null) return;
        mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this, 2);
    }
    /**
     * Built without an explicit Looper, so it runs on the looper of the thread that constructs the
     * view; it delivers the single-tap callback with type 1 after the 300 ms wait.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SingleClick) {// 单击事件
                mHandler.removeMessages(MSG_SingleClick);

                if(mGestureCbk == null) return;
                mGestureCbk.lxEglViewTouchEvenCbk(lxEglView.this, 1);
            }
        }
    };
    /**
     * Touch state: isPointer marks a second finger down, OldpointerCount becomes 2 once a pinch is
     * seen and then blocks panning and taps until the next ACTION_DOWN, mMoveCount counts
     * one-finger moves to tell taps from drags, and mClickCount counts taps for double-tap
     * detection.
     */
    private int isPointer = 0;
    private int OldpointerCount = 0;
    private int mMoveCount = 0;
    private final lxPt2f oldPt = new lxPt2f();
    private final lxPt2f newPt = new lxPt2f();
    private final lxPt2f dtPt = new lxPt2f();
    private int mClickCount = 0;
    public boolean onSetScale(float s, lxPt2f center, int ty) {
        boolean bRes = onSetScale(s, center);
        if(mGestureCbk != null) mGestureCbk.lxEglViewScaleChangeCbk(lxEglView.this, ty);
        return bRes;
    }
    /**
     * Zoom steps grow with the current scale when it is at least 1, then are clamped so the result
     * stays within mSclMin..mSclMax. Example: scale 2 and s 0.1 give a step of 0.2 and a new scale
     * of 2.2; at 49.9 the step 4.99 would overshoot 50, so it is cut to 0.1. It always returns
     * true.
     */
    public boolean onSetScale(float s, lxPt2f center) {
        float fscl = getScale();
        if(fscl >= 1.f) s *= fscl;
        float newScl = fscl + s;
        if(newScl <= mSclMin) s = mSclMin - fscl;
        else if(newScl >= mSclMax) s = mSclMax - fscl;
        setScaleDx(s, center.x, center.y);
        requestRender();
        return true;
    }
    /**
     * Every event is consumed. A one-finger drag pans the view, a tap with 10 moves or fewer is a
     * click, and a second finger hands events to the scale detector.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int pointerCount = event.getPointerCount();
        newPt.set(event.getX(), event.getY());
        // The raw action (with the pointer index bits) is matched.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                oldPt.set(newPt);
                isPointer = 0;
                OldpointerCount = 0;
                mMoveCount = 0;

                long currentTimeMillis = System.currentTimeMillis();
                long diffms = currentTimeMillis - ClickOldTms;
                // A down more than 300 ms after the previous one starts a new click sequence.
                if(diffms >= 300) {
                    mClickCount = 0;
                }
                ClickOldTms = currentTimeMillis;
            }
            break;
            case MotionEvent.ACTION_POINTER_2_DOWN: {
                isPointer = 1;
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:{
                isPointer = 0;
                scaleGestureDetector.onTouchEvent(event);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                // Taps count only when no pinch took place. The second tap within the window
                // cancels the pending single tap and reports a double tap; the first posts a
                // single tap to fire after 300 ms.
                if(OldpointerCount == 0) {
                    if (mMoveCount <= 10) {
                        if (++mClickCount >= 2) {
                            mHandler.removeMessages(MSG_SingleClick);
                            mClickCount = 0;
                            lgOnDoubleClick();
                        } else {
                            mHandler.sendEmptyMessageDelayed(MSG_SingleClick, 300);
                        }
                    }
                }
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                if (OldpointerCount == 0) {
                    ++mMoveCount;
                    // The pixel delta is damped by WinSizeMulk and then divided by 100: a 40 px
                    // drag gives 40 * 0.25 / 100 = 0.1.
                    dtPt.set((newPt.x - oldPt.x) * WinSizeMulk, (newPt.y - oldPt.y) * WinSizeMulk);
                    oldPt.set(newPt);
                    setStMoveDx(dtPt.x / 100, dtPt.y / 100);
                    requestRender();
                }
                break;
            }

        }
        // After a second finger goes down, two-pointer events go to the detector, and
        // OldpointerCount disables panning and tap detection for the rest of the gesture.
        if (pointerCount == 2 && isPointer == 1) {
            OldpointerCount = 2;
            scaleGestureDetector.onTouchEvent(event);
        }
        return true;
    }


    private static final float WinSizeMulk = 0.25f;
    /**
     * Converts pinch span changes into zoom steps around the focus point captured when the pinch
     * begins.
     */
    public class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        float OldDp = 0.f;
        final lxPt2f scaleCenter = new lxPt2f();
        /**
         * The previous span is tracked in OldDp, and every 300 px of span change is one zoom unit:
         * a span going from 400 to 430 gives 0.1 before onSetScale scales it further.
         */
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getCurrentSpan();
            float ddp = scaleFactor - OldDp;
            ddp /= 300;
            OldDp = scaleFactor;
            onSetScale(ddp, scaleCenter, 2);
            return false;
        }

        /**
         * Focus is normalized by the surface size, e.g. (540, 960) on a 1080x1920 surface gives
         * (0.5, 0.5); mCbk still gets the focus in pixels. A zero step is applied only to report
         * the begin event.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            OldDp = detector.getCurrentSpan();
            scaleCenter.set(detector.getFocusX()/WinSize.x, detector.getFocusY()/WinSize.y);
            if(mCbk != null) {
                mCbk.onlxEglViewScaleCenterPoint(new lxPt2f(detector.getFocusX(), detector.getFocusY()));
            }
            onSetScale(0, scaleCenter, 1);
            return true;
        }

        /**
         * Applies a zero step so listeners receive the end-of-pinch type 0.
         */
        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            onSetScale(0, scaleCenter, 0);
        }
    }

}
