/*
 * Cancel button of the per-ROM settings dialog; it closes the dialog, so the checkbox change is
 * not saved.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

class SettingsCancelListener implements DialogInterface.OnClickListener {
	final RomLongClickListener owner;

	SettingsCancelListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    dialog.cancel();
	}
	}
