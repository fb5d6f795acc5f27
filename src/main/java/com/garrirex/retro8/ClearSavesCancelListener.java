/*
 * Negative-button handler for the clear-save-states confirmation that RomLongClickListener builds;
 * pressing it just cancels the dialog and leaves the saves alone.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

    class ClearSavesCancelListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;

	ClearSavesCancelListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.cancel();
	}
	}
