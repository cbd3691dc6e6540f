/*
 * A process-wide Wi-Fi helper, used through INSTANCE, that keeps scan results filtered by SSID
 * prefixes and, when a pending SSID is set, tries to join it as an open network. register stores
 * the application context, gets the WifiManager, registers a receiver for Wi-Fi state, network
 * state and scan-result broadcasts, and starts a thread. That thread requests a scan about once a
 * second while location permission is granted and scanning is not paused. Scan-result broadcasts
 * refresh the filtered list, and network-state broadcasts pause scanning while connecting and
 * resume it on connect or disconnect. register must come before any other use, because context and
 * wifiManager stay null until then.
 */
package com.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import unnamed.ViewUtils;

public class lxWiFiUtil {
    public static final String TAG = "lxWiFiUtil";
    public static final lxWiFiUtil INSTANCE = new lxWiFiUtil();

    public Context context = null;
    public WifiManager wifiManager = null;
    /**
     * SSID prefixes: a scan result is kept when its SSID starts with any of them. The list is only
     * read or changed inside blocks synchronized on itself.
     */
    public final List<String> ssidFilters = new ArrayList<String>();
    /**
     * When non-empty, each filtered scan update tries to join this network as an open network,
     * unless the device is already on it.
     */
    public String pendingSsid = null;
    public WifiBroadcastReceiver receiver = null;
    /**
     * Limits repeat attempts: it is cleared once connectTo starts an attempt, and set again when
     * Wi-Fi is enabled or a DISCONNECTED broadcast arrives.
     */
    public boolean canConnect = true;
    /**
     * Starts at -1, so the first Wi-Fi state broadcast always counts as a change.
     */
    public int wifiState = -1;
    public NetworkInfo.State networkState = NetworkInfo.State.UNKNOWN;
    /**
     * The kept and raw counts from the last update, for example "(2/15)"; the raw count is -1 when
     * the manager returned null.
     */
    public String scanSummary = null;
    public final List<ScanResult> scanResults = new ArrayList<ScanResult>();
    public ScanThread scanThread = null;

    public static lxWiFiUtil getInstance()
    {
        return INSTANCE;
    }

    /**
     * Replaces all prefixes; null leaves the list empty, and an empty list makes every scan result
     * get dropped.
     */
    public void setSsidFilters(String... wifiSsids)
    {
        synchronized (this.ssidFilters) {
            this.ssidFilters.clear();
            if (wifiSsids != null) this.ssidFilters.addAll(Arrays.asList(wifiSsids));
        }
    }

    public final void startScanThread() {
        // Stopping first means the null check always passes, so a restart replaces any running
        // thread.
        this.stopScanThread();
        if (this.scanThread == null) {
            this.scanThread = (new ScanThread());
            this.scanThread.start();
        }
    }
    public final void stopScanThread() {
        if (this.scanThread != null) {
            this.scanThread.running = false;
            this.scanThread.interrupt();
            this.scanThread = null;
        }
    }
    public class ScanThread extends Thread
    {
        public boolean running = true;
        /**
         * Set by pauseScan, resumeScan and setScanPaused; while it is true the loop idles and
         * scan-result broadcasts do not refresh the list.
         */
        public boolean paused = false;
        public long lastScanTime = 0;

        public long lastSignalTime = 0;
        public int lastState = -1;
        public long lastStatusTime = 0;
        public long lastFrameTime = 0;
        public long lastStateTime = 0;
        public final String[] connectStatusNames = new String[] {"断开", "连接中", "已经连接", "校验中", "校验错误", "校验成功", "未定义"};
        public final String[] codecNames = new String[] {"h264", "jpeg", "yuv420", "未知"};
        public final String[] imageStatusNames = new String[] {"未图传", "停止中", "图传中"};

        @Override
        public void run() {
            long curTime;
            while (this.running)
            {
                try {
                    Thread.sleep(10);
                } catch (Exception ex) {
                    break;
                }
                curTime = System.currentTimeMillis();

                if (!this.paused)
                {
                    // Without fine location permission, the thread keeps waking every 10 ms but
                    // never requests a scan.
                    if (hasPermission() == false) continue;
                    
                    // Limits requests to one per second; lastScanTime starts at 0, so the first
                    // permitted, unpaused tick scans at once.
                    if (curTime - this.lastScanTime > 1000)
                    {
                        this.lastScanTime = curTime;
                        startScan();
                    }
                }
            }
        }
    }
    public final boolean hasPermission()
    {
        return ContextCompat.checkSelfPermission(this.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public class WifiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                int wstate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // Acts only when the state changes: a disabled radio is switched back on, and an
                // enabled one reopens connection attempts and scans right away.
                if (lxWiFiUtil.this.wifiState != wstate) {
                    lxWiFiUtil.this.wifiState = wstate;
                    if (wstate == WifiManager.WIFI_STATE_DISABLED) {
                        lxWiFiUtil.this.wifiManager.setWifiEnabled(true);
                    } else if (wstate == WifiManager.WIFI_STATE_ENABLED) {
                        lxWiFiUtil.this.canConnect = true;
                        lxWiFiUtil.this.startScan();
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                lxWiFiUtil.this.describeState(info.getDetailedState());
                if (lxWiFiUtil.this.networkState != info.getState()) {
                    lxWiFiUtil.this.networkState = info.getState();
                    Objects.toString(info.getState());
                    info.toString();
                    // Scanning pauses while connecting, so results are not processed mid-attempt,
                    // and resumes on CONNECTED or DISCONNECTED. DISCONNECTED allows another attempt.
                    switch (info.getState()) {
                        case DISCONNECTED:
                            lxWiFiUtil.this.canConnect = true;
                            lxWiFiUtil.this.setScanPaused(false);
                            break;
                        case CONNECTING:
                            lxWiFiUtil.this.setScanPaused(true);
                            break;
                        case CONNECTED:
                            ViewUtils.getWifiSsid(lxWiFiUtil.this.context);
                            lxWiFiUtil.this.setScanPaused(false);
                            break;
                        default:
                            break;
                    }
                }
            } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                ViewUtils.onWifiScanResults();
                // The list is refreshed only while a scan thread exists and is not paused, so it
                // stays unchanged during a connection attempt and after unregister.
                if (lxWiFiUtil.this.scanThread != null && ! lxWiFiUtil.this.scanThread.paused)
                    lxWiFiUtil.this.updateScanResults();
            }
        }
    }
    /**
     * Returns -1 if the name is empty or already the current network, otherwise 0 once the attempt
     * is started on a background thread. Scanning stays paused until a CONNECTED or DISCONNECTED
     * broadcast resumes it.
     */
    @SuppressLint("WifiManagerLeak")
    public final int connectTo(final String wifiName, final String wifiPwd, String type) {
        String currentName = ViewUtils.getWifiSsid(this.context);
        if (TextUtils.isEmpty(wifiName) || wifiName.equals(currentName) == true) return -1;

        this.setScanPaused(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = 0;
                String quotedSsid = null;
                String quotedPassword = null;
                start = System.currentTimeMillis();
                // WifiConfiguration expects the SSID and key wrapped in double quotes; for
                // example, the name AB becomes "AB".
                quotedSsid = "\"" + wifiName + "\"";
                quotedPassword = "\"" + wifiPwd + "\"";

                WifiConfiguration localWifiConfiguration = new WifiConfiguration();
                localWifiConfiguration.SSID = quotedSsid;
                // For OPEN the password is not read; any type string other than the three cases
                // leaves a configuration with only the SSID.
                switch (type) {
                    case "WEP":
                        localWifiConfiguration.wepKeys[0] = quotedPassword;
                        localWifiConfiguration.wepTxKeyIndex = 0;
                        localWifiConfiguration.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
                        localWifiConfiguration.allowedGroupCiphers.set(android.net.wifi.WifiConfiguration.GroupCipher.WEP40);
                        break;
                    case "WPA":
                        localWifiConfiguration.preSharedKey = quotedPassword;
                        break;
                    case "OPEN":
                        localWifiConfiguration.allowedKeyManagement.set(android.net.wifi.WifiConfiguration.KeyMgmt.NONE);
                        break;
                }
                WifiManager wifiMgr = (WifiManager) lxWiFiUtil.this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiMgr.addNetwork(localWifiConfiguration);
                try {
                    // Finds the saved entry by its quoted SSID, then calls disconnect,
                    // enableNetwork with disableOthers set, and reconnect; only the first match is
                    // used.
                    List<WifiConfiguration> networks = wifiMgr.getConfiguredNetworks();
                    if (networks != null)
                        for (WifiConfiguration onet : networks) {
                            if (onet.SSID != null && onet.SSID.equals(quotedSsid)) {
                                wifiMgr.disconnect();
                                wifiMgr.enableNetwork(onet.networkId, true);
                                wifiMgr.reconnect();
                                break;
                            }
                        }
                } catch (Exception ex) {
                    // connecting is best effort; failures are ignored
                }
                long end = System.currentTimeMillis();
            }
        }).start();
        return 0;
    }
    /**
     * Clears the pending target and all prefixes, so later scans keep nothing until setSsidFilters
     * runs again.
     */
    public void reset()
    {
        INSTANCE.pendingSsid = null;
        synchronized (this.ssidFilters) {
            this.ssidFilters.clear();
        }
    }
    public void register(@NonNull Context context)
    {
        // Calling this again replaces the receiver and restarts the scan thread.
        setEnabled(context, true);
    }
    public void unregister()
    {
        // Uses the context stored by register.
        setEnabled(this.context, false);
    }
    public void pauseScan()
    {
        if (this.scanThread != null) this.scanThread.paused = true;
    }
    /**
     * Copies the manager's results, drops any with an empty SSID or no matching prefix, and
     * records the counts. It may then start a connection to pendingSsid. All of this happens while
     * holding the scanResults lock.
     */
    public final void updateScanResults()
    {
        synchronized (this.scanResults) {
            List<ScanResult> rawResults = this.wifiManager.getScanResults();
            int rawCount = rawResults == null ? -1 : rawResults.size();
            this.scanResults.clear();
            if (rawResults != null) this.scanResults.addAll(rawResults);

            if (this.scanResults.size() > 0) {
                synchronized (this.ssidFilters) {
                    Iterator<ScanResult> ir = this.scanResults.iterator();
                    ScanResult scanResult;
                    boolean match;
                    while (ir.hasNext()) {
                        scanResult = ir.next();
                        // An empty SSID skips the prefix check and falls through to removal.
                        if (TextUtils.isEmpty(scanResult.SSID) == false) {
                            match = false;
                            for (String ssidFilter : this.ssidFilters)
                            {
                                // Example: the prefix AB keeps AB-12 and drops XAB.
                                if (scanResult.SSID.startsWith(ssidFilter))
                                {
                                    match = true;
                                    break;
                                }
                            }
                            if (match) continue;
                        }
                        ir.remove();
                    }
                }
            }
            this.scanSummary = "(" + this.scanResults.size() + "/" + rawCount + ")";

            String wifiName = ViewUtils.getWifiSsid(this.context);

            boolean hasSelectedWifi = !TextUtils.isEmpty(this.pendingSsid);
            if (hasSelectedWifi) {
                // Tries only when the device is not already on that network and no earlier attempt
                // is still blocking new ones.
                if (this.pendingSsid.equals(wifiName) == false && this.canConnect) {
                    int ret = connectTo(this.pendingSsid, null, "OPEN");
                    // A result of 0 means a thread started, which blocks further tries until
                    // canConnect is restored; -1 leaves retries open.
                    this.canConnect = ret != 0;
                }
            }
        }
    }
    public void resumeScan()
    {
        if (this.scanThread != null) this.scanThread.paused = false;
    }
    public final void startScan() {
        // Only asks the system for a scan; results arrive later through
        // SCAN_RESULTS_AVAILABLE_ACTION.
        if (this.wifiManager != null) this.wifiManager.startScan();
    }
    public final void setScanPaused(boolean paused) {
        if (this.scanThread != null) this.scanThread.paused = paused;
    }
    /**
     * Maps each listed DetailedState to a fixed display label; any other state gives null.
     */
    public final String describeState(NetworkInfo.DetailedState dstate)
    {
        switch (dstate)
        {
            case IDLE:
                return "空闲";
            case SCANNING:
                return "正在扫描";
            case CONNECTING:
                return "连接中";
            case AUTHENTICATING:
                return "正在身份验证";
            case OBTAINING_IPADDR:
                return "获取Ip地址";
            case CONNECTED:
                return "已连接";
            case SUSPENDED:
                return "已暂停";
            case DISCONNECTING:
                return "正在断开连接";
            case DISCONNECTED:
                return "已断开";
            case FAILED:
                return "失败";
            case BLOCKED:
                return "已阻止";
            case VERIFYING_POOR_LINK:
                return "暂时关闭";
            default:
                return null;
        }
    }
    public final void setEnabled(@NonNull Context context, boolean enable) {
        // Always keeps the application context, so registering and unregistering the receiver use
        // the same object.
        this.context = context.getApplicationContext();

        if (enable) {
            this.wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A receiver left over from an earlier enable is unregistered first, so broadcasts are
            // not handled twice.
            if (this.receiver != null) this.context.unregisterReceiver(this.receiver);
            this.receiver = new WifiBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            this.context.registerReceiver(this.receiver, filter);

            this.startScanThread();
        } else {
            // Teardown order: stop the thread, clear the pending target and filters, unregister
            // the receiver, then drop the manager.
            this.stopScanThread();
            this.reset();
            this.context.unregisterReceiver(this.receiver);
            this.receiver = null;
            this.wifiManager = null;
        }
    }
}
