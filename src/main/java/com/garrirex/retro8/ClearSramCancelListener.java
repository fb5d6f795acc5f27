/*
 * Negative-button handler for the clear-SRAM confirmation; it cancels the dialog and leaves the
 * ROM's save RAM intact.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

class ClearSramCancelListener implements DialogInterface.OnClickListener {
	final RomLongClickListener owner;

	ClearSramCancelListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.cancel();
	}
	}
