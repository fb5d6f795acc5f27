/*
 * Wraps an Android Menu as a list adapter that shows only the items visible when the adapter is
 * built, each as a text row with the item's icon on its left. The constructor packs those items
 * into the front of an array and counts them; getView reuses or inflates a TextView, stores the
 * MenuItem as its tag and fills in title and icon.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

class IconContextMenuAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Sized to the whole menu, but only the first count slots are filled; hidden items leave null
	 * slots at the end.
	 */
	private MenuItem[] menuItems;
	private int count = 0;

	public IconContextMenuAdapter(Context context, Menu menu) {
		this.context = context;

		menuItems = new MenuItem[menu.size()];

		count = 0;
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				menuItems[count] = item;
				count++;
			}
		}
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public MenuItem getItem(int position) {
		return menuItems[position];
	}

	@Override
	public long getItemId(int position) {
		return getItem(position).getItemId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuItem item = getItem(position);

		TextView textView = (TextView) convertView;
		if (textView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			textView = (TextView) inflater.inflate(android.R.layout.select_dialog_item, null);
		}
		textView.setTag(item);
		textView.setText(item.getTitle());
		textView.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);

		return textView;
	}
}
