/*
 * Supplies a grid with one ArchiveRomRowView per RomInfo, reusing recycled rows. A rom's image is
 * loaded on its first display and then kept on the rom. removeRom and emptyState change the shown
 * data and then call notifyDataSetChanged so the grid redraws.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

class ArchiveRomListAdapter extends BaseAdapter {
	
	private Context context;
	private RomInfo[] roms;
	private boolean showName;

	public ArchiveRomListAdapter(final Context _context, final RomInfo[] _roms, final boolean showRomName) {
		context = _context;
		roms = _roms;
		showName = showRomName;
	}
	
	/**
	 * Matches by reference and builds an array one shorter. The rom must appear exactly once in
	 * the array.
	 */
	public void removeRom(final RomInfo rom) {
		
		final RomInfo[] _roms = new RomInfo[roms.length - 1];
		int count = 0;
		
		for(final RomInfo _rom : roms) {
			
			if(rom != _rom) {
				_roms[count] = _rom;
				count++;
			}
		}
		
		roms = _roms;
		notifyDataSetChanged();
	}
	
	/**
	 * Turns a save-slot entry into its empty form: the placeholder cover and a label such as the
	 * slot text, then "2", a newline and the empty text for slot 2.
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
		
		return roms.length;
	}

	@Override
	public long getItemId(int position) {
		
		return position;
	}

	@Override
	public Object getItem(int position) {
		
		// Returns the position itself, not the RomInfo.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		RomInfo rom = roms[position];
		// Recycled views are always rows this adapter made, so the cast holds.
		ArchiveRomRowView rowView = (ArchiveRomRowView)convertView;
		
		if(rowView == null) {
			
			rowView = new ArchiveRomRowView(parent.getContext());			
			rowView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		}
		rowView.text.setText(rom.MultiFile);
		rowView.rom = rom;
		
		if(rom.hasImage) {
			
			// Images load only when first shown. A load that leaves Image null keeps whatever icon
			// the recycled row had.
			if(rom.Image == null) {
				rom.LoadImage();
			}
			if(rom.Image != null) {
				rowView.icon.setImageBitmap(rom.Image);	
			}		
		} else {
			rowView.icon.setImageResource(R.drawable.nocover);
		}
		
		return rowView;
	}
}
