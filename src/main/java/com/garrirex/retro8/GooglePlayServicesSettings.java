/*
 * Builds a settings screen in code for Google sign-in and Drive syncing, storing every checkbox in
 * the "Main" shared preferences file. Checkboxes form a dependency chain: sign-in enables Drive
 * storage, and Drive storage enables the Wi-Fi-only and the two sync options. Change listeners
 * keep the chain consistent: signing out also unchecks Drive, and turning off the last remaining
 * sync option unchecks Drive rather than leaving Drive on with nothing to sync. The activity's
 * context is wrapped with the saved "lang" locale before creation.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.garrirex.common.LocaleHelper;

public class GooglePlayServicesSettings extends AppCompatPreferenceActivity
{
    SharedPreferences settings;
    CheckBoxPreference enableDrivePreference;
    private GoogleApiClient mGoogleApiClient;
    private CheckBoxPreference connectPreference;

    @Override
    public void onCreate( Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // On Android TV the action bar is hidden.
        if ( Settings.isAndroidTV( this)) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }

        setTitle(R.string.google_games_login);

        // Shared settings
        settings = getSharedPreferences("Main", Context.MODE_PRIVATE);

        PreferenceManager preferenceManager = getPreferenceManager();
        // Points the preference manager at the same "Main" file read above, so the checkboxes read
        // and write the keys that other code reads through settings.
        preferenceManager.setSharedPreferencesName("Main");

        PreferenceScreen rootScreen = preferenceManager.createPreferenceScreen(this);
        setPreferenceScreen(rootScreen);

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getSupportActionBar().setDisplayHomeAsUpEnabled( true);


        // Runs before connectPreference exists, using the stored sign-in flag, which defaults to
        // false when the key has never been written.
        setupGoogleGames( settings.getBoolean("ggs_connect", false));

        connectPreference = new CheckBoxPreference( this);
        connectPreference.setKey("ggs_connect");
        connectPreference.setDefaultValue( false);
        // With false, dependents are disabled while this box is unchecked, so Drive and everything
        // below it greys out when signed out.
        connectPreference.setDisableDependentsState( false);
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            connectPreference.setIcon( R.drawable.games_controller_grey);
        }
        connectPreference.setTitle( R.string.common_signin_button_text);
        connectPreference.setSummary( R.string.common_google_play_services_enable_button);
        connectPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // newValue is the checkbox's proposed Boolean state; returning true at the end
                // lets the framework store it.
                if ( ((Boolean)newValue) == true)
                {
                    getGoogleApiHelper().connect();
                }
                else
                {
                    // Signs out, or stops a sign-in that failed or is still under way.
                    getGoogleApiHelper().disconnect();
                    // Unchecking Drive keeps its stored value false after sign-out, which also
                    // turns off the preferences that depend on it.
                    enableDrivePreference.setChecked( false);
                }

                return true;
            }
        });

        rootScreen.addPreference( connectPreference);

        enableDrivePreference = new CheckBoxPreference(this);
        enableDrivePreference.setKey("ggs_enable_drive");
        enableDrivePreference.setSummary(R.string.ggs_enable_drive);
        enableDrivePreference.setTitle(R.string.drive_storage);
        enableDrivePreference.setDefaultValue(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            enableDrivePreference.setIcon(R.drawable.games_savedgames_grey);
        rootScreen.addPreference(enableDrivePreference);
        // Drive storage is usable only while the sign-in box is checked.
        enableDrivePreference.setDependency( connectPreference.getKey());

        CheckBoxPreference wifiOnlyPreference = new CheckBoxPreference(this);
        wifiOnlyPreference.setKey("ggs_wifi_only");
        wifiOnlyPreference.setSummary(R.string.ggs_wifi_only);
        wifiOnlyPreference.setTitle(R.string.wifi_only);
        wifiOnlyPreference.setDefaultValue(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            wifiOnlyPreference.setIcon(R.drawable.ic_action_network_wifi);
        rootScreen.addPreference(wifiOnlyPreference);
        wifiOnlyPreference.setDependency( enableDrivePreference.getKey());

        final CheckBoxPreference syncGamesPreference = new CheckBoxPreference(this);

        // Both sync checkboxes are created before any listener is attached, so each listener can
        // read the other's current state.
        final CheckBoxPreference syncSaveStatesPreference = new CheckBoxPreference(this);

        syncGamesPreference.setKey("ggs_sync_games");
        syncGamesPreference.setSummary(R.string.ggs_sync_games);
        syncGamesPreference.setTitle(R.string.sync_games);
        syncGamesPreference.setDefaultValue(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            syncGamesPreference.setIcon(R.drawable.setting_reset_controller);
        syncGamesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning off both sync options disables Drive storage instead
                if (((!syncSaveStatesPreference.isChecked()) && (((Boolean) newValue) == false))) {
                    enableDrivePreference.setChecked(false);
                    return false;
                } else {
                    return true;
                }
            }
        });

        rootScreen.addPreference(syncGamesPreference);
        // Like Wi-Fi-only, both sync options are enabled only while Drive storage is checked.
        syncGamesPreference.setDependency(enableDrivePreference.getKey());


        syncSaveStatesPreference.setKey("ggs_sync_states");
        syncSaveStatesPreference.setSummary(R.string.ggs_sync_save_states);
        syncSaveStatesPreference.setTitle(R.string.sync_states);
        syncSaveStatesPreference.setDefaultValue(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            syncSaveStatesPreference.setIcon(R.drawable.setting_autosave_on);

        syncSaveStatesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Turning off both sync options disables Drive storage instead
                if (((!syncGamesPreference.isChecked()) && (((Boolean) newValue) == false))) {
                    enableDrivePreference.setChecked(false);
                    return false;
                } else {
                    return true;
                }
            }
        });

        rootScreen.addPreference(syncSaveStatesPreference);
        syncSaveStatesPreference.setDependency( enableDrivePreference.getKey());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The up arrow enabled in onCreate closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so resources loaded later, such as the titles and summaries, use
        // the saved "lang" locale. A null from getString is passed through to LocaleHelper
        // unchanged.
        super.attachBaseContext(LocaleHelper.setLocale(newBase,  Settings.getInstance(newBase).getString("lang",null)));
    }
}
