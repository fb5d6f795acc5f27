/*
 * Applies a confirmed language change. It stores or clears "lang" in the main preferences, updates
 * the locale, then finishes SettingsActivity with ACTIVITY_RESTART_RESULT as its result code.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.garrirex.common.LocaleHelper;

import java.util.Locale;

class LocaleChangeListener implements DialogInterface.OnClickListener
{
    final SettingsActivity activity;
    final String language;

    LocaleChangeListener(SettingsActivity activity, String lang)
    {
        this.activity = activity;
        this.language = lang;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        // null means the system default: the key is removed and the system's locale is made the
        // default again.
        if(language == null)
        {
            // With the key removed, LanguageSettingItem preselects the default row next time.
            SharedPreferences.Editor editor = activity.defaultPref.edit();
            editor.remove("lang");
            editor.commit();
            Locale.setDefault(Resources.getSystem().getConfiguration().locale);
        }
        else
        {
            SharedPreferences.Editor editor = activity.defaultPref.edit();
            editor.putString("lang", language);
            editor.commit();
            // The code is committed before the locale is applied and before the activity finishes.
            LocaleHelper.setLocale(activity, language);
        }
        // The result has to be set before finish for the caller to receive it.
        activity.setResult(SettingsActivity.ACTIVITY_RESTART_RESULT);
        activity.finish();
    }
}
