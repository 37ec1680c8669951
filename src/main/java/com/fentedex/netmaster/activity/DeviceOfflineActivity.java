/*
 * Lists the devices that DeviceDatabase stores for the network named by the ssid extra, queried
 * with the flag false, and shows a native ad under the SPOOF_NET unit id. onCreate reads the
 * extra, builds the list and its adapter, loads the rows once, and then sets up the ad, which
 * onResume refreshes each time the screen returns.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fentedex.netmaster.adapter.DeviceListAdapter;
import com.fentedex.netmaster.ads.AdUnitConfig;
import com.fentedex.netmaster.ads.NativeAdController;
import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.eventbus.message.EventScanWifiDeviceUpdate;
import com.fentedex.netmaster.utils.StatusBarUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.List;

public class DeviceOfflineActivity extends BaseActivity {

    private DeviceListAdapter offlineAdapter;
    private ListView offlineListView;
    private String ssid;

    private NativeAdController adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(aza.internet.connection.speed.test.R.layout.activity_device_offline);
        StatusBarUtils.translucentStatusBar(this);

        // ssid must be read before initViews, because the adapter is built with it, and before
        // loadDevices queries by it.
        ssid = getIntent().getStringExtra("ssid");
        initViews();
        loadDevices();
        initAd();
    }

    /**
     * onStart, onStop and onDestroy only delegate to the superclass.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adManager always exists here because initAd runs in onCreate, which precedes every
        // onResume.
        adManager.refreshAd();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        offlineListView = (ListView) findViewById(aza.internet.connection.speed.test.R.id.lv_offline);
        offlineAdapter = new DeviceListAdapter(this, this.ssid);
        offlineListView.setAdapter(offlineAdapter);
        ActionBar actionBar = (ActionBar) findViewById(aza.internet.connection.speed.test.R.id.actionbar);
        actionBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Runs once in onCreate; the rows are not re-queried when the screen resumes.
     */
    private void loadDevices() {
        List<EventScanWifiDeviceUpdate.DeviceInfo> deviceInfos = DeviceDatabase.getInstance(this).queryDeviceInfoList(ssid, false);
        offlineAdapter.setData(deviceInfos);
        offlineAdapter.notifyDataSetChanged();
    }


    private void initAd() {
        adManager = new NativeAdController();
        adManager.activity = this;
        adManager.showBigImage = false;
        AdUnitConfig.setAdId(adManager, "SPOOF_NET");

        adManager.fbLayoutRes = aza.internet.connection.speed.test.R.layout.facebook_listview_2lines_ad;
        adManager.admobContentLayoutRes = aza.internet.connection.speed.test.R.layout.admob_listview_ad_content;
        adManager.admobInstallLayoutRes = aza.internet.connection.speed.test.R.layout.admob_listview_ad_install;
        adManager.rootView = findViewById(android.R.id.content);
        adManager.setCallback(new NativeAdController.AdCallback() {
            @Override
            public void onFbLoaded() {
            }

            // Facebook ad clicks are reported through fbAdLog; the other callbacks do nothing.
            @Override
            public void onFbClicked() {
                fbAdLog();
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

}
