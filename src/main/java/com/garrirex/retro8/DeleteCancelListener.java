/*
 * Negative-button handler for the delete-ROM confirmation; it cancels the dialog, so nothing is
 * deleted.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

    class DeleteCancelListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;

	DeleteCancelListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.cancel();
	}
	}
