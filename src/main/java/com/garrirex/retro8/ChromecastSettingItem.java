/*
 * Settings tile whose click opens the ChromecastSettings screen; SettingsActivity adds it only
 * when Settings.isChromecastEnabled returns true.
 */
package com.garrirex.retro8;

import android.content.Intent;

class ChromecastSettingItem extends SettingItem
{
    final SettingsActivity activity;

    ChromecastSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        activity.startActivity(new Intent(activity, ChromecastSettings.class));
    }
}
