package com.fentedex.netmaster.activity;

/**
 * Another name of the lock screen (NotificationAdapter tests for it); SmartLockActivity is the
 * screen itself.
 */
public class ScreenLockProtectActivity extends LockScreenActivity {
}
