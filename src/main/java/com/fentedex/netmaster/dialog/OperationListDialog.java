/*
 * Builds one menu and wires all of its rows in the constructor. setData then picks which rows show
 * for the item's status and sets the title, so it must run before each show. Every click closes
 * the menu and passes the tapped view with the current item to the listener, which tells the
 * actions apart by view id.
 */
package com.fentedex.netmaster.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.beans.WifiItem;

/**
 * The operation menu of a saved network. Connected or connecting (status 4, 5): disconnect, forget
 * password, modify password, safety check, signal boost, speed test, devices. Otherwise: connect,
 * forget password, modify password. A tap closes the menu and hands the view to the listener.
 */
public class OperationListDialog extends Dialog implements View.OnClickListener {
    /**
     * These rows show only while the status is 4 or 5; the modify-password row belongs to neither
     * array and is always visible.
     */
    private static final int[] CONNECTED_ROWS = {R.id.wifi_todo_disconnect, R.id.wifi_todo_remove_password, R.id.wifi_todo_safe_check,
            R.id.wifi_todo_single_improve, R.id.wifi_todo_speed_test, R.id.wifi_todo_rubnet_check};
    /**
     * These rows show only for any other status.
     */
    private static final int[] SAVED_ROWS = {R.id.wifi_todo_connect, R.id.wifi_todo_remove_password2};

    public interface OperationListener {
        void onOperateClick(View v, WifiItem wifiItem);
    }

    private final OperationListener listener;
    private WifiItem item;

    public OperationListDialog(Activity activity, WifiItem item, OperationListener listener) {
        super(activity);
        this.item = item;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_operation_list);
        for (int id : CONNECTED_ROWS) findViewById(id).setOnClickListener(this);
        for (int id : SAVED_ROWS) findViewById(id).setOnClickListener(this);
        findViewById(R.id.wifi_todo_modify_password).setOnClickListener(this);
    }

    public void setData(Activity activity, WifiItem item) {
        this.item = item;
        // Example: status 5 makes CONNECTED_ROWS visible and hides connect and the second forget
        // row; status 3 does the reverse.
        boolean connected = item.getStatus() == 4 || item.getStatus() == 5;
        ((TextView) findViewById(R.id.operation_title)).setText(item.getSsid());
        for (int id : CONNECTED_ROWS) findViewById(id).setVisibility(connected ? View.VISIBLE : View.GONE);
        for (int id : SAVED_ROWS) findViewById(id).setVisibility(connected ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (listener != null) listener.onOperateClick(v, item);
    }
}
