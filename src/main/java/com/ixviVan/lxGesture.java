/*
 * Wraps a native hand-gesture detector. The static block loads the native libraries, and the
 * constructor starts a thread that copies four model files from the assets into the app's external
 * files directory. That thread then creates a native context whose handle is kept in lxCntx.
 * Detect and setThreshold pass this handle, with image data or thresholds, to the native methods,
 * and the detection calls return lxBox lists. Destroy releases the handle and resets it to 0.
 * Because creation happens in the background, calls made before it finishes, or when no external
 * directory exists, pass a handle of 0.
 */
package com.ixviVan;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;

public class lxGesture {
    static {
        // Runs once when the class is first initialized, so both libraries are loaded before any
        // native method can be called.
        System.loadLibrary("opencv_java4");
        System.loadLibrary("lxGesture");
    }

    public static final String TAG = lxGesture.class.getSimpleName();
    public float Scalar = 4;
    public boolean IsMarks = false;
    /**
     * Volatile because the background thread writes it in onCreate while other threads read it in
     * Detect, setThreshold and Destroy.
     */
    private volatile long lxCntx = 0;
    /**
     * These fields and mThresholdV2 are only Java-side copies. They reach the native context only
     * through setThreshold.
     */
    public float mThresholdV1 = 0.99f;
    public float mThresholdV2 = 0.9f;
    /**
     * One detection result: a box given by x, y, w and h, a score, and a class index that
     * getClasName turns into a label.
     */
    public static class lxBox {
        public float x, y, w, h;
        public float score;
        public int classname;

        private static final String classNamestrs[] = new String[]{"无", "OK", "掌", "YES"};

        public lxBox(float x, float y, float w, float h, float score, int classname) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.score = score;
            this.classname = classname;
        }

        public String getClasName() {
            int cls = this.classname;
            // An out-of-range index falls back to the first label, e.g. classname 7 or -1 gives
            // index 0.
            if (cls < 0 || cls >= classNamestrs.length) cls = 0;
            return classNamestrs[cls];
        }

        @NonNull
        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "[%4.1f, %4.1f, %4.1f, %4.1f]", x, y, w, h);
        }
    }

    @NonNull
    public Context mCntx;

    public lxGesture(@NonNull Context context) {
        this.mCntx = context;
        // Copying and native creation run off the calling thread, so the constructor returns
        // before the detector is ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String filenames[] = {"pnet.model", "pnet.parm", "rnet.model", "rnet.parm"};

                String file[] = new String[4];
                File extpath = mCntx.getExternalFilesDir(null);
                // Without an external files directory the thread ends at once, and lxCntx stays 0.
                if (extpath == null) return;

                // copy the model files from the assets to external storage before loading them
                for (int i = 0; i < 4; i++) {
                    file[i] = extpath.getAbsolutePath() + "/" + filenames[i];
                    // The result code is not checked, so initialize receives all four paths even
                    // if a copy returned -2.
                    copyAssetsFile(mCntx, filenames[i], file[i]);
                }

                // The path order (pnet model, pnet parm, rnet model, rnet parm) matches the
                // parameter order of onCreate.
                initialize(lxGesture.this, mCntx, file[0], file[1], file[2], file[3]);
            }
        }).start();
    }

    public static void initialize(lxGesture ges, Context mCntx, String file1, String file2, String file3, String file4) {
        ges.onCreate(mCntx, file1, file2, file3, file4);
    }

    /**
     * Reads a string from the application's manifest meta-data. On API 33 and above it uses the
     * ApplicationInfoFlags overload. Any exception, including a missing meta-data Bundle, is
     * caught and yields null.
     */
    public static String getInfo(Context context, String name) {
        String value = null;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                appInfo = pm.getApplicationInfo(context.getPackageName(),
                        PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA));
            else
                appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            value = appInfo.metaData.getString(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    private void onCreate(Context cntx, String pNetModel, String pNetParam, String rNetModel, String rNetParam) {
        // The LXLIB_SIGKEY meta-data value is passed as the token, or null if it is absent.
        lxCntx = ntvCreate(pNetModel, pNetParam, rNetModel, rNetParam, getInfo(cntx, "LXLIB_SIGKEY"));
    }

    public void Destroy() {
        ntvDestroy(lxCntx);
        // After the release the handle is zeroed, so any later call, including a second Destroy,
        // passes 0.
        lxCntx = 0;
    }

    public List<lxBox> Detect(byte[] data, int w, int h) {
        return ntvDetectYuv420P(lxCntx, data, w, h);
    }

    public List<lxBox> Detect(int[] rgbData, int w, int h, boolean rgba) {
        // Each int holds one packed pixel. rgba selects an RGBA channel order, otherwise BGRA.
        if (rgba)
            return ntvDetectRgba(lxCntx, rgbData, w, h);
        else return ntvDetectBgra(lxCntx, rgbData, w, h);
    }

    /**
     * Am.list returns an empty array for a plain file, so an empty listing is copied as a file,
     * while a directory is created and each entry is recursed into. The results of the recursive
     * calls are discarded. An exception is caught, and the method then still returns 0.
     */
    public int copyAssetsAllFiles(Context mCntx, String FromPath, String ToPath) {
        if (mCntx == null || TextUtils.isEmpty(FromPath)
                || TextUtils.isEmpty(ToPath)) return (-1);
        try {
            AssetManager Am = mCntx.getAssets();
            InputStream In = null;
            String TmpFrom = null;
            String TmpTo = null;

            String[] fileList = Am.list(FromPath);
            if (fileList == null) return (-2); // 返回值为null则表明源目录FromPath错误。-2。

            // 如果是一个文件,而不是一个文件夹
            if (fileList.length <= 0) {
                // Unlike copyAssetsFile, this writes straight to ToPath and overwrites it, with no
                // .part step.
                File mf = new File(ToPath);

                In = Am.open(FromPath);
                FileOutputStream Fos = new FileOutputStream(mf);
                byte[] buffer = new byte[1024];
                int byteCount = 0;
                while ((byteCount = In.read(buffer)) != -1) {
                    Fos.write(buffer, 0, byteCount);// 循环从输入流读取 buffer字节
                }
                Fos.flush();// 刷新缓冲区
                if (In != null) {
                    In.close();
                    In = null;
                }
                Fos.close();
                Fos = null;
                return (0);
            }

            // 如果是一个文件夹, 建立ToPath目录。
            File ToFile = new File(ToPath);
            ToFile.mkdirs();

            for (String nowfile : fileList) {
                TmpFrom = FromPath + "/" + nowfile;
                TmpTo = ToPath + "/" + nowfile;
                copyAssetsAllFiles(mCntx, TmpFrom, TmpTo);// 递归调用。如果是文件就执行第一个if()，然后返回。
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
        return (0);
    }

    /**
     * Returns -1 on a null or empty argument, -2 when SdName is a directory or the copy fails, and
     * 0 when copied or when SdName already exists, whatever its content. The copy is written
     * beside it as SdName.part and renamed when complete, so a failed or cut copy leaves no SdName.
     */
    public int copyAssetsFile(Context mCntx, String AssetName, String SdName) {
        if (mCntx == null || TextUtils.isEmpty(AssetName)
                || TextUtils.isEmpty(SdName)) return (-1);

        File SdFile = new File(SdName);
        if (SdFile.isDirectory()) return (-2);
        if (SdFile.exists()) return (0);

        File PartFile = new File(SdName + ".part");
        InputStream In = null;
        FileOutputStream Fos = null;
        try {
            In = mCntx.getAssets().open(AssetName);
            Fos = new FileOutputStream(PartFile);
            byte[] buffer = new byte[1024];
            int byteCount = 0;
            while ((byteCount = In.read(buffer)) != -1) {
                Fos.write(buffer, 0, byteCount);
            }
            Fos.flush();
            if (In != null) {
                In.close();
                In = null;
            }
            Fos.close();
            Fos = null;
            if (!PartFile.renameTo(SdFile)) return (-2);
            return (0);
        } catch (Exception E) {
            E.printStackTrace();
            // The streams are closed quietly, so an error while closing cannot stop the .part file
            // from being deleted.
            try {
                if (In != null) In.close();
                if (Fos != null) Fos.close();
            } catch (Exception e) {
            }
            PartFile.delete();
            return (-2);
        }
    }

    /**
     * The values are stored and then forwarded. onCreate does not send them again, so values set
     * before creation finishes reach the native side only with a handle of 0.
     */
    public void setThreshold(float v1, float v2) {
        mThresholdV1 = v1;
        mThresholdV2 = v2;
        ntvSetThreshold(lxCntx, v1, v2);
    }

    /**
     * Each native call below takes the handle returned by ntvCreate.
     */
    private native void ntvSetThreshold(long cntx, float v1, float v2);

    private native long ntvCreate(String pNetModel, String pNetParam,
                                  String rNetModel, String rNetParam, String token);

    private native void ntvDestroy(long cntx);

    private native boolean ntvIsMarks(long cntx);

    private native void ntvSetIsMarks(long cntx, boolean isMarks);

    private native List<lxBox> ntvDetectYuv420P(long cntx, byte[] img, int w, int h);

    private native List<lxBox> ntvDetectRgba(long cntx, int[] img, int w, int h);

    private native List<lxBox> ntvDetectBgra(long cntx, int[] img, int w, int h);
}
