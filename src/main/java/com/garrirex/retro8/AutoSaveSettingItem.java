/*
 * Settings tile that toggles auto-save for the selected profile: each click flips the in-memory
 * flag, logs it, saves it as "autoSave" and swaps the tile icon.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;

import com.google.android.gms.analytics.HitBuilders;

class AutoSaveSettingItem extends SettingItem
{
    final SettingsActivity activity;
    /**
     * Keeps the value given at creation; clicks never update it.
     */
    final boolean saveEnabled;
    boolean autoSaveOn;

    AutoSaveSettingItem(SettingsActivity activity, int iconResource, String title,
            boolean enabled)
    {
        super(iconResource, title);
        this.activity = activity;
        this.saveEnabled = enabled;
        this.autoSaveOn = enabled;
    }

    @Override
    void onItemClick()
    {
        // XOR with true flips the flag, and the stored value follows this field, so the
        // constructor must start it equal to the saved preference.
        autoSaveOn ^= true;
        activity.getTracker().send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("Toggle")
            .setLabel("AutoSave")
            .setValue(autoSaveOn ? 1 : 0).build());
        SharedPreferences.Editor editor = activity.selectedPref.edit();
        editor.putBoolean("autoSave", autoSaveOn);
        editor.commit();
        // The new icon appears only because notifyDataSetChanged makes the grid redraw this tile.
        iconResource = (!autoSaveOn) ? R.drawable.setting_autosave_off : R.drawable.setting_autosave_on;
        activity.settingsListAdapter.notifyDataSetChanged();
    }
}
