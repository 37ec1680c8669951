/*
 * Shows whether device protection is on, lets a tap on the state text flip it, and lists the
 * protection records stored for the Wi-Fi named in the "ssid" extra. onCreate reads the extra and
 * renders the state. It then builds one text row per record from DeviceDatabase, marks that
 * network's records read and sets RESULT_OK. The on/off flag is a single boolean in
 * SettingsManager under AppUtils.KEY_DEVICE_PROTECT, and showState re-reads it after every write.
 */
package com.fentedex.netmaster.activity;

import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fentedex.netmaster.database.DeviceDatabase;
import com.fentedex.netmaster.manager.SettingsManager;
import com.fentedex.netmaster.utils.AppUtils;
import com.fentedex.netmaster.view.ActionBar;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import aza.internet.connection.speed.test.R;

/**
 * Device protection of one Wi-Fi (extra "ssid"): its on/off state and the records of new devices
 * that joined it, which this screen marks read.
 */
public class SpyProtectActivity extends BaseActivity implements View.OnClickListener {
    private TextView stateView;
    private String ssid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spy_protect);
        ssid = getIntent().getStringExtra("ssid");
        stateView = (TextView) findViewById(R.id.tv_protect_state);
        stateView.setOnClickListener(this);
        ((ActionBar) findViewById(R.id.actionbar)).setOnBackClickListener(this);
        showState();
        DeviceDatabase database = DeviceDatabase.getInstance(this);
        List<String> rows = new ArrayList<>();
        // A null ssid becomes the empty string both here and in the mark-read call below, so the
        // query and the mark act on the same key.
        for (DeviceDatabase.ProtectRecord record : database.queryProtectRecords(ssid == null ? "" : ssid)) {
            Date time = new Date(record.time);
            // Each row joins the record time in the user's date format and time format with a
            // space; a null name becomes empty text.
            rows.add(getString(R.string.protect_record_row, DateFormat.getDateFormat(this).format(time) + " "
                    + DateFormat.getTimeFormat(this).format(time), record.name == null ? "" : record.name,
                    record.ip, record.mac));
        }
        ListView list = (ListView) findViewById(R.id.lv_protect_records);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setEmptyView(findViewById(R.id.tv_protect_empty));
        database.markProtectRecordsRead(ssid == null ? "" : ssid);
        setResult(RESULT_OK);
    }

    private void showState() {
        stateView.setText(AppUtils.isDeviceProtectEnabled(this) ? R.string.device_protect_on : R.string.device_protect_off);
    }

    @Override
    public void onClick(View v) {
        if (v == stateView) {
            // The stored value is negated, so each tap toggles it; showState then shows what was
            // just written.
            SettingsManager.getSettingInstance(this).setBoolean(AppUtils.KEY_DEVICE_PROTECT,
                    !AppUtils.isDeviceProtectEnabled(this));
            showState();
        } else {
            // Any other click, here the action bar's back button, closes the screen.
            finish();
        }
    }
}
