/*
 * Feeds a ListView from the WifiItem list it was given, without copying it. Label rows and network
 * rows use separate layouts and view types, so a recycled view never crosses between them. A
 * network row shows its SSID, a status line and a signal percent. Rows with a saved status also
 * get a menu button, which fills the fragment's operation dialog with that item and shows it.
 * Changes to the shared list appear once the adapter is notified.
 */
package com.fentedex.netmaster.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.beans.WifiItem;
import com.fentedex.netmaster.dialog.OperationListDialog;
import com.fentedex.netmaster.home.WifiConnectFragment;
import com.fentedex.netmaster.utils.FormatUtils;

import java.util.List;

/** The Wi-Fi list: label rows and network rows (name, status, signal; saved ones get the operation menu button). */
public class WifiListAdapter extends BaseAdapter {
    private final List<WifiItem> items;
    private final Activity activity;
    private final WifiConnectFragment fragment;

    public WifiListAdapter(List<WifiItem> items, Activity activity, WifiConnectFragment fragment) {
        this.items = items;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WifiItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches getItemViewType: 0 for labels, 1 for networks. ListView only hands back a
        // convertView of the same type, so getView can reuse it without checking its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isLabel() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Label rows cannot be clicked or selected.
        return !items.get(position).isLabel();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final WifiItem item = items.get(position);
        if (item.isLabel()) {
            // A recycled label view already has the label layout, so only its text is set.
            if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_wifi_label, parent, false);
            ((TextView) convertView.findViewById(R.id.wifi_label_text)).setText(item.getLabelText());
            return convertView;
        }
        if (convertView == null) convertView = LayoutInflater.from(activity).inflate(R.layout.item_wifi_list, parent, false);
        ((TextView) convertView.findViewById(R.id.wifi_item_name)).setText(item.getSsid());
        ((TextView) convertView.findViewById(R.id.wifi_item_status)).setText(statusText(item));
        ((TextView) convertView.findViewById(R.id.wifi_item_signal)).setText(activity.getString(R.string.wifi_signal_percent, FormatUtils.levelPercent(item.getLevel())));
        View more = convertView.findViewById(R.id.wifi_item_more);
        // The same three statuses that statusText names: 2 saved, 4 connected, 5 connecting. Any
        // other status, e.g. 1 or -1, hides the button.
        boolean saved = item.getStatus() == 2 || item.getStatus() == 4 || item.getStatus() == 5;
        // Visibility is set both ways because a recycled row may still carry the previous row's
        // state.
        more.setVisibility(saved ? View.VISIBLE : View.GONE);
        // A new listener on every bind captures this row's item; an old listener would open the
        // dialog for whichever item last used the view.
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OperationListDialog dialog = fragment.getOperationListDialog();
                dialog.setData(activity, item);
                dialog.show();
            }
        });
        return convertView;
    }

    /**
     * The three known states get their own string. Any other status shows open for encryptionMode
     * 1, or secured for 2 and 3, joined to the frequency text by " · ".
     */
    private String statusText(WifiItem item) {
        switch (item.getStatus()) {
        case 5:
            return activity.getString(R.string.tools_bar_wifi_connecting);
        case 4:
            return activity.getString(R.string.connected);
        case 2:
            return activity.getString(R.string.wifi_saved);
        default:
            return activity.getString(item.getEncryptionMode() == 1 ? R.string.wifi_open : R.string.wifi_secured) + " · " + item.getFrequency();
        }
    }
}
