/*
 * Carries one mobile signal reading; its range is not checked here.
 */
package com.fentedex.netmaster.eventbus.message;

/** The mobile signal strength in percent (0..100), as SignalUtils.getSignalLevel takes it. */
public class EventMobilSignalStrengthsChanged {
    public int strength;

    public EventMobilSignalStrengthsChanged(int strength) {
        this.strength = strength;
    }
}
