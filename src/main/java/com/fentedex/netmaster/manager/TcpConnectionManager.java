package com.fentedex.netmaster.manager;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Counts the TCP connections of each app (by uid and kernel state) from the kernel's TCP tables;
 * the IPv4 table's path comes from the setting "tcp_table_path", the IPv6 one is that path + "6".
 */
public class TcpConnectionManager {
    public static final String KEY_TCP_PATH = "tcp_table_path";
    public static final String DEFAULT_TCP_PATH = "/proc/net/tcp";
    public static final int STATE_ESTABLISHED = 0x01;
    public static final int STATE_LISTEN = 0x0A;

    private static TcpConnectionManager instance;
    private final Context context;
    private Map<String, Integer> counts = new HashMap<>();

    private TcpConnectionManager(Context context) {
        this.context = context;
    }

    public static synchronized TcpConnectionManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TcpConnectionManager(context.getApplicationContext());
        }
        return instance;
    }

    /** Reads the tables again. */
    public void reloadActiveTcpConnections() {
        String path = SettingsManager.getSettingInstance(context).getString(KEY_TCP_PATH, DEFAULT_TCP_PATH);
        Map<String, Integer> map = new HashMap<>();
        read(path, map);
        read(path + "6", map);
        synchronized (this) {
            counts = map;
        }
    }

    /** Rows: "sl local rem st tx:rx tr:when retrnsmt uid ..." with st in hex. */
    private static void read(String path, Map<String, Integer> map) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line = reader.readLine();
            while ((line = reader.readLine()) != null) {
                String[] cols = line.trim().split("\\s+");
                if (cols.length > 7) {
                    String key = cols[7] + "/" + Integer.parseInt(cols[3], 16);
                    Integer n = map.get(key);
                    map.put(key, n == null ? 1 : n + 1);
                }
            }
        } catch (Exception e) {
            // an unreadable table counts no connections
        }
    }

    /** The connections in state of the app's uid. */
    public synchronized int getTcpConnections(String packageName, int state) {
        try {
            int uid = context.getPackageManager().getApplicationInfo(packageName, 0).uid;
            Integer n = counts.get(uid + "/" + state);
            return n == null ? 0 : n;
        } catch (Exception e) {
            return 0;
        }
    }
}
