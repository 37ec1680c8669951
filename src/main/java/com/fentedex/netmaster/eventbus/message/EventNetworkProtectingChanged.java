/*
 * Carries the new protection state; true means protection is on.
 */
package com.fentedex.netmaster.eventbus.message;

/** Network protection switched on or off. */
public class EventNetworkProtectingChanged {
    public boolean state;

    public EventNetworkProtectingChanged(boolean state) {
        this.state = state;
    }
}
