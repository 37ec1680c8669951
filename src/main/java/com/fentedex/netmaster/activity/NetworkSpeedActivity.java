/*
 * Shows live device-wide and per-app download and upload speeds, and lets the user switch a
 * network protection setting on or off. A background SpeedRefreshThread starts on resume and runs
 * until the activity pauses or finishes. About every two seconds it samples each tracked app's
 * byte counters, sorts the results and posts the top three to the main thread, where
 * updateTrafficSpeed compares their sum with the device-wide TrafficStats counters.
 * refreshRunningApps rebuilds the tracked app list when the number of running processes plus
 * services changes, or when forced after the ignore list changes. The activity's own monitor
 * guards allApps, topApps and the speed totals that both threads share.
 */
package com.fentedex.netmaster.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.SpeedAppAdapter;
import com.fentedex.netmaster.ads.AdUnitConfig;
import com.fentedex.netmaster.ads.NativeAdController;
import com.fentedex.netmaster.beans.AppTrafficInfo;
import com.fentedex.netmaster.dialog.AppDetailDialog;
import com.fentedex.netmaster.dialog.PermissionDialog;
import com.fentedex.netmaster.database.IgnoredAppDao;
import com.fentedex.netmaster.database.IgnoredAppEntry;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventNetworkProtectingChanged;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.eventbus.message.EventTrafficReports;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.manager.TcpConnectionManager;
import com.fentedex.netmaster.service.PowerAccessibilityService;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.FormatUtils;
import com.fentedex.netmaster.utils.NetworkStateUtils;
import com.fentedex.netmaster.utils.StatisticsUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.SystemWhitelist;
import com.fentedex.netmaster.view.AccessibilityDialog;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.RedTipTextView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the footer and title buttons, and as the ignore callback of
 * AppDetailDialog, which forces an app list rebuild so ignore flags are current.
 */
public class NetworkSpeedActivity extends BaseActivity implements View.OnClickListener, AppDetailDialog.OnIgnoreButtonClickListener {
    /**
     * Set in onResume and cleared in onPause; the refresh thread checks it on each pass, so
     * pausing stops sampling after the pass in progress.
     */
    private boolean isResumed = false;
    private TextView networkNameText;
    private TextView downloadSpeedText;
    private TextView uploadSpeedText;
    private TextView downloadUnitText;
    private TextView uploadUnitText;
    private ListView listView;
    private View footerView;
    private LinearLayout protectLayout;
    private LinearLayout cleanHistoryLayout;
    private RedTipTextView cleanHistoryView;
    private ProgressBar protectProgressBar;
    private TextView protectText;
    private TextView stateText;
    private TextView closeProtectView;
    private TextView gettingSpeedText;
    /**
     * Replaced in initData with the localized zero-size text; every formatFileSize call in this
     * activity receives it.
     */
    private String fileSizeSuffix = "0";
    private SpeedAppAdapter adapter;
    /**
     * Device-wide counter baseline for updateTrafficSpeed, first taken in initData and moved
     * forward after each update, so each rate covers the time since the previous update.
     */
    private long lastTrafficTime;
    private long lastRxBytes;
    private long lastTxBytes;
    /**
     * The at most three fastest apps from the last pass; it backs the adapter and is refilled only
     * on the main thread.
     */
    private List<AppTrafficInfo> topApps;
    /**
     * Every tracked running app with its per-app byte baselines; rebuilt by refreshRunningApps and
     * sampled by the refresh thread.
     */
    private List<AppTrafficInfo> allApps;
    private SpeedRefreshThread refreshThread;
    private Handler handler;
    private ActivityManager activityManager;
    private PackageManager packageManager;
    private List<PackageInfo> installedPackages;
    /**
     * Processes plus services seen at the last rebuild; a change in this sum triggers the next
     * rebuild.
     */
    private int runningCount;
    /**
     * Sum of per-app rates from the current pass; the refresh thread adds to it and
     * updateTrafficSpeed resets it to zero after the display is updated.
     */
    private long totalDownSpeed;
    private long totalUpSpeed;
    /**
     * Read from the "support" setting, true by default, and passed to FileSizeUtils on every
     * per-app byte read.
     */
    private boolean useSystemStats;
    private View uploadImage;
    private View downloadImage;
    private AppDetailDialog appDetailDialog;
    private PermissionDialog permissionDialog;
    private WifiManager wifiManager;
    private View sizeChangeLayout;
    private NativeAdController adHelper;
    private LinearLayout adContainer;
    /**
     * Time of the last TCP connection table reload; refreshRunningApps reloads at most once every
     * ten seconds.
     */
    long lastTcpReloadTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network_speed);
        // Records the time this screen was entered as a setting, before any view work.
        SettingsManager.getSettingInstance(this).setLong("networkProtectEntryTime", System.currentTimeMillis());
        StatusBarUtils.translucentStatusBar(this);
        // initViews must run before initData and initAd, because both touch footer views that it
        // inflates; initAd must also run before onResume, which calls into adHelper.
        initViews();
        initHandler();
        initData();
        stateText.setVisibility(View.VISIBLE);
        initListeners();
        initAd();
        registerEvent(false);
        EventPoster.postRemote(new EventTrafficReports(false), true);
        // A sticky connection event shows the current network name at once; later changes arrive
        // through onEventMainThread.
        EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
        if(event != null)
            networkNameText.setText(NetworkStateUtils.getNetworkLabel(NetworkSpeedActivity.this,event.connectionType,event.networkName));

        ActivityNavigator.showSplash(getIntent(), this);
    }

    private void initViews() {
        packageManager = getPackageManager();
        sizeChangeLayout = findViewById(R.id.sizeChangeLinearLayout);
        wifiManager = (WifiManager) ApplicationEx.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        networkNameText = (TextView) findViewById(R.id.network_name);
        downloadSpeedText = (TextView) findViewById(R.id.network_speed_num);
        uploadSpeedText = (TextView) findViewById(R.id.network_upload_speed_num);
        downloadUnitText = (TextView) findViewById(R.id.network_speed_company);
        uploadUnitText = (TextView) findViewById(R.id.network_upload_speed_company);

        listView = (ListView) findViewById(R.id.listview);
        // The footer is inflated but not attached here; the refresh thread's UI post attaches it
        // once the first app has a speed.
        footerView = LayoutInflater.from(this).inflate(R.layout.network_speed_footer_view, null);
        stateText = (TextView) findViewById(R.id.state_text);
        protectText = (TextView) footerView.findViewById(R.id.btn_open_protable);
        protectLayout = (LinearLayout) footerView.findViewById(R.id.btn_open_protable_layout);
        protectProgressBar = (ProgressBar) footerView.findViewById(R.id.title_progressBar);
        cleanHistoryView = (RedTipTextView) footerView.findViewById(R.id.view_clean_history);
        cleanHistoryLayout = (LinearLayout) footerView.findViewById(R.id.view_clean_history_layout);
        closeProtectView = (TextView) footerView.findViewById(R.id.colose_protect);

        gettingSpeedText = (TextView) findViewById(R.id.getting_speed);
        downloadImage = findViewById(R.id.img_download);
        uploadImage = findViewById(R.id.img_upload);
        adContainer = (LinearLayout) footerView.findViewById(R.id.nativeAdContainer);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
        // A new sampling thread starts only if none is alive, so a quick pause and resume keeps
        // the existing one.
        startRefreshThread();
        adHelper.refreshAd();
        // Logs an analytics event, plus a second one when isEnterToolsbar is true.
        FlurryAgent.logEvent("实时网速页面");
        if(isEnterToolsbar())
            FlurryAgent.logEvent("实时网速页面--工具栏");
        adHelper.showButtonFlashAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the time on screen since the inherited startTime.
        StatisticsUtils.statisticsStayTime("NetworkSpeedActivity", startTime);
        isResumed = false;
        adHelper.stopButtonFlashAnimation();
    }

    private void initHandler() {
        handler = new Handler();
    }

    @Override
    public void onBackPressed() {
        // When isEnterToolsbar or isEnterSmartLock is true, the main screen is opened first with
        // argument 0, and then the activity finishes.
        if(isEnterToolsbar()|| isEnterSmartLock()){
            ActivityNavigator.toMain(this, 0);
        }
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Instance state is deliberately not saved.
    }

    private void initData() {
        useSystemStats = SettingsManager.getSettingInstance(this).getBoolean("support", true);
        // Formats a zero value with the short byte unit; the resulting text is reused for every
        // size formatting call.
        fileSizeSuffix = getResources().getString(R.string.fileSizeSuffix, FormatUtils.formatNumber(this, 0.0F), getString(R.string.byteShort));
        topApps = new ArrayList();
        allApps = new ArrayList();

        activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        adapter = new SpeedAppAdapter(this, topApps);
        // The device-wide baseline is taken here, so the first update measures from activity
        // creation.
        lastTrafficTime = System.currentTimeMillis();
        lastRxBytes = TrafficStats.getTotalRxBytes();
        lastTxBytes = TrafficStats.getTotalTxBytes();

        // The stored protection flag maps to footer state 0 (on, history link shown) or 2 (off,
        // orange open button).
        boolean protectEnabled = AppUtils.isNetworkProtectEnabled(this);
        updateProtectState(protectEnabled ? 0 : 2);
        updateStatusText(protectEnabled);
    }

    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The footer row sits at position topApps.size(), so this check ignores taps on
                // it.
                if (position < topApps.size()) {
                    // One dialog is reused: an open one is dismissed, refilled with the tapped app
                    // and shown again.
                    if (appDetailDialog == null) {
                        appDetailDialog = new AppDetailDialog(NetworkSpeedActivity.this, topApps.get(position));
                        appDetailDialog.setIgnoreButtonClickListener(NetworkSpeedActivity.this);
                        appDetailDialog.show();
                    } else {
                        if (appDetailDialog.isShowing()) {
                            appDetailDialog.dismiss();
                        }
                        appDetailDialog.initData(topApps.get(position));
                        appDetailDialog.show();
                    }
                }
            }
        });
        protectLayout.setOnClickListener(this);
        cleanHistoryView.setOnClickListener(this);
        findViewById(R.id.battery_saver_titleimg_add).setOnClickListener(this);
        closeProtectView.setOnClickListener(this);

        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.battery_saver_titleimg_add:
                // Request code 100 returns to onActivityResult, which forces a rebuild of the app
                // list.
                ActivityNavigator.toAppIgnoreList(this, 100);
                break;
            case R.id.btn_open_protable_layout:
                Map<String, String> map = new HashMap<>();
                // On Lollipop and later, the analytics map records the manufacturer under a key
                // that says whether hasUsageAccessSetting is true.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (AppUtils.hasUsageAccessSetting(this)){
                        map.put("Support the manufacturer", Build.MANUFACTURER);
                    }else{
                        map.put("Does not support the manufacturer", Build.MANUFACTURER);
                    }
                }
                FlurryAgent.logEvent("实时网速--点击打开保护按钮", map);
                // The permission dialog appears only when usage stats permission is missing and
                // the settings screen can be reached, that is, below Lollipop or when
                // hasUsageAccessSetting is true. Otherwise protection is switched on directly; for
                // example, a Lollipop device with no such screen skips the dialog.
                if (!AppUtils.isUsageStatsPermissionGranted(this)
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || AppUtils.hasUsageAccessSetting(this))) {
                    // The dialog and its listener are created once and reused on later taps.
                    if (permissionDialog == null) {
                        permissionDialog = new PermissionDialog(NetworkSpeedActivity.this);
                        permissionDialog.setListener(new PermissionDialog.Listener() {
                            @Override
                            public void opensystemsting() {
                                openUsageAccessSettings();
                            }
                        });
                        permissionDialog.show();
                    } else {
                        permissionDialog.show();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        FlurryAgent.logEvent("实时网速--已授权");
                    }
                    toggleProtection(true);

                }
                break;
            case R.id.view_clean_history:
                FlurryAgent.logEvent("实时网速--点击查看历史按钮");
                ActivityNavigator.toCleanHistory(this);
                break;

            case R.id.colose_protect:
                // Announces the change by broadcast, then updates the stored setting and the
                // footer.
                Intent cIntent = new Intent("action_protect_change");
                cIntent.putExtra("protectChange", false);
                sendBroadcast(cIntent);
                FlurryAgent.logEvent("实时网速--点击关闭保护按钮");
                toggleProtection(false);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the new state and shows the transitional footer state, 1 for opening or 3 for
     * closing. After a delay it settles on 0 or 2: turning on waits 1000 ms, turning off 500 ms.
     * The change event is posted both locally and remotely.
     */
    private void toggleProtection(final boolean state) {
        AppUtils.setNetworkProtectStatus(this, state);
        updateProtectState(state?1:3);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateProtectState(state?0:2);
            }
        },state?1000:500);
        EventPoster.postRemoteAndLoal(new EventNetworkProtectingChanged(state), false);
    }

    /**
     * Sampling loop. Each pass computes per-app rates, rebuilds the app list if needed and posts
     * the top three to the main thread.
     */
    private class SpeedRefreshThread extends Thread {
        @Override
        public void run() {
            try {
                while (NetworkSpeedActivity.this != null && isResumed && !NetworkSpeedActivity.this.isFinishing()) {
                    long start = System.currentTimeMillis();
                    final List<AppTrafficInfo> speedApps = new ArrayList<AppTrafficInfo>();
                    // allApps is rebuilt by refreshRunningApps, also from the main thread, and
                    // the totals are reset by updateTrafficSpeed, so both are used under the
                    // lock that those two methods hold.
                    synchronized (NetworkSpeedActivity.this) {
                        for (int i = 0; i < allApps.size(); i++) {
                            AppTrafficInfo temAppInfo = allApps.get(i);
                            long interval = System.currentTimeMillis() - temAppInfo.getLastRefreshTime();
                            // An entry sampled within the same millisecond is skipped, which keeps
                            // the divisions below from dividing by zero.
                            if (interval != 0) {
                                long newRxData = FileSizeUtils.getRxBytesManual(temAppInfo.getUid(), useSystemStats);
                                long rxData = newRxData - temAppInfo.getLastDownData();
                                // Rate is bytes since the last sample times 1000 over the elapsed
                                // milliseconds; for example, 300000 bytes in 2000 ms gives 150000
                                // B/s.
                                long rx = rxData * 1000 / interval;
                                String temDownSpeed = FileSizeUtils.formatFileSize(NetworkSpeedActivity.this, rx, true, fileSizeSuffix) + "/s";
                                temAppInfo.setDownSpeed(temDownSpeed);
                                temAppInfo.setDownSpeedLong(rx);

                                long newTxData = FileSizeUtils.getTxBytesManual(temAppInfo.getUid(), useSystemStats);
                                long txData = newTxData - temAppInfo.getLastUpData();
                                long tx = txData * 1000 / interval;
                                String temUpSpeed = FileSizeUtils.formatFileSize(NetworkSpeedActivity.this, tx, true, fileSizeSuffix) + "/s";
                                temAppInfo.setUpSpeed(temUpSpeed);
                                temAppInfo.setUpSpeedLong(tx);

                                // The new counters and time become this app's baseline for the
                                // next pass.
                                temAppInfo.setLastRefreshTime(System.currentTimeMillis());
                                temAppInfo.setLastDownData(newRxData);
                                temAppInfo.setLastUpData(newTxData);
                                speedApps.add(temAppInfo);

                                // These totals let updateTrafficSpeed find traffic that no tracked
                                // app accounts for.
                                totalDownSpeed += temAppInfo.getDownSpeedLong();
                                totalUpSpeed += temAppInfo.getUpSpeedLong();

                            }
                        }
                    }

                    // Sorts by the ordering AppTrafficInfo defines; the first three become
                    // topApps.
                    Collections.sort(speedApps);
                    // The rebuild comes after sampling, so new entries get fresh baselines and are
                    // first measured on the next pass.
                    refreshRunningApps(false);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // refreshRunningApps reads topApps on the refresh thread under this
                            // lock, so the list is refilled under it too.
                            synchronized (NetworkSpeedActivity.this) {
                                topApps.clear();
                                for (int i = 0; i < 3 && i < speedApps.size(); i++) {
                                    topApps.add(speedApps.get(i));
                                }
                            }
                            updateTrafficSpeed();
                            // The footer is attached and the adapter set together the first time
                            // an app is present, footer first, since older ListView versions need
                            // footers added before setAdapter. Later passes only notify the
                            // adapter.
                            if (topApps.size() != 0 && listView.getFooterViewsCount() == 0) {
                                listView.addFooterView(footerView);
                                listView.setAdapter(adapter);
                                gettingSpeedText.setVisibility(View.GONE);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    // Passes are spaced two seconds apart; a pass that took 300 ms then sleeps
                    // 1700 ms. While topApps is empty the loop polls every 20 ms, so the first
                    // results appear without the full wait.
                    if (System.currentTimeMillis() - start < 2 * 1000) {
                        if (topApps.size() == 0) {
                            Thread.sleep(20);
                        } else {
                            Thread.sleep(2 * 1000 - (System.currentTimeMillis() - start));
                        }
                    }
                }
                // On exit the totals are cleared, so a later thread starts its sum from zero.
                totalUpSpeed = 0;
                totalDownSpeed = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    private void startRefreshThread() {
        if (refreshThread == null || !refreshThread.isAlive()) {
            refreshThread = new SpeedRefreshThread();
            refreshThread.start();
        }
    }

    @Override
    public void onIgnoreButtonClick() {
        // Forces a rebuild so the changed app's ignore flag shows at once.
        refreshRunningApps(true);
    }

    /**
     * Rebuilds allApps from installed packages that match a running process or service. It runs on
     * both the refresh thread and the main thread, under the activity's monitor.
     */
    private synchronized void refreshRunningApps(boolean forceFresh) {
        List<ActivityManager.RunningAppProcessInfo> runningAppInfos = activityManager.getRunningAppProcesses();
        // At most 500 running services are returned.
        List<ActivityManager.RunningServiceInfo> runningServices = activityManager.getRunningServices(500);
        // A rebuild happens when forced, or when the process plus service count differs from
        // runningCount. For example, 40 processes and 12 services give 52, and nothing happens
        // while the sum stays 52. Without forcing, a null list skips the rebuild.
        if (forceFresh || (runningAppInfos != null && runningServices != null &&
                (runningAppInfos.size() + runningServices.size() != runningCount))) {

            long now = System.currentTimeMillis();
            // TCP tables are reloaded at most every ten seconds, even when rebuilds come more
            // often.
            if (now - lastTcpReloadTime > 10 * 1000) {
                TcpConnectionManager.getInstance(getApplicationContext()).reloadActiveTcpConnections();
                lastTcpReloadTime = now;
            }
            // The package list is fetched under the class lock. If the call throws, the method
            // returns and keeps the previous allApps and runningCount.
            synchronized (NetworkSpeedActivity.class) {
                try {
                    installedPackages = packageManager.getInstalledPackages(0);
                } catch (Exception e) {
                    return;
                }
            }
            HashMap<String, String> ignorePackages = getIgnoredPackages();
            AppTrafficInfo tempAppInfo;
            // Ignore flags on the displayed apps are updated in place, and the adapter is notified
            // on the main thread, because these entries are not replaced by the rebuild.
            for (int i = 0; i < topApps.size(); i++) {
                tempAppInfo = topApps.get(i);
                if (ignorePackages.containsKey(tempAppInfo.getpName())) {
                    tempAppInfo.setIgnoreApp(true);
                } else {
                    tempAppInfo.setIgnoreApp(false);
                }
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });

            // runningCount is stored before the rebuild, so the same counts do not trigger another
            // one.
            runningCount = runningAppInfos.size() + runningServices.size();
            allApps.clear();
            // Keys are process names and service package names, so a package matches when its name
            // equals a process name or when it owns a running service.
            Map<String, Object> prosessNames = new HashMap<String, Object>();
            for (int i = 0; i < runningAppInfos.size(); i++) {
                prosessNames.put(runningAppInfos.get(i).processName, runningAppInfos.get(i));
            }
            for (int i = 0; i < runningServices.size(); i++) {
                prosessNames.put(runningServices.get(i).service.getPackageName(), runningServices.get(i));
            }

            AppTrafficInfo tempAppTrafficInfo;
            for (PackageInfo info : installedPackages) {
                // Packages in SystemWhitelist.PACKAGES are never tracked.
                if (prosessNames.get(info.packageName) != null && !SystemWhitelist.PACKAGES.contains(info.packageName)) {
                    tempAppTrafficInfo = new AppTrafficInfo();
                    tempAppTrafficInfo.setName("" + info.applicationInfo.loadLabel(packageManager));
                    tempAppTrafficInfo.setVresion(info.versionName);
                    tempAppTrafficInfo.setDate(info.firstInstallTime);
                    tempAppTrafficInfo.setSystemApp((info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                    tempAppTrafficInfo.setpName(info.packageName);
                    tempAppTrafficInfo.setUid(info.applicationInfo.uid);
                    // The current per-uid counters become the starting baseline, so the first rate
                    // is measured from this point.
                    tempAppTrafficInfo.setLastDownData(FileSizeUtils.getRxBytesManual(info.applicationInfo.uid, useSystemStats));
                    tempAppTrafficInfo.setLastUpData(FileSizeUtils.getTxBytesManual(info.applicationInfo.uid, useSystemStats));
                    tempAppTrafficInfo.setLastRefreshTime(System.currentTimeMillis());
                    tempAppTrafficInfo.setTcpEstablishedCount(TcpConnectionManager.getInstance(getApplicationContext()).getTcpConnections(tempAppTrafficInfo.getpName(), TcpConnectionManager.STATE_ESTABLISHED));
                    tempAppTrafficInfo.setTcpListenCount(TcpConnectionManager.getInstance(getApplicationContext()).getTcpConnections(tempAppTrafficInfo.getpName(), TcpConnectionManager.STATE_LISTEN));

                    if (ignorePackages.containsKey(info.packageName)) {
                        tempAppTrafficInfo.setIgnoreApp(true);
                    } else {
                        tempAppTrafficInfo.setIgnoreApp(false);
                    }
                    // An app with traffic but no counted TCP connection gets an established count
                    // of 1.
                    if (tempAppTrafficInfo.getLastDownData() + tempAppTrafficInfo.getLastUpData() > 0 &&
                            tempAppTrafficInfo.getTcpEstablishedCount() + tempAppTrafficInfo.getTcpListenCount() <= 0) {
                        tempAppTrafficInfo.setTcpEstablishedCount(1);
                    }
                    allApps.add(tempAppTrafficInfo);
                }
            }
        }
    }

    /**
     * Builds a lookup of ignored package names from the database, with each name as both key and
     * value; duplicate entries collapse to one.
     */
    private HashMap<String, String> getIgnoredPackages() {
        List<IgnoredAppEntry> ignoredListAll = new IgnoredAppDao().findAllItems();
        HashMap<String, String> allPackages = new HashMap<String, String>();
        for (IgnoredAppEntry ignoredAppEntry : ignoredListAll) {
            String packageName = ignoredAppEntry.getPackageinfo().getPackagsname();
            allPackages.put(packageName, packageName);
        }
        return allPackages;
    }


    /**
     * Computes device-wide rates from TrafficStats since the last update and shows them. When the
     * device rate is above the sum of per-app rates, the excess goes to the top app. For example,
     * 500000 bytes in 2000 ms gives 250000 B/s, and with a per-app sum of 200000 the top app gains
     * 50000 B/s. When the device rate is lower, the per-app sum is shown instead.
     */
    private synchronized void updateTrafficSpeed() {
        long txSpeed;
        long rxSpeed;

        long newTxBytes = TrafficStats.getTotalTxBytes();
        long newRxBytes = TrafficStats.getTotalRxBytes();
        long interval = System.currentTimeMillis() - lastTrafficTime;
        // Returns before moving the baseline when no time has passed, so the totals are kept for
        // the next call.
        if (interval == 0) return;

        rxSpeed = (newRxBytes - lastRxBytes) * 1000 / interval;

        // Traffic not accounted to any app is added to the top app.
        if (rxSpeed > totalDownSpeed) {
            if (topApps.size() > 0) {
                topApps.get(0).setDownSpeedLong(topApps.get(0).getDownSpeedLong() + rxSpeed - totalDownSpeed);
                topApps.get(0).setDownSpeed(FileSizeUtils.formatFileSize(this, topApps.get(0).getDownSpeedLong(), true, fileSizeSuffix) + "/s");
            }
        } else {
            rxSpeed = totalDownSpeed;
        }

        txSpeed = (newTxBytes - lastTxBytes) * 1000 / interval;
        if (txSpeed > totalUpSpeed) {
            if (topApps.size() > 0) {
                topApps.get(0).setUpSpeedLong(topApps.get(0).getUpSpeedLong() + txSpeed - totalUpSpeed);
                topApps.get(0).setUpSpeed(FileSizeUtils.formatFileSize(this, topApps.get(0).getUpSpeedLong(), true, fileSizeSuffix) + "/s");
            }
        } else {
            txSpeed = totalUpSpeed;
        }

        updateSpeedText(rxSpeed, txSpeed);
        // Baseline and totals are reset only after display, so the next pass starts a fresh sum.
        lastTrafficTime = System.currentTimeMillis();
        lastRxBytes = newRxBytes;
        lastTxBytes = newTxBytes;

        totalDownSpeed = 0;
        totalUpSpeed = 0;
    }

    @Override
    protected void onDestroy() {
        unregisterEvent();
        super.onDestroy();
    }
    /**
     * Updates the network label on the main thread when the connection type changes.
     */
    public void onEventMainThread(EventConnectionTypeChanged changed){
        networkNameText.setText(NetworkStateUtils.getNetworkLabel(NetworkSpeedActivity.this,changed.connectionType,changed.networkName));
    }

    @SuppressLint("SetTextI18n")
    private void updateSpeedText(long rxSpeed, long txSpeed) {
        uploadSpeedText.setText(txSpeed + "/s");
        downloadSpeedText.setText(rxSpeed + "/s");
        setSpeedText(rxSpeed, downloadSpeedText, downloadUnitText);
        setSpeedText(txSpeed, uploadSpeedText, uploadUnitText);
    }

    /**
     * Splits the formatted text into number and unit views. Up to 900 the last character is taken
     * as the unit, and above 900 the last two; a formatted "1.5KB" would show "1.5" and "KB/s".
     * Zero or a negative value shows "0" and "B/s".
     */
    private void setSpeedText(long speed, TextView speedText, TextView unitText) {

        String speedSizeStr;
        if (speed <= 0) {
            speedText.setText("0");
            unitText.setText("B/s");
        } else if (speed <= 900) {
            speedSizeStr = FileSizeUtils.formatFileSize(this, speed, true, fileSizeSuffix);
            speedText.setText(speedSizeStr.substring(0, speedSizeStr.length() - 1));
            unitText.setText(speedSizeStr.substring(speedSizeStr.length() - 1, speedSizeStr.length()) + "/s");
        } else {
            speedSizeStr = FileSizeUtils.formatFileSize(this, speed, true, fileSizeSuffix);
            speedText.setText(speedSizeStr.substring(0, speedSizeStr.length() - 2));
            unitText.setText(speedSizeStr.substring(speedSizeStr.length() - 2, speedSizeStr.length()) + "/s");
        }
    }

    /**
     * Opens the usage access settings through PowerAccessibilityService and, when that succeeds,
     * shows an AccessibilityDialog, ignoring any failure to show it. Returns whether the settings
     * opened.
     */
    private boolean openUsageAccessSettings() {
        boolean success = PowerAccessibilityService.showUsageAccessSettings(this);
        if (success) {
            try {
                AccessibilityDialog.newInstance(getApplication()).show();
            } catch (Exception e) {
            }
        }
        return success;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request 4436, the usage stats permission is checked on return. If granted,
        // protection is announced by broadcast and turned on; otherwise it is turned off. An
        // analytics session is opened and closed around the logging.
        switch (requestCode) {
            case 100:
                //返回重新加忽略列表
                refreshRunningApps(true);
                break;
            case 4436:
                FlurryAgent.onStartSession(getBaseContext());
                if (AppUtils.isUsageStatsPermissionGranted(this)) {
                    FlurryAgent.logEvent("实时网速--授权成功");
                    Intent intent = new Intent("action_protect_change");
                    intent.putExtra("protectChange", true);
                    sendBroadcast(intent);
                    toggleProtection(true);
                } else {
                    FlurryAgent.logEvent("实时网速--授权失败");
                    toggleProtection(false);
                }
                FlurryAgent.onEndSession(getBaseContext());
                break;
        }
    }

    /**
     * Footer states: 0 is protected, with the history link shown and the open button hidden; 1 is
     * opening, with progress shown and the button disabled; 2 is not protected, with an orange,
     * enabled open button; 3 is closing, with progress shown and the button disabled. Only 0 and 2
     * change the status text.
     */
    private void updateProtectState(int state) {
        switch (state) {
            case 0:
                cleanHistoryLayout.setVisibility(View.VISIBLE);
                protectLayout.setVisibility(View.GONE);
                protectLayout.setClickable(true);
                updateStatusText(true);
                break;
            case 1:
                cleanHistoryLayout.setVisibility(View.GONE);
                protectLayout.setVisibility(View.VISIBLE);
                protectProgressBar.setVisibility(View.VISIBLE);
                protectText.setText(R.string.opening_protect);
                protectLayout.setBackgroundResource(R.drawable.shape_gray2_bg);
                protectLayout.setClickable(false);
                break;
            case 2:
                cleanHistoryLayout.setVisibility(View.GONE);
                protectLayout.setVisibility(View.VISIBLE);
                protectProgressBar.setVisibility(View.GONE);
                protectLayout.setClickable(true);
                protectText.setText(R.string.open_protect);
                protectLayout.setBackgroundResource(R.drawable.shape_orange_bg);
                updateStatusText(false);
                break;
            case 3:
                cleanHistoryLayout.setVisibility(View.GONE);
                protectLayout.setVisibility(View.VISIBLE);
                protectProgressBar.setVisibility(View.VISIBLE);
                protectText.setText(R.string.closing_protect);
                protectLayout.setBackgroundResource(R.drawable.shape_gray2_bg);
                protectLayout.setClickable(false);
                break;

        }
    }

    private void updateStatusText(boolean on) {
        if (on) {
            stateText.setText(getProtectStatusText(R.string.tools_bar_protecting));
            stateText.setTextColor(getResources().getColor(R.color.toolbar_green_color));
        } else {
            stateText.setText(getProtectStatusText(R.string.tools_bar_notprotected));
            stateText.setTextColor(getResources().getColor(R.color.protect_yellow_color));
        }
    }

    /**
     * Wraps the text in white parentheses; the parentheses stay white while the text takes the
     * color set by updateStatusText.
     */
    private Spanned getProtectStatusText(int strId) {
        return Html.fromHtml("<Font color=#ffffff>(</Font>" + getResources().getString(strId) + "<Font color=#ffffff>)</Font>");
    }

    /**
     * Configures the native ad. The unit id depends on isEnterSmartLock, and the ad sits in the
     * footer, so it is seen only after the footer is attached. onFbLoaded reveals the ad container
     * and logs an event; the other two load callbacks do nothing.
     */
    private void initAd(){
        adHelper = new NativeAdController();
        adHelper.activity = this;
        adHelper.showBigImage = true;
        if (isEnterSmartLock()) {
            AdUnitConfig.setAdId(adHelper, "FUNCTION_IN");
        }else{
            AdUnitConfig.setAdId(adHelper, "REAL_SPEED");
        }
        adHelper.fbLayoutRes = R.layout.facebook_no_icon_native_ads;
        adHelper.admobContentLayoutRes = R.layout.admob_no_icon_bottom_native_ads_content;
        adHelper.admobInstallLayoutRes = R.layout.admob_no_iocn_bottom_native_ads_install;
        adHelper.rootView = footerView;
        adHelper.flashAnimationEnabled = true;

        adHelper.setCallback(new NativeAdController.AdCallback() {

            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int errorCode) {
            }

            @Override
            public void onFbLoaded() {
                adContainer.setVisibility(View.VISIBLE);
                FlurryAgent.logEvent("实时网速页面--FB加载");
            }

            @Override
            public void onFbClicked() {
                FlurryAgent.logEvent("实时网速页面--FB点击");
                fbAdLog();
            }

        });
        adHelper.initAd();

    }
}
