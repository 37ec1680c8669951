/*
 * Keeps Wi-Fi scan state in its own SQLite file: devices per SSID and MAC, one scan row per SSID,
 * protect records, and the phone's own MACs. A scan must run in order. beginScan stores its start
 * time, and saveScannedDevice stamps each device seen with that same start. saveWifiScanResult
 * then writes the finish time and count, takes the devices marked new and turns them into protect
 * records. Online and offline lists compare each device's last_seen with its SSID's scan start,
 * and every device query adds the vendor from DatabaseHelper.
 */
package com.fentedex.netmaster.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The devices seen on each Wi-Fi (by SSID and MAC), the scans of each Wi-Fi, and the protect
 * records: a new device that joined a Wi-Fi already scanned, unread until the spy-protect screen
 * shows it. A device is online when the last scan of its Wi-Fi saw it.
 */
public class DeviceDatabase extends SQLiteOpenHelper {
    /** Protect record of a new device. */
    public static final int RECORD_NEW_DEVICE = 1;
    /** A scan result is fresh for this long; after it the screen scans again by itself. */
    private static final long AUTO_SCAN_AFTER = 5 * 60 * 1000L;

    private static DeviceDatabase instance;
    private final Context context;

    /** A device as stored and scanned: the event's fields plus its MAC and vendor. */
    public static class Device extends EventScanWifiDeviceUpdate.DeviceInfo {
        public String mac;
        /**
         * Comes from DatabaseHelper.queryName, and is "" when the prefix is unknown. It also
         * serves as the name when no name is stored.
         */
        public String vendor;
        /**
         * query fills this from my_device. On a device passed to saveScannedDevice, it keeps a
         * first sighting from being marked new.
         */
        public boolean mine;
        public boolean gateway;
    }

    /** One protect record. */
    public static class ProtectRecord {
        public String mac;
        public String ip;
        public String name;
        public long time;
        /**
         * Stored as 0 or 1 and read back as != 0.
         */
        public boolean read;
    }

    private DeviceDatabase(Context context) {
        // The file is devices.db at schema version 1; its tables are made in onCreate.
        super(context, "devices.db", null, 1);
        this.context = context;
    }

    public static synchronized DeviceDatabase getInstance(Context context) {
        // A different application context makes a new helper on the same file.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DeviceDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key is (ssid, mac), so the same MAC on two Wi-Fis gives two rows. Each row
        // has its own last_seen and new mark.
        db.execSQL("CREATE TABLE device (ssid TEXT, mac TEXT, ip TEXT, name TEXT, type INTEGER,"
                + " mdns TEXT, last_seen INTEGER, is_new INTEGER, PRIMARY KEY (ssid, mac))");
        // One row per SSID, overwritten by each scan, so only the latest scan's start, finish and
        // count are kept.
        db.execSQL("CREATE TABLE scan (ssid TEXT PRIMARY KEY, my_mac TEXT, start INTEGER,"
                + " finish INTEGER, count INTEGER)");
        db.execSQL("CREATE TABLE protect_record (_id INTEGER PRIMARY KEY AUTOINCREMENT, ssid TEXT,"
                + " type INTEGER, mac TEXT, ip TEXT, name TEXT, time INTEGER, read INTEGER)");
        // MACs of this phone; query flags device rows with a matching MAC as mine.
        db.execSQL("CREATE TABLE my_device (mac TEXT PRIMARY KEY)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Remembers the phone's own MAC, so its row is never taken for a stranger. */
    public void checkMyDeviceInit(String mac) {
        if (mac == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("mac", mac);
        // CONFLICT_IGNORE makes repeated calls with the same MAC leave the single row as it is.
        getWritableDatabase().insertWithOnConflict("my_device", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** Starts a scan of ssid at time start: devices not seen from now on read as offline. */
    public void beginScan(String ssid, long start) {
        ContentValues values = new ContentValues();
        values.put("ssid", key(ssid));
        values.put("start", start);
        // Updates first, then inserts when no row matched. The old finish, count and my_mac stay
        // until saveWifiScanResult runs, so getLastUpdateTime still gives the previous finish
        // while a scan runs.
        if (getWritableDatabase().update("scan", values, "ssid = ?", new String[]{key(ssid)}) == 0) {
            getWritableDatabase().insert("scan", null, values);
        }
    }

    /** Stores a device seen by the scan that began at start; a device never seen before is new. */
    public void saveScannedDevice(String ssid, Device device, long start) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ip", device.ip);
        // last_seen gets the scan's start, not the current time, so it equals the scan row's start
        // and the device counts as online. Example: start 1000 is stored on both, while a device
        // last seen at 900 reads as offline.
        values.put("last_seen", start);
        // A known device gets only its ip and last_seen refreshed; its name, type and new mark are
        // kept.
        if (db.update("device", values, "ssid = ? AND mac = ?", new String[]{key(ssid), device.mac}) == 0) {
            values.put("ssid", key(ssid));
            values.put("mac", device.mac);
            values.put("type", device.type);
            // Only a first sighting is marked new, and never a device flagged as mine.
            values.put("is_new", device.mine ? 0 : 1);
            db.insert("device", null, values);
        }
    }

    /** Stores the name and kind that DeviceQueryManager found for a device, on every Wi-Fi. */
    public void saveDeviceName(Device device) {
        ContentValues values = new ContentValues();
        values.put("name", device.name);
        values.put("type", device.type);
        // Matches by MAC alone, so the rows for that MAC on every SSID get the name and type.
        getWritableDatabase().update("device", values, "mac = ?", new String[]{device.mac});
    }

    /** Takes the new devices of ssid (and clears their mark), by MAC. */
    public Map<String, EventScanWifiDeviceUpdate.DeviceInfo> popNewDevices(String ssid) {
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> map = new HashMap<>();
        // The values are Device objects, named by vendor when no name is stored.
        for (Device device : query("ssid = ? AND is_new = 1", new String[]{key(ssid)})) {
            map.put(device.mac, device);
        }
        ContentValues values = new ContentValues();
        values.put("is_new", 0);
        // Clears the mark on every row of the SSID after reading, so a device marked new is
        // returned once.
        getWritableDatabase().update("device", values, "ssid = ?", new String[]{key(ssid)});
        return map;
    }

    /**
     * New devices of a Wi-Fi scanned before (inited) become unread protect records while device
     * protection is on; those of a first scan are the Wi-Fi's own devices.
     */
    public void saveScanNewDevices(Context context, Map<String, EventScanWifiDeviceUpdate.DeviceInfo> devices,
            String ssid, boolean inited) {
        // When the Wi-Fi is not inited, the new devices are dropped. popNewDevices has already
        // cleared their marks, so such a scan never yields records.
        if (!inited || devices == null || !AppUtils.isDeviceProtectEnabled(context)) {
            return;
        }
        for (Map.Entry<String, EventScanWifiDeviceUpdate.DeviceInfo> entry : devices.entrySet()) {
            ContentValues values = new ContentValues();
            values.put("ssid", key(ssid));
            values.put("type", RECORD_NEW_DEVICE);
            values.put("mac", entry.getKey());
            values.put("ip", entry.getValue().ip);
            values.put("name", entry.getValue().name);
            // Each record is timed at the moment of saving, not at the scan's start or finish.
            values.put("time", System.currentTimeMillis());
            values.put("read", 0);
            getWritableDatabase().insert("protect_record", null, values);
        }
    }

    /** Ends the scan of ssid: its time and device count; then its new devices are recorded. */
    public void saveWifiScanResult(int count, String ssid, String mac, Context context, boolean inited) {
        ContentValues values = new ContentValues();
        values.put("my_mac", mac);
        values.put("finish", System.currentTimeMillis());
        values.put("count", count);
        // This only updates. Without an earlier beginScan for the SSID no row matches, so finish
        // and count are not stored, though the new devices are still popped.
        getWritableDatabase().update("scan", values, "ssid = ?", new String[]{key(ssid)});
        // Must follow all saveScannedDevice calls of the scan, because popNewDevices clears the
        // marks for the whole SSID.
        saveScanNewDevices(context, popNewDevices(ssid), ssid, inited);
    }

    /** The devices of ssid that the last scan saw (online) or did not see. */
    public List<EventScanWifiDeviceUpdate.DeviceInfo> queryDeviceInfoList(String ssid, boolean online) {
        // Online means last_seen >= the SSID's scan start. Example: with start 1000, last_seen
        // 1000 is online and 900 is offline. With no scan row IFNULL gives 0, so every stored
        // device reads as online.
        String seen = "ssid = ? AND last_seen " + (online ? ">=" : "<")
                + " IFNULL((SELECT start FROM scan WHERE scan.ssid = device.ssid), 0)";
        // Copies into a new list typed as the base DeviceInfo; the elements are still Device
        // objects.
        return new ArrayList<EventScanWifiDeviceUpdate.DeviceInfo>(query(seen, new String[]{key(ssid)}));
    }

    public int queryOfflineDeviceCount(String ssid) {
        // Runs the full offline query, vendor lookups included, only to count the rows.
        return queryDeviceInfoList(ssid, false).size();
    }

    /** Fills info's name and kind from the stored device of that MAC; false when none is stored. */
    public boolean queryDeviceInfo(String mac, EventScanWifiDeviceUpdate.DeviceInfo info) {
        Cursor c = getReadableDatabase().query("device", new String[]{"name", "type", "mdns"},
                "mac = ? AND name IS NOT NULL", new String[]{mac}, null, null, "last_seen DESC", "1");
        try {
            if (!c.moveToFirst()) {
                return false;
            }
            info.name = c.getString(0);
            info.type = c.getInt(1);
            // An mdnsName already on info wins over the stored one. When false is returned, info
            // is left as it was.
            if (info.mdnsName == null) {
                info.mdnsName = c.getString(2);
            }
            return true;
        } finally {
            c.close();
        }
    }

    /** Auto scan when the Wi-Fi was never scanned or its last result is old. */
    public boolean needAutoScan(String ssid, String mac) {
        // AUTO_SCAN_AFTER is 300000 ms. A never-scanned Wi-Fi gives 0, so the gap is the whole
        // current time and a scan is due.
        return System.currentTimeMillis() - getLastUpdateTime(ssid, mac) > AUTO_SCAN_AFTER;
    }

    /** When the last scan of ssid finished; 0 if never. */
    public long getLastUpdateTime(String ssid, String mac) {
        Cursor c = getReadableDatabase().query("scan", new String[]{"finish"}, "ssid = ?",
                new String[]{key(ssid)}, null, null, null);
        try {
            // Reads finish from the SSID's scan row, or 0 when there is no row.
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Stores the mDNS names (DeviceInfo.mdnsName) of the devices by IP on the Wi-Fi last scanned by mac. */
    public void saveMDnsName(List<EventScanWifiDeviceUpdate.DeviceInfo> devices, String mac) {
        for (EventScanWifiDeviceUpdate.DeviceInfo info : devices) {
            ContentValues values = new ContentValues();
            values.put("mdns", info.mdnsName);
            // The subquery picks the SSID of the latest-finished scan whose my_mac equals mac. key
            // turns a null mac into "", which matches rows with a null my_mac through IFNULL. With
            // no such scan the subquery yields NULL and nothing is updated. Devices of other SSIDs
            // that share the IP are left alone.
            getWritableDatabase().update("device", values, "ip = ? AND ssid = (SELECT ssid FROM scan"
                    + " WHERE IFNULL(my_mac, '') = ? ORDER BY finish DESC LIMIT 1)", new String[]{info.ip, key(mac)});
        }
    }

    public int getProtectRecordUnreadCount(String ssid, int type) {
        Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM protect_record"
                + " WHERE ssid = ? AND type = ? AND read = 0", new String[]{key(ssid), String.valueOf(type)});
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    /** The protect records of ssid, newest first. */
    public List<ProtectRecord> queryProtectRecords(String ssid) {
        List<ProtectRecord> list = new ArrayList<>();
        Cursor c = getReadableDatabase().query("protect_record", new String[]{"mac", "ip", "name", "time", "read"},
                "ssid = ?", new String[]{key(ssid)}, null, null, "time DESC, _id DESC");
        try {
            while (c.moveToNext()) {
                ProtectRecord r = new ProtectRecord();
                r.mac = c.getString(0);
                r.ip = c.getString(1);
                r.name = c.getString(2);
                r.time = c.getLong(3);
                r.read = c.getInt(4) != 0;
                list.add(r);
            }
        } finally {
            c.close();
        }
        return list;
    }

    public void markProtectRecordsRead(String ssid) {
        ContentValues values = new ContentValues();
        values.put("read", 1);
        // Marks every record of the SSID read, whatever its type.
        getWritableDatabase().update("protect_record", values, "ssid = ?", new String[]{key(ssid)});
    }

    /** A missing SSID (no Wi-Fi) is stored and looked up as "". */
    private static String key(String ssid) {
        return ssid == null ? "" : ssid;
    }

    private List<Device> query(String where, String[] args) {
        List<Device> list = new ArrayList<>();
        // Loads the vendor map first, so queryName below has data. Once the map holds entries,
        // later calls return at once.
        DatabaseHelper.getInstance(context).initDatabsee();
        Cursor c = getReadableDatabase().query("device", new String[]{"mac", "ip", "name", "type", "mdns",
                "EXISTS (SELECT 1 FROM my_device WHERE my_device.mac = device.mac)"}, where, args, null, null, "ip");
        try {
            while (c.moveToNext()) {
                Device d = new Device();
                d.mac = c.getString(0);
                d.ip = c.getString(1);
                d.name = c.getString(2);
                d.type = c.getInt(3);
                d.mdnsName = c.getString(4);
                d.mine = c.getInt(5) != 0;
                d.vendor = DatabaseHelper.getInstance(context).queryName(d.mac);
                if (d.name == null) {
                    // The fallback is set only on the returned object. The stored name stays null,
                    // so queryDeviceInfo still skips this row.
                    d.name = d.vendor;
                }
                list.add(d);
            }
        } finally {
            c.close();
        }
        return list;
    }
}
