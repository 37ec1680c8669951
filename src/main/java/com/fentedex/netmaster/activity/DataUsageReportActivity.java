/*
 * Builds a per-day mobile data usage report from per-app byte counts, groups days into weekly
 * summaries and shows the result in a list. onCreate reads the SIM state, the install time, the
 * blocked packages and the total data plan. When the SIM is usable it requests a first set of day
 * indexes. getReportList fetches their per-package maps on a worker thread, handleReportData turns
 * each map into a sorted UsageReportBean and folds runs of days into week summaries, and the
 * handler appends the batch to reportList on the main thread. The footer More button requests
 * further days, and results from child screens update the plan total or the blocked package list
 * held by ReportAdapter.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.ReportAdapter;
import com.fentedex.netmaster.beans.UsageReportBean;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.eventbus.message.EventFirewallUpdataData;
import com.fentedex.netmaster.eventbus.message.EventPoster;
import com.fentedex.netmaster.eventbus.message.RefreshEvent;
import com.fentedex.netmaster.manager.BlockAppManager;
import com.fentedex.netmaster.manager.DataUsageManager;
import com.fentedex.netmaster.manager.RefreshTimeHelper;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.CalendarUtils;
import com.fentedex.netmaster.utils.LayoutUtils;
import com.fentedex.netmaster.utils.NetworkStateUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class DataUsageReportActivity extends BaseActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private View loadingLayout;
    private ListView reportListView;
    private RelativeLayout noSimLayout;
    /**
     * Supplies the current locale used when formatting each report's date label.
     */
    private LayoutUtils configHolder;

    private ReportAdapter reportAdapter;
    private View moreButton;
    /**
     * Footer holding the More button; prepareDays removes it when installDays is not positive, and
     * the handler removes it once a More batch arrives.
     */
    public View footerView;

    /**
     * Install timestamp in milliseconds, read in initData; handleReportData compares each day
     * against it to decide when an open week must be closed.
     */
    private long installTime;
    /**
     * Days since installTime; no day index above this value is ever requested.
     */
    private int installDays = 0;

    /**
     * Day indexes to ask DataUsageManager for next, with index 0 as today; prepareDays fills it
     * for the first load and fillPendingDays refills it for More.
     */
    private List<Integer> pendingDays = new ArrayList<Integer>();
    /**
     * The same list object is passed to ReportAdapter; onActivityResult refills it in place
     * instead of reassigning it.
     */
    private List<String> blockedPkgs;

    /**
     * True until the first batch is handled; it decides whether the handler keeps only entry 0 or
     * the whole batch, and whether today's usage may be logged.
     */
    private boolean firstLoad = true;
    /**
     * -1 when no total_data_flow setting is stored.
     */
    private long totalDataFlow = 0;
    private SharedPreferences prefs;
    private SettingsManager settingsManager;

    private boolean simNormal;
    private boolean enableNMVPN;
    private boolean supportNMVPN;

    private View animView;
    /**
     * Backing list of ReportAdapter; only the handler adds to it, on the main thread.
     */
    private List<UsageReportBean> reportList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(aza.internet.connection.speed.test.R.layout.activity_data_usage_report);
        StatusBarUtils.translucentStatusBar(this);

        prefs = getSharedPreferences("com.powerwifi_pref", MODE_PRIVATE);
        settingsManager = SettingsManager.getSettingInstance(this);
        // prefs must be assigned before this call, and before any batch arrives, because the
        // handler and getReportList both use it.
        RefreshTimeHelper.initRefreshTime(prefs);
        // initViews runs first because initData attaches the adapter to reportListView and
        // initListeners uses moreButton.
        initViews();
        initData();
        initListeners();

        // simNormal is set in initData; without a usable SIM no report is requested and the no-SIM
        // layout replaces the loading view.
        if (simNormal) {
            reportAdapter.initAd();
            prepareDays();
            getReportList(pendingDays);
        } else {
            loadingLayout.setVisibility(View.GONE);
            noSimLayout.setVisibility(View.VISIBLE);
        }

        ActivityNavigator.showSplash(getIntent(), DataUsageReportActivity.this);
    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(aza.internet.connection.speed.test.R.id.actionbar);
        loadingLayout = findViewById(aza.internet.connection.speed.test.R.id.loading_layout);
        reportListView = (ListView) findViewById(aza.internet.connection.speed.test.R.id.listview_report);
        noSimLayout = (RelativeLayout) findViewById(aza.internet.connection.speed.test.R.id.tl_no_sim);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        footerView = inflater.inflate(aza.internet.connection.speed.test.R.layout.item_data_usage_report_footer, null);
        reportListView.addFooterView(footerView);
        moreButton = footerView.findViewById(aza.internet.connection.speed.test.R.id.btn_report_more);
        animView = findViewById(aza.internet.connection.speed.test.R.id.view_anim);
    }

    private void initData() {
        simNormal = NetworkStateUtils.isSimNormal(this);
        enableNMVPN = BlockAppManager.getInstance(this).isEnableNMVPN();
        supportNMVPN = BlockAppManager.getInstance(this).isSuppertNMVPN();

        // -1 stands for "no plan total set" and is kept when settingsManager is null.
        totalDataFlow = -1;
        if (settingsManager != null)
            totalDataFlow = settingsManager.getLong("total_data_flow", -1);

        // Falls back to the current time when no install time is stored.
        installTime = SettingsManager.getSettingInstance(this).getLong("inStall_time", System.currentTimeMillis());

        // When network stats are used, the start point is replaced by
        // CalendarUtils.getTimesMonthFirstDay of the stored time before installDays is derived.
        if (AppUtils.isUseNetworkStats()) {
            installTime = CalendarUtils.getTimesMonthFirstDay(installTime);
        }

        installDays = CalendarUtils.getDistanceInstallTime(installTime);
        LayoutUtils.init(DataUsageReportActivity.this);
        configHolder = LayoutUtils.get();

        blockedPkgs = BlockAppManager.getInstance(this).getBlockedPkgList();
        reportAdapter = new ReportAdapter(this, reportList, blockedPkgs, totalDataFlow);
        reportListView.setAdapter(reportAdapter);
    }

    private void initListeners() {
        registerEvent(false);
        moreButton.setOnClickListener(this);

        actionBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public boolean isSimNormal() {
        return simNormal;
    }

    public boolean isEnableNMVPN() {
        return enableNMVPN;
    }

    public boolean isSupportNMVPN() {
        return supportNMVPN;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // simNormal is re-read here, but the report itself is not reloaded; only the adapter's ad
        // is refreshed.
        simNormal = NetworkStateUtils.isSimNormal(this);
        this.reportAdapter.refreshAD();
    }

    @Override
    public void onBackPressed() {

        // When the screen was entered from the toolbar, the main screen is started before this one
        // finishes.
        if (isEnterToolsbar()) {
            ActivityNavigator.toMain(DataUsageReportActivity.this, 0);
        }

        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Uses the VPN flag read once in initData; when it is on, the firewall update is posted
        // before the event listeners are unregistered.
        if (isEnableNMVPN()) {
            EventPoster.postRemote(new EventFirewallUpdataData(2, null, -1, true),false);
        }
        unregisterEvent();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case aza.internet.connection.speed.test.R.id.btn_report_more:
                showMoreAnimation();
                // The animation starts immediately, but a fetch happens only when fillPendingDays
                // produced at least one index.
                fillPendingDays();
                if (pendingDays.size() > 0) {
                    getReportList(pendingDays);
                    FlurryAgent.logEvent("流量报表-点击More");
                }
                break;
        }
    }

    private void showMoreAnimation() {
        animView.setVisibility(View.VISIBLE);
        moreButton.setVisibility(View.GONE);
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), aza.internet.connection.speed.test.R.anim.data_report_loading);
        animView.startAnimation(animation);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1: the plan total is re-read, a RefreshEvent goes out only when a value is now
        // stored, and the adapter is redrawn with the new total (which may be -1).
        if (requestCode == 1) {
            totalDataFlow = -1;
            if (settingsManager != null) {
                totalDataFlow = settingsManager.getLong("total_data_flow", -1);
                if (totalDataFlow != -1)
                    EventBus.getDefault().post(new RefreshEvent());
            }

            reportAdapter.setToatalDataFlow(totalDataFlow);
            reportAdapter.notifyDataSetChanged();

        } else if (requestCode == 0) {
            try {
                // Request 0 carries a blockList extra; a null data intent or null extras ends in
                // the catch and leaves blockedPkgs unchanged.
                List<String> blockList = (List<String>) data.getExtras().getSerializable("blockList");
                // The list is replaced only when it differs from the current one.
                if (blockList != null && !blockList.equals(blockedPkgs)) {
                    blockedPkgs.clear();
                    blockedPkgs.addAll(blockList);
                    reportAdapter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Fetches the maps for dayIndexes off the main thread, then converts them while holding the
     * activity lock; results reach the UI only through the handler.
     */
    public void getReportList(final List<Integer> dayIndexes) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Map<String, Long>> mapList = DataUsageManager.getInstance(DataUsageReportActivity.this).getReportHis(dayIndexes);

                // A More load can run beside the first one; each batch is built and read whole.
                synchronized (DataUsageReportActivity.this) {
                    if (mapList != null) {
                        if (firstLoad) {
                            firstLoad = false;
                            handleReportData(mapList, true);
                            // Today's usage goes to analytics at most once per DAY_OF_YEAR value,
                            // stored under push_todayusage_day, and only when the batch's entry 0
                            // (today) is a daily report.
                            if (dailyReports.size() > 0) {
                                if (!dailyReports.get(0).isWeekdata()) {
                                    int currentDays = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                                    // The default is 1, so on DAY_OF_YEAR 1 with no stored value
                                    // nothing is logged.
                                    int pushDays = prefs.getInt("push_todayusage_day", 1);
                                    if (currentDays != pushDays) {
                                        logTodayFlow(dailyReports.get(0).getTotalMoblie());
                                        prefs.edit().putInt("push_todayusage_day", currentDays).commit();
                                    }
                                }
                            }
                        } else
                            handleReportData(mapList, false);
                    }
                }
            }
        }).start();
    }

    /**
     * On a Saturday the first load asks for indexes 0 to 6, each capped at installDays
     * (installDays 3 gives 0, 1, 2, 3); on other days it asks for index 0 only. When installDays
     * is not positive, fillPendingDays could never add an index, so the footer is removed.
     */
    private void prepareDays() {
        if (installDays > 0) {

            if (CalendarUtils.isSaturday()) {
                for (int i = 0; i < 7; i++) {
                    if (i <= installDays)
                        pendingDays.add(i);
                }
            } else
                pendingDays.add(0);
        } else {
            pendingDays.add(0);
            reportListView.removeFooterView(footerView);
        }
    }

    /**
     * Picks indexes from reportList.size() up to, but not including, 32 minus that size, keeping
     * only those not above installDays. Example: with one report shown and installDays 10 this
     * gives 1 to 10; with installDays 40 it stops at 30. When reportList is empty, pendingDays
     * keeps its previous contents.
     */
    private void fillPendingDays() {
        int dataSize = 31 + 1 - reportList.size();
        int reportSize = reportList.size();
        if (reportSize > 0) {
            pendingDays.clear();
            for (int i = reportSize; i < dataSize; i++) {
                if (i <= installDays)
                    pendingDays.add(i);
            }
        }
    }

    /**
     * Merges one week's per-package totals into a single bean flagged as week data, sorted by
     * traffic, and keeps each day's total together with its day index. Example: weekStartDate 2
     * with four day totals gives weekDate 2, 3, 4, 5 and a date range built from index 5 and index
     * 2.
     */
    private UsageReportBean getWeekData(Map<String, Long> weekDataMap, List<Long> weekTotalList, int weekStartDate) {
        UsageReportBean weekData = new UsageReportBean();
        List<TrafficRankInfo> list = new ArrayList<TrafficRankInfo>();
        List<Long> weeklist = new ArrayList<Long>();
        List<Integer> weekDate = new ArrayList<Integer>();

        int dayOffset = weekStartDate;
        long totalFlow = 0;
        Iterator<Entry<String, Long>> entryIterator = weekDataMap.entrySet().iterator();
        while (entryIterator.hasNext()) {
            Entry<String, Long> entry = entryIterator.next();
            String pkg = entry.getKey();
            TrafficRankInfo rankInfo = new TrafficRankInfo(pkg);
            totalFlow += entry.getValue();
            rankInfo.trafficBytes = entry.getValue();
            list.add(rankInfo);
        }

        for (int j = 0; j < weekTotalList.size(); j++) {
            weeklist.add(weekTotalList.get(j));
            weekDate.add(dayOffset++);
        }

        weekData.setDate(CalendarUtils.getTimeBucket(CalendarUtils.getCalculateTimeInMillis(weekStartDate + weekTotalList.size() - 1), CalendarUtils.getCalculateTimeInMillis(weekStartDate), configHolder.getCurrentLocale()));
        weekData.setTotalMoblie(totalFlow);
        TrafficRankInfo.fillAppInfo2(list, TrafficRankInfo.createOsAAndRemoveList(this), this);

        Collections.sort(list, TrafficRankInfo.trafficComparator);
        weekData.setList(list);
        weekData.setWeekdata(true);
        weekData.setWeekDataList(weeklist);
        weekData.setWeekDate(weekDate);

        return weekData;
    }

    /**
     * Runs on the worker thread under the activity lock. Maps are treated as consecutive day
     * indexes starting at count, the number of reports already in reportList, so a More batch
     * continues where the shown list ends. Each map becomes a bean holding its apps sorted by
     * traffic, and the same bytes are added per package into weekdataMap.
     */
    private void handleReportData(List<Map<String, Long>> mapList, boolean first) {
        int count = reportList.size();
        // Each call fills a new list, which message.obj hands to the handler.
        dailyReports = new ArrayList<UsageReportBean>();
        Map<String, Long> weekdataMap = new HashMap<String, Long>();

        List<Long> weekTotalList = new ArrayList<Long>();
        int weekStartDate = 0;
        Iterator<Map<String, Long>> mapIterator = mapList.iterator();
        boolean weekflag = false;
        while (mapIterator.hasNext()) {
            Map<String, Long> dayMap = mapIterator.next();

            if (!weekflag) {
                // A week opens at the first Saturday index reached while no week is open; the
                // package sums and daily totals restart there.
                if (CalendarUtils.isSaturday(CalendarUtils.getCalculateTimeInMillis(count))) {
                    weekdataMap.clear();
                    weekTotalList.clear();
                    weekflag = true;
                    weekStartDate = count;
                }
            }

            // dayTotal is a field reset for every map; days before any week opens also go into
            // weekTotalList, which is cleared when a week opens.
            dayTotal = 0;
            UsageReportBean report = new UsageReportBean();
            List<TrafficRankInfo> list = new ArrayList<TrafficRankInfo>();
            for (Entry<String, Long> entry : dayMap.entrySet()) {
                // Zero and negative counts are dropped from both the day list and the week sums.
                if (entry.getValue() > 0) {

                    if (weekdataMap != null) {
                        if (weekdataMap.containsKey(entry.getKey()))
                            weekdataMap.put(entry.getKey(), weekdataMap.get(entry.getKey()) + entry.getValue());
                        else
                            weekdataMap.put(entry.getKey(), entry.getValue());
                    }

                    TrafficRankInfo rankInfo = new TrafficRankInfo(entry.getKey());
                    rankInfo.trafficBytes = entry.getValue();
                    dayTotal += entry.getValue();
                    list.add(rankInfo);
                }
            }

            weekTotalList.add(dayTotal);

            TrafficRankInfo.fillAppInfo2(list, TrafficRankInfo.createOsAAndRemoveList(DataUsageReportActivity.this), DataUsageReportActivity.this);
            Collections.sort(list, TrafficRankInfo.trafficComparator);

            report.setDate(CalendarUtils.getCalculateTime(count, "yyyy/MM/dd E", configHolder.getCurrentLocale()));
            report.setTotalMoblie(dayTotal);
            report.setList(list);
            dailyReports.add(report);

            int days = CalendarUtils.diffDays(CalendarUtils.getCalculateTimeInMillis(count), installTime);

            // At the end of a week, the first day of that week is replaced by a summary of the whole week
            if (weekflag && (days == 0 || CalendarUtils.isSunday(CalendarUtils.getCalculateTimeInMillis(count)))) {
                // A week spanning only one day is not summarized and stays open. Example: a batch
                // starting at count 0 where a week opened at index 2 and closes at index 5 has
                // four totals and six beans, so position 6 - 4 = 2 is replaced.
                if (weekTotalList.size() > 1) {
                    weekflag = false;
                    UsageReportBean weekReport = getWeekData(weekdataMap, weekTotalList, weekStartDate);
                    int position = dailyReports.size() - weekTotalList.size();
                    dailyReports.remove(position);
                    dailyReports.add(position, weekReport);
                }
            }
            count++;
        }

        // Hands the batch to the main thread; is_first tells the handler which load produced it.
        Message message = handler.obtainMessage();
        Bundle data = new Bundle();
        data.putBoolean("is_first", first);
        message.setData(data);
        message.obj = dailyReports;
        message.what = 0;
        handler.sendMessage(message);
    }

    private long dayTotal = 0;
    /**
     * Latest batch built by handleReportData; getReportList reads its entry 0 right afterwards,
     * under the same lock.
     */
    List<UsageReportBean> dailyReports = new ArrayList<UsageReportBean>();

    /**
     * Created during activity construction on the main thread, so messages are handled on the main
     * looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    List<UsageReportBean> batch = (List<UsageReportBean>) msg.obj;
                    if (batch != null && batch.size() > 0) {
                        Bundle data = msg.getData();
                        // The first load shows only entry 0, which is today's bean or a week
                        // summary that replaced it; the other entries of a Saturday batch are not
                        // added.
                        if (data.getBoolean("is_first")) {
                            DataUsageReportActivity.this.reportList.add(batch.get(0));
                        } else {
                            // Any later batch removes the footer, so the More button is gone once
                            // its batch arrives.
                            if (reportListView.getFooterViewsCount() > 0 && footerView != null)
                                reportListView.removeFooterView(footerView);
                            DataUsageReportActivity.this.reportList.addAll(batch);
                        }
                    }

                    reportAdapter.notifyDataSetChanged();
                    // The loading layout is hidden even when the batch is empty.
                    loadingLayout.setVisibility(View.GONE);

                    break;
            }

            RefreshTimeHelper.initRefreshTime(prefs);
        }
    };

    /**
     * Buckets today's bytes into a range label using 1024-based megabytes: 30 MB (31457280 bytes)
     * falls in 20M-50M. Every bound fits in an int; the largest is 2097152000.
     */
    private void logTodayFlow(long todayUsage) {
        Map<String, String> dataMap = new HashMap<String, String>();
        String dataGrade;
        if (todayUsage < 5 * 1024 * 1024) {
            dataGrade = "<5M";
        } else if (todayUsage < 20 * 1024 * 1024) {
            dataGrade = "5M-20M";
        } else if (todayUsage < 50 * 1024 * 1024) {
            dataGrade = "20M-50M";
        } else if (todayUsage < 100 * 1024 * 1024) {
            dataGrade = "50M-100M";
        } else if (todayUsage < 300 * 1024 * 1024) {
            dataGrade = "100-300M";
        } else if (todayUsage < 600 * 1024 * 1024) {
            dataGrade = "300-600M";
        } else if (todayUsage < 1000 * 1024 * 1024) {
            dataGrade = "600M-1G";
        } else if (todayUsage < 2000 * 1024 * 1024) {
            dataGrade = "1G-2G";
        } else {
            dataGrade = ">2G";
        }
        dataMap.put("today flow value", dataGrade);
        FlurryAgent.logEvent("今日流量", dataMap);
    }
}
