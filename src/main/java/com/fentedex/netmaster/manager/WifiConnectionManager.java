package com.fentedex.netmaster.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Wi-Fi operations and the safety checks. The checks read their targets from the app's settings:
 * KEY_DNS_HOSTS ("host=expected address" pairs, comma separated), KEY_HTTPS_URLS (comma separated)
 * and KEY_ARP_PATH (the ARP table file).
 */
public class WifiConnectionManager {
    public static final String KEY_DNS_HOSTS = "wifi_check_dns_hosts";
    public static final String KEY_HTTPS_URLS = "wifi_check_https_urls";
    public static final String KEY_ARP_PATH = "wifi_check_arp_path";
    public static final String DEFAULT_DNS_HOSTS = "localhost=127.0.0.1";
    public static final String DEFAULT_HTTPS_URLS = "https://127.0.0.1:8443/";
    public static final String DEFAULT_ARP_PATH = "/proc/net/arp";

    private final Context context;
    private final WifiManager wifiManager;
    private WifiStateListener listener;

    public interface WifiStateListener {
        void onScanResultAvailable();
        void onScanning();
        void onObtainAddress();
        void onConnected(NetworkInfo networkInfo);
        void onDisconnected();
        void onConnecting();
        void onPasswordError();
        void onEnabling();
        void onEnabled();
        void onDisabling();
        void onDisabled();
        void onUnknown();
    }

    public WifiConnectionManager(Context context) {
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    public void setWifiStateListener(WifiStateListener listener) {
        this.listener = listener;
    }

    /** 4096 Wi-Fi, 8193/8194/8196 mobile 2G/3G/4G, 268435458 airplane mode, 268435457 none. */
    public static int getType(NetworkInfo info) {
        if ((info == null || !info.isConnected()) && isAirplaneModeOn()) return EventConnectionTypeChanged.TYPE_FLIGHT;
        return EventConnectionTypeChanged.typeOf(info);
    }

    private static boolean isAirplaneModeOn() {
        Context app = ApplicationEx.getInstance();
        return app != null && Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /** The bare SSID, or "" for none or the system's unknown SSID. */
    public static String convertValidString(String ssid) {
        String s = removeQuotedString(ssid);
        return WifiManager.UNKNOWN_SSID.equals(ssid) || "<unknown ssid>".equals(s) || "0x".equals(s) ? "" : s;
    }

    public static String removeQuotedString(String ssid) {
        if (ssid == null) return "";
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) return ssid.substring(1, ssid.length() - 1);
        return ssid;
    }

    public static String convertToQuotedString(String ssid) {
        String s = removeQuotedString(ssid);
        return "\"" + s + "\"";
    }

    public static boolean isInvalidSSID(WifiInfo info) {
        return info == null || TextUtils.isEmpty(convertValidString(info.getSSID()));
    }

    public static boolean isSameSSID(String a, String b) {
        String x = convertValidString(a);
        return !TextUtils.isEmpty(x) && x.equals(convertValidString(b));
    }

    /** Turns the system's Wi-Fi broadcasts into the listener's callbacks. */
    public void handleEvent(Intent intent) {
        if (listener == null || intent == null) return;
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            switch (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
            case WifiManager.WIFI_STATE_DISABLING: listener.onDisabling(); break;
            case WifiManager.WIFI_STATE_DISABLED: listener.onDisabled(); break;
            case WifiManager.WIFI_STATE_ENABLING: listener.onEnabling(); break;
            case WifiManager.WIFI_STATE_ENABLED: listener.onEnabled(); break;
            default: listener.onUnknown(); break;
            }
        } else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
            listener.onScanResultAvailable();
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) return;
            switch (info.getDetailedState()) {
            case CONNECTED: listener.onConnected(info); break;
            case DISCONNECTED: listener.onDisconnected(); break;
            case CONNECTING:
            case AUTHENTICATING: listener.onConnecting(); break;
            case OBTAINING_IPADDR: listener.onObtainAddress(); break;
            case SCANNING: listener.onScanning(); break;
            default: break;
            }
        } else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(action)) {
            if (intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0) == WifiManager.ERROR_AUTHENTICATING) listener.onPasswordError();
        }
    }

    public WifiInfo getConnectionInfo() {
        return wifiManager.getConnectionInfo();
    }

    public void startScan() {
        wifiManager.startScan();
    }

    public int getWifiState() {
        return wifiManager.getWifiState();
    }

    public List<ScanResult> getWifiList() {
        return wifiManager.getScanResults();
    }

    public List<WifiConfiguration> getConfiguration() {
        List<WifiConfiguration> list = wifiManager.getConfiguredNetworks();
        return list == null ? new ArrayList<WifiConfiguration>() : list;
    }

    /** encryptionMode: 1 none, 2 WEP, 3 WPA. */
    public WifiConfiguration createWifiInfo(String ssid, String psw, int encryptionMode) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = convertToQuotedString(ssid);
        if (encryptionMode == 3) {
            config.preSharedKey = "\"" + psw + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        } else if (encryptionMode == 2) {
            config.wepKeys[0] = "\"" + psw + "\"";
            config.wepTxKeyIndex = 0;
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return config;
    }

    public void connectNetwork(WifiConfiguration config) {
        if (config.networkId == -1) config.networkId = wifiManager.addNetwork(config);
        wifiManager.enableNetwork(config.networkId, true);
        wifiManager.reconnect();
    }

    public void connectNetworkAndDeleteOldConfi(WifiConfiguration config) {
        for (WifiConfiguration old : getConfiguration()) {
            if (old.networkId != config.networkId && isSameSSID(old.SSID, config.SSID)) wifiManager.removeNetwork(old.networkId);
        }
        wifiManager.saveConfiguration();
        connectNetwork(config);
    }

    /** Forgets every saved network whose SSID is written exactly so. */
    public boolean deleteNetWork(String ssid) {
        boolean removed = false;
        for (WifiConfiguration config : getConfiguration()) {
            if (config.SSID != null && config.SSID.equals(ssid)) removed |= wifiManager.removeNetwork(config.networkId);
        }
        wifiManager.saveConfiguration();
        return removed;
    }

    public boolean deleteNetWork(WifiConfiguration config) {
        boolean removed = wifiManager.removeNetwork(config.networkId);
        wifiManager.saveConfiguration();
        return removed;
    }

    public void openWifi() {
        wifiManager.setWifiEnabled(true);
    }

    public void disConnectionWifi(WifiConfiguration config) {
        wifiManager.disableNetwork(config.networkId);
        wifiManager.disconnect();
    }

    /** The current network's encryption from its scan result: 1 none, 2 WEP, 3 WPA/RSN, -1 unknown. */
    public int getEncryptionType() {
        WifiInfo info = getConnectionInfo();
        List<ScanResult> results = getWifiList();
        if (isInvalidSSID(info) || results == null) return -1;
        ScanResult match = null;
        for (ScanResult r : results) {
            if (info.getBSSID() != null && info.getBSSID().equalsIgnoreCase(r.BSSID)) {
                match = r;
                break;
            }
            if (match == null && isSameSSID(info.getSSID(), r.SSID)) match = r;
        }
        return match == null ? -1 : encryptionOf(match.capabilities);
    }

    static int encryptionOf(String capabilities) {
        String c = capabilities == null ? "" : capabilities;
        if (c.contains("WPA") || c.contains("RSN") || c.contains("SAE")) return 3;
        if (c.contains("WEP")) return 2;
        return 1;
    }

    private SharedPreferences settings() {
        return SettingsManager.getSettingInstance(context);
    }

    private List<String> settingList(String key, String def) {
        List<String> list = new ArrayList<String>();
        for (String s : settings().getString(key, def).split(",")) {
            if (!s.trim().isEmpty()) list.add(s.trim());
        }
        return list;
    }

    /** True when every host of the setting resolves to its expected address (no DNS hijack). */
    public boolean checkDns() {
        for (String pair : settingList(KEY_DNS_HOSTS, DEFAULT_DNS_HOSTS)) {
            String[] hostIp = pair.split("=", 2);
            if (hostIp.length < 2) continue;
            boolean found = false;
            try {
                for (InetAddress a : InetAddress.getAllByName(hostIp[0].trim())) {
                    if (a.getHostAddress().equals(hostIp[1].trim())) found = true;
                }
            } catch (IOException e) {
                return false;
            }
            if (!found) return false;
        }
        return true;
    }

    /** True when an HTTPS address of the setting answers with a broken TLS handshake (interception). */
    public boolean checkHttpsHook() {
        for (String url : settingList(KEY_HTTPS_URLS, DEFAULT_HTTPS_URLS)) {
            HttpsURLConnection conn = null;
            try {
                conn = (HttpsURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.connect();
            } catch (SSLException e) {
                return true;
            } catch (IOException | ClassCastException e) {
                // unreachable or not HTTPS: nothing to tell
            } finally {
                if (conn != null) conn.disconnect();
            }
        }
        return false;
    }

    /** True when the ARP table maps two addresses to one hardware address (ARP spoofing). */
    public boolean checkArp() {
        Map<String, String> ipByMac = new HashMap<String, String>();
        try (BufferedReader reader = new BufferedReader(new FileReader(settings().getString(KEY_ARP_PATH, DEFAULT_ARP_PATH)))) {
            reader.readLine();
            String line;
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length < 4 || cols[3].equals("00:00:00:00:00:00")) continue;
                String mac = cols[3].toLowerCase();
                String ip = ipByMac.get(mac);
                if (ip != null && !ip.equals(cols[0])) return true;
                ipByMac.put(mac, cols[0]);
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
