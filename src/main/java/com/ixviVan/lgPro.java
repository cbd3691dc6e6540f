/*
 * Java side of a native camera/streaming library. Each instance holds one native context handle
 * from ntvCreate and passes it as the first argument of almost every native call. The private
 * lg…Cbk methods, marked as C callbacks, run first. They cache the latest device info, hardware
 * info, file list, frame and stream settings, then post each event to a Handler. The Handler calls
 * the user's Callback on the thread that built the instance. Settings travel as JSON strings whose
 * key names and group ids mostly come from native getters. The nested helper classes build those
 * strings and parse the replies that arrive through lgCfgCbk.
 */
package com.ixviVan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.LogUtil;

public class lgPro {

    public static final String TAG = "lgPro";
    /**
     * Connection and UID-check states reported through lgCntStateCbk. eCntSteCekEd is the only
     * value the Java code tests: it resets hasStEis on arrival, and sdCarIsOnline requires it.
     */
    public static final int eCntSteCntDis = 0;      //未连接
    public static final int eCntSteCntIng = 1;      //正在连接
    public static final int eCntSteCntEd = 2;       //已连接
    public static final int eCntSteCekIng = 3;      //正在UID校验
    public static final int eCntSteCekErr = 4;      //UID校验错误
    public static final int eCntSteCekEd = 5;       //UID校验通过

    /**
     * Receiver of every event. While it is null, handleMessage drops each event without queuing it
     * for later, so set it before connecting to see the first state changes.
     */
    public Callback Interface = null;
    public int   CntCycleMs = 500;          //连接中的尝试连接间隔循环时间
    public int   CntTimeMs  = 500;          //连接超时
    public int   RecvOutTms = 4000;         //接收超时
    public int   ListCount = 0;
    public int   DecodeType = 0;
    public int   APVolume = 100;
    public int   ACVolume = 100;
    public int   AStCapture = 0;
    public int   AStRecType = 0;
    public int   AutoPower = 1;
    public int   FThuSuffix =1;
    /**
     * Native context handle returned by the constructor and passed to every instance wrapper.
     * Destroy sets it back to 0.
     */
    private long lgCntx = 0;
    /**
     * Millisecond wall-clock time of the most recent download-state callback, written only by
     * lgDlStateCbk.
     */
    private long times = 0;

    static {
        // Runs once, when the class is first initialised, and loads lxffmpeg before lgPro. If
        // either library is missing, class initialisation fails with UnsatisfiedLinkError, and
        // every static key or id getter fails with it.
        System.loadLibrary("lxffmpeg");
        System.loadLibrary("lgPro");
    }

    /**
     * 应用层回调数据
     */
    static public class lgFrameInFo {
        public int FrameType;       //帧类型
        public int W;                 //分辨率 W
        public int H;                 //分辨率 H
        public int FrameRate;       //帧率
        public int RecTimes;        //录像时间
        public int UserId;
        public int FrameNum;        //帧序号
        public int StType;          //码流类型 0实时 1点播
        public long DisplayMs;      //内部时间
        public long Pts;            //帧时间戳
        public byte[] FrameBuf;     //帧数据

        /**
         * Label tables indexed by StType and FrameType. The last entry of each is the fallback for
         * out-of-range codes.
         */
        private static final String[] StypeStr = {"实时", "点播", "未知"};
        private static final String[] FtypeStr = {"h264", "jpeg", "yuv420", "未知"};

        @Override
        @NonNull
        public String toString() {
            // Clamps both codes before indexing so toString never throws. For example, StType 5
            // gives index 2 ("未知"), and FrameType -1 gives index 3 ("未知").
            int stType = (StType >= 0 && StType < StypeStr.length) ? StType : (StypeStr.length - 1);
            int frameType = (FrameType >= 0 && FrameType < FtypeStr.length) ? FrameType : (FtypeStr.length - 1);
            // FrameBuf may be null; its length is then printed as 0.
            return String.format(Locale.ENGLISH, "lxFrameInFo: %dx%d %2s %-6s %-4d %-6d  %d  %d",
                    W, H, StypeStr[stType], FtypeStr[frameType], RecTimes, FrameNum,
                    FrameBuf == null ? 0 : FrameBuf.length, Pts);
        }
    }

    /**
     * Device status object. lgDevInFoCbk caches it in mDevInFo. sdCarIsOnline reads IsOnline and
     * sdCarIsFull reads IsFull.
     */
    static public class lgDevInFo {
        public long SdUse;                // SD卡已用容量
        public long SdCap;                // SD卡总容量
        public int  RecSubTms;          // 录像剩余时间
        public int  WiFiLevel;
        public boolean IsOnline;    //    SD卡是否插入
        public boolean IsFull;      //    SD卡是否已满
        public boolean IsCover;
        public boolean DevCtrlSt;
        public boolean AppCtrlSt;

        @Override
        @NonNull
        public String toString() {
            // Booleans are printed as 1 or 0 so the log line keeps a fixed numeric layout.
            return String.format(Locale.ENGLISH,
                    "logDevInFo: SdCap:(%d/%d)  RecSubTms:%d  IsOnline:%d IsFull:%d IsCover:%d DevCtrlSt:%d AppCtrlSt:%d WiFiLevel:%d",
                    SdUse, SdCap,  RecSubTms, IsOnline ? 1 : 0, IsFull ? 1 : 0, IsCover ? 1 : 0,  DevCtrlSt ? 1 : 0, AppCtrlSt ? 1 : 0, WiFiLevel);
        }
    }

    /**
     * One entry of a file listing. lgFileListCbk receives these as arrays and appends them to
     * mFileList.
     */
    public static class lgFileItem
    {
        public int FType;
        public long Size;
        public String Name;

        @Override
        @NonNull
        public String toString() {
            return String.format(Locale.ENGLISH, "lgFileItem { FType:%-2d  Size:%-10d Name:%s }",
                    FType, Size, Name);
        }
    }

    /**
     * Download progress passed unchanged from lgDlStateCbk to onDlStateCbk. toString prints
     * Receive over Size.
     */
    public static class lgDlState{
        public int FType;
        public int PkgType;
        public long Receive;
        public long Size;
        public String Name;

        @Override
        @NonNull
        public String toString() {
            return String.format(Locale.ENGLISH, "文件:%-15s 大小:%8d/%-8d  FileType:%d  PkgType:%d", Name, Receive, Size, FType, PkgType);
        }
    }

    /**
     * Stream and image settings. Keys come from native getters, except StExpISO, StAwb and StEis,
     * which are fixed literals. lgCfgCbk updates the shared instance mStreamCfig in place whenever
     * a successful reply carries this group's id.
     */
    public static class lgStrSet {
        /**
         * Values are derived from vlBitrate1M: 1024 / 2 = 512 for vlBitrate0_5M and 1024 * 2 =
         * 2048 for vlBitrate2M.
         */
        public final static int vlBitrate1M = 1024;
        public final static int vlBitrate0_5M = vlBitrate1M/2;
        public final static int vlBitrate2M = vlBitrate1M * 2;

        /**
         * Group id. SetCfg and GetCfg take it, and lgCfgCbk compares reply tags with it.
         */
        public static int getKId() { return getStCfgId(); }

        /**
         * True only after a parsed reply contained StEis. lgCntStateCbk clears it each time the
         * state reaches eCntSteCekEd. toString prints the ISO, EIS and AWB lines only while it is
         * set.
         */
        public boolean hasStEis = false;
        public int StCurRltIdx     =     0;  //当前分辨率索引
        public int StContrasts     =     0;  //对比度
        public int StSaturation    =     0;  //饱和度
        public int StBrightness    =     0;  //亮度
        public int StSharpness     =     0;  //锐度
        public int StMirrorImg     =     0;  //镜像
        public int StMajorBps      =     0;  //主码流码率
        public int StMinorBps      =     0;  //次码流码率
        public int StMajorGop      =     0;  //主码流GOP
        public int StMinorGop      =     0;  //次码流GOP
        public int StMajorFps      =     0;  //主码流FPS
        public int StMinorFps      =     0;  //次码流FPS
        public int StExpISO        =     0;  //ISO
        public int StAwb           =     0;  //自动白平衡
        public int StEis           =     0;  //电子防抖

        /**
         * Returns -1 for null or empty text and -2 when the text is not a JSON object or a present
         * value cannot be read as an int. Otherwise it returns 0. Only keys that are present
         * overwrite fields, so missing keys keep earlier values. On a -2 failure, the fields
         * assigned before the failing key keep their new values.
         */
        public int parse(String json) {
            if (TextUtils.isEmpty(json))
                return -1;

            try {
                JSONObject jsonObjects = new JSONObject(json);
                if (jsonObjects.has(keyCurRltIdx())) {
                    StCurRltIdx = jsonObjects.getInt(keyCurRltIdx());
                }
                if (jsonObjects.has(keyContrasts())) {
                    StContrasts = jsonObjects.getInt(keyContrasts());
                }
                if (jsonObjects.has(keySaturation())) {
                    StSaturation = jsonObjects.getInt(keySaturation());
                }
                if (jsonObjects.has(keyBrightness())) {
                    StBrightness = jsonObjects.getInt(keyBrightness());
                }
                if (jsonObjects.has(keySharpness())) {
                    StSharpness = jsonObjects.getInt(keySharpness());
                }
                if (jsonObjects.has(keyMirror())) {
                    StMirrorImg = jsonObjects.getInt(keyMirror());
                }
                if (jsonObjects.has(keyMajorBps())) {
                    StMajorBps = jsonObjects.getInt(keyMajorBps());
                }
                if (jsonObjects.has(keyMinorBps())) {
                    StMinorBps = jsonObjects.getInt(keyMinorBps());
                }
                if (jsonObjects.has(keyMajorGop())) {
                    StMajorGop = jsonObjects.getInt(keyMajorGop());
                }
                if (jsonObjects.has(keyMinorGop())) {
                    StMinorGop = jsonObjects.getInt(keyMinorGop());
                }
                if (jsonObjects.has(keyMajorFps())) {
                    StMajorFps = jsonObjects.getInt(keyMajorFps());
                }
                if (jsonObjects.has(keyMinorFps())) {
                    StMinorFps = jsonObjects.getInt(keyMinorFps());
                }
                if (jsonObjects.has(keyStExpISO())) {
                    StExpISO = jsonObjects.getInt(keyStExpISO());
                }
                if (jsonObjects.has(keyStAwb())) {
                    StAwb = jsonObjects.getInt(keyStAwb());
                }
                // hasStEis tracks StEis alone. StExpISO and StAwb are parsed above without setting
                // it.
                if (jsonObjects.has(keyStEis())) {
                    StEis = jsonObjects.getInt(keyStEis());
                    hasStEis = true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -2;
            }
            return 0;
        }

        @Override
        public String toString() {
            // When hasStEis is false this is empty, so ISO and AWB are left out of the text even
            // if they were parsed.
            String strEis = hasStEis ? String.format(Locale.ENGLISH, "StExpISO     = %d\nStEis        = %d\nStAwb        = %d", StExpISO, StEis, StAwb) : "";
            return String.format(Locale.ENGLISH, "StCurRltIdx  = %d\nStContrasts  = %d\nStSaturation = %d\nStBrightness = %d\nStSharpness  = %d\nStMirrorImg  = %d\nStMajorBps   = %d\nStMinorBps   = %d\nStMajorGop   = %d\nStMinorGop   = %d\nStMajorFps   = %d\nStMinorFps   = %d\n%s\n",
                    StCurRltIdx, StContrasts, StSaturation, StBrightness, StSharpness, StMirrorImg, StMajorBps, StMinorBps, StMajorGop, StMinorGop, StMajorFps, StMinorFps, strEis);
        }

        /**
         * Delegates to native key names, so these return values only once the library is loaded.
         * Calling them triggers the lgPro static initializer.
         */
        static public String keyCurRltIdx()     { return lgPro.keyStCurRltIdx(); }
        static public String keyContrasts()     { return lgPro.keyStContrasts(); }
        static public String keySaturation()    { return lgPro.keyStSaturation(); }
        static public String keyBrightness()    { return lgPro.keyStBrightness(); }
        static public String keyMirror()        { return lgPro.keyStMirror(); }
        static public String keySharpness()     { return lgPro.keyStSharpness(); }
        static public String keyMajorBps()      { return lgPro.keyStMajorBps(); }
        static public String keyMinorBps()      { return lgPro.keyStMinorBps(); }
        static public String keyMajorGop()      { return lgPro.keyStMajorGop(); }
        static public String keyMinorGop()      { return lgPro.keyStMinorGop(); }
        static public String keyMajorFps()      { return lgPro.keyStMajorFps(); }
        static public String keyMinorFps()      { return lgPro.keyStMinorFps(); }
        /**
         * These three keys are fixed literals rather than native lookups.
         */
        static public String keyStExpISO()      { return "StExpISO"; }
        static public String keyStAwb()         { return "StAwb"; }
        static public String keyStEis()         { return "StEis"; }


        /**
         * Each builder returns a one-key JSON object, e.g. getSetBrightnessCmd(50) gives
         * {"<brightness key>":50}. The result is null if the key is empty.
         */
        static public String getSetCurRltIdxCmd(int val) { return getSetCmd(keyCurRltIdx(), val); }
        static public String getSetContrastsCmd(int val) { return getSetCmd(keyContrasts(), val); }
        static public String getSetSaturationCmd(int val){ return getSetCmd(keySaturation(), val); }
        static public String getSetBrightnessCmd(int val){ return getSetCmd(keyBrightness(), val); }
        static public String getSetMirrorCmd(int val)    { return getSetCmd(keyMirror(), val); }
        static public String getSetSharpnessCmd(int val) { return getSetCmd(keySharpness(), val); }
        /**
         * Writes the value under the minor-stream bitrate key.
         */
        static public String getSetBitrateCmd(int val)   { return getSetCmd(keyMinorBps(), val); }
        static public String getSetIsoCmd(int val)       { return getSetCmd(keyStExpISO(), val); }
        static public String getSetAwbCmd(int val)       { return getSetCmd(keyStAwb(), val); }
        /**
         * Encodes the switch as 1 for true and 0 for false.
         */
        static public String getSetEisOnOffCmd(boolean on){ return getSetCmd(keyStEis(), on ? 1 : 0); }
        /**
         * Puts all four effect values into one object, so a single SetCfg call can change them
         * together. The argument order (br, ct, st, sp) differs from the insertion order, but keys
         * are matched by name. Returns null if building fails, for example when a key getter
         * returns null.
         */
        static public String getSetEffect(int br, int ct, int st, int sp){
            try
            {
                JSONObject jsonObjects = new JSONObject();
                jsonObjects.put(keyContrasts(), ct);
                jsonObjects.put(keySaturation(), st);
                jsonObjects.put(keyBrightness(), br);
                jsonObjects.put(keySharpness(), sp);
                return  jsonObjects.toString();
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    //WiFi配置
    static public class lgWiFi {
        /**
         * Key names for the WiFi group, whose id comes from native.
         */
        static public int  getKId()            { return getWiFiCfgId(); }

        static public String keyMode()         { return lgPro.keyWiFiMode(); }
        static public String keyChannel()      { return lgPro.keyWiFiChannel(); }
        static public String keyStSsid()       { return lgPro.keyWiFiStSsid(); }
        static public String keyStPwd()        { return lgPro.keyWiFiStPwd(); }
        static public String keyApSsid()       { return lgPro.keyWiFiApSsid(); }
        static public String keyApPwd()        { return lgPro.keyWiFiApPwd(); }
        static public String keyPower()        { return lgPro.keyWiFiPower(); }

        /**
         * Uses the String overload, so the SSID is sent as a JSON string. A null SSID yields "{}"
         * because Android's JSONObject.put removes a key whose value is null.
         */
        static public String getSetApSsidCmd(String val) { return getSetCmd(keyApSsid(), val); }
    }

    //存储配置
    static public class lgSdCarCfg {
        /**
         * Key names for the storage group, with the group id from native.
         */
        static public int getKId()            { return getSdCarCfgId(); }

        static public String keyRecTime()     { return lgPro.keySdRecTime(); }
        static public String keyRecFmt()      { return lgPro.keySdRecFmt(); }
        static public String keyImgFmt()      { return lgPro.keySdImgFmt(); }
        static public String keyFCover()      { return lgPro.keySdFCover(); }
    }

    //硬件信息
    static public class lgHwInFo
    {
        public int    ChipType;     //芯片类型
        public int    FmtVer;       //固件版本
        public boolean bMirror;     //支持镜像
        public boolean bSdCar;      //有SD卡
        public boolean bMIC;        //有MIC
        public boolean bSPK;        //有喇叭
        public boolean bGyro;       //有陀螺仪
        public boolean bFollow;     //支持跟拍
        public boolean bEye;
        public int    PtlVer;       //协议版本
        public int    DefRltIdx = 0;   //默认分辨率索引
        public int[]  RltList;      //(H << 16) | W

        public int getStIndex(int Def){
            int index = DefRltIdx;
            if (RltList != null)
            {
                int diff = 1000000;
                for (int i = 0; i < RltList.length; i++) {
                    int W = RltList[i] & 0xFFFF;
                    int H = (RltList[i] >> 16) & 0xFFFF;
                    int tmp = Math.min(Math.abs(Def - W), Math.abs(Def - H));
                    if (tmp < diff) {
                        diff = tmp;
                        index = i;
                    }
                    LogUtil.log(TAG, "getStIndex: %2d %dx%d ", i, W, H);
                }
            }
            LogUtil.log(TAG, "getStIndex: 播放 %d", index);
            return index;
        }

        public String getFmtVer() { return String.format(Locale.ENGLISH, "v%d.%d.%d.%d", (FmtVer >> 24) & 0xFF, (FmtVer >> 16) & 0xFF, (FmtVer >> 8) & 0xFF, FmtVer & 0xFF); }

        @Override
        @NonNull
        public String toString() {
            StringBuilder sbRlt = new StringBuilder();
            if (RltList != null) {
                for (int i : RltList) {
                    sbRlt.append(((i) & 0xFFFF) + "x" + ((i >> 16) & 0xFFFF) + " ");
                }
            }
            return String.format(Locale.ENGLISH, "lgHwInFo: PtlVer:0x%x bSdCar:%d bMirror:%d bMIC:%d bSPK:%d bGyro:%d bFollow:%d bEye:%d ChipType:%d FmtVer:%d(%s) DefRltInx:%d(%d) RltList:%s",
                    PtlVer, bSdCar ? 1:0, bMirror ? 1:0, bMIC ? 1:0, bSPK ? 1:0, bGyro ? 1:0, bFollow ? 1 : 0, bEye ? 1 : 0, ChipType, FmtVer, getFmtVer(), DefRltIdx, RltList == null ? 0 : RltList.length, sbRlt);
        }
    }

    //串口配置
    static public class lgSerialPort {
        /**
         * Key names for the serial-port group. lgCfgCbk reads these four keys from serial-port
         * replies.
         */
        static public int getKId()        { return getSrlCfgId(); }

        static public String keyBaudrate() { return keySpBaudrate(); }
        static public String keyDataBit() { return keySpDataBit(); }
        static public String keyStop()    { return keySpStop(); }
        static public String keyParity()  { return keySpParity(); }
    }

    /**
     * Extended settings share one group id and use an envelope object: "cmd" holds eSupState or
     * eSetState, and "data" holds the key/value pairs being set.
     */
    static public class lgExtendCfg {
        static public String keyCmd = "cmd";
        static public String keyData = "data";
        static public String keyResult = "result";
        static public String keyRealtimeSet = "RealtimeSet";

        /**
         * Example: getSetCmdData("sdRltSet", "1920x1080") gives
         * {"cmd":131072,"data":{"sdRltSet":"1920x1080"}}. Returns null for an empty key or a build
         * failure. A null val leaves "data" as an empty object.
         */
        static public String getSetCmdData(String key, String val) {
            if (TextUtils.isEmpty(key))
                return null;
            try
            {
                JSONObject jsonObjects = new JSONObject();
                jsonObjects.put(key, val);
                JSONObject jsonCmd = new JSONObject();
                jsonCmd.put(keyCmd, lgExtendCfg.eSetState);
                jsonCmd.put(keyData, jsonObjects);
                return jsonCmd.toString();
            }
            catch (Exception e) {
                return null;
            }
        }

        /**
         * GetExtendCfg sends eSupState to request the supported values. getSetCmdData wraps
         * changes with eSetState.
         */
        static public int eSupState = 65536;       //0x10000
        static public int eSetState = 131072;      //0x20000

        static public int getKId()        { return getExtendCfgId(); }

        /**
         * Holds the supported-value lists and current selections of the extended group. parse
         * loads a full reply object. updata applies a single change.
         */
        static public class Mjx {
            static public final String vlYes  = "yes";
            static public final String vlNo   = "no";
            static public final String vlOvercast = "Overcast"; //阴天
            static public final String vlSunny = "Sunny";
            static public final String vlNomal = "Nomal";
            static public final String vlNostalgia = "Nostalgia";
            static public final String vlBlackWhite = "BlackWhite";
            static public final String vlHighcontrast = "Highcontrast";

            /**
             * isSdRlt4K, isSdRlt2p5K and the other resolution checks compare curSdRlt with
             * literals that equal these constants.
             */
            static public final String vlEnc4K  = "3840x2160";
            static public final String vlEnc2_5K= "2560x1440";
            static public final String vlEnc1080P60F = "1920x1080_60F";
            static public final String vlEnc1080P = "1920x1080";
            static public final String vlEnc720P = "1280x720";
            static public final String vlBD = "BD";
            static public final String vlHD = "HD";
            static public final String vlFluent = "Fluent";

            /**
             * parse reads "sdRltSup", "fpvSup" and "SpecialeffectsSup" as literals that equal
             * these constants. updata reads the …Set keys through the constants.
             */
            static public final String keySdRltSup = "sdRltSup";
            static public final String keyencSet = "encSet";
            static public final String keyfpvSet = "fpvSet";
            static public final String keyFpvSup = "fpvSup";
            static public final String keysdRltSet = "sdRltSet";
            static public final String keyEffectsSet = "SpecialeffectsSet";
            static public final String keyEffectsSup = "SpecialeffectsSup";

            /**
             * Example: getSetSdRltCmd(vlEnc720P) gives
             * {"cmd":131072,"data":{"sdRltSet":"1280x720"}}.
             */
            static public String getSetSdRltCmd(String val) {
                return getSetCmdData(keysdRltSet, val);
            }

            static public String getSetEffectsCmd(String val) {
                return getSetCmdData(keyEffectsSet, val);
            }

            /**
             * The lists are final and clean() empties them in place, so a caller that keeps a
             * reference to a list still sees the later contents.
             */
            public final List<String> sdRltSup = new ArrayList<>();
            public final List<String> encSup = new ArrayList<>();
            public final List<String> ContrlerSup = new ArrayList<>();
            public final List<String> ActuatorSup = new ArrayList<>();
            public final List<String> fpvSup = new ArrayList<>();
            public final List<String> SpecialeffectsSup = new ArrayList<>();

            public String curContrler = null;
            public String curActuator = null;
            public String curSdRlt = null;
            public String curEnc = null;
            public String curfpv = null;
            public String curSpecialeffects = null;

            /**
             * Calls clean() first, so a reply that leaves out a key ends with an empty list or a
             * null current value. Returns -1 for null and -2 when a present key holds the wrong
             * JSON type. On -2 the earlier state is already gone and the lists may be only partly
             * filled.
             */
            public int parse(JSONObject jsonUp) {
                if (jsonUp == null)
                    return -1;
                try {
                    clean();
                    JSONArray jsonSdRltSup = jsonUp.has("sdRltSup") ? jsonUp.getJSONArray("sdRltSup") : null;
                    JSONArray jsonEncSup = jsonUp.has("encSup") ? jsonUp.getJSONArray("encSup") : null;
                    JSONArray jsonContrlerSup = jsonUp.has("ContrlerSup") ? jsonUp.getJSONArray("ContrlerSup") : null;
                    JSONArray jsonActuatorSup = jsonUp.has("ActuatorSup") ? jsonUp.getJSONArray("ActuatorSup") : null;
                    JSONArray jsonfpvSup = jsonUp.has("fpvSup") ? jsonUp.getJSONArray("fpvSup") : null;
                    JSONArray jsonSpecialeffectsSup = jsonUp.has("SpecialeffectsSup") ? jsonUp.getJSONArray("SpecialeffectsSup") : null;

                    // Current selections are read before the lists are filled. If a later list
                    // element fails, these stay set while the remaining lists stay empty.
                    curContrler = jsonUp.has("curContrler") ? jsonUp.getString("curContrler") : null;
                    curActuator = jsonUp.has("curActuator") ? jsonUp.getString("curActuator") : null;
                    curSdRlt = jsonUp.has("curSdRlt") ? jsonUp.getString("curSdRlt") : null;
                    curEnc = jsonUp.has("curEnc") ? jsonUp.getString("curEnc") : null;
                    curfpv = jsonUp.has("curfpv") ? jsonUp.getString("curfpv") : null;
                    curSpecialeffects = jsonUp.has("curSpecialeffects") ? jsonUp.getString("curSpecialeffects") : null;
                    if (jsonSdRltSup != null)
                        for (int i = 0; i < jsonSdRltSup.length(); i++) {
                            sdRltSup.add(jsonSdRltSup.getString(i));
                        }
                    if (jsonEncSup != null)
                        for (int i = 0; i < jsonEncSup.length(); i++) {
                            encSup.add(jsonEncSup.getString(i));
                        }
                    if (jsonContrlerSup != null)
                        for (int i = 0; i < jsonContrlerSup.length(); i++) {
                            ContrlerSup.add(jsonContrlerSup.getString(i));
                        }
                    if (jsonActuatorSup != null)
                        for (int i = 0; i < jsonActuatorSup.length(); i++) {
                            ActuatorSup.add(jsonActuatorSup.getString(i));
                        }
                    if (jsonfpvSup != null)
                        for (int i = 0; i < jsonfpvSup.length(); i++) {
                            fpvSup.add(jsonfpvSup.getString(i));
                        }
                    if (jsonSpecialeffectsSup != null)
                        for (int i = 0; i < jsonSpecialeffectsSup.length(); i++) {
                            SpecialeffectsSup.add(jsonSpecialeffectsSup.getString(i));
                        }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return -2;
                }
                return 0;
            }

            /**
             * Only the first key found, in the order sdRltSet, encSet, fpvSet, SpecialeffectsSet,
             * is applied. For example, {"encSet":"HD","fpvSet":"x"} changes curEnc only. Invalid
             * text only prints the exception. curContrler, curActuator and the lists are never
             * changed here.
             */
            public void updata(String val) {
                if (TextUtils.isEmpty(val))
                    return;
                try {
                    JSONObject jsonUp = new JSONObject(val);
                    if (jsonUp.has(keysdRltSet)) {
                        curSdRlt = jsonUp.getString(keysdRltSet);
                    }
                    else if (jsonUp.has(keyencSet)) {
                        curEnc = jsonUp.getString(keyencSet);
                    } else if (jsonUp.has(keyfpvSet)) {
                        curfpv = jsonUp.getString(keyfpvSet);
                    } else if (jsonUp.has(keyEffectsSet)) {
                        curSpecialeffects = jsonUp.getString(keyEffectsSet);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            /**
             * Resets all six lists and all six current values. parse depends on this so each reply
             * replaces the previous one instead of adding to it.
             */
            public void clean() {
                sdRltSup.clear();
                encSup.clear();
                ContrlerSup.clear();
                ActuatorSup.clear();
                fpvSup.clear();
                SpecialeffectsSup.clear();
                curContrler = null;
                curActuator = null;
                curSdRlt = null;
                curEnc = null;
                curfpv = null;
                curSpecialeffects = null;
            }

            @Override
            public String toString() {
                StringBuilder sBuild = new StringBuilder();
                // Each list is written as its size in brackets followed by its items, each
                // followed by a comma. Null current values print as "null".
                sBuild.append("\nsdRltSup         :[").append(sdRltSup.size() + "] ");
                for (String value : sdRltSup) {
                    sBuild.append(value + ",");
                }
                sBuild.append("\nencSup           :[").append(encSup.size() + "] ");
                for (String value : encSup) {
                    sBuild.append(value + ",");
                }
                sBuild.append("\nContrlerSup      :[").append(ContrlerSup.size() + "] ");
                for (String value : ContrlerSup) {
                    sBuild.append(value + ",");
                }
                sBuild.append("\nActuatorSup      :[").append(ActuatorSup.size() + "] ");
                for (String value : ActuatorSup) {
                    sBuild.append(value + ",");
                }
                sBuild.append("\nfpvSup           :[").append(fpvSup.size() + "] ");
                for (String value : fpvSup) {
                    sBuild.append(value + ",");
                }
                sBuild.append("\nSpecialeffectsSup:[").append(SpecialeffectsSup.size() + "] ");
                for (String value : SpecialeffectsSup) {
                    sBuild.append(value + ",");
                }

                sBuild.append("\ncurContrler      :" + curContrler);
                sBuild.append("\ncurActuator      :" + curActuator);
                sBuild.append("\ncurSdRlt         :" + curSdRlt);
                sBuild.append("\ncurEnc           :" + curEnc);
                sBuild.append("\ncurfpv           :" + curfpv);
                sBuild.append("\ncurSpecialeffects:" + curSpecialeffects);
                sBuild.append("\n");
                return sBuild.toString();
            }

            /**
             * The isEmpty check keeps equals from being called on a null value. Only the exact
             * lowercase "yes" counts, so a missing key reads as false.
             */
            public boolean hasContrler() { return !TextUtils.isEmpty(curContrler) && curContrler.equals("yes"); }
            public boolean hasPtz() { return !TextUtils.isEmpty(curActuator) && curActuator.equals("yes"); }
            public boolean isSdRlt1080P() { return !TextUtils.isEmpty(curSdRlt) && curSdRlt.equals("1920x1080"); }
            public boolean isSdRlt720P() { return !TextUtils.isEmpty(curSdRlt) && curSdRlt.equals("1280x720"); }
            public boolean isSdRlt1080P60F() { return !TextUtils.isEmpty(curSdRlt) && curSdRlt.equals("1920x1080_60F"); }
            public boolean isSdRlt2p5K() { return !TextUtils.isEmpty(curSdRlt) && curSdRlt.equals("2560x1440"); }
            public boolean isSdRlt4K() { return !TextUtils.isEmpty(curSdRlt) && curSdRlt.equals("3840x2160"); }

            /**
             * Each effect check needs an exact, case-sensitive match with the value last set by
             * parse or updata.
             */
            public boolean isEfeOvercast() { return !TextUtils.isEmpty(curSpecialeffects) && curSpecialeffects.equals("Overcast"); }
            public boolean isEfeSunny() { return !TextUtils.isEmpty(curSpecialeffects) && curSpecialeffects.equals("Sunny"); }
            public boolean isEfeNomal() { return !TextUtils.isEmpty(curSpecialeffects) && curSpecialeffects.equals("Nomal"); }
            public boolean isEfeNostalgia() { return !TextUtils.isEmpty(curSpecialeffects) && curSpecialeffects.equals("Nostalgia"); }
            public boolean isEfeBlackWhite() { return !TextUtils.isEmpty(curSpecialeffects) && curSpecialeffects.equals("BlackWhite"); }
            public boolean isEfeHighcontrast() { return !TextUtils.isEmpty(curSpecialeffects) && curSpecialeffects.equals("Highcontrast"); }
        }
    }


    //码流控制
    static public class lgStrCtl {
        /**
         * Stream-control group: a native id and a single index key.
         */
        static public int getKId() { return getStrCtlId(); }

        static public String keyIndex() { return keyStIndex(); }
    }


    //********************************************************
    public static String GetEidInFo(int eid) {
        // Formats the code as eight hex digits followed by the native description. For example, -1
        // prints as "0xffffffff:" plus the text.
        return String.format(Locale.ENGLISH, "0x%08x:%s", eid, ntvGetEidInFo(eid));
    }
    public static int checkFileExists(String path) { return ntvCheckFileExists(path); }

    /**
     * Int overload: for example, ("k", 5) gives {"k":5}. Returns null when the key is null or
     * empty, so callers must handle null before SetCfg.
     */
    public static String getSetCmd(String key, int val) {
        if (TextUtils.isEmpty(key))
            return null;
        try
        {
            JSONObject jsonObjects = new JSONObject();
            jsonObjects.put(key, val);
            return jsonObjects.toString();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * String overload. A null val is dropped by JSONObject.put, so ("k", null) gives "{}" rather
     * than null.
     */
    public static String getSetCmd(String key, String val) {
        if (TextUtils.isEmpty(key))
            return null;
        try
        {
            JSONObject jsonObjects = new JSONObject();
            jsonObjects.put(key, val);
            return jsonObjects.toString();
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * Group ids used as the cfId of SetCfg and GetCfg and matched against kTag in lgCfgCbk. Each
     * call asks native again; nothing is cached.
     */
    static public int getExtendCfgId()    { return ntvExtendCfgId(); }
    static public int getSdCarCfgId()     { return ntvSdCarCfgId(); }
    static public int getSrlCfgId()       { return ntvSrlCfgId(); }
    static public int getStCfgId()        { return ntvStCfgId(); }
    static public int getStrCtlId()       { return ntvStrCtlId(); }
    static public int getWiFiCfgId()      { return ntvWiFiCfgId(); }

    /**
     * Key names defined by the native library and fetched on every call.
     */
    static public String keySdFCover()    { return ntvkeySdFCover(); }
    static public String keySdImgFmt()    { return ntvkeySdImgFmt(); }
    static public String keySdRecFmt()    { return ntvkeySdRecFmt(); }
    static public String keySdRecTime()   { return ntvkeySdRecTime(); }
    static public String keySpBaudrate()  { return ntvkeySpBaudrate(); }
    static public String keySpDataBit()   { return ntvkeySpDataBit(); }
    static public String keySpParity()    { return ntvkeySpParity(); }
    static public String keySpStop()      { return ntvkeySpStop(); }
    static public String keyStBrightness(){ return ntvkeyStBrightness(); }
    static public String keyStContrasts() { return ntvkeyStContrasts(); }
    static public String keyStCurRltIdx() { return ntvkeyStCurRltIdx(); }
    static public String keyStIndex()     { return ntvkeyStIndex(); }
    static public String keyStMajorBps()  { return ntvkeyStMajorBps(); }
    static public String keyStMajorFps()  { return ntvkeyStMajorFps(); }
    static public String keyStMajorGop()  { return ntvkeyStMajorGop(); }
    static public String keyStMinorBps()  { return ntvkeyStMinorBps(); }
    static public String keyStMinorFps()  { return ntvkeyStMinorFps(); }
    static public String keyStMinorGop()  { return ntvkeyStMinorGop(); }
    static public String keyStMirror()    { return ntvkeyStMirror(); }
    static public String keyStSaturation(){ return ntvkeyStSaturation(); }
    static public String keyStSharpness() { return ntvkeyStSharpness(); }
    static public String keyWiFiApPwd()   { return ntvkeyWiFiApPwd(); }
    static public String keyWiFiApSsid()  { return ntvkeyWiFiApSsid(); }
    static public String keyWiFiChannel() { return ntvkeyWiFiChannel(); }
    static public String keyWiFiMode()    { return ntvkeyWiFiMode(); }
    static public String keyWiFiPower()   { return ntvkeyWiFiPower(); }
    static public String keyWiFiStPwd()   { return ntvkeyWiFiStPwd(); }
    static public String keyWiFiStSsid()  { return ntvkeyWiFiStSsid(); }


//********************************************************
    public lgDevInFo mDevInFo = null;
    /**
     * Stays null until the first hardware-info callback. getStDefIndex, getStIndex and
     * sdCarIsOnline all handle that case.
     */
    public lgHwInFo mHwInFo = null;
    /**
     * Filled by lgFileListCbk while it holds this list's monitor. Readers on other threads should
     * lock the same object.
     */
    public final List<lgFileItem> mFileList = new ArrayList<>();
    /**
     * Replaced on every frame callback before the event is posted, so it may already be newer than
     * the frame being handled in onStreamCbk.
     */
    public lgFrameInFo lastFrame = null;
    public final lgStrSet mStreamCfig = new lgStrSet();
//********************************************************
    private final MyHandler mHandler = new MyHandler(this);

//********************************************************


    public int getStDefIndex() {
        if (mHwInFo != null)
            return mHwInFo.DefRltIdx;
        return 0;
    }
    /**
     * Returns 0 without hardware info; otherwise the index chosen by lgHwInFo.getStIndex.
     */
    public int getStIndex(int Def) {
        if (mHwInFo != null)
            return mHwInFo.getStIndex(Def);
        return 0;
    }

    /**
     * True only when three things hold: the native connection state is eCntSteCekEd, the hardware
     * reports an SD slot, and the last device info says a card is inserted. The state is read from
     * native on every call.
     */
    public boolean sdCarIsOnline() {
        return (CntState() == eCntSteCekEd) && (mHwInFo != null && mHwInFo.bSdCar) && (mDevInFo != null && mDevInFo.IsOnline);
    }

    /**
     * Three-way result: -1 when the card is not online, 1 when device info marks it full, and 0
     * otherwise.
     */
    public int sdCarIsFull() { return sdCarIsOnline() ? ((mDevInFo != null && mDevInFo.IsFull) ? 1 : 0 ) : -1; }


    /**
     * Receives every event on the Handler's thread. pro is the instance that raised the event, so
     * one implementation can serve several instances.
     */
    public interface Callback
    {
        void onCntStateCbk(lgPro pro, int state);
        void onStreamCbk(lgPro pro, lgFrameInFo StFrame);
        void onCfgCbk(lgPro pro, int ret, int kTag, String jSon);
        void onDevInFoCbk(lgPro pro, lgDevInFo DevIn);
        void onFileListCbk(lgPro pro, int ret, int type, lgFileItem[] items);
        void onDlStateCbk(lgPro pro, int ret, lgDlState dlState);
        void onHwInFoCbk(lgPro pro, lgHwInFo hwInFo);
        void onSrlDataCbk(lgPro pro, byte[] data);
        void onCaptureCbk(lgPro pro, int ret, String path);
    }

    /**
     * The string is passed to native creation unchanged. The returned handle must exist before any
     * other instance call.
     */
    public lgPro(String val) {
        lgCntx = ntvCreate(val);
    }

    /**
     * Builds a small JSON object, serialises it and reads each field back, discarding the values.
     * No field of this instance changes. The absent "xdn" key is skipped by its has() check.
     */
    public void C2JavaByMap() {
        JSONObject jsonObjects = new JSONObject();
        try {
            jsonObjects.put("xxh", "xxh1");
            jsonObjects.put("xxg", 123);
            jsonObjects.put("xxs", 12.2);
            jsonObjects.put("xxn", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String json = jsonObjects.toString();
        try {
            JSONObject jsonParse = new JSONObject(json);
            if (jsonParse.has("xxh")) {
                jsonParse.getString("xxh");
            }
            if (jsonParse.has("xxg")) {
                jsonParse.getInt("xxg");
            }
            if (jsonParse.has("xxs")) {
                jsonParse.getDouble("xxs");
            }
            if (jsonParse.has("xxn")) {
                jsonParse.getString("xxn");
            }
            if (jsonParse.has("xdn")) {
                jsonParse.getString("xdn");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

//***********************************************************************
    public int RecStart(boolean isSt, String path) { return ntvRecStart(lgCntx, isSt, path); }
    public int RecStop() { return ntvRecStop(lgCntx); }
    public int RecMode() { return ntvRecModel(lgCntx); }
    public int RecState() { return ntvRecState(lgCntx); }
    public long RecTimes() { return ntvRecTimes(lgCntx); }
    public int CntState() { return ntvCntState(lgCntx); }
    //断开连接
    public int DisConnect() { return ntvDisConnect(lgCntx); }
    //重新连接
    public int ReConnect() { return ntvReConnect(lgCntx); }
    /**
     * Zeroing the handle after the native release means later wrapper calls pass 0 instead of the
     * handle of a released context.
     */
    public int Destroy() {
        int ret = ntvDestroy(lgCntx);
        lgCntx = 0;
        return ret;
    }

    public int PlayState() { return ntvPlayState(lgCntx); }
    public int VideoPlayFps() { return ntvVideoPlayFps(lgCntx); }
    //重启
    public int DevReboot() { return ntvDevReboot(lgCntx); }
    //恢复出厂
    public int DevReset() { return ntvDevReset(lgCntx); }
    //关机
    public int DevShutdown() { return ntvDevShutdown(lgCntx); }
    public int DevUid() { return ntvDevUid(lgCntx); }
    //设置设备控制权
    public int DevCtlRoot(boolean isRoot) { return ntvDevCtlRoot(lgCntx, isRoot); }
    //查看设备控制权
    public int DevCtrlSt() { return ntvDevCtrlSt(lgCntx); }
    //查看APP控制权
    public int AppCtrlSt() { return ntvAppCtrlSt(lgCntx); }
    //关键帧强制帧数
    public int ForceIDRCount() { return ntvForceIDRCount(lgCntx); }
    //连接
    public int Connect(int device) { return ntvConnectInt(lgCntx, device); }
    public int Connect(String url) { return ntvConnectStr(lgCntx, url); }
    public int Connect(String url, char stType) { return ntvConnectStr1(lgCntx, url, stType); }
    //查看数据接收帧率
    public int VideoRecvFps() { return ntvVideoRecvFps(lgCntx); }
    //坏帧数
    public int BadFrameCount() { return ntvBadFrameCount(lgCntx); }
    public int setACpt(boolean vlByte) { return ntvSetACpt(lgCntx, vlByte); }
    public int setCptEmpty(boolean vlByte) { return ntvSetCptEmpty(lgCntx, vlByte); }

    /**
     * index reaches the native parameter named pngQuality.
     */
    public int Capture(int index, int fixRatio, String path) { return ntvCapture(lgCntx, index, fixRatio, path); }
    public int SdCapture(int index) { return ntvSdCapture(lgCntx, index); }
    public int StPlay(int astType) { return ntvStPlay(lgCntx, astType); }
    public int StRecvFps() { return ntvStRecvFps(lgCntx); }
    public int StStop() { return ntvStStop(lgCntx); }
    public int StState() { return ntvStState(lgCntx); }
    /**
     * dirs selects which listing to request. Entries come back through lgFileListCbk, not as this
     * return value.
     */
    public int GetSdDir(int dirs) { return ntvGetSdDir(lgCntx, dirs); }
    public int SdFormat() { return ntvSdFormat(lgCntx); }
    public int SdFileDel(int dirs, String name) { return ntvSdFileDel(lgCntx, dirs, name); }
    public int SdRecode(boolean isVideo) { return ntvSdRecode(lgCntx, isVideo); }
    public int SdVodStart(String path) { return ntvSdVodStart(lgCntx, path); }
    public int SdVodPause(boolean isP) { return ntvSdVodPause(lgCntx, isP); }
    public int SdVodStop() { return ntvSdVodStop(lgCntx); }
    public int SdVodSeek(long secs) { return ntvSdVodSeek(lgCntx, secs); }
    /**
     * Progress is reported through lgDlStateCbk. SdDlStop ends the transfer.
     */
    public int SdDlStart(int sid, String path, String uidInfo) { return ntvSdDlStart(lgCntx, sid, path, uidInfo); }
    public int SdDlStop() { return ntvSdDlStop(lgCntx); }
    /**
     * cfId is one of the getKId values and jSon is usually built by the get…Cmd helpers. Reply
     * tags are matched against the same ids in lgCfgCbk.
     */
    public int SetCfg(int cfId, String jSon) { return ntvSetCfg(lgCntx, cfId, jSon); }
    public int SetMid(int flr) { return ntvSetMid(lgCntx, flr); }
    public int UidsInit(int[] uids) { return ntvUidsInit(lgCntx, uids); }

    public int GetCfg(int cfId) { return ntvGetCfg(lgCntx, cfId); }

    // 查询扩展配置支持状态，参数未使用
    public int GetExtendCfg(int cfId) {
        try
        {
            JSONObject jsonObjects = new JSONObject();
            jsonObjects.put(lgExtendCfg.keyCmd, lgExtendCfg.eSupState);
            return SetCfg(lgExtendCfg.getKId(), jsonObjects.toString());
        }
        catch (Exception e) {
            return -1;
        }
    }

    /**
     * Config replies land here. A successful, non-empty stream-settings reply is parsed into
     * mStreamCfig before the event is posted, so onCfgCbk already sees the updated fields.
     */
    private void lgCfgCbk(int ret, int kTag, String jSon) {
        String eidInFo = (ret == 0) ? "0" : String.format(Locale.ENGLISH, "0x%08x : %s", ret, ntvGetEidInFo(ret));
        String strLog = String.format(Locale.ENGLISH, "lgCfgCbk: State:%s Kid:0x%08x jSon:%s", eidInFo, kTag, jSon == null ? "null" : jSon);
        if (ret == 0 && !TextUtils.isEmpty(jSon)) {
            if (kTag == lgStrSet.getKId())
                mStreamCfig.parse(jSon);
        }

        // A reply with null JSON is never posted, even when ret carries an error code, so onCfgCbk
        // never receives a null string.
        if (jSon == null)
            return;

        try {
            // For serial-port replies the four settings are read with getInt. A non-integer value
            // only prints the exception, and the event is still posted below.
            if (kTag == lgSerialPort.getKId()) {
                JSONObject jsonObjects = new JSONObject(jSon);
                if (jsonObjects.has(lgSerialPort.keyBaudrate())) {
                    String key = lgSerialPort.keyBaudrate();
                    int val = jsonObjects.getInt(key);
                }
                if (jsonObjects.has(lgSerialPort.keyDataBit())) {
                    String key = lgSerialPort.keyDataBit();
                    int val = jsonObjects.getInt(key);
                }
                if (jsonObjects.has(lgSerialPort.keyStop())) {
                    String key = lgSerialPort.keyStop();
                    int val = jsonObjects.getInt(key);
                }
                if (jsonObjects.has(lgSerialPort.keyParity())) {
                    String key = lgSerialPort.keyParity();
                    int val = jsonObjects.getInt(key);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        mHandler.lxSendMessage(MyHandler.elgCfg, ret, kTag, jSon, null);
    }

    //C回调 连接状态
    private void lgCntStateCbk(int state) {
        // Clears the EIS flag whenever the UID check passes, so it reflects only replies received
        // after this check.
        if (state == eCntSteCekEd) {
            mStreamCfig.hasStEis = false;
        }

        mHandler.lxSendMessage(MyHandler.elgCntState, state, 0, null, null);
    }
    //C回调 设备信息
    private void lgDevInFoCbk(lgDevInFo DevIn) {
        // A null object is ignored. Otherwise mDevInFo is replaced on the calling thread before
        // the message is queued, so the field may be newer than the object a callback is handling.
        if (DevIn == null)
            return;
        mDevInFo = DevIn;
        mHandler.lxSendMessage(MyHandler.elgDevInFo, 0, 0, DevIn, null);
    }
    //C回调 文件列表
    private void lgFileListCbk(int state, int type, lgFileItem[] items) {
        String strLog = String.format(Locale.ENGLISH, "lgFileListCbk: State:0x%x %s  Pkgt:%d  FileList:%d", state, GetEidInFo(state),  type, items == null ? 0 : items.length);
        // A null array stops everything, including the event, so failures without items never
        // reach onFileListCbk.
        if (items == null)
            return;

        // The list is only changed on state 0. Types 0 and 3 clear it first; other types append.
        // For example, type 0 with 10 items followed by type 1 with 5 items leaves 15 entries.
        if (state == 0) {
            synchronized (mFileList) {
                if (type == 0 || type == 3)
                    mFileList.clear();
                // Items are copied into a new ArrayList before addAll, and the original array is
                // still the one passed to the callback.
                mFileList.addAll(new ArrayList<>(Arrays.asList(items)));
            }
        }
        mHandler.lxSendMessage(MyHandler.elgFileList, state, type, items, null);
    }
    //C回调 下载文件状态
    private void lgDlStateCbk(int state, lgDlState dlState) {
        String eidInFo = (state == 0) ? "0" : String.format(Locale.ENGLISH, "0x%08x", state);
        long tim = System.currentTimeMillis();
        // Records the time of this callback in times before posting the state unchanged.
        if (times == 0) {
            times = tim;
        }
        times = tim;
        mHandler.lxSendMessage(MyHandler.elgDlState, state, 0, dlState, null);
    }

    //C回调 视频帧
    private void lgStreamCbk(lgFrameInFo StFrame) {
        // A null frame is dropped. Otherwise lastFrame and the posted message point to the same
        // object.
        if (StFrame == null)
            return;
        lastFrame = StFrame;

        mHandler.lxSendMessage(MyHandler.elgStream, 0, 0, StFrame, null);
    }

    //C回调 硬件配置
    private void lgHwInFoCbk(lgHwInFo hwInfo) {
        // A null object is ignored. Otherwise mHwInFo is cached, which enables resolution lookup
        // and the SD check.
        if (hwInfo == null)
            return;
        mHwInFo = hwInfo;
        mHandler.lxSendMessage(MyHandler.elgHwInFo, 0, 0, hwInfo, null);
    }

    //C回调 串口数据
    private void lgSrlDataCbk(byte[] data)
    {
        // Null serial data is dropped. The same array reference is posted, not a copy.
        if (data == null)
            return;
        mHandler.lxSendMessage(MyHandler.elgSrlData, 0, 0, data, null);
    }

    //C回调 抓拍路径
    private void lgCaptureCbk(int ret, String path)
    {
        // Posted even when path is null, so onCaptureCbk must handle a null path.
        mHandler.lxSendMessage(MyHandler.elgCapture, ret, 0, path, null);
    }

    /**
     * A static nested class that holds lgPro only weakly, so queued messages do not keep the
     * instance reachable. Messages that arrive after it is collected are discarded.
     */
    public static class MyHandler extends Handler{

        private WeakReference<lgPro> mPro = null;
        /**
         * Message codes 10 to 18, one for each Callback method.
         */
        private static final int elgCntState = 10;
        private static final int elgStream = 11;
        private static final int elgCfg = 12;
        private static final int elgDevInFo = 13;
        private static final int elgFileList = 14;
        private static final int elgDlState = 15;
        private static final int elgHwInFo = 16;
        private static final int elgSrlData = 17;
        private static final int elgCapture = 18;
        private static final String BundleBufKey = "lxBuf[]";

        /**
         * Private, so the only instance is the one lgPro creates for itself.
         */
        private MyHandler(lgPro pro){
            mPro = new WeakReference<>(pro);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Drops the message if the owning instance has been collected. Each case then checks
            // Interface again at delivery time.
            lgPro pro = mPro.get();
            if (pro == null || msg == null)
                return;
            Bundle bundle = msg.getData();
            byte[] bufArr = null;
            if (bundle != null) {
                bufArr = bundle.getByteArray(BundleBufKey);
            }
            // arg1 carries the state or result code, arg2 carries the config tag or the list type,
            // and obj carries the payload. Unknown codes are ignored.
            switch (msg.what) {
                case elgCntState: {
                    if (pro.Interface != null)
                        pro.Interface.onCntStateCbk(pro, msg.arg1);
                }
                break;
                case elgStream: {
                    if (pro.Interface != null)
                        pro.Interface.onStreamCbk(pro, (lgFrameInFo) msg.obj);
                }
                break;
                case elgCfg: {
                    if (pro.Interface != null)
                        pro.Interface.onCfgCbk(pro, msg.arg1, msg.arg2, (String) msg.obj);
                }
                break;
                case elgDevInFo: {
                    if (pro.Interface != null)
                        pro.Interface.onDevInFoCbk(pro, (lgDevInFo) msg.obj);
                }
                break;
                case elgFileList: {
                    if (pro.Interface != null)
                        pro.Interface.onFileListCbk(pro, msg.arg1, msg.arg2, (lgFileItem[]) msg.obj);
                }
                break;
                case elgDlState: {
                    if (pro.Interface != null)
                        pro.Interface.onDlStateCbk(pro, msg.arg1, (lgDlState) msg.obj);
                }
                break;
                case elgHwInFo: {
                    if (pro.Interface != null)
                        pro.Interface.onHwInFoCbk(pro, (lgHwInFo) msg.obj);
                }
                break;
                case elgSrlData: {
                    if (pro.Interface != null)
                        pro.Interface.onSrlDataCbk(pro, (byte[]) msg.obj);
                }
                break;
                case elgCapture: {
                    if (pro.Interface != null)
                        pro.Interface.onCaptureCbk(pro, msg.arg1, (String) msg.obj);
                }
                break;
            }
        }

        /**
         * Callable from any thread, since sendMessage only queues on the handler's Looper. obj is
         * passed by reference, so the receiver sees any later change to that object.
         */
        public void lxSendMessage(int msgWhat, int msgArg1, int msgArg2, Object obj, byte[] lxBuf) {
            Message msg = new Message();
            msg.what = msgWhat;
            msg.arg1 = msgArg1;
            msg.arg2 = msgArg2;
            msg.obj = obj;
            if (lxBuf != null && lxBuf.length > 0) {
                Bundle bundle = new Bundle();
                bundle.putByteArray(BundleBufKey, lxBuf);
                msg.setData(bundle);
            }
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            sendMessage(msg);
        }
    }


    //数据转发
    public int DataForward(byte[] data, int len) { return ntvDataForward(lgCntx, data, len); }
    //固件升级数据
    public int UpDataFw(byte[] data, int len, int revType) { return ntvUpDataFw(lgCntx, data, len, revType); }
    /**
     * Passes all five arguments to native recording unchanged.
     */
    public int SlRecStart(int isVedio, int type, boolean isE, String path, int waitFrCnt) {
        return ntvSlRecStart(lgCntx, isVedio, type, isE, path, waitFrCnt);
    }

    /**
     * data, outs and len go straight to native.
     */
    public int RecH264(byte[] data, long outs, int len) { return ntvRecH264(lgCntx, data, outs, len); }

    public int RecSpsPps(byte[] sps, byte[] pps) { return ntvRecSpsPps(lgCntx, sps, pps); }
    public int VStListCount() { return ntvVStListCount(lgCntx); }
    public int AStListCount() { return ntvAStListCount(lgCntx); }

    /**
     * Error-code getters. Compare wrapper results with these values instead of literal numbers;
     * GetEidInFo gives the matching text. Only 0 is treated as success in the Java callbacks.
     */
    public static native int eidSuccess();
    public static native int eidFail();
    public static native int eidInvalidParameter();
    public static native int eidNullPointer();
    public static native int eidNotInit();
    public static native int eidNotPicCapture();
    public static native int eidRepeatFrame();
    public static native int eidLoseFrame();
    public static native int eidDisconnect();
    public static native int eidCreateSocketFail();
    public static native int eidConnectIng();
    public static native int eidSocketCntFail();
    public static native int eidSocketCntTimeOut();
    public static native int eidNetworkUnreachable();
    public static native int eidMallocFail();
    public static native int eidNewStringUTFFail();
    public static native int eidNotInitAudioTrack();
    public static native int eidBreakenBkg();
    public static native int eidNotCreateAudioPly();
    public static native int eidRecNuSupVFormat();
    public static native int eidNotFindDecoder();
    public static native int eidRecCreateFail();
    public static native int eidReadFileFail();
    public static native int eidDevUidErr();
    public static native int eidNewAVFarmeFail();
    public static native int eidNewThreadFail();
    public static native int eidOpenEnodecFail();
    public static native int eidDlFileIdUnEqual();
    public static native int eidUidCheckError();
    public static native int eidDisorderFrame();
    public static native int eidFilterFrame();
    public static native int eidNewDirPathFail();
    public static native int eidUnknownCntState();
    public static native int eidBindSocketFail();
    public static native int eidCmdParseEmpty();
    public static native int eidCmdSendFail();
    public static native int eidCJsonDataNull();
    public static native int eidJniGetJClsFail();
    public static native int eidJniAllocObjFail();
    public static native int eidUnDefinition();
    public static native int eidStReceiveWait();
    public static native int eidJniNewArrayFail();
    public static native int eidJniGetStrNull();
    public static native int eidUnknownSckType();
    public static native int eidPicCaptureBusy();
    public static native int eidUnknownDecodeType();
    public static native int eidWaitPicCapture();
    public static native int eidDataError();
    public static native int eidUnknownStFormat();
    public static native int eidRecNotStart();
    public static native int eidUnknownMarks();
    public static native int eidStopDownload();
    public static native int eidUnknownAStFormat();
    public static native int eidDataSizeError();
    public static native int eidUnknownAVDType();
    public static native int eidUnknownCmdId();
    public static native int eidNewThuFileFail();
    public static native int eidCheckEnError();
    public static native int eidUnSupportlogCmdId();
    public static native int eidFFmpegError();
    public static native int eidDcRelUnEqtRvRel();
    public static native int eidCheckDcError();
    public static native int eidRepeatExecution();
    public static native int eidDlFileTimeOut();
    public static native int eidUidUnCheck();
    public static native int eidUidChecking();
    public static native int eidDownloadFree();
    public static native int eidDownloadBusy();
    public static native int eidUdDisPlay();
    /**
     * Millisecond clock supplied by the native library.
     */
    public static native long SystemTimeMs();

    /**
     * Returns the handle stored in lgCntx. Every instance native method below except ntvVersion
     * and ntvBuildDate takes that handle as vLong.
     */
    private native long ntvCreate(String vString);
    private native int ntvCapture(long vLong, int pngQuality, int fixRatio, String path);
    private native int ntvGetCfg(long vLong, int kTag);
    private native int ntvSetCfg(long vLong, int kTag, String jSon);

    private native int ntvCntState(long vLong);
    private native int ntvPlayState(long vLong);
    private native int ntvRecState(long vLong);
    private native long ntvRecTimes(long vLong);

    private native int ntvRecStart(long vLong, boolean isSt, String path);
    private native int ntvRecStop(long vLong);
    private native int ntvRecModel(long vLong);

    private native int ntvConnectInt(long vLong, int device);
    private native int ntvConnectStr(long vLong, String url);
    private native int ntvConnectStr1(long vLong, String url, char stType);
    private native int ntvDestroy(long vLong);
    private native int ntvDisConnect(long vLong);
    private native int ntvReConnect(long vLong);
    private native int ntvDataForward(long vLong, byte[] data, int len);
    private native int ntvUpDataFw(long vLong, byte[] data, int len, int revType);
    private native int ntvSdCapture(long vLong, int index);
    private native int ntvDevReboot(long vLong);
    private native int ntvDevReset(long vLong);
    private native int ntvDevShutdown(long vLong);
    private native int ntvDevUid(long vLong);
    private native int ntvDevCtlRoot(long vLong, boolean isRoot);
    private native int ntvDevCtrlSt(long vLong);
    private native int ntvAppCtrlSt(long vLong);
    private native int ntvForceIDRCount(long vLong);
    private native int ntvSetACpt(long vLong, boolean vlByte);
    private native int ntvSetCptEmpty(long vLong, boolean vlByte);
    /**
     * Instance natives that take no context handle, so they need only the loaded library, not a
     * live context.
     */
    public native String ntvVersion();
    public native String ntvBuildDate();

    private native int ntvStPlay(long vLong, int astType);
    private native int ntvStRecvFps(long vLong);
    private native int ntvStState(long vLong);
    private native int ntvStStop(long vLong);
    private native int ntvSdRecode(long vLong, boolean isVideo);
    private native int ntvSdFormat(long vLong);
    private native int ntvSdFileDel(long vLong, int dirs, String path);
    private native int ntvSlRecStart(long vLong, int isVedio, int type, boolean isE, String path, int waitFrCnt);
    private native int ntvGetSdDir(long vLong, int dirs);

    private native int ntvVideoPlayFps(long vLong);
    private native int ntvVideoRecvFps(long vLong);
    private native int ntvBadFrameCount(long vLong);

    private native int ntvRecH264(long vLong, byte[] data, long outs, int len);
    private native int ntvSdVodStart(long vLong, String path);
    private native int ntvSdVodPause(long vLong, boolean isP);
    private native int ntvSdVodStop(long vLong);
    private native int ntvSdVodSeek(long vLong, long secs);
    private native int ntvSdDlStart(long vLong, int sid, String path, String uidInfo);
    private native int ntvSdDlStop(long vLong);

    private native int ntvRecSpsPps(long vLong, byte[] sps, byte[] pps);
    private native int ntvVStListCount(long vLong);
    private native int ntvAStListCount(long vLong);


    private native int ntvUidsInit(long vLong, int[] uids);
    private native int ntvSetMid(long vLong, int flr);

    /**
     * Static natives behind the group ids and key names. Because they belong to lgPro, calling any
     * of them first runs the static initializer that loads both libraries.
     */
    private static native int ntvStrCtlId();
    private static native String ntvkeyStIndex();

    private static native int ntvSrlCfgId();
    private static native String ntvkeySpBaudrate();
    private static native String ntvkeySpDataBit();
    private static native String ntvkeySpStop();
    private static native String ntvkeySpParity();

    private static native int ntvStCfgId();
    private static native String ntvkeyStSharpness();
    private static native String ntvkeyStContrasts();
    private static native String ntvkeyStSaturation();
    private static native String ntvkeyStBrightness();
    private static native String ntvkeyStMirror();
    private static native String ntvkeyStMajorBps();
    private static native String ntvkeyStMinorBps();
    private static native String ntvkeyStMajorGop();
    private static native String ntvkeyStMinorGop();
    private static native String ntvkeyStMajorFps();
    private static native String ntvkeyStMinorFps();
    private static native String ntvkeyStCurRltIdx();

    private static native int ntvWiFiCfgId();
    private static native String ntvkeyWiFiMode();
    private static native String ntvkeyWiFiChannel();
    private static native String ntvkeyWiFiStSsid();
    private static native String ntvkeyWiFiStPwd();
    private static native String ntvkeyWiFiApSsid();
    private static native String ntvkeyWiFiApPwd();
    private static native String ntvkeyWiFiPower();


    private static native int ntvSdCarCfgId();
    private static native String ntvkeySdRecTime();
    private static native String ntvkeySdRecFmt();
    private static native String ntvkeySdImgFmt();
    private static native String ntvkeySdFCover();


    /**
     * Supplies the text that GetEidInFo and lgCfgCbk print after the hex code.
     */
    private static native String ntvGetEidInFo(int eid);
    private static native int ntvCheckFileExists(String path);

    private static native int ntvExtendCfgId();

}
