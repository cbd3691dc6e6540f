/*
 * A single shared instance is kept in INSTANCE, and setListeners only stores the two listeners in
 * its public fields. init answers 0, while every other int call answers -1 or 0. getSdkType
 * reports Uav and getConnectState reports Dis. getVolumes hands back the inherited streams field,
 * and the lifecycle hooks have empty bodies.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Stand-in for the Uav backend, another drone maker's stream SDK, which is not in this tree and
 * whose transport is unknown. It never connects: isOpen() stays false, every command answers -1
 * and no callback is ever made. It keeps only what SdkManager reaches: getInstance, setListeners,
 * the listener interfaces SdkManager implements and their EventInfo/SizeInfo types.
 */
public class MessageSource extends BaseCamera {
    private static final MessageSource INSTANCE = new MessageSource();

    public static MessageSource getInstance() { return INSTANCE; }

    public interface Listener {
        void onSeiData(MessageSource source, byte[] sei);
        void onEvent(MessageSource source, int event, EventInfo info);
        void onData(MessageSource source, byte[] data);
    }

    public interface StatusListener {
        void onSwitch(MessageSource source, boolean visible);
        void onProgress(MessageSource source, int msgId, float progress);
    }

    public static class EventInfo {
        public int what;
        public String text;
    }

    public static class SizeInfo {
        public int width;
        public int height;
    }

    public Listener listener = null;
    public StatusListener statusListener = null;

    public void setListeners(Listener listener, StatusListener statusListener) {
        this.listener = listener;
        this.statusListener = statusListener;
    }

    @Override public boolean hasController() { return false; }
    @Override public boolean isClosed() { return false; }
    @Override public boolean isEnabled() { return false; }
    @Override public boolean isPaused() { return false; }
    @Override public boolean hasPtz() { return false; }
    @Override public int startStream() { return -1; }
    @Override public boolean isOpen() { return false; }
    @Override public boolean isActive() { return false; }
    @Override public boolean isReady() { return false; }
    @Override public boolean isStarted() { return false; }
    @Override public boolean isPlaying() { return false; }
    @Override public int init(Context context) { return 0; }
    @Override public String getFileName(int index) { return null; }
    @Override public int setSdRecording(boolean enabled) { return -1; }
    @Override public int stopStream() { return -1; }
    @Override public int getSdState() { return 0; }
    @Override public int stop() { return -1; }
    @Override public int requestSdFiles(int index) { return -1; }
    @Override public int getMinQueued() { return 0; }
    @Override public int reconnect() { return -1; }
    @Override public int start() { return -1; }
    @Override public int getListCount() { return 0; }
    @Override public int setMirror(boolean enabled) { return -1; }
    @Override public int getGain(boolean enabled) { return -1; }
    @Override public int takeSdPhoto(int index) { return -1; }
    @Override public int formatSd() { return -1; }
    @Override public int requestSdSpace() { return -1; }
    @Override public int getWidth() { return 0; }
    @Override public SdkManager.SdkType getSdkType() { return SdkManager.SdkType.Uav; }
    @Override public String getDeviceName() { return null; }
    @Override public ProgressState getConnectState() { return ProgressState.Dis; }
    @Override public boolean isSupported() { return false; }
    @Override public boolean containsPoint(float x, float y) { return false; }
    @Override public Point getPoint(int px, int py, int viewportWidth) { return null; }
    @Override public int setConfig(int id, String name) { return -1; }
    @Override public int writeBytes(byte[] packet) { return -1; }
    @Override public void onCreateView(Context context, Bundle bundle) {}
    @Override public void onDestroy(Context context) {}
    @Override public void onPause(Context context) {}
    @Override public void onLowMemory(Context context) {}
    @Override public void onResume(Context context) {}
    @Override public void onStart(Context context) {}
    @Override public void onStop(Context context) {}
    @Override public void release() {}
    @Override public void reset() {}
    @Override public void setMinQueued(int mode) {}
    @Override public void setListCount(int count) {}
    @Override public void setIndex(int index) {}
    @Override public void setDownloadMode(int mode) {}
    @Override public int setParam(@NonNull ImageParam param, @NonNull Object value) { return -1; }
    @Override public List<StorageVolume> getVolumes() { return streams; }
    @Override public boolean setEnabled(boolean enabled) { return false; }
    @Override public String getTitle() { return ""; }
}
