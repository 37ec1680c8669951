/*
 * Runs one of three network-check flows chosen by the launching intent's checkTag: a five-step
 * security check, a four-row Wi-Fi acceleration sequence, or a DNS-then-HTTP speed test. Tag 0
 * chains all three, from security to acceleration to speed test. Each flow installs its own
 * Handler into the shared handler field. Background threads and the speed and DNS callbacks send
 * numbered messages to it, and the handler updates the shared checkItems rows, then starts the
 * next step or moves to a result screen. Results are stored through WifiStateStore or shared
 * preferences before the move, and in guide mode (enterGuidePage) most endings go to the speed
 * boost page.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.ApplicationEx;
import com.fentedex.netmaster.adapter.CheckListAdapter;
import com.fentedex.netmaster.ads.AdManager;
import com.fentedex.netmaster.beans.CheckItem;
import com.fentedex.netmaster.eventbus.message.EventConnectionTypeChanged;
import com.fentedex.netmaster.eventbus.message.EventOnHomeClick;
import com.fentedex.netmaster.manager.CheckResultRouter;
import com.fentedex.netmaster.manager.GuideManager;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.manager.WifiConnectionManager;
import com.fentedex.netmaster.manager.WifiStateStore;
import com.fentedex.netmaster.utils.CleanStatsHelper;
import com.fentedex.netmaster.utils.NetworkStateUtils;
import com.fentedex.netmaster.utils.SpeedDnsChecker;
import com.fentedex.netmaster.utils.SpeedTestHelper;
import com.fentedex.netmaster.utils.FormatUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.utils.LogUtils;
import com.fentedex.netmaster.view.ActionBar;
import com.fentedex.netmaster.view.CheckIconBackView;
import com.fentedex.netmaster.view.DashboardView;
import com.fentedex.netmaster.view.FontIconView;
import com.fentedex.netmaster.view.ShieldView;
import com.fentedex.netmaster.view.WifiWaveView;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * check all
 *
 */
public class CheckAllActivity extends BaseActivity implements SpeedTestHelper.Listener {
    /**
     * Shows speed-test progress; callbacks write it through setLogTextOnUi, while handler code
     * writes it directly with setLogTextRes.
     */
    private TextView logView;
    private TextView safeTextView;
    private TextView improveTextView;
    private TextView speedTextView;
    private LinearLayout iconLinearLayout;
    private CheckIconBackView checkBackgroundLeft;
    private CheckIconBackView checkBackgroundMiddle;
    private CheckIconBackView checkBackgroundRight;
    private View iconFillView;

    private ListView infoListView;
    /**
     * Rows shared by the security and acceleration flows; the handlers address rows by step
     * number, so their order must match the steps.
     */
    private List<CheckItem> checkItems;
    private CheckListAdapter adapter;

    private DashboardView dashboardView;
    private WifiWaveView wifiWaveView;
    private ShieldView shieldView;
    private TextView shieldIconView;
    private TextView infoIconView;
    private TextView speedIconView;
    /**
     * Fallback hosts for the DNS lookup; only the first three are used, and only when the
     * application supplies fewer than three domains.
     */
    private String[] testHosts = { "www.amazon.com", "www.yahoo.com", "www.wikipedia.org", "www.google.com", "www.facebook.com" };
    private com.common.SpeedHelper speedHelper = null;

    /**
     * Counts connection failures in the speed test: the first failure retries with URL index 1,
     * and the second opens the speed error page.
     */
    private int retryCount = 0;

    /**
     * Set by the DNS callback: 0 when the lookup returned responseCode 0, otherwise the measured
     * speed raised to at least 10.
     */
    private long dnsSpeed = 0;
    private long downloadSpeed = 0;
    private ActionBar actionBar;

    private Thread speedTestThread;
    private Thread dnsTestThread;
    /**
     * Created by security step 0 on a StepThread; every later step does nothing while it is still
     * null.
     */
    private WifiConnectionManager securityChecker;
    /**
     * Replaced by initCheckList, setupSpeedTestView and setupWifiAccelerate. Threads read this
     * field at the moment they send, so a message reaches whichever flow's handler is current, and
     * the same message number means different things in each flow.
     */
    private Handler handler;
    private ApplicationEx appContext;
    private View operatorsSsidLayout;
    private TextView operatorsSsidTextView;
    private FontIconView netIconView;
    private boolean enterGuidePage, showNewResultPage;
    /**
     * Created only by initInterstitialAd, so on a direct speed-test launch it stays null and the
     * new result page is skipped.
     */
    private AdManager interstitialAd;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().putExtra("checkAll", false);

        appContext = (ApplicationEx) getApplication();

        setContentView(aza.internet.connection.speed.test.R.layout.activity_check_all);
        StatusBarUtils.translucentStatusBar(this);
        logView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.logview));
        iconLinearLayout = (LinearLayout) findViewById(aza.internet.connection.speed.test.R.id.icon_linearLayout);

        speedHelper = new com.common.SpeedHelper(this);
        dashboardView = (DashboardView) findViewById(aza.internet.connection.speed.test.R.id.dashboardView);
        // Gives the dashboard a maximum of 200 × 1024 × 1024 = 209,715,200.
        dashboardView.setMaxSize(200 * 1024 * 1024);

        wifiWaveView = (WifiWaveView) findViewById(aza.internet.connection.speed.test.R.id.wifiWaveView);

        shieldView = (ShieldView) findViewById(aza.internet.connection.speed.test.R.id.shieldView);
        shieldIconView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.shield_icon_view));
        infoIconView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.infoiconview));
        speedIconView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.speedIconView));
        safeTextView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.safe_textview));
        improveTextView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.improve_textview));
        speedTextView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.speed_textview));
        checkBackgroundLeft = (CheckIconBackView) findViewById(aza.internet.connection.speed.test.R.id.check_background_left);
        checkBackgroundMiddle = (CheckIconBackView) findViewById(aza.internet.connection.speed.test.R.id.check_background_middle);
        checkBackgroundRight = (CheckIconBackView) findViewById(aza.internet.connection.speed.test.R.id.check_background_right);
        checkBackgroundLeft.setState(-1);
        checkBackgroundMiddle.setState(0);
        checkBackgroundRight.setState(1);
        iconFillView = findViewById(aza.internet.connection.speed.test.R.id.icon_fill_view);
        operatorsSsidLayout = findViewById(aza.internet.connection.speed.test.R.id.ll_operators_ssid);
        operatorsSsidTextView = ((TextView) findViewById(aza.internet.connection.speed.test.R.id.tv_operators_ssid));
        netIconView = (FontIconView) findViewById(aza.internet.connection.speed.test.R.id.net_icon);
        this.enterGuidePage = getIntent().getBooleanExtra("enter_guide_page", false);
        // Guide mode always uses the new result page; otherwise the stored setting
        // show_new_result_page must equal 1.
        if (!this.enterGuidePage) {
            this.showNewResultPage = (SettingsManager.getSettingInstance(this).getInt("show_new_result_page", 0) == 1);
        } else {
            this.showNewResultPage = true;
        }

        actionBar = ((ActionBar) findViewById(aza.internet.connection.speed.test.R.id.actionbar));
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        handleCheckIntent(getIntent());
        registerEvent(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleCheckIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The three animated views are told they are visible only between onResume and onPause.
        if (dashboardView != null) {
            dashboardView.setVisible(true);
        }

        if (wifiWaveView != null) {
            wifiWaveView.setVisible(true);
        }

        if (shieldView != null) {
            shieldView.setVisible(true);
        }

        // Logs a Flurry analytics event each time the screen comes to the foreground.
        FlurryAgent.logEvent("综合检查页面");
    }

    @Override
    protected void onPause() {
        if (dashboardView != null) {
            dashboardView.setVisible(false);
        }

        if (wifiWaveView != null) {
            wifiWaveView.setVisible(false);
        }

        if (shieldView != null) {
            shieldView.setVisible(false);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEvent();
    }

    /**
     * Gives the label passed to requestInterstitialAds; any other tag, such as the default -1 for
     * a missing extra, maps to "unknown".
     */
    private String getCheckName(int checkTag) {
        switch (checkTag) {
            case 0:
                return "check_all";
            case 1:
                return "speed_test";
            case 2:
                return "safty_check";
            case 3:
                return "signal_enhaunce";
            default:
                return "unknown";
        }
    }

    private void handleCheckIntent(Intent intent) {

        int checkTag = intent.getIntExtra("checkTag", -1);
        // Requests the ad for every tag except a speed test (tag 1) that is not on Wi-Fi. A
        // missing tag still requests an ad named "unknown", but starts no flow.
        if (checkTag != 1 || NetworkStateUtils.isWifi(this)) {
            requestInterstitialAds(getCheckName(checkTag));
        }
        // Reset on every intent; only check-all turns it off. Its security steps then fall back to
        // the fixed 300–500 ms delays, and its acceleration rows skip the 4.5 s padding.
        useDelay = true;
        switch (checkTag) {
            case 0:
                useDelay = false;
                // Only check-all shows the icon row and hides the filler view.
                iconLinearLayout.setVisibility(View.VISIBLE);
                iconFillView.setVisibility(View.GONE);
                initCheckList();
                break;
            case 1:
                setupSpeedTestView();
                break;
            case 2:
                GuideManager.entries.add(2);
                initCheckList();
                break;
            case 3:
                setupWifiAccelerate();
                break;
            default:
                break;
        }
    }

    /**
     * check all init
     *
     */
    private void initCheckList() {
        // Sets the screen up for the security check: the shield is shown, while the wave, the
        // dashboard and the network-name line are hidden.
        actionBar.setTitle(aza.internet.connection.speed.test.R.string.security_test);
        safeTextView.setTextColor(Color.WHITE);
        shieldIconView.setTextColor(Color.WHITE);
        wifiWaveView.setAlpha(0.0f);
        dashboardView.setAlpha(0.0f);
        shieldView.setAlpha(1.0f);
        operatorsSsidLayout.setAlpha(0.0f);
        shieldView.duang();

        infoListView = (ListView) findViewById(aza.internet.connection.speed.test.R.id.lstInfo);
        // The list and adapter are rebuilt on each call, so returning here from acceleration
        // message 6 starts from five fresh rows.
        checkItems = new ArrayList<CheckItem>();
        adapter = new CheckListAdapter(this, checkItems);
        infoListView.setEnabled(false);
        infoListView.setVisibility(View.VISIBLE);
        infoListView.setAdapter(adapter);
        populateCheckItems();

        // Security handler: what is the StepThread step index and arg1 its result; 6 and 7 are the
        // mobile and no-network exits. The isFinishing guard drops messages that arrive after the
        // screen has moved on. The catch ignores every exception, including a row index that is
        // out of range.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (isFinishing())
                    return;

                try {
                    switch (msg.what) {
                        case 0:
                            // Step 0 has finished; the sticky connection event, if any, decides
                            // whether the check goes on.
                            EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(
                                    EventConnectionTypeChanged.class);
                            if (event == null) {
                                // In this file, isFinish 9 with isTesting true marks the row in
                                // progress; 1 and 0 mark a finished row.
                                checkItems.get(0).setIsFinish(1);
                                checkItems.get(0).setIsTesting(false);
                                checkItems.get(1).setIsFinish(9);
                                checkItems.get(1).setIsTesting(true);
                                adapter.notifyDataSetChanged();

                                startStep(1);
                            } else {
                                // Airplane mode or no network goes to message 7 and a mobile
                                // event goes to message 6. With no sticky event at all, the check
                                // proceeds as if on a normal connection.
                                if (event.connectionType == EventConnectionTypeChanged.TYPE_FLIGHT || event.connectionType == EventConnectionTypeChanged.TYPE_NONE) {
                                    handler.sendEmptyMessage(7);
                                } else if (event.isMobile()) {
                                    handler.sendEmptyMessage(6);
                                } else {
                                    checkItems.get(0).setIsFinish(1);
                                    checkItems.get(0).setIsTesting(false);
                                    checkItems.get(1).setIsFinish(9);
                                    checkItems.get(1).setIsTesting(true);
                                    adapter.notifyDataSetChanged();

                                    startStep(1);
                                }
                            }
                            break;
                        case 1:
                            // Encryption step: result 1 ends the check with failIndex 1 and passes
                            // 1 as isOpen, unless in guide mode. Result 2 or 0 goes on to step 2,
                            // with the row showing 1 or 0. For example, encryption type 3 maps to
                            // result 2, so the row shows 1 and step 2 starts.
                            checkItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                            checkItems.get(1).setIsTesting(false);
                            adapter.notifyDataSetChanged();
                            infoListView.smoothScrollBy(80, 700);
                            if (msg.arg1 != 1 || enterGuidePage) {
                                checkItems.get(2).setIsFinish(9);
                                checkItems.get(2).setIsTesting(true);
                                adapter.notifyDataSetChanged();
                                startStep(2);
                            } else {
                                WifiStateStore.getInstance(getApplicationContext()).updateSafe(1);
                                goToSaveResult(false, 1, msg.arg1);
                            }
                            break;
                        case 2:
                            checkItems.get(2).setIsFinish(msg.arg1);
                            checkItems.get(2).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            infoListView.smoothScrollBy(80, 700);
                            // A DNS result of 0 means checkDns returned false; outside guide mode
                            // this stores safe state 2 and ends with failIndex 2.
                            if (msg.arg1 != 0 || enterGuidePage) {
                                checkItems.get(3).setIsFinish(9);
                                checkItems.get(3).setIsTesting(true);
                                adapter.notifyDataSetChanged();
                                startStep(3);
                            } else {
                                WifiStateStore.getInstance(getApplicationContext()).updateSafe(2);
                                goToSaveResult(false, 2, null);
                            }
                            break;
                        case 3:
                            checkItems.get(3).setIsFinish(msg.arg1);
                            checkItems.get(3).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            infoListView.smoothScrollBy(80, 700);
                            // StepThread inverts checkArp, so 0 here means checkArp returned true;
                            // this ends the check with failIndex 3.
                            if (msg.arg1 != 0 || enterGuidePage) {
                                checkItems.get(4).setIsFinish(9);
                                checkItems.get(4).setIsTesting(true);
                                adapter.notifyDataSetChanged();
                                startStep(4);
                            } else {
                                WifiStateStore.getInstance(getApplicationContext()).updateSafe(3);
                                goToSaveResult(false, 3, null);
                            }
                            break;
                        case 4:
                            checkItems.get(4).setIsFinish(msg.arg1);
                            checkItems.get(4).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            infoListView.smoothScrollBy(80, 700);
                            // StepThread leaves the step 4 result at its default 1, so this path
                            // starts step 5 and records safe state 5.
                            if (msg.arg1 == 1 || enterGuidePage) {
                                startStep(5);
                                WifiStateStore.getInstance(getApplicationContext()).updateSafe(5);
                            } else {
                                WifiStateStore.getInstance(getApplicationContext()).updateSafe(4);
                                goToSaveResult(false, 4, null);
                            }
                            break;
                        case 6:
                            // On a mobile connection, guide mode switches straight to the speed
                            // test; otherwise the result page opens with code 6.
                            if (!enterGuidePage) {
                                goToSaveResult(false, 6, null);
                            } else {
                                setupSpeedTestView();
                            }
                            break;
                        case 7:
                            // With no network or in airplane mode, guide mode opens the speed
                            // boost page; otherwise the result page opens with code 7.
                            if (!enterGuidePage) {
                                goToSaveResult(false, 7, null);
                            } else {
                                openSpeedBoostPage();
                            }
                            break;
                    }
                } catch (Exception e) {
                }
            }
        };

        // Without a nonzero start extra, the five rows stay idle and no step runs.
        if (getIntent().getIntExtra("start", 0) != 0) {
            startFirstCheck();
        }
    }

    private void openSpeedBoostPage() {
        Intent intent = ActivityNavigator.getSpeedBoostIntent(this, null, null, -1, true);
        // Marks the next screen as part of the guide, so it keeps guide behaviour.
        intent.putExtra("enter_guide_page", true);
        startActivity(intent);
    }

    private void startFirstCheck() {
        // Step 0 has no earlier message to mark it, so its row is marked running here before the
        // thread starts.
        checkItems.get(0).setIsFinish(9);
        checkItems.get(0).setIsTesting(true);
        adapter.notifyDataSetChanged();

        startStep(0);
    }

    /**
     * Adds the five rows in the order steps 0–4 run: Wi-Fi info, encryption, DNS, ARP, SSL.
     */
    private void populateCheckItems() {
        CheckItem checkItem1 = new CheckItem();
        checkItem1.setName(getString(aza.internet.connection.speed.test.R.string.get_wifi_info));
        checkItems.add(checkItem1);
        CheckItem checkItem2 = new CheckItem();
        checkItem2.setName(getString(aza.internet.connection.speed.test.R.string.check_encryption));
        checkItems.add(checkItem2);
        CheckItem checkItem3 = new CheckItem();
        checkItem3.setName(getString(aza.internet.connection.speed.test.R.string.check_dns));
        checkItems.add(checkItem3);
        CheckItem checkItem4 = new CheckItem();
        checkItem4.setName(getString(aza.internet.connection.speed.test.R.string.check_arp));
        checkItems.add(checkItem4);
        CheckItem checkItem5 = new CheckItem();
        checkItem5.setName(getString(aza.internet.connection.speed.test.R.string.check_ssl));
        checkItems.add(checkItem5);

        adapter.notifyDataSetChanged();
    }



    /**
     * failIndex is the step that ended the check, or 6 or 7 for the network exits; isOpen is
     * non-null only for the encryption step. Finishing this screen keeps Back from returning to a
     * check that has ended.
     */
    private void goToSaveResult(boolean passcheck, int failIndex, Integer isOpen) {
        Intent intent = ActivityNavigator.getSaveResultCheckSecurityIntent(this, passcheck, failIndex, getIntent()
                .getBooleanExtra("enter_tools_bar", false), isOpen);
        intent.putExtra("enter_popup_window", isEnterPopupWindow());
        intent.putExtra("enter_popup_window_wifi_connection", isEnterPopupWindowWifiConnection());
        startActivity(intent);
        finish();
    }

    /**
     * Runs one security step off the UI thread, sleeps the step's delay, and reports back through
     * handler with what set to the step and arg1 set to the result.
     */
    class StepThread extends Thread {
        private int step = 0;

        public void setStep(int step) {
            this.step = step;
        }

        @Override
        public void run() {
            super.run();
            // Steps after 0 do nothing while securityChecker is null, so no message is sent and
            // the list stays where it is.
            if (securityChecker != null || step == 0) {
                // Steps 0 and 4 report this default of 1 unchanged.
                int result = 1;
                switch (step) {
                    case 0:// get wifi
                        securityChecker = new WifiConnectionManager(CheckAllActivity.this);
                        long delay0 = getStepDelay(0);
                        // getStepDelay returns -1 when no delay was generated, and the fixed
                        // default of 300 ms is used instead.
                        SystemClock.sleep(delay0 == -1 ? 300 : delay0);

                        break;
                    case 1:
                        // Encryption types outside the listed values give -1, so no message is
                        // sent and the check stops at this row.
                        switch (securityChecker.getEncryptionType()) {
                            case 1:
                                result = 1;
                                break;
                            case 2:
                            case 3:
                                result = 2;
                                break;
                            case 0:
                            case -1:
                                result = 0;
                                break;
                            default:
                                result = -1;
                                break;
                        }
                        long delay1 = getStepDelay(1);
                        SystemClock.sleep(delay1 == -1 ? 300 : delay1);
                        break;
                    case 2:
                        result = securityChecker.checkDns() ? 1 : 0;
                        long delay2 = getStepDelay(2);
                        SystemClock.sleep(delay2 == -1 ? 400 : delay2);
                        break;
                    case 3:
                        // Inverted, so that checkArp returning true reports 0.
                        result = securityChecker.checkArp() ? 0 : 1;
                        long delay3 = getStepDelay(3);
                        SystemClock.sleep(delay3 == -1 ? 400 : delay3);
                        break;
                    case 4:
                        long delay4 = getStepDelay(4);
                        SystemClock.sleep(delay4 == -1 ? 500 : delay4);
                        break;
                    case 5:
                        // Last step: check-all hands over to acceleration, and other tags count a
                        // boost and open the passing result page. The result is set to -1 because
                        // the security handler has no case 5.
                        SystemClock.sleep(500);
                        if (getIntent().getIntExtra("checkTag", -1) == 0) {
                            // Posted through handler because setupWifiAccelerate changes views;
                            // the handler was created on the thread that ran initCheckList.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setupWifiAccelerate();
                                }
                            });
                        } else {
                            recordBoostStats();
                            goToSaveResult(true, 4, null);
                        }
                        result = -1;
                        break;
                    default:
                        result = -1;
                        break;
                }

                // Only results of 0 or more are sent, so -1 never reaches the handler.
                if (result > -1) {
                    Message message = Message.obtain();
                    message.what = step;
                    message.arg1 = result;
                    handler.sendMessage(message);
                }
            }
        }
    }

    /**
     * speed test
     */
    private void setupSpeedTestView() {
        // Sets the screen up for the speed test: the log line replaces the check list, and the
        // dashboard and network name are shown.
        actionBar.setTitle(aza.internet.connection.speed.test.R.string.speed_test);
        speedTextView.setTextColor(Color.WHITE);
        speedIconView.setTextColor(Color.WHITE);
        iconFillView.setVisibility(View.GONE);
        logView.setVisibility(View.VISIBLE);
        if (infoListView != null) {
            infoListView.setVisibility(View.GONE);
        }

        // Speed handler: 0 is a connection failure from handleConnectException, 1 means the DNS
        // lookup is done, and 2 carries the HTTP result from testResult.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                if (isFinishing())
                    return;

                try {
                    switch (msg.what) {
                        case 0:
                            setLogTextRes(aza.internet.connection.speed.test.R.string.http_test_retry);
                            if (enterGuidePage) {
                                openSpeedBoostPage();
                            } else if (retryCount < 1) {
                                startHttpTest(1);
                            } else {
                                ActivityNavigator.toSaveResultCheckSpeedError(CheckAllActivity.this, dnsSpeed,
                                        getIntent().getBooleanExtra("enter_tools_bar", false),
                                        (SpeedTestHelper.SpeedTestError) msg.obj);
                                finish();
                            }
                            retryCount++;
                            break;
                        case 1:
                            setLogTextRes(aza.internet.connection.speed.test.R.string.http_test_begin);
                            startHttpTest(0);
                            break;
                        case 2:
                            // nextStep is 2 for a standalone speed test. Through check-all it
                            // becomes 5, and the run also counts as a boost.
                            int nextStep = 2;
                            if (getIntent().getIntExtra("checkTag", -1) == 0) {
                                recordBoostStats();
                                nextStep = 5;
                            }
                            // Off Wi-Fi, both speeds go to the com.powerwifi_pref preferences
                            // under the 4gdata keys; on Wi-Fi only the download speed is stored,
                            // through WifiStateStore.
                            if (!NetworkStateUtils.isWifi(CheckAllActivity.this)) {
                                getSharedPreferences("com.powerwifi_pref", MODE_PRIVATE).edit()
                                        .putLong("4gdata_download_speed", downloadSpeed).commit();
                                getSharedPreferences("com.powerwifi_pref", MODE_PRIVATE).edit()
                                        .putLong("4gdata_dns_speed", dnsSpeed).commit();
                            } else {
                                WifiStateStore.getInstance(getApplicationContext()).updateSpeed(downloadSpeed);
                            }
                            if (enterGuidePage) {
                                openSpeedBoostPage();
                            } else if (showNewResultPage && interstitialAd != null
                                    && interstitialAd.isAdLoaded() && nextStep == 5) {
                                CheckResultRouter.checkAllToResult(CheckAllActivity.this, downloadSpeed, interstitialAd, getIntent().getBooleanExtra(
                                        "enter_tools_bar", false));
                            } else {
                                ActivityNavigator.toSaveResultCheckAllNormal(CheckAllActivity.this, nextStep, dnsSpeed,
                                        downloadSpeed, getIntent().getBooleanExtra("enter_tools_bar", false),
                                        (SpeedTestHelper.SpeedTestError) msg.obj);
                            }
                            // Every branch leaves this screen, guide mode included.
                            finish();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                }

            };
        };

        wifiWaveView.setAlpha(0.0f);
        dashboardView.setAlpha(1.0f);
        dashboardView.duang();

        // The wave left running by acceleration is stopped, since the dashboard takes its place.
        wifiWaveView.stop();

        shieldView.setAlpha(0.0f);
        operatorsSsidLayout.setAlpha(1.0f);

        // Without a nonzero start extra, the dashboard is shown but no test runs.
        if (getIntent().getIntExtra("start", 0) != 0) {
            restartSpeedTest();
        }
    }

    /**
     * Increments the total count and today's boost count, then stores the current time as the last
     * boost time; for example, a stored count of 7 becomes 8.
     */
    private void recordBoostStats() {
        int boostTimes = CleanStatsHelper.getCleanTimes(getApplicationContext());
        CleanStatsHelper.setCleanTimes(getApplicationContext(), ++boostTimes);

        boostTimes = CleanStatsHelper.getTodayBoostTimes(getApplicationContext());
        CleanStatsHelper.setTodayBoostTimes(getApplicationContext(), ++boostTimes);

        CleanStatsHelper.setLastBoostTime(getApplicationContext(), System.currentTimeMillis());

    }


    /**
     * Moves the text change onto the UI thread, since it is called from speed and DNS callbacks.
     */
    private void setLogTextOnUi(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                logView.setText(text);
            }
        });
    }

    /**
     * Changes the view directly, so it must run on the UI thread; here it is called only from
     * handler code and restartSpeedTest.
     */
    private void setLogTextRes(int textRes) {
        logView.setText(getResources().getString(textRes));
    }

    /**
     * Interrupts any earlier test threads before starting a new DNS lookup, which in turn starts
     * the HTTP test.
     */
    private void restartSpeedTest() {
        if (speedTestThread != null) {
            speedTestThread.interrupt();
        }

        if (dnsTestThread != null) {
            dnsTestThread.interrupt();
        }

        setLogTextRes(aza.internet.connection.speed.test.R.string.dns_test_begin);
        startDnsLookup();
    }

    /**
     * index 0 is the first attempt (message 1) and 1 is the single retry, and it picks both the
     * URL and the country from the application. A mobile sticky event passes 3000 instead of 6000.
     * If the call throws, speedTestThread keeps its old value.
     */
    private void startHttpTest(int index) {
        try {
            EventConnectionTypeChanged event = EventBus.getDefault().getStickyEvent(EventConnectionTypeChanged.class);
            if (event != null && event.isMobile()) {
                speedTestThread = SpeedTestHelper.httpGetSpeedTest(
                        appContext.getTestHttpUrl(index), this, 3000, appContext.getCountry(index));
            } else {
                speedTestThread = SpeedTestHelper.httpGetSpeedTest(
                        appContext.getTestHttpUrl(index), this, 6000, appContext.getCountry(index));
            }
        } catch (Exception e) {
        }
    }

    private void startDnsLookup() {
        LogUtils.d("speedtest", "dnsLookUp");
        logView.setText("");
        SpeedDnsChecker checker = new SpeedDnsChecker(new SpeedDnsChecker.Callback() {
            @Override
            public void onSpeedDnsCheckSuccess(long speed, long responseCode) {
                // Worked case: a speed of 4 with a nonzero response code becomes 10, a speed of
                // 250 stays 250, and response code 0 forces 0.
                if (responseCode == 0) {
                    dnsSpeed = 0;
                } else {
                    dnsSpeed = speed < 10 ? 10 : speed;
                }
                // When dnsSpeed is 0, the log shows 1000 instead.
                setLogTextOnUi(getString(aza.internet.connection.speed.test.R.string.namespace_resolve_speed,
                        FormatUtils.formatNumber(CheckAllActivity.this, dnsSpeed == 0 ? 1000.0f : dnsSpeed)));

                // After a one-second delay, message 1 starts the HTTP test at URL index 0.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(1);
                    }
                }, 1000);
            }
        });

        List<String> domainList = appContext.getListDomain();
        // Uses the first three application domains when at least three exist, and ignores any
        // others.
        if (domainList != null && domainList.size() >= 3) {
            checker.startCheck(domainList.get(0), domainList.get(1), domainList.get(2));
        } else {
            checker.startCheck(testHosts[0], testHosts[1], testHosts[2]);
        }
    }

    /**
     * Progress callback: updates both the log text and the dashboard needle.
     */
    @Override
    public void currentSpeed(long speed) {
        setLogTextOnUi(String.format(getResources().getString(aza.internet.connection.speed.test.R.string.http_test_result), FormatUtils.formatSpeed(speed)));
        dashboardView.setProgrsee(speed);
    }

    /**
     * Moves only the needle, with no text change.
     */
    @Override
    public void pointerAnimation(long speed) {
        dashboardView.setProgrsee(speed);
    }

    @Override
    public void testResult(long totalTime, long bytes, SpeedTestHelper.SpeedTestError speedTestError) {
        String resultFormat = getResources().getString(aza.internet.connection.speed.test.R.string.http_test_result);
        // Integer division, with a zero time treated as 1; for example, 5,000,000 bytes over 2000
        // gives 2500.
        downloadSpeed = bytes / (totalTime == 0 ? 1 : totalTime);
        setLogTextOnUi(String.format(resultFormat, FormatUtils.formatSpeed(downloadSpeed)));

        // Blocks the thread that delivers the callback for one second before message 2 is sent
        // with the error object.
        SystemClock.sleep(1000);
        Message message = Message.obtain();
        message.what = 2;
        message.obj = speedTestError;
        handler.sendMessage(message);
    }

    /**
     * Every connection failure goes through message 0, where the retry count decides between
     * retrying and the error page.
     */
    @Override
    public void handleConnectException(SpeedTestHelper.SpeedTestError speedTestError) {
        Message msg = Message.obtain();
        msg.what = 0;
        msg.obj = speedTestError;
        handler.sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        // Arriving from the toolbar, the smart lock or the popup window first opens the main
        // screen; every path then finishes.
        if (isEnterToolsbar() || isEnterSmartLock() || isEnterPopupWindow()){
            ActivityNavigator.toMain(this, -1);
        }
        finish();
        super.onBackPressed();
    }

    /**
     * Creates and loads the result ad, then keeps it in the application's adManagers under
     * "result_page" so it can be found outside this screen.
     */
    private void initInterstitialAd(){
        interstitialAd = new AdManager();
        interstitialAd.initAd(this, "RESULT");
        interstitialAd.loadAd(this, new AdManager.AdLoadListener());
        ((ApplicationEx) getApplication()).adManagers.put("result_page", interstitialAd);
    }
    
    
    /** wifi accelerate */
    private void setupWifiAccelerate() {
        // The result ad is loaded only for the new result page and is shared through adManagers under
        // "result_page".
        if (this.showNewResultPage) {
            // Only the new result page uses this ad, and it is created only here, so every other
            // entry point leaves interstitialAd null.
            initInterstitialAd();
        }
        actionBar.setTitle(aza.internet.connection.speed.test.R.string.wifi_acceleration);
        improveTextView.setTextColor(Color.WHITE);
        infoIconView.setTextColor(Color.WHITE);

        // Acceleration handler: 0–3 report rows from NetworkCheckThread, 5 means all rows are
        // done, and 6 and 7 are the mobile and no-network exits.
        handler = new Handler() {
            public void handleMessage(final Message msg) {
                if (isFinishing())
                    return;

                try {
                    switch (msg.what) {
                        case 0:
                            checkItems.get(0).setIsFinish(1);
                            checkItems.get(0).setIsTesting(false);
                            checkItems.get(1).setIsFinish(9);
                            checkItems.get(1).setIsTesting(true);
                            adapter.notifyDataSetChanged();
                            break;
                        case 1:
                            checkItems.get(1).setIsFinish(msg.arg1 > 0 ? 1 : 0);
                            checkItems.get(1).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            infoListView.smoothScrollBy(80, 700);
                            // NetworkCheckThread always sends arg1 1, so the next row is always
                            // marked running.
                            if (msg.arg1 == 0) {
                                break;
                            }

                            checkItems.get(2).setIsFinish(9);
                            checkItems.get(2).setIsTesting(true);
                            adapter.notifyDataSetChanged();

                            break;
                        case 2:
                            checkItems.get(2).setIsFinish(msg.arg1);
                            checkItems.get(2).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            infoListView.smoothScrollBy(80, 700);
                            if (msg.arg1 == 0) {
                                break;
                            }

                            checkItems.get(3).setIsFinish(9);
                            checkItems.get(3).setIsTesting(true);
                            adapter.notifyDataSetChanged();

                            break;
                        case 3:
                            checkItems.get(3).setIsFinish(msg.arg1);
                            checkItems.get(3).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            infoListView.smoothScrollBy(80, 700);
                            // This flow has four rows, so the size check ends the chain here and
                            // no fifth row is marked.
                            if (msg.arg1 == 0 || checkItems.size() <= 4) {
                                break;
                            }

                            checkItems.get(4).setIsFinish(9);
                            checkItems.get(4).setIsTesting(true);
                            adapter.notifyDataSetChanged();

                            break;
                        case 4:
                            checkItems.get(4).setIsFinish(msg.arg1);
                            checkItems.get(4).setIsTesting(false);
                            adapter.notifyDataSetChanged();

                            break;
                        case 5:
                            // Standalone acceleration counts a boost and opens the Wi-Fi result
                            // with code 5; check-all continues into the speed test.
                            if (getIntent().getIntExtra("checkTag", -1) != 0) {
                                recordBoostStats();

                                goToSaveResultWifi(5);
                                finish();
                            } else {
                                setupSpeedTestView();
                            }
                            break;
                        case 7:
                            if (enterGuidePage) {
                                // With no network, guide mode opens the speed boost page;
                                // otherwise the Wi-Fi result opens with code 7. Both paths finish.
                                openSpeedBoostPage();
                            } else {
                                goToSaveResultWifi(7);
                            }
                            finish();
                            break;
                        case 6:
                            // On a mobile connection, guide mode goes back to the security check,
                            // which rebuilds the list; otherwise the Wi-Fi result opens with code
                            // 6.
                            if (enterGuidePage) {
                                initCheckList();
                            } else {
                                goToSaveResultWifi(6);
                                finish();
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            };
        };

        // Coming from the security check, the list already exists, so its rows are cleared and it
        // is refilled with the four acceleration rows.
        if (infoListView == null) {
            infoListView = (ListView) findViewById(aza.internet.connection.speed.test.R.id.lstInfo);
            checkItems = new ArrayList<CheckItem>();
            adapter = new CheckListAdapter(this, checkItems);
            infoListView.setEnabled(false);
            infoListView.setVisibility(View.VISIBLE);
            infoListView.setAdapter(adapter);
        } else {
            checkItems.clear();
            adapter.notifyDataSetChanged();
        }

        addWifiAccelerateItems();
        infoListView.setSelection(0);

        // Started only after the rows exist, since the handler indexes them by message number.
        new NetworkCheckThread().start();

        wifiWaveView.setAlpha(1.0f);
        dashboardView.setAlpha(0.0f);
        shieldView.setAlpha(0.0f);
        shieldView.stop();
        operatorsSsidLayout.setAlpha(0.0f);

        // The wave animation starts 500 ms later, posted through a view.
        improveTextView.postDelayed(new Runnable() {
            @Override
            public void run() {
                wifiWaveView.duang();
            }
        }, 500);
    }

    private void addWifiAccelerateItems() {

        // 1. wifi模块校准
        CheckItem item1 = new CheckItem();
        // The first row is marked running now, because no message arrives before its step
        // finishes.
        item1.setIsTesting(true);
        item1.setName(getString(aza.internet.connection.speed.test.R.string.wireless_module_calibration));
        checkItems.add(item1);

        CheckItem item2 = new CheckItem();
        item2.setName(getString(aza.internet.connection.speed.test.R.string.optimized_wireless_module));
        checkItems.add(item2);

        CheckItem item3 = new CheckItem();
        item3.setName(getString(aza.internet.connection.speed.test.R.string.optimal_allocation));
        checkItems.add(item3);

        CheckItem item4 = new CheckItem();
        item4.setName(getString(aza.internet.connection.speed.test.R.string.optimize_network_connection));
        checkItems.add(item4);

        adapter.notifyDataSetChanged();

    }

    /**
     * Checks the active network once, then simulates four acceleration rows with sleeps and
     * reports each one to handler.
     */
    class NetworkCheckThread extends Thread {
        public void run() {
            try {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                // With no active network the flow exits through 7, and a mobile network exits
                // through 6.
                if (networkInfo == null) {
                    handler.sendEmptyMessage(7);
                } else {
                    if(networkInfo.getType() == ConnectivityManager.TYPE_MOBILE){
                        handler.sendEmptyMessage(6);
                    }else{
                        for (int k = 0; k < 4; k++) {
                            // Random delay from 500 to 1699 ms per row.
                            long delay = (long) (Math.random() * 1200) + 500;
                            if (useDelay) {
                                // Row 0 records the start time, and row 3 adds whatever brings the
                                // total to at least 4.5 s plus its own random delay.
                                delay += computeDelay(k == 0, k == 3);
                            }
                            Thread.sleep(delay);
                            Message msg = Message.obtain();
                            msg.arg1 = 1;
                            msg.what = k;
                            handler.sendMessage(msg);
                        }
                        // 300 ms after the last row, message 5 ends the sequence.
                        Thread.sleep(300);
                        handler.sendEmptyMessage(5);
                    }
                    
                }
            } catch (InterruptedException e) {
                // An interrupt ends the sequence with no further messages.
                e.printStackTrace();
            }
        };
    }

    /**
     * Carries the enter_tools_bar and enter_screen_lock flags to the Wi-Fi result screen, then
     * finishes.
     */
    private void goToSaveResultWifi(int resultCode) {
        Intent intent = ActivityNavigator.getSaveResultCheckWifiIntent(this, resultCode, getIntent().getBooleanExtra(
                "enter_tools_bar", false));
        intent.putExtra("enter_screen_lock", isEnterSmartLock());
        startActivity(intent);
        finish();
    }

    /**
     * The greenrobot EventBus delivers onEventMainThread methods on the main thread. Nothing
     * changes when networkName is null, even on Wi-Fi, where the SSID is read separately.
     * Connection types other than Wi-Fi, 2G, 3G and 4G leave the text as it was.
     */
    public void onEventMainThread(EventConnectionTypeChanged event) {
        String operatorSsid = event.networkName;
        if (operatorSsid != null) {
            switch (event.connectionType) {
                case EventConnectionTypeChanged.TYPE_WIFI:
                    String ssid = NetworkStateUtils.getWifiSsid(getApplicationContext());
                    if (ssid != null) {
                        netIconView.setText(aza.internet.connection.speed.test.R.string.icon_wifi_conn);
                        operatorsSsidTextView.setText(ssid);
                    } else {
                        // An unknown SSID clears the name but keeps the previous icon.
                        operatorsSsidTextView.setText("");
                    }
                    break;
                case EventConnectionTypeChanged.TYPE_2G:
                    if (operatorSsid != null) {
                        netIconView.setText(aza.internet.connection.speed.test.R.string.icon_sign);
                        operatorsSsidTextView.setText(operatorSsid + " 2G");
                    }
                    break;
                case EventConnectionTypeChanged.TYPE_3G:
                    if (operatorSsid != null) {
                        netIconView.setText(aza.internet.connection.speed.test.R.string.icon_sign);
                        operatorsSsidTextView.setText(operatorSsid + " 3G");
                    }
                    break;
                case EventConnectionTypeChanged.TYPE_4G:
                    if (operatorSsid != null) {
                        netIconView.setText(aza.internet.connection.speed.test.R.string.icon_sign);
                        operatorsSsidTextView.setText(operatorSsid + " 4G");
                    }
                    break;
            }
        }
    }

    /**
     * Passes the event's showGuide flag on to GuideManager.
     */
    public void onEventMainThread(EventOnHomeClick event) {
        GuideManager.setIsShowNewbieGuideFirewallDialog(event.showGuide);
    }

    /**
     * In guide mode, leaving the screen, for example with Home, finishes it.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (enterGuidePage) {
            finish();
        }
    }

    /**
     * Set by computeDelay at acceleration row 0 and read at row 3.
     */
    private long startTime = 0;
    /**
     * Starts true; handleCheckIntent resets it on every intent and turns it off only for
     * check-all.
     */
    private boolean useDelay = true;

    // Pads the last step so that the steps together last at least 4.5 seconds.
    private long computeDelay(boolean start, boolean end) {
        // Worked case: if rows 0–2 took 2000 ms, endDiff is 2500, so row 3 sleeps its random delay
        // plus 2500. Row 0 itself gets no padding, and the middle rows return 0.
        long compDelay = 0;
        if (start) {
            startTime = System.currentTimeMillis();
        } else if (end) {
            long endDiff = 4500 - (System.currentTimeMillis() - startTime);
            if (endDiff > 0) {
                compDelay = endDiff;
            }
        }
        return compDelay;
    }

    /**
     * Filled only by generateStepDelays; it stays empty on a fresh check-all, so getStepDelay
     * returns -1 there.
     */
    private List<Long> stepDelays = new ArrayList<>();

    // Random delay per step; the last one is padded so that all five last at least 4.5 seconds.
    private void generateStepDelays() {
        // Each delay is 350 to 1149 ms. Worked case: 500, 600, 700, 800 and 900 total 3500, so the
        // last becomes 1900 and the five sum to 4500. Since startStep calls this before every
        // step, each step reads its index from a freshly drawn set.
        stepDelays.clear();
        long totalTime = 0;
        for (int k = 0; k < 5; k++) {
            long delay = 350 + (long) (Math.random() * 800);
            totalTime += delay;
            if (k == 4) {
                long endDiff = 4500 - totalTime;
                if (endDiff > 0) {
                    delay += endDiff;
                }
            }
            stepDelays.add(delay);
        }
    }

    /**
     * Returns -1 when the list has no entry at the index, and StepThread then falls back to its
     * fixed per-step delay.
     */
    private long getStepDelay(int index) {
        if (stepDelays != null && stepDelays.size() > index) {
            return stepDelays.get(index);
        }
        return -1;
    }

    /**
     * Each call starts a new thread for a single step; the handler starts the next step only after
     * this one reports.
     */
    private void startStep(int step) {
        if (useDelay) {
            generateStepDelays();
        }

        StepThread st = new StepThread();
        st.setStep(step);
        st.start();
    }
}
