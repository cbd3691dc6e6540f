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

    @Override public boolean isLocked() { return false; }
    @Override public boolean isClosed() { return false; }
    @Override public boolean isEnabled() { return false; }
    @Override public boolean isPaused() { return false; }
    @Override public boolean isVisible() { return false; }
    @Override public int getPriority() { return -1; }
    @Override public boolean isOpen() { return false; }
    @Override public boolean isActive() { return false; }
    @Override public boolean isReady() { return false; }
    @Override public boolean isStarted() { return false; }
    @Override public boolean isStopped() { return false; }
    @Override public int getCount(Context context) { return 0; }
    @Override public String getFileName(int index) { return null; }
    @Override public int getOffset(boolean enabled) { return -1; }
    @Override public int getQuality() { return -1; }
    @Override public int getLength() { return 0; }
    @Override public int getPosition() { return -1; }
    @Override public int getChannel(int index) { return -1; }
    @Override public int getAngle() { return 0; }
    @Override public int getIndex() { return -1; }
    @Override public int getDuration() { return -1; }
    @Override public int getStatus() { return 0; }
    @Override public int getSpeed(boolean enabled) { return -1; }
    @Override public int getGain(boolean enabled) { return -1; }
    @Override public int getLevel(int index) { return -1; }
    @Override public int getLimit() { return -1; }
    @Override public int getFormat() { return -1; }
    @Override public int getWidth() { return 0; }
    @Override public SdkManager.SdkType getOrientation() { return SdkManager.SdkType.Uav; }
    @Override public String getDeviceName() { return null; }
    @Override public ProgressState getCodec() { return ProgressState.Dis; }
    @Override public boolean isSupported() { return false; }
    @Override public boolean containsPoint(float x, float y) { return false; }
    @Override public Point getPoint(int px, int py, int viewportWidth) { return null; }
    @Override public int setName(int id, String name) { return -1; }
    @Override public int writeBytes(byte[] packet) { return -1; }
    @Override public void onCreateView(Context context, Bundle bundle) {}
    @Override public void onDestroy(Context context) {}
    @Override public void onPause(Context context) {}
    @Override public void onInit(Context context) {}
    @Override public void onResume(Context context) {}
    @Override public void onStart(Context context) {}
    @Override public void onStop(Context context) {}
    @Override public void release() {}
    @Override public void reset() {}
    @Override public void setMode(int mode) {}
    @Override public void setVolume(int volume) {}
    @Override public void setIndex(int index) {}
    @Override public void setBrightness(int brightness) {}
    @Override public int setParam(@NonNull ImageParam param, @NonNull Object value) { return -1; }
    @Override public List<StorageVolume> getTracks() { return streams; }
    @Override public boolean setEnabled(boolean enabled) { return false; }
    @Override public String getTitle() { return ""; }
}
