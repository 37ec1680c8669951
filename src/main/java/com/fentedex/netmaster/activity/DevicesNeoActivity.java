/*
 * Shows the devices on the current Wi-Fi network, runs device scans, and switches between Wi-Fi,
 * mobile-data and disconnected layouts. onCreate builds the views and starts database setup on a
 * background thread. Once both the database and the list are ready, checkConnectionType replays
 * the current connection through the same handler that bus events use. The Wi-Fi path loads stored
 * devices and may start a scan. startDetect asks for a scan tagged 37, scan updates are appended
 * to the list until a final state of -1 saves the result, and uiHandler moves progress, signal and
 * end-of-scan work onto the main thread. scanState, wifiModeOpen, ssid and macAddress are shared
 * by all of these paths and decide which calls take effect.
 */
package com.fentedex.netmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;
import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ads.AdUnitConfig;
import com.fentedex.netmaster.ads.NativeAdController;
import com.fentedex.netmaster.adapter.DeviceListAdapter2;
import com.fentedex.netmaster.database.DatabaseHelper;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventDeviceInfoChanged;
import com.fentedex.netmaster.eventbus.message.EventDeviceRefresh;
import com.fentedex.netmaster.eventbus.message.EventMobilSignalStrengthsChanged;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.eventbus.message.EventRefreshToolbarWarningState;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.eventbus.message.EventWifiOpenRequest;
import com.fentedex.netmaster.manager.DeviceQueryManager;
import com.fentedex.netmaster.manager.ScanExecutor;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.DevicePromptView;
import com.fentedex.netmaster.utils.LayoutUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.utils.SignalUtils;
import com.fentedex.netmaster.utils.StatisticsUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.WifiScanner;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.DeviceListHeaderView;
import com.fentedex.netmaster.view.SignalView;

import java.net.Inet4Address;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The onEventMainThread and onEventAsync methods follow the greenrobot EventBus subscriber naming
 * style. onDeviceQueryFinish receives results from the DeviceQueryManager that scan tasks are
 * submitted to.
 */
public class DevicesNeoActivity extends BaseActivity implements View.OnClickListener, DeviceQueryManager.DeviceQueryListener {
    private ListView listView;
    private View footerView;
    private DeviceListHeaderView headerView;
    private TextView detectButton;
    private LinearLayout wifiDevicesLayout;
    private RelativeLayout openWifiButton;
    private ActionBar actionBar;
    private View loadingLayout;
    private LinearLayout notConnectionLayout;
    /**
     * Cleared by startDetect, filled from the database by refreshDeviceList, and added to by each
     * accepted scan update.
     */
    private DeviceListAdapter2 deviceAdapter;
    private View flightView;

    private DeviceQueryManager deviceQueryManager;

    private SignalView signalView;

    /**
     * Non-null only while the mobile-data layout runs its periodic refresh; it is created by
     * startAutoRefresh and cancelled by stopAutoRefresh.
     */
    private Timer scanTimer;

    private NativeAdController adController;

    /**
     * Copied from the latest accepted scan update, then read by uiHandler message 0 when it sizes
     * the progress bar.
     */
    private int maxProgress = 100;

    private int progress = 0;

    /**
     * Set on the database-init thread once setup finishes. It gates connection handling, scan
     * updates and automatic scans.
     */
    private boolean databaseReady = false;

    /**
     * True from openWifiMode until closeWifiMode. startDetect and autoScanIfNeeded do nothing
     * while it is false.
     */
    private boolean wifiModeOpen = false;

    /**
     * 0 means idle and 1 means a scan is running; startDetect sets 1 and onDetectEnd resets it to
     * 0.
     */
    private int scanState = 0;

    DevicePromptView devicePrompt;
    /**
     * Empty when the SSID is unavailable and null after closeWifiMode; scan updates whose SSID
     * does not equal it contribute no devices.
     */
    private String ssid = null;

    private String macAddress = null;

    /**
     * Makes checkConnectionType run its body once, even if both readiness callbacks reach it.
     */
    boolean connectionHandled = false;
    /**
     * Set 100 ms after initViews, once the list and its header exist.
     */
    boolean listReady = false;

    /**
     * While true, autoScanIfNeeded skips the automatic scan and schedules resetAutoScanRunnable to
     * clear this flag 500 ms later.
     */
    boolean autoScanDelaying = false;

    /**
     * Sums the visible time over every onStart/onStop pair.
     */
    long totalStayTime = 0;
    private ScanExecutor scanExecutor;

    long startTimeMillis = 0;

    /**
     * Posted by autoScanIfNeeded with a 500 ms delay. Removing any earlier copy first keeps only
     * one reset pending.
     */
    private Runnable resetAutoScanRunnable = new Runnable() {
        @Override
        public void run() {
            autoScanDelaying = false;
        }
    };

    /**
     * Created as a field on the main thread, so its messages run there. Code 0 updates progress, 1
     * fills the bar, 3 updates the mobile signal bars, and 6 ends detection.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 0:
                devicePrompt.scanProgressBar.setMax(maxProgress);
                // The bar is held below full until message 1 arrives. Example: with maxProgress
                // 100 and progress 120, it shows (int)(100 * 0.99F) = 99.
                if (progress >= maxProgress) {
                    devicePrompt.scanProgressBar.setProgress((int) (maxProgress * 0.99F));
                } else {
                    devicePrompt.scanProgressBar.setProgress(progress);
                }
                break;
            case 1:
                devicePrompt.scanProgressBar.setProgress(maxProgress);
                break;
            case 3:
                // Only a positive strength changes the bars. The level is computed over 3 bars,
                // matching setNUMBER(3) in initViews.
                if (msg.arg1 > 0) {
                    signalView.setState(SignalUtils.getSignalLevel(msg.arg1, 3));
                }
                break;
            case 6:
                // Detection state is reset before the online count is reported.
                onDetectEnd();
                reportOnlineDeviceCount();
                break;
            }
        }
    };

    WifiScanner wifiScanner;

    /**
     * Views, listeners and the ad must exist before the query manager, the database thread and the
     * SSID lookup use them.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_devices_neo);
        StatusBarUtils.translucentStatusBar(this);
        initViews();
        initListeners();
        initAd();
        deviceQueryManager = new DeviceQueryManager(this);
        deviceQueryManager.setOnDevicesQueryListener(this);
        scanExecutor = new ScanExecutor();
        WifiManager wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // If no connection info is returned, macAddress stays null and the device-record check is
        // skipped.
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
            DeviceDatabase.getInstance(DevicesNeoActivity.this).checkMyDeviceInit(macAddress);
        }
        registerEvent(true);
        // The database init and the delayed runnable in initViews can finish in either order. Each
        // one checks the other's flag, and connectionHandled stops a second call from repeating
        // the work.
        new Thread() {
            @Override public void run() {
                DatabaseHelper.getInstance(getApplicationContext()).initDatabsee();
                databaseReady = true;
                runOnUiThread(new Runnable() {
                    @Override public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        if (listReady) {
                            checkConnectionType();
                        }
                    }
                });
            }
        }.start();
        // A null wifiInfo gives an empty SSID, so saveNewDevices then works with "".
        ssid = getDevicesSSID(wifiInfo);
        saveNewDevices(ssid);

        // The "from" extra names the entry point. Value 2 opens the protection screen when
        // protection is enabled and there are unread records for this SSID.
        int from = getIntent().getIntExtra("from", -1);
        if (from == 2) {
            boolean deviceProtectEnabled = AppUtils.isDeviceProtectEnabled(DevicesNeoActivity.this);
            int unreadCount = DeviceDatabase.getInstance(this).getProtectRecordUnreadCount(ssid, 1);
            if (deviceProtectEnabled && unreadCount > 0) {
                toSpyProtect();
            }
        } else if (from == 5) {
            if (wifiModeOpen && scanState == 0) {
                boolean deviceProtectEnabled = AppUtils.isDeviceProtectEnabled(DevicesNeoActivity.this);
                if (!deviceProtectEnabled) {
                    devicePrompt.showProtectDialog(true);
                }
            }
        }
        ActivityNavigator.showSplash(getIntent(), this);
    }

    @Override protected void onPause() {
        super.onPause();
        // Reports the time since the last onStart under this screen's name.
        StatisticsUtils.statisticsStayTime("DevicesNeoActivity", startTimeMillis);
    }

    @Override protected void onStart() {
        super.onStart();
        startTimeMillis = System.currentTimeMillis();
    }

    /**
     * Takes the new-device records stored for the SSID and saves them. It also passes whether a
     * full scan has already completed for that SSID.
     */
    private void saveNewDevices(String ssid) {
        Map<String, EventScanWifiDeviceUpdate.DeviceInfo> map =
                DeviceDatabase.getInstance(this).popNewDevices(ssid);
        DeviceDatabase.getInstance(this)
                .saveScanNewDevices(this, map, ssid, isWifiScanInited(this, ssid));
    }

    private void initViews() {
        listView = findViewById(R.id.list_view);
        detectButton = findViewById(R.id.tv_detect);

        LinearLayout llActionBarDetect = findViewById(R.id.ll_actionbar_detect);
        // In a reversed (right-to-left) layout, the detect button and its container align left
        // instead of right.
        if (LayoutUtils.isLayoutReverse(this)) {
            detectButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            llActionBarDetect.setGravity(Gravity.LEFT);
        } else {
            detectButton.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            llActionBarDetect.setGravity(Gravity.RIGHT);
        }
        // Stays hidden until openWifiMode finds the database ready, or until a scan ends.
        detectButton.setVisibility(View.GONE);
        actionBar = findViewById(R.id.actionbar);
        loadingLayout = findViewById(R.id.loading_layout);
        notConnectionLayout = findViewById(R.id.ll_not_connection_wifi);
        wifiDevicesLayout = findViewById(R.id.ll_wifi_devices_info);
        openWifiButton = findViewById(R.id.open_wifi_button);
        signalView = findViewById(R.id.signalView);
        signalView.setFillColor(getResources().getColor(R.color.main_page_wifi_blue_color1));
        signalView.setBackColor(getResources().getColor(R.color.main_page_wifi_blue_color2));
        signalView.setNUMBER(3);
        signalView.setState(0);

        flightView = findViewById(R.id.flightView);
        headerView = new DeviceListHeaderView(this);
        // The prompt view wraps part of the header and is shared with the adapter, so both update
        // the same progress and protection widgets.
        devicePrompt = new DevicePromptView(this, headerView.findViewById(R.id.ll_device_prompt_info));
        listView.addHeaderView(headerView);

        footerView = LayoutInflater.from(this).inflate(R.layout.layout_devices_list_footer, null);
        // Hidden until updateOfflineVisibility finds offline devices for the current SSID.
        footerView.setVisibility(View.GONE);
        listView.addFooterView(footerView);

        deviceAdapter = new DeviceListAdapter2(this, devicePrompt);
        listView.setAdapter(deviceAdapter);

        // The 100 ms delay lets the list lay out before connection handling starts filling it.
        listView.postDelayed(new Runnable() {
            @Override public void run() {
                listReady = true;
                if (databaseReady) {
                    checkConnectionType();
                }
            }
        }, 100);
    }

    private void initListeners() {
        openWifiButton.setOnClickListener(this);
        detectButton.setOnClickListener(this);
        footerView.findViewById(R.id.btn_device_offline).setOnClickListener(this);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        // Used by startDetect, and stopped by closeWifiMode, scanFinishRunnable and onDestroy.
        wifiScanner = new WifiScanner(this);
    }

    /**
     * Reads the active network once and sends it through onEventMainThread, so the first layout
     * uses the same rules as later connection-change events.
     */
    private void checkConnectionType() {
        if (!connectionHandled) {
            connectionHandled = true;
            devicePrompt.promptView.setVisibility(View.VISIBLE);
            ConnectivityManager manager =
                    (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            onEventMainThread(new EventConnectionTypeChanged(manager.getActiveNetworkInfo()));
        }
    }

    /**
     * The ad is refreshed on every resume. Each "from" value gets its own analytics event, and the
     * header's result time is updated.
     */
    @Override protected void onResume() {
        super.onResume();
        adController.refreshAd();
        FlurryAgent.logEvent("蹭网检测页面");
        switch (getIntent().getIntExtra("from", -1)) {
        case 2:// toolbar
            FlurryAgent.logEvent("蹭网检测页面--工具栏");
            break;
        case 3:// 保护记录
            FlurryAgent.logEvent("蹭网检测页面--保护记录");
            break;
        case 4:// toast
            FlurryAgent.logEvent("蹭网检测页面--新闻Toast");
            break;
        case 5:// 保护未开启通知
            FlurryAgent.logEvent("蹭网检测页面--保护未开启通知");
            break;
        case 6: // widget
            FlurryAgent.logEvent("蹭网检测页面--widget");
            break;
        }
        headerView.updateResultTime();
    }

    /**
     * From values 1 through 7 count as entries from inside the app, so back navigation first
     * returns to the main screen.
     */
    private boolean isFromInternalEntry() {
        int from = getIntent().getIntExtra("from", -1);
        return from == 1 || from == 2 || from == 4 || from == 3 || from == 5 || from == 6
                || from == 7;
    }

    /**
     * The new "from" is written into the current intent, so onResume and isFromInternalEntry read
     * the latest entry point.
     */
    @Override protected void onNewIntent(Intent intent) {
        int from = intent.getIntExtra("from", -1);
        getIntent().putExtra("from", from);
        switch (from) {
        case 1:
            break;
        case 2:// toolbar
            devicePrompt.updateRecordUnreadDisplay();
            // Uses the prompt's protectEnabled and unreadCount fields right after
            // updateRecordUnreadDisplay refreshes them.
            if (devicePrompt.protectEnabled && devicePrompt.unreadCount > 0) {
                toSpyProtect();
            }
            break;
        case 3:// 保护记录
            boolean deviceProtectEnabled = AppUtils.isDeviceProtectEnabled(DevicesNeoActivity.this);
            devicePrompt.setDeviceProtectView(deviceProtectEnabled);
            devicePrompt.updateRecordUnreadDisplay();
            // A scan is only considered once the database exists, because needAutoScan queries it.
            if (databaseReady) {
                autoScanIfNeeded();
            }
            break;
        case 5:// 保护未开启通知
            if (wifiModeOpen && scanState == 0) {
                boolean protect = AppUtils.isDeviceProtectEnabled(DevicesNeoActivity.this);
                if (!protect) {
                    devicePrompt.showProtectDialog(true);
                }
            }
            break;
        case 4:// 新闻Toast
        default:
            break;
        }
        super.onNewIntent(intent);
    }

    /**
     * Request code 39 is matched in onActivityResult. The isFinishing check avoids starting a
     * screen on top of one that is closing.
     */
    public void toSpyProtect() {
        if (!isFinishing()) {
            startActivityForResult(ActivityNavigator.getSpyProtect(this, ssid, -1), 39);
        }
    }

    /**
     * After returning from the protection screen, it reloads the protection state and unread count
     * and closes any open device or protection dialog.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 39) {
            boolean deviceProtectEnabled = AppUtils.isDeviceProtectEnabled(DevicesNeoActivity.this);
            devicePrompt.setDeviceProtectView(deviceProtectEnabled);
            devicePrompt.updateRecordUnreadDisplay();
            deviceAdapter.closeInfoDialog();
            devicePrompt.closeProtectDialog();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.tv_detect:
            startDetect();
            FlurryAgent.logEvent("蹭网检测--刷新");
            break;
        case R.id.open_wifi_button:
            // When airplane mode is on, the system settings screen opens instead, and any failure
            // to start it is ignored. Otherwise the app goes to the main screen with 2 and posts a
            // request to turn Wi-Fi on.
            if (Settings.System.getInt(this.getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
                try {
                    startActivityForResult(new Intent("android.settings.SETTINGS"), 0);
                } catch (Exception e) {
                    // settings screen not available, nothing to do
                }
            } else {
                ActivityNavigator.toMain(this, 2);
                de.greenrobot.event.EventBus.getDefault().post(new EventWifiOpenRequest());
            }
            break;
        case R.id.btn_device_offline: {
            FlurryAgent.logEvent("蹭网检测--查看离线设备");
            ActivityNavigator.toDeviceOffline(this, ssid);
            break;
        }
        }
    }

    @Override public void onBackPressed() {
        // An entry from inside the app returns to the main screen before this one finishes.
        if (isFromInternalEntry()) {
            ActivityNavigator.toMain(this, 0);
        }
        finish();
        super.onBackPressed();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        // instance state is intentionally not saved
    }

    @Override protected void onStop() {
        super.onStop();
        // onStart resets startTimeMillis, so each visible interval is added once.
        totalStayTime += System.currentTimeMillis() - startTimeMillis;
    }

    /**
     * Unregisters from the event bus first so no callbacks arrive while the scanner, workers and
     * timer are being stopped.
     */
    @Override protected void onDestroy() {
        unregisterEvent();
        deviceQueryManager.shutdown();
        wifiScanner.stopScan();
        scanExecutor.shutdown();
        stopAutoRefresh();
        super.onDestroy();
    }

    /**
     * Reads the current connection again, so ssid and macAddress match the network being shown.
     * Then it loads the stored device list for that SSID and shows the offline footer if needed.
     */
    private void refreshDeviceList() {
        WifiInfo wifiInfo = ((WifiManager) this.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
        ssid = getDevicesSSID(wifiInfo);
        if (wifiInfo != null) {
            macAddress = wifiInfo.getMacAddress();
        }
        devicePrompt.setSSID(ssid);
        headerView.setStatus(false);
        headerView.reloadResultTime(macAddress, ssid);

        List<EventScanWifiDeviceUpdate.DeviceInfo> devices =
                DeviceDatabase.getInstance(this).queryDeviceInfoList(ssid, true);
        deviceAdapter.setData(devices);

        updateOfflineVisibility();
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Returns "" when there is no connection info or when Android reports the placeholder
     * "<unknown ssid>". Example: a null wifiInfo gives "", and so does a real "<unknown ssid>"
     * value.
     */
    public static String getDevicesSSID(WifiInfo wifiInfo) {
        String ssid = "";
        if (wifiInfo != null) {
            ssid = wifiInfo.getSSID();
            if ("<unknown ssid>".equals(ssid)) {
                ssid = "";
            }
        }
        return ssid;
    }

    /**
     * Calling it again while running does nothing. The first tick comes after 1 s and then every 5
     * s, and each tick hands code 3 to uiHandler from the timer thread.
     */
    private void startAutoRefresh() {
        if (scanTimer == null) {
            scanTimer = new Timer();
            scanTimer.scheduleAtFixedRate(new TimerTask() {
                @Override public void run() {
                    uiHandler.sendEmptyMessage(3);
                }
            }, 1000, 5000);
        }
    }

    /**
     * Nulling the field lets a later startAutoRefresh create a new timer.
     */
    private void stopAutoRefresh() {
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Runs only when Wi-Fi mode is open and no scan is running. It marks the scan active, then
     * clears the list and progress so the new results start from zero.
     */
    private void startDetect() {
        LogUtils.d("DevicesNeoActivity", "startDetect");
        if (wifiModeOpen && scanState == 0) {
            scanState = 1;

            // Removes a scanFinishRunnable still pending from the previous scan, so it cannot save
            // or stop against the new one.
            uiHandler.removeCallbacks(scanFinishRunnable);
            wifiScanner.startScan();
            devicePrompt.setHeaderProgressMode();

            headerView.setStatus(true);
            footerView.setVisibility(View.GONE);
            detectButton.setVisibility(View.GONE);
            deviceAdapter.setData(null);
            deviceAdapter.notifyDataSetChanged();
            devicePrompt.scanProgressBar.setProgress(0);
            // Resetting to 10 means the first update accepted for this scan must have state 0.
            lastScanCode = 10;

            // Tag 37 is the same value that the scan-update handler requires before it accepts an
            // update.
            EventPoster.postRemote(new EventDeviceRefresh(37), true);
            LogUtils.d("DevicesNeoActivity", "startDetect SUCCESS!");
        }
    }

    /**
     * Returns to idle and result mode, shows the detect button, and posts a toolbar warning
     * refresh both locally and remotely.
     */
    private void onDetectEnd() {
        LogUtils.d("DevicesNeoActivity", "detectEnd");
        scanState = 0;
        devicePrompt.setHeaderResultMode();

        headerView.setStatus(false);
        headerView.reloadResultTime(macAddress, ssid);
        updateOfflineVisibility();
        detectButton.setVisibility(View.VISIBLE);
        // Together with scanState 0, this rejects any late update from the finished scan.
        lastScanCode = 10;
        if (wifiModeOpen && StatusBarUtils.isVpnConnecting(this)) {
            devicePrompt.showVpnHint();
        }
        EventRefreshToolbarWarningState event = new EventRefreshToolbarWarningState();
        event.deviceWarning = true;
        EventPoster.postRemoteAndLoal(event, false);
    }

    /**
     * The footer only appears when the database holds at least one offline device for the current
     * SSID.
     */
    private void updateOfflineVisibility() {
        if (DeviceDatabase.getInstance(this).queryOfflineDeviceCount(ssid) > 0) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.GONE);
        }
    }

    /**
     * Used for no connection and for airplane mode. It hides the Wi-Fi panel, shows the flight
     * view and stops the signal timer.
     */
    private void showDisconnectedState() {
        stopAutoRefresh();
        loadingLayout.setVisibility(View.GONE);
        wifiDevicesLayout.setVisibility(View.GONE);
        notConnectionLayout.setVisibility(View.VISIBLE);
        flightView.setVisibility(View.VISIBLE);
        signalView.setVisibility(View.GONE);
    }

    /**
     * Mobile data shows the signal bars, and startAutoRefresh keeps the timer ticking.
     */
    private void showMobileState() {
        startAutoRefresh();
        loadingLayout.setVisibility(View.GONE);
        wifiDevicesLayout.setVisibility(View.GONE);
        notConnectionLayout.setVisibility(View.VISIBLE);
        flightView.setVisibility(View.GONE);
        signalView.setVisibility(View.VISIBLE);
    }

    /**
     * Does not hide loadingLayout; openWifiMode decides that from databaseReady.
     */
    private void showWifiLayout() {
        stopAutoRefresh();
        wifiDevicesLayout.setVisibility(View.VISIBLE);
        notConnectionLayout.setVisibility(View.GONE);
        flightView.setVisibility(View.GONE);
        signalView.setVisibility(View.GONE);
    }

    /**
     * Ends any scan, shuts down the scanner and workers, then creates new worker instances and
     * re-registers the listener so a later openWifiMode submits to them.
     */
    private void closeWifiMode() {
        LogUtils.d("DevicesNeoActivity", "closeWifiMode");
        wifiModeOpen = false;
        onDetectEnd();
        wifiScanner.stopScan();
        deviceQueryManager.shutdown();
        scanExecutor.shutdown();
        deviceQueryManager = new DeviceQueryManager(this);
        deviceQueryManager.setOnDevicesQueryListener(this);
        scanExecutor = new ScanExecutor();

        // With ssid null, any later scan update fails the SSID match and adds no devices.
        ssid = null;
        devicePrompt.setSSID(ssid);
        deviceAdapter.setData(null);
        footerView.setVisibility(View.GONE);
        deviceAdapter.closeInfoDialog();
        detectButton.setVisibility(View.GONE);
    }

    /**
     * Acts only on the change from closed to open, so repeated Wi-Fi events do not reload the list
     * or rescan.
     */
    private void openWifiMode() {
        LogUtils.d("DevicesNeoActivity", "openWifiMode");
        if (!wifiModeOpen) {
            LogUtils.d("DevicesNeoActivity", "openWifiMode success!");
            wifiModeOpen = true;
            refreshDeviceList();
            if (databaseReady) {
                detectButton.setVisibility(View.VISIBLE);
                loadingLayout.setVisibility(View.GONE);
                autoScanIfNeeded();
            } else {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Scans only when idle in Wi-Fi mode, not delaying, and the database says this SSID and MAC
     * need a scan. In every other idle case the header shows the stored result.
     */
    private void autoScanIfNeeded() {
        if (wifiModeOpen && scanState == 0) {
            if (!autoScanDelaying && DeviceDatabase.getInstance(this)
                    .needAutoScan(ssid, macAddress)) {
                startDetect();
            } else {
                devicePrompt.setHeaderResultMode();
                if (autoScanDelaying) {
                    uiHandler.removeCallbacks(resetAutoScanRunnable);
                    uiHandler.postDelayed(resetAutoScanRunnable, 500);
                }
            }
        }
    }

    /**
     * Puts the online count into a bucket before logging it. Example: 12 falls in "10-19", 99 in
     * "50-100", and 100 in " greater than 100".
     */
    private void reportOnlineDeviceCount() {
        Map<String, String> countMap = new HashMap<String, String>();
        countMap.put("DevicesOnlineCount", devicePrompt.onlineCount < 5 ? "less than 5"
                : (devicePrompt.onlineCount < 10 ? "5-9"
                        : (devicePrompt.onlineCount < 20 ? "10-19"
                                : (devicePrompt.onlineCount < 30 ? "20-29"
                                        : (devicePrompt.onlineCount < 50 ? "30-49"
                                                : (devicePrompt.onlineCount < 100 ?
                                                        "50-100" : " greater than 100"))))));
        FlurryAgent.logEvent("蹭网页面--在线设备数", countMap);
    }

    /**
     * Runs off the main thread, so the strength is passed in arg1 of message 3 and uiHandler
     * changes the bars.
     */
    public void onEventAsync(EventMobilSignalStrengthsChanged event) {
        Message msg = new Message();
        msg.what = 3;
        msg.arg1 = event.strength;
        uiHandler.sendMessage(msg);
    }

    /**
     * Ignored until both readiness flags are set; checkConnectionType replays the state once they
     * are. In each case the layout is switched before Wi-Fi mode is opened or closed.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        if (databaseReady && listReady) {
            LogUtils.d("DevicesNeoActivity", "EventConnectionTypeChanged type:" + event.connectionType);
            switch (event.connectionType) {
            case EventConnectionTypeChanged.TYPE_2G:
            case EventConnectionTypeChanged.TYPE_3G:
            case EventConnectionTypeChanged.TYPE_4G:
                showMobileState();
                closeWifiMode();
                break;
            case EventConnectionTypeChanged.TYPE_WIFI:
                showWifiLayout();
                openWifiMode();
                break;
            case EventConnectionTypeChanged.TYPE_NONE:
                showDisconnectedState();
                closeWifiMode();
                break;
            case EventConnectionTypeChanged.TYPE_FLIGHT:
                showDisconnectedState();
                closeWifiMode();
                break;
            default:
                break;
            }
        }
    }

    // last scan progress code: 10 before a scan, 0 scanning, -1 scan finished
    int lastScanCode = 10;

    // saves the mDNS names found during the scan
    Runnable scanFinishRunnable = new Runnable() {
        // Runs 2 s after the final scan update to save the mDNS names. The scanner is stopped only
        // if no new scan has set scanState to 1 in the meantime.
        @Override public void run() {
            saveMdnsServices();
            if (scanState != 1) {
                wifiScanner.stopScan();
            }
        }
    };

    /**
     * An update is accepted only when it carries tag 37, a scan is running, the database is ready,
     * and its state continues the expected sequence.
     */
    public void onEventMainThread(EventScanWifiDeviceUpdate event) {
        if (event == null) {
            return;
        }
        int progressState = event.state;
        if (event.tag == 37 && scanState != 0 && databaseReady
                && isValidScanCode(progressState)) {
            // Recorded before the SSID check, so even a mismatched update moves the sequence
            // forward.
            lastScanCode = progressState;
            boolean ssidOk = false;
            // Devices are merged only when the update belongs to the SSID this screen is showing.
            // Progress still updates when it does not match.
            if (!TextUtils.isEmpty(ssid) && ssid.equals(event.ssid)) {
                ssidOk = true;
            }
            if (ssidOk) {
                DeviceDatabase database = DeviceDatabase.getInstance(this);

                HashMap<String, EventScanWifiDeviceUpdate.DeviceInfo> scanedInfoMap = event.devices;

                if (scanedInfoMap != null) {

                    Set<String> keys = scanedInfoMap.keySet();
                    List<EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos = new ArrayList<>();
                    for (String key : keys) {
                        EventScanWifiDeviceUpdate.DeviceInfo info = scanedInfoMap.get(key);
                        // Each scanned entry is filled from the device database. If info.name is
                        // still empty, it is filled by name lookup and info.type is reclassified.
                        database.queryDeviceInfo(key, info);
                        if (TextUtils.isEmpty(info.name)) {
                            info.name = DatabaseHelper.getInstance(this).queryName(key);
                            info.type = DeviceQueryManager.deviceClassify(info);
                        }
                        deviceInfos.add(info);
                    }

                    // New entries are appended to the list that startDetect cleared, so each
                    // scan's rows build up across updates.
                    deviceAdapter.addData(deviceInfos);
                    deviceAdapter.notifyDataSetChanged();
                }

                // Sends this batch to the background query workers; their results come back
                // through onDeviceQueryFinish.
                scanExecutor.submit(new ScanExecutor.ScanTask(event.devices, deviceQueryManager,
                        macAddress, event.gatewayIp, this));

                // State -1 is the final update. isWifiScanInited is read before setWifiScanInited
                // marks the SSID, so the first completed scan of an SSID saves with false.
                if (progressState == -1) {
                    LogUtils.d("DevicesNeoActivity", "onEventScanUpdate ——wifi scan finished");
                    database.saveWifiScanResult(event.deviceCount, ssid, macAddress, this,
                            isWifiScanInited(this, ssid));
                    devicePrompt.updateRecordUnreadDisplay();
                    setWifiScanInited(this, ssid, true);
                    LogUtils.d("DevicesNeoActivity", "onEventScanUpdate ——saveScanResult success");
                    uiHandler.postDelayed(scanFinishRunnable, 2000);
                    // Message 6 ends detection on the main thread, while the mDNS save waits the
                    // extra 2 s.
                    uiHandler.sendEmptyMessage(6);
                }
            } else {
                LogUtils.d("DevicesNeoActivity", "onEventScanUpdate ——ssid error");
            }
            // Example: state -1 sends message 1 to fill the bar, and state 0 sends message 0 with
            // the new progress values.
            if (progressState != -2) {
                this.maxProgress = event.maxProgress;
                this.progress = event.progress;
                uiHandler.sendEmptyMessage(progressState == -1 ? 1 : 0);
            }
        }
    }

    /**
     * Accepts 0 right after a reset (10), and 0 or -1 while scanning (0). Example: the sequence 0,
     * 0, -1 is accepted, but -1 straight after startDetect is rejected, and once -1 is seen
     * nothing more is accepted until startDetect resets.
     */
    private boolean isValidScanCode(int progressState) {
        return (lastScanCode == 10
                && progressState == 0) || (
                lastScanCode == 0 && (
                        progressState == 0
                                || progressState == -1));
    }

    /**
     * Each mDNS service is matched to a list row by its first IPv4 address, and the row takes the
     * part of the server name before the first dot. Example: server "printer.local." becomes
     * "printer". A service that throws is skipped.
     */
    private void saveMdnsServices() {
        List<javax.jmdns.ServiceEvent> mDnsList = wifiScanner.getCurrentServiceEvents();
        List<EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos = deviceAdapter.getData();
        EventScanWifiDeviceUpdate.DeviceInfo info;
        List<EventScanWifiDeviceUpdate.DeviceInfo> needAddList = new ArrayList<>();
        for (javax.jmdns.ServiceEvent event : mDnsList) {
            try {
                Inet4Address[] addresses = event.getInfo().getInet4Addresses();
                if (addresses != null && addresses.length != 0) {
                    String ip = addresses[0].toString().replace("/", "");
                    String serverName = event.getInfo().getServer().split("\\.")[0];
                    for (EventScanWifiDeviceUpdate.DeviceInfo deviceInfo : deviceInfos) {
                        if (ip.equals(deviceInfo.ip)) {
                            info = deviceInfo;
                            info.mdnsName = serverName;
                            needAddList.add(info);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The matched rows are saved under this device's MAC. A row matched by several services
        // appears once per match and keeps the last name.
        DeviceDatabase.getInstance(this).saveMDnsName(needAddList, macAddress);
        int size = mDnsList != null ? mDnsList.size() : 0;
        LogUtils.d("DevicesNeoActivity",
                "save mDnsList success(" + needAddList.size() + "), mDnsList(" + size + ")");
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * During a scan, each accepted update already refreshes the list. After the scan ends, late
     * query results still need this refresh.
     */
    @Override public void onDeviceQueryFinish(EventScanWifiDeviceUpdate.DeviceInfo info) {
        if (scanState == 0) {
            LogUtils.d("DevicesNeoActivity", "onDeviceQueryFinish after scanRealFinish");
            deviceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Merges the changed device info into the adapter's rows.
     */
    public void onEventMainThread(EventDeviceInfoChanged event) {
        if (event != null) {
            deviceAdapter.synchronData(event.info);
        }
    }

    /**
     * All controller fields, including the header as its root view, are set before initAd loads
     * the ad.
     */
    private void initAd() {
        adController = new NativeAdController();
        adController.activity = this;
        adController.showBigImage = false;
        AdUnitConfig.setAdId(adController, "SPOOF_NET");
        // 广告样式
        adController.fbLayoutRes = R.layout.facebook_listview_2lines_ad;
        adController.admobContentLayoutRes = R.layout.admob_listview_ad_content;
        adController.admobInstallLayoutRes = R.layout.admob_listview_ad_install;
        adController.rootView = headerView;
        adController.setCallback(new NativeAdController.AdCallback() {
            @Override public void onFbLoaded() {
                FlurryAgent.logEvent("蹭网页面--FB加载");
            }

            @Override public void onFbFailed(int err) {
            }

            @Override public void onFbClicked() {
                FlurryAgent.logEvent("蹭网页面--FB点击");
                fbAdLog();
            }

            @Override public void onAdmobLoaded() {
            }

            @Override public void onAdmobFailed(int errorCode) {
            }
        });
        adController.initAd();
    }

    /**
     * False for a null or empty SSID. Otherwise it reads the per-SSID flag, which defaults to
     * false.
     */
    public static boolean isWifiScanInited(Context context, String ssid) {
        return !TextUtils.isEmpty(ssid)
                && SettingsManager.getSettingInstance(context)
                        .getBoolean(buildWifiScanKey(ssid), false);
    }

    /**
     * Does nothing for an empty SSID, so no flag is stored under a key with no SSID in it.
     */
    private void setWifiScanInited(Context context, String ssid, boolean inited) {
        if (!TextUtils.isEmpty(ssid)) {
            SettingsManager.getSettingInstance(this)
                    .setBoolean(buildWifiScanKey(ssid), inited);
        }
    }

    /**
     * Punctuation in the SSID becomes underscores. Example: "\"Home-Net\"" becomes
     * "wifi_scan_init__Home_Net_", because the quotes and the hyphen are replaced.
     */
    private static String buildWifiScanKey(String ssid) {
        return ssid != null ?
                ("wifi_scan_init_" + ssid.replaceAll(
                        "[`~!@#$%^&*()+=|{}':;',\\\\[\\\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：\"”“’。，、？|-]", "_")) :
                "";
    }

    /**
     * Returns Long.MAX_VALUE for a null context. Otherwise it asks the database for the current
     * SSID and MAC; the MAC is null when there is no connection info.
     */
    public static long getLastUpdateTime(Context context) {
        long lastUpdateTime = Long.MAX_VALUE;
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            String mac = info != null ? info.getMacAddress() : null;
            lastUpdateTime = DeviceDatabase.getInstance(context)
                    .getLastUpdateTime(getDevicesSSID(info), mac);
        }
        return lastUpdateTime;
    }
}
