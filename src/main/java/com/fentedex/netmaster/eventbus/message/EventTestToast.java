package com.fentedex.netmaster.eventbus.message;

/** Shows a test toast on the home page. */
public class EventTestToast {
}
