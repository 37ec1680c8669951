/*
 * Carries the list it is given as a public field, so receivers see the sender's own list.
 */
package com.fentedex.netmaster.eventbus.message;

import java.util.List;

/** The packages a boost has just stopped. */
public class EventBoostApps {
    public List<String> packages;

    public EventBoostApps(List<String> packages) {
        this.packages = packages;
    }
}
