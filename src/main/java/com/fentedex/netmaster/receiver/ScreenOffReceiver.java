package com.fentedex.netmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.fentedex.netmaster.activity.SmartLockActivity;
import com.fentedex.netmaster.utils.AppUtils;

/**
 * Shows the smart lock screen when the screen turns off, while smart lock is on.
 */
public class ScreenOffReceiver extends BroadcastReceiver {

    public static void register(Context context) {
        context.getApplicationContext().registerReceiver(new ScreenOffReceiver(), new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()) && AppUtils.isSmartlockOpen(context)) {
            Intent lock = new Intent(context, SmartLockActivity.class);
            lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(lock);
        }
    }
}
