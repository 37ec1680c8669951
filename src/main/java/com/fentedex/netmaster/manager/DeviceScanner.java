/*
 * One instance, made by init and registered on the EventBus, runs one scan at a time on EventBus's
 * background thread. A scan builds the host list from the DHCP or Wi-Fi address and adds the phone
 * itself. It then probes all hosts on 32 threads while the calling thread waits for them in order,
 * reading the ARP table after every 32 probes. Each new ARP entry gets its vendor and kind, is
 * saved under the scan's SSID and start time, and joins a map keyed by MAC. Every post carries a
 * copy of that map; the last one has state -1 and the device count.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fentedex.netmaster.activity.DevicesNeoActivity;
import com.fentedex.netmaster.database.DatabaseHelper;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventDeviceRefresh;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import de.greenrobot.event.EventBus;

/**
 * Answers EventDeviceRefresh: probes every host of the subnet of the phone's own Wi-Fi address
 * (so their MACs enter the ARP table), reads the ARP table (path from the setting
 * "arp_table_path") and posts EventScanWifiDeviceUpdate with the progress and the devices found.
 */
public class DeviceScanner {
    /**
     * The setting lets the ARP table be read from another file; the default is the kernel's table.
     */
    public static final String KEY_ARP_PATH = "arp_table_path";
    public static final String DEFAULT_ARP_PATH = "/proc/net/arp";
    /**
     * Milliseconds each reachability probe may take.
     */
    private static final int PROBE_TIMEOUT = 300;
    /**
     * Sets both the number of probe threads and how many finished probes trigger an ARP read and a
     * progress post.
     */
    private static final int BATCH = 32;

    private static DeviceScanner instance;
    private final Context context;
    private boolean scanning;

    private DeviceScanner(Context context) {
        this.context = context;
    }

    public static void init(Context context) {
        // A repeated init unregisters the old instance, so a refresh event is never handled twice.
        if (instance != null) {
            EventBus.getDefault().unregister(instance);
        }
        instance = new DeviceScanner(context.getApplicationContext());
        EventBus.getDefault().register(instance);
    }

    /**
     * EventBus calls onEventAsync methods on a background thread, so this blocking scan stays off
     * the poster's thread.
     */
    public void onEventAsync(EventDeviceRefresh event) {
        synchronized (this) {
            // A refresh that arrives mid-scan is dropped, not queued, and its tag gets no events
            // of its own.
            if (scanning) {
                return;
            }
            scanning = true;
        }
        try {
            scan(event.tag);
        } finally {
            synchronized (this) {
                scanning = false;
            }
        }
    }

    private void scan(int tag) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        DhcpInfo dhcp = wifi.getDhcpInfo();
        // The DHCP address is preferred; when both sources give 0, hosts stays empty, the phone is
        // not added and the scan ends with two posts of an empty map.
        int ip = dhcp != null && dhcp.ipAddress != 0 ? dhcp.ipAddress : (info != null ? info.getIpAddress() : 0);
        // Addresses are little-endian ints; at most a /24 around the phone is probed.
        int mask = dhcp != null && dhcp.netmask != 0 ? dhcp.netmask | 0x00FFFFFF : 0x00FFFFFF;
        EventScanWifiDeviceUpdate update = new EventScanWifiDeviceUpdate();
        update.tag = tag;
        update.ssid = DevicesNeoActivity.getDevicesSSID(info);
        update.gatewayIp = dhcp != null && dhcp.gateway != 0 ? toIp(dhcp.gateway) : null;
        List<String> hosts = new ArrayList<>();
        if (ip != 0) {
            int base = ip & mask;
            int count = Integer.reverseBytes(~mask);
            for (int h = 1; h < count; h++) {
                hosts.add(toIp(base | Integer.reverseBytes(h)));
            }
        }
        // Progress is counted in probes, so maxProgress is the number of hosts.
        update.maxProgress = hosts.size();
        long start = System.currentTimeMillis();
        DeviceDatabase database = DeviceDatabase.getInstance(context);
        // The scan is opened with its start time before any device is saved under it.
        database.beginScan(update.ssid, start);
        DatabaseHelper.getInstance(context).initDatabsee();
        HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> found = new HashMap<>();
        if (ip != 0) {
            // The phone is added first and flagged mine, so classification gives it TYPE_MINE
            // whatever its vendor.
            DeviceDatabase.Device me = new DeviceDatabase.Device();
            me.ip = toIp(ip);
            me.mac = info != null && info.getMacAddress() != null ? info.getMacAddress() : "02:00:00:00:00:00";
            me.mine = true;
            add(found, me, update, start);
        }
        // The first post, made before any probing, shows the phone at progress 0.
        post(update, 0, 0, found);
        // A pool of BATCH threads; the result of each probe is ignored, because only the ARP table
        // is read afterwards.
        ExecutorService pool = Executors.newFixedThreadPool(BATCH);
        List<Future<?>> probes = new ArrayList<>();
        for (final String host : hosts) {
            probes.add(pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        InetAddress.getByName(host).isReachable(PROBE_TIMEOUT);
                    } catch (Exception e) {
                        // an unreachable host simply stays out of the ARP table
                    }
                }
            }));
        }
        // Futures are awaited in submission order, so progress n + 1 means the first n + 1 hosts
        // are done; with 254 hosts the ARP table is read after 32, 64, ... 224 and 254.
        for (int n = 0; n < probes.size(); n++) {
            try {
                probes.get(n).get();
            } catch (Exception e) {
                // counted as probed
            }
            if ((n + 1) % BATCH == 0 || n == probes.size() - 1) {
                readArp(found, hosts, update, start);
                post(update, 0, n + 1, found);
            }
        }
        // Every future has finished by now, so shutdown only releases idle threads.
        pool.shutdown();
        // The count is set just before the final post, which is the only post with state -1 and
        // progress at maxProgress.
        update.deviceCount = found.size();
        post(update, -1, update.maxProgress, found);
    }

    private void readArp(HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> found, List<String> hosts,
            EventScanWifiDeviceUpdate update, long start) {
        // The path is read on every call, so a changed setting applies from the next batch.
        String path = SettingsManager.getSettingInstance(context).getString(KEY_ARP_PATH, DEFAULT_ARP_PATH);
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            // The first line is the column header and is discarded.
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                // IP, HW type, flags, MAC, mask, device; flags 0x0 is an incomplete entry
                if (cols.length < 4 || "0x0".equals(cols[2]) || "00:00:00:00:00:00".equals(cols[3])
                        || !hosts.contains(cols[0]) || found.containsKey(cols[3].toLowerCase())) {
                    // Skips short or incomplete lines, zero MACs, IPs outside the probed hosts and
                    // MACs already found, so each device is added once per scan even though the
                    // table is reread every batch.
                    continue;
                }
                DeviceDatabase.Device device = new DeviceDatabase.Device();
                device.ip = cols[0];
                // MACs are lowercased to match the map keys checked above.
                device.mac = cols[3].toLowerCase();
                // The gateway is recognised only by matching the DHCP gateway's IP string.
                device.gateway = cols[0].equals(update.gatewayIp);
                add(found, device, update, start);
            }
        } catch (Exception e) {
            // A missing or unreadable file leaves this batch without new devices, and the scan
            // goes on.
            e.printStackTrace();
        }
    }

    private void add(HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> found, DeviceDatabase.Device device,
            EventScanWifiDeviceUpdate update, long start) {
        // The vendor is looked up before classifying, so its words can decide the kind.
        device.vendor = DatabaseHelper.getInstance(context).queryName(device.mac);
        device.type = DeviceQueryManager.deviceClassify(device);
        DeviceDatabase.getInstance(context).saveScannedDevice(update.ssid, device, start);
        // Keyed by MAC, which readArp checks to skip repeats.
        found.put(device.mac, device);
    }

    private static void post(EventScanWifiDeviceUpdate update, int state, int progress,
            HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> found) {
        EventScanWifiDeviceUpdate event = new EventScanWifiDeviceUpdate();
        event.state = state;
        event.gatewayIp = update.gatewayIp;
        event.ssid = update.ssid;
        event.deviceCount = update.deviceCount;
        event.maxProgress = update.maxProgress;
        event.progress = progress;
        event.tag = update.tag;
        // A copy, so subscribers never see the map change while the scan keeps adding to it.
        event.devices = new HashMap<>(found);
        EventPoster.postRemote(event, true);
    }

    private static String toIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >>> 24) & 0xFF);
    }
}
