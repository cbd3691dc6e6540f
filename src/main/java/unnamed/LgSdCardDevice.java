/*
 * Adapts one native device object to the BaseCamera interface as a single shared instance, and
 * receives that object's callbacks. Outgoing calls such as connect, stream, SD capture and record,
 * and config sets are passed on to the device. Its callbacks update the shared flags, sdCardInfo,
 * the one SD volume's file list and the frame queue, then notify the DeviceListener. init must run
 * before start, because init routes the device's callbacks here and creates the SD volume. start
 * launches a PollThread. While connected, that thread re-sends each config request whose pending
 * flag is still set, starts SD list and download work, and hands queued frames to the main thread.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.ixviVan.lgPro;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Connection state 5 is the only value treated as open. On each transition to 5 the pending flags
 * are set again, so every reconnection repeats the config exchange. Those flags are cleared only
 * by the matching onCfgCbk reply.
 */
public class LgSdCardDevice extends BaseCamera implements lgPro.Callback {
    public static final String TAG = "lxLgcSdk";
    /**
     * Title of the only volume that init creates; onFileListCbk finds the volume by comparing
     * against this title.
     */
    public static final String SD_CARD_NAME = "SD Card";
    /**
     * Created when the class loads and returned by getInstance, so all callers share one device
     * handle and one worker.
     */
    public static final LgSdCardDevice INSTANCE = new LgSdCardDevice();


    /**
     * Local folder passed to addFile for each listed SD item. It is set by init and stays null
     * before init runs.
     */
    public String sdPath = null;
    /**
     * Handle that every device command goes through. init points its Interface at this object, so
     * the lgPro.Callback methods below are invoked on it.
     */
    public lgPro device = new lgPro("lgPro");
    /**
     * The current worker, or null while polling is stopped; each start replaces it with a new
     * thread.
     */
    public PollThread pollThread = null;
    /**
     * Receives onDlStateCbk progress. PollThread sets it to the media item whose download it has
     * just started, so only the most recently started download is reported.
     */
    public SdkManager.StatListener downloadListener = null;
    public DeviceListener listener = null;
    public Context appContext = null;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * creates the singleton. onFrame calls are posted through it.
     */
    public Handler mainHandler = new Handler();
    /**
     * Time of the last successful effect or mirror set. onStreamCbk drops frames for 500 ms after
     * it, and 0 means no hold is active.
     */
    public long lastSetTime = 0;
    /**
     * Pending request flags, set on connection state 5 and cleared by the matching config reply.
     * They are volatile because PollThread reads them while device callbacks write them.
     */
    public volatile boolean streamCfgPending = false;
    public volatile boolean cfgPending = false;
    public volatile boolean sdCfgPending = false;
    public volatile boolean realtimeSetPending = false;

    /**
     * Makes onCfgCbk send the device's reported SD resolution back to it once per connection;
     * onCntStateCbk re-arms it.
     */
    public boolean sdRltSyncPending = true;
    public boolean needsStateSync = true;
    public boolean needsCfgSync = true;

    /**
     * Parsed extended configuration, filled from config replies. hasController and hasPtz answer
     * from whatever reply was received last.
     */
    public final lgPro.lgExtendCfg.Mjx extendCfg = new lgPro.lgExtendCfg.Mjx();
    /**
     * Maps each file name in the current listing series to its FType. onFileListCbk uses the keys
     * to drop items the device no longer reports.
     */
    public final Map<String, Integer> fileSizeMap = new HashMap<>();

    /**
     * Static accessors let the inner PollThread reach this instance's state through an explicit
     * argument.
     */
    public static boolean isCfgPending(LgSdCardDevice camera) {
        return camera.cfgPending;
    }

    public static boolean isSdCfgPending(LgSdCardDevice camera) {
        return camera.sdCfgPending;
    }

    public static boolean isStreamCfgPending(LgSdCardDevice camera) {
        return camera.streamCfgPending;
    }

    public static boolean isRealtimeSetPending(LgSdCardDevice camera) {
        return camera.realtimeSetPending;
    }

    public static Context getAppContext(LgSdCardDevice camera) {
        return camera.appContext;
    }

    public static Handler getMainHandler(LgSdCardDevice camera) {
        return camera.mainHandler;
    }

    public static lgPro getDevice(LgSdCardDevice camera) {
        return camera.device;
    }

    /**
     * Used by PollThread to route download progress to the item it has just started.
     */
    public static void setDownloadListener(LgSdCardDevice camera, SdkManager.StatListener listener) {
        camera.downloadListener = listener;
    }

    /**
     * stopPolling runs first and leaves pollThread null, so the null check always passes and a
     * fresh thread is started. This object therefore holds one worker at a time.
     */
    private void startPolling() {
        stopPolling();
        if (pollThread == null) {
            pollThread = new PollThread();
            pollThread.start();
        }
    }

    /**
     * Clearing running ends the loop at its next check, and the interrupt makes a pending sleep
     * throw so the loop breaks at once. The thread is not joined, so it may finish its current
     * pass after this returns.
     */
    private void stopPolling() {
        if (pollThread != null) {
            pollThread.running = false;
            pollThread.interrupt();
            pollThread = null;
        }
    }

    /**
     * Runs under the same streams lock that the worker and the list callback use. It is called
     * when the connection state drops to 0.
     */
    private void resetFileLists(){
        synchronized(streams) {
            for (StorageVolume track : streams) {
                track.refresh();
            }
        }
    }

    public static LgSdCardDevice getInstance() {
        return INSTANCE;
    }

    @Override
    public int requestSdFiles(int type) {
        // The type argument is ignored; the SD directory is always requested with 3.
        return device.GetSdDir(3);
    }

    @Override
    public int requestSdSpace() {
        return 0;
    }

    @Override
    public int requestCameraConfig() {
        // Asks for both the stream config and the extended state. Only the stream request's result
        // is returned; both replies arrive later in onCfgCbk.
        int ret = device.GetCfg(lgPro.lgStrSet.getKId());
        device.GetExtendCfg(lgPro.lgExtendCfg.eSupState);
        return ret;
    }

    @Override
    public int getWidth() {
        return device.AppCtrlSt();
    }

    @Override
    public SdkManager.SdkType getSdkType() {
        return SdkManager.SdkType.Lgc;
    }

    /**
     * Maps CntState values 1 to 4 to Ing and 5 to Ed. Every other value, including 0, stays Dis;
     * for example, 3 gives Ing and 7 gives Dis.
     */
    @Override
    public ProgressState getConnectState() {
        ProgressState state = ProgressState.Dis;
        int cnt = device.CntState();
        switch (cnt) {
            case 1:
            case 2:
            case 3:
            case 4:
                state = ProgressState.Ing;
                break;

            case 5:
                state = ProgressState.Ed;
                break;
        }

        return state;
    }

    @Override
    public String getDeviceName() {
        return device.mHwInFo.getFmtVer();
    }

    /**
     * The worker starts before Connect, so it is already running when connection callbacks arrive.
     * It does no device work until isOpen is true.
     */
    @Override
    public int start() {
        startPolling();
        return device.Connect(0);
    }

    @Override
    public int writeBytes(byte[] data) {
        return device.DataForward(data, 0);
    }

    @Override
    public boolean hasController() {
        return extendCfg.hasContrler();
    }

    /**
     * Stops the worker before disconnecting, so no polling requests are sent to a closing
     * connection.
     */
    @Override
    public int stop() {
        stopPolling();
        return device.DisConnect();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getFileName(int id) {
        return lgPro.GetEidInFo(id);
    }

    @Override
    public boolean hasPtz() {
        return extendCfg.hasPtz();
    }

    /**
     * Returns 0 on every call. context must be non-null, because its application context is taken
     * and kept for the worker's storage checks.
     */
    @Override
    public int init(Context context) {
        appContext = context.getApplicationContext();
        device.SetMid(0);
        device.UidsInit(new int[]{0});
        device.AStRecType = 0;
        // From here on, device callbacks land in the onXxxCbk methods of this object.
        device.Interface = LgSdCardDevice.this;

        // Clearing first means repeated init calls leave exactly one SD volume in streams.
        synchronized(streams) {
            streams.clear();
            StorageVolume st = new StorageVolume(SD_CARD_NAME, null);
            streams.add(st);
        }

        sdPath = FileUtils.getFolderPath(context, "MDrone SD");

        return 0;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int reconnect() {
        return device.ReConnect();
    }

    @Override
    public int takeSdPhoto(int levelType) {
        int levelId = device.SdCapture(levelType);
        LogUtil.log(TAG, "xxh SdCapture: %d  %d", levelId, levelType);
        return levelId;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Returns 0 when the device is not open or the card is offline, 2 when device info reports the
     * card full, and 1 otherwise. A null mDevInFo counts as not full.
     */
    @Override
    public int getSdState() {
        int mode = 0;
        if (isOpen() && device.sdCarIsOnline()) {
            lgPro.lgDevInFo inFo = device.mDevInFo;
            if (inFo != null && inFo.IsFull) {
                mode = 2;
            } else {
                mode = 1;
            }
        }
        return mode;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public int formatSd() {
        return device.SdFormat();
    }

    @Override
    public boolean isSupported() {
        return device.mStreamCfig.StMirrorImg == 3;
    }

    @Override
    public List<StorageVolume> getVolumes() {
        return streams;
    }

    @Override
    public void onCreateView(Context paramContext, Bundle paramBundle) {
    }

    @Override
    public int setSdRecording(boolean record) {
        int result = device.SdRecode(record);
        LogUtil.log(TAG, "xxh SdRecode: %d  %d", result, record ? 1 : 0);
        return result;
    }

    @Override
    public void onResume(Context paramContext) {
    }

    @Override
    public void setIndex(int paramInt) {
    }

    @Override
    public void onPause(Context paramContext) {
    }

    @Override
    public void setRect(int x, int y, int width, int height) {
    }

    @Override
    public void onStart(Context paramContext) {
    }

    /**
     * A null or empty title returns -1 without contacting the device. Otherwise the result of
     * SetCfg on the WiFi config id is returned.
     */
    @Override
    public int setApSsid(String title) {
        if (TextUtils.isEmpty(title)) {
            return -1;
        }
        String apCmd = lgPro.lgWiFi.getSetApSsidCmd(title);
        return device.SetCfg(lgPro.lgWiFi.getKId(), apCmd);
    }

    @Override
    public void onStop(Context paramContext) {
    }

    @Override
    public int startStream() {
        return device.StPlay(device.getStDefIndex());
    }

    @Override
    public void onDestroy(Context paramContext) {
    }

    @Override
    public int stopStream() {
        return device.StStop();
    }

    @Override
    public void onLowMemory(Context paramContext) {
    }

    @Override
    public int lookupId(String paramString) {
        return 0;
    }

    @Override
    public void release() {
    }

    @Override
    public int getGain(boolean paramBoolean) {
        return -1;
    }

    @Override
    public int stopSdDownload() {
        return device.SdDlStop();
    }

    /**
     * PollThread gates config polling and download work on this check.
     */
    @Override
    public boolean isOpen() {
        return device.CntState() == 5;
    }

    /**
     * lastSetTime is set only when the set succeeds with a positive result and the command text
     * contains SpecialeffectsSet. Any other call resets it to 0, which ends an active frame hold
     * early.
     */
    @Override
    public int setConfig(int cfgId, String cmd) {
        int result = device.SetCfg(cfgId, cmd);
        lastSetTime = (result > 0 && cmd != null && cmd.contains("SpecialeffectsSet")) ? System.currentTimeMillis() : 0;
        return result;
    }

    @Override
    public boolean isClosed() {
        return device.mStreamCfig.hasStEis;
    }


    /**
     * Negative values are clamped, so -3 stores 0.
     */
    @Override
    public void setMinQueued(int mode) {
        mode = Math.max(0, mode);
        frameQueue.minQueued = mode;
    }

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return device.PlayState() == 1;
    }

    @Override
    public void setListCount(int count) {
        device.ListCount = count;
    }

    @Override
    public boolean setEnabled(boolean paramBoolean) {
        return false;
    }

    /**
     * Chooses a config id and command text for the parameter. Picture settings go to the stream
     * config id, with a value converted from setParam. Resolutions and effects go to the extended
     * config id as fixed strings and ignore setParam. A parameter with no case leaves cmd null,
     * and the method then returns -1.
     */
    @Override
    public int setParam(@NonNull ImageParam imageParam, @NonNull Object setParam) {
        int id = 0;
        String cmd = null;

        switch (imageParam) {
            case eStExpISO:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.lgStrSet.getSetIsoCmd(toInt(setParam));
                break;

            case eStAwb:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.lgStrSet.getSetAwbCmd(toInt(setParam));
                break;

            case eBrightness:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keyBrightness(), toInt(setParam));
                break;

            case eContrasts:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keyContrasts(), toInt(setParam));
                break;

            case eSaturation:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keySaturation(), toInt(setParam));
                break;

            case eSharpness:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.getSetCmd(lgPro.lgStrSet.keySharpness(), toInt(setParam));
                break;

            case eStEis:
                id = lgPro.lgStrSet.getKId();
                cmd = lgPro.lgStrSet.getSetEisOnOffCmd(toBoolean(setParam));
                break;

            case eVideo4K:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("3840x2160");
                break;

            case eVideo2p5K:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("2560x1440");
                break;

            case eVideo1080P60F:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("1920x1080_60F");
                break;

            case eVideo1080P:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd("1920x1080");
                break;

            case eEffBlackWhite:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("BlackWhite");
                break;

            case eEffOvercast:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Overcast");
                break;

            case eEffSunny:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Sunny");
                break;

            case eEffHighcontrast:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Highcontrast");
                break;

            case eEffNostalgia:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Nostalgia");
                break;

            case eEffNomal:
                id = lgPro.lgExtendCfg.getKId();
                cmd = lgPro.lgExtendCfg.Mjx.getSetEffectsCmd("Nomal");
                break;
        }

        // Sending through setConfig, rather than device.SetCfg directly, lets effect commands
        // whose text contains SpecialeffectsSet start the frame hold.
        return (TextUtils.isEmpty(cmd) ? -1 : setConfig(id, cmd));
    }

    /**
     * A positive SetCfg result starts the 500 ms frame hold in onStreamCbk, the same as an effect
     * set.
     */
    @Override
    public int setMirror(boolean mirror) {
        String cmd = lgPro.lgStrSet.getSetMirrorCmd(6);
        int result = device.SetCfg(lgPro.lgStrSet.getKId(), cmd);
        // Unlike setConfig, a failed set leaves lastSetTime untouched.
        if (result > 0) {
            lastSetTime = System.currentTimeMillis();
        }
        return result;
    }

    @Override
    public void setDownloadMode(int mode) {
        // downloadMode is the mode PollThread passes to the volumes and uses to pick the SdDlStart
        // type.
        this.downloadMode = mode;
    }

    @Override
    public boolean isMirrored() {
        return true;
    }

    @Override
    public boolean isLooping() {
        return true;
    }

    @Override
    public boolean containsPoint(float degree, float radius) {
        return false;
    }

    @Override
    public boolean isHdr() {
        return false;
    }

    @Override
    public void reset() {
    }

    @Override
    public int getMinQueued() {
        return frameQueue.minQueued;
    }

    @Override
    public int getRotation() {
        return 0;
    }

    @Override
    public void onCaptureCbk(lgPro pro, int i, String s) {

    }

    /**
     * Acts only on replies with status 0, and dispatches by config id to extended config, stream
     * config or SD card config. An extended reply with a nonzero or missing result returns early
     * and skips the listener. A JSON error is swallowed, leaving flags as they were, and the
     * listener is still called with the raw reply.
     */
    @Override
    public void onCfgCbk(lgPro pro, int status, int cfg, String json) {
        if (status == 0) {
            int extendCfgId = lgPro.lgExtendCfg.getKId();
            if (extendCfgId == cfg) {    //配置-扩展配置
                try {
                    JSONObject info = new JSONObject(json);
                    // A missing cmd or result key defaults to -1, so a reply without a result
                    // takes the early return. A missing data object passes null to parse.
                    int cmd = info.has(lgPro.lgExtendCfg.keyCmd) ? info.getInt(lgPro.lgExtendCfg.keyCmd) : -1;
                    int result = info.has(lgPro.lgExtendCfg.keyResult) ? info.getInt(lgPro.lgExtendCfg.keyResult) : -1;
                    JSONObject data = info.has(lgPro.lgExtendCfg.keyData) ? info.getJSONObject(lgPro.lgExtendCfg.keyData) : null;
                    if (result == 0) {
                        // This reply clears cfgPending, which stops the worker from sending
                        // GetExtendCfg again.
                        if (cmd == lgPro.lgExtendCfg.eSupState) {    //获取扩展状态
                            cfgPending = false;
                            extendCfg.parse(data);
                            String dbg = String.format(Locale.ENGLISH, "扩展 配置回调: cmd:0x%08x  %s", cmd, extendCfg.toString());

                            extendCfg.hasContrler();

                            // 设置一次 sd卡分辨率
                            if (sdRltSyncPending) {
                                // Once per connection, writes back the SD resolution the device
                                // has just reported, using the parsed curSdRlt.
                                sdRltSyncPending = false;
                                String cmdX = lgPro.lgExtendCfg.Mjx.getSetSdRltCmd(extendCfg.curSdRlt);
                                int ret = device.SetCfg(lgPro.lgExtendCfg.getKId(), cmdX);
                                dbg = String.format(Locale.ENGLISH, "同步设置Sd卡分辨率: ret = %d   %s", ret, extendCfg.curSdRlt);
                            }

                        } else if (cmd == lgPro.lgExtendCfg.eSetState) { //设置扩展状态
                            // The set reply is merged from the full JSON text rather than from the
                            // data object.
                            extendCfg.updata(json);
                            String dbg = String.format(Locale.ENGLISH, "扩展 设置回复: cmd:0x%08x  %s", cmd, extendCfg.toString());

                            extendCfg.hasContrler();

                            // 设置回复 实时时间
                            if (info.has(lgPro.lgExtendCfg.keyRealtimeSet)) {
                                // Only a reply that carries the realtime key ends the worker's
                                // repeated time setting.
                                realtimeSetPending = false;
                            }
                        }

                        // After either command, the cached flags are refreshed from extendCfg, so
                        // readers of flags see the latest reply.
                        flags.sdRlt4K = extendCfg.isSdRlt4K();
                        flags.sdRlt2p5K = extendCfg.isSdRlt2p5K();
                        flags.sdRlt1080P60F = extendCfg.isSdRlt1080P60F();
                        flags.sdRlt1080P = extendCfg.isSdRlt1080P();
                        flags.sdRlt720P = extendCfg.isSdRlt720P();

                        flags.effBlackWhite = extendCfg.isEfeBlackWhite();
                        flags.effOvercast = extendCfg.isEfeOvercast();
                        flags.effSunny = extendCfg.isEfeSunny();
                        flags.effHighcontrast = extendCfg.isEfeHighcontrast();
                        flags.effNostalgia = extendCfg.isEfeNostalgia();
                        flags.effNomal = extendCfg.isEfeNomal();

                        flags.hasContrler = extendCfg.hasContrler();
                        flags.hasPtz = extendCfg.hasPtz();
                    } else {
                        // Leaves without calling the listener.
                        return;
                    }
                } catch (Exception e) {
                }


            } else {
                int streamCfgId = lgPro.lgStrSet.getKId();
                if (streamCfgId == cfg) {    //配置-流配置
                    // Clears the request flag, then copies the device's current stream settings
                    // into flags; eis is true only for the value 1.
                    streamCfgPending = false;

                    {
                        //更新混存状态
                        flags.loaded = true;
                        flags.brightness = device.mStreamCfig.StBrightness;
                        flags.contrast = device.mStreamCfig.StContrasts;
                        flags.saturation = device.mStreamCfig.StSaturation;
                        flags.sharpness = device.mStreamCfig.StSharpness;

                        flags.mirror = device.mStreamCfig.StMirrorImg;
                        flags.resolutionIndex = device.mStreamCfig.StCurRltIdx;
                        flags.expIso = device.mStreamCfig.StExpISO;
                        flags.awb = device.mStreamCfig.StAwb;

                        flags.eis = device.mStreamCfig.StEis == 1;

                        int rfps = device.mStreamCfig.StMinorFps;
                        // Passes the device's minor frame rate to the frame queue; getTitle shows
                        // the queue's maxRate.
                        frameQueue.setMaxRate(rfps);
                    }
                } else {
                    int sdCfgId = lgPro.lgSdCarCfg.getKId();
                    if (sdCfgId == cfg) {    //配置-sd卡配置
                        // The SD card config reply only ends the worker's repeated request; no
                        // values are copied.
                        sdCfgPending = false;
                    }
                }

            }
        }

        if (listener != null) {
            listener.onCfgResult(this, status, cfg, json);
        }
    }

    /**
     * Any state other than 5 resets the recording time to -1. Only 0 and 5 produce a listener
     * state change; states 1 to 4 are not reported here.
     */
    @Override
    public void onCntStateCbk(lgPro pro, int cntState) {
        ProgressState state = null;

        // Marks both syncs as needed again on every successful connection.
        if (cntState == 5) {
            needsCfgSync = true;    //初始化需要同步
            needsStateSync = true;
        }
        if (cntState != 5) {
            // reset the recording time
            sdCardInfo.sdRecTms = -1;
        }

        switch (cntState) {
            case 0:
                state = ProgressState.Dis;
                // Losing the connection refreshes every volume's file list.
                resetFileLists();
                break;

            case 5:
                state = ProgressState.Ed;
                sdRltSyncPending = true;
                streamCfgPending = true;
                sdCfgPending = true;
                realtimeSetPending = true;
                cfgPending = true;
                break;
        }

        if (state != null && listener != null) {
            listener.onStateChanged(this, state);
        }
    }

    /**
     * A null info is ignored and the listener is not called. When the card is offline, used space
     * and capacity are forced to 0, while the full and cover flags are copied as they are.
     */
    @Override
    public void onDevInFoCbk(lgPro pro, lgPro.lgDevInFo lgDevInFo) {
        if (lgDevInFo != null) {
            SdCardInfo info = sdCardInfo;
            info.UseSpace = lgDevInFo.IsOnline ? lgDevInFo.SdUse : 0;
            info.Capacity = lgDevInFo.IsOnline ? lgDevInFo.SdCap : 0;
            info.IsOnline = lgDevInFo.IsOnline;
            info.IsFull = lgDevInFo.IsFull;
            info.IsCover = lgDevInFo.IsCover;
            info.valid = true;

            if (listener != null) {
                listener.onDeviceInfo(this, info);
            }
        }
    }

    /**
     * Converts a download state for the listener. PkgType 0 or 1 becomes Data, 2 or 3 becomes
     * Stop, and anything else stays Error. FType 0, 1 and 2 map to types 4, 2 and 0, and others to
     * -1. A null state or a failed eid reports Error with a null name and zero progress.
     */
    @Override
    public void onDlStateCbk(lgPro pro, int eid, lgPro.lgDlState state) {
        int type = -1;
        int length = 0;
        float progress = 0;
        String filename = null;
        MjxController.State stat = MjxController.State.Error;

        if (state != null && eid == lgPro.eidSuccess()) {
            switch (state.PkgType) {
                case 0:
                case 1:
                    stat = MjxController.State.Data;
                    break;

                case 2:
                case 3:
                    stat = MjxController.State.Stop;
                    break;
            }

            switch (state.FType) {
                case 0:
                    type = 4;
                    break;

                case 1:
                    type = 2;
                    break;

                case 2:
                    type = 0;
                    break;
            }

            length = (int) state.Size;
            // Fraction received; for example, Receive 512 of Size 2048 gives 0.25. A size of 0
            // gives 0 rather than dividing by zero.
            progress = state.Size > 0 ? state.Receive * 1.0f / state.Size : 0f;

            filename = state.Name;

            // if is end to check the download file complete
            if (state.PkgType == 3 && downloadListener != null) {
                // On the final packet a Data event is sent before the Stop event below, so the
                // listener sees the full progress before completion.
                downloadListener.onStat(filename, type, MjxController.State.Data, progress, length);
            }
        }

        if (downloadListener != null) {
            downloadListener.onStat(filename, type, stat, progress, length);
        }
    }

    /**
     * Merges a listing into the SD volume. listType 0 or 3 starts a new name map, and 2 or 3 then
     * prunes items absent from the map and sorts. So 3 replaces the list in one call, 0 starts a
     * series, and 1 adds to it. A null listItems array does nothing, not even a listener call.
     */
    @Override
    public void onFileListCbk(lgPro pro, int what, int listType, lgPro.lgFileItem[] listItems) {
        if (listItems != null) {
            synchronized(streams) {
                StorageVolume track = null;
                for (Iterator<StorageVolume> iterator = streams.iterator(); iterator.hasNext(); ) {
                    StorageVolume next = iterator.next();
                    if (SD_CARD_NAME.equals(next.getTitle())) {
                        track = next;
                        break;
                    }
                }

                if (track != null) {

                    // Starting a new map means later pruning compares only against names received
                    // since this listing began.
                    if (listType == 0 || listType == 3) {
                        fileSizeMap.clear();
                    }

                    for (lgPro.lgFileItem item : listItems) {
                        track.addFile(item.Name, sdPath);
                        // Every listed name is recorded, even when addFile already holds it, so
                        // pruning keeps that item.
                        fileSizeMap.put(item.Name, item.FType);
                    }

                    // rebuild & sort the full list result
                    if (listType == 2 || listType == 3) {
                        // Walks backward so that removing an item does not shift the ones still to
                        // visit. For example, with items a, b, c and map {a, c}, index 2 keeps c,
                        // index 1 removes b, and index 0 keeps a.
                        int index = track.getItems().size() - 1;
                        while (index >= 0) {
                            MediaItem mi = track.getItems().get(index);

                            // remove has deleted items.
                            if (!fileSizeMap.containsKey(mi.fileName)) {
                                LogUtil.log(TAG, "剔除 %s   %d,%d", mi.fileName, fileSizeMap.get(mi.fileName), mi.getImageFlag());
                                track.getItems().remove(mi);
                            }

                            index--;
                        }

                        Collections.sort(track.getItems());


                        // Across all volumes, items with image flag 1 and originalState -1 are
                        // reset to 0 with no progress and marked dirty.
                        for (StorageVolume track2 : streams) {
                            for (MediaItem mi : track2.getItems()) {
                                if (mi.getImageFlag() == 1 && mi.originalState == -1) {
                                    mi.lastStatus = 0;
                                    mi.originalState = 0;
                                    mi.progress = 0;
                                    mi.markDirty();
                                }
                            }
                        }
                    }
                }
            }

            int count = streams.size();

            if (listener != null) {
                // The listener receives the live streams list after the lock is released.
                listener.onFileList(this, streams);
            }
        }
    }

    @Override
    public void onHwInFoCbk(lgPro pro, lgPro.lgHwInFo lgHwInFo) {
        // Support is true only when hardware info is present and reports an SD card.
        sdCardInfo.Support = lgHwInFo != null && lgHwInFo.bSdCar;
    }

    @Override
    public void onSrlDataCbk(lgPro pro, byte[] buffer) {
        if (listener != null) {
            listener.onSrlData(this, buffer);
        }
    }

    /**
     * Stores each frame's recording time. Frames are then dropped while a set made less than 500
     * ms ago is settling. For example, after a set at time t, a frame at t+200 is dropped, and a
     * frame at t+600 clears lastSetTime and is queued.
     */
    @Override
    public void onStreamCbk(lgPro pro, lgPro.lgFrameInFo info) {
        if (info != null) {
            sdCardInfo.sdRecTms = info.RecTimes;
        }

        if (lastSetTime != 0) {
            long deltaSetTime = System.currentTimeMillis() - lastSetTime;
            if (deltaSetTime < 500) {
                return;
            }

            lastSetTime = 0;
        }

        // Frames are queued on the callback thread and taken out by PollThread one per pass.
        frameQueue.addFrame(info.Pts, info.FrameBuf, info.FrameType, info.W, info.H);
    }

    @Override
    public int getListCount() {
        return device.ListCount;
    }

    /**
     * Status text: firmware version, the queue's max rate, play fps, receive fps, bad frame count,
     * and the stream receive rate divided by 1024.
     */
    @Override
    public String getTitle() {
        return String.format(Locale.ENGLISH, "固件:%s 帧CPRB:[%d/%d/%d/%d] BR:%3dkps",
                device.mHwInFo.getFmtVer(),
                frameQueue.maxRate,
                device.VideoPlayFps(),
                device.VideoRecvFps(),
                device.BadFrameCount(),
                device.StRecvFps() / 1024);
    }

    @Override
    public Point getPoint(int x, int y, int i2) {
        return null;
    }


    public lgPro getDevice() {
        return device;
    }

    /**
     * onFrame is posted through mainHandler; every other listener call runs on the thread that
     * delivers the device callback.
     */
    public void setListener(DeviceListener listener) {
        this.listener = listener;
    }



    /**
     * Worker loop, about every 5 ms. It re-sends pending config requests, checks whether the
     * phone storage is full, runs list or download tasks and hands frames to the main thread.
     */
    public class PollThread extends Thread {
        public boolean running = true;
        public boolean cfgPollEnabled = true;
        public int lastDlIndex = -1;
        public long lastFrameTime = 0;
        /**
         * Throttle timestamps: config polling runs when more than 300 ms have passed, the storage
         * check after 1000 ms, and list or download tasks after 100 ms.
         */
        public long lastTaskTime = 0;
        public long lastPollTime = 0;
        public long lastStatusTime = 0;
        /**
         * Result of the last storage check; it keeps its value between checks.
         */
        public boolean storageFull = false;

        @Override
        public void run() {
            // The loop exits when running is cleared or the 5 ms sleep is interrupted. Either way,
            // the frame queue is cleared after the loop.
            while (running) {
                try {
                    Thread.sleep(5);
                } catch (Exception ex) {
                    break;
                }

                long currentTime = System.currentTimeMillis();

                if (isOpen()) {
                    // 连接成功

                    if (currentTime - lastPollTime > 300) {
                        // 查询配置

                        lastPollTime = currentTime;
                        //stream config timed request
                        if (isStreamCfgPending(LgSdCardDevice.this)) {
                            // Each request is re-sent on every poll until its reply clears the
                            // flag.
                            getDevice(LgSdCardDevice.this).GetCfg(lgPro.lgStrSet.getKId());
                        }

                        // sd card config timed request
                        if (isSdCfgPending(LgSdCardDevice.this)) {
                            getDevice(LgSdCardDevice.this).GetCfg(lgPro.lgSdCarCfg.getKId());
                        }

                        // 系统时间 设置
                        if (isRealtimeSetPending(LgSdCardDevice.this)) {
                            // Sends the current time in the given pattern as the realtime setting,
                            // on each poll until a reply with the realtime key arrives.
                            String sysTime = lgPro.lgExtendCfg.getSetCmdData(lgPro.lgExtendCfg.keyRealtimeSet, ViewUtils.formatTime("yyyyMMdd-HHmmssSS", lgPro.SystemTimeMs()));
                            getDevice(LgSdCardDevice.this).SetCfg(lgPro.lgExtendCfg.getKId(), sysTime);
                        }

                        // 扩展配置
                        if (isCfgPending(LgSdCardDevice.this)) {
                            getDevice(LgSdCardDevice.this).GetExtendCfg(lgPro.lgExtendCfg.eSupState);
                        }


                    }
                } else {
                    // While disconnected, lastPollTime keeps moving, so the first config poll
                    // comes about 300 ms after the connection opens rather than at once.
                    lastPollTime = currentTime;
                }

                // The phone storage is checked at most once a second. While it is full, no list or
                // download work is started.
                if (currentTime - lastStatusTime > 1000 && getAppContext(LgSdCardDevice.this) != null) {
                    lastStatusTime = currentTime;
                    storageFull = ViewUtils.getStorageState(getAppContext(LgSdCardDevice.this), 0) == 1;
                }

                // Task work needs an open connection and phone storage that is not full.
                if (currentTime - lastTaskTime > 100 && isOpen() && !storageFull) {
                    // 下载 & list

                    lastTaskTime = currentTime;
                    // Holds the lock shared with onFileListCbk and resetFileLists, so the item
                    // lists do not change during the scan.
                    synchronized(streams) {
                        // list task
                        boolean handled = false;
                        MediaItem mediaItem = null;
                        for (Iterator<StorageVolume> iterator = streams.iterator(); iterator.hasNext(); ) {
                            StorageVolume next = iterator.next();
                            // If any volume reports busy for the current mode, no new download
                            // starts on this pass.
                            handled = next.isBusy(downloadMode);
                            if (handled) {
                                break;
                            }
                        }

                        // check the first file download
                        if (!handled) {
                            for (Iterator<StorageVolume> iterator = streams.iterator(); iterator.hasNext(); ) {
                                StorageVolume next = iterator.next();
                                // The first volume with a pending item supplies it, so at most one
                                // download starts per pass.
                                mediaItem = next.nextItem(downloadMode);
                                if (mediaItem != null) {
                                    break;
                                }
                            }

                            if (mediaItem != null) {
                                // Mode 0 calls SdDlStart with type 1 for both preview and
                                // original. Mode 1 uses type 0 for preview and 2 for original. Any
                                // other mode starts nothing.
                                switch (downloadMode) {
                                    case 0:
                                        if (mediaItem.needsPreview()) {
                                            // Only a positive start result updates the item's
                                            // state and makes the item the download listener, so
                                            // later onDlStateCbk calls report to it.
                                            mediaItem.lastStatus = getDevice(LgSdCardDevice.this).SdDlStart(1, mediaItem.fileName, mediaItem.filePath);
                                            if (mediaItem.lastStatus > 0) {
                                                mediaItem.picState = mediaItem.lastStatus >= 0 ? 1 : 0;
                                                setDownloadListener(LgSdCardDevice.this, mediaItem);
                                            }
                                        } else if (mediaItem.needsOriginal()) {
                                            mediaItem.lastStatus = getDevice(LgSdCardDevice.this).SdDlStart(1, mediaItem.fileName, mediaItem.filePath);
                                            if (mediaItem.lastStatus > 0) {
                                                mediaItem.originalState = mediaItem.lastStatus >= 0 ? 1 : -1;
                                                setDownloadListener(LgSdCardDevice.this, mediaItem);
                                            }
                                        }
                                        break;

                                    case 1:
                                        if (mediaItem.needsPreview()) {
                                            mediaItem.lastStatus = getDevice(LgSdCardDevice.this).SdDlStart(0, mediaItem.fileName, mediaItem.filePath);
                                            if (mediaItem.lastStatus > 0) {
                                                mediaItem.picState = mediaItem.lastStatus >= 0 ? 1 : 0;
                                                setDownloadListener(LgSdCardDevice.this, mediaItem);
                                            }
                                        } else if (mediaItem.needsOriginal()) {
                                            mediaItem.lastStatus = getDevice(LgSdCardDevice.this).SdDlStart(2, mediaItem.fileName, mediaItem.filePath);
                                            if (mediaItem.lastStatus > 0) {
                                                mediaItem.originalState = mediaItem.lastStatus >= 0 ? 1 : -1;
                                                setDownloadListener(LgSdCardDevice.this, mediaItem);
                                            }
                                        }
                                        break;
                                }
                            }
                        }
                    }
                }

                // 取帧
                Frame frame = frameQueue.pollFrame();
                // The listener field is read again when the posted runnable runs, so a listener
                // cleared in the meantime receives nothing.
                if (frame != null) {
                    getMainHandler(LgSdCardDevice.this).post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFrame(LgSdCardDevice.this,
                                        frame.type,
                                        frame.data,
                                        frame.width,
                                        frame.height);

                            }
                        }
                    });
                }
            }

            // clear the frame queue
            frameQueue.clear();
        }
    }

    /**
     * onCfgCbk passes the status as the second argument of onCfgResult and the config id as the
     * third.
     */
    public interface DeviceListener {
        void onFrame(BaseCamera device, int type, byte[] data, int width, int height);
        void onCfgResult(BaseCamera device, int cfg, int state, String ret);
        void onStateChanged(BaseCamera device, ProgressState state);
        void onDeviceInfo(BaseCamera device, SdCardInfo sdInfo);
        void onFileList(BaseCamera device, List<StorageVolume> volumes);
        void onSrlData(BaseCamera device, byte[] params);
    }


}
