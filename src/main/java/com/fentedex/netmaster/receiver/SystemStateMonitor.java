package com.fentedex.netmaster.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventCpu;
import com.fentedex.netmaster.eventbus.message.EventFlightmodeChanged;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventNetworkSpeed;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolsBarData;
import com.fentedex.netmaster.eventbus.message.EventTodayWeekMonthFolw;
import com.fentedex.netmaster.eventbus.message.EventWifiSignals;
import com.fentedex.netmaster.eventbus.message.EventWifiStateChanged;
import com.fentedex.netmaster.manager.DataPlanManager;
import com.fentedex.netmaster.manager.DataUsageManager;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.CpuUtils;
import com.fentedex.netmaster.utils.FormatUtils;
import com.fentedex.netmaster.utils.NetworkStateUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Turns the phone's state into the app's events: receivers of connectivity, airplane mode, Wi-Fi
 * state and signal strength, and a reader on the main looper that every TICK_MS posts the CPU
 * load, the up/down speed and the Wi-Fi signal, and every FLOW_TICKS ticks the data usage.
 */
public class SystemStateMonitor extends BroadcastReceiver {
    public static final int TICK_MS = 3000;
    public static final int FLOW_TICKS = 10;

    private static SystemStateMonitor current;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService flowReader = Executors.newSingleThreadExecutor();
    private PhoneStateListener signalListener;
    private long lastRx = -1;
    private long lastTx = -1;
    private long lastTime;
    private int ticks;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            readTick();
            handler.postDelayed(this, TICK_MS);
        }
    };

    private SystemStateMonitor(Context context) {
        this.context = context;
    }

    /** Registers the receivers, posts the current connection and starts the periodic readers. */
    public static void start(Context context) {
        if (current != null) {
            current.stop();
        }
        current = new SystemStateMonitor(context.getApplicationContext());
        current.begin();
    }

    private void begin() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(this, filter);
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            signalListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                    EventPoster.postRemote(new EventMobilSignalStrengthsChanged(signalStrength.getLevel() * 25), false);
                }
            };
            tm.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        postConnectionType();
        handler.post(tick);
    }

    /** Stops the readers of an earlier start (its receivers went with its application). */
    private void stop() {
        handler.removeCallbacks(tick);
        flowReader.shutdownNow();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && signalListener != null) {
            tm.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            postConnectionType();
            EventPoster.postRemote(new EventFlightmodeChanged(intent.getBooleanExtra("state", false)), false);
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            EventPoster.postRemote(new EventWifiStateChanged(state == WifiManager.WIFI_STATE_ENABLING
                    || state == WifiManager.WIFI_STATE_ENABLED), false);
        } else {
            postConnectionType();
        }
    }

    /** Posts the current connection (sticky) and stores its type as nm_current_nettype. */
    private void postConnectionType() {
        EventConnectionTypeChanged event = NetworkStateUtils.getCurrentNetworkType(context);
        SettingsManager.getSettingInstance(context).edit()
                .putInt("nm_current_nettype", event.connectionType).commit();
        EventPoster.postRemote(event, true);
    }

    private void readTick() {
        int cpu = CpuUtils.readCpuAverageRatio(false);
        long now = SystemClock.elapsedRealtime();
        long rx = TrafficStats.getTotalRxBytes();
        long tx = TrafficStats.getTotalTxBytes();
        long down = 0;
        long up = 0;
        if (lastRx >= 0 && rx >= lastRx && now > lastTime) {
            down = (rx - lastRx) * 1000 / (now - lastTime);
            up = Math.max(0, tx - lastTx) * 1000 / (now - lastTime);
        }
        lastRx = rx;
        lastTx = tx;
        lastTime = now;
        EventPoster.postRemote(new EventRefreshToolsBarData(cpu, up, down), false);
        EventPoster.postRemote(new EventCpu(cpu), false);
        EventPoster.postRemote(new EventNetworkSpeed(down, up), false);

        if (NetworkStateUtils.isWifi(context)) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            if (info != null) {
                EventPoster.postRemote(new EventWifiSignals(FormatUtils.levelPercent(info.getRssi()),
                        NetworkStateUtils.getWifiSsid(context)), false);
            }
        }
        if (ticks++ % FLOW_TICKS == 0) {
            flowReader.execute(new Runnable() {
                @Override
                public void run() {
                    postDataUsage();
                }
            });
        }
    }

    /** Reads today's, this week's and this month's mobile data (blocking) and posts them sticky. */
    private void postDataUsage() {
        Long[] flow = DataUsageManager.getInstance(context).getTodayWeekMonthMobileFlowValue(context);
        if (flow == null) {
            return;
        }
        Long[] plan = DataPlanManager.getDataPlanFlow(SettingsManager.getSettingInstance(context), flow[0], flow[2]);
        EventTodayWeekMonthFolw event = new EventTodayWeekMonthFolw();
        event.todayFlow = flow[0];
        event.weekFlow = flow[1];
        event.totalMonthFlow = plan[0];
        event.usedFlow = plan[1];
        EventPoster.postRemote(event, true);
    }
}
