/*
 * Holds one immutable pair of download and upload speeds, set once in the constructor.
 */
package com.fentedex.netmaster.eventbus.message;

/** The current download and upload speed, bytes per second. */
public class EventNetworkSpeed {
    private final long downloadSpeed;
    private final long uploadSpeed;

    public EventNetworkSpeed(long downloadSpeed, long uploadSpeed) {
        this.downloadSpeed = downloadSpeed;
        this.uploadSpeed = uploadSpeed;
    }

    public long getDownloadSpeed() {
        return downloadSpeed;
    }

    /**
     * Returns the upload speed, despite the spelling of its name.
     */
    public long getUploadSpedd() {
        return uploadSpeed;
    }
}
