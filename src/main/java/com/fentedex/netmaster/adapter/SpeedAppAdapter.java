/*
 * Binds AppTrafficInfo entries to item_speed_app rows showing icon, name, download and upload
 * speed, TCP connection counts and an ignored mark. The list is held by reference. Speeds are
 * shown as the strings the items already carry. The TCP line fills speed_app_tcp with the
 * established count first and the listen count second.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fentedex.netmaster.beans.AppTrafficInfo;

import java.util.List;

import aza.internet.connection.speed.test.R;

/** The fastest apps: icon, name, download and upload speed, TCP connections, ignored mark. */
public class SpeedAppAdapter extends BaseAdapter {
    private final Context context;
    private final List<AppTrafficInfo> apps;

    public SpeedAppAdapter(Context context, List<AppTrafficInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public AppTrafficInfo getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_speed_app, parent, false);
        }
        AppTrafficInfo app = getItem(position);
        ImageView icon = (ImageView) convertView.findViewById(R.id.iv_app_icon);
        // getApplicationIcon throws for a package that is not installed. Any exception clears the
        // icon, so a recycled row does not keep the previous app's icon.
        try {
            icon.setImageDrawable(context.getPackageManager().getApplicationIcon(app.getpName()));
        } catch (Exception e) {
            icon.setImageDrawable(null);
        }
        ((TextView) convertView.findViewById(R.id.tv_app_name)).setText(app.getName());
        ((TextView) convertView.findViewById(R.id.tv_app_down)).setText(app.getDownSpeed());
        ((TextView) convertView.findViewById(R.id.tv_app_up)).setText(app.getUpSpeed());
        ((TextView) convertView.findViewById(R.id.tv_app_tcp)).setText(context.getString(R.string.speed_app_tcp,
                app.getTcpEstablishedCount(), app.getTcpListenCount()));
        // The ignored mark is set both ways, visible or gone, so a recycled row never keeps an
        // earlier app's mark.
        convertView.findViewById(R.id.tv_app_ignored).setVisibility(app.isIgnoreApp() ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
