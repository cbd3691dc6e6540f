/*
 * Presents several camera backends as one BaseCamera. A players map holds one backend per
 * supported SdkType, and most queries and commands are forwarded, under the map's lock, to the
 * backend picked by the sdkType field, with a fixed fallback when that type has none. Lifecycle,
 * start, stop and reconnect calls instead reach every backend. After init the same object listens
 * to every backend and relays their callbacks to whichever public listener fields are set,
 * building FrameInfo objects for the event callback. Some callbacks change the active type through
 * switchSdk, which persists it and tells both player listeners, while a RefreshThread started by
 * the constructor wakes every 10 ms and, while unpaused, walks the backends under the lock at most
 * every two seconds.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixviVan.lgPro;
import com.briviLio.lxAVPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Acts as a BaseCamera toward callers and as the registered listener of each backend, so one
 * object both sends commands down and carries events up.
 */
public class SdkManager extends BaseCamera implements MessageSource.Listener, MessageSource.StatusListener,
        SdCardDevice.Listener, LgSdCardDevice.DeviceListener {
    /**
     * Log tag passed to LogUtil in computeSize.
     */
    public static final String TAG = "lxSdkUtil";
    /**
     * Preference key that switchSdk writes the active type under and that the static getSdkType
     * reads back.
     */
    public static final String SDK_TYPE_KEY = "SdkType";
    /**
     * Created during class initialisation, so each backend's getInstance runs and the refresh
     * thread starts at that moment, well before init has been called.
     */
    public static final SdkManager INSTANCE = new SdkManager();
    /**
     * Selects the backend in players that each forwarding method uses. It starts as Null, which
     * has no entry, so until switchSdk runs every forwarded query returns its fallback.
     */
    public SdkType sdkType = SdkType.Null;

    /**
     * Filled once from each backend's singleton. Only Uav, Mjx and Lgc have entries; Null, Fld and
     * Jl map to nothing. The map also serves as the lock for every synchronized block here.
     * HashMap iteration order is unspecified, so broadcast calls reach the backends in no
     * guaranteed order.
     */
    public final Map<SdkType, BaseCamera> players = new HashMap<SdkType, BaseCamera>() {{
        put(SdkType.Uav, MessageSource.getInstance());
        put(SdkType.Mjx, SdCardDevice.getInstance());
        put(SdkType.Lgc, LgSdCardDevice.getInstance());
    }};

    // 单例
    public static SdkManager getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the persisted type, not the live field that isUavActive reads. The two can differ:
     * right after construction the field is Null even if Uav was stored earlier.
     */
    public static boolean isUav(@NonNull Context context) {
        return getSdkType(context) == SdkType.Uav;
    }

    /**
     * Reads the stored value with Null's name as the default and converts it by enum name. A
     * missing key yields Null through that default. A non-String value also yields Null, and so
     * does a name that matches no constant, because valueOf then throws IllegalArgumentException,
     * which is caught here.
     */
    public static SdkType getSdkType(@NonNull Context context) {
        try {
            Object obj = PrefsStore.get(context, SDK_TYPE_KEY, SdkType.Null.name());
            if (obj instanceof String) {
                return SdkType.valueOf((String) obj);
            }
        } catch (Exception ignored) {
        }
        return SdkType.Null;
    }

    /**
     * Set by init and used for the preference write in switchSdk and for the resolution lookups in
     * switchSdk and computeSize; stays null until init receives a non-null context.
     */
    public Context appContext = null;

    /**
     * Fld and Jl are valid types but have no backend in players, so switching to them leaves every
     * forwarding method on its fallback value.
     */
    public enum SdkType {
        Null, Uav, Fld, Jl, Mjx, Lgc;

        /**
         * Builds a new array on each call, in declaration order, so one caller modifying it does
         * not affect another.
         */
        public static SdkType[] allTypes() {
            return new SdkType[]{Null, Uav, Fld, Jl, Mjx, Lgc};
        }
    }

    /**
     * Field initialisers, including refreshThread = null, run before this body, so initThread
     * finds no thread here and starts a fresh one.
     */
    public SdkManager() {
        initThread();
    }

    /**
     * Relays a text message from the SD card backend to the data listener, if one is set.
     */
    @Override
    public void onSdMessage(SdCardDevice entity, String message) {
        // Each relay copies the listener field into a local first. A listener cleared by another
        // thread between the null check and the call therefore cannot cause a
        // NullPointerException.
        DataListener listener = this.dataListener;
        if (listener != null) {
            listener.onSdMessage(entity, message);
        }
    }

    /**
     * This callback and onFileList both end in the same onFrameList call, so the listener can tell
     * them apart only by the backend argument.
     */
    @Override
    public void onFileListChanged(SdCardDevice camera, List<StorageVolume> list) {
        FrameListListener listener = this.frameListListener;
        if (listener != null) {
            listener.onFrameList(camera, list);
        }
    }

    @Override
    public void onFileList(BaseCamera baseCamera, List<StorageVolume> list) {
        FrameListListener listener = this.frameListListener;
        if (listener != null) {
            listener.onFrameList(baseCamera, list);
        }
    }

    @Override
    public void onCfgResult(BaseCamera baseCamera, int code, int msgCode, String msgText) {
        DataListener listener = this.dataListener;
        if (listener != null) {
            listener.onCfgResult(baseCamera, code, msgCode, msgText);
        }
    }

    /**
     * Readiness goes to frameListener, not dataListener.
     */
    @Override
    public void onReady(SdCardDevice cameraManager) {
        FrameListener dataListener = this.frameListener;
        if (dataListener != null) {
            dataListener.onFrameReady(cameraManager);
        }
    }

    @Override
    public void onFrameData(SdCardDevice cameraManager, byte[] data, int size) {
        // Drops null buffers, non-positive lengths and lengths past the end of the array. The
        // whole array is passed on, not just the first size bytes.
        if (data == null || data.length < size || size <= 0) {
            return;
        }
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            dataListener.onBuffer(cameraManager, data);
        }
    }

    @Override
    public void onPhotoStatus(SdCardDevice cameraManager) {
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            dataListener.onPhotoStatus(cameraManager);
        }
    }

    @Override
    public void onRecordStatus(SdCardDevice cameraManager) {
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            dataListener.onRecordStatus(cameraManager);
        }
    }

    @Override
    public void onTailInfo(SdCardDevice cameraManager, SdCardDevice.TailInfo tailInfo) {
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            dataListener.onTailInfo(cameraManager, tailInfo);
        }
    }

    /**
     * A FrameInfo is built only when an event callback is registered; otherwise the stream data is
     * dropped without further work.
     */
    @Override
    public void onStreamData(SdCardDevice cameraManager, int streamType, byte[] frameData, int frameType, int frameIndex) {
        if (eventCallback != null) {
            FrameInfo frame = new FrameInfo();
            // the device counts stream types from 0, frame codec types start at 1
            if (streamType == 0) {
                streamType = 1;
            } else if (streamType == 1) {
                streamType = 2;
            } else if (streamType == 2) {
                streamType = 3;
            }
            // After the shift, device types 0, 1 and 2 become codec types 1, 2 and 3; any other
            // value, such as 5 or -1, passes through unchanged.
            frame.codecType = streamType;
            frame.width     = frameType;
            frame.height    = frameIndex;
            frame.data      = frameData;
            eventCallback.onFrame(cameraManager, frame);
        }
    }

    /**
     * Java picks between the two onStateChanged overloads by the static type of the argument at
     * the call site. A call typed as SdCardDevice lands in the overload below and selects Mjx,
     * while one typed as BaseCamera lands here and selects Lgc. Only Ed triggers a switch; other
     * states are only relayed.
     */
    @Override
    public void onStateChanged(BaseCamera baseCamera, ProgressState state) {
        // The switch runs before listeners are told. A listener reading getSdkType() in
        // onStateChange therefore already sees Lgc, and onSdkChanged arrives before onStateChange.
        if (state == ProgressState.Ed) {
            switchSdk(SdkType.Lgc);
        }
        // stateListener is told before playerListener, and both get the same arguments. Every
        // relay that feeds both keeps this order.
        PlayerListener listener = this.stateListener;
        if (listener != null) {
            listener.onStateChange(baseCamera, state);
        }
        PlayerListener album = this.playerListener;
        if (album != null) album.onStateChange(baseCamera, state);
    }

    /**
     * Same relay as the overload above, but reaching Ed selects the Mjx backend.
     */
    @Override
    public void onStateChanged(SdCardDevice cameraManager, ProgressState state) {
        if (state == ProgressState.Ed) {
            switchSdk(SdkType.Mjx);
        }
        PlayerListener listener = this.stateListener;
        if (listener != null) {
            listener.onStateChange(cameraManager, state);
        }
        PlayerListener album = this.playerListener;
        if (album != null) album.onStateChange(cameraManager, state);
    }

    /**
     * Player status is relayed to both player listeners without any change of type.
     */
    @Override
    public void onAvPlayerState(SdCardDevice cameraManager, lxAVPlayer.Ste ste) {
        PlayerListener dataListener = this.stateListener;
        if (dataListener != null) {
            dataListener.onStatus(cameraManager, ste);
        }
        PlayerListener album = this.playerListener;
        if (album != null) album.onStatus(cameraManager, ste);
    }

    /**
     * Sink for raw data and status from the backends. Within this class onSrlData feeds onFrame,
     * onFrameData feeds onBuffer, onDeviceInfo feeds onInfo and onSeiData feeds onSei, while the
     * other relays keep their method names.
     */
    public interface DataListener {
        void onFrame(BaseCamera baseCamera, byte[] data);

        void onBuffer(BaseCamera baseCamera, byte[] data);

        void onExtra(BaseCamera baseCamera, byte[] data);

        void onRecordStatus(BaseCamera baseCamera);

        void onPhotoStatus(BaseCamera baseCamera);

        void onData(BaseCamera baseCamera, byte[] data);

        void onInfo(BaseCamera baseCamera, SdCardInfo sdCardInfo);

        void onCfgResult(BaseCamera baseCamera, int code, int cfg, String json);

        void onSdMessage(BaseCamera baseCamera, String message);

        void onTailInfo(BaseCamera baseCamera, SdCardDevice.TailInfo tailInfo);

        void onSei(BaseCamera cameraManager, byte[] seiFrame);
    }

    /**
     * Implemented by both stateListener and playerListener, which receive identical calls.
     */
    public interface PlayerListener {
        void onStateChange(BaseCamera baseCamera, ProgressState state);

        void onStatus(BaseCamera baseCamera, lxAVPlayer.Ste ste);

        void onSdkChanged(SdkType sdkType);
    }

    /**
     * Plain holder built for each frame by the relays; any field a relay does not set stays at 0
     * or null.
     */
    public static class FrameInfo {
        public int codecType;
        public int width;
        public int height;
        public int flags;
        public int index;
        public long timestamp;
        public byte[] data;
        public long duration;
        public int frameRate;
        public int frameCount;
        public int frameType;

        @Override
        @NonNull
        public String toString() {
            // Locale.ENGLISH keeps the digits ASCII whatever the device locale. A 1280x720 frame
            // with codec 1, no data, frame rate 0 and timestamp 0 prints as lxFrameInFo: 1280x720
            // 0  1  0  0.
            return String.format(Locale.ENGLISH, "lxFrameInFo: %dx%d  %d  %d  %d  %d",
                    width, height, frameRate, codecType, data == null ? 0 : data.length, timestamp);
        }
    }

    /**
     * onFrame receives the frames built in onStreamData, onFrame and onData; onEvent passes
     * MessageSource events on without their source.
     */
    public interface EventCallback {
        void onFrame(BaseCamera camera, FrameInfo frameInfo);

        void onEvent(int event, MessageSource.EventInfo eventInfo);
    }

    public interface FrameListener {
        void onFrameReady(BaseCamera baseCamera);
    }

    /**
     * As delivered by onProgress here, the BaseCamera argument is the Uav backend, looked up
     * directly whatever the active type.
     */
    public interface ProgressListener {
        void onProgress(BaseCamera baseCamera, int msgId, float current);
    }

    public interface ErrorListener {
        void onErrorText(BaseCamera baseCamera, int code, String error);
    }

    public interface FrameListListener {
        void onFrameList(BaseCamera baseCamera, List<StorageVolume> list);
    }

    /**
     * Listener slots are public fields that callers assign directly. Each holds at most one
     * listener, so assigning a new one replaces the previous.
     */
    public DataListener dataListener = null;
    public PlayerListener stateListener = null;
    /** The album's listener, told the same as stateListener, which the home screens share. */
    public PlayerListener playerListener = null;
    public EventCallback eventCallback = null;

    public FrameListener frameListener = null;
    public ProgressListener progressListener = null;
    public ErrorListener errorListener = null;
    public FrameListListener frameListListener = null;

    /**
     * Stops any current thread before creating a new one, so this object references at most one
     * RefreshThread at a time.
     */
    private void initThread() {
        stopThread();
        // stopThread has just cleared the field, so this check passes every time.
        if (null == this.refreshThread) {
            RefreshThread refreshThread = new RefreshThread();
            this.refreshThread = refreshThread;
            refreshThread.start();
        }
    }

    private void stopThread() {
        RefreshThread refreshThread = this.refreshThread;
        if (refreshThread != null) {
            // The flag ends the loop at its next check, and the interrupt cuts short a pending
            // sleep, which makes run return at once.
            refreshThread.running = false;
            refreshThread.interrupt();
            this.refreshThread = null;
        }
    }

    @Override
    public boolean isEnabled() {
        // Each forwarding query below follows this pattern. It looks up the backend for the
        // current sdkType under the players lock and returns a fixed fallback when that type has
        // no entry. Fallbacks differ by method: getWidth gives 0 but requestCameraConfig gives -1.
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isEnabled();
            return ret;
        }
    }

    /**
     * Disabling reaches every backend and always reports true. Enabling succeeds only when the
     * type is Uav and its backend is open, and then goes to that backend alone. With sdkType Mjx,
     * for example, setEnabled(true) returns false without touching any backend.
     */
    @Override
    public boolean setEnabled(boolean visible) {
        synchronized (players) {
            if (!visible) {
                for (SdkType tt : players.keySet()) {
                    players.get(tt).setEnabled(false);
                }
                return true;
            }
            // These calls take the players lock again. Java monitors are reentrant, so when this
            // object is INSTANCE the nested lock does not block.
            if (!INSTANCE.isOpen() || !INSTANCE.isUavActive()) {
                return false;
            }

            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.setEnabled(true);
            return ret;
        }
    }

    /**
     * Hit-testing is gated the same way as enabling: false unless the active type is Uav and its
     * backend is open.
     */
    @Override
    public boolean containsPoint(float x, float y) {
        synchronized (players) {
            if (!INSTANCE.isOpen() || !INSTANCE.isUavActive()) {
                return false;
            }
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.containsPoint(x, y);
            return ret;
        }
    }

    /**
     * A Null request is ignored, so this method never stores Null. The type is persisted and
     * listeners are told only when the type changes or the paused state differs from the last one
     * recorded in lastPaused. A repeat call with the same type and the same paused state has no
     * visible effect.
     */
    public void switchSdk(SdkType sdk) {
        if (sdk == SdkType.Null) {
            return;
        }
        // Compared against the singleton's field before it is overwritten; 1 means the type
        // changes.
        final int changed = INSTANCE.sdkType == sdk ? 0 : 1;

        // Written even when nothing else happens, so a repeat call still leaves sdkType as
        // requested.
        INSTANCE.sdkType = sdk;
        // isPaused already reads the newly selected backend, because sdkType was set just above.
        // Switching from Uav to Mjx always persists and notifies. A second switchSdk(Mjx) notifies
        // only if the Mjx backend's paused state now differs from lastPaused.
        if (0 != changed || lastPaused != INSTANCE.isPaused()) {
            // appContext is only assigned in init; before that call it is still null here.
            PrefsStore.put(appContext, SDK_TYPE_KEY, INSTANCE.sdkType);
            // Recorded after the write, so the next call compares against this backend's state.
            lastPaused = INSTANCE.isPaused();
            ViewUtils.getResolution(appContext);
            PlayerListener listener = this.stateListener;
            if (listener != null) {
                listener.onSdkChanged(sdkType);
            }
            PlayerListener album = this.playerListener;
            if (album != null) album.onSdkChanged(sdkType);
        }
    }

    /**
     * Paused state of the active backend as of the last switchSdk call that notified listeners;
     * starts false.
     */
    public boolean lastPaused = false;

    /**
     * Reads the Lgc backend's device directly, whatever the active type, without taking the
     * players lock.
     */
    public lgPro getLgPro() {
        return LgSdCardDevice.getInstance().getDevice();
    }

    /**
     * With no backend for the active type, falls back to this object's own flags inherited from
     * BaseCamera rather than null.
     */
    public CameraFlags getFlags() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                return cameraManager.flags;
            }
        }
        return flags;
    }

    /**
     * Returns the active backend's sdCardInfo field directly, or null when the type has no
     * backend.
     */
    public SdCardInfo getSdCardInfo() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            return cameraManager.sdCardInfo;
        }
    }

    @Override
    public List<StorageVolume> getVolumes() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            return cameraManager.getVolumes();
        }
    }

    /**
     * Unlike the forwarding methods, reads players without the lock; returns null for Null, Fld
     * and Jl.
     */
    public BaseCamera getCurrentPlayer() {
        return players.get(sdkType);
    }

    /**
     * The running and paused flags are plain fields that other threads change through stopThread,
     * onStart and onStop.
     */
    public class RefreshThread extends Thread {
        public boolean running = true;
        public boolean paused = false;
        public long lastTime = 0;
        public long lastCheck = 0;

        @Override
        public void run() {
            while (this.running) {
                try {
                    // An interrupt during the sleep ends the thread at once, even while running is
                    // still true.
                    Thread.sleep(10L);
                } catch (Exception e) {
                    return;
                }
                long now = System.currentTimeMillis();
                // Skips until more than 2000 ms have passed since the last pass. lastTime starts
                // at 0, so the first unpaused wake-up makes a pass at once.
                if (paused || now - lastTime <= 2000L) {
                    continue;
                }
                lastTime = now;
                synchronized (players) {
                    for (SdkType tt : players.keySet()) {
                        BaseCamera cameraManager = players.get(tt);
                    }
                }
            }
        }
    }

    /**
     * A visible switch from the MessageSource selects Uav before the listeners hear of it; they
     * are told Ed when visible and Dis otherwise. A hidden switch keeps the current type.
     */
    @Override
    public void onSwitch(MessageSource source, boolean visible) {
        if (visible) {
            switchSdk(SdkType.Uav);
        }
        PlayerListener dataListener = this.stateListener;
        if (dataListener != null) {
            dataListener.onStateChange(source, visible ? ProgressState.Ed : ProgressState.Dis);
        }
        PlayerListener album = this.playerListener;
        if (album != null) album.onStateChange(source, visible ? ProgressState.Ed : ProgressState.Dis);
    }

    /**
     * Null or empty buffers are dropped; any other data goes to the data listener's onFrame.
     */
    @Override
    public void onSrlData(BaseCamera source, byte[] data) {
        if (null == data || data.length == 0) {
            return;
        }
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            dataListener.onFrame(source, data);
        }
    }

    /**
     * These helpers compare the live field. isNullType is true from construction until the first
     * switchSdk with a non-Null type.
     */
    public boolean isNullType() {
        return sdkType == SdkType.Null;
    }

    public boolean isUavActive() {
        return sdkType == SdkType.Uav;
    }

    public boolean isFld() {
        return sdkType == SdkType.Fld;
    }

    public boolean isJl() {
        return sdkType == SdkType.Jl;
    }

    public boolean isMjx() {
        return sdkType == SdkType.Mjx;
    }

    public boolean isLgc() {
        return sdkType == SdkType.Lgc;
    }

    /**
     * ViewUtils.refresh runs on every progress event, even when no listener is set.
     */
    @Override
    public void onProgress(MessageSource messageSource, int msgId, float progress) {
        ViewUtils.refresh();
        ProgressListener progressListener = this.progressListener;
        if (null != progressListener) {
            progressListener.onProgress(players.get(SdkType.Uav), msgId, progress);
        }
    }

    /**
     * Reads the active backend's pendingCount field directly; 0 when the type has no backend.
     */
    public int getPendingCount() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            return cameraManager.pendingCount;
        }
    }

    @Override
    public boolean isLooping() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isLooping();
            return ret;
        }
    }

    @Override
    public boolean isPlaying() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isPlaying();
            return ret;
        }
    }

    @Override
    public boolean isStarted() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isStarted();
            return ret;
        }
    }

    /**
     * Boolean queries report false for a missing backend, so false can mean either no backend or a
     * backend in the false state.
     */
    @Override
    public boolean isOpen() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isOpen();
            return ret;
        }
    }

    @Override
    public boolean hasPtz() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.hasPtz();
            return ret;
        }
    }

    @Override
    public boolean isClosed() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isClosed();
            return ret;
        }
    }

    /**
     * switchSdk reads this to decide whether a call with the same type should notify again.
     */
    @Override
    public boolean isPaused() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isPaused();
            return ret;
        }
    }

    @Override
    public boolean isActive() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isActive();
            return ret;
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isConnected();
            return ret;
        }
    }

    @Override
    public boolean isMirrored() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isMirrored();
            return ret;
        }
    }

    @Override
    public boolean isRecording() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isRecording();
            return ret;
        }
    }

    @Override
    public boolean isReady() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isReady();
            return ret;
        }
    }

    @Override
    public boolean hasController() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.hasController();
            return ret;
        }
    }

    @Override
    public boolean isMuted() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isMuted();
            return ret;
        }
    }

    @Override
    public boolean isFocused() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isFocused();
            return ret;
        }
    }

    @Override
    public boolean isSupported() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isSupported();
            return ret;
        }
    }

    @Override
    public boolean isPreviewing() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isPreviewing();
            return ret;
        }
    }

    /**
     * Lifecycle calls go to every backend, not only the active one. Afterwards the refresh
     * thread's paused flag is set, and its periodic pass stays off until onStop clears it.
     */
    @Override
    public void onStart(Context context) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onStart(context);
                }
            }
        }
        RefreshThread thread = refreshThread;
        if (null != thread) {
            thread.paused = true;
        }
    }

    /**
     * Mirrors onStart: every backend is stopped first, then the refresh thread's paused flag is
     * cleared.
     */
    @Override
    public void onStop(Context context) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onStop(context);
                }
            }
        }
        RefreshThread thread = refreshThread;
        if (null != thread) {
            thread.paused = false;
        }
    }

    /**
     * Like the other lifecycle relays, this reaches every backend in the map, whatever the active
     * type.
     */
    @Override
    public void onLowMemory(Context context) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onLowMemory(context);
                }
            }
        }
    }

    @Override
    public void onCreateView(Context context, Bundle savedInstanceState) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onCreateView(context, savedInstanceState);
                }
            }
        }
    }

    @Override
    public void onResume(Context context) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onResume(context);
                }
            }
        }
    }

    @Override
    public void onPause(Context context) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onPause(context);
                }
            }
        }
    }

    @Override
    public void onDestroy(Context context) {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.onDestroy(context);
                }
            }
        }
    }

    /**
     * release and reset reach only the active backend, unlike the lifecycle, start, stop and
     * reconnect calls.
     */
    @Override
    public void release() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.release();
            }
        }
    }

    @Override
    public void reset() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.reset();
            }
        }
    }

    @Override
    public String getDeviceName() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            String ret = cameraManager.getDeviceName();
            return ret;
        }
    }

    /**
     * With no backend this returns an empty string, whereas getDeviceName returns null.
     */
    @Override
    public String getTitle() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return "";
            }
            String ret = cameraManager.getTitle();
            return ret;
        }
    }

    /**
     * Reads the singleton's field, not this object's, so on another instance the result can
     * disagree with isNullType or isUavActive.
     */
    @Override
    public SdkType getSdkType() {
        return INSTANCE.sdkType;
    }

    /**
     * With no backend for the active type, the state is reported as Dis.
     */
    @Override
    public BaseCamera.ProgressState getConnectState() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                ProgressState progressState = cameraManager.getConnectState();
                return progressState;
            }
        }
        return ProgressState.Dis;
    }

    @Override
    public String formatTime(long time) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            String ret = cameraManager.formatTime(time);
            return ret;
        }
    }

    @Override
    public String getFileName(int index) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            String ret = cameraManager.getFileName(index);
            return ret;
        }
    }

    @Override
    public String getStreamName(int index) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            String ret = cameraManager.getStreamName(index);
            return ret;
        }
    }

    @Override
    public String getCodecName(int codecId) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            String ret = cameraManager.getCodecName(codecId);
            return ret;
        }
    }

    @Override
    public int getListCount() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            int ret = cameraManager.getListCount();
            return ret;
        }
    }

    /**
     * Must run before any backend callback can reach this object, because it registers this as the
     * listener on each backend. appContext is set first so that later preference and resolution
     * calls have it; a null context leaves it null.
     */
    @Override
    public int init(Context context) {
        appContext = null != context ? context.getApplicationContext() : null;
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.init(context);
                    // How the listener is registered depends on the concrete backend class, and
                    // MessageSource gets this object as both its Listener and its StatusListener.
                    // A backend of none of these classes is initialised but gets no listener.
                    if (cameraManager instanceof MessageSource) {
                        ((MessageSource) cameraManager).setListeners(this, this);
                    } else if (cameraManager instanceof SdCardDevice) {
                        ((SdCardDevice) cameraManager).setListener(this);
                    } else if (cameraManager instanceof LgSdCardDevice) {
                        ((LgSdCardDevice) cameraManager).setListener(this);
                    }
                }
            }
        }
        // The result ignores what each backend's init returned.
        return 0;
    }

    @Override
    public int formatSd() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.formatSd();
            return ret;
        }
    }

    @Override
    public int lookupId(String name) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.lookupId(name);
            return ret;
        }
    }

    @Override
    public int setApSsid(String name) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.setApSsid(name);
            return ret;
        }
    }

    @Override
    public int setConfig(int index, String name) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.setConfig(index, name);
            return ret;
        }
    }

    /**
     * Requests go to the active backend only; -1 means the type has no backend, and any other
     * value is the backend's own result.
     */
    @Override
    public int requestSdFiles(int stream) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.requestSdFiles(stream);
            return ret;
        }
    }

    @Override
    public int reconnect() {
        // Every backend is queried but the result is always -1. start always gives 0, and
        // stop always gives -1.
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.reconnect();
                }
            }
        }
        return -1;
    }

    /**
     * Setters with no return value do nothing when the active type has no backend, and the caller
     * gets no sign of it.
     */
    @Override
    public void setIndex(int index) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.setIndex(index);
            }
        }
    }

    @Override
    public void setMinQueued(int mode) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.setMinQueued(mode);
            }
        }
    }

    @Override
    public int requestSdSpace() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.requestSdSpace();
            return ret;
        }
    }

    @Override
    public int getWidth() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            int ret = cameraManager.getWidth();
            return ret;
        }
    }

    @Override
    public int requestCameraConfig() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.requestCameraConfig();
            return ret;
        }
    }

    /**
     * Reaches every backend and ignores each one's result.
     */
    @Override
    public int start() {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.start();
                }
            }
        }
        return 0;
    }

    @Override
    public int stop() {
        synchronized (players) {
            for (SdkType tt : players.keySet()) {
                BaseCamera cameraManager = players.get(tt);
                if (null != cameraManager) {
                    cameraManager.stop();
                }
            }
        }
        return -1;
    }

    @Override
    public void setRegion(int width, int height, int channel, int space) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.setRegion(width, height, channel, space);
            }
        }
    }

    @Override
    public int getBitrate(long timestamp) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getBitrate(timestamp);
            return ret;
        }
    }

    @Override
    public int getFrameRate() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            int ret = cameraManager.getFrameRate();
            return ret;
        }
    }

    @Override
    public MessageSource.SizeInfo getSize() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            MessageSource.SizeInfo ret = cameraManager.getSize();
            return ret;
        }
    }

    public boolean inited = false;
    /**
     * Set by initThread and cleared by stopThread.
     */
    public RefreshThread refreshThread = null;

    /**
     * Device info is relayed to DataListener.onInfo.
     */
    @Override
    public void onDeviceInfo(BaseCamera baseCamera, SdCardInfo sdCardInfo) {
        DataListener dataListener = this.dataListener;
        if (dataListener != null) {
            dataListener.onInfo(baseCamera, sdCardInfo);
        }
    }

    @Override
    public void onSeiData(MessageSource source, byte[] seiFrame) {
        DataListener cameraListener = this.dataListener;
        if (null != cameraListener) {
            cameraListener.onSei(source, seiFrame);
        }
    }

    /**
     * Unlike most forwarders, returns the fallback -1 after the lock has been released.
     */
    @Override
    public int seekTo(long target) {
        synchronized (players) {
            BaseCamera playerManager = players.get(sdkType);
            if (null != playerManager) {
                int ret = playerManager.seekTo(target);
                return ret;
            }
        }
        return -1;
    }

    @Override
    public int getMinQueued() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            int ret = cameraManager.getMinQueued();
            return ret;
        }
    }

    @Override
    public int getRotation() {
        synchronized (players) {
            BaseCamera playerManager = players.get(sdkType);
            if (null == playerManager) {
                return 0;
            }
            int ret = playerManager.getRotation();
            return ret;
        }
    }

    @Override
    public int startStream() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            return cameraManager.startStream();
        }
    }

    /**
     * Returns 0 rather than -1 when no backend is active.
     */
    @Override
    public int getSdState() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            return cameraManager.getSdState();
        }
    }

    @Override
    public int stopStream() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.stopStream();
            return ret;
        }
    }

    @Override
    public int setMirror(boolean mirror) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.setMirror(mirror);
            return ret;
        }
    }

    @Override
    public int setSdRecording(boolean record) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.setSdRecording(record);
            return ret;
        }
    }

    @Override
    public int getZoomLevel() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getZoomLevel();
            return ret;
        }
    }

    @Override
    public int setParam(@NonNull ImageParam param, Object value) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.setParam(param, value);
            return ret;
        }
    }

    @Override
    public int getGain(boolean video) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getGain(video);
            return ret;
        }
    }

    @Override
    public int takeSdPhoto(int param) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.takeSdPhoto(param);
            return ret;
        }
    }

    @Override
    public int getExposure(int param) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getExposure(param);
            return ret;
        }
    }

    @Override
    public int getWhiteBalance(int param) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getWhiteBalance(param);
            return ret;
        }
    }

    @Override
    public int getMode(boolean video) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            int ret = cameraManager.getMode(video);
            return ret;
        }
    }

    @Override
    public boolean isHdr() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return false;
            }
            boolean ret = cameraManager.isHdr();
            return ret;
        }
    }

    @Override
    public int stopSdDownload() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.stopSdDownload();
            return ret;
        }
    }

    @Override
    public int getRecordStatus() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getRecordStatus();
            return ret;
        }
    }

    /**
     * Image queries differ in fallback: contrast, sharpness, brightness, exposure, white balance
     * and gain give -1 with no backend, while saturation and mode give 0.
     */
    @Override
    public int getContrast() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getContrast();
            return ret;
        }
    }

    @Override
    public int getSharpness() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getSharpness();
            return ret;
        }
    }

    /**
     * Frames reported directly with codec and size keep those values unchanged.
     */
    @Override
    public void onFrame(BaseCamera source, int codecType, byte[] data, int width, int height) {
        EventCallback callback = this.eventCallback;
        if (null != callback) {
            FrameInfo frame = new FrameInfo();
            frame.codecType = codecType;
            frame.width     = width;
            frame.height    = height;
            frame.data      = data;
            callback.onFrame(source, frame);
        }
    }

    @Override
    public void onEvent(MessageSource source, int event, MessageSource.EventInfo message) {
        EventCallback callback = this.eventCallback;
        if (null != callback) {
            callback.onEvent(event, message);
        }
    }

    @Override
    public int getSaturation() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            return cameraManager.getSaturation();
        }
    }

    @Override
    public void setSaturation(int saturation) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.setSaturation(saturation);
            }
        }
    }

    /**
     * -1 means the active type has no backend.
     */
    @Override
    public int getBatteryLevel() {
        synchronized (players) {
            BaseCamera playerManager = players.get(sdkType);
            if (null == playerManager) {
                return -1;
            }
            return playerManager.getBatteryLevel();
        }
    }

    public interface StatListener {
        void onStat(String name, int fileType, MjxController.State state, float progress, int size);
    }

    @Override
    public void setListCount(int count) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.setListCount(count);
            }
        }
    }

    @Override
    public void setDownloadMode(int mode) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null != cameraManager) {
                cameraManager.setDownloadMode(mode);
            }
        }
    }

    @Override
    public int getVolume() {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return 0;
            }
            int ret = cameraManager.getVolume();
            return ret;
        }
    }

    @Override
    public int getBrightness(int param) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.getBrightness(param);
            return ret;
        }
    }

    /**
     * Bytes go only to the active backend; -1 reports that the type has none, otherwise the
     * backend's result is returned.
     */
    @Override
    public int writeBytes(byte[] data) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return -1;
            }
            int ret = cameraManager.writeBytes(data);
            return ret;
        }
    }

    /**
     * Raw MessageSource data is wrapped as codec type 1, with width and height left at 0.
     */
    @Override
    public void onData(MessageSource source, byte[] data) {
        EventCallback callback = this.eventCallback;
        if (null != callback) {
            FrameInfo frame = new FrameInfo();
            frame.codecType = 1;
            frame.data      = data;
            callback.onFrame(source, frame);
        }
    }

    /**
     * Returns null for a missing backend; computeSize then skips the custom point and uses its
     * default sizing.
     */
    @Override
    public Point getPoint(int videoWidth, int videoHeight, int length) {
        synchronized (players) {
            BaseCamera cameraManager = players.get(sdkType);
            if (null == cameraManager) {
                return null;
            }
            Point ret = cameraManager.getPoint(videoWidth, videoHeight, length);
            return ret;
        }
    }

    /**
     * Chooses an output size for a width-by-height input. When isMuted reports true for the active
     * backend, the backend's getPoint answer is tried first. Otherwise, or when that answer is
     * unusable, a default is derived from the resolution label that ViewUtils returns. The width
     * of landscape sizes and the height of portrait or square ones are aligned to 16, but only
     * when a label is present.
     */
    public Point computeSize(int width, int height, boolean is5k, boolean en4K) {
        // Zero or negative sides give 16:9, so such inputs take the landscape branch.
        final float aspect = width > 0 && height > 0 ? width * 1.0f / height : 1.7777778f; // 设定好长宽比，其余按比例缩放
        final boolean bSupDiy = isMuted();
        if (bSupDiy) {
            // is5k sets only the length argument: 1 when true, 2 when false.
            Point point = getPoint(width, height, is5k ? 1 : 2);
            // A point with both sides positive is returned unchanged.
            if (point != null && point.x > 0 && point.y > 0) {
                LogUtil.log(TAG, "自定义差值: en4K:%d [%d, %d] -> [%d, %d]", en4K ? 1 : 0, width, height, point.x, point.y);
                return point;
            } else if (point != null && point.x == 0 && point.y == 0) {
                point.x = width;
                point.y = height;
                LogUtil.log(TAG, "自定义默认: en4K:%d [%d, %d] -> [%d, %d]", en4K ? 1 : 0, width, height, point.x, point.y);
                return point;
            }
        }
        // Fetched only after the custom path has given no usable point.
        final String resolution = ViewUtils.getResolution(appContext);
        // en4K only selects the size used for the K labels: 4096x2160 when true, 1920x1080
        // otherwise.
        final Point size = new Point(en4K ? 4096 : 1920, en4K ? 2160 : 1080);
        // An aspect of exactly 1, a square input, goes to the portrait branch below.
        if (aspect > 1f) {
            // 宽
            final Point point = (Math.min(width, height) < 480) ? new Point(640, 480) : new Point(width, height);
            final Point rect;
            if (!TextUtils.isEmpty(resolution)) {
                // Labels are matched by substring in this order, and the first match wins. 720P
                // and 1080P fix the height and keep the aspect: a 1000x560 input under 720P gives
                // (int)(720 × 1.7857143) = 1285 by 720.
                if (resolution.contains("720P")) {
                    point.set((int) (720f * aspect), 720);
                } else if (resolution.contains("1080P")) {
                    point.set((int) (1080f * aspect), 1080);
                } else if (resolution.contains("4K")) {
                    // Every K label from 4K to 10K sets the same size; 10K contains none of 4K to
                    // 9K, so only the last test reaches it.
                    point.set(size.x, size.y);
                } else if (resolution.contains("5K")) {
                    point.set(size.x, size.y);
                } else if (resolution.contains("6K")) {
                    point.set(size.x, size.y);
                } else if (resolution.contains("7K")) {
                    point.set(size.x, size.y);
                } else if (resolution.contains("8K")) {
                    point.set(size.x, size.y);
                } else if (resolution.contains("9K")) {
                    point.set(size.x, size.y);
                } else if (resolution.contains("10K")) {
                    point.set(size.x, size.y);
                }
                // Width is rounded to the nearest multiple of 16 with Math.round, halves going up.
                // 1285 / 16 = 80.3 gives 1280, and an unmatched label on 1000x600 gives 1000 / 16
                // = 62.5, rounded to 63, so 1008.
                rect = new Point(Math.round(point.x / 16.0f) * 16, point.y);
            } else {
                // With no label at all, including a null one, the base point is returned
                // unrounded.
                rect = point;
            }
            String.format(Locale.ENGLISH, "默认差值 w > h: [%4dx%4d]->[%4dx%4d]->[%4dx%4d]  %5.2f  %s  is4K:%d  bSupDiy:%d",
                    width, height, point.x, point.y, rect.x, rect.y, aspect, resolution, en4K ? 1 : 0, bSupDiy ? 1 : 0);
            return rect;
        }
        // Inverse aspect, height over width, used to derive the height from a fixed width.
        final float ast = 1.0f / aspect;
        // 长
        // 最小尺寸480x640
        final Point point = (Math.min(width, height) < 480) ? new Point(480, 640) : new Point(width, height);
        final Point rect;
        if (!TextUtils.isEmpty(resolution)) {
            if (resolution.contains("720P")) {
                // Width is fixed and height follows: a 720x1280 input has ast 1.7777778, so 720P
                // gives 720 by (int)(720 × 1.7777778) = 1280.
                point.set(720, (int) (720f * ast));
            } else if (resolution.contains("1080P")) {
                point.set(1080, (int) (1080f * ast));
            } else if (resolution.contains("4K")) {
                // K labels use the selected size turned upright, 2160x4096 when en4K is true.
                point.set(size.y, size.x);
            } else if (resolution.contains("5K")) {
                point.set(size.y, size.x);
            } else if (resolution.contains("6K")) {
                point.set(size.y, size.x);
            } else if (resolution.contains("7K")) {
                point.set(size.y, size.x);
            } else if (resolution.contains("8K")) {
                point.set(size.y, size.x);
            } else if (resolution.contains("9K")) {
                point.set(size.y, size.x);
            } else if (resolution.contains("10K")) {
                point.set(size.y, size.x);
            }
            // Here the height is rounded to a multiple of 16 and the width kept; 1080x1920 stays
            // 1080x1920, since 1920 / 16 = 120.
            rect = new Point(point.x, Math.round(point.y / 16.0f) * 16);
        } else {
            // With no label, the base point is returned unchanged.
            rect = point;
        }
        String.format(Locale.ENGLISH, "默认差值 w < h: [%4dx%4d]->[%4dx%4d]->[%4dx%4d]  %5.2f  %s  is4K:%d  bSupDiy:%d",
                width, height, point.x, point.y, rect.x, rect.y, ast, resolution, en4K ? 1 : 0, bSupDiy ? 1 : 0);
        return rect;
    }
}
