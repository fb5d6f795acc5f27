/*
 * Checkbox listener for the Advanced APU option in the per-ROM settings dialog. It only logs
 * NewSPC or OldSPC; SettingsOkListener saves the value when OK is pressed.
 */
package com.garrirex.retro8;

import android.widget.CompoundButton;

import com.google.android.gms.analytics.HitBuilders;

    class NewSpcCheckedListener implements CompoundButton.OnCheckedChangeListener {
    
	final RomLongClickListener owner;

	NewSpcCheckedListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    owner.activity.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction(isChecked?"NewSPC":"OldSPC")
                .setLabel(owner.rom.RomName+"-"+owner.rom.CheckSum)
                .build());

	}
}
