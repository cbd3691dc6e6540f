/*
 * Controls a camera device over the network. A TCP command socket carries JSON requests and
 * replies. A UDP socket sends binary command frames and receives checksummed status and data
 * frames, and two more TCP sockets, opened on ports named in replies, carry file lists and file
 * downloads. start() opens the UDP listener and the command socket and launches PollThread; once
 * the command socket reports connected, setState marks six queries pending and the thread resends
 * unanswered ones until handleResponse clears their bits or six rounds pass. Command-socket bytes
 * collect in a ring buffer, are tried as a length-prefixed file list, then are cut into
 * brace-balanced JSON objects; results reach the app through Listener.
 */
package unnamed;

import android.text.TextUtils;

import com.briviLio.lxEglView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * onUdpData serves the UDP listener on PORT_MEDIA_LISTEN, while onClientStatus and onCmdData act
 * only for CMD_CLIENT; the list and download sockets get their own anonymous callbacks in
 * handleResponse.
 */
public class MjxController implements UdpClient.UdpCallback, TcpSocketClient.RecvCallback {
    public static final String LOG_TAG = "lxMjxPro";

    /**
     * Expected value of the first four bytes of every UDP frame read little-endian; sendFrame
     * writes it as the bytes 91, 82, 116, 62, since 91 + 82·2^8 + 116·2^16 + 62·2^24 = 1047810651.
     */
    public static final int MAGIC_NUMBER = 1047810651;
    /** The drone's address; the system property mdrone.drone.host points it elsewhere (tests, runs). */
    public static final String DEVICE_IP = System.getProperty("mdrone.drone.host", "192.168.99.1");
    /**
     * getRtspUrl appends the device-supplied rtspname to this prefix; the host follows DEVICE_IP,
     * so overriding the property moves the RTSP address too.
     */
    public static final String RTSP_PREFIX = "rtsp://" + DEVICE_IP + ":554/";
    /**
     * requestFileList sends this name in a downloadfilefinish command, and a downloadfilefinish
     * reply whose filename contains it is skipped, so the file saver is not finished by it.
     */
    public static final String FILE_LIST_NAME = "filelist.txt";
    /**
     * Destination UDP port of the binary frames built by sendFrame.
     */
    public static final int PORT_CMD_SEND = 9001;
    /**
     * TCP port of the JSON command socket opened in start().
     */
    public static final int PORT_HTTP = 8080;
    /**
     * Local UDP port that start() listens on for status and data frames.
     */
    public static final int PORT_MEDIA_LISTEN = 8001;
    /**
     * UDP frame types read from bytes 8 and 9: CODE_DATA frames go to onDataFrame, CODE_PHOTO and
     * CODE_RECORD to onPhotoStatus and onRecordStatus; CODE_CMD is what sendFrame writes into byte
     * 8 of outgoing frames.
     */
    public static final int CODE_DATA = 208;
    public static final int FLAG_EXTENDED = 32992;
    public static final int CODE_CMD = 224;
    public static final int CODE_PHOTO = 17;
    public static final int CODE_RECORD = 18;
    /**
     * Compared against the reply type as it arrives, without a _res suffix; that reply clears
     * FLAG_VERSION.
     */
    public static final String CMD_GET_VERSION_INFO = "getversioninfo";

    /**
     * Bits of pendingFlags, one per startup query: setState sets FLAG_ALL (1|2|4|8|16|32 = 63) on
     * connect, each matching reply in handleResponse clears its bit, and PollThread resends the
     * requests whose bits remain.
     */
    public static final int FLAG_SYNC_TIME = 1;
    public static final int FLAG_VIDEO_STATUS = 2;
    public static final int FLAG_SD_SPACE = 4;
    public static final int FLAG_VERSION = 8;
    public static final int FLAG_MEDIA_ATTR = 16;
    public static final int FLAG_DEVICE_PARAM = 32;
    public static final int FLAG_ALL = 63;

    /**
     * Store types startDownload accepts; any other value makes it return -1.
     */
    public static final int FILE_TYPE_NONE = 0;
    public static final int FILE_TYPE_PHOTO = 2;
    public static final int FILE_TYPE_VIDEO = 4;
    public static final int FILE_TYPE_EXTRA = 8;

    /**
     * JSON key that handleResponse dispatches on; MediaAttr.toJsonString also writes the command
     * name under it.
     */
    public static final String KEY_TYPE = "type";
    public static final String KEY_STATUS = "status";
    public static final String SD_TMP_TYPE = "SdTmp";
    public static final String SD_PHOTO_TYPE = "SdPhoto";
    public static final String SD_VIDEO_TYPE = "SdVideo";
    public static final String LC_PHOTO_TYPE = "LcPhoto";
    public static final String LC_VIDEO_TYPE = "LcVideo";
    /**
     * Reply type names; handleResponse compares the type field against them, and types it does not
     * handle, such as takepicture_res, go to Listener.onUnknownResponse.
     */
    public static final String RES_TAKE_PICTURE = "takepicture_res";
    public static final String RES_SET_RECORD_STATUS = "setrecordstatus_res";
    public static final String RES_GET_INDEX_FILE = "getindexfile_res";
    public static final String RES_DOWNLOAD_FILE = "downloadfile_res";
    public static final String RES_DOWNLOAD_FILE_FINISH = "downloadfilefinish_res";
    public static final String RES_DELETE_FILE = "deletefile_res";
    public static final String RES_GET_SD_SPACE = "getsdspace_res";
    public static final String RES_GET_VIDEO_STATUS = "getvideostatus_res";
    public static final String RES_SET_MIRROR = "setmirror_res";
    public static final String RES_SET_FLIP = "setflip_res";
    public static final String RES_SET_SD_FORMAT = "setsdformat_res";
    public static final String RES_STREAM_VIDEO = "streamvideo_res";
    public static final String RES_STREAM_VIDEO_FINISH = "streamvideofinish_res";
    public static final String RES_SYNC_TIME = "synctime_res";
    public static final String RES_GET_DEVICE_PARAMETER = "getdeviceparameter_res";
    public static final String RES_GET_MEDIA_ATTR = "getmediaattr_res";
    public static final String RES_SET_MEDIA_ATTR = "setmediaattr_res";

    /**
     * Created eagerly; the constructor is public, but every instance shares the static sockets
     * declared below.
     */
    private static final MjxController INSTANCE = new MjxController();

    public static MjxController getInstance() {
        return INSTANCE;
    }

    // ===== 回调接口 =====
    public interface Listener {
        /**
         * Called from setState after pendingFlags, the data sockets and the file saver have been
         * updated for the new state.
         */
        void onStateChanged(MjxController controller, State state);

        /**
         * format is 1 when the list arrived on the command socket and 0 when it came over the
         * separate list socket.
         */
        void onFileList(MjxController controller, List<String> fileList, int format);

        void onVideoStatus(MjxController controller, VideoStatus status);

        /**
         * percent is downloadedBytes / totalSize as a fraction from 0 to 1, so 1020 of 4080 bytes
         * gives 0.25; with totalSize 0 the float division yields NaN or Infinity. state is Cnted,
         * Stop or Error for socket events, Data for each chunk, and null for other status codes.
         */
        void onDownloadProgress(MjxController controller, String cloudName, int storeType,
                                State state, float percent, int totalSize);

        /**
         * data holds the bytes after the 12-byte header of a record or photo frame; frames without
         * payload bytes produce no call.
         */
        void onRecordStatus(MjxController controller, byte[] data);

        void onPhotoStatus(MjxController controller, byte[] data);

        /**
         * data is a fresh copy of a CODE_DATA payload after the 12-byte header, possibly
         * zero-length, and size equals its length; a frame repeating the previous sequence byte is
         * not delivered.
         */
        void onDataFrame(MjxController controller, byte[] data, int size);

        /**
         * Receives the raw JSON text of every reply that reaches the final else in handleResponse,
         * which includes types the first dispatch chain already handled, such as
         * getdeviceparameter_res.
         */
        void onUnknownResponse(MjxController controller, String message);

    }

    // ===== 枚举与内部类 =====
    public enum State {
        /**
         * setState receives Error, Stop or Cnted from command-socket codes -1, 0 and 1; the
         * download callbacks also report Data for each received chunk.
         */
        Error,
        Stop,
        Cnting,
        Cnted,
        Data
    }

    /**
     * Loaded from each getvideostatus_res reply into the controller's single videoStatus, which is
     * then passed to onVideoStatus.
     */
    public static class VideoStatus {
        public int capability;
        public boolean flip;
        public int gop;
        public boolean mirror;
        public int resolution;
        public int wdr;
        public int width,height;
        public int subStatus;
        public int bitrate,fps;

        /**
         * Returns -1 for null or empty text and -2 when the text is not a JSON object; otherwise
         * it returns the loadJson result.
         */
        public int parse(String jsonText) {
            if (TextUtils.isEmpty(jsonText)) {
                return -1;
            }
            try {
                JSONObject jsonObj = new JSONObject(jsonText);
                return loadJson(jsonObj);
            } catch (Exception ignored) {
                return -2;
            }
        }

        /**
         * Overwrites every field: a missing key becomes 0 or false, and mirror and flip are true
         * for any nonzero integer, so {"mirror":2} sets mirror true and width 0. Fields are read
         * in order, so an unreadable value returns -2 with the earlier fields already changed.
         */
        public int loadJson(JSONObject jsonObj) {
            if (jsonObj == null) return -1;
            try {
                wdr = JsonUtils.hasKey(jsonObj, "wdr") ? jsonObj.getInt("wdr") : 0;
                mirror = JsonUtils.hasKey(jsonObj, "mirror") && jsonObj.getInt("mirror") != 0;
                flip = JsonUtils.hasKey(jsonObj, "flip") && jsonObj.getInt("flip") != 0;
                this.width = JsonUtils.hasKey(jsonObj, "width") ? jsonObj.getInt("width") : 0;
                this.height = JsonUtils.hasKey(jsonObj, "height") ? jsonObj.getInt("height") : 0;
                this.fps = JsonUtils.hasKey(jsonObj, "fps") ? jsonObj.getInt("fps") : 0;
                this.bitrate = JsonUtils.hasKey(jsonObj, "bitrate") ? jsonObj.getInt("bitrate") : 0;
                this.resolution = JsonUtils.hasKey(jsonObj, "resolution") ? jsonObj.getInt("resolution") : 0;
                this.capability = JsonUtils.hasKey(jsonObj, "capability") ? jsonObj.getInt("capability") : 0;
                this.gop = JsonUtils.hasKey(jsonObj, "gop") ? jsonObj.getInt("gop") : 0;
                this.subStatus = JsonUtils.hasKey(jsonObj, "subStatus") ? jsonObj.getInt("subStatus") : 0;
                return 0;
            } catch (Exception ignored) {
                return -2;
            }
        }
    }

    /**
     * Image settings exchanged through getmediaattr and setmediaattr; enabled marks that at least
     * one value was read, and it gates toJsonString, syncTo and setMediaAttr.
     */
    public static class MediaAttr {
        public boolean enabled;
        public int saturation=0;
        public int hue=0;
        public int brightness=0;
        public int contrast=0;
        public int specialEffects=0;
        public int awb=0;
        public int iso=0;
        public int resolution=0;

        /**
         * Starts as a disabled set of zeros.
         */
        public MediaAttr() {
            enabled=false;
            saturation=0;
            hue=0;
            brightness=0;
            contrast=0;
            specialEffects=0;
            awb=0;
            iso=0;
            resolution=0;
        }

        /**
         * A null source leaves the zero field defaults with enabled false.
         */
        public MediaAttr(MediaAttr source) {
            copyFrom(source);
        }

        public void copyFrom(MediaAttr source) {
            if (source == null) return;
            saturation = source.saturation;
            hue = source.hue;
            brightness = source.brightness;
            contrast = source.contrast;
            specialEffects = source.specialEffects;
            awb = source.awb;
            iso = source.iso;
            resolution = source.resolution;
            enabled = source.enabled;
        }

        /**
         * Sets every value to -1 without touching enabled.
         */
        public void reset() {
            saturation = -1;
            hue = -1;
            brightness = -1;
            contrast = -1;
            specialEffects = -1;
            awb = -1;
            iso = -1;
            resolution = -1;
        }

        /**
         * Builds a setmediaattr command carrying all eight values under lower-case keys, with
         * specialEffects sent as specialeffects; returns null when disabled, and sendCommand
         * rejects null with -1.
         */
        public String toJsonString() {
            if(!enabled) return null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(KEY_TYPE, "setmediaattr");
                jsonObject.put("saturation", saturation);
                jsonObject.put("hue", hue);
                jsonObject.put("brightness", brightness);
                jsonObject.put("contrast", contrast);
                jsonObject.put("specialeffects", specialEffects);
                jsonObject.put("awb", awb);
                jsonObject.put("iso", iso);
                jsonObject.put("resolution", resolution);
                return jsonObject.toString();
            } catch (Exception ignored) {
                return null;
            }
        }

        /**
         * Returns -1 for empty text and -3 when the text is not valid JSON; otherwise it returns
         * the parseJson result.
         */
        public int parseString(String text) {
            if (TextUtils.isEmpty(text)) return -1;
            try {
                JSONObject jsonObj = new JSONObject(text);
                return parseJson(jsonObj);
            } catch (Exception ignored) {
                return -3;
            }
        }

        /**
         * Only keys present overwrite fields, so a reply carrying just hue and iso keeps the other
         * six values; enabled becomes true when at least one key matched. Returns 0 then, -2 when
         * none matched, -1 for null and -3 when a value cannot be read as an integer, leaving
         * earlier fields updated.
         */
        public int parseJson(JSONObject jsonObj) {
            if (jsonObj == null) return -1;
            try {
                int matchCount = 0;
                if (jsonObj.has("saturation")) {
                    saturation = jsonObj.getInt("saturation");
                    matchCount++;
                }
                if (jsonObj.has("hue")) {
                    hue = jsonObj.getInt("hue");
                    matchCount++;
                }
                if (jsonObj.has("brightness")) {
                    brightness = jsonObj.getInt("brightness");
                    matchCount++;
                }
                if (jsonObj.has("contrast")) {
                    contrast = jsonObj.getInt("contrast");
                    matchCount++;
                }
                if (jsonObj.has("specialeffects")) {
                    specialEffects = jsonObj.getInt("specialeffects");
                    matchCount++;
                }
                if (jsonObj.has("awb")) {
                    awb = jsonObj.getInt("awb");
                    matchCount++;
                }
                if (jsonObj.has("iso")) {
                    iso = jsonObj.getInt("iso");
                    matchCount++;
                }
                if (jsonObj.has("resolution")) {
                    resolution = jsonObj.getInt("resolution");
                    matchCount++;
                }
                enabled = matchCount > 0;
                LogUtil.i(LOG_TAG, "init: [%d] %s", (enabled ? 1 : 0), toString());
                return enabled ? 0 : -2;
            } catch (Exception e) {
                e.printStackTrace();
                return -3;
            }
        }

        /**
         * Resolution code 0 reads as 4K and code 1 answers true for both is1080P60F and is1080P;
         * is2p5K and is720P always return false.
         */
        public boolean is1080P60F() {
            return resolution == 1;
        }

        public boolean is4K() {
            return resolution == 0;
        }

        /**
         * Special-effect codes 1 to 5 select the effects below and 0 means normal; any other code
         * matches none of them.
         */
        public boolean isEffectBlackWhite() {
            return specialEffects == 1;
        }

        public boolean isEffectOvercast() {
            return specialEffects == 2;
        }

        public boolean isEffectSunny() {
            return specialEffects == 3;
        }

        public boolean isEffectHighcontrast() {
            return specialEffects == 4;
        }

        public boolean isEffectNostalgia() {
            return specialEffects == 5;
        }

        public boolean isEffectNormal() {
            return specialEffects == 0;
        }

        public boolean is1080P() {
            return resolution == 1;
        }

        public boolean is2p5K() {
            return false;
        }

        public boolean is720P() {
            return false;
        }

        /**
         * Copies values into flags only when flags is non-null and enabled is true, otherwise it
         * logs both conditions as 1 or 0; hue goes into the sharpness field, and the resolution
         * and effect flags come from the code checks above.
         */
        public void syncTo(BaseCamera.CameraFlags flags) {
            if(flags == null || !this.enabled) {
                LogUtil.w(LOG_TAG, "Error syncToStInFo: st:%d  hasInit:%d", (flags == null ? 1 : 0), (this.enabled ? 1 : 0));
                return;
            }
            flags.loaded = true;
            flags.contrast = this.contrast;
            flags.saturation = this.saturation;
            flags.brightness = this.brightness;
            flags.sharpness = this.hue;
            flags.sdRlt4K = this.is4K();
            flags.sdRlt2p5K = this.is2p5K();
            flags.sdRlt1080P60F = this.is1080P60F();
            flags.sdRlt1080P = this.is1080P();
            flags.sdRlt720P = this.is720P();
            flags.effBlackWhite = this.isEffectBlackWhite();
            flags.effOvercast = this.isEffectOvercast();
            flags.effSunny = this.isEffectSunny();
            flags.effHighcontrast = this.isEffectHighcontrast();
            flags.effNostalgia = this.isEffectNostalgia();
            flags.effNomal = this.isEffectNormal();
            flags.expIso = this.iso;
            flags.awb = this.awb;
        }

        @Override
        public String toString() {
            return "Mediaattr{" +
                    "saturation=" + this.saturation +
                    ", hue=" + this.hue +
                    ", brightness=" + this.brightness +
                    ", contrast=" + this.contrast +
                    ", specialeffects=" + this.specialEffects +
                    ", awb=" + this.awb +
                    ", iso=" + this.iso +
                    ", resolution=" + this.resolution +
                    "}";
        }
    }

    /**
     * Static, so all controller instances share them: CMD_CLIENT carries JSON commands and
     * replies, UDP_CLIENT sends frames and receives status and data, and DOWNLOAD_CLIENT and
     * LIST_CLIENT connect to ports named in the downloadfile and getindexfile replies.
     */
    private static final TcpSocketClient CMD_CLIENT = new TcpSocketClient();
    private static final UdpClient UDP_CLIENT = new UdpClient();
    private static final TcpSocketClient DOWNLOAD_CLIENT = new TcpSocketClient();
    private static final TcpSocketClient LIST_CLIENT = new TcpSocketClient();

    // ===== 实例字段 =====
    private String rtspName = null;
    /**
     * Updated in place by each getvideostatus reply and handed to the listener, so a listener
     * holding it sees later updates.
     */
    final VideoStatus videoStatus = new VideoStatus();
    Listener listener = null;

    /**
     * Stamped into byte 7 of each outgoing frame; the byte increment wraps from 127 to -128, so it
     * cycles through 256 values.
     */
    private byte frameSeq = 0;
    /**
     * Sequence byte of the last CODE_DATA frame; starting at -1, outside 0..255, lets the first
     * frame through.
     */
    private int lastFrameSeq = -1;
    /**
     * Null until the command socket first reports a status.
     */
    private State state = null;

    /**
     * Holds command-socket bytes across packets until a file list or whole JSON objects can be
     * taken off the front.
     */
    private final RingBuffer fileRecvBuffer = new RingBuffer(512 * 1024);
    /**
     * Filled by the list socket's callback in handleResponse; parseFileList consumes complete
     * lists from it.
     */
    private final RingBuffer downloadBuffer = new RingBuffer(512 * 1024);
    private final FileSaver downloader = new FileSaver();
    /**
     * Armed when the download socket connects so the 4-byte header of the first chunk is skipped.
     */
    private boolean headerPending = false;
    private int downloadedBytes = 0;

    /**
     * Saved by startDownload and read later by the download callbacks, the progress reports and
     * stopActiveDownload.
     */
    private String downloadName = null;
    private String localPath = null;
    private int downloadFileType = FILE_TYPE_NONE;
    private int downloadPos = 0;

    /**
     * ptz value from getdeviceparameter_res, -1 while unknown; read by isPtzAvailable.
     */
    private int ptzType = -1;
    private String firmwareVersion = null;
    private boolean versionReceived = false;
    /**
     * firmware value from the version reply; setState sets it to -1 on any disconnect, so
     * isFirmwareSupported turns false.
     */
    private int firmwareType = 0;
    // 媒体属性参数
    private final MediaAttr mediaAttr = new MediaAttr();
    /**
     * Last attribute set whose setmediaattr command was sent successfully.
     */
    private MediaAttr pendingMediaAttr = null;

    // ===== 轮询线程 =====
    public class PollThread extends Thread {
        /**
         * Cleared by stopPollThread; the interrupt that follows breaks the sleep so the loop ends
         * promptly.
         */
        boolean running;
        /**
         * lastPollTime keeps query rounds more than 300 ms apart and is reset to 0 when nothing is
         * pending, so the first round after connecting fires on the next tick; lastCheckTime keeps
         * download-timeout checks more than 1000 ms apart.
         */
        long lastPollTime;
        long lastCheckTime;

        public PollThread() {
            this.running=true;
            this.lastPollTime=0L;
            this.lastCheckTime=0L;
        }

        /**
         * Ticks about every 3 ms. While flags are pending and the controller is connected, each
         * round resends one request per pending bit, 20 ms apart, and counts pollRetries; rounds
         * stop once pollRetries reaches 6. Separately, once a second it closes the download and
         * list sockets when the download socket last received data more than 5000 ms ago. An
         * interrupt during any sleep ends the thread.
         */
        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(3L);
                } catch (Exception e) {
                    break;
                }
                long currentTime = System.currentTimeMillis();
                if (pendingFlags != 0) {
                    if (currentTime - this.lastPollTime > 300L) {
                        long elapsed = currentTime - this.lastPollTime;
                        this.lastPollTime = currentTime;
                        // A round while disconnected or after six rounds still advances
                        // lastPollTime but sends nothing and counts no retry.
                        if (!MjxController.this.isConnected() || pollRetries > 5) {
                            continue;
                        }
                        pollRetries++;
                        LogUtil.i(LOG_TAG, "获取参数 第%d次  超时:%dms  getCmdInFoFlag:0x%02x", pollRetries, elapsed, pendingFlags);
                        if ((pendingFlags & FLAG_SYNC_TIME) != 0) {
                            MjxController.this.syncTime();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception e) {
                                break;
                            }
                        }
                        if ((pendingFlags & FLAG_VIDEO_STATUS) != 0) {
                            MjxController.this.requestVideoStatus();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception e) {
                                break;
                            }
                        }
                        if ((pendingFlags & FLAG_SD_SPACE) != 0) {
                            MjxController.this.requestSdSpace();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception e) {
                                break;
                            }
                        }
                        if ((pendingFlags & FLAG_VERSION) != 0) {
                            MjxController.this.requestVersionInfo();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception e) {
                                break;
                            }
                        }
                        if ((pendingFlags & FLAG_MEDIA_ATTR) != 0) {
                            MjxController.this.requestMediaAttr();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception e) {
                                break;
                            }
                        }
                        if ((pendingFlags & FLAG_DEVICE_PARAM) != 0) {
                            MjxController.this.requestDeviceParameter();
                            try {
                                Thread.sleep(20L);
                            } catch (Exception e) {
                                break;
                            }
                        }
                    }
                } else {
                    // With nothing pending, both are reset, so the next setState(Cnted) starts six
                    // fresh rounds at once.
                    this.lastPollTime = 0L;
                    pollRetries = 0;
                }
                if (currentTime - this.lastCheckTime > 1000L) {
                    this.lastCheckTime = currentTime;
                    // A receive time of 0 counts as no data received yet, so a download socket
                    // that never received anything is not closed here.
                    if (DOWNLOAD_CLIENT.getRecvTime() != 0L && currentTime - DOWNLOAD_CLIENT.getRecvTime() > 5000L) {
                        LogUtil.i(LOG_TAG, "lxMjxPro 超时主动关闭 proState:%s   dlState:%d  dt:%dms", state, (DOWNLOAD_CLIENT.isConnected() ? 1 : 0), currentTime - DOWNLOAD_CLIENT.getRecvTime());
                        MjxController.this.stopClients();
                    }
                }
            }
        }
    }

    /**
     * pendingFlags holds the FLAG_* bits still unanswered and pollRetries the rounds sent for
     * them; both are shared between PollThread and the socket callbacks.
     */
    private PollThread pollThread = null;
    private int pendingFlags;
    private int pollRetries;

    /**
     * Zeroes the video status and counters; state stays null until the command socket reports a
     * status.
     */
    public MjxController() {
        this.videoStatus.wdr=0;
        this.videoStatus.mirror=false;
        this.videoStatus.flip=false;
        this.videoStatus.width=0;
        this.videoStatus.height=0;
        this.videoStatus.fps=0;
        this.videoStatus.bitrate=0;
        this.videoStatus.resolution=0;
        this.videoStatus.capability=0;
        this.videoStatus.gop=0;
        this.videoStatus.subStatus=0;
        this.frameSeq = 0;
        this.state = null;
        this.pendingFlags = 0;
        this.pollRetries = 0;
        this.lastFrameSeq = -1;
        this.firmwareType = 0;
    }

    // ===== 校验和 =====
    private byte computeChecksum(byte[] frame) {
        // Ones' complement checksum over every byte except index 10, the checksum slot: bytes are
        // summed, carries above 8 bits are folded back in, and the result is inverted. Example: a
        // sum of 0x1F3 folds to 0xF3 + 1 = 0xF4 and inverts to 0x0B. A null or empty frame gives
        // 0.
        if (frame == null || frame.length <= 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 0; i < frame.length; i++) {
            if (i != 10) {
                sum += frame[i] & 255;
            }
        }
        while (true) {
            int carry = sum >> 8;
            if (carry != 0) {
                sum = (255 & sum) + carry;
            } else {
                return (byte) ((~sum) & 255);
            }
        }
    }

    // ===== 查询接口 =====
    public int getPendingFlags() {
        return this.pendingFlags;
    }

    /**
     * Clears versionReceived so isFirmwareSupported reads false until the getversioninfo reply
     * arrives.
     */
    public int requestVersionInfo() {
        this.versionReceived = false;
        return sendCommand("{\"type\":\"getversioninfo\"}");
    }

    /**
     * Forgets ptz and firmware version until the getdeviceparameter_res reply refills them.
     */
    public int requestDeviceParameter() {
        this.ptzType = -1;
        this.firmwareVersion = null;
        return sendCommand("{\"type\":\"getdeviceparameter\"}");
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    /**
     * listId is written as a decimal list field; the reply carries the port that handleResponse
     * connects LIST_CLIENT to.
     */
    public int requestIndexFile(long listId) {
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"getindexfile\",\"list\":%d}", listId));
    }

    /**
     * Marks the stored attributes disabled, so copies and syncMediaAttrTo see no values until
     * getmediaattr_res parses at least one key.
     */
    public int requestMediaAttr() {
        this.mediaAttr.enabled = false;
        return sendCommand("{\"type\":\"getmediaattr\"}");
    }

    /**
     * Returns an independent copy that a caller can edit and pass to setMediaAttr without changing
     * the stored values.
     */
    public MediaAttr copyMediaAttr() {
        return new MediaAttr(this.mediaAttr);
    }

    public int requestSdSpace() {
        return sendCommand("{\"type\":\"getsdspace\"}");
    }

    public String getRtspName() {
        return this.rtspName;
    }

    public int requestVideoList() {
        return sendCommand("{\"type\":\"getvideolist\"}");
    }

    public int requestVideoStatus() {
        return sendCommand("{\"type\":\"getvideostatus\"}");
    }

    public boolean isVersionReceived() {
        return this.versionReceived;
    }

    /**
     * True when the device reported ptz 1, or reported none (-1) while firmware is supported; ptz
     * 0 always gives false.
     */
    public boolean isPtzAvailable() {
        return (this.isFirmwareSupported() && this.ptzType == -1) || this.ptzType == 1;
    }

    public boolean isRtspNameEmpty() {
        return TextUtils.isEmpty(this.rtspName);
    }

    /**
     * True once every query is answered or the poll thread has used its six rounds.
     */
    public boolean isPollDone() {
        return this.pendingFlags == 0 || this.pollRetries > 5;
    }

    /**
     * Needs both an open command socket and state Cnted; setState sets Cnted only from the command
     * socket's status 1.
     */
    public boolean isConnected() {
        return CMD_CLIENT.isConnected() && this.state == State.Cnted;
    }


    // ===== 设置接口 =====
    public int sendFrame(byte[] data, int dataLen) {
        // Wraps dataLen payload bytes in a 12-byte header and sends them as one UDP datagram;
        // returns the total length, or -1 for bad input or a failed send.
        if (data == null || dataLen <= 0 || data.length < dataLen) {
            return -1;
        }
        // Header: bytes 0–3 MAGIC_NUMBER little-endian, 4–5 total length little-endian, 6 fixed at
        // 1, 7 sequence, 8 CODE_CMD, 9 and 11 zero, 10 checksum. Example: a 20-byte payload gives
        // totalLen 32, so byte 4 is 32 and byte 5 is 0.
        int totalLen = dataLen + 12;
        byte[] frame = new byte[totalLen];
        frame[0] = 91;
        frame[1] = 82;
        frame[2] = 116;
        frame[3] = 62;
        frame[4] = (byte) (totalLen & 255);
        frame[5] = (byte) ((totalLen >> 8) & 255);
        frame[6] = 1;
        frame[7] = this.frameSeq++;
        frame[8] = (byte) CODE_CMD;
        frame[9] = 0;
        frame[10] = 0;
        frame[11] = 0;
        System.arraycopy(data, 0, frame, 12, dataLen);
        // Computed after the payload copy because the checksum covers the payload; computeChecksum
        // skips slot 10, so its zero does not affect the sum.
        frame[10] = this.computeChecksum(frame);
        return UDP_CLIENT.sendTo(DEVICE_IP, PORT_CMD_SEND, frame) ? totalLen : -1;
    }

    /**
     * Returns the string's character count when CMD_CLIENT.send returns 0, -2 for any other send
     * result and -1 for null or empty text; setMediaAttr treats a positive value as sent.
     */
    public int sendCommand(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return -1;
        }
        LogUtil.i(LOG_TAG, "发送命令[%d]: %s", jsonStr.length(), jsonStr);
        int ret = CMD_CLIENT.send(jsonStr.getBytes());
        return ret == 0 ? jsonStr.length() : -2;
    }

    /**
     * Clears rtspName first, so getRtspUrl returns null and onUdpData ignores frames until the
     * streamvideo_res reply supplies a new name. Resolution 0 sends live 0 without a mask field;
     * any other value is sent as live together with the mask.
     */
    public int streamVideo(int resolution) {
        this.rtspName = null;
        String url = "";
        return resolution == 0
                ? sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"streamvideo\",\"live\":%d,\"filename\":\"%s\",\"filetype\":%d}", 0, url, -1))
                : sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"streamvideo\",\"live\":%d,\"mask\":\"j7Wl6WI\",\"filename\":\"%s\",\"filetype\":%d}", resolution, url, -1));
    }

    /**
     * The timezone sign is the opposite of tz_minuteswest: -480 gives GMT+08:00 (480 / 60 = 8, 480
     * % 60 = 0), and 330 gives GMT-05:30.
     */
    public int syncTime() {
        lxEglView.lxTm tm = lxEglView.getTm(false);
        int minutesWest = Math.abs(tm.tz_minuteswest);
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"synctime\",\"year\":%d,\"month\":%d,\"day\":%d,\"hour\":%d,\"min\":%d,\"sec\":%d,\"timezone\":\"GMT%s%02d:%02d\"}",
                tm.tm_year + 1900, tm.tm_mon + 1, tm.tm_mday, tm.tm_hour, tm.tm_min, tm.tm_sec,
                tm.tz_minuteswest <= 0 ? "+" : "-", minutesWest / 60, minutesWest % 60));
    }

    public int setRecordStatus(boolean enable) {
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"setrecordstatus\",\"status\":%d}", enable ? 1 : 0));
    }

    public int takePicture() {
        return sendCommand("{\"type\":\"takepicture\"}");
    }

    /**
     * Sends only while an rtspName is set and clears it, so the stream URL is gone and UDP frames
     * are ignored until the next streamvideo reply; returns -1 when no name is set.
     */
    public int sendFontFile() {
        if (this.rtspName == null) {
            return -1;
        } else {
            this.rtspName = null;
            String url = "";
            return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"sendfontfile\",\"filename\":\"%s\"}", url));
        }
    }

    public int setFlip(boolean enable) {
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"setflip\",\"status\":%d}", enable ? 1 : 0));
    }

    public int setMirror(boolean enable) {
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"setmirror\",\"status\":%d}", enable ? 1 : 0));
    }

    public int setSdFormat() {
        return sendCommand("{\"type\":\"setsdformat\"}");
    }

    // ===== 文件操作 =====
    public int startDownload(String cloudName, int storeType, int position, String localFilePath) {
        // Returns -1 for a null name or path, a negative position or a store type outside 0, 2, 4
        // and 8; -2 when not connected; -3 while the download socket is open; -4 while the file
        // saver is active. Otherwise it records the request and sends downloadfile, and the data
        // socket opens only when the reply names a port.
        if (cloudName == null || position < 0 || localFilePath == null
                || (storeType != FILE_TYPE_NONE && storeType != FILE_TYPE_PHOTO && storeType != FILE_TYPE_VIDEO && storeType != FILE_TYPE_EXTRA)) {
            return -1;
        }
        if (!isConnected()) {
            return -2;
        }
        if (DOWNLOAD_CLIENT.isConnected()) {
            return -3;
        }
        if (downloader.isActive()) {
            return -4;
        }
        // Stored before sending because the reply handler and download callbacks read them for the
        // saver path, the progress reports and the finish command.
        this.downloadName = cloudName;
        this.downloadFileType = storeType;
        this.downloadPos = position;
        this.localPath = localFilePath;
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"downloadfile\",\"filename\":\"%s\",\"pos\":%d,\"filetype\":%d}", cloudName, position, storeType));
    }

    /**
     * The device's reply is handled in handleResponse under RES_DOWNLOAD_FILE_FINISH.
     */
    public int sendDownloadFinish(String cloudName, int storeType) {
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"downloadfilefinish\",\"filename\":\"%s\",\"filetype\":%d}", cloudName, storeType));
    }

    public int deleteFile(String cloudName, int storeType) {
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"deletefile\",\"filename\":\"%s\",\"filetype\":%d}", cloudName, storeType));
    }

    /**
     * Sends downloadfilefinish for FILE_LIST_NAME with store type 7; the list socket's close
     * handler calls it, and the reply is skipped because its filename contains FILE_LIST_NAME.
     */
    public int requestFileList() {
        return sendDownloadFinish(FILE_LIST_NAME, 7);
    }

    // 只记录日志，不发送命令
    public static void logStreamCheck(long buff1, long buff2) {
        LogUtil.d(LOG_TAG, "lxMjxPro streamcheck 0 buff1: %d (0x%X)  buff2: %d (0x%X)", buff1, buff1, buff2, buff2);

        // Computes the same val as streamCheck, so these log lines show what streamCheck would
        // send for the same inputs.
        long temp1 = buff1;
        long sum = 0;
        while (true) {
            long high = temp1 >> 8;
            if (high == 0) break;
            temp1 = (temp1 & 0xFF) + high;
            sum = sum + temp1;
        }

        long temp2 = buff2;
        while (true) {
            long high = temp2 >> 8;
            if (high == 0) break;
            temp2 = (temp2 & 0xFF) + high;
            sum = sum + temp2;
        }

        LogUtil.d(LOG_TAG, "lxMjxPro streamcheck 0 val: %d (0x%X)       customer_id: %d (0x%X)", sum, sum, buff2, buff2);
        LogUtil.d(LOG_TAG, "{\"type\":\"streamcheck\",\"val\":\"%d\",\"customer_id\":\"12%X\"}", sum, buff2);
    }

    /**
     * Folds each value by adding its low byte to the bits above it until nothing remains above 8
     * bits, adding every intermediate result to one running total; a value below 256 adds nothing.
     * Example from specialval 4660/258: 0x1234 folds once to 0x34 + 0x12 = 0x46 (70), then 0x102
     * folds to 0x02 + 1 = 3, so val is 73.
     */
    public int streamCheck(long buff1, long buff2) {
        LogUtil.i(LOG_TAG, "lxMjxPro streamcheck0 buff1: %d (0x%X)  buff2: %d (0x%X)", buff1, buff1, buff2, buff2);

        // 第一部分处理（按字节折叠并累加每一步的结果）
        long temp1 = buff1;
        long sum1 = 0;
        while (true) {
            long high = temp1 >> 8;
            if (high == 0) break;
            temp1 = (temp1 & 0xFF) + high;
            sum1 = sum1 + temp1;
        }

        // 第二部分处理（同样的逻辑）
        long temp2 = buff2;
        long sum2 = sum1;
        while (true) {
            long high = temp2 >> 8;
            if (high == 0) break;
            temp2 = (temp2 & 0xFF) + high;
            sum2 = sum2 + temp2;
        }

        // sum2 就是最终的 val

        LogUtil.i(LOG_TAG, "lxMjxPro streamcheck1 val: %d (0x%X)       customer_id: %d (0x%X)", sum2, sum2, buff2, buff2);

        // val is sent as a decimal string and customer_id as the text 12 followed by buff2 in
        // upper-case hex, so buff2 258 gives 12102.
        return sendCommand(String.format(Locale.ENGLISH, "{\"type\":\"streamcheck\",\"val\":\"%d\",\"customer_id\":\"12%X\"}", sum2, buff2));
    }
    /**
     * Returns -1 for null, -2 when attr is disabled, otherwise the sendCommand result; only a
     * positive result stores attr as pendingMediaAttr. The device's setmediaattr_res then triggers
     * a fresh getmediaattr request.
     */
    public int setMediaAttr(MediaAttr attr) {
        if (attr == null) {
            return -1;
        }
        if (!attr.enabled) {
            return -2;
        }
        String json = attr.toJsonString();
        int ret = sendCommand(json);
        if (ret > 0) {
            this.pendingMediaAttr = attr;
        }
        return ret;
    }

    /**
     * Fills flags from the attributes last read from the device; when those are disabled it only
     * logs.
     */
    public void syncMediaAttrTo(BaseCamera.CameraFlags flags) {
        mediaAttr.syncTo(flags);
    }

    // ===== 初始化与释放 =====
    public void stopPollThread() {
        // Clearing running and interrupting lets the loop exit whether it is sleeping or between
        // checks; nulling the field makes startPollThread create a new thread.
        if (this.pollThread != null) {
            this.pollThread.running = false;
            this.pollThread.interrupt();
            this.pollThread = null;
        }
    }

    /**
     * Sends downloadfilefinish for the last requested download; returns 0 without sending when no
     * download was ever requested.
     */
    private int stopActiveDownload() {
        if (TextUtils.isEmpty(downloadName)) {
            return 0;
        }
        return this.sendDownloadFinish(this.downloadName, this.downloadFileType);
    }


    /**
     * The poll thread stops first so it cannot resend queries, then UDP and the data sockets
     * close; the finish command goes out while the command socket is still connected, before
     * CMD_CLIENT closes.
     */
    public void release() {
        this.rtspName = null;
        this.stopPollThread();
        UDP_CLIENT.stop();
        this.stopClients();
        if (this.isConnected()) {
            this.stopActiveDownload();
        }
        CMD_CLIENT.close();
        CMD_CLIENT.isConnected();
    }

    // ===== 启动 =====
    public int start() {
        // Labels the sockets, starts the UDP listener and the command socket with this controller
        // as callback, then the poll thread; it returns 0 regardless, and connection progress
        // arrives later through onClientStatus.
        LIST_CLIENT.TAG = "Mjx图片列表";
        CMD_CLIENT.TAG = "Mjx命令";
        DOWNLOAD_CLIENT.TAG = "Mjx下载";
        this.rtspName = null;
        UDP_CLIENT.listen(PORT_MEDIA_LISTEN, this);
        CMD_CLIENT.open(DEVICE_IP, PORT_HTTP, 500, MjxController.this);
        this.startPollThread();
        return 0;
    }

    /**
     * stopPollThread always leaves the field null, so each call replaces any running thread with a
     * fresh one.
     */
    private void startPollThread() {
        this.stopPollThread();
        if (this.pollThread == null) {
            this.pollThread = new PollThread();
            this.pollThread.start();
        }
    }

    /**
     * Dispatches one JSON reply on its type field through two if chains: the first updates query
     * bits and device info, the second handles video status, lists, downloads and time sync. The
     * second chain's final else passes everything else to onUnknownResponse, including first-chain
     * types that did not return early. The outer catch drops any exception, whether from bad JSON
     * or from a listener.
     */
    private void handleResponse(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return;
        }
        try {
            final JSONObject jsonObj = new JSONObject(jsonStr);
            String type = jsonObj.has(KEY_TYPE) ? jsonObj.getString(KEY_TYPE) : null;
            LogUtil.d(LOG_TAG, "收到命令[%d]:%s", jsonStr.length(), jsonStr);

            if (type != null) {
                if (type.equals(CMD_GET_VERSION_INFO)) {
                    // firmware 1 here makes isFirmwareSupported true.
                    this.pendingFlags &= ~FLAG_VERSION;
                    this.versionReceived = true;
                    this.firmwareType = jsonObj.has("firmware") ? jsonObj.getInt("firmware") : 0;
                } else if (type.equals(RES_GET_DEVICE_PARAMETER)) {
                    this.pendingFlags &= ~FLAG_DEVICE_PARAM;
                    this.firmwareVersion = jsonObj.has("fwversion") ? jsonObj.getString("fwversion") : null;
                    this.ptzType = jsonObj.has("ptz") ? jsonObj.getInt("ptz") : -1;
                } else if (type.equals(RES_GET_MEDIA_ATTR)) {
                    this.pendingFlags &= ~FLAG_MEDIA_ATTR;
                    // The whole reply is parsed, so its type key is ignored and only known
                    // attribute keys count.
                    this.mediaAttr.parseString(jsonStr);
                } else if (type.equals(RES_SET_MEDIA_ATTR)) {
                    // Reads the attributes back after a set, which also marks them disabled until
                    // that reply arrives.
                    this.requestMediaAttr();
                } else if (type.equals(RES_GET_SD_SPACE)) {
                    this.pendingFlags &= ~FLAG_SD_SPACE;
                } else if (type.equals(RES_STREAM_VIDEO)) {
                    // specialval holds two decimal numbers separated by a slash, such as 4660/258,
                    // which become the two streamCheck inputs; rtspName is stored first, so it
                    // stays set even when specialval is missing or malformed.
                    String dimensions  = jsonObj.has("specialval") ? jsonObj.getString("specialval") : null;
                    this.rtspName = jsonObj.has("rtspname") ? jsonObj.getString("rtspname") : null;
                    if (dimensions == null) {
                        return;
                    }
                    String[] parts = dimensions.split("\\/");
                    if (parts.length < 2 || TextUtils.isEmpty(this.rtspName)) {
                        return;
                    }
                    this.streamCheck(Long.parseLong(parts[0]), Long.parseLong(parts[1]));
                }

                if (type.equals(RES_GET_VIDEO_STATUS)) {
                    pendingFlags &= ~FLAG_VIDEO_STATUS;
                    videoStatus.loadJson(jsonObj);
                    if (listener != null) {
                        listener.onVideoStatus(this, videoStatus);
                    }
                } else if (type.equals(RES_GET_INDEX_FILE)) {
                    // A missing or zero port opens no list socket.
                    int port = jsonObj.has("port") ? jsonObj.getInt("port") : 0;
                    if (port != 0) {
                    LIST_CLIENT.open(DEVICE_IP, port, 500, false, new TcpSocketClient.RecvCallback() {
                        @Override
                        public void onClientStatus(TcpSocketClient client, int code) {
                            // 列表连接出错(-1)或断开(0)后结束列表传输
                            boolean closed = code == -1 || code == 0;
                             if (closed) {
                                 client.getLocalPort();
                                 MjxController.this.requestFileList();
                             }
                            return;
                        }

                        @Override
                        public void onCmdData(TcpSocketClient client, byte[] data, int length) {
                            LogUtil.i(LOG_TAG, "获取列表[%d] %s", Integer.valueOf(length), data == null ? "null" : ViewUtils.formatBytes(null, true, data, length));

                            // Each chunk is appended to downloadBuffer; once the 4-byte length and
                            // the whole list are present, parseFileList reports it with channel 0,
                            // and a partial list returns -2 and waits for more bytes.
                            downloadBuffer.write(data, length);
                            int r = parseFileList(downloadBuffer, downloadBuffer.read(), 0);
                            if (r < 0) {
                                LogUtil.w(MjxController.LOG_TAG, "onDcFileItemAry ret = %d", Integer.valueOf(r));
                            }
                        }
                    });
                    }
                } else if (type.equals(RES_DOWNLOAD_FILE)) {
                    // Missing keys give port 0 and size 0; the socket is opened either way.
                    final int dlPort = jsonObj.has("port") ? jsonObj.getInt("port") : 0;
                    final int dlFileSize = jsonObj.has("filesize") ? jsonObj.getInt("filesize") : 0;
                    DOWNLOAD_CLIENT.open(DEVICE_IP, dlPort, 500, false, new TcpSocketClient.RecvCallback() {
                        @Override
                        public void onClientStatus(TcpSocketClient client, int code) {
                            // Status 1 starts the saver at localPath sized to the reply's filesize
                            // and arms header skipping; 0 and -1 stop the saver and, after the
                            // progress callback, send the finish command. Other codes leave the
                            // state null.
                            State latestState = null;
                            if (code == 1) {
                                latestState = State.Cnted;
                                downloader.start(localPath, dlFileSize);
                                headerPending = true;
                                MjxController.this.downloadedBytes = 0;
                            } else if (code == 0) {
                                latestState = State.Stop;
                                downloader.stop();
                            } else if (code == -1) {
                                latestState = State.Error;
                                downloader.stop();
                            }
                            LogUtil.d(LOG_TAG, "downLoadSock 文件下载[%d %s], %6d, %6d", code, latestState, downloadedBytes, dlFileSize);

                            if (listener != null) {
                                listener.onDownloadProgress(MjxController.this, downloadName, downloadFileType,latestState, (downloadedBytes * 1.0f) / dlFileSize, dlFileSize);
                            }
                            if (latestState == State.Stop || latestState == State.Error) {
                                stopActiveDownload();
                            }
                        }

                        @Override
                        public void onCmdData(TcpSocketClient client, byte[] data, int length) {
                            // Only the first chunk after connecting carries the 4-byte header: a
                            // 1024-byte first chunk writes and counts 1020 bytes, while a first
                            // chunk of 4 bytes or fewer writes nothing but still clears the flag.
                            if (headerPending) {
                                headerPending = false;
                                // 首包前 4 字节为头部，跳过
                                if (data != null && length > 4) {
                                    MjxController.this.downloadedBytes += length - 4;
                                    downloader.write(data, 4, length - 4);
                                }
                            } else if (data != null && length > 0) {
                                MjxController.this.downloadedBytes += length;
                                downloader.write(data, 0, length);
                            }

                            if (listener != null) {
                                listener.onDownloadProgress(MjxController.this,
                                        downloadName, downloadFileType,State.Data,
                                        (MjxController.this.downloadedBytes * 1.0f) / dlFileSize,
                                        dlFileSize);
                            }
                        }
                    });
                } else if (type.equals(RES_DOWNLOAD_FILE_FINISH)) {
                    String cloudName = jsonObj.has("filename") ? jsonObj.getString("filename") : null;
                    // Replies for the list file, for an empty name or while no save is running are
                    // ignored; otherwise the saver's finish is called.
                    if (TextUtils.isEmpty(cloudName) || cloudName.contains(FILE_LIST_NAME) || !downloader.isActive()) {
                        return;
                    }
                    downloader.finish();
                    return;
                } else if (type.equals(RES_SYNC_TIME)) {
                    // Returning here keeps the time-sync reply away from onUnknownResponse.
                    this.pendingFlags &= ~FLAG_SYNC_TIME;
                    return;
                } else if (listener != null) {
                    listener.onUnknownResponse(this, jsonStr);
                }
            }
        } catch (Exception ignored) {
        }
    }

    // 按花括号配对切出完整的 JSON 并逐条处理，返回最后处理到的位置
    private int parseJsonFrames(byte[] data, int length) {
        if (data == null || length <= 0 || data.length < length) {
            return -1;
        }
        // jsonStart marks the first '{' of the object being collected and braceDepth its nesting;
        // when a '}' brings the depth back to 0, the bytes from jsonStart through it go to
        // handleResponse. Example: for {"a":{"b":1}} the depth goes 1, 2, 1, 0 and all 13 bytes
        // are handled at once.
        int lastPos = 0;
        int jsonStart = -1;
        int braceDepth = 0;
        for (int i = 0; i < length; i++) {
            int ch = data[i] & 255;
            // 123 and 125 are the ASCII codes of '{' and '}'.
            if (ch == 123) {
                if (jsonStart < 0) {
                    jsonStart = i;
                }
                braceDepth++;
            } else if (ch == 125) {
                braceDepth--;
                if (jsonStart >= 0 && braceDepth == 0) {
                    try {
                        handleResponse(new String(data, jsonStart, (i - jsonStart) + 1));
                        lastPos = i;
                        jsonStart = -1;
                        braceDepth = 0;
                        continue;
                    } catch (Exception ignored) {
                    }
                }
                // A '}' inside an object still open keeps its start for the next packet.
                if (jsonStart < 0) {
                    // A '}' outside any object also advances lastPos, so the caller drops it
                    // together with the bytes before it.
                    lastPos = i;
                }
            }
        }
        return lastPos;
    }

    /**
     * Takes one list from the front of data: a 4-byte big-endian length, then that many bytes of
     * text with one entry per line and the file name as the first comma-separated field. Returns
     * -1 for null input or 4 bytes or fewer, -2 when the length is not positive or exceeds the
     * bytes present, otherwise 0 after consuming the prefix and the list.
     */
    private int parseFileList(RingBuffer buffer, byte[] data, int channel) {
        if (buffer == null || data == null || data.length <= 4) {
            return -1;
        }
        int fileLen = ((data[0] & 255) << 24)
                | ((data[1] & 255) << 16)
                | ((data[2] & 255) << 8)
                | (data[3] & 255);
        // A partial list returns -2 without consuming, so the next packet can complete it. A JSON
        // reply starts with '{', so its prefix reads as a length of at least 0x7B000000, far more
        // than any packet buffered here, and JSON is never taken for a list.
        if (fileLen <= 0 || fileLen > data.length - 4) {
            return -2;
        }
        LogUtil.i(LOG_TAG, "文件节点:%d(0x%x)/%d", fileLen, fileLen, data.length);
        // Consumed before decoding, so a list whose text fails to decode is still dropped and the
        // method still returns 0.
        buffer.consume(fileLen + 4);
        try {
            String[] lines = new String(data, 4, fileLen).split("\n");
            if (lines != null && lines.length > 0) {
                List<String> fileNames = new ArrayList<>();
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i];
                    if (line != null && line.length() >= 1) {
                        String[] parts = line.split(",");
                        if (parts != null && parts.length > 0) {
                            String fileName = parts[0];
                            // A name is kept only if it contains a dot and does not start with
                            // one. Example: length 25 followed by a.jpg,123, .hidden,4 and b.mp4
                            // on three lines yields a.jpg and b.mp4, and 29 bytes are consumed.
                            if (fileName != null && fileName.contains(".") && !fileName.startsWith(".")) {
                                fileNames.add(fileName);
                                LogUtil.i(LOG_TAG, " + 文件节点:[%2d/%2d] %s", i, lines.length, fileName);
                            } else {
                                LogUtil.w(LOG_TAG, " - 文件节点:[%2d/%2d] %s", i, lines.length, fileName);
                            }
                        }
                    }
                }
                // The listener is called even when no name passed the filter.
                if (listener != null) {
                    listener.onFileList(this, fileNames, channel);
                }
            }
            return 0;
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Uses the same ones' complement sum as computeChecksum over all dataLen bytes, reading index
     * 10 as the expected value; csumIndex holds that byte's value, not a position, and stays -1
     * when dataLen is 10 or less, so no sum matches.
     */
    private boolean verifyChecksum(byte[] data, int dataLen) {
        if (data == null || dataLen <= 0 || data.length < dataLen) {
            return false;
        }
        int csumIndex = -1;
        int totalSum = 0;
        for (int i = 0; i < dataLen; i++) {
            if (i == 10) {
                csumIndex = data[i] & 255;
            } else {
                totalSum += data[i] & 255;
            }
        }
        while (true) {
            int carry = totalSum >> 8;
            if (carry != 0) {
                totalSum = (255 & totalSum) + carry;
            } else {
                int calculatedCsum = (~totalSum) & 255;
                return calculatedCsum == csumIndex;
            }
        }
    }

    /**
     * Connecting marks all six queries pending for PollThread. Any other state closes the list and
     * download sockets, clears pending queries, marks firmware unsupported, and stops and finishes
     * an active save, all before the listener hears of the new state.
     */
    private void setState(State newState) {
        this.state = newState;
        if (newState == State.Cnted) {
            this.pendingFlags = FLAG_ALL;
        } else {
            this.stopClients();
            this.pendingFlags = 0;
            this.firmwareType = -1;
            if (downloader.isActive()) {
                downloader.stop();
                downloader.finish();
            }
        }
        if (listener != null) {
            listener.onStateChanged(this, newState);
        }
    }

    /**
     * Closes only the sockets that report connected; returns 0 in every case.
     */
    public int stopClients() {
        if (DOWNLOAD_CLIENT != null && DOWNLOAD_CLIENT.isConnected()) {
            DOWNLOAD_CLIENT.close();
        }
        if (LIST_CLIENT != null && LIST_CLIENT.isConnected()) {
            LIST_CLIENT.close();
        }
        return 0;
    }

    /**
     * Needs both a version reply and firmware 1; firmwareType is reset to -1 on disconnect.
     */
    public boolean isFirmwareSupported() {
        return this.versionReceived && this.firmwareType == 1;
    }

    /**
     * Null until a streamvideo reply supplies a non-empty rtspname.
     */
    public String getRtspUrl() {
        return TextUtils.isEmpty(this.rtspName) ? null : RTSP_PREFIX + this.rtspName;
    }

    // ===== UdpCallback 实现 =====
    @Override
    public void onUdpData(UdpClient client, byte[] data, int dataLen) {
        if (data == null || dataLen <= 0 || data.length < dataLen) {
            return;
        }
        // Frames are read only from UDP_CLIENT, only when at least 12 bytes long and only while a
        // stream name is set. The header must carry MAGIC_NUMBER, a length no longer than the
        // datagram and a matching checksum; byte 7 is the sender's sequence and bytes 8–9 the
        // little-endian frame type.
        if (client == UDP_CLIENT && dataLen >= 12 && !this.isRtspNameEmpty()) {
            int magic = (data[0] & 255) | ((data[1] & 255) << 8) | ((data[2] & 255) << 16) | ((data[3] & 255) << 24);
            int frameLen = (data[4] & 255) | ((data[5] & 255) << 8);
            // A frame length shorter than the datagram is accepted; the payload copies below take
            // only frameLen - 12 bytes.
            if (magic != MAGIC_NUMBER || frameLen > dataLen) {
                return;
            }
            if (!this.verifyChecksum(data, dataLen)) {
                ViewUtils.formatBytes("lxMjxPro Mjx飞控回调 校验失败", true, data, dataLen);
                return;
            }
            int subFrameCount = data[7] & 255;
            int frameType = (data[8] & 255) | ((data[9] & 255) << 8);
            byte[] payload;
            if(frameType == CODE_PHOTO) {
                int payloadLen = frameLen - 12;
                // A photo or record frame without payload bytes leaves the branch without a
                // callback.
                if (payloadLen > 0) {
                    payload = new byte[payloadLen];
                    System.arraycopy(data, 12, payload, 0, payloadLen);
                    ViewUtils.formatBytes("MJX 拍照状态回调", true, payload, payload.length);
                    if(this.listener != null) this.listener.onPhotoStatus(this, payload);
                    return;
                }
            }else if(frameType == CODE_RECORD) {
                int payloadLen = frameLen - 12;
                if (payloadLen > 0) {
                    payload = new byte[payloadLen];
                    System.arraycopy(data, 12, payload, 0, payloadLen);
                    ViewUtils.formatBytes("MJX 录像状态回调", true, payload, payload.length);
                    if(this.listener != null) this.listener.onRecordStatus(this, payload);
                    return;
                }
            }else if(frameType == CODE_DATA) {
                // Drops a repeat of the previous sequence byte: sequences 5, 5, 6 deliver the
                // first 5 and then 6. The sequence is stored even for a dropped frame.
                if (this.lastFrameSeq != subFrameCount && frameLen >= 12) {
                    payload = new byte[frameLen - 12];
                    System.arraycopy(data, 12, payload, 0, payload.length);
                    if (this.listener != null) {
                        this.listener.onDataFrame(this, payload, payload.length);
                    }
                }
                this.lastFrameSeq = subFrameCount;
                return;
            }

        }
    }

    // ===== TcpSocketClient.RecvCallback 实现 =====
    @Override
    public void onClientStatus(TcpSocketClient client, int code) {
        if (client == CMD_CLIENT) {
            State newState;
            // -1 出错, 0 断开, 1 已连接
            switch (code) {
                case -1:
                    newState = State.Error;
                    break;
                case 0:
                    newState = State.Stop;
                    break;
                case 1:
                    newState = State.Cnted;
                    break;
                default:
                    newState = null;
                    break;
            }
            // Status codes other than -1, 0 and 1 leave the state unchanged.
            if (newState != null) {
                this.setState(newState);
            }
        }
    }

    @Override
    public void onCmdData(TcpSocketClient client, byte[] data, int length) {
        // Appends the packet to fileRecvBuffer, first tries to take a length-prefixed file list
        // from the front with channel 1, then cuts the rest into JSON objects; any exception is
        // dropped.
        if (client == CMD_CLIENT) {
            try {
                byte[] recvData;
                fileRecvBuffer.write(data, length);
                recvData = fileRecvBuffer.read();
                int ret = MjxController.this.parseFileList(fileRecvBuffer, recvData, 1);
                LogUtil.i(LOG_TAG, "onDcFileItemAry recveData:%-4d ret:%d", (recvData != null ? recvData.length : 0), ret);
                // Only a consumed list changes the buffer, so the bytes are read again only then,
                // letting the JSON pass see just what is left.
                if (ret == 0) {
                    recvData = fileRecvBuffer.read();
                }
                // parseJsonFrames returns the index of the last '}' outside an open object, so
                // lastPos + 1 bytes are dropped. For `{"a":1}{"b"` it returns 6, 7 bytes go, and
                // `{"b"` stays for the next packet. A result of 0 or -1 drops nothing.
                int lenth = parseJsonFrames(recvData, recvData != null ? recvData.length : 0);
                if (lenth > 0) {
                    fileRecvBuffer.consume(lenth + 1);
                }
                LogUtil.i(LOG_TAG, "sublen:%-8d recveData:%d", lenth, (recvData != null ? recvData.length : 0));
            } catch (Exception ignored) {
            }
        }
    }
}
