/*
 * Runs a drone control screen on Android: it builds header buttons, two joystick sliders, trim
 * sliders, a path pad and side buttons, and lays them out in proportion to the view size. State
 * callbacks from flyCtrl drive the button icons and the flight time and flight count statistics,
 * with lastState holding the previous state for change detection. A background StatusRefreshThread
 * wakes every 25 ms to refresh the clock and the record tip and to clear button states that are
 * only meant to last briefly. buildControlFrame copies slider and button state into flyCtrl and
 * builds a packet. Host actions go through the optional FlightControl callback, and the fragment
 * attaches itself as listener in onResume and detaches in onPause.
 */
package com.activity.ctrl.fragment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.activity.album.ActAlbum;
import com.activity.basic.FrgmBasic;
import com.almeDor.lxHraeSlider;
import com.almeDor.lxImg;
import com.almeDor.lxPathView;
import com.almeDor.lxPromitView;
import com.almeDor.lxStopTimsView;
import com.almeDor.lxTrimSlider;
import com.mjx.mdrone.R;

import java.util.Locale;
import java.util.Objects;

import unnamed.DroneControl;
import unnamed.GestureSpan;
import unnamed.LogUtil;
import unnamed.PrefsStore;
import unnamed.SdkManager;
import unnamed.ServerApi;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * 控制片段
 */
public class FrgmCtrl extends FrgmBasic implements View.OnClickListener, DroneControl.StateListener, DroneControl.AppCommandListener,
        lxPathView.PathListener, lxHraeSlider.OnSliderChangeListener, lxTrimSlider.OnValueChangeListener {
    public static final String TAG = "FrgmCtrl";

    /**
     * "eCtrlSpeedKey"，飞行速度（级别）
     */
    public static final String SPEED_KEY ="eCtrlSpeedKey";
    /**
     * "eCtrlModeKey"，摇杆模式
     */
    public static final String MODE_KEY = "eCtrlModeKey";
    /**
     * "eTrimElevKey"，修正的仰俯角
     */
    public static final String ELEV_TRIM_KEY ="eTrimElevKey";
    /**
     * "eTrimAileKey"，修正的横滚角
     */
    public static final String AILE_TRIM_KEY ="eTrimAileKey";

    /**
     * 按钮长按时间：500ms
     */
    public static final int LONG_PRESS_MS = 500;
    public static final int CLICK_INTERVAL_MS = 100;
    /**
     * 默认状态
     */
    public static final int DEFAULT_STATE = 0;

    /**
     * Host-side actions requested by the fragment. Every call site checks callback for null first,
     * and for the boolean requests the return value decides whether the matching indicator
     * changes.
     */
    public interface FlightControl {
        /**
         * Receives both seek-bar progresses divided by 100 when the user stops dragging either
         * bar.
         */
        void setGestureThreshold(float first, float second);

        /**
         * A true result is the only case in which setSpeakerMode shows the speaker as on.
         */
        boolean requestSpeaker(boolean sel);

        /**
         * fromUser is true when the request comes from the mirror button.
         */
        boolean requestMirror(boolean mirror, boolean fromUser);

        /**
         * recBtn's selection is set to this result rather than to the requested flag.
         */
        boolean requestRecord(boolean sel);

        void requestGyoCtrl(boolean sel);

        void requestVr3d(boolean sel);

        void requestStop();

        /**
         * Read once in onMainViewBound to place the two threshold seek bars: x goes to the first
         * bar, y to the second.
         */
        PointF getGestureThreshold();

        boolean isConnected();
        boolean requestPhoto();
        /**
         * onFlyStateChanged reacts to values 1 and 2; getFlyMode returns 0 when there is no
         * callback.
         */
        int getFlyMode();
        boolean isSdCardReady();
        /**
         * Formatted for the tip every 500 ms by the status thread, which uses -1 when there is no
         * callback.
         */
        long getRecordTime();
    }
    /**
     * Null until the host sets it; each use below checks for null.
     */
    public FlightControl callback = null;

    /**
     * Its speed-level count wraps speedBtn.mode in updateSpeedIcon, and its status object feeds
     * the enable rules and the low-battery tip.
     */
    public DroneControl flyCtrl = new DroneControl(255f,63f,32f,2);

    public FrameLayout topLayout = null;
    /* header items */
    public TextView titleText = null;
    public lxImg returnBtn = null;
    public lxImg handBtn = null;
    public lxImg speedBtn = null;
    public lxImg gyoChkBtn = null;
    public lxImg udrlBtn = null;
    public lxImg lockBtn = null;
    public lxImg gyoCtrlBtn = null;
    /**
     * Has no click listener; it becomes selected only after a press held for LONG_PRESS_MS, and
     * the status thread clears it one second later.
     */
    public lxImg stopBtn = null;
    public lxImg mirrorBtn = null;
    public lxImg vr3dBtn = null;
    public lxImg moreBtn = null;

    /* main host */
    public FrameLayout bodyLayout = null;
    /**
     * Holds the sliders, trims and path view; setUdrlEnabled hides all of them at once by hiding
     * this layout.
     */
    public FrameLayout stickLayout = null;

    public lxPathView pathView = null;
    /**
     * Which slider carries which axis depends on sliderMode; see the getters near
     * buildControlFrame.
     */
    public lxHraeSlider leftSlider = null;
    public lxHraeSlider rightSlider = null;
    /**
     * Both trims are restored from and saved to preferences; syncTrims overwrites both with the
     * controller's value.
     */
    public lxTrimSlider elevTrim = null;
    public lxTrimSlider aileTrim = null;

    public lxImg spkerBtn = null;
    /**
     * roll-state
     */
    public lxImg rollBtn = null;
    public lxImg trimBtn = null;
    /**
     * path-view
     */
    public lxImg pathBtn = null;
    public lxImg gestureBtn = null;
    /**
     * Selected means slider mode 2, unselected means mode 1.
     */
    public lxImg udrlModeBtn = null;
    /**
     * mode 0 is idle, 1 requests take-off and 2 requests landing; the status thread resets a
     * non-zero mode to 0 after one second. Selection follows the airborne state.
     */
    public lxImg takeLandBtn = null;
    /**
     * mode is 1 for up to one second after a photo request succeeds, and buildControlFrame sends
     * photoOn while it is 1.
     */
    public lxImg photoBtn = null;
    /**
     * recording button
     */
    public lxImg recBtn = null;
    public lxImg albumBtn = null;
    /**
     * Shows stopCount, but only while made visible elsewhere; it starts hidden.
     */
    public TextView countText = null;
    /**
     * Shown only while connected, the battery is low and the status is under two seconds old; see
     * updateInfoText.
     */
    public TextView lowTipText = null;
    /**
     * [拍照，录像提示]
     */
    public TextView tipText = null;
    /**
     * Visible exactly while the speaker button is on.
     */
    public TextView spechText = null;

    /**
     * Full-size countdown overlay used for the stop button's long press; added after the buttons
     * so it draws above them.
     */
    public lxStopTimsView stopTimsView = null;

    /**
     * Both threshold bars map progress 0–100 to a threshold of progress/100 and start hidden.
     */
    public SeekBar firstThresholdSeek = null;
    public SeekBar secondThresholdSeek = null;
    /**
     * Only the end of a drag matters: it reports both bars together, whichever one moved.
     */
    public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            seekBar.getProgress();
            if(callback != null){
                // Progress 99 and 90 are sent as 0.99 and 0.90.
                callback.setGestureThreshold(firstThresholdSeek.getProgress() / 100f, secondThresholdSeek.getProgress() / 100f);
            }

        }
    };

    /**
     *  trim-margin
     */
    public float trimMargin = 0;
    /**
     * itemWidth and itemHeight are set in onViewSizeChanged and read by layoutSecondColumn; before
     * the first size change they are 0.
     */
    public float itemWidth = 0;
    public float itemHeight = 0;
    /**
     * Copied into flyCtrl.pausedFlag by each buildControlFrame call.
     */
    public boolean paused = false;

    /**
     * font-size
     */
    public float tipSize = 0;
    /**
     * Set to the bottom edge of the first side button.
     */
    public float tipTop = 0f;

    /**
     * Flipped on every showTip call so that a visible tip alternates between two background
     * colours.
     */
    public boolean tipToggle = false;

    /**
     * 摇杆模式：1 或 2
     */
    public int sliderMode = 2;

    /**
     * Offset from the path pad, added to pitch (x) and roll (y) in buildControlFrame; each part
     * stays within ±0.26 and resetPath zeroes it.
     */
    public final PointF trimOffset = new PointF(0, 0);

    /**
     * 横滚状态：0 = 普通，-1/1 = 左/右，-2/2 = 下/上
     */
    public int rollState = 0;

    /**
     * update-first
     */
    public boolean firstUpdate = true;
    /**
     * Copy of the previous state. onFlyStateChanged compares fields against it and copies the new
     * state in only after all comparisons are done.
     */
    public final DroneControl.DroneState lastState = new DroneControl.DroneState();
    public long lastFrameTime = 0;
    /**
     * Time of the last airborne callback; 0 means no flight is being timed.
     */
    public long lastFlyInTime = 0;
    /**
     * Start of the current five-second window that counts one flight.
     */
    public long flyInStartTime = 0;
    /**
     * True while the current flight has not yet been counted.
     */
    public boolean flyInFlag = true;

    /**
     * shutter-photo-time
     */
    public long lastPhotoTime = 0;

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that constructs
     * the fragment.
     */
    public final Handler frameHandler = new Handler();

    /**
     * Both runnables build a status frame with DEFAULT_STATE and pass it to sendFrame; they differ
     * only in the sixth flag.
     */
    public final Runnable sendFrameWithStatus = new Runnable() {
        @Override
        public void run() {
            byte[] frame = flyCtrl.buildStatusFrame(DEFAULT_STATE, 60,2,false,false,true,false);
            sendFrame(frame);
        }
    };
    public final Runnable sendFrameIdle = new Runnable() {
        @Override
        public void run() {
            byte[] frame = flyCtrl.buildStatusFrame(DEFAULT_STATE, 60,2,false,false,false,false);
            sendFrame(frame);
        }
    };

    /**
     * @see GestureSpan [手势]
     */
    public final int[] gestureImgs = new int[]{ R.mipmap.gesture_yes,R.mipmap.gesture_zhang};

    /**
     * The sign picks a fixed roll value in buildControlFrame (negative 0.25, zero uses the slider,
     * positive 0.75); the status thread clears it two seconds after it becomes non-zero.
     */
    public int rollAxis = 0;
    /**
     * Same scheme as rollAxis, applied to pitch.
     */
    public int pitchAxis = 0;

    public int stopCount = 0;

    /**
     * -1 means no baseline yet; otherwise it holds the stopOn value of the previous frame as 0 or
     * 1.
     */
    public int lastStop = -1;
    /**
     * 1 after a status packet was built, 0 after a state packet, -1 before any packet.
     */
    public int sendMode = -1;

    public StatusRefreshThread statusThread = null;

    /**
     * Set to true by onStopClicked.
     */
    public boolean stopped = true;

    /**
     * Creates every view in a fixed order, and views added later draw above earlier ones. It then
     * restores the saved slider mode, trims and speed and puts the controls into their initial
     * state. The size-dependent layout is done later, in onViewSizeChanged.
     */
    @Override
    public void onMainViewBound(ViewGroup ctrlVw){
        ctrlVw.setBackgroundColor(Color.TRANSPARENT);
        topLayout = ViewFactory.createFrameLayout(hostActivity,ctrlVw,0x80000000);
        titleText = ViewFactory.createTextView(hostActivity,topLayout,null,Color.WHITE, 0,null);
        returnBtn = ViewFactory.createImageButton(hostActivity,topLayout,false,R.mipmap.ctrl_return_nor,R.mipmap.ctrl_return_sel,this);
        handBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_nhandl_nor,R.mipmap.ctrl_nhandl_sel,this);
        speedBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_speed1_nor,R.mipmap.ctrl_speed1_sel,this);
        gyoChkBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_gyochk_nor,R.mipmap.ctrl_gyochk_sel,this);
        udrlBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_udrlsw_nor,R.mipmap.ctrl_udrlsw_sel,this);
        lockBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_lock_nor,R.mipmap.ctrl_lock_sel,this);
        gyoCtrlBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_gyoctrl_nor,R.mipmap.ctrl_gyoctrl_sel,this);
        // null listener: the touch listener below is the only way this button gets selected.
        stopBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_stop_nor,R.mipmap.ctrl_stop_sel,null);
        mirrorBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_mirror_nor,R.mipmap.ctrl_mirror_sel,this);
        vr3dBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_vr3d_nor,R.mipmap.ctrl_vr3d_sel,this);
        moreBtn = ViewFactory.createImageButton(hostActivity,topLayout,false, R.mipmap.ctrl_more_nor,R.mipmap.ctrl_more_sel,this);
        // stop-button: 长按后才选中
        stopBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:{
                        // On press a 500 ms countdown starts, and only its completion selects the
                        // stop button.
                        stopTimsView.show(LONG_PRESS_MS, new lxStopTimsView.OnCountdownListener() {
                            @Override
                            public void onFinished(lxStopTimsView stv) {
                                stopBtn.setSel(true);
                            }
                        });
                    }
                    break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:{
                        // Lifting the finger or cancelling before the countdown ends resets it, so
                        // the button stays unselected.
                        stopTimsView.reset();
                    }
                    break;
                    default:
                        break;
                }
                // Returning false does not consume the event, so the view still gets its normal
                // touch handling.
                return false;
            }
        });
        bodyLayout = ViewFactory.createFrameLayout(hostActivity,ctrlVw,0);
        stickLayout = ViewFactory.createFrameLayout(hostActivity,bodyLayout,0);
        // The path view starts hidden and is shown only in path mode.
        pathView = createPathView(hostActivity,stickLayout,this);

        leftSlider = ViewFactory.createSlider(hostActivity,stickLayout,0f,100f,this);
        rightSlider = ViewFactory.createSlider(hostActivity,stickLayout,0f,100f,this);

        elevTrim = ViewFactory.createTrimSlider(hostActivity,stickLayout,this);
        aileTrim = ViewFactory.createTrimSlider(hostActivity,stickLayout,this);

        int textColor = 0xffff6666;
        countText = ViewFactory.createTextView(hostActivity,bodyLayout,"",textColor, 0,null);
        countText.setVisibility(View.GONE);
        textColor = Color.RED;
        lowTipText = ViewFactory.createTextView(hostActivity,bodyLayout,getString(R.string.lowTipText),textColor, 0,null);
        lowTipText.setVisibility(View.GONE);

        textColor = 0xff999999;
        spechText = ViewFactory.createTextView(hostActivity,bodyLayout,getString(R.string.spechText),textColor, 0,null);
        spechText.setVisibility(View.GONE);

        spkerBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_spker_nor,R.mipmap.ctrl_spker_sel,this);
        rollBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_roll_nor,R.mipmap.ctrl_roll_sel,this);
        trimBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_trimsw_nor,R.mipmap.ctrl_trimsw_sel,this);
        pathBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_path_nor,R.mipmap.ctrl_path_sel,this);
        gestureBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_gesture_nor,R.mipmap.ctrl_gesture_sel,this);
        udrlModeBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_udrlmode1,R.mipmap.ctrl_udrlmode2,this);
        takeLandBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_takeland_nor,R.mipmap.ctrl_takeland_sel,this);
        photoBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_photo_nor,R.mipmap.ctrl_photo_sel,this);
        recBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_rec_nor,R.mipmap.ctrl_rec_sel,this);
        albumBtn = ViewFactory.createImageButton(hostActivity,bodyLayout,false, R.mipmap.ctrl_album_nor,R.mipmap.ctrl_album_sel,this);

        textColor = 0xffffffff;
        tipText = ViewFactory.createTextView(hostActivity,ctrlVw,"",textColor, 0,null);

        // Added to the root after all buttons so the overlay covers them; onViewSizeChanged gives
        // it the full view size.
        stopTimsView = new lxStopTimsView(hostActivity);
        ctrlVw.addView(stopTimsView);

        // The stored mode defaults to 2; setSliderMode turns any value other than 1 into 2 and
        // returns the result.
        int udrlMode = setSliderMode((Integer) PrefsStore.get(hostActivity,MODE_KEY,2));
        udrlModeBtn.setSel((udrlMode == 2));

        // Starts with the trims hidden, joystick control off (which hides stickLayout and disables
        // its buttons) and the extra buttons collapsed.
        setTrimVisible(false);
        setUdrlEnabled(false);
        setMoreExpanded(false);
        updateUdrlState();

        // Trims default to their middle value when nothing is stored.
        aileTrim.setValue((Float) PrefsStore.get(hostActivity,AILE_TRIM_KEY, aileTrim.getMidValue()));
        elevTrim.setValue((Float) PrefsStore.get(hostActivity,ELEV_TRIM_KEY, elevTrim.getMidValue()));

        // The stored speed level is wrapped by the controller's level count inside
        // updateSpeedIcon.
        updateSpeedIcon((Integer) PrefsStore.get(hostActivity,SPEED_KEY,0));
        takeLandBtn.mode = 0;
        lockBtn.mode = 0;

        stopCount = 0;

        // The threshold bars are added last, so they draw above the other views.
        firstThresholdSeek = new SeekBar(hostActivity);
        ctrlVw.addView(firstThresholdSeek);
        firstThresholdSeek.setOnSeekBarChangeListener(seekListener);
        secondThresholdSeek = new SeekBar(hostActivity);
        ctrlVw.addView(secondThresholdSeek);
        secondThresholdSeek.setOnSeekBarChangeListener(seekListener);

        PointF threshold;
        if(callback != null){
            threshold = callback.getGestureThreshold();
        }else{
            // Without a callback the thresholds start at 0.99 and 0.90, which is progress 99 and 90.
            threshold = new PointF(0.99f,0.90f);
        }
        // Values are scaled by 100 and truncated to int progress.
        setThresholdProgress(threshold.x,threshold.y);
        firstThresholdSeek.setVisibility(View.GONE);
        secondThresholdSeek.setVisibility(View.GONE);

    }


    @Override
    public void onViewReady(){

    }

    /**
     * setLayouts
     */
    @Override
    public void onViewSizeChanged(float width, float height) {
        // The margin is width/64 and the item size is 8.5% of the shorter side. For 1920×1080 that
        // gives margin 30, itemSize 91.8 and an area below the header of 988.2.
        float margin = width * 0.015625f;
        // offset is the height of the body area below the header strip.
        float itemSize = Math.min(width,height) * 0.085f;
        float offset = height - itemSize;
        ViewFactory.layout(0f,0f,width,height,stopTimsView);
        ViewFactory.layout(0f,0f,width, itemSize,topLayout);
        ViewFactory.layout(0f, itemSize,width,offset,bodyLayout);
        ViewFactory.layout(0f,0f,width,offset,stickLayout);
        ViewFactory.layout(0f,0f,width,offset,pathView);
        float hw = width / 2f;
        // hr is always 0, so the two sliders split the width into a left half and a right half.
        float hr = (hw - hw) / 2f;
        ViewFactory.layout(hr,0f,hw,offset,leftSlider);
        ViewFactory.layout(hr + hw,0f,hw,offset,rightSlider);

        // Centres the half-width seek bars: (1920 − 960) / 2 = 480.
        float seekX = (width - hw) / 2f;
        float hh = height / 2f;
        // The first bar sits 60 px above the vertical centre and the second 10 px below it, each
        // 50 px tall.
        ViewFactory.layout(seekX, hh - 60f,hw,50f,firstThresholdSeek);
        ViewFactory.layout(seekX, 10f + hh,hw,50f,secondThresholdSeek);

        // Trim length equals the slider's view height and its thickness is 100/587 of that, so a
        // length of 587 gives 100.
        float trimW = leftSlider.getSldViewHeight();
        float trimH = 100 * trimW / 587f;
        float trimX = (width - trimW) / 2f;

        // The aileron trim lies horizontally, centred, one margin above the bottom of the body.
        ViewFactory.layout(trimX, offset - trimH - margin, trimW,trimH,aileTrim);
        // The elevator trim is laid out horizontally and then turned 270° about its centre, which
        // makes it vertical.
        ViewFactory.layout(trimX, offset - (trimW - trimH) - margin - itemSize, trimW,trimH,elevTrim);
        elevTrim.setRotation(270f);

        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, itemSize * 0.45f);
        ViewFactory.layout(0f,0f,width,itemSize,titleText);

        // 顶部左侧按钮
        ViewFactory.layout(margin,0f,itemSize,itemSize,returnBtn);
        // step = 1.5·margin + itemSize, which is 136.8 for 1920×1080.
        float step = margin * 1.5f + itemSize;
        float leftX = margin + step;
        ViewFactory.layout(leftX,0f,itemSize,itemSize,handBtn);
        leftX += step;
        ViewFactory.layout(leftX,0f,itemSize,itemSize,speedBtn);
        leftX += step;
        ViewFactory.layout(leftX,0f,itemSize,itemSize,gyoChkBtn);
        leftX += step;
        ViewFactory.layout(leftX,0f,itemSize,itemSize,udrlBtn);
        ViewFactory.layout(leftX + step,0f,itemSize,itemSize,lockBtn);
        // 顶部右侧按钮
        float itemStep = margin + itemSize;
        // The rightmost header button starts at 1920 − 121.8 = 1798.2; the buttons to its left are
        // spaced by step.
        float rightX = width - itemStep;
        ViewFactory.layout(rightX,0f,itemSize,itemSize,moreBtn);
        rightX -= step;
        ViewFactory.layout(rightX,0f,itemSize,itemSize,vr3dBtn);
        rightX -= step;
        ViewFactory.layout(rightX,0f,itemSize,itemSize,mirrorBtn);
        rightX -= step;
        ViewFactory.layout(rightX,0f,itemSize,itemSize,stopBtn);
        ViewFactory.layout(rightX - step,0f,itemSize,itemSize,gyoCtrlBtn);

        // The left column starts two margins below the body top (60 for 1920×1080), with one
        // itemStep (121.8) between buttons.
        float top = margin * 2.0f;
        ViewFactory.layout(margin,top,itemSize,itemSize,spkerBtn);
        float trimY = top + itemStep;
        ViewFactory.layout(margin,trimY,itemSize,itemSize,trimBtn);
        ViewFactory.layout(margin,trimY + itemStep,itemSize,itemSize,gestureBtn);
        // These fields must be set before layoutSecondColumn below, which positions the buttons
        // from them.
        trimMargin = margin;
        itemWidth = itemSize;
        itemHeight = itemSize;

        // In UAV mode the roll button takes the top of the second column and the lock button is
        // hidden.
        boolean uav = SdkManager.isUav(hostActivity);
        layoutSecondColumn(uav);
        setLockVisible(uav);
        tipSize = itemSize * 0.6f;
        tipTop = top + itemSize;
        // 右侧[拍照/录像]
        float photoY = hh - itemSize - itemSize / 2f - margin - itemSize;
        // Right column x: 1920 − 30 − 91.8 = 1798.2.
        float sideX = width - margin - itemSize;
        ViewFactory.layout(sideX,photoY,itemSize,itemSize,photoBtn);
        // The record button is one itemStep lower: 280.5 + 121.8 = 402.3.
        float recY = photoY + itemStep;
        ViewFactory.layout(sideX,recY,itemSize,itemSize,recBtn);
        // tipText is a square of 0.6·itemSize, centred under recBtn with one item and a margin
        // between them.
        ViewFactory.layout((itemSize - tipSize) / 2f + sideX,recY + itemSize + itemSize + margin,tipSize,tipSize,tipText);
        tipText.setTextSize(TypedValue.COMPLEX_UNIT_PX,tipSize * 0.5f);
        // Starts with the tip hidden, which also resets tipToggle.
        showTip(false,null);

        // Bottom row y: 988.2 − 30 − 91.8 = 866.4, used by the album and take-off/land buttons.
        float bottomY = offset - margin - itemSize;
        ViewFactory.layout(sideX,bottomY,itemSize,itemSize,albumBtn);
        // 左下[降落/起飞]
        ViewFactory.layout(margin,bottomY,itemSize,itemSize,takeLandBtn);
        // The three text rows are stacked one item apart: speech at 0, low battery at itemSize,
        // stop count at 2·itemSize.
        ViewFactory.layout(0f,0f,width,itemSize,spechText);
        ViewFactory.layout(0f, itemSize,width, itemSize,lowTipText);
        ViewFactory.layout(0f, itemSize * 2f,width,itemSize,countText);
        spechText.setTextSize(TypedValue.COMPLEX_UNIT_PX,itemSize * 0.5f);
        lowTipText.setTextSize(TypedValue.COMPLEX_UNIT_PX,itemSize * 0.5f);
        countText.setTextSize(TypedValue.COMPLEX_UNIT_PX,itemSize * 0.5f);
    }

    /**
     * set-mirror-mode
     */
    public void setMirrorMode(boolean val,boolean fromUser){
        // Mirror state changes only when a callback exists and returns true; otherwise the button
        // keeps its current state.
        boolean result = false;

        if(callback != null){
            result = callback.requestMirror(val,fromUser);
        }else {
            return;
        }

        if(result){
            setMirrorOn(val);
        }
    }
    /**
     * set-more-visible，Show more
     */
    public final void setMoreExpanded(boolean flag){
        // The roll button appears only in UAV mode; every other extra button follows the flag
        // alone.
        boolean uav = SdkManager.isUav(hostActivity);
        moreBtn.setSel(flag);
        spkerBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
        rollBtn.setVisibility(flag && uav ? View.VISIBLE : View.GONE);
        trimBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
        pathBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
        gestureBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
        udrlModeBtn.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * setHand-mode
     */
    public final void setHandMode(boolean bool) {
        handBtn.setSel(bool);
    }

    /**
     * set-path-mode
     */
    public final void setPathMode(boolean flag){
        // The selection is set first because the following updates read pathBtn's selection.
        pathBtn.setSel(flag);
        updateTakeLandEnable();
        updateSliderVisibility();
        pathView.setVisibility(flag ? View.VISIBLE : View.GONE);
        // Each toggle clears the path pad and zeroes trimOffset, so no offset carries over into or
        // out of path mode.
        resetPath();
    }

    public final void takePhoto() {
        // Without a callback, or when the request fails, mode returns to 0 straight away.
        boolean started = callback != null && callback.requestPhoto();
        photoBtn.mode = started ? 1 : 0;
    }
    /**
     * trigger-record
     */
    public void toggleRecording() {
        setRecording(!recBtn.getSel());
    }

    public void setRecording(boolean flag) {
        // The selection takes the boolean returned by requestRecord; with no callback it becomes
        // false.
        boolean result = callback != null && callback.requestRecord(flag);
        recBtn.setSel(result);
    }

    /**
     * call-exit-activity-page
     */
    public final void exitActivity()
    {
        hostActivity.finish();
    }

    /**
     * setRoll-selected
     */
    public final void setRollSelected(boolean flag){
        rollBtn.setSel(flag);
    }

    /**
     * 将提示文字中的 "*1"、"*2" 替换为手势图片
     * @see GestureSpan
     */
    public final void fillGestureTip(TextView titleView){

        // Replaces the markers "*1" and "*2" in the tip text with the two gesture images in
        // gestureImgs order.
        String tag = "*";
        String content = getString(R.string.openGestureTipText);

        SpannableString span = new SpannableString(content);
        for (int i = 0;i < gestureImgs.length;i++){
            String sign = String.format(Locale.ENGLISH,tag + "%d",i + 1);
            // If a marker is missing, indexOf returns -1 and setSpan throws an
            // IndexOutOfBoundsException.
            int start = content.indexOf(sign);
            GestureSpan gestureSpan = new GestureSpan(hostActivity,gestureImgs[i]);
            span.setSpan(gestureSpan,start,start + sign.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }

        titleView.setText(span);
    }
    /**
     * openGesture，开启前先弹出确认框
     */
    public final void setGestureOn(boolean flag){
        // do/while(false) lets break skip the dialog when no prompt view is available.
        if(flag){
            do{
                lxPromitView promptView = null;
                if(hostActivity != null){
                    promptView = hostActivity.getPromitView();
                }

                // Without a prompt view the gesture is switched on directly, with no confirmation.
                if(promptView == null){
                    gestureBtn.setSel(true);
                    break;
                }

                String startTip = getString(R.string.promitview_title);
                String cancelTip = getString(R.string.promitview_cancel);
                String okTip = getString(R.string.promitview_determine);
                promptView.show(startTip,null,cancelTip,okTip,-1L, new lxPromitView.OnPromitListener() {
                    @Override
                    public void onButtonClick(lxPromitView wPromptView, lxPromitView.ButtonType wResult) {

                        // Only the OK button dismisses the dialog and switches the gesture on; any
                        // other answer leaves it off.
                        if(wResult == lxPromitView.ButtonType.Ok){
                            wPromptView.dismiss();
                            gestureBtn.setSel(true);
                        }
                    }

                    @Override
                    public void onTextViewCreated(lxPromitView wPromptView,TextView titleView){
                        // Puts the gesture images into the dialog's title text.
                        fillGestureTip(titleView);
                    }
                });
            }while(false);

        }else{
            gestureBtn.setSel(false);
        }
    }

    public void onModeChanged(SdkManager.SdkType type){
        Objects.toString(type);
        // Redoes the second-column layout and the lock visibility for the new SDK type.
        boolean uav = (type == SdkManager.SdkType.Uav);

        layoutSecondColumn(uav);
        setLockVisible(uav);

    }

    public final void updateSpeedIcon(int newMode) {
        // Wraps the level by the controller's level count, so the top level plus one goes back to
        // 0. A negative input leaves a negative mode, which gets the level-1 icon from the default
        // case.
        speedBtn.mode = newMode % flyCtrl.getSpeedLevels();
        int norId = 0;
        int selId = 0;
        switch (speedBtn.mode){
            case 1:{
                norId = R.mipmap.ctrl_speed2_nor;
                selId = R.mipmap.ctrl_speed2_sel;
            }
            break;
            case 2:{
                norId = R.mipmap.ctrl_speed3_nor;
                selId = R.mipmap.ctrl_speed3_sel;
            }
            break;
            case 3:{
                norId = R.mipmap.ctrl_speed4_nor;
                selId = R.mipmap.ctrl_speed4_sel;
            }
            break;
            case 0:
            default:
                norId = R.mipmap.ctrl_speed1_nor;
                selId = R.mipmap.ctrl_speed1_sel;
                break;
        }
        speedBtn.setImages(false,norId,selId);
    }
    /**
     * Clears the flight timing state; called on create and on every state callback that reports
     * the drone is not airborne.
     */
    public void resetFlags(){
        firstUpdate = true;
        flyInStartTime = 0;
        lastFlyInTime = 0;
    }

    /**
     * setTrim-visibility
     */
    public final void setTrimVisible(boolean flag) {
        trimBtn.setSel(flag);
        aileTrim.setVisibility(flag ? View.VISIBLE : View.GONE);
        elevTrim.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    /**
     * set-trim
     */
    public final void syncTrims(){

        // Gives both trims the controller's single trim value and saves it under both keys.
        float value = flyCtrl.getTrimValue();

        aileTrim.setValue(value);
        elevTrim.setValue(value);

        PrefsStore.put(hostActivity,AILE_TRIM_KEY, value);
        PrefsStore.put(hostActivity,ELEV_TRIM_KEY, value);

    }

    public final void setSpeakerMode(boolean val) {
        boolean result = false;

        // As with mirror, the speaker indicator follows the callback's answer only when it
        // returns true.
        if(callback != null){
            result = callback.requestSpeaker(val);
        }else {
            return;
        }
        if(result){
            setSpeakerOn(val);
        }
    }

    /**
     * setStop-selected
     */
    public final void setStopSelected(boolean bool) {
        stopBtn.setSel(bool);
    }

    /**
     * true hides the lock button and false shows it; callers pass the UAV flag.
     */
    public void setLockVisible(boolean flag) {
        lockBtn.setVisibility(flag ? View.GONE : View.VISIBLE);
    }

    /**
     * 飞行状态回调
     */
    @Override
    public void onFlyStateChanged(DroneControl control,DroneControl.DroneState state) {
        // Ignores callbacks from any other controller and null states.
        if(control != flyCtrl || state == null)return;

        // Each check compares with the previous state. On the first call lastState is freshly
        // constructed, so every field that differs from its initial value counts as a change.
        if(lastState.speed != state.speed){
            updateSpeedIcon(state.speed);
        }
        if(lastState.headless != state.headless){
            setHandMode(state.headless);
        }
        if(lastState.remoteControl != state.remoteControl){
            updateUdrlState();
        }
        // Photo and video changes are skipped on the first callback, so a state that is already on
        // when the screen opens does not trigger a photo or a recording.
        if(!firstUpdate) {
            boolean overlay = state.isFrameFlag();
            int mode = getFlyMode();

            // In fly mode 1, or when the frame flag is set, a rising photo flag takes a photo and
            // any video change is forwarded; mode 2 forwards video only.
            if(mode == 1 || overlay){

                if(lastState.photoOn != state.photoOn){
                    if(state.photoOn){
                        takePhoto();
                    }

                }
                if(lastState.videoOn != state.videoOn){
                    setRecording(state.videoOn);
                }

            }else if(mode == 2){

                if(lastState.videoOn != state.videoOn){
                    setRecording(state.videoOn);
                }
            }
        }

        if(firstUpdate)
            firstUpdate = false;
        // A change of flight state refreshes the take-off/land and lock selection and the enable
        // rules that depend on them.
        if(lastState.flightState != state.flightState){
            takeLandBtn.setSel(state.isAirborne());
            lockBtn.setSel(state.isAppControlled());
            updateLockEnable();
            updateGyoEnable();
            updateTakeLandEnable();
            // Entering flight state 1 resets both trims to the controller's value.
            if(state.flightState == 1)
            {
                syncTrims();
            }
        }

        long timeMsec = System.currentTimeMillis();
        if(lastFrameTime == 0)
            lastFrameTime = timeMsec;
        lastFrameTime = timeMsec;
        // Copied after all comparisons and before updateInfoText.
        lastState.copyFrom(state);
        updateInfoText();

        long now = System.currentTimeMillis();
        if(state.isAirborne()){
            // 统计飞行时长：间隔超过 1.5 秒视为新的一次飞行，持续 5 秒以上计一次飞行次数
            if(lastFlyInTime == 0 || (now - lastFlyInTime) > 1500){
                lastFlyInTime = now;
                flyInStartTime = now;
                flyInFlag = true;
            }
            // Covers flyInStartTime being 0 while lastFlyInTime is still recent.
            if(flyInStartTime == 0){
                flyInStartTime = now;
                flyInFlag = true;
            }
            long millis = (now - lastFlyInTime);
            lastFlyInTime = now;
            ServerApi.UserInfo uinfo = ServerApi.userInfo;
            // Adds the time since the previous airborne callback, which is 0 on the first one.
            uinfo.recordFlyTime(hostActivity,millis);
            if(flyInFlag && ((now - flyInStartTime) > 5 * 1000)){
                flyInFlag = false;
                flyInStartTime = now;
                uinfo.recordFlyCount(hostActivity,1L);
            }

            LogUtil.debug(TAG,"onlxDroneCtrlProFlyInFoCbk: %s",uinfo.flyStats.toString());
            // Returning early skips resetFlags, which runs only when the state is not airborne.
            return;
        }
        resetFlags();
    }

    public void setLockState(boolean flag) {
        // Whatever the argument, mode becomes 1, so buildControlFrame sends lockOn until the
        // status thread clears it after one second.
        lockBtn.mode = 1;
    }

    /**
     * setTakeLand-mode
     */
    public void setTakeLandMode(boolean flag){
        // The click handler passes the negated selection, so a button that is selected (airborne)
        // requests landing (2) and an unselected one requests take-off (1).
        takeLandBtn.mode = flag ? 1 : 2;
    }

    public void setTakeLandSelected(boolean flag){
        takeLandBtn.setSel(flag);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The thread starts before the views exist; its loop skips work until isViewCreated() is
        // true.
        startStatusThread();
        resetFlags();
    }

    @Override
    public void onDestroy() {
        // The thread is stopped before the fragment is torn down.
        stopStatusThread();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Detaching the listeners stops state callbacks while paused. A stop is then requested,
        // the gyro check cleared and the path reset, so nothing stays active in the background.
        flyCtrl.stateListener = null;
        flyCtrl.commandListener = null;
        paused = true;
        onStopClicked();
        setGyoCheck(false);
        resetPath();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        paused = false;
        // Reattaches this fragment as both state listener and command listener.
        flyCtrl.stateListener = this;
        flyCtrl.commandListener = this;
    }

    public String getStatusText(){
        if(flyCtrl != null){
            return flyCtrl.status.getStatusLabel();
        }
        return "";
    }

    public void setThresholdProgress(float x,float y) {
        // The cast truncates, so 0.999 gives progress 99.
        firstThresholdSeek.setProgress((int)(x * 100));
        secondThresholdSeek.setProgress((int)(y * 100));
    }

    public void onStopClicked() {

        if(callback != null){
            // The stop request goes to the host; recBtn is then deselected whatever the host
            // returns.
            callback.requestStop();
        }

        stopped = true;
        recBtn.setSel(false);
    }
    public boolean isGestureSelected(){
        return gestureBtn.getSel();
    }

    public boolean isGyoCtrlOn(){
        return gyoCtrlBtn.getSel();
    }

    public boolean isUdrlOn(){
        return udrlBtn.getSel();
    }

    @Override
    public boolean isTransparent(){
        return super.isTransparent();
    }

    public boolean isLinkReady(){
        return flyCtrl.status.isReady();
    }

    public boolean isMirrorOn(){
        // Mirror state is kept in the button's on field, not in its selection.
        return mirrorBtn.on;
    }

    public boolean isVr3dOn(){
        return vr3dBtn.getSel();
    }

    public boolean isRecording() {
        return recBtn.getSel();
    }

    /**
     * Only modes 1 and 2 are produced here, and any value other than 1 becomes 2. Both sliders get
     * the same clamp flags, and the background images are swapped for mode 1.
     */
    public final int setSliderMode(int mode){
        leftSlider.setEnMg(new lxHraeSlider.ClampFlags(true,true,true,true));
        rightSlider.setEnMg(new lxHraeSlider.ClampFlags(true,true,true,true));
        if(mode != 1){
            sliderMode = 2;
            leftSlider.setBgImg(R.mipmap.udrl_hr);
            rightSlider.setBgImg(R.mipmap.udrl_ea);
        }else{
            sliderMode = 1;
            leftSlider.setBgImg(R.mipmap.udrl_er);
            rightSlider.setBgImg(R.mipmap.udrl_ha);
        }
        return sliderMode;
    }
    public void setPitchAxis(int axis){
        pitchAxis = axis;
    }
    public void setRollAxis(int axis){
        rollAxis = axis;
    }
    public final lxHraeSlider getActiveSlider(){
        // With the modes setSliderMode produces, this is always rightSlider.
        return (sliderMode == 3 || sliderMode == 4) ? leftSlider : rightSlider;
    }

    public final lxHraeSlider getSeekSlider(){
        // Mode 1 gives leftSlider and mode 2 gives rightSlider, so in mode 2 the active slider and
        // the seek slider are the same view.
        return (sliderMode == 1 || sliderMode == 3) ? leftSlider : rightSlider;
    }

    public final void updateSliderVisibility(){
        lxHraeSlider slider = getSeekSlider();
        // Only the seek slider is hidden in path mode; the other slider stays visible.
        slider.setVisibility(pathBtn.getSel() ? View.GONE : View.VISIBLE);
    }

    /**
     * Turns joystick control on or off. The selection is set first because the enable rules below
     * read it.
     */
    public final void setUdrlEnabled(boolean flag){
        udrlBtn.setSel(flag);
        trimBtn.setEnable(flag);
        rollBtn.setEnable(flag);
        pathBtn.setEnable(flag);
        gyoCtrlBtn.setEnable(flag);
        handBtn.setEnable(flag);
        takeLandBtn.setEnable(flag);
        spkerBtn.setEnable(flag);
        speedBtn.setEnable(flag);

        updateLockEnable();

        updateGyoEnable();
        // Gyro control is forced off on every change, which also recentres the seek slider.
        setGyoCtrlOn(false);

        updateTakeLandEnable();

        resetPath();
        // Hiding stickLayout hides the sliders, trims and path view together.
        stickLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    public final void updateTakeLandEnable(){
        // Enables the slider-mode button only while the controller reports starting, joystick
        // control is on and neither gyro control nor path mode is active.
        boolean flag = flyCtrl.status.isStarting() && udrlBtn.getSel() && !gyoCtrlBtn.getSel() && !pathBtn.getSel();
        udrlModeBtn.setEnable(flag);
    }

    /**
     * 状态刷新线程
     */
    public class StatusRefreshThread extends Thread {
        /**
         * Set by stopStatusThread; the loop checks it once per 25 ms tick.
         */
        public boolean stopFlag = false;
        public long[] holdTimes = new long[]{0L};
        /**
         * One-element arrays let checkHoldTimeout update a timestamp in place.
         */
        public long[] stopTimes = new long[]{0L};
        public long[] rollStateTimes = new long[]{0L};
        public long[] rollHoldTimes = new long[]{0L};
        public long[] gyoChkTimes = new long[]{0L};
        public long lastTakeLandTime = 0;
        public long lastTipTime = 0;
        public long lastPhotoModeTime = 0;
        public long lastLockModeTime = 0;
        public long lastRollAxisTime = 0;
        public long lastPitchAxisTime = 0;
        public long lastClockTime = 0;
        public Activity activity;

        public StatusRefreshThread(@NonNull Activity activity) {
            this.activity = activity;
        }

        /**
         * For the roll button, rollState is cleared at once on this thread, while the deselect is
         * posted to the UI thread.
         */
        public final void resetButton(final lxImg imgv) {
            if(imgv == null)return;

            if(imgv == rollBtn){
                rollState = DEFAULT_STATE;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imgv.setSel(false);
                }
            });
        }

        /**
         * 按钮选中超过 delay 毫秒后自动取消选中
         */
        public final void checkHoldTimeout(final lxImg imgv,long[] tms,long delay) {
            // tms[0] follows the last tick on which the button was unselected. Once the button has
            // been selected for longer than delay, it is reset. Example: stopBtn selected at t = 0
            // is cleared on the first tick after t = 1000.
            if(imgv == null)return;

            if(tms == null)return;

            long now = System.currentTimeMillis();
            if (imgv.getSel()) {
                if (now - tms[0] > delay) {
                    resetButton(imgv);
                }
            } else {
                tms[0] = now;
            }
        }

        @Override
        public void run() {
            // Ticks about every 25 ms; an interrupt during sleep ends the thread.
            while (!stopFlag) {
                try {
                    sleep(25);
                } catch (InterruptedException e) {
                    return;
                }
                if (!FrgmCtrl.this.isViewCreated()) {
                    continue;
                }
                final long now = System.currentTimeMillis();
                // Refreshes the HH:mm clock in the title at most every 200 ms.
                if(now - lastClockTime > 200){
                    lastClockTime = now;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            titleText.setText(ViewUtils.formatDate("HH:mm",now));
                        }
                    });
                }
                // Every 500 ms the tip is refreshed. Because showTip flips tipToggle on each call,
                // a visible tip changes colour every 500 ms.
                if (hostActivity != null && now - lastTipTime > 500) {
                    lastTipTime = now;
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            long recordTime = callback != null ? callback.getRecordTime() : -1L;
                            String recordText = ViewUtils.formatDuration(recordTime);
                            boolean sdReady = callback != null && callback.isSdCardReady();
                            String tip = sdReady ? "TF" : "";

                            // Visibility depends on whether the combined tip, separator and
                            // formatted record time is non-empty, but only tip is displayed.
                            boolean visible = !TextUtils.isEmpty(tip + ((recordTime > 0 && sdReady) ? "-" : "") + recordText);
                            showTip(visible,tip);
                        }
                    });
                }
                // While a mode is 0 its timestamp follows the clock, so the one-second limit is
                // measured from roughly when the mode became non-zero.
                if(takeLandBtn.mode != 0)
                {
                    if (now - lastTakeLandTime > 1000) {
                        takeLandBtn.mode = 0;
                    }
                }else{
                    lastTakeLandTime = now;
                }
                if(photoBtn.mode != 0)
                {
                    if (now - lastPhotoModeTime > 1000) {
                        photoBtn.mode = 0;
                    }
                }else{
                    lastPhotoModeTime = now;
                }
                if(lockBtn.mode != 0)
                {
                    if (now - lastLockModeTime > 1000) {
                        lockBtn.mode = 0;
                    }
                }
                else{
                    lastLockModeTime = now;
                }
                // Axis overrides last two seconds, measured the same way.
                if(rollAxis != 0){
                    if (now - lastRollAxisTime > 2000) {
                        rollAxis = 0;
                    }
                }else{
                    lastRollAxisTime = now;
                }
                if(pitchAxis != 0){
                    if (now - lastPitchAxisTime > 2000) {
                        pitchAxis = 0;
                    }
                }else{
                    lastPitchAxisTime = now;
                }

                // While a roll is pending, rollHoldTimes is kept current so the 3 s check cannot
                // fire, and the 500 ms check ends the roll by deselecting the button and clearing
                // rollState. With no roll pending, a selected roll button times out after 3 s.
                if (rollState != 0) {
                    rollHoldTimes[0] = now;
                    checkHoldTimeout(rollBtn, rollStateTimes, 500);
                }else{
                    rollStateTimes[0] = now;
                }
                checkHoldTimeout(rollBtn, rollHoldTimes, 3000);
                // The gyro check and stop buttons deselect themselves one second after being
                // selected.
                checkHoldTimeout(gyoChkBtn, gyoChkTimes, 1000);
                checkHoldTimeout(stopBtn, stopTimes, 1000);
            }
        }
    }
    public final void startStatusThread() {
        // Only one thread runs; a second call does nothing while one exists.
        if (statusThread == null) {
            statusThread = new StatusRefreshThread(hostActivity);
            statusThread.start();
        }
    }
    public final void stopStatusThread() {
        if (statusThread != null) {
            // The interrupt wakes the thread from sleep, and its catch returns at once.
            statusThread.stopFlag = true;
            statusThread.interrupt();
            statusThread = null;
        }
    }

    @Override
    public void onRecordCommand(byte command) {
        // The command byte is not read; every record command toggles recording.
        toggleRecording();
    }

    @Override
    public void onPhotoCommand(byte command) {
        takePhoto();
    }

    public void refreshAll(){
        updateLockEnable();
        updateInfoText();
        updateUdrlState();
        updateTakeLandEnable();

        updateGyoEnable();

        // Clears the take-off/land selection after refreshing the enable rules.
        takeLandBtn.setSel(false);
    }

    public void layoutSecondColumn(boolean uav){
        // Second column x = itemSize + 2·margin (151.8 for 1920×1080). With UAV the roll button
        // takes y = 60 and the path and mode buttons move down one row (181.8 and 303.6); without
        // UAV they sit at 60 and 181.8.
        float x = itemHeight + trimMargin * 2.0f;
        float y = trimMargin * 2.0f;
        rollBtn.setVisibility(uav && moreBtn.getSel() ? View.VISIBLE:View.GONE);
        if(uav){
            ViewFactory.layout(x, y, itemWidth, itemHeight, rollBtn);
            y += (itemHeight + trimMargin);
        }
        ViewFactory.layout(x, y, itemWidth, itemHeight, pathBtn);
        ViewFactory.layout(x, y + (trimMargin + itemHeight), itemWidth, itemHeight, udrlModeBtn);
    }
    public void sendFrame(byte[] buf) {
        if(flyCtrl != null) {
            // Passes the frame to flyCtrl's receive path.
            flyCtrl.onPacketReceived(buf);
        }
    }

    /**
     * 根据当前摇杆和按钮状态填充控制参数并生成数据包
     */
    public byte[] buildControlFrame(boolean cardPresent,boolean force,boolean statusPacket){
        if(sendMode != (statusPacket ? 1:0)){
            sendMode = statusPacket ? 1:0;
        }

        // A set roll axis overrides the slider with a fixed value: 0.25 for negative, 0.75 for
        // positive.
        float rollOverride;
        if(rollAxis < 0){
            rollOverride = 0.25f;
        }else if(rollAxis > 0){
            rollOverride = 0.75f;
        }else{
            rollOverride = 0.5f;
        }
        // Pitch works the same way: 0.75 is kept for a positive axis, 0.25 for negative and 0.5
        // for zero.
        float pitchOverride = 0.75f;
        if(pitchAxis < 0){
            pitchOverride = 0.25f;
        }else if(pitchAxis <= 0){
            pitchOverride = 0.5f;
        }

        flyCtrl.rollRange = getRollRange();

        flyCtrl.pitchPercent = getPitchPercent();

        // Without an override, pitch is the elevation slider's X plus the path offset x, and roll
        // is the roll slider's Y plus the path offset y.
        flyCtrl.pitchValue = pitchAxis == 0 ? getElevPercent() + getTrimX() : pitchOverride;

        flyCtrl.rollValue = rollAxis == 0 ? getRollValue() + getTrimY() : rollOverride;
        flyCtrl.centerX = 0.5f;
        flyCtrl.centerY = 0.5f;

        flyCtrl.aileTrim = aileTrim.getSeekPrecent();
        flyCtrl.elevTrim = elevTrim.getSeekPrecent();
        // The take-off/land mode is split into two flags, and mode 0 sends neither.
        flyCtrl.takeOffOn = takeLandBtn.mode == 1;
        flyCtrl.landOn = takeLandBtn.mode == 2;
        flyCtrl.stopOn = stopBtn.getSel();
        flyCtrl.rollOn = rollBtn.getSel();
        flyCtrl.flipOn = false;
        flyCtrl.handOn = handBtn.getSel();
        flyCtrl.gyoChkOn = gyoChkBtn.getSel();

        flyCtrl.ctrlOn = true;
        flyCtrl.altMode = 0;
        flyCtrl.speedLevel = speedBtn.mode;
        flyCtrl.lockOn = lockBtn.mode != 0;
        flyCtrl.photoOn = photoBtn.mode == 1;
        // force sends the record flag even when recBtn is not selected.
        flyCtrl.recOn = force || recBtn.getSel();
        flyCtrl.mirrorV = 0;
        flyCtrl.mirrorW = 0;
        flyCtrl.udrlOn = udrlBtn.getSel();

        flyCtrl.spkrOn = false;
        flyCtrl.sendFlag = cardPresent;
        flyCtrl.pausedFlag = paused;
        flyCtrl.rollState = rollState;
        // stopCount counts only transitions of stopOn from 0 to 1. The first frame, while lastStop
        // is still -1, sets the baseline without counting.
        int stop = flyCtrl.stopOn ? 1 : 0;
        if(lastStop < 0)lastStop = stop;

        if(stop != lastStop){
            lastStop = stop;
            if(stop == 1){
                stopCount++;
                // The counter text is updated only while countText is visible, and the update is
                // posted to the UI thread.
                if(countText.getVisibility() == View.VISIBLE){
                    hostActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            countText.setText("stopCount:" + stopCount);
                        }
                    });
                }

            }
        }

        // statusPacket chooses the status packet over the state packet. sendMode records which
        // kind was built last.
        if(statusPacket){
            return flyCtrl.buildStatusPacket();
        }
        return flyCtrl.buildStatePacket();
    }



    public final void updateLockEnable(){

        boolean enable = callback != null && callback.isConnected();

        boolean udrlAirborne = udrlBtn.getSel() && flyCtrl.status.isAirborne();

        // Enabled whenever the link is not connected; when it is connected, joystick control must
        // be on and the drone airborne.
        enable = !enable || udrlAirborne;

        lockBtn.setEnable(enable);
    }

    public float getRollValue(){
        // Mode 1 reads left-slider Y and mode 2 reads right-slider Y.
        lxHraeSlider slider = (sliderMode != 1 && sliderMode != 3) ? rightSlider : leftSlider;
        return slider.getYPercent();
    }

    public float getElevPercent(){
        // Modes 1 and 2 both read right-slider X.
        lxHraeSlider slider = (sliderMode != 3 && sliderMode != 4) ? rightSlider : leftSlider;
        return slider.getXPercent();
    }

    public float getTrimX(){
        return trimOffset.x;
    }

    public float getTrimY(){
        return trimOffset.y;
    }

    public float getRollRange(){
        // Mode 1 reads right-slider Y and mode 2 reads left-slider Y.
        lxHraeSlider slider = (sliderMode != 2 && sliderMode != 4) ? rightSlider : leftSlider;
        return slider.getYPercent();
    }
    public float getPitchPercent(){
        // Modes 1 and 2 both read left-slider X.
        lxHraeSlider slider = (sliderMode != 1 && sliderMode != 2) ? rightSlider : leftSlider;
        return slider.getXPercent();
    }

    public final void setGyoCtrlOn(boolean flag){
        gyoCtrlBtn.setSel(flag);
        updateTakeLandEnable();

        lxHraeSlider slider = getSeekSlider();
        // Locks or unlocks the seek slider's handle and recentres it before the host is told.
        slider.lockHandle = flag;
        slider.resetPosition();

        if(callback != null){
            callback.requestGyoCtrl(flag);
        }
    }

    public final void setGyoCheck(boolean flag){
        gyoChkBtn.setSel(flag);
    }

    public void setRecordSelected(boolean flag){
        recBtn.setSel(flag);
    }
    public void setMirrorOn(boolean bool) {
        mirrorBtn.on = bool;
    }

    public final void setVr3dSelected(boolean bool) {
        vr3dBtn.setSel(bool);

        if(callback != null){
            callback.requestVr3d(bool);
        }
    }
    public PointF getThresholdPoint(){
        // The -1 placeholders are always overwritten with progress/100.
        PointF point = new PointF(-1f,-1f);
        point.x = firstThresholdSeek.getProgress() / 100f;
        point.y = secondThresholdSeek.getProgress() / 100f;
        return point;
    }

    @Override
    public void onTouchStateChanged(lxHraeSlider slider, lxHraeSlider.TouchAction action){
        // Starts a roll only when the roll button is selected and no roll is pending; the touch
        // action itself is not read.
        if(slider == null)return;

        if(rollBtn.getSel() && rollState == DEFAULT_STATE){
            boolean left = slider == getActiveSlider();
            boolean right = slider == getSeekSlider();
            // The limit is 0.25 from centre: active-slider X of 0.8 gives 1 (right), 0.2 gives -1;
            // otherwise seek-slider Y beyond the limit gives 2 or -2. In mode 2 both refer to
            // rightSlider, so X is checked first.
            float limit = 0.50f / 2f;
            if(left && (Math.abs(slider.getXPercent() - 0.5f)) > limit){
                rollState = slider.getXPercent() - 0.5f > 0 ? 1 : -1;

            }else if(right && (Math.abs(slider.getYPercent() - 0.5f)) > limit){
                rollState = slider.getYPercent() - 0.5f > 0 ? 2 : -2;
            }

        }


    }

    @Override
    public void onPathUpdated(lxPathView pathView, PointF ptPng){
        float div = 20.0f;
        float value = 1.0f;
        // Path points are divided by 20, clamped to ±1 and scaled by 0.26. A point x of 10 gives
        // 0.13; x of 40 clamps to 1 and gives 0.26.
        float rx = ptPng.x / div * value;
        float ry = ptPng.y / div * value;

        rx = clampUnit(rx);
        ry = clampUnit(ry);
        trimOffset.set(rx * 0.26f, ry * 0.26f);
    }

    @Override
    public void onValueChanged(lxTrimSlider trimSlider, float value){

        // Saves the slider's current value under the key for whichever trim moved.
        if(trimSlider == aileTrim){
            PrefsStore.put(hostActivity,AILE_TRIM_KEY, trimSlider.getValue());
        }else if(trimSlider == elevTrim){
            PrefsStore.put(hostActivity,ELEV_TRIM_KEY, trimSlider.getValue());
        }
    }

    @Override
    public void onClick(View view) {
        // do/while(false) around an if/else chain, so at most one branch runs per click.
        do
        {
            if(view == returnBtn){
                exitActivity();
            }
            else if(view == handBtn){
                setHandMode(!handBtn.getSel());
            }
            else if(view == speedBtn){
                // Steps the speed level, wrapping at the level count, and saves the wrapped level.
                updateSpeedIcon(speedBtn.mode + 1);
                PrefsStore.put(hostActivity,SPEED_KEY, speedBtn.mode);
            }
            else if(view == gyoChkBtn){
                // Always selects; the status thread deselects it one second later.
                setGyoCheck(true);
            }
            else if(view == udrlBtn){
                setUdrlEnabled(!udrlBtn.getSel());

            }
            else if(view == lockBtn){
                setLockState(true);
            }
            else if(view == gyoCtrlBtn){
                // Path mode and voice control are cleared before gyro control is toggled, so
                // that only one of these input modes is active.
                setPathMode(false);
                setSpeakerMode(false);
                setGyoCtrlOn(!gyoCtrlBtn.getSel());
            }
            else if(view == mirrorBtn){
                setMirrorMode(!mirrorBtn.on,true);
            }
            else if(view == vr3dBtn){
                setVr3dSelected(!vr3dBtn.getSel());

            }
            else if(view == moreBtn){
                setMoreExpanded(!moreBtn.getSel());
            }
            else if(view == spkerBtn){
                // Gyro control and path mode are cleared before the speaker toggles; the path
                // button below clears gyro and speaker in the same way.
                setGyoCtrlOn(false);
                setPathMode(false);
                setSpeakerMode(!spkerBtn.getSel());
            }
            else if(view == rollBtn){
                setRollSelected(!rollBtn.getSel());
            }
            else if(view == trimBtn){
                setTrimVisible(!trimBtn.getSel());
            }
            else if(view == pathBtn){
                setGyoCtrlOn(false);
                setSpeakerMode(false);
                setPathMode(!pathBtn.getSel());
            }
            else if(view == gestureBtn){
                setGestureOn(!gestureBtn.getSel());
            }
            else if(view == udrlModeBtn){
                setUdrlMode(!udrlModeBtn.getSel());
            }
            else if(view == takeLandBtn){
                setTakeLandMode(!takeLandBtn.getSel());
            }
            else if(view == photoBtn){
                long now = System.currentTimeMillis();
                // 1 秒内只响应一次
                if((now - lastPhotoTime) > 1 * 1000){
                    lastPhotoTime = now;
                    takePhoto();
                }
            }
            else if(view == recBtn){
                setRecording(!recBtn.getSel());
            }
            else if(view == albumBtn){
                openAlbum();
            }
        }while(false);
    }

    public final void openAlbum() {

        ViewUtils.openActivity(hostActivity,ActAlbum.class,null);
    }

    /**
     * change-udrl-mode
     */
    public final void setUdrlMode(boolean flag) {
        udrlModeBtn.setSel(flag);

        // Selected means mode 2; the normalized mode is saved.
        int mode = setSliderMode(flag ? 2 : 1);
        PrefsStore.put(hostActivity,MODE_KEY, mode);
    }
    public void setSliderValues(float x,float y) {
        // Moves the seek slider, which is the left slider in mode 1 and the right slider in mode
        // 2.
        getSeekSlider().moveTo(x,y);
    }

    /**
     * Clamps to [-1, 1]; NaN fails both comparisons and is returned unchanged.
     */
    public final float clampUnit(float x){
        float result = x;
        do{

            if(x < -1){
                result = -1;
                break;
            }
            if(x > 1){
                result = 1;
                break;
            }

        }while(false);

        return result;
    }

    public final void resetPath() {
        pathView.reset();
        trimOffset.x = 0;
        trimOffset.y = 0;
    }

    public void onStickChanged(boolean isLeftUp) {

    }

    public void setSpeakerOn(boolean val) {
        spkerBtn.setSel(val);

        // The speech text follows the speaker state.
        spechText.setVisibility(val ? View.VISIBLE:View.GONE);
    }

    public final void updateGyoEnable(){

        boolean enable = callback != null && callback.isConnected();

        boolean udrlStarting = udrlBtn.getSel() && flyCtrl.status.isStarting();

        // Same pattern as updateLockEnable: enabled when disconnected; when connected, joystick
        // control must be on and the controller starting.
        enable = !enable || udrlStarting;

        gyoChkBtn.setEnable(enable);
    }

    public final void updateInfoText(){

        boolean enable = callback != null && callback.isConnected();

        int color = flyCtrl.status.getColor();
        boolean batteryLow = flyCtrl.status.isBatteryLow();
        boolean statusRecent = flyCtrl.isWithinMillis(2000L);

        // The low-battery text is shown only when all three conditions hold, and its colour is
        // updated in every case.
        if(!enable || !batteryLow || !statusRecent){
            lowTipText.setVisibility(View.GONE);
        }else{
            lowTipText.setVisibility(View.VISIBLE);
        }
        lowTipText.setTextColor(color);
    }
    public final void updateUdrlState(){

        boolean enable = callback != null && callback.isConnected();

        boolean appControlled = flyCtrl.status.isAppControlled();
        // The joystick button is enabled when disconnected or when the controller reports app
        // control.
        udrlBtn.setEnable(!enable || appControlled);

        // Without app control, joystick control is switched off, whether or not the link is
        // connected.
        if(!appControlled){
            setUdrlEnabled(false);
        }

    }

    public final int getFlyMode(){
        if(callback != null){
            return callback.getFlyMode();
        }
        return 0;
    }

    public final lxPathView createPathView(Context context, FrameLayout layout, lxPathView.PathListener listener){
        lxPathView view = new lxPathView(context);
        view.listener = listener;
        layout.addView(view);
        view.setVisibility(View.GONE);
        return view;
    }

    /**
     * 显示拍照/录像提示，显示时背景颜色交替闪烁
     */
    public final void showTip(boolean visible, String text){
        TextView view = tipText;
        if(view == null)return;

        // Flips on every call. Hiding resets it to false, so the next visible call starts on the
        // red colour.
        tipToggle ^= true;
        if(!visible){
            tipToggle = false;
        }
        view.setText(!visible ? "" : text);
        int bgColor = visible ? (tipToggle ? 0xffff6666 : 0x80333333) : 0;
        // The corner radius is half of the square's side, which draws the tip as a circle; a
        // hidden tip gets colour 0.
        ViewUtils.setRoundBackground(bgColor, 1, visible ? -1 : 0, tipSize / 2f, tipText);
    }

}
