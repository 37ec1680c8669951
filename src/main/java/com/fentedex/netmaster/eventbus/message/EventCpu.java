/*
 * Carries one CPU load reading, in percent, for event bus receivers.
 */
package com.fentedex.netmaster.eventbus.message;

/** The CPU load in percent. */
public class EventCpu {
    public int cpuPercent;

    public EventCpu(int cpuPercent) {
        this.cpuPercent = cpuPercent;
    }
}
