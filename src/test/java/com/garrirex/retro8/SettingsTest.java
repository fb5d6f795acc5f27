/*
 * Drives the settings grid under Robolectric by tapping tiles, picking dialog rows, pressing
 * buttons and moving sliders, then reads the stored values back from the preference files. Each
 * test starts from a reset process with default settings. Profiles are separate preference files:
 * the Main file holds defaultprofile, and a game's database row can name its own profile. Some
 * changes finish the screen and start a new one, so tests open the next started intent to see the
 * redrawn tiles. The ROM folder can be set through the document picker or, when no picker exists,
 * the directory browser, and a scan then walks it.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.garrirex.retro8.touchcontrol.ScreenLayout;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import static com.garrirex.retro8.TestSupport.mainPreferences;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings grid and tiles, profiles, ROM folder, and the profile rules under them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Application app;

    @Before
    public void setUp() {
        // Process-wide state is cleared before the defaults are written, so they land in a clean
        // install.
        TestSupport.forgetLastRun();
        app = TestSupport.withDefaultSettings(RuntimeEnvironment.getApplication());
    }

    static SettingsActivity open(Intent i) {
        // setup takes the activity through create, start and resume, so its grid is built and
        // ready to tap.
        return Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
    }

    SettingsActivity open() {
        return open(new Intent(app, SettingsActivity.class));
    }

    /** Taps the tile labelled text, as a user taps it in the grid. */
    static void tap(SettingsActivity a, String text) {
        // The tile grid is the only direct child of the content view that the code reads, so index
        // 0 is assumed.
        GridView grid = (GridView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((SettingItem) grid.getAdapter().getItem(i)).text.equals(text)) {
                // The click passes the adapter's own view for that row, so the handler sees a real
                // tile as it would from a finger.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        // A missing label fails at once, which shows when a tile is hidden or a string changes.
        fail("no tile " + text);
    }

    static List<String> tiles(SettingsActivity a) {
        List<String> l = new ArrayList<>();
        for (SettingItem s : a.getSettingItems()) l.add(s.text);
        return l;
    }

    static void choose(AlertDialog d, int row) {
        ListView lv = d.getListView();
        // The row is clicked with no view, so this works only for list handlers that read just the
        // position.
        lv.performItemClick(null, row, row);
    }

    static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Idling runs the work posted by the button, such as opening the next dialog or finishing
        // the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void slide(SeekBar bar, int progress) {
        // setProgress alone does not report a finished drag, so the stop callback is called by
        // hand to make the tile store its value.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void toggleTilesStoreAndRedraw() {
        SettingsActivity a = open();
        // With the default settings these four tiles are present. Later tests count on layout
        // editor and touch feedback being among them.
        assertTrue(tiles(a).containsAll(Arrays.asList(a.getString(R.string.sound), a.getString(R.string.layout_editor),
                a.getString(R.string.touch_feedback), a.getString(R.string.language))));
        tap(a, a.getString(R.string.sound));
        tap(a, a.getString(R.string.autosave));
        // Each toggle tile writes its new value to the Main file as soon as it is tapped, with no
        // OK needed.
        assertFalse(mainPreferences().getBoolean("enable_sound", true));
        assertFalse(mainPreferences().getBoolean("autoSave", true));
        // The sound tile's icon is redrawn to its off state at once, without the screen
        // restarting.
        assertEquals(R.drawable.setting_sound_off, a.settingsListAdapter.getItem(tiles(a).indexOf(a.getString(R.string.sound))).iconResource);

        // Turning touch controls off restarts the screen, and the new one hides the tiles that
        // only matter with touch controls.
        tap(a, a.getString(R.string.touch_controls));
        assertFalse(mainPreferences().getBoolean("screen_controls", true));
        assertTrue(a.isFinishing());
        SettingsActivity b = open(shadowOf(app).getNextStartedActivity());
        assertFalse(tiles(b).contains(b.getString(R.string.layout_editor)));
        assertFalse(tiles(b).contains(b.getString(R.string.touch_feedback)));
    }

    @Test
    public void choiceAndSliderTiles() {
        // The trackball and accelerometer tiles appear only when the device reports that hardware,
        // so both are faked before the screen opens.
        RuntimeEnvironment.setQualifiers("+trackball");
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_SENSOR_ACCELEROMETER, true);
        SettingsActivity a = open();

        tap(a, a.getString(R.string.orientation));
        choose(GameRunner.shown(), 2);
        // Orientation stores the value string from the array at the chosen row, not the row
        // number.
        assertEquals(a.getResources().getStringArray(R.array.orientation_value_preference)[2], mainPreferences().getString("orientation", null));

        tap(a, a.getString(R.string.accelerometer));
        choose(GameRunner.shown(), 3);
        // Accelerometer stores the chosen row itself as an int, so row 3 is stored as 3.
        assertEquals(3, mainPreferences().getInt("accelerometer", 0));

        tap(a, a.getString(R.string.turbo_speed));
        slide(TestSupport.find(GameRunner.shown().getWindow().getDecorView(), SeekBar.class), 58);
        // The value is derived from the slider before it is stored, so position 58 is saved as 60.
        assertEquals(60, mainPreferences().getInt("fastforward", 0));

        tap(a, a.getString(R.string.touch_feedback));
        slide(TestSupport.find(GameRunner.shown().getWindow().getDecorView(), SeekBar.class), 2);
        // Touch feedback is kept only after OK, unlike the trackball settings below, which are
        // saved straight from the dialog's controls.
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, mainPreferences().getInt("vibratelevel", 0));

        tap(a, a.getString(R.string.trackball));
        // The checkbox turns the trackball off. Its sensitivity is still stored from the slider.
        TestSupport.find(GameRunner.shown().getWindow().getDecorView(), CheckBox.class).performClick();
        slide(TestSupport.find(GameRunner.shown().getWindow().getDecorView(), SeekBar.class), 5);
        assertFalse(mainPreferences().getBoolean("trackball", true));
        assertEquals(5, mainPreferences().getInt("sensitivity", 0));
    }

    @Test
    public void screenShapeChangesTheLayoutTheGameReads() {
        SettingsActivity a = open();
        tap(a, a.getString(R.string.screen_size));
        choose(GameRunner.shown(), 1);
        // no landscape layout has been made yet: the tile says so
        assertTrue(((TextView) GameRunner.shown().findViewById(android.R.id.message)).getText().toString().contains("Use Layout Editor"));
        java.util.HashMap<String, ScreenLayoutPackage> map = new com.google.gson.Gson().fromJson(mainPreferences().getString("Controls", null),
                new ScreenLayoutTypeToken(null).getType());
        ScreenLayoutPackage p = map.get("Default");
        p.landscapeLayout = new ScreenLayout();
        // A landscape layout is added by hand so the second pass has something to change.
        p.landscapeLayout.screenSizeType = 1;
        mainPreferences().edit().putString("Controls", new com.google.gson.Gson().toJson(map)).commit();

        tap(a, a.getString(R.string.screen_size));
        choose(GameRunner.shown(), 1);
        // The fourth row sets screenSizeType to 4 in the stored landscape layout, which the next
        // line checks.
        choose(GameRunner.shown(), 3);
        map = new com.google.gson.Gson().fromJson(mainPreferences().getString("Controls", null), new ScreenLayoutTypeToken(null).getType());
        assertEquals(4, map.get("Default").landscapeLayout.screenSizeType);
    }

    @Test
    public void languageRestartsTheAppInTheChosenLanguage() {
        SettingsActivity a = open();
        tap(a, a.getString(R.string.language));
        // Row 5 is "fr" in the language list, per the note.
        choose(GameRunner.shown(), 5); // "fr"
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("fr", mainPreferences().getString("lang", null));
        // The restart result code tells the caller to relaunch. The screen finishes itself.
        assertEquals(SettingsActivity.ACTIVITY_RESTART_RESULT, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        // A new screen now shows French labels, so the choice is applied as each screen is
        // created.
        assertTrue(tiles(open()).containsAll(Arrays.asList("Son", "Langue")));
        // The library screen needs the signature and database in place before it can start.
        TestSupport.installSignature(app);
        SuperGNES.loadDatabase(app);
        MainActivity library = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The library's first tab is in French too, so the language reaches other screens, not
        // just settings.
        assertEquals("Jeux", ((TabLayout) library.findViewById(R.id.tabs)).getTabAt(0).getText());
    }

    @Test
    public void defaultLanguageReturnsToTheSystemLanguage() {
        SettingsActivity a = open();
        tap(a, a.getString(R.string.language));
        choose(GameRunner.shown(), 5); // "fr"
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        SettingsActivity b = open();
        tap(b, b.getString(R.string.language));
        // Row 0 clears the chosen language, so the system language returns.
        choose(GameRunner.shown(), 0); // "Default"
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        SettingsActivity c = open();
        tap(c, c.getString(R.string.language));
        // the language names are written in the display language
        assertEquals(new Locale("fr").getDisplayName(Resources.getSystem().getConfiguration().getLocales().get(0)), GameRunner.itemTitles().get(5));
    }

    @Test
    public void createSelectAndRemoveProfiles() {
        // Set before the new profile is made, to check that its file starts as a copy of Main.
        mainPreferences().edit().putInt("fastforward", 17).commit();
        SettingsActivity a = open();
        tap(a, a.getString(R.string.profile));
        // The negative button of the profile dialog opens the dialog that creates a new profile.
        press(GameRunner.shown(), DialogInterface.BUTTON_NEGATIVE);
        AlertDialog create = GameRunner.shown();
        ((EditText) create.findViewById(R.id.profileName)).setText("Fast");
        press(create, DialogInterface.BUTTON_POSITIVE);
        // The new profile becomes the default at once, and its file copies Main's values, 17 here.
        assertEquals("Fast", mainPreferences().getString("defaultprofile", null));
        assertEquals(17, app.getSharedPreferences("Fast", 0).getInt("fastforward", 0));

        // Creating the profile restarts settings, and the new screen works on Fast.
        SettingsActivity b = open(shadowOf(app).getNextStartedActivity());
        assertEquals("Fast", b.chosenProfile);
        tap(b, b.getString(R.string.sound));
        // Sound is written only to Fast's file, and Main keeps its own value.
        assertFalse(app.getSharedPreferences("Fast", 0).getBoolean("enable_sound", true));
        assertTrue(mainPreferences().getBoolean("enable_sound", false));

        tap(b, b.getString(R.string.profile));
        choose(GameRunner.shown(), 0);
        // Row 0 is Main, and picking it makes Main the default again.
        assertEquals("Main", mainPreferences().getString("defaultprofile", null));

        mainPreferences().edit().putString("defaultprofile", "Fast").commit();
        // The database is opened before the removal below runs.
        SuperGNES.database = new SuperGDatabase(app).open();
        SettingsActivity c = open();
        tap(c, c.getString(R.string.profile));
        press(GameRunner.shown(), DialogInterface.BUTTON_NEUTRAL);
        // Neutral asks to remove the current profile, and positive confirms it. The profile leaves
        // the list and the default falls back to Main.
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(Arrays.asList(Settings.getInstance(app).getPreferences()).contains("Fast"));
        assertEquals("Main", mainPreferences().getString("defaultprofile", null));
    }

    @Test
    public void profileBoundToAGameFromInsideTheGame() throws Exception {
        SuperGNES.database = new SuperGDatabase(app).open();
        File rom = TestSupport.writeRom(app.getFilesDir(), "a.nes", 1);
        String id = Integer.toString(SuperGNES.database.addRom(rom.getPath(), "A", "a", "1", "", null));
        Settings.getInstance(app).copyPreference("Main", "Boss");
        // These extras open settings from inside a game, tied to that ROM's row and its current
        // profile.
        Intent i = new Intent(app, SettingsActivity.class).putExtra("InGame", true).putExtra("RomId", id).putExtra("Profile", "Main");
        SettingsActivity a = open(i);
        tap(a, a.getString(R.string.profile));
        choose(GameRunner.shown(), Arrays.asList(a.prefmanager.getPreferences()).indexOf("Boss"));
        // In a game, picking a profile binds it to that ROM only. The global default stays Main.
        assertEquals("Boss", GameProvider.fetchById(id).profile);
        assertEquals("Main", mainPreferences().getString("defaultprofile", null));
        Intent next = shadowOf(app).getNextStartedActivity();
        // The restart carries the chosen profile, so the reopened screen shows Boss.
        assertEquals("Boss", next.getStringExtra("Profile"));
        assertEquals("Boss", open(next).chosenProfile);
    }

    @Test
    public void profileRemovedInsideTheGameStaysRemoved() throws Exception {
        SuperGNES.database = new SuperGDatabase(app).open();
        File rom = TestSupport.writeRom(app.getFilesDir(), "a.nes", 1);
        String id = Integer.toString(SuperGNES.database.addRom(rom.getPath(), "A", "a", "1", "", null));
        Settings.getInstance(app).copyPreference("Main", "Boss");
        SuperGNES.database.updateRomProfile(id, "Boss");
        SettingsActivity a = open(new Intent(app, SettingsActivity.class).putExtra("InGame", true).putExtra("RomId", id).putExtra("Profile", "Boss"));
        tap(a, a.getString(R.string.profile));
        press(GameRunner.shown(), DialogInterface.BUTTON_NEUTRAL);
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        // the game now plays with the default profile, and the screen shows that one
        assertEquals("Main", open(shadowOf(app).getNextStartedActivity()).chosenProfile);
    }

    @Test
    public void profileNameRules() {
        SettingsActivity a = open();
        // Each case pairs a bad name with the toast it must raise. "a/b" is rejected outright, and
        // "Main" is rejected because it is taken.
        String[][] cases = {{"a/b", a.getString(R.string.invalid_profile_name)}, {"Main", a.getString(R.string.profile_name_already_in_use)}};
        for (String[] bad : cases) {
            tap(a, a.getString(R.string.profile));
            press(GameRunner.shown(), DialogInterface.BUTTON_NEGATIVE);
            AlertDialog create = GameRunner.shown();
            ((EditText) create.findViewById(R.id.profileName)).setText(bad[0]);
            press(create, DialogInterface.BUTTON_POSITIVE);
            // A bad name keeps the create dialog open and leaves the screen running, so the user
            // can try again.
            assertTrue(bad[0], create.isShowing());
            assertEquals(bad[1], ShadowToast.getTextOfLatestToast());
            assertFalse(a.isFinishing());
            // Cancelling closes the dialog, so the next case starts from the profile tile again.
            press(create, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    @Test
    public void profileListSkipsForeignPreferenceFiles() {
        // Writes five preference files. Three of them belong to the system or to libraries and
        // must not appear as profiles.
        for (String f : new String[] {app.getPackageName() + "_preferences", "playfab_cache", "userprefs", "Zed", "Alt"})
            app.getSharedPreferences(f, 0).edit().putInt("x", 1).commit();
        List<String> names = Arrays.asList(Settings.getInstance(app).getPreferences());
        assertEquals("Main", names.get(0));
        // Only Main, Zed and Alt remain, with Main first.
        assertEquals(3, names.size());
        assertTrue(names.containsAll(Arrays.asList("Zed", "Alt")));
    }

    @Test
    public void romFolderFromPickerOrBrowserThenTheScanWalksIt() throws Exception {
        File root = Environment.getExternalStorageDirectory(), roms = new File(root, "Roms");
        TestSupport.writeRom(new File(roms, "sub"), "b.nes", 2);
        // A primary storage volume at the external storage root lets a picked tree URI turn into a
        // file path.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary", root, "Internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
        ComponentName docs = new ComponentName("com.android.documentsui", "com.android.documentsui.picker.PickActivity");
        // A document picker that answers ACTION_OPEN_DOCUMENT_TREE is registered, so the ROM
        // folder tile takes the picker route.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(docs);
        IntentFilter tree = new IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE);
        tree.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(docs, tree);
        // With activity checks on, an intent no activity can handle fails. Once the picker is
        // removed, the tile must fall back to the directory browser.
        shadowOf(app).checkActivities(true);
        SettingsActivity a = open();
        tap(a, a.getString(R.string.rom_directory));
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Roms")));
        // The tree "primary:Roms" is turned into the Roms folder under the volume root.
        assertEquals(roms.getPath(), mainPreferences().getString("romsdir", null));

        shadowOf(app.getPackageManager()).removeActivity(docs);
        tap(a, a.getString(R.string.rom_directory));
        Intent browse = shadowOf(a).getNextStartedActivity();
        DirectoryBrowser d = Robolectric.buildActivity(DirectoryBrowser.class, browse).setup().get();
        // The browser lists the parent entry, then the one subfolder.
        assertEquals(Arrays.asList("..", "sub"), d.items);
        ListView lv = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
        lv.performItemClick(null, 1, 1);
        // Row 1 opens "sub", and OK stores it as the ROM folder and closes the browser.
        shadowOf(d).clickMenuItem(DirectoryBrowser.MENU_ITEM_OK);
        assertEquals(new File(roms, "sub").getPath(), mainPreferences().getString("romsdir", null));
        assertTrue(d.isFinishing());

        SuperGNES.database = new SuperGDatabase(app).open();
        // A scan over the new folder finds the ROM there, stored under its canonical path.
        Robolectric.buildService(Service.class).create().get().scanForGames(new Intent());
        assertEquals(new File(roms, "sub/b.nes").getCanonicalPath(), GameProvider.fetchRoms().get(0).FilePath);
    }

    @Test // with no touch layouts stored, the screen shape tile has nothing to edit
    public void screenShapeWithNoLayoutsDoesNothing() {
        mainPreferences().edit().remove("Controls").commit();
        SettingsActivity a = open();
        tap(a, a.getString(R.string.screen_size));
        // With no layouts stored, tapping the tile opens no dialog at all.
        assertNull(GameRunner.shown());
    }

    @Test // a touch feedback level set with the d-pad, not by dragging, is kept by OK
    public void touchFeedbackLevelSetWithKeysIsKeptOnOk() {
        SettingsActivity a = open();
        tap(a, a.getString(R.string.touch_feedback));
        SeekBar bar = TestSupport.find(GameRunner.shown().getWindow().getDecorView(), SeekBar.class);
        // A d-pad press moves the slider without any touch, so onStopTrackingTouch is never
        // called.
        bar.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(5, bar.getProgress());
        press(GameRunner.shown(), DialogInterface.BUTTON_POSITIVE);
        // OK still stores the level shown on the slider, 5 after the key press.
        assertEquals(5, mainPreferences().getInt("vibratelevel", -1));
    }
}
