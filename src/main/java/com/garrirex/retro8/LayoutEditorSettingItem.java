/*
 * Settings tile that opens the LayoutSelector screen for the chosen profile, passed as "Profile".
 * SettingsActivity adds it only while touch controls are on and the device is not Android TV.
 */
package com.garrirex.retro8;

import android.content.Intent;

class LayoutEditorSettingItem extends SettingItem
{
    final SettingsActivity activity;

    LayoutEditorSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        Intent intent = new Intent(activity, LayoutSelector.class);
        intent.putExtra("Profile", activity.chosenProfile);
        activity.startActivity(intent);
    }
}
