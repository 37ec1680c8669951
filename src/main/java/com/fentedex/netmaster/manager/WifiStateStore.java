package com.fentedex.netmaster.manager;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fentedex.netmaster.dao.DaoMaster;
import com.fentedex.netmaster.dao.WifiConfigDao;
import com.fentedex.netmaster.dao.WifiConfigurationBeanDao;
import com.fentedex.netmaster.domain.WifiRecord;

import java.util.List;

/** Writes what happens to a Wi-Fi network into its WifiRecord (one per SSID). */
public class WifiStateStore {
    private static WifiStateStore instance;
    private final Context context;
    private final WifiManager wifiManager;

    private WifiStateStore(Context context) {
        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public static synchronized WifiStateStore getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) instance = new WifiStateStore(app);
        return instance;
    }

    private WifiRecord record(String ssid) {
        String name = WifiConnectionManager.convertValidString(ssid);
        List<WifiRecord> list = WifiConfigDao.queryWifiConfigurationBean(context, DaoMaster.getWifiDao(context).queryBuilder().where(WifiConfigurationBeanDao.Properties.Ssid.eq(name)));
        if (!list.isEmpty()) return list.get(0);
        WifiRecord record = new WifiRecord();
        record.setSsid(name);
        return record;
    }

    private void save(WifiRecord record) {
        if (!record.getSsid().isEmpty()) DaoMaster.getWifiDao(context).insertOrReplace(record);
    }

    /** Type 1: a connect with a newly typed password; 2: a saved configuration or a completed connect. */
    public synchronized void updateState(String ssid, int type) {
        WifiRecord record = record(ssid);
        record.setLastConnectState(type);
        record.setLastConnectTime(System.currentTimeMillis());
        record.setConnectTimes(record.getConnectTimes() + 1);
        save(record);
    }

    /** Stores the password under the network that has this BSSID in the scan results. */
    public synchronized void updatePassword(String bssid, String password) {
        String ssid = null;
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult r : results) {
                if (r.BSSID != null && r.BSSID.equalsIgnoreCase(bssid)) ssid = r.SSID;
            }
        }
        if (ssid == null) return;
        WifiRecord record = record(ssid);
        record.setRSSID(bssid);
        record.setPassWord(password);
        save(record);
    }

    /** The current network's safety result: 1 weak encryption, 2 DNS, 3 ARP, 4 HTTPS, 5 safe. */
    public synchronized void updateSafe(int level) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (WifiConnectionManager.isInvalidSSID(info)) return;
        WifiRecord record = record(info.getSSID());
        record.setRSSID(info.getBSSID());
        record.setSafeTestResult(level);
        record.setSafeTestTime(System.currentTimeMillis());
        save(record);
    }

    /** The current network's measured download speed. */
    public synchronized void updateSpeed(long speed) {
        WifiInfo info = wifiManager.getConnectionInfo();
        if (WifiConnectionManager.isInvalidSSID(info)) return;
        WifiRecord record = record(info.getSSID());
        record.setHistorySpeed(speed);
        record.setHistorySpeedTime(System.currentTimeMillis());
        save(record);
    }
}
