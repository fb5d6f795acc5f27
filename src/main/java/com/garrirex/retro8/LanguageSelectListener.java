/*
 * Handles a pick in the language dialog. Choosing a row other than the preselected one passes that
 * row's code to SettingsActivity.setLocale, which asks for confirmation. Picking the preselected
 * row does nothing and leaves the dialog open.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

class LanguageSelectListener implements DialogInterface.OnClickListener
{
    final LanguageSettingItem lsi;
    final int selectedIndex;
    final String[] languages;

    LanguageSelectListener(LanguageSettingItem lsi, int selectedIndex, String[] languages)
    {
        this.lsi = lsi;
        this.selectedIndex = selectedIndex;
        this.languages = languages;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        if(selectedIndex != which)
        {
            // Row 0 passes null, which LocaleChangeListener treats as the system default.
            lsi.activity.setLocale(languages[which]);
            dialog.dismiss();
        }
    }
}
