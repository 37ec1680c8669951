/*
 * Keeps one map from placement name to its loaded ad for the whole process, created lazily by
 * initInstance. Every access is synchronized on that one instance. An unknown name returns null,
 * and setting a name again replaces its entry.
 */
package com.fentedex.netmaster.ads;

import com.fentedex.netmaster.beans.AdContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Loaded Facebook ads kept per placement, so a placement can show its ad again.
 */
public class AdContentCache {
    private static AdContentCache instance;
    private final Map<String, AdContent> contents = new HashMap<>();

    public static synchronized AdContentCache initInstance() {
        if (instance == null) {
            instance = new AdContentCache();
        }
        return instance;
    }

    public synchronized AdContent getAdContent(String adName) {
        return contents.get(adName);
    }

    public synchronized void setAdContent(String adName, AdContent content) {
        contents.put(adName, content);
    }

    public synchronized void deleteAdContent(String adName) {
        contents.remove(adName);
    }
}
