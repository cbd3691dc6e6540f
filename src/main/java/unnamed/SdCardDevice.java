/*
 * Bridges a device controller, two video players and an app-facing Listener for a camera whose SD
 * card is read over the link, exposed as one shared instance. Controller callbacks update card and
 * capability data and turn connection changes into reported progress states. Player callbacks
 * parse an eight-byte status tail and schedule stream restarts. PollThread, run while the view is
 * resumed, drains the frame queue, prunes frame timestamps and fires a pending restart.
 * SyncThread, run between start() and stop(), starts one card file download at a time into the
 * card volume that init creates, so init must run before start.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.briviLio.lgAVPlayer;
import com.briviLio.lxAVPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Most listener callbacks are posted through handler, but onReady, onFileListChanged, onTailInfo,
 * onAvPlayerState and the lgAVPlayer stream data run on whatever thread calls into this object.
 */
public class SdCardDevice extends BaseCamera implements MjxController.Listener, lgAVPlayer.AVPlayerInterface, lxAVPlayer.AVPlayerInterface {

    public static final String TAG = "lxMjxSdk";
    public static final String SD_CARD_NAME = "SD Card";
    public static final int NONE = 0;

    /**
     * Status tail that arrives with the stream, decoded by parseHeader and compared by isSameState
     * so that only changes are treated as new.
     */
    public static class TailInfo {

        public static final short MAGIC = (short) 0x4E53;  // 20051

        /**
         * Read little-endian from the first two tail bytes; a tail is accepted only when this
         * equals MAGIC.
         */
        public short startCode = 0;
        public boolean statusFlag = false;
        public boolean recFlag = false;
        public boolean fullFlag = false;
        public boolean formatFlag = false;
        public boolean snapFlag = false;
        public boolean byteFlag = false;
        public boolean save1Flag = false;
        public boolean save2Flag = false;
        public int temperature = 0;
        /**
         * Holds the first five raw bytes of the last parsed tail, including the start code and the
         * flag byte.
         */
        public final byte[] buf = new byte[5];
        public boolean unusedFlag = false;

        /**
         * Returns true only when every decoded field and all five raw bytes match b; a null b
         * counts as a change.
         */
        public boolean isSameState(TailInfo b) {
            if (b == null) {
                return false;
            }
            boolean isSame =
                (this.startCode == b.startCode) &&
                    (this.statusFlag == b.statusFlag) &&
                    (this.recFlag == b.recFlag) &&
                    (this.fullFlag == b.fullFlag) &&
                    (this.formatFlag == b.formatFlag) &&
                    (this.snapFlag == b.snapFlag) &&
                    (this.byteFlag == b.byteFlag) &&
                    (this.save1Flag == b.save1Flag) &&
                    (this.save2Flag == b.save2Flag) &&
                    (this.temperature == b.temperature);
            boolean isBufSame = true;
            // Both arrays are final with length 5, so indexing b.buf with this length cannot run
            // past its end.
            for (int i = 0; i < this.buf.length; i++) {
                if (this.buf[i] != b.buf[i]) {
                    isBufSame = false;
                    break;
                }
            }
            return isSame && isBufSame;
        }

        // 拷贝
        public int copyFrom(TailInfo b) {
            // Returns -1 and leaves this object untouched for null; otherwise copies every field
            // and the raw bytes and returns 0.
            if (b == null) {return -1;}
            this.startCode = b.startCode;
            this.statusFlag = b.statusFlag;
            this.recFlag = b.recFlag;
            this.fullFlag = b.fullFlag;
            this.formatFlag = b.formatFlag;
            this.snapFlag = b.snapFlag;
            this.byteFlag = b.byteFlag;
            this.save1Flag = b.save1Flag;
            this.save2Flag = b.save2Flag;
            this.temperature = b.temperature;
            System.arraycopy(b.buf, 0, this.buf, 0, this.buf.length);
            return 0;
        }

        // 更新字段
        public int parseHeader(byte[] data, boolean isConnected) {
            // Index 7 is read below, so at least eight bytes are needed; a shorter tail returns -1
            // with no field changed. A null array throws here.
            if (data.length < 8) {
                return -1;
            }
            // Each byte is masked after widening so a negative byte does not spread sign bits:
            // bytes 0x53 and 0x4E give 0x53 | 0x4E00 = 0x4E53, which equals MAGIC.
            this.startCode = (short) (((short) data[0] & 0x00FF) | (((short) data[1] << 8) & 0xFF00));
            // On a mismatch startCode already holds the bad value, while the other fields keep the
            // previous tail's values.
            if (this.startCode != MAGIC) {
                LogUtil.e(TAG, "Error set: 0x%04x != 0x%04x", this.startCode, MAGIC);
                return -2;
            }
            // The low four bits count only while connected. With data[2] = 0x05 and a live link,
            // statusFlag and fullFlag are true; with no link all four are false whatever the byte
            // says.
            this.statusFlag = (data[2] & 0x01) != 0 && isConnected;
            this.recFlag = (data[2] & 0x02) != 0 && isConnected;
            this.fullFlag = (data[2] & 0x04) != 0 && isConnected;
            this.formatFlag = (data[2] & 0x08) != 0 && isConnected;
            // The high four bits are decoded regardless of connection state.
            this.snapFlag = (data[2] & 0x10) != 0;
            this.byteFlag = (data[2] & 0x20) != 0;
            this.save1Flag = (data[2] & 0x40) != 0;
            this.save2Flag = (data[2] & 0x80) != 0;
            // Masked to an unsigned value, so temperature is always in 0..255.
            this.temperature = data[7] & 0x00FF;
            System.arraycopy(data, 0, this.buf, 0, this.buf.length);
            return 0;
        }

        /**
         * Forces the four link-dependent flags off when not connected and leaves the other fields
         * as they were.
         */
        public void clearFlagsIfOffline(boolean isConnected) {
            if (!isConnected) {
                this.statusFlag = false;
                this.recFlag = false;
                this.fullFlag = false;
                this.formatFlag = false;
            }
        }

        @NonNull
        @Override
        public String toString() {
            String hex = String.format(Locale.ENGLISH, "0x%04x", this.startCode);
            return "lxSdInfo_t{" +
                "start=" + this.startCode +
                "(" + hex +
                "), bStatus=" + this.statusFlag +
                ", bRec=" + this.recFlag +
                ", bFull=" + this.fullFlag +
                ", bFormat=" + this.formatFlag +
                ", bSnap=" + this.snapFlag +
                ", bByte=" + this.byteFlag +
                ", save1=" + this.save1Flag +
                ", save2=" + this.save2Flag +
                ", temperature=" + this.temperature +
                ", buf=" + Arrays.toString(this.buf) +
                "  (其中有的参数需要连接状态下有效)}";
        }

    }

    /**
     * All device commands and requests go through this shared controller; init makes this object
     * its listener.
     */
    public MjxController controller = MjxController.getInstance();
    public lxAVPlayer avPlayer = null;
    public lgAVPlayer lgPlayer = null;
    public SdkManager.StatListener transferListener = null;
    /**
     * Single shared instance; its Handler is created when the class initialises, on the thread
     * that first touches the class.
     */
    public static final SdCardDevice INSTANCE = new SdCardDevice();
    public static SdCardDevice getInstance() { return INSTANCE; }

    public interface Listener {
        void onReady(SdCardDevice client);
        void onPhotoStatus(SdCardDevice client);
        void onFrameData(SdCardDevice client, byte[] data, int size);
        void onSdMessage(SdCardDevice client, String msg);
        void onFileListChanged(SdCardDevice client, List<StorageVolume> streams);

        void onAvPlayerState(SdCardDevice client, lxAVPlayer.Ste state);
        void onStreamData(SdCardDevice client, int width, byte[] data, int height, int format);
        void onTailInfo(SdCardDevice client, TailInfo info);

        void onRecordStatus(SdCardDevice client);
        void onStateChanged(SdCardDevice client, ProgressState state);
    }

    /**
     * Null means callbacks are dropped; every notify path checks it first.
     */
    public Listener listener = null;
    /**
     * Loops every 5 ms until running is cleared or the thread is interrupted, then empties
     * frameQueue on exit.
     */
    public class PollThread extends Thread {
        public boolean running = true;
        public boolean active = true;
        public int lastIndex = -1;
        public long lastCheckTime = 0;
        public long lastSyncTime = 0;
        public long lastPollTime = 0;
        @Override
        public void run() {
            // An interrupt from stopPollThread usually lands in sleep, whose exception breaks the
            // loop at once.
            while (running) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    break;
                }

                long now = System.currentTimeMillis();
                // Keeps only timestamps from the last second, so streamTimes.size() is about the
                // current frame rate that getTitle shows.
                synchronized (streamTimes) {
                    for (int i = streamTimes.size() - 1; i >= 0; i--) {
                        Long time = streamTimes.get(i);
                        // 超过 1s 的时间戳移除
                        if (now - time > 1000) {
                            streamTimes.remove(time);
                        }
                    }
                }

                // restartPts is set by a player state callback after an Error or Stop; one second
                // later a fresh stream request is sent, and startAvPly clears restartPts so it
                // fires once.
                if (restartPts != 0 && now - restartPts > 1000) {
                    restartPts = 0;
                    startAvPly(1);
                }

                // At most one frame leaves the queue per loop pass, which is about 200 per second
                // at the 5 ms sleep.
                Frame frame = frameQueue.pollFrame();
                if (frame != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onStreamData(SdCardDevice.this, frame.type, frame.data, frame.width, frame.height);
                            }
                        }
                    });
                }

            }
            frameQueue.clear();
        }
    }

    /**
     * Starts card downloads one at a time using downloadMode, and stops trying while the phone's
     * own storage is full.
     */
    public class SyncThread extends Thread {
        public boolean running = true;
        public boolean active = true;
        public int lastIndex = -1;
        public long lastCheckTime = 0;
        public long lastSyncTime = 0;
        public long lastStatusTime = 0;
        /**
         * Refreshed at most once a second; true when getStorageState reports 1 for the app
         * context.
         */
        public boolean storageFull = false;
        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    break;
                }
                long now = System.currentTimeMillis();
                // The phone storage is checked at most once per second. It is never read before
                // init has set appContext.
                if (now - lastStatusTime > 1000 && appContext != null) {
                    lastStatusTime = now;
                    storageFull = ViewUtils.getStorageState(appContext, NONE) == 1;
                }

                // Downloads are considered at most every 100 ms, and only while connected, not
                // while the phone storage is full, and after the controller's poll is done.
                if (now - lastSyncTime > 100 &&
                    isOpen() && !storageFull && controller.isPollDone()
                ) {
                    lastSyncTime = now;
                    // Locks streams so onFileList cannot add, remove or sort items while the next
                    // download is chosen.
                    synchronized (streams) {
                        // 已有传输进行中时不再发起新的
                        boolean busy = false;
                        for (StorageVolume tr : streams) {
                            if (tr.isBusy(downloadMode)) {
                                busy = true;
                                break;
                            }
                        }
                        // Takes the first item any volume offers, scanning in list order.
                        if (!busy) {
                            MediaItem item = null;
                            for (StorageVolume tr : streams) {
                                item = tr.nextItem(downloadMode);
                                if (item != null) {
                                    break;
                                }
                            }
                            if (item != null) {
                                // downloadMode is the value set by setDownloadMode. NONE and 0x01
                                // choose different startDownload modes, and any other value starts
                                // nothing.
                                switch (downloadMode) {
                                    case NONE:
                                        if (item.needsPreview()) {
                                            item.lastStatus = controller.startDownload(item.fileName, 0x08, NONE, item.getPlayPath());
                                            // Only a positive controller result makes the item the
                                            // transferListener, so onDownloadProgress then
                                            // forwards progress to it.
                                            if (item.lastStatus > 0) {
                                                item.picState = item.lastStatus < 0 ? 0 : 1;
                                                transferListener = item;
                                            }
                                        } else if (item.needsOriginal()) {
                                            item.lastStatus = controller.startDownload(item.fileName, 0x02, NONE, item.filePath);
                                            if (item.lastStatus > 0) {
                                                item.originalState = item.lastStatus < 0 ? -1 : 1;
                                                transferListener = item;
                                            }
                                        }
                                        break;
                                    case 0x01:
                                        if (item.needsPreview()) {
                                            item.lastStatus = controller.startDownload(item.fileName, 0x04, NONE, item.getPlayPath());
                                            if (item.lastStatus > 0) {
                                                item.picState = item.lastStatus < 0 ? 0 : 1;
                                                transferListener = item;
                                            }
                                        } else if (item.needsOriginal()) {
                                            item.lastStatus = controller.startDownload(item.fileName, 0x00, NONE, item.filePath);
                                            if (item.lastStatus > 0) {
                                                item.originalState = item.lastStatus < 0 ? -1 : 1;
                                                transferListener = item;
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }

            }

        }
    }

    /**
     * Folder the card's files are mapped to locally, set by init and passed to each addFile in
     * onFileList.
     */
    public String sdPath = null;
    public Context appContext = null;
    public PollThread pollThread = null;
    public SyncThread syncThread = null;
    /**
     * Arrival times of stream frames from both players; guarded by its own lock because the player
     * callbacks and PollThread both use it.
     */
    public final List<Long> streamTimes = new ArrayList<>();
    /**
     * Zero means no restart is pending; otherwise the time in milliseconds at which the player
     * stopped or failed.
     */
    public long restartPts = NONE;
    /**
     * Decoded from the latest accepted tail; lastTailInfo keeps the previous one so changes can be
     * detected.
     */
    public final TailInfo tailInfo = new TailInfo();
    public final TailInfo lastTailInfo = new TailInfo();
    public boolean syncReady = true;
    public boolean streamReady = true;
    /**
     * Last progress state sent to the listener, used to suppress repeats in onStateChanged.
     */
    public ProgressState reportedState = ProgressState.Dis;
    public Handler handler = new Handler();

    /**
     * lxAVPlayer 状态回调
     * @param client 播放器
     * @param state AvPlayer state
     */
    @Override
    public void lgAVPlayerSateCallback(lxAVPlayer client, lxAVPlayer.Ste state) {
        // 连接中播放出错或停止时记下时间，稍后重新拉流
        if (isOpen() && (state == lxAVPlayer.Ste.Error || state == lxAVPlayer.Ste.Stop) && restartPts == 0) {
            // Only the first Error or Stop while connected is recorded; later ones do not push the
            // restart back until PollThread fires it.
            restartPts = System.currentTimeMillis();
        }
        LogUtil.d(TAG, "AvPly state:%8s  reStartAvPlyPts:%d", state, restartPts);
        // Every state, including Stop and Error, is passed on directly on the player's thread.
        if (listener != null) {
            listener.onAvPlayerState(this, state);
        }
    }

    /**
     * lxAVPlayer put 流时回调
     * @param avPlayer  未用
     * @param time      时间
     * @param data      流 bytes
     * @param rw        流 width
     * @param rh        流 height
     * @param fmt       流 format
     */
    @Override
    public void lgAVPlayerStreamCallback(lxAVPlayer avPlayer, long time, byte[] data, int rw, int rh, int fmt) {
        // Counts the frame for the one-second rate window before queueing it.
        synchronized (streamTimes) {
            streamTimes.add(System.currentTimeMillis());
        }
        // Frames are not delivered here; PollThread takes them from the queue and posts them to
        // the listener.
        frameQueue.addFrame(time, data, rw, rh, fmt);
    }

    /**
     * 流里面的 tailinfo 回调，解析后回调上去
     * @param avPlayer  未用
     * @param data      tail 数据
     */
    @Override
    public void lgAVPlayerTailDataCbk(lxAVPlayer avPlayer, byte[] data) {
        // A tail that fails parseHeader is ignored entirely, so card info keeps its previous
        // values.
        if (tailInfo.parseHeader(data, isOpen()) == 0) {
            boolean isSame = lastTailInfo.isSameState(tailInfo);
            lastTailInfo.copyFrom(tailInfo);
            sdCardInfo.valid = true;
            sdCardInfo.IsOnline = tailInfo.statusFlag;
            sdCardInfo.IsFull = tailInfo.fullFlag;
            // sdRecTms is 1 only when the card is present, recording and not full; for example a
            // full card that reports recording gives -1.
            sdCardInfo.sdRecTms = sdCardInfo.IsOnline && tailInfo.recFlag && !sdCardInfo.IsFull ? 1 : -1;
            if (!isSame) {
                sdCardInfo.toString();
                tailInfo.toString();
            }
            // This player reports every accepted tail, changed or not.
            if (listener != null) {
                listener.onTailInfo(this, this.tailInfo);
            }
        }
    }

    /**
     * Maps controller link states to Ed or Dis, clearing link-dependent card and PTZ data as soon
     * as the link is anything but connected.
     */
    @Override
    public void onStateChanged(MjxController client, MjxController.State state) {
        if (state == MjxController.State.Cnted) {
            syncReady = true;
            streamReady = true;
        }

        // 断开连接后清除之前的信息
        if (state != MjxController.State.Cnted) {
            // Cleared at once, before the posted part runs, so readers see no stale recording or
            // PTZ state.
            sdCardInfo.sdRecTms = -1;
            flags.hasPtz = false;
        }

        // The state mapping and the file refresh run on the handler thread, which serialises them
        // with the other posted callbacks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ProgressState newState = null;
                // States other than these four leave newState null.
                switch (state) {
                    case Cnted:
                    case Data:
                        newState = ProgressState.Ed;
                        break;
                    case Stop:
                    case Error:
                        clearTailState();
                        newState = ProgressState.Dis;
                        refreshAllFiles();
                        break;
                }
                // Only a real change is reported: two Cnted events in a row give one Ed.
                if (newState != null && reportedState != newState) {
                    if (listener != null) {
                        Objects.toString(state);
                        newState.toString();
                        listener.onStateChanged(SdCardDevice.this, newState);
                    }
                }
                // Stored even when null, so after an unmapped state the next Ed or Dis is reported
                // again even if it matches the earlier one.
                reportedState = newState;
            }
        });
    }

    /**
     * json 命令回调
     * @param client    未用
     * @param msg       返回字符串
     */
    @Override
    public void onUnknownResponse(MjxController client, String msg) {
        // Empty messages return before anything is parsed or posted.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        JSONObject obj;
        try {
            // A parse or field error jumps to the empty catch, skipping the updates, but the raw
            // message is still posted to the listener below.
            obj = new JSONObject(msg);
            String type = obj.has("type") ? obj.getString("type") : null;
            if (type == null) {
                return;
            }

            // Reply to the streamVideo request sent by startAvPly; the player is pointed back at
            // this object and started on the controller's RTSP address, completing the restart
            // path. This reply is not posted to the listener.
            if (type.equals("streamvideo_res")) {
                avPlayer.Interface = SdCardDevice.this;
                String url = controller.getRtspUrl();
                avPlayer.StartPlay(false, 1, url);
                Objects.toString(avPlayer.PlayState());
                return;
            } else if (type.equals("getsdspace_res")) {
                // Missing fields give errorcode 3 and zero sizes, which makes the card read as
                // offline below.
                int errorcode = obj.has("errorcode")    ? obj.getInt("errorcode") : 3;
                double totalspace = obj.has("totalspace")   ? obj.getDouble("totalspace") : 0;
                double totalspace_decimals = obj.has("totalspace_decimals")   ? obj.getDouble("totalspace_decimals") : 0;
                double sdspace = obj.has("sdspace")   ? obj.getDouble("sdspace") : 0;
                double sdspace_decimals = obj.has("sdspace_decimals")   ? obj.getDouble("sdspace_decimals") : 0;

                // Total size is in GB as whole and fractional parts added together; the used
                // figure is a percentage clamped to 0..100.
                float disSize = (float)(totalspace + totalspace_decimals);
                float occSize = (float)(sdspace + sdspace_decimals);
                if (occSize > 100) {
                    occSize = 100;
                } else if (occSize < 0) {
                    occSize = 0;
                }
                LogUtil.d(TAG, "totalspace:%.2fGB, sdspace:%.2f%%", disSize, occSize);
                // Example: 29 plus 0.5 gives 29.5 GB, which is 31675383808 bytes. With sdspace 25,
                // UseSpace is 25 % of that, 7918845952.
                sdCardInfo.Capacity = (long) (disSize * 1024 * 1024 * 1024);
                sdCardInfo.UseSpace = (long) (sdCardInfo.Capacity * (occSize / 100));
                // Online needs a nonzero capacity and errorcode 0.
                sdCardInfo.IsOnline = sdCardInfo.Capacity > 0.01f && errorcode == 0;
                // Full only when the computed used space equals the capacity.
                sdCardInfo.IsFull = sdCardInfo.IsOnline && sdCardInfo.Capacity == sdCardInfo.UseSpace;
                sdCardInfo.valid = true;
            } else if (type.equals("getversioninfo")) {
                flags.hasPtz = controller.isPtzAvailable();
            } else if (type.equals("getdeviceparameter_res")) {
                flags.hasPtz = controller.isPtzAvailable();
            } else if (type.equals("getmediaattr_res")) {
                controller.syncMediaAttrTo(flags);
            } else if (type.equals("setmediaattr_res")) {
                controller.syncMediaAttrTo(flags);
            }

        } catch (Exception e) {
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSdMessage(SdCardDevice.this, msg);
                }
            }
        });
    }

    @Override
    public void onVideoStatus(MjxController client, MjxController.VideoStatus status) {
        flags.mirror = status.flip ? 1 : 0;

        // The queue's rate limit follows the controller's reported frame rate, and onReady is then
        // called directly on the calling thread.
        frameQueue.setMaxRate(controller.videoStatus.fps);
        if (listener != null) {
            listener.onReady(this);
        }
    }

    @Override
    public void onPhotoStatus(MjxController client, byte[] photo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPhotoStatus(SdCardDevice.this);
                }
            }
        });
    }

    @Override
    public void onRecordStatus(MjxController client, byte[] photo) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRecordStatus(SdCardDevice.this);
                }
            }
        });
    }

    /**
     * 发送二进制码流
     * @param client 未用
     * @param data 二进制码流
     * @param size 大小
     */
    @Override
    public void onDataFrame(MjxController client, byte[] data, int size) {
        // data is handed to the posted runnable as it is, so the caller's array must stay
        // unchanged until the listener runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFrameData(SdCardDevice.this, data, size);
                }
            }
        });
    }

    /**
     * 下载进度回调
     * @param client 未用
     */
    @Override
    public void onDownloadProgress(MjxController client, String fileName, int fileType, MjxController.State state, float progress, int size) {
        // Progress goes only to the item whose download SyncThread started last; before the first
        // start it is dropped.
        if (transferListener != null) {
            transferListener.onStat(fileName, fileType, state, progress, size);
        }
    }

    /**
     * 对两个list进行处理。
     * 1、sdcard里面有的，就增加
     * 2、sdcard里面没有，而本地列表有的，则删除
     * @param client 未用
     * @param fileNames sd card file name
     */
    @Override
    public void onFileList(MjxController client, List<String> fileNames, int listState) {
        // A null list changes nothing and sends no notification.
        if (fileNames == null) {
            return;
        }
        fileNames.size();

        // Merging and pruning hold the streams lock that SyncThread takes, so no download is
        // picked from a list in mid-change.
        synchronized (streams) {
            StorageVolume stream = null;
            // [逻辑1] sdcard 里面有的，就增加
            for (StorageVolume s : streams) {
                if (SD_CARD_NAME.equals(s.getTitle())) {
                    stream = s;
                    break;
                }
            }
            // Only the volume named SD_CARD_NAME, created in init, receives the card's names.
            // Without it, nothing is added or removed.
            if (stream != null) {
                for (String name : fileNames) {
                    stream.addFile(name, sdPath);
                }
                // [逻辑2] sdcard 里面没有，而本地列表有的，则删除
                for (int i = stream.getItems().size() - 1; i >= 0; i--) {
                    // listState chooses which kind is pruned: with 1 only video items are checked,
                    // with 0 only image items. For example, with listState 0, a card list of a.jpg
                    // and local image items a.jpg and b.jpg, b.jpg is removed.
                    MediaItem item = stream.getItems().get(i);
                    if ((listState == 1 && item.getVideoFlag() == 1) ||
                        (listState == 0 && item.getImageFlag() == 1)) {
                        boolean has = fileNames.contains(item.fileName);
                        if (!has) {
                            LogUtil.d(TAG, "剔除 %s   %d,%d", item.fileName, listState, item.getImageFlag());
                            // Walking the list from its end means removing an item does not skip
                            // the one after it.
                            stream.getItems().remove(item);
                        }
                    }
                }
                // The items' own ordering is applied after every merge, so new names do not stay
                // at the end.
                Collections.sort(stream.getItems());
            }

            // 重置未完成的原图状态
            for (StorageVolume stream2 : streams) {
                List<MediaItem> items = stream2.getItems();
                for (MediaItem item : items) {
                    // In every volume, an image whose originalState is anything but 2 goes back to
                    // 0 with no progress, so SyncThread may pick it again.
                    if (item.getImageFlag() == 1 && item.originalState != 2) {
                        item.lastStatus = 0;
                        item.originalState = 0;
                        item.progress = 0;
                        item.markDirty();
                    }
                }
            }
        }
        // Called on the controller's thread, not posted, and handed the live streams list.
        if (listener != null) {
            listener.onFileListChanged(this, streams);
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public boolean isSupported() {
        return controller.videoStatus.flip;
    }

    @Override
    public boolean isReady() {
        return controller.isVersionReceived();
    }

    @Override
    public boolean isEnabled() {
        return controller.isVersionReceived();
    }

    @Override
    public SdkManager.SdkType getSdkType() {
        return SdkManager.SdkType.Mjx;
    }

    @Override
    public void onCreateView(Context context, Bundle bundle) {
        startPollThread();
    }

    /**
     * Must run before start: it sets the context SyncThread reads, attaches this object to the
     * controller and player, and builds the single card volume that onFileList fills.
     */
    @Override
    public int init(Context context) {
        appContext = context.getApplicationContext();
        controller.listener = this;
        avPlayer = new lxAVPlayer(context);
        avPlayer.bIFrameTailData = 8;
        avPlayer.Interface = this;

        synchronized (streams) {
            // Each call replaces the volumes with one fresh, empty card volume, so items from an
            // earlier init are dropped.
            streams.clear();
            StorageVolume stream = new StorageVolume(SD_CARD_NAME, null);
            streams.add(stream);
        }
        sdPath = FileUtils.getFolderPath(context, "MDrone SD");
        return 0;
    }

    /**
     * 往TF卡里面录制
     * @param record 是否录制
     */
    @Override
    public int setSdRecording(boolean record) {
        int ret = controller.setRecordStatus(record);
        LogUtil.d(TAG, "xxh SdRecode: %d  %d", ret, record ? 1 : 0);
        return ret;
    }

    @Override
    public boolean containsPoint(float x, float y) {
        return false;
    }

    @Override
    public boolean isMirrored() {
        return true;
    }

    @Override
    public boolean hasPtz() {
        return controller.isPtzAvailable();
    }

    @Override
    public boolean isClosed() {
        return controller.isFirmwareSupported();
    }

    @Override
    public int requestSdSpace() {
        return controller.requestSdSpace();
    }

    @Override
    public void setRect(int left, int top, int right, int bottom) {
    }

    @Override
    public int requestSdFiles(int type) {
        // Bit 1 asks for the index file and bit 2 for the file list; a bit that is not set counts
        // as -1.
        int ir = (type & 1) == 1 ?  controller.requestIndexFile(1L) : -1;
        int ir2 = (type & 2) == 2 ? controller.requestFileList() : -1;
        // 1 only when both requests returned positive, so type 1 or type 2 alone always gives -1,
        // and only type 3 can give 1.
        return ir > 0 && ir2 > 0 ? 1 : -1;
    }

    @Override
    public int getMinQueued() {
        return frameQueue.minQueued;
    }

    @Override
    public List<StorageVolume> getVolumes() {
        return streams;
    }

    /**
     * 设置下载相关命令
     * @param action    命令
     */
    @Override
    public void setDownloadMode(int action) {
        // Read by SyncThread on every pass; NONE and 0x01 pick the two download schemes, and any
        // other value makes it start no new downloads.
        downloadMode = action;
    }

    @Override
    public void reset() {
    }

    @Override
    public String getFileName(int index) {
        return null;
    }

    @Override
    public int stop() {
        // The sync thread stops first so no new download starts while the stream and controller
        // are shut down.
        this.stopSyncThread();
        stopStream();
        this.controller.release();
        return 0;
    }

    @Override
    public int stopStream() {
        // The player is detached before StopPlay; the value returned is the controller's
        // sendFontFile result, not the player's.
        avPlayer.Interface = null;
        avPlayer.StopPlay();
        return controller.sendFontFile();
    }

    @Override
    public void setMinQueued(int mode) {
        // Negative values are clamped, so minQueued is never below 0.
        frameQueue.minQueued = Math.max(0, mode);
    }

    @Override
    public int stopSdDownload() {
        return controller.stopClients();
    }

    @Override
    public int setMirror(boolean mirror) {
        return controller.setFlip(mirror);
    }

    @Override
    public int setApSsid(String name) {
        return 0;
    }

    @Override
    public int setPath(String path) {
        return 0;
    }

    /**
     * Tears down and restarts the controller link; the worker threads and the player are left as
     * they are.
     */
    @Override
    public int reconnect() {
        controller.release();
        controller.start();
        return 0;
    }

    @Override
    public void onLowMemory(Context context) {
    }

    @Override
    public void onStart(Context context) {
    }

    @Override
    public void onStop(Context context) {
    }

    /**
     * The poll thread runs only between resume and pause; queued frames are cleared when it exits.
     */
    @Override
    public void onPause(Context context) {
        stopPollThread();
    }

    @Override
    public void onResume(Context context) {
        startPollThread();
    }

    @Override
    public void onDestroy(Context context) {
    }

    /**
     * Any running poll thread is stopped first, so at most one is ever registered; the old one is
     * not waited for and may still be finishing.
     */
    private void startPollThread() {
        stopPollThread();
        if (pollThread == null) {
            pollThread = new PollThread();
            pollThread.start();
        }
    }

    private void stopPollThread() {
        if (pollThread != null) {
            pollThread.running = false;
            // The interrupt wakes the thread from its 5 ms sleep, so it exits without waiting for
            // the next check of running.
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Same replace-then-start rule as the poll thread, used by start().
     */
    private void startSyncThread() {
        stopSyncThread();
        if (syncThread == null) {
            syncThread = new SyncThread();
            syncThread.start();
        }
    }

    private void stopSyncThread() {
        if (syncThread != null) {
            syncThread.running = false;
            syncThread.interrupt();
            syncThread = null;
        }
    }

    @Override
    public BaseCamera.ProgressState getConnectState() {
        return controller.isConnected() ? BaseCamera.ProgressState.Ed : BaseCamera.ProgressState.Dis;
    }

    @Override
    public String getDeviceName() {
        return controller.getFirmwareVersion();
    }

    @Override
    public boolean isOpen() { return controller.isConnected();  }

    @Override
    public void setListCount(int count) {

    }

    @Override
    public void setIndex(int value) {
    }

    @Override
    public int getWidth() {
        return 1;
    }

    @Override
    public int requestCameraConfig() {
        return controller.requestMediaAttr();
    }

    @Override
    public int formatSd() {
        return controller.setSdFormat();
    }

    public int requestState() {
        return controller.requestVideoStatus();
    }

    @Override
    public boolean isLooping() {
        return true;
    }

    @Override
    public int getListCount() {
        return NONE;
    }

    @Override
    public void release() {
    }

    @Override
    public Point getPoint(int left, int top, int right) {
        return null;
    }

    @Override
    public int setConfig(int value, String name) {
        return -1;
    }

    @Override
    public int startStream() {
        startAvPly(0);
        return 0;
    }

    @Override
    public boolean hasController() {
        return false;
    }

    @Override
    public int setParam(@NonNull ImageParam key, @NonNull Object value) {

        // Works on a copy of the controller's media settings, cleared by reset, with only the
        // field for key set before it is sent.
        MjxController.MediaAttr attr = controller.copyMediaAttr();
        attr.reset();
        switch (key) {
            case eEffNomal: attr.specialEffects = 0; break;
            case eEffBlackWhite: attr.specialEffects = 1; break;
            case eEffOvercast: attr.specialEffects = 2; break;
            case eEffSunny: attr.specialEffects = 3; break;
            case eEffHighcontrast: attr.specialEffects = 4; break;
            case eEffNostalgia: attr.specialEffects = 5; break;

            // For eStEis and eVideo2p5K no settings object is built, and setMediaAttr receives
            // null.
            case eStEis: attr = null; break;
            case eStAwb: attr.awb = toInt(value); break;
            case eStExpISO: attr.iso = toInt(value); break;

            // Each manual colour setting also sets specialEffects to 6 beside the value.
            case eContrasts: attr.contrast = toInt(value); attr.specialEffects = 6; break;
            case eSaturation: attr.saturation = toInt(value); attr.specialEffects = 6; break;
            case eBrightness: attr.brightness = toInt(value); attr.specialEffects = 6; break;
            case eSharpness: attr.hue = toInt(value); attr.specialEffects = 6; break;

            case eVideo4K: attr.resolution = 0; break;
            case eVideo1080P: attr.resolution = 1; break;
            case eVideo2p5K: attr = null; break;
            case eVideo1080P60F: attr.resolution = 1; break;
        }

        return controller.setMediaAttr(attr);

    }

    @Override
    public boolean isActive() {
        return controller.isRtspNameEmpty();
    }

    @Override
    public boolean isPlaying() {
        return avPlayer.PlayState() == lxAVPlayer.Ste.Start;
    }

    @Override
    public int getGain(boolean bUseRaw) {
        return NONE;
    }

    @Override
    public boolean setEnabled(boolean enabled) {
        return false;
    }

    @Override
    public int takeSdPhoto(int index) {
        int ir = controller.takePicture();
        LogUtil.d(TAG, "xxh SdCapture: %d  %d", ir, index);
        return ir;
    }

    @Override
    public int start() {
        startSyncThread();
        return controller.start();
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    public boolean isHidden() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public int getSdState() {
        // 0 when offline or no card, 1 for a card present, 2 for a full card, taken from the last
        // accepted tail.
        return isOpen() && tailInfo.statusFlag ? (tailInfo.fullFlag ? 2 : 1) : 0;
    }

    @Override
    public String getTitle() {
        // Debug line combining firmware, tail temperature, stream name, queued frames and frames
        // received in the last second.
        return String.format(Locale.ENGLISH, "固件:%s 温度:%d strp:%s 缓存:%d 帧(%d)",
            controller.getFirmwareVersion(), tailInfo.temperature, controller.getRtspName(), frameQueue.size(), this.streamTimes.size());
    }

    private void startAvPly(int type) {
        LogUtil.d(TAG, "StartAvPly: type:%d", type);
        // Cleared first so PollThread does not fire a second restart; type is only logged. The
        // stream starts when the controller answers with streamvideo_res.
        restartPts = 0;
        controller.streamVideo(1);
    }

    private void clearTailState() {
        // Passing false always clears the four link flags, and copying to lastTailInfo makes the
        // next tail compare against this offline state.
        tailInfo.clearFlagsIfOffline(false);
        lastTailInfo.copyFrom(tailInfo);
    }

    /**
     * Runs on the handler thread after a Stop or Error; locks streams so SyncThread and onFileList
     * do not see a volume in mid-refresh.
     */
    private void refreshAllFiles() {
        synchronized (streams) {
            for (StorageVolume volume : streams) {
                volume.refresh();
            }
        }
    }

    @Override
    public int writeBytes(byte[] data) {
        // The whole array is sent; a null array throws before the controller is called.
        return controller.sendFrame(data, data.length);
    }

    /**
     * lgAVPlayer 数据回调
     */
    @Override
    public void lgAVPlayerStreamCallback(lgAVPlayer avPlayer, long time, byte[] data, int rw, int rh, int fmt) {
        // Counted the same way as lxAVPlayer frames, but delivered straight to the listener
        // without passing through frameQueue.
        synchronized (streamTimes) {
            streamTimes.add(System.currentTimeMillis());
        }
        // Arguments follow the Listener order of width, data, height, format.
        if (listener != null) {
            listener.onStreamData(this, rw, data, rh, fmt);
        }
    }

    /**
     * lgAVPlayer 的 tailinfo 回调，解析后回调上去
     * @param avPlayer  未用
     * @param info      lx_SdInfo_t 参数
     */
    @Override
    public void lgAVPlayerTailDataCbk(lgAVPlayer avPlayer, byte[] info) {
        // Like the lxAVPlayer callback, this one drops a tail that parseHeader rejects. Unlike it,
        // it notifies the listener only when the state differs from the last tail.
        if (tailInfo.parseHeader(info, isOpen()) != 0) {
            return;
        }
        boolean isSame = lastTailInfo.isSameState(tailInfo);
        lastTailInfo.copyFrom(tailInfo);
        sdCardInfo.valid = true;
        sdCardInfo.IsOnline = tailInfo.statusFlag;
        sdCardInfo.IsFull = tailInfo.fullFlag;
        sdCardInfo.sdRecTms = sdCardInfo.IsOnline && tailInfo.recFlag && !sdCardInfo.IsFull ? 1 : -1;
        sdCardInfo.toString();
        if (!isSame) {
            if (listener != null) {
                listener.onTailInfo(this, this.tailInfo);
            }
        }
    }

    /**
     * lgAVPlayer 状态回调，转换为 lxAVPlayer 状态后回调上去
     * @param client    未用
     * @param state     AvPlayer state
     */
    @Override
    public void lgAVPlayerSateCallback(lgAVPlayer client, lgAVPlayer.Ste state) {
        // 连接中播放出错或停止时记下时间，稍后重新拉流
        if (isOpen() && (state == lgAVPlayer.Ste.Error || state == lgAVPlayer.Ste.Stop) &&
            restartPts == 0
        ) {
            restartPts = System.currentTimeMillis();
        }
        LogUtil.d(TAG, "AvPly state:%8s  reStartAvPlyPts:%d", state, restartPts);

        // Any lgAVPlayer state without a match here is reported as Nil.
        lxAVPlayer.Ste playerState = lxAVPlayer.Ste.Nil;
        switch (state) {
            case Open: playerState = lxAVPlayer.Ste.Open; break;
            case Error: playerState = lxAVPlayer.Ste.Error; break;
            case Start: playerState = lxAVPlayer.Ste.Start; break;
            case Stop: playerState = lxAVPlayer.Ste.Stop; break;
            case Pause: playerState = lxAVPlayer.Ste.Pause; break;
        }
        if (listener != null) {
            listener.onAvPlayerState(this, playerState);
        }
    }

}
