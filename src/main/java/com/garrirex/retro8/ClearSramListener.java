/*
 * Positive-button handler for the clear-SRAM confirmation: it records an analytics event, then
 * asks the ROM to remove its save RAM.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;

    class ClearSramListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;

	ClearSramListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // The label is RomName-CheckSum, the same format as the other ROM events in these
	    // listeners.
	    owner.activity.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("removeSRAM")
                .setLabel(owner.rom.RomName+"-"+owner.rom.CheckSum)
                .build());
		owner.rom.removeSRAM();
	}
}
