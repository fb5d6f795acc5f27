/*
 * Returns a context whose resources resolve in the given language, built from a copy of the
 * current configuration; wrapContext only forwards to setLocale.
 */
package com.garrirex.common;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/**
 * Gives contexts whose resources use a chosen language. A null language keeps the system's.
 */
public class LocaleHelper {
    public static Context setLocale(Context context, String language) {
        if (language == null) {
            return context;
        }
        Locale locale = new Locale(language);
        // Also changes the process-wide default locale, so formatting that uses the default locale
        // follows the same language.
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    public static Context wrapContext(Context context, String language) {
        return setLocale(context, language);
    }
}
