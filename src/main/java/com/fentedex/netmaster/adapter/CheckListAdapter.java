/*
 * Binds CheckItem objects to item_check_list rows, one per step of the network check. The list is
 * held by reference, so the owner updates the items and calls notifyDataSetChanged to redraw.
 * getView shows the progress bar only while a step is testing, and it picks the state text and
 * color from getIsFinish.
 */
package com.fentedex.netmaster.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import aza.internet.connection.speed.test.R;

import com.fentedex.netmaster.beans.CheckItem;

import java.util.List;

/** The rows of the network check: the step's name and its state (running, passed, failed, warning). */
public class CheckListAdapter extends BaseAdapter {
    private final Context context;
    private final List<CheckItem> items;

    public CheckListAdapter(Context context, List<CheckItem> items) {
        this.context = context;
        this.items = items;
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
        // A recycled row is reused as it comes; ViewHolderHelper finds its child views.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_check_list, parent, false);
        }
        CheckItem item = items.get(position);
        ((TextView) ViewHolderHelper.get(convertView, R.id.tv_check_name)).setText(item.getName());
        TextView state = ViewHolderHelper.get(convertView, R.id.tv_check_state);
        View progress = ViewHolderHelper.get(convertView, R.id.pb_check);
        progress.setVisibility(item.isTesting() ? View.VISIBLE : View.GONE);
        // While testing, or with a finish code of 9, the state text is blank and only the progress
        // bar marks the row. Code 1 shows pass and 2 shows warning. Every other code, 0 included,
        // shows fail.
        if (item.isTesting() || item.getIsFinish() == 9) {
            state.setText("");
        } else if (item.getIsFinish() == 1) {
            state.setText(R.string.check_state_pass);
            state.setTextColor(0xff2e7d32);
        } else if (item.getIsFinish() == 2) {
            state.setText(R.string.check_state_warn);
            state.setTextColor(0xffef6c00);
        } else {
            state.setText(R.string.check_state_fail);
            state.setTextColor(0xffc62828);
        }
        return convertView;
    }
}
