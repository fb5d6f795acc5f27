/*
 * Positive-button handler for the clear-save-states confirmation: it logs a UI analytics event
 * labelled with the ROM name and checksum, then deletes that ROM's save states.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;

    class ClearSavesListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;

	ClearSavesListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    owner.activity.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("clearSaves")
                .setLabel(owner.rom.RomName+"-"+owner.rom.CheckSum)
                .build());
		// The event is sent before the removal, so it is logged even if the removal throws.
		owner.rom.removeSaveStates();
	}
}
