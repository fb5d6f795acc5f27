package com.garrirex.retro8;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Adapter over a SavedStateInfo array, shown as StateRowView tiles.
 */
class StateListAdapter extends BaseAdapter {

	private Context context;
	private SavedStateInfo[] states;
	private boolean showName;

	public StateListAdapter(final Context _context, final SavedStateInfo[] _states, final boolean showRomName) {
		context = _context;
		states = _states;
		showName = showRomName;
	}

	/**
	 * Drops the tile of this state (matched by reference).
	 */
	public void removeState(final SavedStateInfo state) {

		final SavedStateInfo[] _states = new SavedStateInfo[states.length - 1];
		int count = 0;

		for (final SavedStateInfo _state : states) {

			if (state != _state) {
				_states[count] = _state;
				count++;
			}
		}

		states = _states;
		notifyDataSetChanged();
	}

	/**
	 * Resets a slot to the placeholder image and the text "slot N", a newline, then "empty".
	 */
	public void emptyState(final SavedStateInfo info) {

		info.image = BitmapFactory.decodeResource(context.getResources(), R.drawable.nocover);
		info.stateName = context.getString(R.string.slot_number)
				+ Integer.toString(info.slot) + "\n"
				+ context.getString(R.string.empty);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return states.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		return states[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SavedStateInfo state = states[position];
		StateRowView rowView = (StateRowView) convertView;

		if (rowView == null) {
			rowView = new StateRowView(parent.getContext());
			rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		rowView.state = state;

		// In the saves list the states are read without images; the image is loaded on first
		// display and kept in state.image.
		if (state.image == null && state.hasImage)
			state.loadImage();
		if (state.image != null)
			rowView.icon.setImageBitmap(state.image);
		else
			rowView.icon.setImageResource(R.drawable.nocover);

		if (showName && state.romId != null) {
			if (state.romName == null)
				state.romName = SuperGNES.database.fetchRomName(state.romId);
			rowView.text.setText(state.romName + "\n" + state.stateName);
		} else
			rowView.text.setText(state.stateName);

		return rowView;
	}
}
