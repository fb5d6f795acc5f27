/*
 * Settings tile that toggles sound for the selected profile. Each click flips the flag, saves it
 * as "enable_sound" and swaps the icon, which shows once notifyDataSetChanged redraws the grid.
 * Unlike the auto-save toggle, it sends no analytics event.
 */
package com.garrirex.retro8;

import android.content.SharedPreferences;

class SoundSettingItem extends SettingItem
{
    final SettingsActivity activity;
    final boolean soundEnabled;
    boolean soundOn;

    SoundSettingItem(SettingsActivity activity, int iconResource, String title,
            boolean enabled)
    {
        super(iconResource, title);
        this.activity = activity;
        this.soundEnabled = enabled;
        this.soundOn = enabled;
    }

    @Override
    void onItemClick()
    {
        soundOn ^= true;
        SharedPreferences.Editor editor = activity.selectedPref.edit();
        editor.putBoolean("enable_sound", soundOn);
        editor.commit();
        iconResource = (!soundOn) ? R.drawable.setting_sound_off : R.drawable.setting_sound_on;
        activity.settingsListAdapter.notifyDataSetChanged();
    }
}
