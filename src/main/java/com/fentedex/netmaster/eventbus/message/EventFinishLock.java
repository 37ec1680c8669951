package com.fentedex.netmaster.eventbus.message;

/** Asks the lock screen to close. */
public class EventFinishLock {
}
