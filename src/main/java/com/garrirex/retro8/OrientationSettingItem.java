/*
 * Settings tile that shows orientation choices from the name and value resource arrays in a
 * single-choice dialog and preselects the stored "orientation" value. The arrays are kept in
 * fields so OrientationSelectListener can map the picked row back to a value.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;

class OrientationSettingItem extends SettingItem
{
    String[] orientationNames;
    String[] orientationValues;
    final SettingsActivity activity;

    OrientationSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        orientationNames = activity.getResources().getStringArray(R.array.orientation_name_preference);
        orientationValues = activity.getResources().getStringArray(R.array.orientation_value_preference);
        // Before Gingerbread, the last name and the last value are both dropped, keeping the
        // arrays the same length; for example, four entries become three.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            String[] newSet = new String[orientationNames.length - 1];
            System.arraycopy(orientationNames, 0, newSet, 0, orientationNames.length - 1);
            orientationNames = newSet;
            newSet = new String[orientationValues.length - 1];
            System.arraycopy(orientationValues, 0, newSet, 0, orientationValues.length - 1);
            orientationValues = newSet;
        }
        // If no value equals the stored string, row 0 stays preselected.
        int selection = 0;
        String prefOrientation = activity.selectedPref.getString("orientation", "0");
        for(int i = 0; i < orientationValues.length; i++)
        {
            if(prefOrientation.equals(orientationValues[i]))
            {
                selection = i;
                break;
            }
        }
        new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog).setIcon(android.R.drawable.ic_menu_preferences)
            .setTitle(R.string.orientation)
            .setSingleChoiceItems(orientationNames, selection, new OrientationSelectListener(this))
            .show();
    }
}
