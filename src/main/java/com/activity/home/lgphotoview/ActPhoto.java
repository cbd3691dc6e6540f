/*
 * A full-screen viewer that pages through image and video paths passed in the launching Intent.
 * The user can delete, share or inspect the current item, and the deleted paths go back to the
 * caller. onCreate reads the extras and clears Picasso's cache for every path. It then builds the
 * views through initViews and layoutViews, fills the adapter and selects the requested item. The
 * page listener, deleteCurrentPhoto and onCreate each keep the "n/total" counter and the title
 * matched to the pager's current item. Deleted paths collect in deletedPaths until
 * finishWithResult puts them in the result Intent.
 */
package com.activity.home.lgphotoview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.almeDor.lxImg;
import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import unnamed.FileUtils;

public class ActPhoto extends Activity {
    // 定义常量
    public static final String TAG = "ActPhoto";

    /**
     * Intent extra keys read in onCreate: a String array of paths, the path to show first, a
     * bottom-button flag and a local-file flag. Callers must use these exact strings.
     */
    public static final String KEY_PATH_LIST = "ePathListKey";
    public static final String KEY_CUR_SEL_ITEM = "eCurSelItem";
    public static final String KEY_HAS_BTM_BTN = "eHasBtmBtnKey";
    public static final String KEY_IS_LOCAL_FILE = "eIsLocadFile";

    /**
     * onRequestPermissionsResult checks for this code before it retries the pending share.
     */
    public static final int PERMISSION_REQUEST_CODE = 1;

    // 定义常量
    public static final String[] EMPTY_STRING_ARRAY = new String[0];
    public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

    // 控件
    public FrameLayout mainView = null;
    public FrameLayout topView = null;
    public TextView countText = null;
    public TextView titleText = null;

    public lxImg delButton = null;
    public lxImg fileInfoButton = null;
    public lxImg shareButton = null;
    public lxImg returnButton = null;
    public lgPicViewPager viewPager = null;
    public lgPhotoAdapter photoAdapter = null;

    /**
     * Created in initViews and added to mainView; layoutViews then sizes it to the whole screen.
     */
    public lxPromitView promptView = null;

    /**
     * Launch parameters copied from the Intent in onCreate. isLocalFile becomes false when there
     * is no Intent, but true when the Intent only lacks the extra.
     */
    public boolean hasBottomButtons = false;
    public String selectedPath = null;
    public String[] pathList = null;
    public boolean isLocalFile = true;

    /**
     * Paths the user removed, each stored once because deleteCurrentPhoto checks contains first.
     * onCreate clears it, and finishWithResult returns it under "DelPaths".
     */
    public final List<String> deletedPaths = new ArrayList<String>();

    /**
     * Set only by onRequestPermissionsResult, and only for PERMISSION_REQUEST_CODE.
     */
    public boolean permissionGranted = false;

    /**
     * The which argument is ignored, so any button of a dialog that uses this listener deletes the
     * current item.
     */
    public DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            deleteCurrentPhoto();
        }
    };

    // 信息窗口
    public PopupWindow infoPopup = null;
    /**
     * Equals btnSize from layoutViews, i.e. 11% of the smaller screen dimension.
     */
    public float barSize = 0;

    //待分享的路径
    public String pendingSharePath = null;

    // 图片改变页面时改变项目
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        // position is zero-based, so the first of 5 pages shows "1/5". The title comes from
        // formatFileName of that item's path.
        public void onPageSelected(int position) {
            if (photoAdapter == null)
                return;

            int itemCount = photoAdapter.getCount();
            String countTxt = String.format(Locale.ENGLISH, "%d/%d", (position + 1), itemCount);
            String curItmName = photoAdapter.getItems().get(position);
            String fileName = formatFileName(curItmName);
            countText.setText(countTxt);
            titleText.setText(fileName);
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        public void onPageScrollStateChanged(int state) {
        }
    };

    // 格式化文件名
    public static String formatFileName(String fullPath) {
        // Works on the file name only and ignores the directory. Null input gives null rather than
        // an empty string.
        if (fullPath == null)
            return null;

        File file = new File(fullPath);
        String fileName = file.getName();
        StringBuilder builder = new StringBuilder();

        // 读取文件名中的数字
        boolean haveDigit = false;
        // Collects the first run of digits and stops at the first non-digit after it, so later
        // digit groups are ignored. Non-digits before the run are skipped.
        for (int index = 0; index < fileName.length(); index++) {
            char ch = fileName.charAt(index);
            if (ch >= '0' && ch <= '9') {
                builder.append(ch);
                haveDigit = true;
            } else if (haveDigit) {
                break;
            }
        }

        // 判断是否需要重写修改格式
        if (builder.length() < 14) {
            return fileName;
        } else {
            // Example: "VID12345678901234x.mp4" collects "12345678901234" and becomes "1234-56-78
            // 90:12:34".
            fileName = builder.subSequence(0, 4) + "-" +
                    builder.subSequence(4, 6) + "-" +
                    builder.subSequence(6, 8) + " " +
                    builder.subSequence(8, 10) + ":" +
                    builder.subSequence(10, 12) + ":" +
                    builder.subSequence(12, 14);
        }

        return fileName;
    }

    // 请求权限
    public final boolean requestPermission(String permission, int requestCode, boolean needRequest) {
        // 检测权限
        int status = ContextCompat.checkSelfPermission(this, permission);
        // Returns true at once when the permission is already granted. Otherwise it can ask the
        // system, whose answer arrives later in onRequestPermissionsResult, so false means "not
        // granted yet".
        if (status == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        // 请求权限
        if (needRequest) {
            ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        }
        return false;
    }

    // 请求权限
    public final boolean requestPermissions(String[] permissionList, int requestCode, boolean needRequest) {
        // A null or empty list returns false, not true.
        if (permissionList == null || permissionList.length == 0) {
            return false;
        }

        // 判断未获取的权限
        List<String> permissions = new ArrayList<String>();
        // Only missing permissions are gathered, so the request asks for just those.
        for (String permission : permissionList) {
            int status = ContextCompat.checkSelfPermission(this, permission);
            if (status != PackageManager.PERMISSION_GRANTED) {
                permissions.add(permission);
            }
        }

        //需要获取权限
        if (permissions.size() == 0) {
            // True only when every listed permission is already granted.
            return true;
        } else if (needRequest) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), requestCode);
        }
        return false;
    }

    // 初始化视图
    public final void initViews() {
        // 获取控件
        this.mainView = this.findViewById(R.id.ActPhotoMainView);
        // These lookups need the layout set by setContentView in onCreate first, or they return
        // null.
        this.topView = this.findViewById(R.id.ActPhotoTopView);
        this.countText = this.findViewById(R.id.ActPhotoCountText);
        this.titleText = this.findViewById(R.id.ActPhotoTitleText);
        this.delButton = this.findViewById(R.id.ActPhotoDelBtn);
        this.fileInfoButton = this.findViewById(R.id.ActPhotoFileInFoBtn);
        this.shareButton = this.findViewById(R.id.ActPhotoShareBtn);
        this.returnButton = this.findViewById(R.id.ActPhotoReturnBtn);
        this.viewPager = this.findViewById(R.id.ActPhotoViewPager);

        // 初始化对象
        this.delButton.setImages(false, R.mipmap.file_delete_nor, R.mipmap.file_delete_sel);
        this.fileInfoButton.setImages(false, R.mipmap.fileinfor_nor, R.mipmap.fileinfor_sel);
        this.shareButton.setImages(false, R.mipmap.setup_shear_nor, R.mipmap.setup_shear_sel);
        this.returnButton.setImages(false, R.mipmap.returnbtn_hig, R.mipmap.returnbtn_sel);
        // The adapter starts empty here; onCreate fills it with the path list after initViews
        // returns.
        this.photoAdapter = new lgPhotoAdapter(this);

        // 设置适配器
        this.viewPager.setAdapter(this.photoAdapter);

        // 页面切换监听
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);

        // 设置适配器事件：点击图片切换顶部栏的显示
        this.photoAdapter.itemClickListener = new lgPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String path) {
                // A tap on a picture toggles the top bar. A bar that is GONE or INVISIBLE becomes
                // VISIBLE, and a visible one becomes GONE.
                topView.setVisibility(topView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            }
        };

        //删除按钮按下事件
        this.delButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first. Only the Ok button is handled here: it deletes the
                // current item and then dismisses the prompt.
                promptView.show(ActPhoto.this.getString(R.string.promitview_title), ActPhoto.this.getString(R.string.promitview_MakeSureDelFile), getString(R.string.promitview_cancel), getString(R.string.promitview_determine), 0L, new lxPromitView.OnPromitListener() {
                    @Override
                    public void onButtonClick(lxPromitView promitView, lxPromitView.ButtonType btnType) {
                        if (btnType == lxPromitView.ButtonType.Ok) {
                            deleteCurrentPhoto();
                            promitView.dismiss();
                        }
                    }

                    @Override
                    public void onTextViewCreated(lxPromitView promitView, TextView infoText) {

                    }
                });
            }
        });

        //本地文件信息
        this.fileInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current item is looked up from the adapter at click time, so it reflects
                // earlier deletions.
                int pos = viewPager.getCurrentItem();
                String path = photoAdapter.getItem(pos);

                showFileInfo(path);
            }
        });

        //分享文件
        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same lookup as the info button; shareFile ignores an empty path.
                int pos = viewPager.getCurrentItem();
                String path = photoAdapter.getItem(pos);

                shareFile(path);
            }
        });

        //返回关闭文件列表
        this.returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through finishWithResult so the caller still receives the deleted paths.
                ActPhoto.this.finishWithResult();
            }
        });

        // Added after the layout's children, so in the FrameLayout it draws above them.
        this.promptView = new lxPromitView(ActPhoto.this);
        this.mainView.addView(promptView);
    }

    //删除当前选中的图库文件
    public final void deleteCurrentPhoto() {
        if (this.viewPager == null)
            return;

        // The path must be read before removeItem, since the pager position doubles as the adapter
        // index.
        int curItem = this.viewPager.getCurrentItem();
        String path = this.photoAdapter.getItem(curItem);
        // Deleting the same path twice still records it once.
        if (!this.deletedPaths.contains(path)) {
            this.deletedPaths.add(path);
        }
        this.photoAdapter.removeItem(curItem);

        // 重置相册的适配器
        this.viewPager.setAdapter(this.photoAdapter);

        // Setting the adapter again makes the pager rebuild its pages from the shortened list. The
        // index is then clamped. Deleting index 4 of 5 leaves 4 items, so curItem becomes 3 and
        // the counter reads "4/4". Deleting index 1 of 5 keeps index 1, which now holds the next
        // file, shown as "2/4".
        int itemCount = this.photoAdapter.getCount();
        if (itemCount > 0) {
            if (curItem >= itemCount)
                curItem = itemCount - 1;
            this.viewPager.setCurrentItem(curItem);

            String pathFull = this.photoAdapter.getItems().get(curItem);
            if (this.countText != null) {
                this.countText.setText((curItem + 1) + "/" + itemCount);
            }
            if (this.titleText != null) {
                this.titleText.setText(formatFileName(pathFull));
            }
        }
        // 没有文件了
        else {
            // With nothing left, the counter reads "0/0" and the title is cleared.
            if (this.countText != null) {
                this.countText.setText("0/0");
            }
            if (this.titleText != null) {
                this.titleText.setText("");
            }
        }

        // Delete, info and share are switched off once the list is empty, so they can't act on a
        // missing item.
        this.setButtonsEnabled(itemCount > 0);
    }

    // 按下返回
    @Override
    public void onBackPressed() {
        // Back also returns the deleted paths instead of a plain cancel.
        this.finishWithResult();
    }

    // 界面改变
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Recomputes sizes and positions from the display metrics after the change.
        super.onConfigurationChanged(newConfig);

        // 重新布局
        this.layoutViews();

        // 获取方向
        int curOrientation = this.getResources().getConfiguration().orientation;
    }

    // 界面创建
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 保持屏幕常亮，锁屏时也显示
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Keeps the screen on, turns it on, and shows the activity over the lock screen.
        this.getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        // Must come before initViews, whose findViewById calls depend on this layout.
        this.setContentView(R.layout.act_photo);

        //获取参数
        Intent InData = this.getIntent();
        // Each value falls back to a default when the Intent or the extra is missing.
        this.hasBottomButtons = InData != null && InData.getBooleanExtra(KEY_HAS_BTM_BTN, false);
        this.selectedPath = InData == null ? null : InData.getStringExtra(KEY_CUR_SEL_ITEM);
        this.pathList = InData == null ? null : InData.getStringArrayExtra(KEY_PATH_LIST);
        this.isLocalFile = InData != null && InData.getBooleanExtra(KEY_IS_LOCAL_FILE, true);

        // Clears Picasso's cache for each path so replaced files load again. A video path is
        // invalidated under path plus lgPhotoAdapter.picSuffix instead of the video path itself.
        if (pathList != null) {
            for (int i = 0; i < pathList.length; i++) {
                String path = pathList[i];
                boolean isVideo = FileUtils.hasExtension(path, "mov", "mp4", "avi");
                if (isVideo) {
                    path = path + lgPhotoAdapter.picSuffix;
                }
                Picasso.with(this).invalidate(new File(path));
            }
        }

        // 初始化视图
        this.initViews();
        this.layoutViews();

        // Starts every launch with no deletions recorded.
        this.deletedPaths.clear();
        int pathCount = this.pathList == null ? 0 : pathList.length;

        //显示各参数
        if (pathList != null && pathList.length > 0) {
            // 设置项目
            this.photoAdapter.setItems(Arrays.asList(this.pathList), null);

            // A negative index falls back to the first item, and one past the end falls back to
            // the last. For example, with 3 paths -1 becomes 0 and the counter reads "1/3".
            int selItem = this.photoAdapter.indexOfItem(this.selectedPath);
            selItem = selItem < 0 ? 0 : (selItem >= this.pathList.length ? (this.pathList.length - 1) : selItem);
            this.countText.setText(String.format(Locale.ENGLISH, "%d/%d", (selItem + 1), this.pathList.length));
            this.titleText.setText(formatFileName(this.photoAdapter.getItem(selItem)));
            // The counter and title are filled just above, not through pageChangeListener.
            this.viewPager.setCurrentItem(selItem);
        }

        // With no paths the adapter stays empty and the three action buttons are disabled.
        setButtonsEnabled(this.photoAdapter.getCount() > 0);
    }

    @Override
    public void onDestroy() {
        FileUtils.release();

        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new Intent for getIntent, but the shown list is not reloaded, since onCreate
        // does not run again.
        if (intent != null) {
            setIntent(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Any denial makes isSuccess false. An empty grantResults array skips the loop and leaves
        // it true.
        boolean isSuccess = true;
        for (int grant : grantResults) {
            if (grant != PackageManager.PERMISSION_GRANTED) {
                isSuccess = false;
                break;
            }
        }

        // A grant for this code shares pendingSharePath again; other codes are ignored.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            this.permissionGranted = isSuccess;
            if (isSuccess) {
                this.shareFile(this.pendingSharePath);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    // 返回结果
    public final void finishWithResult() {
        // Always returns RESULT_OK, with an empty "DelPaths" array when nothing was deleted.
        Intent intent = new Intent();
        intent.putExtra("DelPaths", this.deletedPaths.toArray(EMPTY_STRING_ARRAY));
        this.setResult(Activity.RESULT_OK, intent);

        this.deletedPaths.size();
        // 完成
        this.finish();
    }

    //分享文件
    public final void shareFile(String path) {
        // Ignores calls made before initViews, or with a null or empty path.
        if (photoAdapter == null || viewPager == null || TextUtils.isEmpty(path)) {
            return;
        }

        //记录待分享的路径
        this.pendingSharePath = path;
        // Only 0 counts as success. Starting at -1 means a file type matching neither list ends in
        // the failure toast.
        int ret = -1;
        int curItem = this.viewPager.getCurrentItem();

        //图片或视频分享
        if (FileUtils.hasExtension(path, "jpeg", "jpg", "png", "gif")) {
            ArrayList<String> paths = new ArrayList<String>();
            paths.add(path);

            // Images are sent as a one-element list.
            ret = FileUtils.shareImages(this, paths, this.getString(R.string.AlbumChooserTitle_ShareImg), 50);
        } else if (FileUtils.hasExtension(path, "mov", "mp4", "avi", "3gp")) {
            // Videos also accept 3gp here.
            ret = FileUtils.shareVideo(this, path, this.getString(R.string.AlbumChooserTitle_ShareRec));
        }

        //分享失败
        if (ret != 0) {
            // Shown for any non-zero result, including the case where no share was attempted.
            FileUtils.showToast(this, this.getString(R.string.ShowMsg_Fail));
        }
    }

    // 重新布局
    public final void layoutViews() {
        // 获取屏幕宽高
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Width is the larger metric and height the smaller, so the layout is always
        // landscape-shaped and minSize equals height. For example, 1080x2340 gives width 2340,
        // height 1080, space 27 and btnSize 118.8.
        float width = Math.max(metrics.widthPixels, metrics.heightPixels);
        float height = Math.min(metrics.widthPixels, metrics.heightPixels);
        float minSize = Math.min(width, height);

        float space = minSize * 0.025f;
        float btnSize = minSize * 0.11f;
        this.barSize = btnSize;

        // 布局
        FileUtils.layoutView(0, 0, width, height, this.promptView);
        // The top bar spans the full width. The return button sits one space from the left, and
        // the counter follows it, three buttons wide. The title spans the whole bar, while delete,
        // info and share line up leftward from the right edge. With the numbers above, they start
        // at x = 2194.2, 2075.4 and 1956.6.
        FileUtils.layoutView(0, 0, width, btnSize, this.topView);
        FileUtils.layoutView(space, 0, btnSize, btnSize, this.returnButton);
        FileUtils.layoutView(space + btnSize + space, 0, btnSize * 3, btnSize, this.countText);
        FileUtils.layoutView(0, 0, width, btnSize, this.titleText);
        FileUtils.layoutView(width - btnSize - space, 0, btnSize, btnSize, this.delButton);
        FileUtils.layoutView(width - btnSize - space - btnSize, 0, btnSize, btnSize, this.fileInfoButton);
        FileUtils.layoutView(width - btnSize - space - btnSize - btnSize, 0, btnSize, btnSize, this.shareButton);
        // The pager fills the whole screen.
        FileUtils.layoutView(0, 0, width, height, this.viewPager);
        // 修改字体
        this.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSize * 0.4f);
        // Text is sized in pixels at 40% of btnSize, e.g. about 47.5 px for 118.8.
        this.countText.setTextSize(TypedValue.COMPLEX_UNIT_PX, btnSize * 0.4f);
    }

    // 设置按钮是否可用
    public final void setButtonsEnabled(boolean enabled) {
        // The return button is never disabled, so the user can always leave.
        this.delButton.setEnable(enabled);
        this.fileInfoButton.setEnable(enabled);
        this.shareButton.setEnable(enabled);
    }

    //文件信息
    public final void showFileInfo(String path) {
        // An empty path becomes null and stops here, as does a path that is not an existing
        // regular file.
        File localFile = TextUtils.isEmpty(path) ? null : new File(path);

        //有文件才弹出信息框
        if (mainView == null || localFile == null || !localFile.isFile() || !localFile.exists()) {
            return;
        }

        //目标高度，与屏幕宽高相关
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Uses the raw metrics, not the larger/smaller pair, so the popup size depends on the
        // current orientation.
        float srcWith = metrics.widthPixels;
        float srcHeight = metrics.heightPixels;

        //弹出窗口宽高，宽度为高度的2倍
        float itemHeight = srcHeight * 0.5f;
        // Width is twice the height. For example, a screen height of 1080 gives a 1080x540 popup
        // with a margin of 54.
        float itemWidth = itemHeight * 1000 / 500;
        float margin = itemHeight * 0.1f;
        int marginSize = (int) margin;

        //设置子视图参数
        FrameLayout mainWindowView = (FrameLayout) getLayoutInflater().inflate(R.layout.lx_confirm_window, null);
        TextView infoText = new TextView(this);
        mainWindowView.addView(infoText);
        infoText.setVerticalScrollBarEnabled(true);
        infoText.setMovementMethod(ScrollingMovementMethod.getInstance());
        infoText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        infoText.setTextColor(Color.WHITE);
        // The one-argument setTextSize takes scaled pixels, so a margin of 54 gives 17.82 sp.
        infoText.setTextSize(margin * 0.33f);
        infoText.setPadding(marginSize, marginSize / 2, marginSize, marginSize / 2);
        infoText.setLineSpacing(margin, 0.25f);
        FileUtils.layoutView(0, 0, itemWidth, itemHeight, infoText);
        FileUtils.setRoundedBackground(0x80000000, 0x2, Color.WHITE, itemHeight * 0.05f, infoText);

        //视频详细信息
        String detailStr = null;

        // 获取信息
        try {
            // Defaults keep "0x0" and a "00:00" duration when no metadata can be read.
            String videoWidth = "0";
            String videoHeight = "0";
            String videoDur = "0";
            String videoBitRate = "0";
            String videoMime = null;

            // 图片文件的大小
            boolean isImage = FileUtils.hasExtension(path, "jpg", "png", "jpeg");
            // Only jpg, png and jpeg are measured, and inJustDecodeBounds reads the size without
            // loading pixels. Other types keep 0x0 unless they are mov, avi or mp4.
            if (isImage) {
                // 获取文件的尺寸
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);

                videoWidth = "" + opts.outWidth;
                videoHeight = "" + opts.outHeight;
            } else if (FileUtils.hasExtension(path, "mov", "avi", "mp4")) {
                // Released in finally, so the retriever is freed even when setDataSource throws.
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(localFile.getAbsolutePath());

                    videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    videoDur = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    videoBitRate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                    videoMime = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
                } catch (Exception error) {
                    error.printStackTrace();
                } finally {
                    // 释放
                    retriever.release();
                }

                // extractMetadata can return null for a missing key, so each value falls back to
                // its default.
                videoWidth = videoWidth == null ? "0" : videoWidth;
                videoHeight = videoHeight == null ? "0" : videoHeight;
                // Duration comes in milliseconds and is truncated to seconds. For example, 125400
                // ms becomes 125 s and shows as 02:05. Non-numeric text makes parseInt throw, and
                // the outer catch then leaves infoText empty.
                int durationInSec = videoDur == null ? 0 : (Integer.parseInt(videoDur) / 1000);
                int durMin = durationInSec / 60;
                int durSec = durationInSec % 60;
                int bitRate = videoBitRate == null ? 0 : Integer.parseInt(videoBitRate);

                detailStr =
                        getString(R.string.album_file_info_videoDur) + String.format(Locale.ENGLISH, "%02d:%02d", durMin, durSec) + "\n" +
                                getString(R.string.album_file_info_bitrate) + FileUtils.formatByteCount(bitRate) + "/s\n" +
                                getString(R.string.album_file_info_mimetype) + (videoMime == null ? "*" : videoMime) + "\n";
            }

            // 设置信息
            String createTimeStr = null;
            String modifiedTimeStr = null;
            // Creation time is read only on API 26 and up, through java.nio.file. Older versions
            // leave createTimeStr null, so the creation line is omitted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BasicFileAttributeView basicView =
                        Files.getFileAttributeView(localFile.toPath(),
                                BasicFileAttributeView.class,
                                LinkOption.NOFOLLOW_LINKS);
                // Can throw when the attributes can't be read. The outer catch then skips setText,
                // but the popup still opens.
                BasicFileAttributes basicFile = basicView.readAttributes();
                createTimeStr = FileUtils.formatTime(null, basicFile.creationTime().toMillis());
                modifiedTimeStr = FileUtils.formatTime(null, basicFile.lastModifiedTime().toMillis());
            } else {
                modifiedTimeStr = FileUtils.formatTime(null, localFile.lastModified());
            }

            // 显示内容
            String infoTxt =
                    getString(R.string.album_file_info_fname) + localFile.getName() + "\n" +
                            getString(R.string.album_file_info_fwh) + videoWidth + "x" + videoHeight + "\n" +
                            getString(R.string.album_file_info_fsize) + FileUtils.formatFileSize(localFile.length()) + "\n" +
                            (createTimeStr == null ? "" : getString(R.string.album_file_info_fctime) + createTimeStr + "\n") +
                            getString(R.string.album_file_info_fmtime) + modifiedTimeStr + "\n" +
                            (detailStr == null ? "" : detailStr) +
                            getString(R.string.album_file_info_fpath) + localFile.getParent() + "\n";
            // Line order: name, size in pixels, file size, optional creation time, modification
            // time, optional video details, then the parent folder.
            infoText.setText(infoTxt);
        } catch (Exception error) {
            error.printStackTrace();
        }

        // 创建弹出窗口
        infoPopup = new PopupWindow(mainWindowView, (int) itemWidth, (int) itemHeight);
        infoPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        infoPopup.setFocusable(true);
        infoPopup.setOutsideTouchable(true);
        infoPopup.update();
        infoPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
            }
        });

        // 显示窗口
        infoPopup.showAsDropDown(mainView, (int) (srcWith - itemWidth) / 2, (int) (-srcHeight + (srcHeight - itemHeight) / 2));
    }
}
