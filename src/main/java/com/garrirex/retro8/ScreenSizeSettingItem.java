/*
 * Settings tile for the screen shape. A click parses the stored layouts and picks the package
 * named by the profile's "ControllerName", falling back to "Default". Unless the device is Android
 * TV, it then asks which orientation to edit, and setScreenSize shows the shape list for that
 * layout. The map and package stay in fields so ScreenSizeSelectListener can change the package
 * and save the whole map.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;

import com.google.gson.Gson;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;

import java.util.HashMap;

/**
 * Edits the screen shape of the active touch layout for one orientation. The layouts are stored as
 * a JSON map under "Controls" in the "Main" preferences.
 */
class ScreenSizeSettingItem extends SettingItem
{
    final SettingsActivity activity;
    /**
     * Reparsed on every click, so each edit starts from what is stored.
     */
    HashMap<String,ScreenLayoutPackage> controllers;
    ScreenLayoutPackage screenLayoutPackage;

    ScreenSizeSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        String[] orientationNames = activity.getResources().getStringArray(R.array.orientation_name_preference);

        String json = activity.defaultPref.getString("Controls", "{}"); // none stored: an empty map
        Gson gson = new Gson();
        controllers = gson.fromJson(json, new ScreenLayoutTypeToken(this).getType());
        String layoutName = activity.selectedPref.getString("ControllerName", "Default");
        // A missing name falls back to "Default"; if both are missing, the click does nothing and
        // shows no dialog.
        screenLayoutPackage = controllers.get(layoutName);
        if(screenLayoutPackage == null)
            screenLayoutPackage = controllers.get("Default");
        if(screenLayoutPackage == null)
            return;
        if(!Settings.isAndroidTV(activity))
        {
            // The initial selection of -1 leaves no row checked, so the user must choose
            // explicitly.
            new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_preferences)
                .setTitle(R.string.which_orientation)
                .setSingleChoiceItems(new String[]
                    { orientationNames[1], orientationNames[2] }, -1, new ScreenOrientationChoiceListener(this))
                .create().show();
        }
        else
        {
            // Android TV skips the question; 2 is not 0, so the landscape layout is edited.
            setScreenSize(2);
        }
    }

    void setScreenSize(int orientation)
    {
        // Stays -1 when the layout for this orientation is absent, which leads to the error dialog
        // below.
        int currentSize = -1;
        if(orientation == 0)
        {
            if(screenLayoutPackage.portraitLayout != null)
                currentSize = screenLayoutPackage.portraitLayout.screenSizeType;
        }
        else
        {
            if(screenLayoutPackage.landscapeLayout != null)
                currentSize = screenLayoutPackage.landscapeLayout.screenSizeType;
        }
        if(currentSize == -1)
        {
            new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_preferences)
                .setTitle(R.string.select_screen_shape)
                .setMessage("Error: Screen shape has not been initialized. "
                    + "Use Layout Editor.")
                .show();
        }
        else
        {
            // Stored types count from 1 and rows from 0, so type 3 preselects row 2.
            new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_preferences)
                .setTitle(R.string.select_screen_shape)
                .setSingleChoiceItems(activity.getResources().getStringArray(R.array.screen_size_name_preference),
                    currentSize-1,
                new ScreenSizeSelectListener(
                    this,
                    orientation))
                .create().show();
        }
    }
}
