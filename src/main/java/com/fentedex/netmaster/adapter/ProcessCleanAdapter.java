/*
 * Shows the items being boosted as plain TextViews built in code, each holding the item's label.
 * recycle swaps in an empty list and redraws, so the ListView goes blank and the adapter stops
 * holding the caller's list.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fentedex.netmaster.beans.AppBoostItem;

import java.util.ArrayList;
import java.util.List;

/** The apps being boosted, one label per row. recycle() lets go of the list. */
public class ProcessCleanAdapter extends BaseAdapter {
    private final Context context;
    private List<AppBoostItem> items;

    public ProcessCleanAdapter(Context context, List<AppBoostItem> items) {
        this.context = context;
        this.items = items;
    }

    public void recycle() {
        items = new ArrayList<AppBoostItem>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a TextView; otherwise a new one is created.
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        view.setText(items.get(position).label);
        return view;
    }
}
