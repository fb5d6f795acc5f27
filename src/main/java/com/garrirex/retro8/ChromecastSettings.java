/*
 * Builds the Chromecast settings screen in code. An enable checkbox controls two dependent
 * settings, screen size and high frame rate, which are greyed out while it is off. All three are
 * saved under their keys in the "Main" shared preferences. Turning the checkbox on shows an
 * informational dialog but never blocks the change. The action bar's up arrow closes the screen,
 * and the base context is rewrapped with the language saved under "lang".
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.WindowManager;

import com.garrirex.common.LocaleHelper;

public class ChromecastSettings extends AppCompatPreferenceActivity {
    SharedPreferences settings;
    private CheckBoxPreference enabledPreference;

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle("Chromecast");
        // This is the same file the preference manager is pointed at below, so this field sees the
        // values these preferences write.
        settings = getSharedPreferences("Main", Context.MODE_PRIVATE);

        PreferenceManager preferenceManager = getPreferenceManager();
        // Must be set before the screen is created, so that the preferences read and write "Main"
        // rather than the default file.
        preferenceManager.setSharedPreferencesName("Main");
        PreferenceScreen root = preferenceManager.createPreferenceScreen(this);
        setPreferenceScreen(root);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        enabledPreference = new CheckBoxPreference(this);
        enabledPreference.setKey("Chromecast");
        enabledPreference.setDefaultValue(Boolean.FALSE);
        enabledPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean isChecked = (Boolean) newValue;
                    if (isChecked) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ChromecastSettings.this, R.style.Theme_Retro8_Dialog);
                        alertDialog.setIcon(android.R.drawable.ic_dialog_info)
                                .setTitle("Experimental")
                                .setMessage("The Google Cast Remote Display is still in development. " +
                                        "Perforance is dependent upon device, network speed and output resolution.")
                                .setPositiveButton(getString(R.string.ok), null).show();
                    }
                    // Returning true lets the new value be saved, whether or not the dialog was
                    // shown.
                    return true;
                }
            }
        );
        // With false, the dependent settings are disabled while this box is unchecked and enabled
        // once it is checked.
        enabledPreference.setDisableDependentsState(false);
        // Preference icons only exist from API 11, which is why this check is repeated for each
        // icon below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            enabledPreference.setIcon(R.drawable.quantum_ic_cast_white_36);
        }
        enabledPreference.setTitle("Chromecast");
        enabledPreference.setSummary(R.string.common_google_play_services_enable_button);
        root.addPreference(enabledPreference);

        ListPreference screenSizePreference = new ListPreference(this);
        screenSizePreference.setKey("ChromecastScreen");
        screenSizePreference.setTitle(R.string.screen_size);
        screenSizePreference.setSummary(R.string.game_screen_size_and_shape);
        screenSizePreference.setDefaultValue("2");
        screenSizePreference.setEntries(R.array.screen_size_name_preference);
        screenSizePreference.setEntryValues(R.array.screen_size_value_preference);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            screenSizePreference.setIcon(R.drawable.setting_screensize);
        }

        root.addPreference(screenSizePreference);
        // Ties this list to the enable checkbox's key, so it follows that box's enabled state.
        screenSizePreference.setDependency(enabledPreference.getKey());

        CheckBoxPreference highFrameRatePreference = new CheckBoxPreference(this);
        highFrameRatePreference.setKey("ChromecastFPS");
        highFrameRatePreference.setTitle(R.string.high_frame_rate);
        highFrameRatePreference.setSummary(R.string.common_google_play_services_enable_button);
        highFrameRatePreference.setDefaultValue(Boolean.FALSE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            highFrameRatePreference.setIcon(R.drawable.setting_turbo);
        }
        root.addPreference(highFrameRatePreference);
        highFrameRatePreference.setDependency(enabledPreference.getKey());
    }

    /**
     * The home item is the up arrow enabled in onCreate; selecting it just finishes this activity.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context with the locale saved under "lang" before the activity uses
        // it; if no language is stored, null is passed on.
        super.attachBaseContext(LocaleHelper.setLocale(newBase, Settings.getInstance(newBase).getString("lang", null)));
    }
}
