/*
 * Binds NetControlInfo entries to item_firewall_app rows with icon, name and a remove button. The
 * adapter never changes its list. A remove click passes the row's info to the
 * RemoveProtectListener, which has to remove the entry and refresh the adapter. The listener may
 * be set or replaced at any time, because it is read when the click happens.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

/** The apps recommended for protection, each with a button that removes it from the list. */
public class FirewallAppAdapter extends BaseAdapter {
    /**
     * Callback for the remove button; it receives the NetControlInfo of the tapped row.
     */
    public interface RemoveProtectListener {
        void removeProtect(NetControlInfo info);
    }

    private final Context context;
    private final List<NetControlInfo> apps;
    private RemoveProtectListener listener;

    public FirewallAppAdapter(Context context, List<NetControlInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    public void setListener(RemoveProtectListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_firewall_app, parent, false);
            // The row layout's block checkbox is hidden once, when the row is first inflated. Rows
            // this adapter recycles come back to it with the box still hidden.
            convertView.findViewById(R.id.cb_block).setVisibility(View.GONE);
        }
        final NetControlInfo info = apps.get(position);
        AppIconLoader.setImage(info.getPkgname(), context.getPackageManager(),
                (ImageView) ViewHolderHelper.get(convertView, R.id.iv_icon));
        ((TextView) ViewHolderHelper.get(convertView, R.id.tv_app_name)).setText(info.getAppName());
        // The listener is rebuilt on every bind so that it captures this position's info rather
        // than a recycled row's earlier app.
        ViewHolderHelper.get(convertView, R.id.btn_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, a remove click does nothing.
                if (listener != null) {
                    listener.removeProtect(info);
                }
            }
        });
        return convertView;
    }
}
