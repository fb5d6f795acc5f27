/*
 * Shows each string as a BulletPoint row, reusing a recycled view only when it is already a
 * BulletPoint; item ids are just positions.
 */
package com.garrirex.retro8;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * One BulletPoint row per string, in list order.
 */
class BulletPointAdapter extends BaseAdapter {
    private ArrayList<String> items;

    BulletPointAdapter(ArrayList<String> items) {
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
        // A recycled view of another type is not cast but replaced with a new row.
        BulletPoint row = convertView instanceof BulletPoint ? (BulletPoint) convertView : new BulletPoint(parent.getContext());
        row.text.setText(items.get(position));
        return row;
    }
}
