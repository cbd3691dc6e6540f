/*
 * Runs the drone control screen: it draws the camera stream in an lxEglView, hosts one FrgmCtrl
 * that holds the flight controls, and turns device, voice, tilt and hand-gesture input into
 * photos, recordings and control frames. onCreate registers the activity as listener on the shared
 * SdkManager singleton and starts MonitorThread; onInitViews builds the views and the fragment;
 * onResume registers again and restarts the stream; onDestroy detaches everything. Stream frames
 * arrive in onFrame, are drawn, and, while snapshotPending is set, go to a worker thread for
 * gesture detection. MonitorThread polls every 2 ms and writes control frames that the fragment
 * builds. Device status bytes from onSei, onBuffer and onFrame go back to the fragment through
 * sendFrame.
 */
package com.activity.ctrl;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentTransaction;

import com.activity.basic.ActBasic;
import com.activity.basic.FrgmBasic;
import com.activity.basic.lxApplication;
import com.activity.ctrl.fragment.FrgmCtrl;
import com.ixviVan.lgPro;
import com.ixviVan.lxGesture;
import com.ixviVan.lxRect;
import com.briviLio.lxAVPlayer;
import com.briviLio.lxEglView;
import com.almeDor.lxDelayTimsView;
import com.almeDor.lxPromitView;
import com.mjx.mdrone.R;

import edu.cmu.pocketsphinx.Assets;
import edu.cmu.pocketsphinx.Hypothesis;
import edu.cmu.pocketsphinx.RecognitionListener;
import edu.cmu.pocketsphinx.SpeechRecognizer;
import edu.cmu.pocketsphinx.SpeechRecognizerSetup;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import unnamed.BaseCamera;
import unnamed.EventSource;
import unnamed.FileUtils;
import unnamed.LogUtil;
import unnamed.MediaScanner;
import unnamed.MessageSource;
import unnamed.OrientationHelper;
import unnamed.PrefsStore;
import unnamed.SdCardDevice;
import unnamed.SdkManager;
import unnamed.ViewFactory;
import unnamed.ViewUtils;

/**
 * One instance serves as listener for the SdkManager callbacks, the orientation helper, the EGL
 * view's gesture and snapshot callbacks, the speech recognizer and the fragment's FlightControl
 * requests, so these callbacks all share the fields below.
 */
public class ActCtrl extends ActBasic implements RecognitionListener, FrgmCtrl.FlightControl,
	lxEglView.GestureCbk, lxEglView.SnapshotCbk,
	EventSource.EventListener, SdkManager.PlayerListener, SdkManager.DataListener,
	SdkManager.EventCallback, SdkManager.FrameListener, SdkManager.ErrorListener, OrientationHelper.OrientationListener
{
	public static final String TAG = "ActCtrl";
	public static final boolean DEBUG = false;
	/**
	 * Preference key holding the mirror flag; requestMirror writes it and updateMirrorState reads
	 * it, both only for devices that are neither LGC nor MJX.
	 */
	public static final String MIRROR_STATE_KEY = "eMirrorStateKey";

	/**
	 * Request code for the RECORD_AUDIO request made in requestSpeaker; onRequestPermissionsResult
	 * matches it before initializing speech.
	 */
	public static final int PERMISSION_REQUEST_CODE = 102;
	/**
	 * Base text height is min(h * TEXT_RATIO, MAX_TEXT_SIZE): a 1080 px tall screen gives 108 px,
	 * a 1440 px one gives 144 px capped to 120.
	 */
	public static final float TEXT_RATIO = 0.1f;
	public static final float MAX_TEXT_SIZE = 120.0f;

	public final boolean legacyMode = false;
	public OrientationHelper inputHelper = null;
	/**
	 * Shared device singleton; its listener fields are pointed at this activity in onCreate and
	 * onResume and cleared in onDestroy.
	 */
	public SdkManager droneDevice = SdkManager.getInstance();

	public ViewGroup topPanel = null, previewPanel = null;
	public ViewGroup fragmentContainer = null;
	public Bitmap backgroundBitmap = null;
	public lxEglView eglView = null;
	public TextView busyTipView;
	public TextView infoText;
	public lxDelayTimsView delayTimerView = null;
	/**
	 * Holds a single fragment, added in onInitViews; the list is cleared first so a second
	 * onInitViews call does not duplicate it.
	 */
	public final List<FrgmCtrl> fragmentList = new ArrayList<>();
	public int photoCount = 0;
	/**
	 * Set on resume and on the Ed state, or when SD readiness changes; refreshRecordUi consumes
	 * and clears it.
	 */
	public boolean needsUiRefresh = true;

	/**
	 * Starts at -1 so the first refreshRecordUi call always sees a change, whether the card is
	 * ready (1) or not (0).
	 */
	public int lastCanRecord = -1;

	public boolean initializing = false;
	public lxAVPlayer avPlayer = null;
	public FrgmCtrl currentFragment = null;
	/**
	 * Last known stream size, defaulting to 640x480; onFrame replaces it with positive frame sizes
	 * and onResume with the background bitmap size when disconnected.
	 */
	public final PointF videoSize = new PointF(640, 480);
	public String recordTag = null;
	public String recordFilePath = null;
	public PointF touchPoint = null;
	public Bitmap lastFrame = null;
	public long lastPhotoTime = 0;
	/**
	 * While positive, MonitorThread sends control frames even when no other send condition holds,
	 * and counts down once per frame sent; it is reset to 10 on resume with an open device and on
	 * the Ed state.
	 */
	public int countdown = 10;
	public MonitorThread monitorThread = null;

	/* texts shown in the debug info view */
	public String statusLine = "";
	public String uavStatusText = "";
	public String mjxStatusText = "";

	public int snapshotCount = 0;
	/**
	 * Last state seen in onStateChange, compared so that the fragment is refreshed only when the
	 * state actually changes.
	 */
	public BaseCamera.ProgressState deviceState = null;
	/**
	 * Latches for the 0x66 key frames in onSei, so a held key acts once until a different key
	 * value arrives.
	 */
	public boolean photoKeyHeld = false, recordKeyHeld = false;
	public lxGesture gestureDetector = null;
	public Handler mainHandler = new Handler();
	/**
	 * Gate for gesture detection: onFrame clears it when it takes a frame for detection, and
	 * gestureLoop sets it again after the delay chosen by the detector thread.
	 */
	public boolean snapshotPending = true;
	/**
	 * frameIndex is the frame or snapshot index of the last detection request; ringIndex is the
	 * slot in gestureHistory last written.
	 */
	public int frameIndex = 0, ringIndex = 0;
	public Runnable gestureLoop = new Runnable() { @Override public void run() { snapshotPending = true; } };
	/**
	 * Ring of the last three detected class ids, where 0 means no gesture found; written by the
	 * detector threads and read by the hasGesture methods.
	 */
	public int []gestureHistory = new int[3];

	/**
	 * Class id compared against gestureHistory; a match starts or stops recording in the gesture
	 * paths, while photos are triggered by class 3.
	 */
	public static final int GESTURE_CLASS_RECORD = 2;
	public static final int GESTURE_CLASS_CAPTURE = 2;
	/**
	 * Search names registered in loadSpeechModels and passed to startListening; chineseMode picks
	 * which one is used.
	 */
	public static final String ADMIN_EN_GRAMMAR = "adminEn";
	public static final String ADMIN_GRAMMAR = "admin";
	public SpeechRecognizer speechRecognizer = null;
	public boolean chineseMode = false;
	/**
	 * Names photo and recording files by local time down to milliseconds, giving 17-digit names
	 * with a .jpg or .mp4 suffix.
	 */
	public static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.ENGLISH);



	/**
	 * Returns whether the mirror request was accepted. For other devices both view axes get the
	 * same flag, the choice is stored under MIRROR_STATE_KEY, and false is returned when eglView
	 * does not exist yet, as before onInitViews or after it returned early.
	 */
	@Override public boolean requestMirror(boolean mirror, boolean fromUser)
	{
		/* LGC and MJX devices flip the picture themselves, the view is never mirrored */
		if(droneDevice.isLgc() || droneDevice.isMjx())
		{
			if(eglView != null)
			{
				eglView.setMirror(false, false);
				eglView.requestRender();
			}
			// For these devices the view is never mirrored. A request not from the user always
			// succeeds; a user request succeeds only when setMirror reports a positive value. The
			// preference is neither read nor written for them.
			return (!fromUser || droneDevice.setMirror(mirror) > 0);
		}
		if(eglView != null)
		{
			eglView.setMirror(mirror, mirror);
			eglView.requestRender();
			PrefsStore.put(this, MIRROR_STATE_KEY, mirror);
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 only for an LGC or MJX device whose SD info is valid but reports the card as not
	 * online; every other case, including missing info, gives 0.
	 */
	@Override public int getFlyMode()
	{
		BaseCamera.SdCardInfo info = droneDevice.getSdCardInfo();
		return ((droneDevice.isLgc() || droneDevice.isMjx()) && (info != null) && info.valid && !info.IsOnline) ? 1 : 0;
	}

	@Override public void setGestureThreshold(float first, float second)
	{
		if(gestureDetector != null)
		{
			gestureDetector.setThreshold(first, second);
		}
	}

	/**
	 * Returns the detector's current threshold pair, or (0, 0) before the detector exists.
	 */
	@Override public PointF getGestureThreshold()
	{
		if(gestureDetector != null)
		{
			return new PointF(gestureDetector.mThresholdV1, gestureDetector.mThresholdV2);
		}
		return new PointF(0.0f, 0.0f);
	}

	@Override public boolean requestPhoto()
	{
		return takePhoto(true);
	}

	/**
	 * Stricter than isCameraReady: the info must also be valid and report a capacity above zero.
	 */
	@Override public boolean isSdCardReady()
	{
		BaseCamera.SdCardInfo info = droneDevice.getSdCardInfo();
		return (info != null) && info.valid && info.IsOnline && !info.IsFull && (info.Capacity > 0);
	}



	/**
	 * initializing stays true until the end of onResume. The monitor thread started here reads
	 * currentFragment, which is still null until onInitViews, so it null-checks before every use.
	 */
	@Override public void onCreate(Bundle savedInstanceState)
	{
		pageTag = "ActCtrl";
		super.onCreate(savedInstanceState);
		initializing = true;
		// Created before any frame can arrive, since the detection paths return early while it is
		// null.
		gestureDetector = new lxGesture(this);
		droneDevice.onCreateView(this, savedInstanceState);
		droneDevice.stateListener = this;
		droneDevice.frameListener = this;
		droneDevice.eventCallback = this;
		droneDevice.errorListener = this;
		droneDevice.dataListener = this;
		inputHelper = new OrientationHelper(this);
		inputHelper.listener = this;
		startMonitor();
	}

	/**
	 * View groups 0 to 2 come from the base activity. When the preview or fragment container is
	 * missing the method returns early and eglView stays null, which is why many methods check
	 * eglView before use.
	 */
	@Override public void onInitViews()
	{
		topPanel = getViewGroup(0);
		previewPanel = getViewGroup(1);
		fragmentContainer = getViewGroup(2);
		if(topPanel != null)
		{
			topPanel.setVisibility(View.VISIBLE);
			topPanel.setBackgroundColor(0xFF1D1F21);
		}
		if((previewPanel == null) || (fragmentContainer == null))return;
		previewPanel.setVisibility(View.VISIBLE);fragmentContainer.setVisibility(View.VISIBLE);
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.ctrlbgimg);
		previewPanel.addView(eglView = new lxEglView(this));
		eglView.mGestureCbk = this;
		// Zoom is limited to the range 1.0 to 5.9.
		eglView.setLimtScale(1.0f, 5.9f);
		// The background image is shown until stream frames replace it, and again on resume while
		// no device is open.
		eglView.set(backgroundBitmap);
		eglView.setRotate(0);
		delayTimerView = new lxDelayTimsView(this);
		previewPanel.addView(delayTimerView);
		// Created hidden; onResume shows it while the device is active, SEI code 0x69 shows it,
		// and the Ed state or a player Start status hides it.
		busyTipView = ViewFactory.createTextView(this, previewPanel, getString(R.string.DevBeBusyNew), 0xFFFFFF66, 0, null);
		busyTipView.setVisibility(View.GONE);
		// Hidden by default; MonitorThread refreshes its text only while it is visible.
		infoText = ViewFactory.createTextView(this, previewPanel, null, 0xFFFF0000, 0, null);
		infoText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		infoText.setVisibility(View.GONE);
		infoText.setBackgroundColor(0x80000000);
		fragmentList.clear();
		fragmentList.add(new FrgmCtrl());
		for(FrgmCtrl frag : fragmentList)
		{
			frag.callback = this;
		}
		// Direction 0 switches without an animation.
		switchFragment(fragmentList.get(0), 0);
	}

	/**
	 * A positive direction slides the fragment in from the right, a negative one from the left. A
	 * fragment not yet added is added with its class name as tag after hiding the current one; an
	 * added but different fragment is shown and the current hidden; the same fragment commits an
	 * empty transaction.
	 */
	public final void switchFragment(FrgmCtrl fragment, int direction)
	{
		if(fragment == null)return;
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		if(direction > 0)
		{
			transaction.setCustomAnimations(R.anim.frgm_right_in, R.anim.frgm_left_out);
		}
		else if(direction < 0)
		{
			transaction.setCustomAnimations(R.anim.frgm_left_in, R.anim.frgm_right_out);
		}
		if(!fragment.isAdded())
		{
			if(currentFragment != null)transaction.hide(currentFragment);
			transaction.add(fragmentContainer.getId(), fragment, fragment.getClass().getName());
		}
		else if(currentFragment != fragment)
		{
			transaction.hide(currentFragment).show(fragment);
		}
		// currentFragment changes before the transaction runs, so callers can see a fragment whose
		// view does not exist yet; other methods therefore check isViewCreated.
		currentFragment = fragment;
		transaction.commit();
	}

	/* detach the device callbacks when leaving the control page */
	@Override public void onDestroy()
	{
		droneDevice.stateListener = null;
		droneDevice.frameListener = null;
		droneDevice.eventCallback = null;
		droneDevice.errorListener = null;
		droneDevice.dataListener = null;
		inputHelper.listener = null;
		releaseSpeechRecognizer();
		if(speechRecognizer != null)
		{
			speechRecognizer.shutdown();
			speechRecognizer = null;
		}
		stopMonitor();
		releasePlayer();
		super.onDestroy();
	}



	/**
	 * Stops the device stream while the page is not in the foreground; onResume starts it again.
	 */
	@Override public void onPause()
	{
		droneDevice.onStart(this);
		droneDevice.stopStream();
		super.onPause();
	}

	/**
	 * Listeners are assigned again here as well as in onCreate, so this page is the receiver each
	 * time it returns to the foreground; photoCount restarts at 0 on every resume.
	 */
	@Override public void onResume()
	{
		super.onResume();
		needsUiRefresh = true;
		photoCount = 0;
		droneDevice.onStop(this);
		droneDevice.stateListener = this;
		droneDevice.frameListener = this;
		droneDevice.eventCallback = this;
		droneDevice.errorListener = this;
		droneDevice.dataListener = this;
		inputHelper.listener = this;
		busyTipView.setVisibility(droneDevice.isActive() ? View.VISIBLE : View.GONE);
		Objects.toString(droneDevice.getSdkType());
		droneDevice.isOpen();
		droneDevice.isActive();
		// With the device open the stream restarts, the fragment's stick state is reset and
		// countdown is set to 10, so MonitorThread sends at least ten control frames.
		if(droneDevice.isOpen())
		{
			droneDevice.startStream();
			notifyFragmentRecording(false);
			countdown = 10;
		}
		// With no device open the background image is drawn unrotated and videoSize takes its
		// size.
		if(!droneDevice.isOpen() && (eglView != null))
		{
			eglView.set(backgroundBitmap);
			eglView.setRotate(0);
			eglView.requestRender();
			if(backgroundBitmap != null)videoSize.set(backgroundBitmap.getWidth(), backgroundBitmap.getHeight());
		}
		initializing = false;
	}

	/**
	 * The back key is consumed without action while the current fragment reports itself
	 * transparent.
	 */
	@Override public void onBackPressed()
	{
		if((currentFragment == null) || !currentFragment.isTransparent())
		{
			super.onBackPressed();
		}
	}

	/**
	 * Only the first grant result is checked; a granted microphone request starts the asynchronous
	 * speech setup.
	 */
	@Override public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if((requestCode == PERMISSION_REQUEST_CODE) && (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
		{
			initSpeechRecognizer();
		}
	}



	/**
	 * Lays out the overlays from the base text height. For 1920x1080: textHeight 108, busy tip
	 * text 32.4 px with width measured text plus 108, centered; shadow radius 1080 * 0.1 / 2 = 54;
	 * infoText at (216, 108) sized 1488x864 with 43.2 px text.
	 */
	@Override public void onScreenSizeChanged(float w, float h)
	{
		float vlen = Math.max(w, h), hlen = Math.min(w, h);
		float textHeight = Math.min(h * TEXT_RATIO, MAX_TEXT_SIZE);
		ViewFactory.setLayoutBounds(0, 0, w, h, eglView);
		ViewFactory.setLayoutBounds(0, 0, w, h, delayTimerView);
		busyTipView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight * 0.3f);
		float tipWidth = ViewUtils.measureWidth(busyTipView) + textHeight;
		ViewFactory.setLayoutBounds((w - tipWidth) / 2, (h - textHeight) / 2, tipWidth, textHeight, busyTipView);
		ViewUtils.setTextShadow(0x80000000, 0, 0, hlen * TEXT_RATIO / 2, busyTipView);
		ViewFactory.setLayoutBounds(textHeight * 2, textHeight, w - (textHeight * 4), h - (textHeight * 2), infoText);
		infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textHeight * 0.4f);
	}

	/**
	 * LGC devices report time from their own recorder, others from the EGL view's recorder; both
	 * give a value only while the recorder state is 2, otherwise -1. refreshRecordUi treats any
	 * value above 0 as recording.
	 */
	@Override public long getRecordTime()
	{
		if(droneDevice.isLgc())
		{
			lgPro pro = droneDevice.getLgPro();
			return (pro.RecState() == 2) ? pro.RecTimes() : -1;
		}
		else
		{
			return (eglView == null || eglView.getRecState() != 2) ? -1 : eglView.getRecTimeMs();
		}
	}

	@Override public void onEvent(EventSource es)
	{
		runOnUiThread(new Runnable()
		{
			@Override public void run()
			{
			}
		});
	}

	@Override public void onSdMessage(BaseCamera camera, String config)
	{
	}

	@Override public void onEvent(int what, MessageSource.EventInfo message)
	{
	}

	@Override public void onErrorText(BaseCamera camera, int code, String text)
	{
	}

	/**
	 * New SD card info can change isSdCardReady, so the record button state is rechecked.
	 */
	@Override public void onInfo(BaseCamera camera, BaseCamera.SdCardInfo cb)
	{
		refreshRecordUi();
	}

	@Override public void onTailInfo(BaseCamera camera, SdCardDevice.TailInfo tail)
	{
		// A null tail is ignored; otherwise the record button state is rechecked.
		if(tail == null)return;
		String str = tail.toString();
		refreshRecordUi();
	}

	/**
	 * The first byte picks the kind: 0x00 carries a command in byte 1, 0x01 a status code in byte
	 * 1. Commands 0x71 (photo) and 0x72 (record toggle) must be exactly two bytes long. For 0x88
	 * the payload from byte 1 is forwarded, e.g. 00 88 a b c gives the five bytes 88 a b c to the
	 * fragment.
	 */
	@Override public void onSei(BaseCamera camera, byte[] userData)
	{
		if((userData == null) || (userData.length < 1))return;
		// Stored only for the debug text that updateInfoText shows.
		uavStatusText = "接收uav-全: " + ViewUtils.bytesToLog(null, true, userData, userData.length);
		int i = userData[0] & 0xFF;
		if(i == 0x00)
		{
			if(userData.length > 1)
			{
				int c = userData[1] & 0xFF;
				switch(c)
				{
					/* take photo */
					case 0x71:
						if(userData.length == 2)
						{
							takePhoto(true);
							return;
						}
						break;
					/* toggle recording */
					case 0x72:
						if(userData.length == 2)
						{
							FrgmCtrl frag = currentFragment;
							if(frag != null)frag.toggleRecording();
							return;
						}
						break;
					/* flight controller state */
					case 0x88:
						if(userData.length >= 5)
						{
							byte[] buffer = new byte[userData.length - 1];
							System.arraycopy(userData, 1, buffer, 0, buffer.length);
							mjxStatusText = "接收uav-8: " + ViewUtils.bytesToLog("onUavSrlDataCbk", true, buffer, buffer.length);
							FrgmCtrl frag = currentFragment;
							if(frag != null)frag.sendFrame(buffer);
							return;
						}
						break;
					/* key state: 2 takes a photo, 4 toggles recording, others release */
					case 0x66:
						// photoKeyHeld and recordKeyHeld latch a held key so that one press acts
						// only once. Repeated frames with the same value break without acting. Any
						// other value clears both latches and arms the next press.
						if((userData.length > 5) && (userData.length > userData[2]))
						{
							// The key code is the unsigned byte at index 5; the outer check
							// requires at least six bytes and a length greater than the signed
							// byte at index 2.
							switch(userData[5] & 0xFF)
							{
								case 2:
									if(!photoKeyHeld)
									{
										photoKeyHeld = true;
										takePhoto(true);
										return;
									}
									else
									{
										break;
									}
								case 4:
									if(!recordKeyHeld)
									{
										recordKeyHeld = true;
										FrgmCtrl frag = currentFragment;
										if(frag != null)frag.toggleRecording();
										return;
									}
									else
									{
										break;
									}
								default:
									photoKeyHeld = false;
									recordKeyHeld = false;
									break;
							}
						}
					default:

						break;
				}
			}
		}
		else if((i == 0x01) && (userData.length > 1))
		{
			// Status code 0x69 makes the busy tip visible.
			i = userData[1] & 0xFF;
			if(i == 0x65)
			{
				String str = new String(userData, 2, userData.length - 2);
			}
			else if(i == 0x67)
			{
				String str = new String(userData, 2, userData.length - 2);
			}
			else if(i == 0x69)busyTipView.setVisibility(View.VISIBLE);
		}
	}

	@Override public void onExtra(BaseCamera camera, byte[] userData)
	{
	}

	@Override public void onCfgResult(BaseCamera camera, int cmd, int errcode, String errmsg)
	{
		// Configuration results are only logged.
		LogUtil.debug("ActCtrl", "onLgcCfigCbk: %d  %s", errcode, errmsg);
	}

	/**
	 * The Ed state restarts the stream, resets the counters and the stick state, applies the
	 * mirror setting and hides the busy tip, and it does so on every Ed callback, even a repeated
	 * one.
	 */
	@Override public void onStateChange(BaseCamera camera, BaseCamera.ProgressState state)
	{
		if(camera != null)
		{
			Objects.toString(camera.getSdkType());
			Objects.toString(state);
			Objects.toString(deviceState);
			if(state == BaseCamera.ProgressState.Ed)
			{
				needsUiRefresh = true;
				countdown = 10;
				photoCount = 0;
				camera.startStream();
				notifyFragmentRecording(false);
				updateMirrorState();
				busyTipView.setVisibility(View.GONE);
			}
			else if(state == BaseCamera.ProgressState.Dis)
			{
			}
			// Only a changed state refreshes the fragment; a change to Dis first calls the
			// fragment's stop handler, and both calls wait until the fragment view exists.
			if(deviceState != state)
			{
				deviceState = state;
				if(state == BaseCamera.ProgressState.Dis)
				{
					if((currentFragment != null) && currentFragment.isViewCreated())currentFragment.onStopClicked();
				}
				if((currentFragment != null) && currentFragment.isViewCreated())currentFragment.refreshAll();
			}
		}
	}

	/**
	 * A device record request goes through the fragment's toggle, so the fragment decides whether
	 * recording starts or stops.
	 */
	@Override public void onRecordStatus(BaseCamera camera)
	{
		LogUtil.error("ActCtrl", "run recordBtn Mjx WiFi录像 -----");
		FrgmCtrl frag = currentFragment;
		if(frag != null)frag.toggleRecording();
	}

	/**
	 * A device photo request takes only the local snapshot: with act false neither takeSdPhoto nor
	 * photoCount is touched.
	 */
	@Override public void onPhotoStatus(BaseCamera camera)
	{
		takePhoto(false);
	}

	/**
	 * The camera's isSupported result becomes the fragment's mirror switch state.
	 */
	@Override public void onFrameReady(BaseCamera camera)
	{
		if((camera == null) || (currentFragment == null))return;
		boolean mirror = camera.isSupported();
		currentFragment.setMirrorOn(mirror);
	}

	/**
	 * Checks run in order: storage permission (1 means granted), phone storage full (state 1),
	 * then an open, playing device. Each failure returns false, with a toast for the last two. If
	 * a recording is already running, true is returned without starting another.
	 */
	public final boolean startRecording()
	{
		if(requestStoragePermission(true) != 1)
		{
			return false;
		}
		if(ViewUtils.getStorageState(this, 0) == 1)
		{
			ViewUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
			return false;
		}
		if(!droneDevice.isOpen() || !droneDevice.isPlaying())
		{
			ViewUtils.showToast(this, getString(R.string.plsConnect));
			return false;
		}
		eglView.getRecState();
		if(droneDevice.isLgc())
		{
			// A non-zero recorder state counts as already recording and reports success.
			if(droneDevice.getLgPro().RecState() != 0)return true;
		}
		else
		{
			if(eglView.getRecState() != 0)return true;
		}
		Point size = new Point(1920, 1080);
		String dir = FileUtils.getAppDir(this, "MDrone REC");
		FileUtils.ensureDir(dir);
		// The file goes into the app's "MDrone REC" folder, named from DATE_FORMAT with an .mp4
		// suffix, and is kept in recordFilePath for stopRecording.
		recordFilePath = new File(dir, DATE_FORMAT.format(new Date()) + ".mp4").getAbsolutePath();
		if(droneDevice.isLgc() || droneDevice.isMjx())
		{
			// LGC and MJX devices also record to their SD card when isCameraReady holds,
			// independent of the local recorder below.
			if(isCameraReady())droneDevice.setSdRecording(true);
		}
		if(droneDevice.isLgc())
		{
			// LGC devices record through their own recorder; a non-zero result from RecStart is
			// reported as failure.
			if(droneDevice.getLgPro().RecStart(true, recordFilePath) != 0)return false;
		}
		else
		{
			/* -2: the encoder refused the size, retry with 720p */
			if(eglView.startARecord(size.x, size.y, recordTag, recordFilePath, false, this) == -2)
			{
				if(eglView.startARecord(1280, 720, recordTag, recordFilePath, false, this) == -2)
				{
					Toast.makeText(this, "Error!", Toast.LENGTH_SHORT).show();
					return false;
				}
				size.x = 1280;
				size.y = 720;
			}
		}
		// The thumbnail keeps the recording aspect with a shorter side of 480. 1920x1080 gives scale
		// 0.444 and 853x480; the 720p fallback gives 853x480 too.
		float scale = 480.0f / Math.min(size.x, size.y);
		// The thumbnail is written beside the video, at the video path plus ".pic".
		eglView.snapshot((int)(size.x * scale), (int)(size.y * scale), 1, recordFilePath + ".pic");
		lxApplication.playSound(lxApplication.SOUND_RECORD_START, 0);
		return true;
	}

	/**
	 * The toast flag also decides whether the device's SD recording is stopped:
	 * requestRecord(false) passes true and stops it, requestStop passes false and leaves it
	 * running. Both local recorders are checked, so either one being active counts as a stop.
	 */
	public final void stopRecording(boolean toast)
	{
		if(droneDevice.isLgc() || droneDevice.isMjx())
		{
			if(isCameraReady() && toast)
			{
				droneDevice.setSdRecording(false);
			}
		}
		boolean stopped = false;
		lgPro pro = droneDevice.getLgPro();
		if(pro.RecState() != 0)
		{
			pro.RecStop();
			stopped = true;
		}
		if(eglView.getRecState() != 0)
		{
			eglView.stopRecord();
			stopped = true;
		}
		// Sound and media scan happen only when a recorder was running and a path is known;
		// Android Q and later use MediaScanner, older versions broadcast
		// ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI.
		if(stopped)
		{
			if(!TextUtils.isEmpty(recordFilePath))
			{
				lxApplication.playSound(lxApplication.SOUND_RECORD_STOP, 0);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					MediaScanner.scanFile(this, new File(recordFilePath));
				}
				else
				{
					try
					{
						Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + recordFilePath));
						sendBroadcast(intent);
					}
					catch(Exception e){e.printStackTrace();}
				}
			}
			// The path is cleared only after an actual stop, so a stop with nothing running leaves
			// it unchanged.
			recordFilePath = null;
		}
		eglView.getRecState();
		pro.RecState();
	}

	/**
	 * Pushes record-button state to the fragment only when it may differ: a change in SD readiness
	 * or a pending refresh. The button is selected while the card is ready or a recording time
	 * above 0 is reported. The pending flag is cleared even when no fragment exists.
	 */
	public final void refreshRecordUi()
	{
		int canRecord = isSdCardReady() ? 1 : 0;
		if(lastCanRecord != canRecord)
		{
			lastCanRecord = canRecord;
			needsUiRefresh = true;
		}
		if(needsUiRefresh)
		{
			needsUiRefresh = false;
			FrgmCtrl frag = currentFragment;
			if(frag != null)
			{
				frag.setRecordSelected(isSdCardReady() || (getRecordTime() > 0));
			}
		}
	}

	/**
	 * Uses the same permission, storage and connection guards as startRecording. The local photo
	 * is a 3840x2160 snapshot into the "MDrone PIC" folder; with act true on an LGC or MJX device
	 * whose camera is ready, the device is also asked to shoot to its SD card. Once the guards
	 * pass the result is true.
	 */
	public final boolean takePhoto(boolean act)
	{
		if(requestStoragePermission(true) != 1)
		{
			return false;
		}
		if(ViewUtils.getStorageState(this, 0) == 1)
		{
			ViewUtils.showToast(this, getString(R.string.phoneMemoryIsFull));
			return false;
		}
		droneDevice.isOpen();
		if(!droneDevice.isOpen() || !droneDevice.isPlaying())
		{
			ViewUtils.showToast(this, getString(R.string.plsConnect));
			return false;
		}
		// Time of the last photo request, set before the snapshot is taken.
		lastPhotoTime = System.currentTimeMillis();
		String dir = FileUtils.getAppDir(this, "MDrone PIC");
		FileUtils.ensureDir(dir);
		String path = new File(dir, DATE_FORMAT.format(new Date()) + ".jpg").getAbsolutePath();
		Point size = new Point(3840, 2160);
		eglView.snapshot(size.x, size.y, 1, path);
		LogUtil.debug("ActCtrl", "takePhoto: %d  %d  %d", act ? 1 : 0, droneDevice.isLgc() ? 1 : 0, isCameraReady() ? 1 : 0);
		// photoCount counts only photos from act calls on LGC or MJX devices with a ready camera
		// and a positive takeSdPhoto(1).
		if(act && (droneDevice.isLgc() || droneDevice.isMjx()) && isCameraReady() && (droneDevice.takeSdPhoto(1) > 0))
		{
			photoCount ++;
		}
		lxApplication.playSound(lxApplication.SOUND_TAKE_PHOTO, 0);
		Toast.makeText(this, getString(R.string.actctrl_snapshot), Toast.LENGTH_SHORT).show();
		return true;
	}

	/**
	 * Looser than isSdCardReady: only online and not full are required, so it holds even when the
	 * info is not marked valid or reports no capacity.
	 */
	public final boolean isCameraReady()
	{
		BaseCamera.SdCardInfo info = droneDevice.getSdCardInfo();
		return (info != null) && info.IsOnline && !info.IsFull;
	}

	/**
	 * LGC and MJX devices always get mirror off; other devices take the stored preference, where a
	 * missing or non-Boolean value counts as off. The fragment is told the change is not from the
	 * user.
	 */
	public final void updateMirrorState()
	{
		if(currentFragment == null)return;
		boolean mirror = false;
		if(!droneDevice.isLgc() && !droneDevice.isMjx())
		{
			Object obj = PrefsStore.get(this, MIRROR_STATE_KEY, Boolean.FALSE);
			if((obj instanceof Boolean) && (Boolean)obj)mirror = true;
		}
		currentFragment.setMirrorMode(mirror, false);
	}

	/**
	 * Forwards the flag to the fragment's onStickChanged; both callers pass false after the stream
	 * starts.
	 */
	private void notifyFragmentRecording(boolean recording)
	{
		if(currentFragment != null)currentFragment.onStickChanged(recording);
	}

	/**
	 * Stops before releasing, and nulls the field so a second call does nothing.
	 */
	public final void releasePlayer()
	{
		if(avPlayer != null)
		{
			avPlayer.StopPlay();
			avPlayer.lgAvRelease();
			avPlayer = null;
		}
	}

	/**
	 * Builds a player whose stream callback draws into eglView: type 0 is decoded as a JPEG
	 * bitmap, types 1 and 2 are passed raw with the matching layout flag. It then plays a fixed
	 * file from the app's "M-DRONE REC" external folder.
	 */
	public final void startLocalPlayback()
	{
		(avPlayer = new lxAVPlayer(this)).Interface = new lxAVPlayer.AVPlayerInterface()
		{
			@Override public void lgAVPlayerSateCallback(lxAVPlayer sender, lxAVPlayer.Ste state)
			{
				Objects.toString(state);
			}

			@Override public void lgAVPlayerStreamCallback(lxAVPlayer sender, long pts, byte[] data, int type, int width, int height)
			{
				/* 0: jpeg, 1 and 2: yuv layouts */
				if(type == 0)
				{
					Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					eglView.set(bmp);
				}
				else if(type == 1)
				{
					eglView.set(data, width, height, 1);
				}
				else if(type == 2)
				{
					eglView.set(data, width, height, 2);
				}
				eglView.requestRender();
			}

			@Override public void lgAVPlayerTailDataCbk(lxAVPlayer sender, byte[] data)
			{
			}
		};
		File appDir = getExternalFilesDir("M-DRONE REC");
		String folder = (appDir != null) ? appDir.getPath() : null;
		avPlayer.StartPlay(false, -1, folder + "/20210416213935713.mp4");
	}

	/**
	 * Works only while the fragment has tilt control on. Reverse landscape (ROTATION_270) negates
	 * both axes. Values in (-1, 1) become 0, others are scaled by 10, roll with its sign flipped,
	 * and subtracted from the centre 50. Example: pitch 2.5, roll -3 give sliders 20 and 25. No
	 * clamping is applied here, so roll -6 yields 110.
	 */
	@Override public void onAccelerate(float pitch, float roll)
	{
		FrgmCtrl frag = currentFragment;
		if(frag == null)return;
		if(!frag.isGyoCtrlOn())return;

		int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		if(rotation == Surface.ROTATION_270)
		{
			pitch = -pitch; roll = -roll;
		}
		String.format(Locale.ENGLISH, "onAccelerateCallback 0: %3d %4.1f %4.1f", rotation, pitch, roll);
		/* values inside (-1, 1) are treated as rest */
		roll = (roll < 1.0f && roll > -1.0f) ? 0.0f : roll;
		roll = -10.0f * roll;
		pitch = (pitch < 1.0f && pitch > -1.0f) ? 0.0f : pitch;
		pitch = 10.0f * pitch;
		String.format(Locale.ENGLISH, "onAccelerateCallback 1: %4.1f %4.1f %4.1f", 50.0f, roll, pitch);
		frag.setSliderValues(50.0f - roll, 50.0f - pitch);
	}

	/**
	 * Turning tilt control on stops voice input and locks the screen to the landscape side
	 * currently in use, so the rotation read by onAccelerate stays fixed; turning it off returns
	 * to user-chosen landscape.
	 */
	@Override public void requestGyoCtrl(boolean on)
	{
		final int []orientations = new int[]{ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
		final int []angles = new int[]{Surface.ROTATION_90, Surface.ROTATION_270};
		inputHelper.setEnabled(on);
		if(on)
		{
			releaseSpeechRecognizer();
			int rotation = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			setRequestedOrientation((rotation == angles[1]) ? orientations[1] : orientations[0]);
		}
		else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
	}

	/**
	 * Asset copying and model loading run in SyncAssetsTask off the UI thread.
	 */
	public final void initSpeechRecognizer()
	{
		new SyncAssetsTask(this).execute();
	}

	/**
	 * Holds the activity through a weak reference so a pending task does not keep it alive; if it
	 * has been collected, both steps do nothing. Only an IOException is caught and passed on as
	 * the result.
	 */
	public static class SyncAssetsTask extends AsyncTask<Void, Void, Exception>
	{
		public WeakReference<ActCtrl> activityRef = null;
		public SyncAssetsTask(ActCtrl activity){activityRef = new WeakReference<ActCtrl>(activity);}

		@Override public Exception doInBackground(Void... params)
		{
			try
			{
				ActCtrl activity = activityRef.get();
				if(activity == null)return null;
				Assets assets = new Assets(activity);
				File assetDir = assets.syncAssets();
				activity.loadSpeechModels(assetDir);
			}
			catch(IOException ioe){return ioe;}
			return null;
		}

		@Override public void onPostExecute(Exception result)
		{
			ActCtrl activity = activityRef.get();
			if(activity != null)
			{
				if(result == null)
				{
					// On success listening starts and the fragment's speaker indicator turns on.
					activity.startListening();
					if(activity.currentFragment != null)activity.currentFragment.setSpeakerOn(true);
				}
				else
				{
					// On failure the recognizer is dropped, the error is shown in a toast, and the
					// speaker indicator turns off.
					activity.speechRecognizer = null;
					ViewUtils.showToast(activity, activity.getString(R.string.speekerinitError) + ":" + result.getLocalizedMessage());
					String errstr = result.getLocalizedMessage();
					result.printStackTrace();
					if(activity.currentFragment != null)activity.currentFragment.setSpeakerOn(false);
				}
			}
		}
	}

	/**
	 * A SpeekerLanguage resource of "zh" selects the Chinese setup: acoustic model in the asset
	 * root, 9635.dic, and admin.gram under the name "admin". Anything else uses en-us-ptm,
	 * 5779.dic and en-us-ptm/enadmin.gram under "adminEn". Any earlier recognizer is detached and
	 * shut down first.
	 */
	public final void loadSpeechModels(File assetDir) throws IOException
	{
		String lang = getString(R.string.SpeekerLanguage);
		chineseMode = (!TextUtils.isEmpty(lang) && lang.equals("zh"));
		String localeDir = chineseMode ? "/" : "/en-us-ptm/";
		String fileName = chineseMode ? "/9635.dic" : "/en-us-ptm/5779.dic";
		if(speechRecognizer != null)
		{
			speechRecognizer.removeListener(this);
			speechRecognizer.stop();
			speechRecognizer.shutdown();
		}
		// Raw audio logs go to the synced asset folder.
		speechRecognizer = SpeechRecognizerSetup.defaultSetup().setAcousticModel(new File(assetDir, localeDir))
				.setDictionary(new File(assetDir, fileName)).setRawLogDir(assetDir).getRecognizer();
		if(chineseMode)
		{
			File grammar = new File(assetDir, ADMIN_GRAMMAR + ".gram");
			speechRecognizer.addGrammarSearch(ADMIN_GRAMMAR, grammar);
			return;
		}
		else
		{
			File grammar = new File(assetDir, localeDir + "en" + ADMIN_GRAMMAR + ".gram");
			speechRecognizer.addGrammarSearch(ADMIN_EN_GRAMMAR, grammar);
		}
	}

	/**
	 * Stops any running search before starting the grammar for the current language. It is called
	 * again after each end of speech, timeout and error, so listening continues until
	 * releaseSpeechRecognizer.
	 */
	public final void startListening()
	{
		if(speechRecognizer == null)return;
		speechRecognizer.stop();
		speechRecognizer.startListening(chineseMode ? ADMIN_GRAMMAR : ADMIN_EN_GRAMMAR);
		speechRecognizer.addListener(this);
	}

	/**
	 * Stops and detaches but keeps the instance, so requestSpeaker can resume with startListening
	 * without loading the models again; onDestroy is what shuts it down.
	 */
	public final void releaseSpeechRecognizer()
	{
		if(speechRecognizer != null)
		{
			speechRecognizer.removeListener(this);
			speechRecognizer.stop();
		}
	}

	/**
	 * Turning on returns startRecording's result; turning off stops, including the device SD
	 * recording, and returns false.
	 */
	@Override public boolean requestRecord(boolean record)
	{
		if(record)return startRecording();
		else stopRecording(true);
		return record;
	}

	/**
	 * Stops local recording but leaves the device's SD recording running.
	 */
	@Override public void requestStop()
	{
		stopRecording(false);
	}

	@Override public void requestVr3d(boolean vr3d)
	{
		if(eglView != null)eglView.setVr3d(vr3d);
	}

	/**
	 * A permission result of 0 returns false; -1 also shows a prompt offering the system settings;
	 * any other result continues. The first use loads the models, later uses restart listening.
	 * Turning the speaker off stops listening and always returns true.
	 */
	@Override public boolean requestSpeaker(boolean speaker)
	{
		if(speaker)
		{
			int result = RequestPermission(android.Manifest.permission.RECORD_AUDIO, PERMISSION_REQUEST_CODE, true);
			if(result == 0)return false;
			else if(result == -1)
			{
				lxPromitView promit = getPromitView();
				if(promit != null)
				{
					promit.show(getString(R.string.promitview_title),
							getString(R.string.micPermissionRqTip),
							getString(R.string.promitview_cancel),
							getString(R.string.gotoSystemSetting),
							-1L, new lxPromitView.OnPromitListener()
					{
						@Override public void onButtonClick(lxPromitView sender, lxPromitView.ButtonType choice)
						{
							// Only the Ok choice is handled: it dismisses the prompt and opens
							// this app's settings page.
							if(choice == lxPromitView.ButtonType.Ok)
							{
								sender.dismiss();
								ViewUtils.openAppSettings(ActCtrl.this);
							}
						}
						@Override public void onTextViewCreated(lxPromitView sender, TextView textview){}
					});
				}
				return false;
			}
			if(speechRecognizer == null)initSpeechRecognizer();
			else startListening();
		}
		else releaseSpeechRecognizer();
		return true;
	}

	@Override public boolean isConnected()
	{
		return (droneDevice != null) && droneDevice.isOpen();
	}

	@Override public void onTimeout()
	{
		startListening();
	}

	/**
	 * A non-empty result is shown in a toast and matched against a fixed set of Chinese and
	 * English words: fly and land set the take-off or landing mode, forward and backward set the
	 * roll axis to 1 or -1, right and left set the pitch axis to 1 or -1. Any exception from the
	 * fragment calls is swallowed.
	 */
	@Override public void onResult(Hypothesis hypothesis)
	{
		if(hypothesis != null)
		{
			String text = hypothesis.getHypstr();
			if(!TextUtils.isEmpty(text))
			{
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
				try
				{
					FrgmBasic frag = currentFragment;
					if((frag != null) && frag.isViewCreated())
					{
						if (text.equals("起飞") || text.equals("fly"))
						{
							currentFragment.setTakeLandMode(true);
						}
						else if (text.equals("降落") || text.equals("land"))
						{
							currentFragment.setTakeLandMode(false);
						} else if (text.equals("向后") || text.equals("backward"))
						{
							currentFragment.setRollAxis(-1);
						} else if (text.equals("向前") || text.equals("forward")) {
							currentFragment.setRollAxis(1);
						} else if (text.equals("向右") || text.equals("right"))
						{
							currentFragment.setPitchAxis(1);
						} else if (text.equals("向左") || text.equals("left"))
						{
							currentFragment.setPitchAxis(-1);
						}
					}
				}
				catch(Exception e)
				{
				}
				Looper.getMainLooper();
				Looper.myLooper();
			}
		}
	}

	@Override public void onPartialResult(Hypothesis hypothesis)
	{
		if(hypothesis == null)return;
		String text = hypothesis.getHypstr();
	}

	@Override public void onEndOfSpeech()
	{
		startListening();
	}

	@Override public void onBeginningOfSpeech()
	{
	}

	@Override public void onError(Exception ex)
	{
		startListening();
	}

	@Override public void lxEglViewScaleChangeCbk(lxEglView view, int scale)
	{
	}

	@Override public void lxEglViewTouchEvenCbk(lxEglView view, int event)
	{
	}

	/**
	 * Polls about every 2 ms until stopped is set or the thread is interrupted. It checks phone
	 * storage once a second, writes a control frame at most every 55 ms, and refreshes the debug
	 * text every 100 ms.
	 */
	public class MonitorThread extends Thread
	{
		public boolean stopped = false;
		/**
		 * Starts at -1 so that storage already full at start still shows a toast.
		 */
		public int lastMemoryState = -1;

		@Override public void run()
		{
			long now = 0, lastMemCheck = 0, lastInfoUpdate = 0, lastRcTime = 0; boolean lastSend = false;
			while(!stopped)
			{
				try{Thread.sleep(2);}
				catch(InterruptedException e){break;}
				now = System.currentTimeMillis();
				boolean online = (droneDevice != null) && droneDevice.isOpen();
				/* check the phone storage once a second */
				if(now - lastMemCheck > 1000)
				{
					// Only a change into the full state acts: the toast and stopping an active
					// recording are posted to the UI thread.
					int memoryState = (ViewUtils.getStorageState(ActCtrl.this, 0) == 1) ? 1 : 0;
					if(memoryState != lastMemoryState)
					{
						lastMemoryState = memoryState;
						if(memoryState == 1)
						{
							runOnUiThread(new Runnable()
							{
								@Override public void run()
								{
									Context context = ActCtrl.this;
									ViewUtils.showToast(context, context.getString(R.string.phoneMemoryIsFull));
									if((currentFragment != null) && currentFragment.isRecording())
									{
										currentFragment.onStopClicked();
									}
								}
							});
						}
					}
					lastMemCheck = now;
				}
				/* send the control frame every 55 ms while connected */
				if(online && (now - lastRcTime > 55) && (currentFragment != null) && currentFragment.isViewCreated())
				{
					boolean overlay = currentFragment.isOverlay();
					if(currentFragment.isUdrlOn() || countdown > 0
							|| (droneDevice != null && (droneDevice.isMjx() || droneDevice.isLgc())) || overlay)
					{
						int cardState = (droneDevice != null) ? droneDevice.getSdState() : -1;
						// The fragment builds the frame from three flags: SD state above 0, full
						// SD readiness, and the device being active and paused.
						byte[] data = currentFragment.buildControlFrame((cardState > 0), isSdCardReady(), isDeviceLinked());
						if(data != null)
						{
							// Frames are only counted when buildControlFrame returns data. A null
							// frame still moves lastRcTime, so the next attempt waits another 55 ms.
							if(countdown > 0)countdown --;
							droneDevice.writeBytes(data);
							statusLine = "发码: " + ViewUtils.bytesToLog(" v " + countdown, true, data, data.length);
							lastSend = true;
						}
						lastRcTime = now;
					}
					else
					{
						/* send one idle frame after the last control frame */
						if(droneDevice != null && droneDevice.isUavActive() && lastSend)
						{
							// Eight zero bytes are written once after control frames stop, and
							// only while the UAV link is active; lastSend stops the write from
							// repeating.
							droneDevice.writeBytes(new byte[]{0,0,0,0,0,0,0,0});
							lastSend = false;
						}
						lastRcTime = now;
					}
				}
				// The update is posted to the UI thread since infoText belongs to it.
				if((now - lastInfoUpdate > 100) && (infoText.getVisibility() == View.VISIBLE))
				{
					runOnUiThread(new Runnable()
					{
						@Override public void run(){ updateInfoText();}
					});
					lastInfoUpdate = now;
				}
			}
		}
	}

	/**
	 * True only when the UAV link is active and the device reports paused.
	 */
	private boolean isDeviceLinked()
	{
		return (droneDevice != null) && droneDevice.isUavActive() && droneDevice.isPaused();
	}

	@Override public void onData(BaseCamera camera, byte[] data)
	{
	}

	/**
	 * Frames shorter than five bytes are ignored. An 0xAA frame with 0x88 at index 4 loses its
	 * first four bytes: AA x x x 88 a b c gives 88 a b c to the fragment. A frame starting with
	 * 0x88 is forwarded whole; any other frame only updates the debug text.
	 */
	@Override public void onBuffer(BaseCamera camera, byte[] buffer)
	{
		if(buffer == null)
		{
			return;
		}
		if(buffer.length < 5)
		{
			return;
		}
		uavStatusText = "接收mjx-全: " + ViewUtils.bytesToLog(null, true, buffer, buffer.length);
		if((buffer[0] & 0xFF) == 0xAA && (buffer[4] & 0xff) == 0x88)
		{
			byte[] data = new byte[buffer.length - 4];
			System.arraycopy(buffer, 4, data, 0, data.length);
			mjxStatusText = "接收mjx-a: " + ViewUtils.bytesToLog("飞控状态回调带0xAA", true, data, data.length);
			FrgmCtrl frag = currentFragment;
			if(frag != null)frag.sendFrame(data);
		}
		else if((buffer[0] & 0xFF) == 0x88)
		{
			byte[] data = buffer;
			mjxStatusText = "接收mjx-8: " + ViewUtils.bytesToLog("飞控状态回调0x88", true, data, data.length);
			FrgmCtrl frag = currentFragment;
			if(frag != null)frag.sendFrame(data);
		}
	}

	/**
	 * Routes raw frames to the fragment by header without touching the debug texts.
	 */
	@Override public void onFrame(BaseCamera camera, byte[] data)
	{
		if((data == null) || (data.length < 1))return;
		// This repeats the onBuffer header rules, but a 0xAA frame without 0x88 at index 4 is
		// forwarded whole, as is one shorter than five bytes.
		if(((data[0] & 0xFF) == 0xAA) && (data.length > 4) && ((data[4] & 0xFF) == 0x88))
		{
			byte[] uavBuf = new byte[data.length - 4];
			System.arraycopy(data, 4, uavBuf, 0, uavBuf.length);
			FrgmCtrl frag = currentFragment;
			if(frag != null)frag.sendFrame(uavBuf);
		}
		else if((data[0] & 0xFF) == 0xAA)
		{
			FrgmCtrl frag = currentFragment;
			if(frag != null)frag.sendFrame(data);
		}
		else if((data[0] & 0xFF) == 0x88)
		{
			FrgmCtrl frag = currentFragment;
			if(frag != null)frag.sendFrame(data);
		}
	}

	/**
	 * The fragment adapts to the new device type, and the record button state is rechecked.
	 */
	@Override public void onSdkChanged(final SdkManager.SdkType type)
	{
		Objects.toString(type);
		FrgmCtrl frag = currentFragment;
		if(frag != null)frag.onModeChanged(type);
		refreshRecordUi();
	}

	/**
	 * A player Start status hides the busy tip if it is showing.
	 */
	@Override public void onStatus(BaseCamera camera, lxAVPlayer.Ste state)
	{
		Objects.toString(state);
		if((state == lxAVPlayer.Ste.Start) && (busyTipView.getVisibility() == View.VISIBLE)){busyTipView.setVisibility(View.GONE);}
	}

	/**
	 * Draws each frame by codec type, then stores its size in videoSize. A JPEG that fails to
	 * decode is dropped before videoSize changes. While snapshotPending is set and the fragment
	 * has gestures selected, a frame is passed to detection: through an asynchronous EGL snapshot
	 * handled in onSnapshotCbk, or straight from the bitmap's pixels.
	 */
	@Override public void onFrame(BaseCamera camera, SdkManager.FrameInfo frame) {
		if ((camera == null) || (frame == null)) return;
		int width = frame.width;
		int height = frame.height;
		/* format 1: jpeg */
		if (frame.codecType == 1) {
			Bitmap bmp = BitmapFactory.decodeByteArray(frame.data, 0, frame.data.length);
			if (bmp == null) return;
			if (eglView != null) {
				// Keeps the last decoded bitmap.
				lastFrame = bmp;
				width = bmp.getWidth();
				height = lastFrame.getHeight();
				// A frame is treated as vertical when its shorter side is under 320, e.g. 240x320.
				boolean vertical = Math.min(height, width) < 320;
				boolean started = camera.isStarted();
				/* small frames from a started camera are shown rotated, so width and height swap */
				if (vertical && started) {
					eglView.setRotate(-90);
					int temp = height;
					height = width;
					width = temp;
				} else {
					eglView.setRotate(0);
				}
				eglView.set(bmp);
				eglView.requestRender();
			}
			if (snapshotPending && (currentFragment != null) && currentFragment.isGestureSelected()) {
				snapshotPending = false;
				if (currentFragment.isMirrorOn()) {
					// The snapshot is scaled so its shorter side is 480: 320x240 gives scale 2.0 and
					// a 640x480 snapshot.
					float scale = 480.0f / Math.min(width, height);
					eglView.snapshot((int) (width * scale), (int) (height * scale), 1, null, this);
				} else {
					long time = System.currentTimeMillis();
					// The buffer is sized from the bitmap's byte count and read back as
					// native-order ints; at 4 bytes per pixel each int holds one pixel, so 640x480
					// gives 307200 ints.
					ByteBuffer buf = ByteBuffer.allocate(bmp.getByteCount());
					buf.order(ByteOrder.nativeOrder());
					bmp.copyPixelsToBuffer(buf);
					((Buffer) buf).rewind();
					IntBuffer buffer = buf.asIntBuffer();
					int[] pixels = new int[buffer.remaining()];
					buffer.get(pixels);
					time = System.currentTimeMillis() - time;
					String.format(Locale.ENGLISH, "onGestureDetectDd  %d %s, %08x", time, bmp.getConfig(), pixels[0]);
					// The frame index lets the detector count frames skipped since the last
					// detection.
					detectGesturesInBackground(new PixelGestureSource(pixels, 1), width, height, frame.index);
				}
			}
		}
		/* format 2: yuv */
		else if (frame.codecType == 2) {
			if (eglView != null) {
				eglView.set(frame.data, width, height);
				eglView.requestRender();
				if (snapshotPending && (currentFragment != null) && currentFragment.isGestureSelected()) {
					snapshotPending = false;
					// Same scaling as the JPEG path: 1280x720 gives scale 0.667 and an 853x480
					// snapshot.
					float scale = 480.0f / Math.min(width, height);
					eglView.snapshot((int) (width * scale), (int) (height * scale), 1, null, this);
				}
			}
		}
		/* format 3: yuv, second layout */
		else if (frame.codecType == 3) {
			if (eglView != null) {
				eglView.set(frame.data, width, height, 2);
				eglView.requestRender();
			}
		}
		if ((width > 0) && (height > 0)) {
			videoSize.set(width, height);
		}
	}

	/**
	 * Used only while the fragment has gestures selected; snapshots that carry a file path belong
	 * to photos or thumbnails and are ignored. snapshotCount serves as the index passed on to
	 * detection.
	 */
	@Override public void onSnapshotCbk(int index, final int width, final int height, final int x, final int y, final int time, final int[] pixels, final String path)
	{
		if((currentFragment == null) || !currentFragment.isGestureSelected())return;
		/* only snapshots without a file path are used for gesture detection */
		if(path != null)return;
		snapshotCount++;
		// Only index 0 runs detection; after any other the next snapshot is asked for in 300 ms.
		if(index != 0)
		{
			snapshotPending = false;
			mainHandler.postDelayed(gestureLoop, 300);
			return;
		}
		detectGesturesInBackground(new PixelGestureSource(pixels, 1), width, height, snapshotCount);
	}

	/**
	 * Runs one detection on a new thread and acts at once: two or more class 2 entries in
	 * gestureHistory toggle recording and pause detection 2 s, two or more class 3 entries take a
	 * photo and pause 1 s, otherwise the next detection is allowed after 300 ms.
	 */
	public final void detectGestureOnce(final GestureSource source, final int width, final int height, final int count)
	{
		if ((source == null) || (width <= 0) || (height <= 0))
		{
			return;
		}
		if(gestureDetector == null)
		{
			return;
		}
		// Stores the caller's count as the last detection index.
		frameIndex = count;
		new Thread(new Runnable(){@Override public void run() {List<lxGesture.lxBox> boxes = (source instanceof PixelGestureSource) ? gestureDetector.Detect(source.getInts(), width, height, (source.getType() == 1)) : ((source instanceof ByteGestureSource) ? gestureDetector.Detect(source.getBytes(), width, height) : null);
				// The ring slot advances 0, 1, 2 and wraps to 0.
				ringIndex = ((ringIndex + 1) % gestureHistory.length);
				long delay = 0;
				if((boxes != null) && (boxes.size() > 0))
				{
					gestureHistory[ringIndex % gestureHistory.length] = boxes.get(0).classname;
					if(hasGestureCount(GESTURE_CLASS_RECORD))
					{
						delay = 2000; runOnUiThread(new Runnable(){@Override public void run() {if(currentFragment != null)currentFragment.toggleRecording();}}); }
					else if(hasGestureCount(3))
					{
						delay = 1000; runOnUiThread(new Runnable(){@Override public void run() {takePhoto(true);}}); }
				}
				else
				{
					gestureHistory[ringIndex % gestureHistory.length] = 0;
				}
				if(delay > 0)
				{
					resetGestureHistory();
					mainHandler.postDelayed(gestureLoop, delay);
				}
				else mainHandler.postDelayed(gestureLoop, 300);
			}}).start();
	}

	/* gesture detection runs on a worker thread; class 2 toggles recording, class 3 takes a photo */
	public final void detectGesturesInBackground(final GestureSource source, final int width, final int height, final int index)
	{
		if((source == null) || (width <= 0) || (height <= 0))
		{
			return;
		}
		if(gestureDetector == null)
		{
			return;
		}
		// Counts indexes since the previous request, e.g. indexes 40 then 47 give 7.
		final int times = index - frameIndex;
		frameIndex = index;

		new Thread(new Runnable()
		{@Override public void run() {
				long elapsed = System.currentTimeMillis();
				// Each run sets the per-device thresholds on the detector before detecting. The pair
				// read back by getGestureThreshold is therefore the last one applied here.
				if(droneDevice.isMjx()){gestureDetector.setThreshold(0.90f, 0.89f);}
				else{gestureDetector.setThreshold(0.99f, 0.90f);}
				List<lxGesture.lxBox> boxes = (source instanceof PixelGestureSource) ? gestureDetector.Detect(source.getInts(), width, height, (source.getType() == 1)) : ((source instanceof ByteGestureSource) ? gestureDetector.Detect(source.getBytes(), width, height) : null);
				elapsed = System.currentTimeMillis() - elapsed;
				// After a reset ringIndex is 0, so the first detection writes slot 1 and the
				// second writes slot 2 and triggers evaluation; slot 0 then still holds 0. Class 2
				// thus fires if either detection saw it, class 3 only if both did.
				ringIndex = ((ringIndex + 1) % gestureHistory.length);
				long delay = 0;
				if((boxes != null) && (boxes.size() > 0))
				{
					String.format(Locale.ENGLISH, "手势检测结果:%2d个  手势:%-5s  分:%8.5f  时间:%4dms  跳帧:%-3d   ", boxes.size(), boxes.get(0).getClasName(), boxes.get(0).score, elapsed, times);
					gestureHistory[ringIndex] = boxes.get(0).classname; }
				else
				{
					gestureHistory[ringIndex] = 0;
				}
				/* evaluate once the history is full */
				if(ringIndex >= gestureHistory.length - 1)
				{
					// An action pauses detection for 3 s; with no action the delay falls back to 0
					// and the next detection follows in 300 ms.
					delay = 3000;
					if(hasGestureCountAdmin(GESTURE_CLASS_RECORD))
					{
						// If the fragment is already recording, recording stops at once with no
						// countdown; otherwise a 2999 ms yellow countdown runs and then toggles
						// recording.
						runOnUiThread(new Runnable(){@Override public void run() {
								if(currentFragment != null && currentFragment.isRecording())
								{
									currentFragment.setRecording(false);
									return;
								}
								delayTimerView.show(2999, 0xFFBBBB00, new lxDelayTimsView.TimerListener()
								{ @Override public void onTimeout(lxDelayTimsView sender){if(currentFragment != null)currentFragment.toggleRecording(); }
									// The label rounds up the seconds left: 2999 ms shows 3, 1500
									// shows 2, 400 shows 1.
									@Override public String getTimeText(lxDelayTimsView sender, long left){return String.format(Locale.ENGLISH, "%d", ((int)(left / 1000)) + 1);}});
						}});
					}
					else if(hasGestureCount(3))
					{
						// A photo waits for the same 2999 ms countdown, shown in green.
						runOnUiThread(new Runnable()
						{
							@Override public void run()
							{
								delayTimerView.show(2999, 0xFF00BB00, new lxDelayTimsView.TimerListener()
								{
									@Override public void onTimeout(lxDelayTimsView sender)
									{
										takePhoto(true);
									}
									@Override public String getTimeText(lxDelayTimsView sender, long left)
									{
										return String.format(Locale.ENGLISH, "%d", ((int)(left / 1000)) + 1);
									}
								});
							}
						});
					}
					else delay = 0;
					resetGestureHistory();
				}
				if(delay > 0)
				{
					resetGestureHistory();
					mainHandler.postDelayed(gestureLoop, delay);
				}
				else mainHandler.postDelayed(gestureLoop, 300); }}).start();
	}

	/**
	 * Carries pixel ints; a type of 1 is passed to Detect as its boolean flag.
	 */
	public static class PixelGestureSource extends GestureSource
	{
		public PixelGestureSource(int[] ints, int type){super(ints, type);}
	}

	/** Holds the input for one gesture detection, either pixels or bytes. */
	public static class GestureSource
	{
		/**
		 * Remains -1 for byte sources, which set no type.
		 */
		public int type = -1;
		public int[] ints = null;
		public byte[] bytes = null;

		public GestureSource(){}
		public byte[] getBytes(){return bytes;}
		public int[] getInts(){return ints;}
		public int getType(){return type;}
		public GestureSource(byte[] bytes){this.bytes = bytes;}
		public GestureSource(int[] ints, int type){this.ints = ints; this.type = type;}
	}

	/**
	 * Carries raw bytes and goes to the byte overload of Detect.
	 */
	public static class ByteGestureSource extends GestureSource
	{
		public ByteGestureSource(byte[] bytes){super(bytes);}
	}

	/**
	 * Shows four lines: the last sent frame, the two last received device frames, and the
	 * fragment's status text.
	 */
	public final void updateInfoText()
	{
		String ctrl = (currentFragment != null) ? ("飞控数据: " + currentFragment.getStatusText()) : "";
		infoText.setText(statusLine + "\n" + uavStatusText + "\n" + mjxStatusText + "\n" + ctrl);
	}

	/**
	 * Starts a thread only when none is running, so repeated calls keep a single monitor.
	 */
	public final void startMonitor(){if(monitorThread == null){(monitorThread = new MonitorThread()).start();}}

	/**
	 * Sets the stop flag and interrupts the sleep so the loop exits, then returns without waiting
	 * for the thread to end.
	 */
	public final void stopMonitor()
	{
		if(monitorThread != null)
		{
			monitorThread.stopped = true;
			monitorThread.interrupt();
			monitorThread = null;
		}
	}

	/**
	 * Zeroes every slot and the ring position, so the next evaluation starts from an empty
	 * history.
	 */
	public final void resetGestureHistory()
	{
		ringIndex = 0;
		for(int i = 0; i < gestureHistory.length; i ++)gestureHistory[i] = 0;
	}

	/**
	 * Needs at least two matching slots out of three, since Math.max(2, 1) is 2: [0, 3, 3] matches
	 * class 3, [0, 3, 2] does not.
	 */
	public final boolean hasGestureCount(int cls)
	{
		int count = 0;
		for(int i = 0; i < gestureHistory.length; i ++)
		{
			if(gestureHistory[i] == cls)count ++;
		}
		droneDevice.isFld();
		return (count >= Math.max(2, 1));
	}

	/**
	 * On devices where isFld holds, only the run of matches at the end of the array counts, in
	 * array order rather than ring order: [0, 3, 3] matches, [3, 3, 0] does not. Other devices use
	 * the same rule as hasGestureCount.
	 */
	public final boolean hasConsecutiveGesture(int cls)
	{
		if(droneDevice.isFld())
		{
			int count = 0;
			for(int i = 0; i < gestureHistory.length; i ++)
			{
				if(gestureHistory[i] == cls)count ++;
				else count = 0;
			}
			return (count >= 2);
		}
		else
		{
			int count = 0;
			for(int i = 0; i < gestureHistory.length; i ++)
			{
				if(gestureHistory[i] == cls)count ++;
			}
			droneDevice.isFld();
			return (count >= Math.max(2, 1));
		}
	}

	/* class 2 needs a single hit, other classes need the usual count */
	public final boolean hasGestureCountAdmin(int cls)
	{
		int count = 0;
		for(int i = 0; i < gestureHistory.length; i ++)
		{
			if(gestureHistory[i] == cls)count ++;
		}
		// Example: [0, 2, 0] is enough for class 2, while class 3 in [0, 3, 0] is not.
		if(cls == GESTURE_CLASS_RECORD)return (count >= 1);
		droneDevice.isFld();
		return (count >= Math.max(2, 1));
	}

	/**
	 * Returns null for null input, otherwise one rectangle per box in the same order.
	 */
	public final List<lxRect> toRects(List<lxGesture.lxBox> data)
	{
		if(data == null)return null;
		List<lxRect> rects = new ArrayList<>();
		for(lxGesture.lxBox box : data)
		{
			rects.add(new lxRect(box.x, box.y, box.w, box.h));
		}
		return rects;
	}

}
