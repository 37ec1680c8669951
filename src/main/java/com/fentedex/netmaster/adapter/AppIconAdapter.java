/*
 * Shows up to four application icons in a grid, taken from a list of NetControlInfo entries. Each
 * icon is loaded by package name through AppIconLoader into the reused row's iv_icon view.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.domain.NetControlInfo;
import com.fentedex.netmaster.utils.AppIconLoader;

import java.util.List;

public class AppIconAdapter extends BaseAdapter {

    private Context context;
    private List<NetControlInfo> apps;
    private PackageManager packageManager;

    public AppIconAdapter(Context context, List<NetControlInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        if (apps == null) {
            return 0;
        }
        // Caps the grid at four cells, so 7 apps give 4 cells and 3 apps give 3.
        return apps.size() > 4 ? 4 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps == null ? null : apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_grad_view_img, parent, false);
        }

        // The PackageManager is fetched on the first bind and cached for all later rows.
        if (packageManager == null) {
            packageManager = context.getPackageManager();
        }
        AppIconLoader.setImage(apps.get(position).getPkgname(), packageManager, (ImageView) ViewHolderHelper.get(convertView, R.id.iv_icon));
        return convertView;
    }

}
