/*
 * Settings tile for choosing the ROM folder. On Lollipop and later it opens the system
 * document-tree picker, whose result SettingsActivity.onActivityResult handles under request code
 * 42. If no app handles that intent, or on older versions, it opens the DirectoryBrowser screen
 * instead.
 */
package com.garrirex.retro8;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;

class RomDirectorySettingItem extends SettingItem
{
    final SettingsActivity activity;

    RomDirectorySettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        launchROMDirectory();
    }

    void launchROMDirectory()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                // 42 must match the request code that SettingsActivity.onActivityResult checks.
                activity.startActivityForResult(intent, 42);
            }
            catch(ActivityNotFoundException ex)
            {
                activity.startActivity(new Intent(activity, DirectoryBrowser.class));
            }
        }
        else
        {
            activity.startActivity(new Intent(activity, DirectoryBrowser.class));
        }
    }
}
