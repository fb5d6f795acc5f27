/*
 * OK handler for the rename dialog: it logs the rename, stores the edit box text in the database
 * as the ROM's new name and refreshes the game list so the grid shows it.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

class RenameListener implements DialogInterface.OnClickListener {
	final RomLongClickListener owner;
	final EditText txtRename;

	RenameListener(RomLongClickListener owner,EditText txtRename) {
		this.owner=owner;
		this.txtRename=txtRename;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    owner.activity.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Rename")
                .setLabel(owner.rom.RomName+"-"+owner.rom.CheckSum)
                .build());
	
		
		// The text is saved exactly as typed, so an empty box stores an empty name.
		SuperGNES.database.updateRomName(owner.rom.Id,txtRename.getText().toString());
		
		owner.activity.RefreshGamesList();
	}
}
