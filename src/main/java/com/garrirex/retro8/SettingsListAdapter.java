package com.garrirex.retro8;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Grid adapter for the settings tiles. The icon is read again on every call, so toggle tiles show
 * their new state after notifyDataSetChanged.
 */
class SettingsListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<SettingItem> items;

	public SettingsListAdapter(Context context, ArrayList<SettingItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public SettingItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SettingsIcon view = (SettingsIcon) convertView;
		if (view == null)
			view = new SettingsIcon(context);
		SettingItem item = getItem(position);
		view.icon.setImageResource(item.iconResource);
		view.text.setText(item.text);
		return view;
	}
}
