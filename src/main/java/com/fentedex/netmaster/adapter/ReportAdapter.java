/*
 * Binds UsageReportBean rows for DataUsageReportActivity. Each row shows the date, the total
 * mobile data, the share of the plan, per-day lines for a week entry and up to TOP_APPS apps.
 * totalDataFlow is the plan size, set at construction and changed through setToatalDataFlow before
 * the activity redraws. A row tap starts DataUsageReportDetailActivity with request code 0, and
 * the set-plan text starts the plan screen with request code 1, so the activity's results can tell
 * the two apart. The native ad is optional: initAd builds the controller and refreshAD acts only
 * after that.
 */
package com.fentedex.netmaster.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fentedex.netmaster.activity.ActivityNavigator;
import com.fentedex.netmaster.activity.DataUsageReportActivity;
import com.fentedex.netmaster.activity.DataUsageReportDetailActivity;
import com.fentedex.netmaster.ads.AdUnitConfig;
import com.fentedex.netmaster.ads.NativeAdController;
import com.fentedex.netmaster.beans.UsageReportBean;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.AppIconLoader;
import com.fentedex.netmaster.utils.CalendarUtils;
import com.fentedex.netmaster.utils.FileSizeUtils;
import com.fentedex.netmaster.utils.LayoutUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import aza.internet.connection.speed.test.R;

/**
 * Rows of the data-usage report: a day or a week, its total against the plan and its top apps.
 * A tap opens the row's apps (request 0); without a plan, the plan text opens the plan screen
 * (request 1).
 */
public class ReportAdapter extends BaseAdapter {
    /**
     * Largest number of apps shown inside a row; the detail screen receives the row's whole list.
     */
    public static final int TOP_APPS = 3;

    private final DataUsageReportActivity activity;
    private final List<UsageReportBean> reports;
    private final List<String> blockedPkgs;
    private long totalDataFlow;
    private NativeAdController adController;

    public ReportAdapter(DataUsageReportActivity activity, List<UsageReportBean> reports, List<String> blockedPkgs,
            long totalDataFlow) {
        this.activity = activity;
        this.reports = reports;
        this.blockedPkgs = blockedPkgs;
        this.totalDataFlow = totalDataFlow;
    }

    public void setToatalDataFlow(long totalDataFlow) {
        this.totalDataFlow = totalDataFlow;
    }

    /**
     * Sets the ad id, the row layouts and the activity's content view as root on the controller,
     * and only then calls its initAd. The activity's content must therefore already be set.
     */
    public void initAd() {
        adController = new NativeAdController();
        adController.activity = activity;
        adController.showBigImage = false;
        AdUnitConfig.setAdId(adController, "DATA_USAGE");
        adController.fbLayoutRes = R.layout.facebook_listview_2lines_ad;
        adController.admobContentLayoutRes = R.layout.admob_listview_ad_content;
        adController.admobInstallLayoutRes = R.layout.admob_listview_ad_install;
        adController.rootView = activity.findViewById(android.R.id.content);
        adController.initAd();
    }

    /** Nothing happens when initAd did not run (no SIM). */
    public void refreshAD() {
        if (adController != null) {
            adController.refreshAd();
        }
    }

    @Override
    public int getCount() {
        return reports.size();
    }

    @Override
    public UsageReportBean getItem(int position) {
        return reports.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_data_usage_report, parent, false);
        }
        final UsageReportBean report = reports.get(position);
        Locale locale = LayoutUtils.getLocale(activity);
        ((TextView) view.findViewById(R.id.tv_report_date)).setText(report.getDate());
        ((TextView) view.findViewById(R.id.tv_report_total)).setText(FileSizeUtils.formatFileSize(activity, report.getTotalMoblie()));

        TextView planText = (TextView) view.findViewById(R.id.tv_report_plan);
        // The share is total mobile data over the plan, to one decimal. For example, 512 MB used
        // on a 2048 MB plan gives 25.0%. The click listener is cleared because a recycled row may
        // still carry the set-plan listener from an earlier bind.
        if (totalDataFlow > 0) {
            planText.setText(activity.getString(R.string.data_report_of_plan,
                    String.format(locale, "%.1f%%", report.getTotalMoblie() * 100.0 / totalDataFlow)));
            planText.setOnClickListener(null);
        } else {
            // With no plan (0 or less), the text asks the user to set one and opens the plan
            // screen for result 1.
            planText.setText(R.string.data_report_set_plan);
            planText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivityForResult(ActivityNavigator.getDataPlanIntent(activity, false), 1);
                }
            });
        }

        TextView weekText = (TextView) view.findViewById(R.id.tv_report_week);
        if (report.isWeekdata()) {
            StringBuilder sb = new StringBuilder();
            // The loop runs over getWeekDate's size and reads getWeekDataList at the same index,
            // so the two lists must have matching lengths.
            for (int i = 0; i < report.getWeekDate().size(); i++) {
                if (i > 0) {
                    sb.append('\n');
                }
                // Each line is the date in "MM/dd E" form in the app's locale, two spaces, then
                // that day's formatted size.
                sb.append(CalendarUtils.getCalculateTime(report.getWeekDate().get(i), "MM/dd E", locale)).append("  ")
                        .append(FileSizeUtils.formatFileSize(activity, report.getWeekDataList().get(i)));
            }
            weekText.setText(sb);
            weekText.setVisibility(View.VISIBLE);
        } else {
            weekText.setVisibility(View.GONE);
        }

        LinearLayout apps = (LinearLayout) view.findViewById(R.id.ll_report_apps);
        // Removes the app rows of an earlier bind before adding this report's rows, since the row
        // view may be recycled.
        apps.removeAllViews();
        List<TrafficRankInfo> list = report.getList();
        // A null list adds no app rows; otherwise at most the first TOP_APPS entries are shown.
        for (int i = 0; list != null && i < list.size() && i < TOP_APPS; i++) {
            TrafficRankInfo info = list.get(i);
            View row = LayoutInflater.from(activity).inflate(R.layout.item_report_app, apps, false);
            AppIconLoader.setImage(info.getPname(), activity.getPackageManager(), (ImageView) row.findViewById(R.id.iv_app_icon));
            // A null app name falls back to the package name, and a package in blockedPkgs has its
            // name wrapped in the data_report_blocked string.
            String name = info.appName == null ? info.getPname() : info.appName;
            if (blockedPkgs != null && blockedPkgs.contains(info.getPname())) {
                name = activity.getString(R.string.data_report_blocked, name);
            }
            ((TextView) row.findViewById(R.id.tv_app_name)).setText(name);
            ((TextView) row.findViewById(R.id.tv_app_traffic)).setText(FileSizeUtils.formatFileSize(activity, info.trafficBytes));
            apps.addView(row);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DataUsageReportDetailActivity.class);
                // The lists are copied into new ArrayLists at tap time, so the intent holds its
                // own lists. The detail screen returns its result under request code 0.
                intent.putExtra("trafficInfo", new ArrayList<TrafficRankInfo>(report.getList()));
                intent.putExtra("blockList", new ArrayList<String>(blockedPkgs));
                intent.putExtra("date", report.getDate());
                activity.startActivityForResult(intent, 0);
            }
        });
        return view;
    }
}
