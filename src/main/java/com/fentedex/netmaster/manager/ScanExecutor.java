package com.fentedex.netmaster.manager;

import android.content.Context;

import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Runs the name look-ups of each scan update, one update after another. */
public class ScanExecutor {
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /** Hands the devices of one scan update to the DeviceQueryManager. */
    public static class ScanTask implements Runnable {
        private final HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices;
        private final DeviceQueryManager queryManager;

        public ScanTask(HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> devices,
                DeviceQueryManager queryManager, String myMac, String gateway, Context context) {
            this.devices = devices == null ? new HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo>() : devices;
            this.queryManager = queryManager;
        }

        @Override
        public void run() {
            for (EventScanWifiDeviceUpdate.DeviceInfo info : new ArrayList<>(devices.values())) {
                queryManager.query(info);
            }
        }
    }

    public Future<?> submit(ScanTask task) {
        return executor.submit(task);
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
