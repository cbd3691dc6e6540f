/*
 * Abstract base for a camera device driver: subclasses implement connection, streaming, SD-card
 * and parameter control, and the base holds the state and helpers they share. Frames are added to
 * frameQueue with addFrame and taken out in arrival order with pollFrame, which spaces out its
 * returns while the queue is below its minimum size. flags and sdCardInfo are public mutable
 * holders for settings and card status, with no locking of their own. toBoolean and toInt turn an
 * Object holding an Integer, Float, Double or Boolean into a boolean or int. Methods that are not
 * abstract return fixed fallbacks (-1, 0, false or null) unless a subclass overrides them.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseCamera {
    public static final String LOG_TAG = "lxBasicSdk";
    /**
     * Shared by producer and consumer threads; FrameQueue locks on its frames list for add,
     * remove, clear and size.
     */
    public final FrameQueue frameQueue = new FrameQueue();
    public long lastTimeMs = 0;

    public int state = 0;
    public int pendingCount = 0;
    public final CameraFlags flags = new CameraFlags();
    public abstract boolean hasController();
    public abstract boolean isClosed();
    public abstract boolean isEnabled();

    public boolean isHdr() { return false; }
    public abstract boolean isPaused();
    public boolean isLooping() { return false; }
    public abstract boolean hasPtz();
    public boolean isFocused() { return false; }
    public boolean isMirrored() { return false; }
    public abstract int startStream();

    public abstract boolean isOpen();
    public abstract boolean isActive();
    public abstract boolean isReady();
    public abstract boolean isStarted();
    public abstract boolean isPlaying();
    public int getMode() { return 0; }
    public abstract int init(Context context);
    public abstract String getFileName(int index);
    public abstract int setSdRecording(boolean enabled);
    public abstract int stopStream();
    public abstract int getSdState();
    public abstract int stop();
    public abstract int requestSdFiles(int index);
    public abstract int getMinQueued();
    public abstract int reconnect();
    public abstract int start();

    public abstract int getListCount();
    /**
     * Like the other concrete getters here, this returns a fixed fallback (-1 for this one) unless
     * a subclass overrides it.
     */
    public int getBrightness(int index) { return -1; }
    public abstract int setMirror(boolean enabled);
    public abstract int getGain(boolean enabled);
    public abstract int takeSdPhoto(int index);
    public int getVolume() { return 0; }
    public int getRotation() { return 0; }
    public abstract int formatSd();
    public abstract int requestSdSpace();
    public abstract int getWidth();
    public int requestCameraConfig() { return -1; }
    public int getType() { return -1; }
    public abstract SdkManager.SdkType getSdkType();
    public abstract String getDeviceName();
    public abstract ProgressState getConnectState();

    public abstract boolean isSupported();
    public boolean isConnected() { return false; }
    public boolean isPreviewing() { return false; }
    public abstract boolean containsPoint(float x, float y);
    public abstract Point getPoint(int px, int py, int viewportWidth);
    public int setAddress(String address) { return -1; }
    public int setPath(String path) { return -1; }
    public int lookupId(String name) { return -1; }
    public int setApSsid(String name) { return -1; }

    /**
     * Integers count as true when nonzero, Float and Double when their magnitude is at least 0.01
     * (0.005f gives false, -0.5 gives true), and Booleans as themselves; any other type, such as a
     * String, gives false.
     */
    public boolean toBoolean(@NonNull Object value) {
        if (value instanceof Integer) {
            return ((Integer) value) != 0;
        } else if (value instanceof Float) {
            return Math.abs(((Float) value) - 0) >= 0.01f;
        } else if (value instanceof Double) {
            // The double is compared with the float 0.01f widened to double, so the threshold is
            // not exactly 0.01.
            return Math.abs(((double) value - 0)) >= 0.01f;
        } else if (value instanceof Boolean) {
            return (boolean) value;
        } else {
            return false;
        }
    }

    /**
     * Float and Double are truncated toward zero (2.9 gives 2, -2.9 gives -2), and Java's
     * narrowing cast clamps values outside the int range to Integer.MIN_VALUE or MAX_VALUE; true
     * gives 1, and any other type gives 0.
     */
    public int toInt(@NonNull Object value) {
        if (value instanceof Integer) {
            return (int) value;
        } else if (value instanceof Float) {
            return ((Float) value).intValue();
        } else if (value instanceof Double) {
            return (int) ((Double) value).doubleValue();
        } else if (value instanceof Boolean) {
            return (boolean) value ? 1 : 0;
        } else {
            return 0;
        }
    }

    public abstract int setConfig(int id, String cmd);

    public abstract int writeBytes(byte[] packet2);

    public enum ImageParam {
        eNil, eContrasts, eSaturation, eBrightness, eSharpness, eStAwb, eStExpISO, eStEis,
        eVideo4K, eVideo2p5K, eVideo1080P60F, eVideo1080P, eEffBlackWhite, eEffOvercast,
        eEffSunny, eEffHighcontrast, eEffNostalgia, eEffNomal
    }

    public enum ProgressState { Dis, Ing, Ed }

    public int getRecordStatus() { return -1; }
    public int getZoomLevel() { return -1; }

    public int getBitrate(long streams) { return 0; }
    public boolean isRecording() { return false; }

    public static class SdCardInfo {
        public boolean Support = false;
        public long UseSpace = 0;
        public long Capacity = 0;
        public boolean IsOnline = false;
        public boolean IsFull = false;
        public boolean IsCover = false;
        /** Set once any card report (tail info, space reply, device info) has arrived. */
        public boolean valid = false;
        /**
         * Share of capacity in use, e.g. UseSpace 30 and Capacity 120 give 0.25; a Capacity of 0
         * or less gives 0 instead of dividing.
         */
        public float getUsageRatio() {
            return (Capacity > 0) ? UseSpace * 1.0f / Capacity : 0.0f;
        }
        /**
         * -1 until a value is stored.
         */
        public int sdRecTms = -1;

        @NonNull
        @Override
        public String toString() {
            // The valid flag is not part of this text.
            return "SdInFo{" +
                    "Support=" + Support +
                    ", UseSpace=" + UseSpace +
                    ", Capacity=" + Capacity +
                    ", IsOnline=" + IsOnline +
                    ", IsFull=" + IsFull +
                    ", IsCover=" + IsCover +
                    ", sdRecTms=" + sdRecTms +
                    '}';
        }
    }

    public final SdCardInfo sdCardInfo = new SdCardInfo();
    public int downloadMode = 0;

    public String getStreamName(int index) { return null; }

    public abstract void onCreateView(Context context, Bundle bundle);
    public abstract void onDestroy(Context context);
    public abstract void onPause(Context context);
    public abstract void onLowMemory(Context context);
    public abstract void onResume(Context context);
    public abstract void onStart(Context context);
    public abstract void onStop(Context context);
    public abstract void release();
    public abstract void reset();
    public String formatTime(long templeStartMiniSeconds) { return null; }
    public int seekTo(long mini_second) { return -1; }

    public MessageSource.SizeInfo getSize() { return null; }

    public int getMode(boolean enabled) {return 0;}
    public abstract void setMinQueued(int mode);
    public abstract void setListCount(int count);
    public abstract void setIndex(int index);

    public void resetState() {}
    public abstract void setDownloadMode(int mode);
    public abstract int setParam(@NonNull ImageParam eStExpISO, @NonNull Object n);
    public int getSaturation() { return 0; }
    public void setSaturation(int i) {}
    public abstract List<StorageVolume> getVolumes();
    public abstract boolean setEnabled(boolean enabled);
    public abstract String getTitle();

    public int getExposure(int index) {return -1;}
    public int getWhiteBalance(int index){return -1;}

    public String getCodecName(int codecId) { return null; }

    public void setRect(int left, int top, int right, int bottom) {}
    public void setRegion(int width, int height, int channel, int space) {}
    public int getFrameRate() { return 0; }
    public int stopSdDownload() { return -1; }
    public int getContrast() { return -1; }
    public int getSharpness() { return -1; }
    public int getBatteryLevel() { return -1; }
    public final List<StorageVolume> streams = new ArrayList<>();

    /**
     * FIFO of frames: producers call addFrame, and a consumer calls pollFrame repeatedly, treating
     * null as "nothing to return now".
     */
    public static class FrameQueue {
        public final List<Frame> frames = new ArrayList<>();
        public int minQueued = 0;
        public int maxRate = CameraConstants.FRAME_RATE;
        public long delayMs = 0;
        public long lastPollTime = 0;

        /**
         * The whole array is the frame; type, width and height travel with it.
         */
        public void addFrame(long timestamp, byte[] data, int type, int width, int height) {
            // A null array gives a frame with length 0 instead of failing.
            Frame frame = new Frame(timestamp, data, 0, data == null ? 0 : data.length, type);
            frame.width = width;
            frame.height = height;
            synchronized (frames) { frames.add(frame); }
        }

        public Frame pollFrame() {
            // The size is read before taking the lock; the removal below checks again under the
            // lock, so an empty queue still gives null.
            int queuedSize = frames.size();
            // The floor is MIN_QUEUE (7), so a minQueued below 7 has no effect.
            int minSize = Math.max(minQueued, CameraConstants.MIN_QUEUE);
            // Pacing applies only while the queue is below minSize; at or above it, every call
            // returns a frame at once.
            if (minSize > queuedSize) {
                // A rate of 0 or less is forced to 1, which gives a 1000 ms base delay.
                if (maxRate <= 0) {
                    maxRate = 1;
                }
                int queueDelta = (minSize - queuedSize);
                int baseDelay = (int) (1000f / maxRate);
                // Each missing frame adds 3 ms, e.g. maxRate 20 and 3 queued of 7 give 1000/20 =
                // 50, plus 4 * 3 = 62 ms.
                delayMs = Math.max(baseDelay + queueDelta * 3, 0);

                // Cap at 1.7 times the base delay, e.g. minQueued 20, an empty queue and rate 20
                // give 50 + 60 = 110, cut to 85 ms.
                if (delayMs > (int) (baseDelay * 1.7)) {
                    delayMs = (int) (baseDelay * 1.7);
                }

                long currentTime = System.currentTimeMillis();

                // Too soon since the last paced return, so nothing is removed and the caller has
                // to poll again later.
                if ((currentTime - lastPollTime) < delayMs) {
                    return null;
                }

                // Only paced returns update this time; returns made while the queue is full enough
                // leave it unchanged.
                lastPollTime = currentTime;
            }

            synchronized (frames) {
                // Takes the oldest frame.
                Frame frame = frames.size() > 0 ? frames.get(0) : null;

                if (frame != null) {
                    frames.remove(frame);
                }

                return frame;
            }
        }

        public void clear() { synchronized (frames) { frames.clear(); } }
        public int size() { synchronized (frames) { return frames.size(); } }
        /**
         * Negative rates become 0, which pollFrame then raises to 1, giving a 1000 ms base delay.
         */
        public void setMaxRate(int rate) { maxRate = Math.max(rate, 0); }
    }

    /**
     * Plain field holder with no locking; any synchronization is left to the code that reads and
     * writes it.
     */
    public static class CameraFlags {
        public boolean opened = false;
        public boolean started = false;
        public int channel = 0;
        public int mode = 0;
        public int brightness = 0;
        public int volume = 0;
        public int index = 0;
        public int level = 0;
        public boolean paused = false;
        public boolean looping = false;
        public boolean enabled = true;
        public boolean locked = false;
        public boolean muted = false;
        public boolean focused = false;
        public boolean mirrored = false;
        public boolean hdr = false;
        public boolean connected = false;
        public boolean previewing = false;
        public boolean visible = true;
        public int gain = 0;
        public int exposure = 0;
        public boolean preparing = false;
        public boolean ready = false;
        public boolean stopped = false;
        // camera settings as the device last reported them
        public boolean loaded, hasPtz, hasContrler, eis;
        public boolean sdRlt4K, sdRlt2p5K, sdRlt1080P60F, sdRlt1080P, sdRlt720P;
        public boolean effNomal, effBlackWhite, effOvercast, effSunny, effHighcontrast, effNostalgia;
        public int contrast, saturation, sharpness, mirror, resolutionIndex, expIso, awb;
    }

    /**
     * The payload is the length bytes of data starting at offset; width and height are set after
     * construction.
     */
    public static class Frame {
        public long timestamp;
        public byte[] data;
        public int offset;
        public int length;
        public int type;
        public int width;
        public int height;

        public Frame(long timestamp, byte[] data, int offset, int length, int type) {
            this.timestamp = timestamp;
            this.data = data;
            this.offset = offset;
            this.length = length;
            this.type = type;
        }
    }

    public int getMaxMode() { return 0; }

    public boolean isMuted() { return false; }
}
