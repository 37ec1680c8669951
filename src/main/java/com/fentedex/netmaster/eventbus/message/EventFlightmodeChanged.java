/*
 * Carries the new airplane-mode state; true means it was switched on.
 */
package com.fentedex.netmaster.eventbus.message;

/** Airplane mode switched on or off. */
public class EventFlightmodeChanged {
    public boolean enabled;

    public EventFlightmodeChanged(boolean enabled) {
        this.enabled = enabled;
    }
}
