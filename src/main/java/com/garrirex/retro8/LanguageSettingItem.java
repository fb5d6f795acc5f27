/*
 * Settings tile that lists the app's languages in a single-choice dialog, preselects the one
 * stored as "lang" in the main preferences and passes picks to LanguageSelectListener.
 */
package com.garrirex.retro8;

import android.support.v7.app.AlertDialog;

import java.util.Locale;

class LanguageSettingItem extends SettingItem
{
    final SettingsActivity activity;

    LanguageSettingItem(SettingsActivity activity, int iconResource, String title)
    {
        super(iconResource, title);
        this.activity = activity;
    }

    @Override
    void onItemClick()
    {
        // Entry 0 is null and stands for the system default. The dialog rows and this array share
        // indexes.
        final String[] languages = { null, "en", "de", "es", "fi", "fr", "ja", "ko", "pt", "ru", "sv", "zh"};
        // Stays 0, the default row, when "lang" is unset or matches no code here; for example, a
        // stored "fr" gives 5.
        int init = 0;
        CharSequence[] languageNames = new CharSequence[languages.length];
        languageNames[0] = activity.getString(R.string.default_input);
        String lang = activity.defaultPref.getString("lang", null);
        for(int i = 1; i < languages.length; i++)
        {
            // Display names are rendered in the current default locale, so they follow the
            // language in use.
            languageNames[i] = (new Locale(languages[i])).getDisplayName();
            if((lang != null) && (languages[i].equals(lang)))
                init = i;
        }
        new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog).setIcon(R.drawable.setting_language)
            .setTitle(R.string.language)
            .setSingleChoiceItems(languageNames,
            init,
                new LanguageSelectListener(this, init, languages))
            .show();
    }
}
