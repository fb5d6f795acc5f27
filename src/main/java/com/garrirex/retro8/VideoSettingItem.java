/*
 * Settings tile that opens the VideoOptions screen. It passes the chosen profile as "Profile" and
 * copies the "InGame" flag from this screen's intent, false when absent.
 */
package com.garrirex.retro8;

import android.content.Intent;

class VideoSettingItem extends SettingItem
{
    final SettingsActivity activity;

    VideoSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        Intent intent = new Intent(activity, VideoOptions.class);
        intent.putExtra("Profile", activity.chosenProfile);
        intent.putExtra("InGame", activity.getIntent().getBooleanExtra("InGame", false));
        activity.startActivity(intent);
    }
}
