/*
 * Runs name lookups for scanned devices on a pool of four threads that is created on first use,
 * and asks each device at most once per manager instance. A query asks the device over UDP for a
 * name, reclassifies the device and, for database devices whose name changed, saves the name and
 * posts an event. It then hands the same object to the listener on the main thread. The pool and
 * the listener are shared state guarded by the instance lock in query and shutdown. After shutdown
 * the listener is null, so results still in flight are dropped.
 */
package com.fentedex.netmaster.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventDeviceInfoChanged;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import de.greenrobot.event.EventBus;

/**
 * Looks up the name of each scanned device (its NetBIOS name, asked of the device itself) and its
 * kind, stores them and reports each device through the listener (main thread) and, when its
 * name changed, EventDeviceInfoChanged.
 */
public class DeviceQueryManager {
    /**
     * Kinds returned by deviceClassify and stored in info.type.
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_MINE = 1;
    public static final int TYPE_ROUTER = 2;
    public static final int TYPE_PHONE = 3;
    public static final int TYPE_COMPUTER = 4;
    public static final int TYPE_TV = 5;
    public static final int TYPE_PRINTER = 6;

    public interface DeviceQueryListener {
        void onDeviceQueryFinish(EventScanWifiDeviceUpdate.DeviceInfo info);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * IPs already queued; an IP stays here even after a failed or empty lookup, so the same
     * manager never asks it again.
     */
    private final Set<String> queried = new HashSet<>();
    private ExecutorService executor;
    private DeviceQueryListener listener;

    public DeviceQueryManager(Context context) {
        // Keeps the application context, so queued tasks hold no Activity.
        this.context = context.getApplicationContext();
    }

    public void setOnDevicesQueryListener(DeviceQueryListener listener) {
        this.listener = listener;
    }

    /** Queries a device once per manager. */
    public synchronized void query(final EventScanWifiDeviceUpdate.DeviceInfo info) {
        // Set.add returns false for a known IP, so a device that repeats in later scan results is
        // not queried again.
        if (!queried.add(info.ip)) {
            return;
        }
        if (executor == null) {
            // Created under the method's lock with four threads, so at most four lookups wait on
            // their 500 ms timeouts at once.
            executor = Executors.newFixedThreadPool(4);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Blocks this worker for up to the 500 ms receive timeout; null when no usable
                // name came back.
                String name = netbiosName(info.ip);
                // A name counts as new only when it is non-empty and different; e.g. a reply "NAS"
                // over a stored "NAS" leaves changed false, so nothing is saved or posted.
                boolean changed = !TextUtils.isEmpty(name) && !name.equals(info.name);
                if (changed) {
                    info.name = name;
                }
                // Runs after the name update, so words in a new name such as "laptop" decide the
                // type; it runs even when the name is unchanged.
                info.type = deviceClassify(info);
                // Only database devices are saved and announced; a plain DeviceInfo just has its
                // fields updated.
                if (changed && info instanceof DeviceDatabase.Device) {
                    DeviceDatabase.getInstance(context).saveDeviceName((DeviceDatabase.Device) info);
                    EventBus.getDefault().post(new EventDeviceInfoChanged(info));
                }
                // The listener field is read on the main thread when this runs, so a shutdown in
                // between suppresses the callback.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onDeviceQueryFinish(info);
                        }
                    }
                });
            }
        });
    }

    /**
     * Interrupts running lookups and drops the listener; results already posted to the main thread
     * then find it null.
     */
    public synchronized void shutdown() {
        if (executor != null) {
            executor.shutdownNow();
        }
        listener = null;
    }

    /** The kind of a device from what is known of it: the phone, the gateway, or words in its names. */
    public static int deviceClassify(EventScanWifiDeviceUpdate.DeviceInfo info) {
        // A null name joins the text as "null", which matches none of the words below.
        String text = info.name + " " + info.mdnsName;
        // The phone and gateway flags win over any words; the vendor joins the text only for
        // database devices.
        if (info instanceof DeviceDatabase.Device) {
            DeviceDatabase.Device device = (DeviceDatabase.Device) info;
            if (device.mine) {
                return TYPE_MINE;
            }
            if (device.gateway) {
                return TYPE_ROUTER;
            }
            text += " " + device.vendor;
        }
        // Locale.US keeps the lowercasing independent of the phone's language, so words like
        // "iphone" still match under a Turkish locale.
        text = text.toLowerCase(Locale.US);
        // The tests run in this order and the first match wins: "Galaxy TV" is a phone, not a TV.
        // Each word also matches inside longer words.
        if (text.matches(".*(iphone|ipad|android|phone|galaxy|pixel).*")) {
            return TYPE_PHONE;
        }
        if (text.matches(".*(tv|chromecast|roku).*")) {
            return TYPE_TV;
        }
        if (text.matches(".*(printer|epson|canon).*")) {
            return TYPE_PRINTER;
        }
        if (text.matches(".*(router|tp-link|netgear|d-link).*")) {
            return TYPE_ROUTER;
        }
        if (text.matches(".*(pc|desktop|laptop|macbook|imac|raspberry|microsoft).*")) {
            return TYPE_COMPUTER;
        }
        return TYPE_UNKNOWN;
    }

    /** Asks the device for its NetBIOS names (node status, UDP 137); the first unique one, or null. */
    static String netbiosName(String ip) {
        // A fixed 50-byte request; only the bytes set below are non-zero, and the rest stay zero
        // from array creation.
        byte[] query = new byte[50];
        query[1] = 0x2A;
        query[5] = 1;
        query[12] = 0x20;
        for (int i = 0; i < 32; i++) {
            query[13 + i] = (byte) (i < 2 ? "CK".charAt(i) : 'A');
        }
        query[47] = 0x21;
        query[49] = 1;
        // try-with-resources closes the socket on every path, including the early return of a
        // name.
        try (DatagramSocket socket = new DatagramSocket()) {
            // receive throws after 500 ms of silence, and the catch turns that into null.
            socket.setSoTimeout(500);
            InetAddress address = InetAddress.getByName(ip);
            socket.send(new DatagramPacket(query, query.length, address, 137));
            byte[] buf = new byte[1024];
            DatagramPacket reply = new DatagramPacket(buf, buf.length);
            socket.receive(reply);
            // The entry count is read from byte 56, and 18-byte entries follow from byte 57.
            int count = buf[56] & 0xFF;
            // The length test stops at entries the reply did not fully carry; e.g. entry 2 starts
            // at 93 and needs a reply length of at least 111.
            for (int n = 0; n < count && 57 + n * 18 + 18 <= reply.getLength(); n++) {
                int off = 57 + n * 18;
                // An entry qualifies when its byte 15 is zero and the top bit of byte 16 is clear;
                // its first 15 bytes, trimmed of padding, become the name.
                if (buf[off + 15] == 0 && (buf[off + 16] & 0x80) == 0) {
                    return new String(buf, off, 15, "US-ASCII").trim();
                }
            }
        } catch (Exception e) {
            // no answer: the device keeps its vendor name
        }
        return null;
    }
}
