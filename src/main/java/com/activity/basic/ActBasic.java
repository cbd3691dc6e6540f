/*
 * Base activity: onCreate keeps the screen on, registers with lxApplication, inflates act_basic,
 * drops fragments restored from saved state, maps four containers by index, overlays a prompt view
 * and a loading view, and measures the display. Location and storage permission live in ints (-1
 * refused, 0 not granted yet, 1 granted), read without asking at creation and updated by
 * onRequestPermissionsResult and onActivityResult. Subclasses hook in through onInitViews,
 * onScreenSizeChanged, onScreenOrientationChanged and onResumeExtra, which are empty here.
 * onResume stores a push message from the intent extras and hands pending push data to ServerApi;
 * the saved locale is reapplied at attach, create, start and configuration change.
 */
package com.activity.basic;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.almeDor.lxLoadView;
import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.json.JSONObject;

import unnamed.LocaleHelper;
import unnamed.LogUtil;
import unnamed.PrefsStore;
import unnamed.ServerApi;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * Subclasses must let super.onCreate finish before touching viewGroups, promitView, loadView or
 * the screen size fields, since all of them are filled there.
 */
public class ActBasic extends AppCompatActivity {

    public static final String TAG = "ActBasic";

    /**
     * Set by subclasses before calling super.onCreate; ActStart stores its own TAG here.
     */
    public String pageTag = "";

    /**
     * 屏幕方向转动监听类
     */
    public OrientationEventListener orientationEventListener = null;

    /**
     * Called by the orientation listener only when the display rotation changes to 90 or 270
     * degrees; the argument is true for 270 and false for 90.
     */
    public void onScreenOrientationChanged(boolean isLandscape) {

    }

    /**
     * 位置授权情况
     */
    public int locationPermission = 0;

    /**
     * 外存授权情况
     */
    public int storagePermission = 0;

    /**
     * Request codes 100 and 101 are matched in onRequestPermissionsResult, and 999 in
     * onActivityResult for the all-files-access settings screen.
     */
    public final static int LOCATION_REQUEST_CODE = 100;

    public final static int STORAGE_REQUEST_CODE = 101;

    public final static int MANAGE_STORAGE_REQUEST_CODE = 999;

    public static final int IGNORED_REQUEST_CODE = 1000;


    /**
     * Locale.ENGLISH keeps the digits Latin whatever language LocaleHelper applies to the app.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);//格式化日志名的时间

    /**
     * Nine digits with no separators: hours, minutes, seconds and milliseconds.
     */
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);

    /**
     * SS prints milliseconds with at least two digits, so the result is 16 or 17 characters long
     * depending on the millisecond value.
     */
    public static SimpleDateFormat compactDateTimeFormat = new SimpleDateFormat("yyyyMMddHHmmssSS", Locale.ENGLISH);

    public static SimpleDateFormat logDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    /**
     * Overlay layer that holds promitView and loadView; it is looked up in onCreate.
     */
    public ViewGroup bgView = null;

    /**
     * 整个应用程序的各个主界面的布局容器
     */
    public final Map<Integer, ViewGroup> viewGroups = new HashMap<>();

    public lxLoadView loadView = null;

    public lxPromitView promitView = null;

    /**
     * Indexes 0 to 3 map to the four act_basic containers stored in onCreate; any other index
     * gives null.
     */
    public ViewGroup getViewGroup(Integer index) {
        return viewGroups.get(index);
    }

    /**
     * When true, exitActivity needs a second back press within 2000 ms; with the default false,
     * one press finishes the activity.
     */
    public boolean clickTwiceFinish = false;//是否启用双击退出

    /**
     * Time in ms of the last back press that showed the exit toast, compared against by
     * exitActivity.
     */
    public long exitTime = 0;

    /**
     * Both this and contentScale come from ViewUtils in updateScreenMetrics and are refreshed on
     * each configuration change.
     */
    public boolean isLargeScreen = false;

    public float contentScale = 0;

    public int getLocationPermission() {
        return locationPermission;
    }

    public int getStoragePermission() {
        return storagePermission;
    }

    /**
     * 申请授权权限
     *
     * @param requestPermission       授权参数
     * @param permissionRequestCode   请求编码
     * @param requestPermissionResult 是否向用户申请权限
     * @return 返回授权情况：-1-拒绝；0-用户没有做出选择；1-允许
     */
    public int RequestPermission(String requestPermission, int permissionRequestCode, boolean requestPermissionResult) {
        // Returns 1 below API 23 or when already granted, -1 when the system dialog can no longer
        // be shown, and 0 otherwise, including right after the dialog is launched, whose answer
        // arrives later in onRequestPermissionsResult.
        int permissionFlag = 0;

        //系统版本低于6.0,获取权限
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return (permissionFlag = 1);
        }

        //检测是否有权限 ContextCompat
        int permissionState = ContextCompat.checkSelfPermission(ActBasic.this, requestPermission);
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            return (permissionFlag = 1);
        }

        LogUtil.info(TAG, "RequestPower: 没有权限，%s用户申请权限",
                (requestPermissionResult ? "向" : "不向"));

        if (requestPermissionResult) {
            boolean promitFlag = false;
            // One Boolean is kept per permission name, defaulting to true, meaning this permission
            // has not been asked for yet.
            Object obj = PrefsStore.get(ActBasic.this, requestPermission, Boolean.TRUE);
            if (obj instanceof Boolean) promitFlag = (Boolean) obj;

            // Per Android, this is true after an earlier denial where the user did not choose to
            // stop being asked.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(ActBasic.this, requestPermission);
            LogUtil.warn(TAG, "RequestPower[%s]: 没有权限，向用户申请权限  解释:%d  首次:%d",
                    (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(requestPermission) ? "WR" : (Manifest.permission.ACCESS_FINE_LOCATION.equals(requestPermission) ? "FL" : "OT"))
                    , (shouldShowRationale ? 1 : 0)
                    , (promitFlag ? 1 : 0));

            // Example: first call gives promitFlag true, so the dialog is shown and the flag
            // stored false; if the user then blocks further prompts, the rationale becomes false
            // as well, and every later call returns -1 without a dialog.
            if ((!shouldShowRationale) && (!promitFlag)) {
                //没有权限用当做不同意处理
                return (permissionFlag = -1);
            }

            // Clearing the first-ask flag before requesting is what lets the check above tell a
            // permanent denial from a first request.
            if (promitFlag) PrefsStore.put(ActBasic.this, requestPermission, Boolean.FALSE);
            //申请权限，第二个参数是存储权限的字符串数组，第三个是请求码
            ActivityCompat.requestPermissions(ActBasic.this,
                    new String[]{requestPermission}, permissionRequestCode);
        }

        return permissionFlag;

    }

    /**
     * 申请位置权限，被拒绝时弹出对话框引导用户到系统设置
     *
     * @param requestPermissionResult 是否向用户申请权限
     * @return 授权情况
     */
    public int requestLocationPermission(boolean requestPermissionResult) {
        // Stores the RequestPermission result in locationPermission; only -1 shows the prompt,
        // whose Ok button dismisses it and opens system settings, so promitView must already exist
        // when this runs.
        String permission;
        permission = Manifest.permission.ACCESS_FINE_LOCATION;
        locationPermission = RequestPermission(permission, LOCATION_REQUEST_CODE, requestPermissionResult);
        if (locationPermission == -1) {
            promitView.show(getString(R.string.promitview_title), getString(R.string.lcPermissionRqTip),
                    getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1L,
                    new lxPromitView.OnPromitListener() {
                        @Override
                        public void onButtonClick(lxPromitView view, lxPromitView.ButtonType type) {
                            if (type == lxPromitView.ButtonType.Ok) {
                                view.dismiss();
                                ViewUtils.gotoSystemSetting(ActBasic.this);
                            }
                        }

                        @Override
                        public void onTextViewCreated(lxPromitView view, TextView textView) {
                        }
                    });
        }
        return locationPermission;
    }

    /**
     * 检查权限，按目标SDK版本选择检查方式
     */
    public final boolean hasPermission(@NonNull Context context, @NonNull String permission) {
        // Below API 23 this returns true; when the target SDK is 23 or more and the device is not
        // exactly API 23, Context.checkSelfPermission decides, otherwise PermissionChecker, which
        // also counts app-op denials; a missing package info gives false.
        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt < Build.VERSION_CODES.M) {
            return true;
        }
        int result;
        try {
            int targetSdkVersion = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
            if (targetSdkVersion >= Build.VERSION_CODES.M && sdkInt != Build.VERSION_CODES.M) {
                return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            result = PermissionChecker.checkSelfPermission(context, permission);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return result == PermissionChecker.PERMISSION_GRANTED;
    }

    public float getContentScale() {
        return contentScale;
    }

    /**
     * 重写attachBaseContext，对Activity多语言设置进行修改
     */
    @Override
    public void attachBaseContext(Context newBase) {
        // 语言切换
        Context context = LocaleHelper.applyLocale(newBase);
        String prompt = context.getString(R.string.privacyDisagree);
        // Handing the locale-applied context to super makes this activity's resources resolve in
        // the saved language.
        super.attachBaseContext(context);
        prompt =  getString(R.string.privacyDisagree);
    }

    /**
     * 自适应布局使用的尺寸单位
     */
    public float minSizeUnit = 0;//取屏幕短边的2%

    /**
     * Two percent of the shorter display side in pixels, for example 1080x2340 gives 21.6; it
     * stays 0 until updateScreenMetrics runs.
     */
    public float getMinSizeUnit() {
        return minSizeUnit;
    }

    public lxLoadView getLoadView() {
        return loadView;
    }

    public lxPromitView getPromitView() {
        return promitView;
    }

    /**
     * Runs once near the end of onCreate, after containers, overlays and screen metrics are set
     * and before the first onScreenSizeChanged.
     */
    public void onInitViews() {

    }

    /**
     * Replacing the stored intent lets onResume read the extras of the newest launch, such as a
     * new push message.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null) {
            setIntent(intent);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display from turning off while this window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Removed again in onDestroy.
        lxApplication.getInstance().addActivity(this);

        //使用act_basic布局作为主布局文件
        setContentView(R.layout.act_basic);

        // After a restore, the fragment manager recreates the old fragments; removing them all
        // leaves only fragments added after this point.
        if (null != savedInstanceState) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();

            if (fragments != null) {
                fragments.size();
            }

            if (fragments != null) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                for (Fragment fragment : fragments) {
                    transaction.remove(fragment);
                }
                transaction.commitAllowingStateLoss();
            }

        }

        // Reapplies the saved locale now that the layout is set.
        refreshLocale();

        //将主界面各容器都加入到保存的变量中
        viewGroups.clear();
        // Keys 0 to 3 are the indexes that getViewGroup accepts.
        viewGroups.put(0, findViewById(R.id.act_main0_view));

        viewGroups.put(1, findViewById(R.id.act_main1_view));

        viewGroups.put(2, findViewById(R.id.act_main2_view));

        viewGroups.put(3, findViewById(R.id.act_main3_view));

        bgView = findViewById(R.id.act_bg_view);
        bgView.setVisibility(View.VISIBLE);

        // promitView is added before loadView, so by default drawing order the loading view is
        // drawn above the prompt.
        if(null != bgView) {
            //初始化提示框助手
            promitView = new lxPromitView(this);
            bgView.addView(promitView);

            //初始化加载框助手
            loadView = new lxLoadView(this);
            bgView.addView(loadView);
        }

        //监听屏幕旋转方向
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int rotation) {
                // This fires for every sensor change; comparing the display rotation with
                // lastRotation reduces it to one check per real rotation, and only 90 or 270 reach
                // the hook, so returning to portrait calls nothing.
                WindowManager windowManager = ((WindowManager) getSystemService(Context.WINDOW_SERVICE));
                int currentRotatation = windowManager.getDefaultDisplay().getRotation();
                if (ActBasic.this.lastRotation != currentRotatation) {
                    ActBasic.this.lastRotation = currentRotatation;

                    //屏幕旋转90度或者270度
                    if (currentRotatation == Surface.ROTATION_90 ||
                            currentRotatation == Surface.ROTATION_270) {
                        onScreenOrientationChanged(currentRotatation == Surface.ROTATION_270);
                    }
                }
            }
        };

        // Starts disabled; updateScreenMetrics enables it only in landscape.
        orientationEventListener.disable();
        // With false, RequestPermission never returns -1, so neither settings prompt appears at
        // startup and both fields hold only 0 or 1.
        boolean requestPermissionResult = false;//首次检测不申请授权
        requestLocationPermission(requestPermissionResult);//检查授权
        requestStoragePermission(requestPermissionResult);//检查外存授权

        // Must run before onScreenSizeChanged below, which reads screenWidth and screenHeight set
        // here.
        updateScreenMetrics();

        //子类执行的实例初始化动作放在基类的此函数后
        onInitViews();
        onScreenSizeChanged(screenWidth, screenHeight);

        LogUtil.debug(TAG, "onCreate");
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the all-files-access result (999) updates storagePermission: 1 when the app is now
        // external storage manager on API 30 or later, otherwise 0.
        if ((requestCode != ActBasic.IGNORED_REQUEST_CODE) && (requestCode == MANAGE_STORAGE_REQUEST_CODE)){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()){
                    storagePermission = 1;
                } else {
                    storagePermission = 0;
                }
            } else {
                storagePermission = 0;
            }
        }

        // Every result, whatever its code, is passed to each fragment in the support fragment
        // manager; FrgmBasic passes it on to its own children.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if ((null != fragmentManager.getFragments()) && (getSupportFragmentManager().getFragments().size() > 0)) {
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }


    /**
     * 按返回键时，按设置进行双击退出或者直接退出
     */
    @Override
    public void onBackPressed() {
        exitActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subclass hook runs before the push extras below are handled.
        onResumeExtra();

        Locale.SIMPLIFIED_CHINESE.getLanguage();
        Locale.CHINESE.getLanguage();
        Locale.TRADITIONAL_CHINESE.getCountry();

        // A push message arrives as google.message_id and msg in the launch intent's extras.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            keys.size();
            bundle.toString();

            for (String k : keys) {
                Objects.toString(bundle.get(k));
            }

            bundle.getString("collapse_key");
            String messageId = bundle.getString("google.message_id");
            String msg = bundle.getString("msg");

            // Example: a second onResume with the same intent finds the id already stored here and
            // skips the message.
            String msgCache = (String) PrefsStore.get(this, "message_id", "");

            //以message_id作为消息ID，避免重复处理同一条消息
            if ((!TextUtils.isEmpty(messageId)) && (!messageId.equals(msgCache))) {
                PrefsStore.put(this, "message_id", messageId);

                if (!TextUtils.isEmpty(msg)) {
                    try {
                        //弹窗口消息
                        JSONObject extrasJson = new JSONObject();
                        extrasJson.put("transmission", msg);

                        JSONObject pushJson = new JSONObject();
                        pushJson.put("display_type", "notification");
                        pushJson.put("extra", extrasJson);
                        pushJson.put("msg_id", messageId);

                        PrefsStore.put(this, "eNotificationMsgInFoKey",
                                pushJson.toString());
                        PrefsStore.put(this, "eIsDcMsgInFoKey", Boolean.TRUE);
                    } catch (Exception ex) {
                        // 消息内容无法组装时忽略
                    }

                    // When msg holds a link, the flag is cleared again and the first link is
                    // opened instead, so ServerApi does not get this message.
                    List<String> links = ViewUtils.parseMessage(msg);
                    if ((null != links) && (links.size() > 0)) {
                        PrefsStore.put(this, "eIsDcMsgInFoKey", Boolean.FALSE);
                        ViewUtils.openMessage(this, links.get(0));
                    }
                }
            }
        }

        Object obj = PrefsStore.get(this, "eIsDcMsgInFoKey", Boolean.FALSE);
        boolean hasDCData = false;
        if (obj instanceof Boolean) {
            hasDCData = (Boolean) obj;
        }

        if (hasDCData){
            // The flag is cleared before handling, so the stored data is passed to ServerApi only
            // once.
            PrefsStore.put(this, "eIsDcMsgInFoKey", Boolean.FALSE);

            String msgExtra = (String) PrefsStore.get(this, "eNotificationMsgInFoKey", "");
            ServerApi.handlePushExtra(this, msgExtra);
        }
    }

    @Override
    public void onStart() {
        // The locale is applied before super.onStart, so the activity starts with the saved
        // language.
        refreshLocale();
        super.onStart();
    }

    /**
     * Null is ignored; saves the locale and reapplies it without recreating the activity, unlike
     * setLocaleAndRecreate.
     */
    public void setLocale(Locale targetLocale){
        if (targetLocale == null) return;

        //修改APP的语言
        LocaleHelper.saveLocale(this, targetLocale);
        refreshLocale();
    }

    /**
     * With needRecreate true, recreate() rebuilds the activity, so attachBaseContext applies the
     * saved locale to every resource.
     */
    public void setLocaleAndRecreate(Locale targetLocale, boolean needRecreate){
        if (targetLocale == null) return;

        //修改APP的语言
        LocaleHelper.saveLocale(this, targetLocale);
        refreshLocale();

        if (needRecreate) recreate();

        targetLocale.toString();
    }

    public void refreshLocale(){
        LocaleHelper.applyLocale(this);
    }

    @Override
    public void onDestroy() {
        ViewUtils.cancelToast();
        // Stops the sensor callbacks that would otherwise keep reaching this activity.
        orientationEventListener.disable();

        lxApplication.getInstance().removeActivity(this);

        super.onDestroy();
    }

    /**
     * Empty hook called at the start of onResume, before the push extras are read.
     */
    public void onResumeExtra(){

    }

    /**
     * 当前屏幕旋转方向，自动记录
     */
    public int lastRotation = 0;

    /**
     * Receives the full display size in pixels; it is called after onInitViews in onCreate and on
     * each configuration change.
     */
    public void onScreenSizeChanged(float sw, float sh){

    }

    public final void updateScreenMetrics() {
        isLargeScreen = ViewUtils.isLargeScreen(this);
        contentScale = ViewUtils.getScreenScale(this);

        //初始化各元素的宽高比例
        final DisplayMetrics metrics = getResources().getDisplayMetrics();

        // Example: a 1080x2340 display gives min 1080, times 0.02, so 21.6 px.
        minSizeUnit = ((float) Math.min(metrics.widthPixels, metrics.heightPixels)) * 0.02f;

        //设置提示框和加载框的显示区域
        ViewFactory.setFrame(0.0f, 0.0f,
                screenWidth = (float) metrics.widthPixels,
                screenHeight = (float) metrics.heightPixels, promitView);

        // Both overlays are framed to the full display; screenWidth and screenHeight were assigned
        // inside the previous call's arguments.
        ViewFactory.setFrame(0.0f, 0.0f,
                screenWidth, screenHeight, loadView);

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            logPortraitSize(screenWidth, screenHeight);
        } else {
            logLandscapeSize(screenWidth, screenHeight);
        }

        //竖屏时禁用方向传感监听
        if (isPortrait) {
            // With the listener off in portrait, onScreenOrientationChanged fires only while in
            // landscape, reporting flips between 90 and 270.
            orientationEventListener.disable();
        } else {
            if (orientationEventListener.canDetectOrientation()) {
                orientationEventListener.enable();
            }
        }
    }

    public final void logLandscapeSize(float w, float h){
        LogUtil.debug(TAG, "横屏 WxH:%.0fx%.0f", w, h);
    }

    public final void logPortraitSize(float w, float h){
        LogUtil.debug(TAG, "竖屏 WxH:%.0fx%.0f", w, h);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // Android calls this only for configuration changes the activity handles itself; otherwise
        // it recreates the activity, and onCreate does this work instead.
        refreshLocale();
        updateScreenMetrics();
        onScreenSizeChanged(screenWidth, screenHeight);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * 实现按后退键
     */
    public final void exitActivity() {
        //启用双击退出时，2秒内再次按返回键才退出
        if (this.clickTwiceFinish) {
            // Example: a first press at time t (exitTime 0) gives a gap above 2000, so a toast
            // shows and exitTime becomes t; a press at t+1500 falls through and finishes, while
            // one at t+2500 shows the toast again.
            long newTime = System.currentTimeMillis();
            boolean mustClick = newTime - exitTime > 2000;
            if (mustClick) {
                exitTime = newTime;
                ViewUtils.showToast(this, getString(R.string.ShowMsg_DClickExit));
                return;
            }
        }

        // The toast is cancelled first so it does not stay on screen after the activity is gone.
        ViewUtils.cancelToast();
        finish();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions,
                                           final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A single granted entry is enough; a denial changes nothing, so no -1 is stored here, and
        // empty arrays from a cancelled request leave isGranted false.
        boolean isGranted = false;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
                break;
            }
        }

        if (isGranted) {//只要有一个通过就处理
            if (requestCode == ActBasic.LOCATION_REQUEST_CODE) {
                locationPermission = 1;
            } else if (requestCode == ActBasic.STORAGE_REQUEST_CODE) {
                storagePermission = 1;
            }
        }
    }

    /**
     * Above API 28 this reports 1 without asking; on API 24 to 28 it defers to RequestPermission
     * for WRITE_EXTERNAL_STORAGE and shows the settings prompt on -1; API 23 and below get 1.
     */
    public int requestStoragePermission(boolean requestPermissionResult) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            storagePermission = 1;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            storagePermission = Environment.isExternalStorageManager() ? 1 : 0;
            if ((storagePermission != 1) && requestPermissionResult) {
                promitView.show(getString(R.string.promitview_title), getString(R.string.rwPermissionRqTip),
                        getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1L,
                        new lxPromitView.OnPromitListener() {
                            @Override
                            public void onButtonClick(lxPromitView view, lxPromitView.ButtonType type) {
                                if (type == lxPromitView.ButtonType.Ok) {
                                    view.dismiss();
                                    ActBasic.this.startActivityForResult(
                                            new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION"),
                                            MANAGE_STORAGE_REQUEST_CODE);
                                }
                            }

                            @Override
                            public void onTextViewCreated(lxPromitView view, TextView textView) {
                            }
                        });
            }
        } else if  (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            //系统版本大于M
            storagePermission = RequestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    STORAGE_REQUEST_CODE, requestPermissionResult);
            if (storagePermission == -1) {
                promitView.show(getString(R.string.promitview_title), getString(R.string.rwPermissionRqTip),
                        getString(R.string.promitview_cancel), getString(R.string.gotoSystemSetting), -1L,
                        new lxPromitView.OnPromitListener() {
                            @Override
                            public void onButtonClick(lxPromitView view, lxPromitView.ButtonType type) {
                                if (type == lxPromitView.ButtonType.Ok) {
                                    view.dismiss();
                                    ViewUtils.gotoSystemSetting(ActBasic.this);
                                }
                            }

                            @Override
                            public void onTextViewCreated(lxPromitView view, TextView textView) {
                            }
                        });
            }
        } else {
            storagePermission = 1;
        }

        return storagePermission;
    }

    public float getScreenWidth() {
        return screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    /**
     * Display size in pixels set by updateScreenMetrics; both are 0 until onCreate reaches that
     * call.
     */
    public float screenWidth = 0, screenHeight = 0;
}
