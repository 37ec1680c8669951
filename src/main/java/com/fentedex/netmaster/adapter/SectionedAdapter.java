/*
 * Flattens a list of sections into one position space for a ListView, where every section takes a
 * header row followed by its items. Subclasses supply the counts, items and views per section.
 * This class maps flat positions back to a section and an index, marks headers as disabled, and
 * wires a click on the chosen sub-view of each item row. Every lookup walks the sections from the
 * first, so its cost grows with the number of sections.
 */
package com.fentedex.netmaster.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.fentedex.netmaster.view.PinnedHeaderListView;

/**
 * A list of sections, each a header row followed by its items, flattened for a ListView.
 * Headers are not clickable. When getClickSubViewResId names a view of the item rows, a click on it
 * goes to getOnSubViewClickListener.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public abstract int getClickSubViewResId();

    public abstract PinnedHeaderListView.SubViewClickListener getOnSubViewClickListener();

    @Override
    public int getCount() {
        // Each section adds its items plus one header row. Sections of 2 and 3 items give 3 + 4 =
        // 7 rows.
        int count = 0;
        for (int s = 0; s < getSectionCount(); s++) {
            count += getCountForSection(s) + 1;
        }
        return count;
    }

    /** The section of a flat position. */
    public int getSectionForPosition(int position) {
        // Subtracts each section's size until the position fits. With sections of 2 and 3 items,
        // position 4 leaves 1 after section 0, so it falls in section 1. Positions past the end
        // give -1.
        for (int s = 0; s < getSectionCount(); s++) {
            int size = getCountForSection(s) + 1;
            if (position < size) {
                return s;
            }
            position -= size;
        }
        return -1;
    }

    /** The index inside its section of a flat position, -1 for the section header. */
    public int getPositionInSection(int position) {
        for (int s = 0; s < getSectionCount(); s++) {
            int size = getCountForSection(s) + 1;
            if (position < size) {
                // The first row of each section is its header, so the index is the remainder minus
                // 1: position 3 gives -1, the header of section 1, and position 4 gives item 0.
                // Positions past the end also give -1, so isSectionHeader reports them as headers.
                return position - 1;
            }
            position -= size;
        }
        return -1;
    }

    public boolean isSectionHeader(int position) {
        return getPositionInSection(position) == -1;
    }

    @Override
    public Object getItem(int position) {
        int inSection = getPositionInSection(position);
        // Header rows have no item: getItem returns null and getItemId returns -1 for them.
        return inSection < 0 ? null : getItem(getSectionForPosition(position), inSection);
    }

    @Override
    public long getItemId(int position) {
        int inSection = getPositionInSection(position);
        return inSection < 0 ? -1 : getItemId(getSectionForPosition(position), inSection);
    }

    @Override
    public int getViewTypeCount() {
        // With two view types the ListView never hands a header view to an item row or the
        // reverse; type 0 is a header and type 1 an item.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isSectionHeader(position) ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each position, and that turns the
        // header rows off.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int section = getSectionForPosition(position);
        final int inSection = getPositionInSection(position);
        if (inSection < 0) {
            return getSectionHeaderView(section, convertView, parent);
        }
        View view = getItemView(section, inSection, convertView, parent);
        final PinnedHeaderListView.SubViewClickListener listener = getOnSubViewClickListener();
        // A resource id of 0 means there is no sub-view. Section and index are captured as finals,
        // so the listener reports the row as it was when bound.
        View sub = getClickSubViewResId() == 0 ? null : view.findViewById(getClickSubViewResId());
        if (sub != null && listener != null) {
            sub.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSubViewClick(v, section, inSection);
                }
            });
        }
        return view;
    }
}
