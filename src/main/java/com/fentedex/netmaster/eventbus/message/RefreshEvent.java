package com.fentedex.netmaster.eventbus.message;

/** Asks the data-usage figures to refresh. */
public class RefreshEvent {
}
