/*
 * Settings screen shown as a grid of tiles. onCreate decides which profile is edited, opens the
 * "Main" preferences and that profile's preferences, and fills the grid from getSettingItems. A
 * tap calls the tile's onItemClick, which edits those preferences through the shared fields or
 * opens further screens and dialogs. Several tiles replace this screen by starting it again and
 * finishing, so the fields are rebuilt from the intent each time. onActivityResult turns a folder
 * picked in the system document tree into a file path stored as "romsdir".
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements AdapterView.OnItemClickListener
{
    /**
     * Request code used whenever this screen restarts itself with startActivityForResult.
     */
    static final int ACTIVITY_REQUEST_ID = 1;
    /**
     * Result code set by LocaleChangeListener after a language change.
     */
    static final int ACTIVITY_RESTART_RESULT = 1000123;
    /**
     * Name of the profile being edited. Many tiles and listeners read it, so it must be set before
     * getSettingItems runs.
     */
    String chosenProfile;
    Settings prefmanager;
    /**
     * The "Main" preferences, holding app-wide values such as "defaultprofile", "lang", "romsdir"
     * and "Controls".
     */
    SharedPreferences defaultPref;
    /**
     * Preferences of chosenProfile, where most tiles save their values.
     */
    SharedPreferences selectedPref;
    GridView grid;
    /**
     * Toggle tiles call notifyDataSetChanged on this after changing their icon.
     */
    SettingsListAdapter settingsListAdapter;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setTitle(R.string.settings);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        Intent i = getIntent();
        boolean inGame = i.getBooleanExtra("InGame", false);
        chosenProfile = i.getStringExtra("Profile");
        
        prefmanager = Settings.getInstance(this);
        defaultPref = prefmanager.getPreference("Main");
        String defaultProfile = defaultPref.getString("defaultprofile", "Main");
        // The "Profile" extra is honoured only in a game. Otherwise, or when it is missing, the
        // stored default profile is edited, or "Main" if none is stored. For example, outside a
        // game with "defaultprofile" set to P, any extra is ignored and P is used.
        if(!inGame || (chosenProfile == null))
            chosenProfile = defaultProfile;
        // This must follow the choice above, because every tile reads selectedPref.
        selectedPref = prefmanager.getPreference(chosenProfile);

        // getSettingItems reads selectedPref, so it has to run after selectedPref is assigned.
        settingsListAdapter = new SettingsListAdapter(this, getSettingItems());
        GridView v = new GridView(this);
        v.setAdapter(settingsListAdapter);
        ViewGroup.LayoutParams glp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(glp);
        // AUTO_FIT with a column width of twice the profile icon's width lets the column count
        // follow the screen width; for example, a 96-pixel icon gives 192-pixel columns.
        v.setNumColumns(GridView.AUTO_FIT);
        v.setGravity(Gravity.CENTER);
        v.setColumnWidth(ContextCompat.getDrawable(this, R.drawable.setting_profile).getIntrinsicWidth() << 1);
        
        v.setOnItemClickListener(this);
        
        setContentView(v);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            // The Up arrow simply finishes this screen.
            case android.R.id.home:
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Every adapter item is a SettingItem, so the cast holds for any position; each tile decides
     * what a tap does.
     */
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    {
        ((SettingItem)parent.getAdapter().getItem(pos)).onItemClick();
    }
    
    /**
     * Builds the tiles in display order. Orientation and touch tiles are omitted on Android TV.
     * The layout editor and touch feedback appear only while touch controls are on. Accelerometer
     * and trackball appear only with that hardware, and Chromecast only when enabled.
     */
    ArrayList<SettingItem> getSettingItems()
    {
        ArrayList<SettingItem> siList = new ArrayList<SettingItem>();
        Intent i = getIntent();
        boolean inGame = i.getBooleanExtra("InGame", false);
        String romId = i.getStringExtra("RomId");
        // Names of all stored profiles, passed to the profile tile's list.
        String[] profiles = prefmanager.getPreferences();

        siList.add(new ProfileSettingItem(this, R.drawable.setting_profile,
                getString(R.string.profile),
                profiles,
                inGame,
                romId));

        siList.add(new ScreenSizeSettingItem(this, R.drawable.setting_screensize,
                getString(R.string.screen_size)));

        if(!Settings.isAndroidTV(this))
        {
            siList.add(new OrientationSettingItem(this, R.drawable.setting_orientation,
                    getString(R.string.orientation)));
        }

        siList.add(new VideoSettingItem(this, R.drawable.setting_video_fx,
                getString(R.string.video)));

        // Toggle tiles get the stored value and a matching icon; "enable_sound", "screen_controls"
        // and "autoSave" all default to true.
        boolean soundOn = selectedPref.getBoolean("enable_sound", true);            
        SettingItem soundSI = new SoundSettingItem(this, R.drawable.setting_sound_on,
                getString(R.string.sound),
                soundOn);
        soundSI.iconResource = (!soundOn) ? R.drawable.setting_sound_off : R.drawable.setting_sound_on;    
        siList.add(soundSI);            

        siList.add(new ControllerOneSettingItem(this, R.drawable.setting_controller,
                String.format(getString(R.string.controller_), 1)));

        siList.add(new ControllerTwoSettingItem(this, R.drawable.setting_controller,
                String.format(getString(R.string.controller_), 2)));

        siList.add(new ResetControllerSettingItem(this, R.drawable.setting_reset_controller,
                getString(R.string.reset_controls)));

        if(!Settings.isAndroidTV(this))
        {
            boolean controlsOn = selectedPref.getBoolean("screen_controls", true);
            SettingItem touchSI = new TouchControlsSettingItem(this, R.drawable.setting_touchscreen_buttons_on,
                    getString(R.string.touch_controls),
                    controlsOn);
            touchSI.iconResource = (!controlsOn) ? R.drawable.setting_touchscreen_buttons_off : R.drawable.setting_touchscreen_buttons_on;
            siList.add(touchSI);

            // The touch toggle restarts this screen, so these two tiles appear or vanish after
            // each toggle.
            if(controlsOn)
            {
                siList.add(new LayoutEditorSettingItem(this, R.drawable.setting_layout_editor,
                        getString(R.string.layout_editor)));

                siList.add(new TouchFeedbackSettingItem(this, R.drawable.setting_vibration_on,
                        getString(R.string.touch_feedback)));
            }
        }

        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER))
        {
            siList.add(new AccelerometerSettingItem(this, R.drawable.setting_accelerometer,
                    getString(R.string.accelerometer)));
        }

        if(getResources().getConfiguration().navigation == Configuration.NAVIGATION_TRACKBALL)
        {
            siList.add(new TrackballSettingItem(this, R.drawable.setting_trackball,
                    getString(R.string.trackball)));
                    
        }

        siList.add(new TurboSettingItem(this, R.drawable.setting_turbo,
                getString(R.string.turbo_speed)));
        boolean autoSaveEnabled = selectedPref.getBoolean("autoSave", true);                        
        SettingItem autoSaveSI = new AutoSaveSettingItem(this, R.drawable.setting_autosave_on,
                getString(R.string.autosave),
                autoSaveEnabled);
        autoSaveSI.iconResource = (!autoSaveEnabled) ? R.drawable.setting_autosave_off : R.drawable.setting_autosave_on;
        siList.add(autoSaveSI);
        siList.add(new RomDirectorySettingItem(this, R.drawable.setting_directory,
                    getString(R.string.rom_directory)));

        siList.add(new GooglePlayGamesSettingItem(this, R.drawable.games_controller_grey,
                "Google Play Games"));

        if(Settings.isChromecastEnabled(this))
        {
            siList.add(new ChromecastSettingItem(this, R.drawable.quantum_ic_cast_white_36,
                    "Chromecast"));
        }

        siList.add(new LanguageSettingItem(this, R.drawable.setting_language,
                getString(R.string.language)));

        return siList;
    }


    /**
     * Only asks for confirmation; nothing changes until OK runs LocaleChangeListener. A null lang
     * stands for the system default.
     */
    final void setLocale(String lang)
    {
        new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog).setIcon(R.drawable.setting_language)
        .setTitle(R.string.language)
        .setMessage(getString(R.string.reset)+"?")
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.ok, new LocaleChangeListener(this, lang))
        .show();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent resultData)
    {
        // Only a successful document-tree pick from RomDirectorySettingItem that carries data is
        // handled; all other results are ignored.
        if(resultCode == RESULT_OK && requestCode == 42 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && resultData != null)
        {
            final Uri rootUri = resultData.getData();
            // A tree document id has the form volume:relative path, for example
            // "primary:Games/Roms".
            String docId = DocumentsContract.getTreeDocumentId(rootUri);
            if(docId == null)
                return;
            String[] split = docId.split(":");
            // If the volume id maps to no mount path, the setting is left unchanged.
            String vol = getVolumePath(split[0]);
            if(vol == null)
                return;
            // Separators are trimmed so the join adds exactly one. For example,
            // "/storage/emulated/0" with "primary:Games/Roms" gives
            // "/storage/emulated/0/Games/Roms", while "primary:" alone gives just the volume path.
            if(vol.endsWith(File.separator))
                vol = vol.substring(0, vol.length() - 1);
            if(split.length >= 2)
                vol += File.separator + split[1];
            if(vol.endsWith(File.separator))
                vol = vol.substring(0, vol.length() - 1);
            SharedPreferences.Editor editor = defaultPref.edit();
            // Saved app-wide in "Main", not in the profile.
            editor.putString("romsdir", vol);
            editor.commit();
            Toast.makeText(this, String.format(getString(R.string.rom_directory_set_to_), vol), Toast.LENGTH_SHORT).show();
        }
    }

    // Looks up the mount path of a storage volume through the hidden StorageVolume API
    private String getVolumePath(String volumeId)
    {
        // Returns null before Lollipop, when no volume matches, or when any reflective call
        // throws, since every exception is caught below.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        try
        {
            StorageManager storagemanager = (StorageManager)getSystemService(Context.STORAGE_SERVICE);
            Class storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storagemanager.getClass().getMethod("getVolumeList");
            Method getUuid = storageVolumeClazz.getMethod("getUuid");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isPrimary = storageVolumeClazz.getMethod("isPrimary");
            // getVolumeList returns an array whose element type is reached only by reflection, so
            // java.lang.reflect.Array reads it.
            Object result = getVolumeList.invoke(storagemanager);

            for(int i = 0, len = Array.getLength(result); i < len; ++i)
            {
                Object storageVolumeElement = Array.get(result, i);
                String uuid = (String)getUuid.invoke(storageVolumeElement);
                Boolean primary = (Boolean)isPrimary.invoke(storageVolumeElement);

                // The primary volume matches the literal id "primary"; any other volume matches by
                // its UUID.
                if(primary && "primary".equals(volumeId))
                    return (String)getPath.invoke(storageVolumeElement);
                if(uuid != null)
                {
                    if(uuid.equals(volumeId))
                        return (String)getPath.invoke(storageVolumeElement);
                }
            }
        }
        catch(Exception ex)
        {
        }
        return null;
    }

}
