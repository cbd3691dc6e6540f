/*
 * Sets up app-wide state when the process starts and exposes it through static members. onCreate
 * stores the instance for getInstance, initializes the SDK manager, loads five sound effects into
 * a shared SoundPool and initializes Fresco. Activities register in activityStack through
 * addActivity and removeActivity, so that finishAllActivities and exitApp can close them all.
 * playSound reads the static soundPool and soundIdMap, so it needs initSoundPool to have run
 * first. PushInfo holds push registration values and maps a locale to a short region code.
 */
package com.activity.basic;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.mjx.mdrone.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.FrescoConfigFactory;
import unnamed.LocaleUtils;
import unnamed.SdkManager;

public class lxApplication extends Application {

    /**
     * Stays null until onCreate runs.
     */
    public static lxApplication instance = null;
    public final static String TAG = "lxApplication";
    public final static boolean DEBUG = true;

    public static final int SOUND_TAKE_PHOTO = 0;
    public static final int SOUND_BUTTON = 1;
    public static final int SOUND_BTN_MIDDLE = 2;
    public static final int SOUND_RECORD_START = 3;
    public static final int SOUND_RECORD_STOP = 4;
    public static SoundPool soundPool;

    // 用来存放所有已启动的Activity的集合
    public ArrayList<Activity> activityStack = new ArrayList<Activity>();

    public static lxApplication getInstance() {
        return instance;
    }

    public static SimpleDateFormat fileTimeFormat = new SimpleDateFormat("yyyyMMdd-HHmmss.SSS", Locale.ENGLISH);
    public static SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    public static class PushInfo {
        public String saveKey =null; // push save key
        public String devToken=null; // device token
        public int appType = 0;      // app type, 1 for UMeng, 2 for IOS, 3 for FCM
        public String appKey = null; // app key
        public String secretKey = null;
        public boolean pushEnabled =false;

        /**
         * saveKey comes from type, so any type other than 1 to 3 leaves it null; pushEnabled stays
         * false.
         */
        public PushInfo(String token, int type, String key, String secret){
            saveKey = getSaveKeyFor(type);
            devToken = token;
            appType = type;
            appKey = key;
            secretKey = secret;
        }

        public int getAppType() {
            return appType;
        }

        public String getAppKey() {
            return appKey;
        }

        public String getDevToken() {
            return devToken;
        }

        /**
         * Only types 1, 2 and 3 have a key; any other value, including 0, returns null.
         */
        public final String getSaveKeyFor(int appType) {
            switch (appType){
                case 1:
                    return "1. UM-Push";
                case 2:
                    return "2.IOS-Push";
                case 3:
                    return "3.FCM-Push";
            }
            return null;
        }

        public static String getDefaultLanguage(@NonNull Context ctx) {
            return mapLocaleToCode(ctx, LocaleUtils.getLocale(ctx, Locale.ENGLISH));
        }

        /**
         *
         * @param ctx context
         * @param l the locale to be mapped
         * @return the code string for the locale
         */
        public static String mapLocaleToCode(@NonNull Context ctx, Locale l){
            // Matches on the language prefix only, so a "zh" locale gives "CN", while "fr", a null
            // locale or an empty language all give "US".
            if(l==null || TextUtils.isEmpty(l.getLanguage())){
                return "US"; // default language
            }else if(l.getLanguage().startsWith("zh")){
                return "CN";
            }else if(l.getLanguage().startsWith("ja")){
                return "JP";
            }else if(l.getLanguage().startsWith("de")){
                return "DE";
            }else if(l.getLanguage().startsWith("ko")){
                return "KO";
            }
            return "US";
        }

        /**
         * secretKey is not checked, so an entry with a null secret can still be valid.
         */
        public boolean isValid(){
            return !TextUtils.isEmpty(devToken) &&
                    appType >0 &&
                    !TextUtils.isEmpty(appKey);
        }

        public String getSecretKey() {
            return secretKey;
        }

        @Override
        public String toString() {
            // saveKey is recomputed from appType here rather than read from the field.
            return "PushInFo{" +
                    "saveKey='" + getSaveKeyFor(appType) + '\'' +
                    ", devToken='" + devToken + '\'' +
                    ", appType=" + appType +
                    ", appkey='" + appKey + '\'' +
                    ", secretkey='" + secretKey + '\'' +
                    '}';
        }
    }

    public static String deviceToken =null;
    public static String appKey = null;

    public void addActivity(Activity activity) {
        activityStack.add(activity);
    }

    public void removeActivity(Activity activity) {
        if (null != activity) {
            activityStack.remove(activity);
        }
    }

    /**
     * The list is emptied after the loop, even if some activities have not yet finished being
     * destroyed.
     */
    public final void finishAllActivities() {
        // 退出程序时结束所有的activity
        for (Activity activity : activityStack) {
            if (null != activity) {
                activity.finish();
            }
        }
        activityStack.clear();
    }

    public void exitApp() {
        finishAllActivities();
        // The 200 ms wait runs on its own thread so the caller is not blocked; the process is then
        // killed.
        new Thread() {
            public void run() {
                try {
                    sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        }.start();
    }

    /**
     * Returns the stream ID from SoundPool.play, or -1 if soundID is not one of the SOUND_
     * constants. The call uses full left and right volume, priority 0 and normal rate; loop 0
     * plays once and -1 repeats until stopped.
     */
    public static int playSound(int soundID, int loop) {
        if(soundIdMap.containsKey(soundID)){
            return soundPool.play(soundIdMap.get(soundID), 1, 1, 0, loop, 1);
        }else{
            return -1;
        }
    }

    /**
     * Maps each SOUND_ constant (0 to 4) to the sample ID returned by SoundPool.load.
     */
    public static HashMap<Integer, Integer> soundIdMap = new HashMap<Integer, Integer>();

    public void initSoundPool(){
        SoundPool.Builder builder = new SoundPool.Builder();
        // At most four sounds can play at the same time.
        builder.setMaxStreams(4);
        AudioAttributes.Builder audioAttributes = new AudioAttributes.Builder();
        audioAttributes.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        builder.setAudioAttributes(audioAttributes.build());
        soundPool = builder.build();
        // Cleared so that a repeated call replaces the old sample IDs instead of mixing them.
        soundIdMap.clear();
        // SoundPool.load is asynchronous, so a play call made right after startup may be silent
        // until loading finishes.
        soundIdMap.put(SOUND_TAKE_PHOTO, soundPool.load(this, R.raw.takephoto, 1) );
        soundIdMap.put(SOUND_BUTTON, soundPool.load(this, R.raw.button, 1) );
        soundIdMap.put(SOUND_BTN_MIDDLE, soundPool.load(this, R.raw.btn_middle, 1) );
        soundIdMap.put(SOUND_RECORD_START, soundPool.load(this, R.raw.recode_start, 1) );
        soundIdMap.put(SOUND_RECORD_STOP, soundPool.load(this, R.raw.recode_stop, 1) );
    }



    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first so that getInstance already returns this object during the initialization
        // steps below.
        instance = this;

        SdkManager.getInstance().init(this);

        // init SoundPool
        initSoundPool();

        // Initialize the image library
        Fresco.initialize(this, FrescoConfigFactory.create(this));

    }




}
