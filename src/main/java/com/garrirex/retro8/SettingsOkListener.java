/*
 * OK handler of the per-ROM settings dialog: it copies the Advanced APU checkbox into rom.newspc
 * and stores it in the database as engine 1 when checked, or 0 when not.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.widget.CheckBox;

    class SettingsOkListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;
	final CheckBox checkEmulator;
	SettingsOkListener(RomLongClickListener owner, CheckBox checkEmulator) {
		this.owner =owner;
		this.checkEmulator=checkEmulator;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.rom.newspc=	checkEmulator.isChecked();
		SuperGNES.database.setEmulationEngine(owner.rom.Id, owner.rom.newspc?1:0);

	}
}
