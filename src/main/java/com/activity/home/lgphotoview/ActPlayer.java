/*
 * Runs a full-screen landscape video player: it reads a path and title from the launching Intent,
 * starts playback half a second after creation, and draws each frame the player delivers onto the
 * GL view. A background ticker thread does not touch views; it posts a progress refresh every 200
 * ms or so, and a hide-controls message after 4 s without activity, to the main-thread handler.
 * Dragging the bottom bar pauses playback when the drag starts and seeks when it ends. Listeners,
 * player callbacks and the ticker are attached in onResume and detached in onPause, and onDestroy
 * releases the player and drains the handler queue.
 */
package com.activity.home.lgphotoview;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briviLio.lxAVPlayer;
import com.briviLio.lxEglView;
import com.almeDor.lgTouchView;
import com.mjx.mdrone.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.ViewUtils;

public class ActPlayer extends Activity  implements lxAVPlayer.AVPlayerInterface,
        lxEglView.GestureCbk,View.OnClickListener, lgTouchView.OnValueChangeListener {
    public static final String TAG = "ActPlayer";
    public static final String PLAY_PATH_KEY = "PlayPathKey";
    public static final String PLAY_TITLE_KEY = "PlayTitleKey";
    public static final String PLAY_DATE_TIME_KEY = "PlayDateTimeKey";
    /**
     * Message codes the ticker thread posts to handler; handler acts on MSG_HIDE_CONTROLS and
     * MSG_UPDATE_TIME.
     */
    public static final int MSG_HIDE_CONTROLS = 1;
    public static final int MSG_SHOW_PROGRESS = 2;
    public static final int MSG_UPDATE_TIME = 3;
    /**
     * Refreshed in onCreate and on every configuration change before layoutViews uses it.
     */
    public DisplayMetrics displayMetrics = null;
    public int extraInt1 = 0;
    public int extraInt2 = 0;
    public lxAVPlayer player = null;
    public TickerThread playThread = null;

    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmssSSS", Locale.ENGLISH);

    public lxEglView eglView = null;
    public ProgressBar loadProgress = null;
    public FrameLayout topBar = null;
    public Button breakBtn = null;
    public TextView titleText = null;
    public Button photoBtn = null;
    public FrameLayout stateView = null;
    public Button playBtn = null;
    public lgTouchView touchView = null;
    public TextView timeText = null;
    public ProgressBar timeProgress = null;
    /**
     * Static, so it outlives the activity instance; onResume reads it to decide whether to
     * continue, and onCreate forces it back to true for each new playback.
     */
    public static boolean playing = true;

    /**
     * Besides pausing or continuing the player and swapping the icon, it restarts the 4 s
     * auto-hide countdown by stamping the ticker's activity time.
     */
    private void updatePlayState(boolean play) {
        playing = play;
        if(play) {
            player.ContinuePlay();
            playBtn.setBackgroundResource(R.mipmap.horizontal_play);
        }else {
            player.PausePlay();
            playBtn.setBackgroundResource(R.mipmap.horizontal_stop);
        }

        if(playThread != null) {
            playThread.lastActivityTime = System.currentTimeMillis();
        }
    }

    /**
     * Splits milliseconds into minutes and seconds with integer division, e.g. curMs 75500 and
     * durMs 125000 give "01:15/02:05"; minutes are not capped, so 3700000 ms shows as "61:40". The
     * drag range is set to the duration, so touch values are in ms and can go straight to
     * SeekTimeMs.
     */
    private void showProgress(int curMs, int durMs) {
        int cS = curMs/1000, cSec = cS%60, cMin = cS/60;
        int dS = durMs/1000, dSec = dS%60, dMin = dS/60;
        String timeString = String.format(Locale.ENGLISH ,"%02d:%02d/%02d:%02d",cMin , cSec , dMin , dSec);
        timeText.setText(timeString);

        // 更新控制条值
        touchView.enabled = true;
        touchView.maxValue = durMs;
        touchView.minValue = 0;
        touchView.value = curMs;
        timeProgress.setMax(durMs);
        timeProgress.setProgress(curMs);
    }

    /**
     * Must run after setContentView, since every lookup reads the inflated layout; layoutViews
     * depends on these fields being set.
     */
    private void bindViews() {
        eglView = findViewById(R.id.lxPlayerEglView);
        loadProgress = findViewById(R.id.lgPlayerLoadProgress);
        topBar = findViewById(R.id.lgPlayerTobBar);
        breakBtn = findViewById(R.id.lgPlayerBreakBtn);
        titleText = findViewById(R.id.lgPlayerTitle);
        photoBtn = findViewById(R.id.lgPlayerPhotoBtn);
        stateView = findViewById(R.id.lgPlayerStateView);
        playBtn = findViewById(R.id.lgPlayerPlayBtn);
        touchView = findViewById(R.id.lgPlayerTouchView);
        timeText = findViewById(R.id.lgPlayerTimeText);
        timeProgress = findViewById(R.id.lgPlayerTimeProgress);

        // 设置按钮点击事件
        breakBtn.setOnClickListener(this);
        photoBtn.setVisibility(View.GONE);
        playBtn.setOnClickListener(this);

        // 设置拖动条属性
        touchView.maxValue = 1000;
        touchView.minValue = 0;
        touchView.value = 0;
        timeProgress.setMax(1000);
        timeProgress.setProgress(0);

        eglView.setContentMode(lxEglView.ContentMode.AspectFit);
    }

    /**
     * All bar sizes scale with screen height; with a 1080 px height, cellH is 118.8 px and
     * cellMargin is 27 px, so both bars are 118.8 px tall.
     */
    private void layoutViews(DisplayMetrics dm) {
        float screenW = dm.widthPixels;
        float screenH = dm.heightPixels;
        float cellMargin = 0.025f*screenH;
        float cellH = 0.11f*screenH;
        float X = 0.0f;
        float Y = 0.0f;
        float W = screenW;
        float H = 0.0f;
        float S = 0.0f;
        float size = 0.0f;
        // 视频播放窗口区域
        X = 0.0f;
        Y = 0.0f;
        W = screenW;
        H = screenH + 10.0f;
        ViewUtils.setViewFrame(X,Y,W,H,eglView);
        // 菊花区域
        S = cellH;
        // Centres a square spinner one cell high, e.g. 1920x1080 gives a 118.8 px square at
        // (900.6, 480.6).
        X = (0.5f*screenW - 0.5f*S);
        Y = (0.5f*screenH - 0.5f*S);
        W = S;
        H = S;
        ViewUtils.setViewFrame(X,Y,W,H,loadProgress);

        // 顶部条区域
        X = 0.0f;
        Y = 0.0f;
        W = screenW;
        H = cellH;
        ViewUtils.setViewFrame(X,Y,W,H,topBar);
        // 退出按钮
        X = 0.0f;
        Y = 0.0f;
        W = cellH;
        H = cellH;
        ViewUtils.setViewFrame(X,Y,W,H,breakBtn);
        // 标题文字
        X = cellH;
        Y = 0.0f;
        // The title fills the gap between the exit button on the left and the photo button on the
        // right, and its text is 40% of the bar height.
        W = screenW-2.0f*cellH;
        H = cellH;
        size = 0.4f*H;
        ViewUtils.setViewFrame(X,Y,W,H,titleText);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
        // 截图按钮
        X = screenW-cellH;
        Y = 0.0f;
        W = cellH;
        H = cellH;
        ViewUtils.setViewFrame(X,Y,W,H,photoBtn);

        // 底部条区域
        X = 0.0f;
        Y = screenH-cellH;
        W = screenW;
        H = cellH;
        ViewUtils.setViewFrame(X,Y,W,H,stateView);
        // 播放按钮
        X = cellMargin/2.0f;
        Y = 0.0f;
        W = cellH;
        H = cellH;
        ViewUtils.setViewFrame(X,Y,W,H,playBtn);
        // 时间滚动条
        float sY = 0.125f;
        X = cellMargin+cellH;
        Y = (cellH-sY*cellH)/2.0f;
        W = screenW-cellMargin-cellH-cellMargin;
        H = sY * cellH;
        ViewUtils.setViewFrame(X,Y,W,H,timeProgress);
        // 时间拖动区
        Y = 0.0f;
        H = cellH;
        ViewUtils.setViewFrame(X,Y,W,H,touchView);

        // 时间文字区域
        X = 0.0f;
        // Time text sits in the lower half of the bottom bar at 0.6 of that half, i.e. 0.3 of
        // cellH.
        Y = 0.5f*cellH;
        W = screenW;
        H = 0.5f*cellH;
        size = 0.6f*H;
        ViewUtils.setViewFrame(X,Y,W,H,timeText);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX,size);
    }

    /**
     * Checks the state first so StopPlay is only issued when the player is not already stopped.
     */
    private void stopPlayback() {
        if(player != null) {
            if(player.PlayState() != lxAVPlayer.Ste.Stop) {
                player.StopPlay();
            }
        }
    }

    // 菜单控制区域
    private void setControlsVisibility(int visibility) {
        topBar.setVisibility(visibility);
        stateView.setVisibility(visibility);
        if(playThread != null) {
            playThread.lastActivityTime = (visibility == View.VISIBLE)
                    ? System.currentTimeMillis() : -1;
        }
    }

    // 播放定时器
    public class TickerThread extends Thread {
        public long lastActivityTime = System.currentTimeMillis();
        public boolean stopped = false;
        public long lastUpdateTime = 0;

        @Override
        public void run() {
            while(!stopped) {
                try {
                    Thread.sleep(50);
                }catch (InterruptedException e) {
                    // stopTicker interrupts the sleep, so the loop ends at once instead of waiting
                    // for the next stopped check.
                    break;
                }

                // 更新播放进度
                long currentTime = System.currentTimeMillis();
                // Throttles progress refreshes to one per 200 ms; lastUpdateTime starts at 0, so
                // the first pass always sends one.
                if(currentTime - lastUpdateTime > 200) {
                    lastUpdateTime = currentTime;
                    handler.sendEmptyMessage(MSG_UPDATE_TIME);
                }

                // 暂停或拖动4s自动隐藏菜单
                if (lastActivityTime > 0) {
                    // If the clock has gone backwards, the countdown restarts from now rather than
                    // waiting through a negative interval.
                    if(currentTime < lastActivityTime) {
                        lastActivityTime = currentTime;
                    }

                    long hideControlsInterval = 4000;
                    if (currentTime - lastActivityTime > hideControlsInterval) {
                        // Resetting to -1 before sending makes the hide message fire once per
                        // countdown rather than every 50 ms afterwards.
                        lastActivityTime = -1;
                        handler.sendEmptyMessage(MSG_HIDE_CONTROLS);
                    }
                }
            }
        }
    }

    /**
     * Keeps at most one ticker alive; onResume can call this repeatedly.
     */
    private void startTicker() {
        if (playThread == null) {
            playThread = new TickerThread();
            playThread.start();
        }
    }

    /**
     * Does not wait for the thread to exit; dropping the reference lets the next startTicker
     * create a fresh thread.
     */
    private void stopTicker() {
        if (playThread != null) {
            playThread.stopped = true;
            playThread.interrupt();
            playThread = null;
        }
    }
    // 定时器控制区域

    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_HIDE_CONTROLS:
                    setControlsVisibility(View.GONE);
                    break;
                case MSG_UPDATE_TIME:
                    // Refreshes only while playing, so a paused or mid-drag position shown by the
                    // touch handler is not overwritten.
                    if(player.PlayState() == lxAVPlayer.Ste.Start) {
                        long curP = player.GetCurTimeMs();
                        long totP = player.GetDurTimeMs();
                        showProgress((int)curP,(int)totP);
                    }
                    break;
            }
        }
    };

    // TouchViewListener
    @Override
    public void onValueChanged(float value, int eventType) {
        if(eventType == 1) {
            // 拖动开始 暂停播放 暂停更新定时器
            updatePlayState(false);
            // updatePlayState just restarted the countdown, so it is switched off again to keep
            // the controls visible for the whole drag.
            playThread.lastActivityTime = -1;
            return;
        }

        if(eventType == 2) {
            // 拖动中
            timeProgress.setProgress((int)value);
            // Uses the drag value as the current time, so the text follows the finger before any
            // seek happens.
            showProgress((int)touchView.value,(int)touchView.maxValue);
            return;
        }

        if(eventType == 3) {
            // 拖动结束
            if(touchView.value >= touchView.maxValue) {
                if(touchView.maxValue > 1000) {
                    touchView.value = touchView.maxValue - 1000;
                }else {
                    touchView.value = touchView.maxValue;
                }
            }

            player.SeekTimeMs((long)touchView.value);
            updatePlayState(true);
            // Restarts the 4 s countdown from the moment of release, so the controls hide 4 s
            // after the seek.
            playThread.lastActivityTime = System.currentTimeMillis();
        }
    }
    // TouchViewListener

    // EglViewListener
    @Override
    public void lxEglViewScaleChangeCbk(lxEglView eglView, int scale) {

    }

    @Override
    public void lxEglViewTouchEvenCbk(lxEglView eglView, int evenType) {
        // Only event type 1 from this activity's own view toggles the bars, using the top bar's
        // visibility as the current state.
        if(evenType == 1 && this.eglView == eglView) {
            // 显示/隐藏 控制条
            int visibility = (topBar.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE;
            setControlsVisibility(visibility);
        }
    }
    // EglViewListener

    // AVPlayerInterface
    @Override
    public void lgAVPlayerSateCallback(lxAVPlayer avPlayer, lxAVPlayer.Ste state) {
        if (avPlayer == null) {
            return;
        }

        // Start hides the spinner, Stop closes the activity, and Error only shows a message and
        // leaves the player open.
        switch (state) {
            case Start:
                loadProgress.setVisibility(View.GONE);
                break;
            case Stop:
                player.StopPlay();
                finish();
                break;
            case Error:
                ViewUtils.showMessage(this,getString(R.string.showMsg_OpenFail));
                break;
        }
    }

    @Override
    public void lgAVPlayerStreamCallback(lxAVPlayer avPlayer, long sin, byte[] data, int type, int width, int height) {
        if (eglView == null) {
            return;
        }

        // Empty frames or non-positive dimensions are dropped before any drawing.
        if (data == null || width < 1 || height < 1) {
            return;
        }

        // The first valid frame hides the spinner even if the Start state callback has not arrived
        // yet.
        if(loadProgress.getVisibility() == View.VISIBLE) {
            loadProgress.setVisibility(View.GONE);
        }

        // Type 0 is JPEG data decoded to a Bitmap; types 1 and 2 are raw buffers passed with their
        // size. Any other type sets nothing but still requests a render.
        if (type == 0) {
            // jpg->bitmap
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            eglView.set(bitmap);
        } else if (type == 1) {
            eglView.set(data, width, height);
        } else if (type == 2) {
            eglView.set(data, width, height, 2);
        }
        eglView.requestRender();
    }

    @Override
    public void lgAVPlayerTailDataCbk(lxAVPlayer avPlayer, byte[] tailData) {

    }
    // AVPlayerInterface

    @Override
    public void onBackPressed() {
        // Finishes without stopPlayback; onDestroy stops and releases the player anyway.
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lgPlayerBreakBtn:
                stopPlayback();
                finish();
                break;
            case R.id.lgPlayerPlayBtn:
                // Toggles using the static playing flag, which also drives the button icon.
                updatePlayState(!playing);
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Rebuilds every frame from the current metrics after a rotation or resize.
        displayMetrics = getResources().getDisplayMetrics();
        layoutViews(displayMetrics);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on and lets the player show over the lock screen and wake the display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.act_player);
        player = new lxAVPlayer(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // bindViews must come before layoutViews, because layout positions the views it looks up.
        bindViews();
        displayMetrics = getResources().getDisplayMetrics();
        layoutViews(displayMetrics);


        Intent intent = getIntent();
        String playPath = intent.getStringExtra(PLAY_PATH_KEY);
        String title = intent.getStringExtra(PLAY_TITLE_KEY);
        titleText.setText(title);
        timeText.setText("00:00/00:00");
        timeProgress.setProgress(0);
        touchView.value = 0;
        // Forces the static playing flag back to true for this session, whatever state an earlier
        // player instance left it in.
        updatePlayState(true);

        // Starting is delayed 500 ms through handler, so onDestroy's removeCallbacksAndMessages
        // also cancels a start that has not run yet; a negative StartPlay result shows the
        // open-failure message.
        handler.postDelayed(new Runnable() {
            public void run() {
                int play = player.StartPlay(false,-1,playPath);
                if(play < 0) {
                    ViewUtils.showMessage(ActPlayer.this,getString(R.string.showMsg_OpenFail));
                }
            }
        }, 500);
    }

    @Override
    public void onDestroy() {
        // 强力释放
        if(player != null) {
            // Interface is cleared before StopPlay, so the activity is detached from player
            // callbacks while it is torn down.
            player.Interface = null;
            player.StopPlay();
            player.lgAvRelease();
            player = null;
        }
        // The delayed start and any progress message still queued would reach the nulled player.
        handler.removeCallbacksAndMessages(null);

        ViewUtils.release();

        super.onDestroy();
    }

    /**
     * Only stores the new intent; the play path and title are read in onCreate, so a new intent
     * does not change what is playing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(intent != null) {
            setIntent(intent);
        }
    }

    /**
     * Pauses the player without touching playing, so onResume continues only if playback was
     * running before; the ticker and listeners are detached first.
     */
    @Override
    public void onPause() {
        stopTicker();
        touchView.touchListener = null;
        eglView.mGestureCbk = null;

        if(player != null) {
            player.PausePlay();
            player.Interface = null;
        }
        super.onPause();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
    }

    @Override
    public void onResume() {
        super.onResume();
        touchView.touchListener = this;
        eglView.mGestureCbk = this;
        if(player != null) {
            // The player always gets its callbacks back, so Play after a paused return still
            // draws and closes on Stop; it resumes only when the static playing is true.
            player.Interface = this;
            if(playing) {
                player.ContinuePlay();
            }
        }
        startTicker();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


}
