package com.fentedex.netmaster.eventbus.message;

/** Refreshes the warning marks of the tools bar: b devices, c data plan. */
public class EventRefreshToolbarWarningState {
    public boolean b;
    public boolean c;
}
