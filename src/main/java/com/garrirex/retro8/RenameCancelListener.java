/*
 * Negative-button handler for the rename dialog; it cancels the dialog and leaves the stored ROM
 * name unchanged.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

    class RenameCancelListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;

	RenameCancelListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.cancel();
	}
	}
