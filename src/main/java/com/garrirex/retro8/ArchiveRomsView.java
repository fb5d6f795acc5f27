/*
 * Vertical layout holding an auto-fitting grid of roms above a "set default" checkbox. setRoms
 * installs an ArchiveRomListAdapter. A tap on a row calls the subclass's onSlotSelected with that
 * row's rom, its grid position as the slot, and the checkbox state.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;

abstract class ArchiveRomsView extends LinearLayout implements AdapterView.OnItemClickListener {

	boolean loadMode;
	GridView gridView;
	CheckBox checkBox;
	boolean showRomName;
	
	abstract void onSlotSelected(final RomInfo rom, final int slot, final boolean setDefault);
	
	public ArchiveRomsView(Context context, boolean setLoadMode) {
		this(context, setLoadMode, false);
	}
	
	public ArchiveRomsView(Context context, boolean setLoadMode, boolean _showRomName) {
		super(context);
		loadMode = setLoadMode;
		showRomName = _showRomName;
		
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT));
		setOrientation(VERTICAL);
		
		gridView = new GridView(context);
		gridView.setNumColumns(GridView.AUTO_FIT);
		// Columns are 240 dp wide and rounded to pixels, so density 2 gives 480 px. AUTO_FIT then
		// fits as many as the width allows.
		gridView.setColumnWidth((int) (240 * getResources().getDisplayMetrics().density + 0.5f));
		
		gridView.setOnItemClickListener(this);
		checkBox = new CheckBox(context);
		checkBox.setText(context.getString(R.string.set_default));
		
		addView(gridView);
		addView(checkBox);
	}
	
	public void setRoms(final RomInfo[] _roms) {
		gridView.setAdapter(new ArchiveRomListAdapter(getContext(), _roms, showRomName));
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Each row comes from ArchiveRomListAdapter, so the view is always an ArchiveRomRowView.
		final ArchiveRomRowView rowView = (ArchiveRomRowView)view;
		// In load mode, only roms with a non-null Id can be selected. Outside load mode, every row
		// can.
		if(!loadMode || rowView.rom.Id != null) {
			onSlotSelected(rowView.rom, position, checkBox.isChecked());
		}
	}	
}
