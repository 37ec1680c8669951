/*
 * Shows the per-app traffic of one report entry passed in by intent, together with a native ad,
 * and hands the block list back to the caller. The trafficInfo and blockList extras feed
 * TrafficDetailAdapter. Tapping an app of type 0 opens TrafficDetailDialog and remembers that row.
 * On each later resume, the remembered row (or, when no row was tapped, every type-0 row) is
 * removed if its package is no longer installed, and Back returns blockList as a RESULT_OK result.
 */
package com.fentedex.netmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;
import com.fentedex.netmaster.adapter.TrafficDetailAdapter;
import com.fentedex.netmaster.ads.AdUnitConfig;
import com.fentedex.netmaster.ads.NativeAdController;
import com.fentedex.netmaster.dialog.TrafficDetailDialog;
import com.fentedex.netmaster.domain.TrafficRankInfo;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.utils.CalendarUtils;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataUsageReportDetailActivity extends BaseActivity implements View.OnClickListener {

    private ActionBar actionBar;
    private Button boostButton;
    private ListView detailListView;
    private View loadingLayout;

    private NativeAdController adManager;

    /**
     * Collects uninstalled rows across resumes and is never cleared; the whole collection is
     * passed to removeAll each time.
     */
    private List<TrafficRankInfo> removedItems = new ArrayList<TrafficRankInfo>();
    private List<TrafficRankInfo> trafficInfos = new ArrayList<TrafficRankInfo>();
    private List<String> blockList = new ArrayList<String>();
    private TrafficDetailAdapter detailAdapter;

    /**
     * Set by a row tap; it tells the next onResume to check only clickedPosition.
     */
    private boolean needRefresh = false;
    private int clickedPosition;
    /**
     * Skips the check on the resume that directly follows onCreate.
     */
    private boolean firstResume = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(aza.internet.connection.speed.test.R.layout.activity_data_usage_report_detail);
        StatusBarUtils.translucentStatusBar(this);

        // initViews must run before loadIntentData, which sets the title and the adapter on those
        // views.
        initViews();
        loadIntentData();
        setListeners();
    }

    private void initViews() {
        actionBar = (ActionBar) findViewById(aza.internet.connection.speed.test.R.id.actionbar);
        detailListView = (ListView) findViewById(aza.internet.connection.speed.test.R.id.listView_detail);
        loadingLayout = findViewById(aza.internet.connection.speed.test.R.id.loading_layout);
        boostButton = (Button) findViewById(aza.internet.connection.speed.test.R.id.btn_power_boost);
        updateBoostButton();
    }

    private void updateBoostButton() {
        boostButton.setVisibility(AppUtils.isRecommendBoost(DataUsageReportDetailActivity.this) ? View.VISIBLE : View.GONE);
    }

    @SuppressWarnings("unchecked")
    private void loadIntentData() {
        try {
            // The ad is set up before the extras are read, so a failure while reading them still
            // leaves adManager in place for onResume.
            initAd();
            trafficInfos = (List<TrafficRankInfo>) getIntent().getSerializableExtra("trafficInfo");
            blockList = (List<String>) getIntent().getSerializableExtra("blockList");
            final String dateString = getIntent().getStringExtra("date");
            if (dateString != null) {
                actionBar.setTitle(dateString);
            }
            // The adapter is created only when both extras are present; otherwise the list stays
            // empty, but the loading layout is still hidden.
            if (trafficInfos != null && blockList != null) {
                detailAdapter = new TrafficDetailAdapter(DataUsageReportDetailActivity.this, 0, CalendarUtils.isSaturday(), trafficInfos, blockList);
                detailListView.setAdapter(detailAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    private void setListeners() {
        boostButton.setOnClickListener(this);

        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        detailListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Only type-0 rows react, and position is used directly as the trafficInfos index.
                if (trafficInfos.get(position).appType == 0) {
                    new TrafficDetailDialog(DataUsageReportDetailActivity.this, !CalendarUtils.isSaturday(), trafficInfos.get(position)).show();
                    clickedPosition = position;
                    needRefresh = true;
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        adManager.refreshAd();

        // After the dialog, only the tapped row is checked; on any other return, every type-0 row
        // is scanned.
        if (!firstResume) {
            if (needRefresh) {
                removeClickedItem();
            } else {
                removeUninstalledItems();
            }
        }
        firstResume = false;
    }

    @Override
    public void onBackPressed() {
        // The result is set only when trafficInfo was read, and it carries the same blockList
        // object that was given to the adapter.
        if (trafficInfos != null) {
            Intent intent = new Intent();
            intent.putExtra("blockList", (Serializable) blockList);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case aza.internet.connection.speed.test.R.id.btn_power_boost:
                // Request code 100 matches the check in onActivityResult, so the boost button's
                // visibility is re-evaluated on return.
                ActivityNavigator.toSpeedBoost(DataUsageReportDetailActivity.this, 100);
                FlurryAgent.logEvent("流量报表--日报详情页进入powerboost");
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            updateBoostButton();
        }
    }


    private void initAd() {
        adManager = new NativeAdController();
        adManager.activity = this;
        adManager.showBigImage = false;
        AdUnitConfig.setAdId(adManager, "DATA_USAGE");

        adManager.fbLayoutRes = aza.internet.connection.speed.test.R.layout.facebook_listview_2lines_ad;
        adManager.admobContentLayoutRes = aza.internet.connection.speed.test.R.layout.admob_listview_ad_content;
        adManager.admobInstallLayoutRes = aza.internet.connection.speed.test.R.layout.admob_listview_ad_install;
        adManager.rootView = findViewById(android.R.id.content);
        adManager.setCallback(new NativeAdController.AdCallback() {

            @Override
            public void onFbLoaded() {
            }

            @Override
            public void onFbFailed(int errorCode) {

            }

            @Override
            public void onAdmobLoaded() {
            }

            @Override
            public void onAdmobFailed(int reason) {
            }

        });
        adManager.initAd();
    }

    private void removeClickedItem() {
        // clickedPosition is range-checked against the current list size before use.
        if (trafficInfos != null && trafficInfos.size() != 0 && clickedPosition >= 0 && clickedPosition < trafficInfos.size()) {
            TrafficRankInfo trafficRankInfo = trafficInfos.get(clickedPosition);
            // The row is removed only if it is still a type-0 app whose package
            // AppUtils.checkPackage no longer finds.
            if (trafficRankInfo != null && trafficRankInfo.appType == 0 && !AppUtils.checkPackage(trafficRankInfo.getPname(), DataUsageReportDetailActivity.this)) {
                if (detailAdapter != null) {
                    trafficInfos.remove(clickedPosition);
                    detailAdapter.notifyDataSetChanged();
                }
            }
        }
        // Cleared in every case, so the next resume falls back to the full scan.
        needRefresh = false;
    }

    private void removeUninstalledItems() {
        try {
            if (trafficInfos != null) {
                for (TrafficRankInfo trafficRankInfo : trafficInfos) {
                    if (trafficRankInfo.appType == 0)
                        if (!AppUtils.checkPackage(trafficRankInfo.getPname(), DataUsageReportDetailActivity.this)) {
                            removedItems.add(trafficRankInfo);
                        }
                }
                // The adapter is notified only when removeAll actually changed the list.
                if (trafficInfos.removeAll(removedItems)) {
                    detailAdapter.notifyDataSetChanged();
                }
            }
        } catch (Exception e) {
        }
    }
}
