/*
 * Keeps a map from six-hex-digit MAC prefixes to vendor names, loaded from an asset file by
 * initDatabsee and read by queryName. DeviceDatabase calls initDatabsee before every device query,
 * so the map is filled before it looks up vendors. All access is synchronized on the single
 * instance.
 */
package com.fentedex.netmaster.database;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/** Vendor names by MAC prefix, read from the assets file mac_vendors.txt ("AABBCC<tab>Vendor"). */
public class DatabaseHelper {
    private static DatabaseHelper instance;
    private final Context context;
    private final Map<String, String> vendors = new HashMap<>();

    private DatabaseHelper(Context context) {
        this.context = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        // A new instance, with an empty map, is made when the application context differs from the
        // one held.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Loads the vendor file once. */
    public synchronized void initDatabsee() {
        // Reading is skipped once anything is loaded. A failed or empty load leaves the map empty,
        // so the next call reads the file again.
        if (!vendors.isEmpty()) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(context.getAssets().open("mac_vendors.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 keeps any further tabs inside the vendor name. Lines without a
                // tab, or starting with #, are skipped.
                String[] parts = line.split("\t", 2);
                if (parts.length == 2 && !line.startsWith("#")) {
                    vendors.put(parts[0].trim().toUpperCase(), parts[1].trim());
                }
            }
        } catch (Exception e) {
            // A read error is only printed; entries read before it stay in the map.
            e.printStackTrace();
        }
    }

    /** The vendor of a MAC ("aa:bb:cc:..."), or "" when its prefix is unknown. */
    public synchronized String queryName(String mac) {
        if (mac == null) {
            return "";
        }
        // Example: "aa-bb-cc-11-22-33" becomes "AABBCC112233" and is looked up as "AABBCC". Fewer
        // than six characters gives "".
        String hex = mac.replace(":", "").replace("-", "").toUpperCase();
        String vendor = hex.length() >= 6 ? vendors.get(hex.substring(0, 6)) : null;
        return vendor == null ? "" : vendor;
    }
}
