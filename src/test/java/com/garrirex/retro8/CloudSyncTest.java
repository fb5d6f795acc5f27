/*
 * Robolectric tests of sign-in, Drive sync, the Wi-Fi-only rule and cloud delete, run against a
 * temporary folder named in the retro8.snapshots.dir system property, whose .desc files the tests
 * read to see what was uploaded. A second device on the same account is simulated by moving the
 * library database and ROMs folder into a kept folder and loading a fresh database; restoreDevice
 * moves them back, while the cloud folder stays put throughout. signInFromLibraryAndSync opens
 * MainActivity, takes the next started service intent that carries a "job" extra and runs it on a
 * bindable service, so each sync finishes before the assertions run. Wi-Fi is switched on in setUp
 * and toggled per test through the shadow ConnectivityManager.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.widget.AdapterView;
import android.widget.ListView;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Google Play Games sign-in, cloud sync of ROMs and states between two devices, cloud delete. */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest {
    /**
     * Gives each test a fresh cloud folder and fresh kept-device folders.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    File cloud, romsDir;

    @Before
    public void setUp() throws Exception {
        app = ScanTest.freshApp();
        cloud = tmp.newFolder("cloud");
        // Set before any activity starts, so every sync in the test reads and writes this folder;
        // the assertions on its .desc files depend on that.
        System.setProperty("retro8.snapshots.dir", cloud.getPath());
        // The scan folder on emulated external storage; switchToOtherDevice and restoreDevice move
        // it away and back.
        romsDir = new File(Environment.getExternalStorageDirectory(), "ROMs");
        // Sync here requires Wi-Fi, so it starts connected; wifiOnlySyncsOnWiFiOnly turns it off
        // first.
        wifi(true);
    }

    @After
    public void tearDown() {
        // Without clearing it, the property would stay set for later test classes in the same JVM.
        System.clearProperty("retro8.snapshots.dir");
    }

    @Test
    public void whatOneDeviceUploadsTheOtherDownloads() throws Exception {
        byte[] rom = Files.readAllBytes(deviceAWithRomAndState().toPath());
        byte[] state = Files.readAllBytes(new File(romsDir, "Game.s01").toPath());
        signInFromLibraryAndSync();
        // Two descriptions: one for the ROM and one for the slot-1 state.
        assertEquals(2, cloud.list((d, n) -> n.endsWith(".desc")).length);

        // Device A's database and ROMs folder go into the kept folder, so this device starts with
        // an empty library and only the cloud.
        switchToOtherDevice(tmp.newFolder("deviceA"));
        MainActivity main = signInFromLibraryAndSync();

        RomInfo[] roms = GameProvider.fetchRoms(false);
        assertEquals(1, roms.length);
        // The download lands in the internal directory, not in romsDir; canonical paths are
        // compared because the library stores the path resolved.
        assertEquals(new File(Settings.getInternalDirectory(), "Game.nes").getCanonicalPath(), roms[0].FilePath);
        assertArrayEquals(rom, Files.readAllBytes(new File(roms[0].FilePath).toPath()));
        SavedStateInfo[] states = SavedStateInfo.fetchSavedStates(roms[0].Id);
        assertEquals(1, states.length);
        assertEquals(1, states[0].slot);
        assertArrayEquals(state, Files.readAllBytes(new File(states[0].getFilePath()).toPath()));
        // The downloaded state counts as in sync, so a later sync on this device has nothing of it
        // to upload.
        assertFalse(states[0].hasBeenModifiedSinceSync(roms[0]));
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); // the list lays out on the next frame
        assertTrue(TestSupport.texts(main.findViewById(R.id.pager)).contains("Game.nes"));
    }

    /** A cloud ROM that cannot be written here: the sync's progress line names it in words. */
    @Test
    public void aFailedRomDownloadIsShownAsText() throws Exception {
        deviceAWithRomAndState();
        signInFromLibraryAndSync();
        switchToOtherDevice(tmp.newFolder("deviceA"));
        // A directory at that path makes writing the downloaded file fail, which exercises the
        // error text.
        new File(app.getExternalFilesDir(null), "Game.nes").mkdirs(); // a folder holds the ROM's place
        signInFromLibraryAndSync();
        // A ROM whose download failed is not added to the library.
        assertEquals(0, GameProvider.fetchRoms(false).length);
        assertEquals("Sync failed: Game.nes", SuperGNES.serviceClient.message.getText().toString());
    }

    @Test
    public void scanPromptWhileSignedInWithDriveOnScansThenUploads() throws Exception {
        TestSupport.writeRom(romsDir, "Game.nes", 7);
        // Started before, the scan prompt left unanswered; signed in since, with Drive sync on.
        Settings.getInstance(app).setupDefaultPreferences();
        // "prompt" is not set here, unlike in deviceAWithRomAndState, so after the sign-in sync
        // the library shows the scan prompt.
        app.getSharedPreferences("Main", 0).edit().putString("romsdir", romsDir.getPath()).putBoolean("eula", true)
                .putBoolean("ggs_connect", true).putBoolean("ggs_enable_drive", true).commit();
        signInFromLibraryAndSync();
        // A new service to run the scan job on.
        Service service = ScanTest.bindableService();
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.scan_for_games)));
        Intent job = nextJob();
        // Accepting the prompt while signed in with Drive on gives a DRIVE job, a scan followed by
        // an upload, where wifiOnlySyncsOnWiFiOnly gets a plain SCAN.
        assertEquals("com.garrirex.retro8.action.DRIVE", job.getStringExtra("job"));
        ScanTest.runJob(service, job);
        assertEquals(1, GameProvider.fetchRoms(false).length);
        // "file:" describes an uploaded file; one entry means only the scanned ROM went up.
        assertEquals("[file:Game.nes]", cloudDescriptions().toString());
    }

    @Test
    public void deleteWithCloudWritesMarkersThatTheOtherDeviceHonours() throws Exception {
        File rom = deviceAWithRomAndState();
        signInFromLibraryAndSync();
        File deviceA = tmp.newFolder("deviceA");
        switchToOtherDevice(deviceA);
        MainActivity main = signInFromLibraryAndSync();
        RomInfo downloaded = GameProvider.fetchRoms(false)[0];
        File downloadedState = new File(Settings.getInternalDirectory(), "Game.s01");
        // This device downloaded them an hour ago; the user deletes the game now.
        new File(downloaded.FilePath).setLastModified(System.currentTimeMillis() - 3600 * 1000);
        downloadedState.setLastModified(System.currentTimeMillis() - 3600 * 1000);

        // A null view is enough to open the ROM's menu; the next two clicks answer the dialog the
        // delete item opens and then the one titled confirm.
        GameListFragment.onRomLongClick(main, null, downloaded);
        GameRunner.clickItem(app.getString(R.string.delete_rom));
        ScanTest.clickPositive(ShadowDialog.getLatestDialog());
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.confirm)));
        // The delete finishes in the background: polled up to 200 times at 50 ms, about 10 s,
        // idling the main looper each round so posted work runs.
        for (int i = 0; i < 200 && (GameListFragment.isDeleting || downloadedState.exists()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(new File(downloaded.FilePath).exists());
        assertEquals(0, GameProvider.fetchRoms(false).length);
        // Only "delete:" markers remain for the ROM and its state; the earlier "file:"
        // descriptions no longer appear.
        assertEquals("[delete:Game.nes, delete:Game.s01]", cloudDescriptions().toString());

        // Back on device A, whose own database still lists the game, the next sign-in sync reads
        // the markers.
        restoreDevice(deviceA);
        signInFromLibraryAndSync();
        // Device A removes its original files from romsDir as well as the library rows.
        assertFalse(rom.exists());
        assertFalse(new File(romsDir, "Game.s01").exists());
        assertEquals(0, GameProvider.fetchRoms(false).length);
        assertEquals(0, SavedStateInfo.fetchSavedStates().length);
    }

    /** "Wi-Fi only" (on by default): on mobile data sign-in and scan prompt upload nothing; on Wi-Fi the sync runs. */
    @Test
    public void wifiOnlySyncsOnWiFiOnly() throws Exception {
        TestSupport.writeRom(romsDir, "Game.nes", 7);
        Settings.getInstance(app).setupDefaultPreferences();
        app.getSharedPreferences("Main", 0).edit().putString("romsdir", romsDir.getPath()).putBoolean("eula", true)
                .putBoolean("ggs_connect", true).putBoolean("ggs_enable_drive", true).commit();
        // Mobile data stays up, so only the Wi-Fi-only rule can stop the upload.
        wifi(false);
        Service service = ScanTest.bindableService();
        Robolectric.buildActivity(MainActivity.class).setup();
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.scan_for_games)));
        // On mobile data the first job carrying a "job" extra is the prompt's plain SCAN, not a
        // sync.
        Intent job = nextJob();
        assertEquals("com.garrirex.retro8.action.SCAN", job.getStringExtra("job"));
        ScanTest.runJob(service, job);
        // The scan ran, but nothing was uploaded.
        assertEquals(0, cloudDescriptions().size());
        wifi(true);
        // With Wi-Fi back, the next start's DRIVE_ONLY sync uploads the ROM scanned earlier.
        signInFromLibraryAndSync();
        assertEquals("[file:Game.nes]", cloudDescriptions().toString());
    }

    @Test
    public void settingsScreenSignsInAndDriveAndSyncOptionsFollowIt() throws Exception {
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings grid is found by type; every Google Play Games tile is clicked.
        AdapterView<?> tiles = TestSupport.find(settingsActivity.getWindow().getDecorView(), AdapterView.class);
        for (int i = 0; i < tiles.getCount(); i++)
            if (tiles.getItemAtPosition(i) instanceof GooglePlayGamesSettingItem)
                settingsActivity.onItemClick(tiles, null, i, i);
        // The tile starts GooglePlayServicesSettings, which is then built from that same intent.
        Intent opened = shadowOf(app).getNextStartedActivity();
        GooglePlayServicesSettings screen = Robolectric.buildActivity(GooglePlayServicesSettings.class, opened).setup().get();
        CheckBoxPreference connect = pref(screen, "ggs_connect"), drive = pref(screen, "ggs_enable_drive"),
                games = pref(screen, "ggs_sync_games"), states = pref(screen, "ggs_sync_states");
        assertFalse(connect.isChecked());
        // While signed out, the Drive and games options are disabled.
        assertFalse(drive.isEnabled());
        assertFalse(games.isEnabled());

        // One tap on connect signs in, stores ggs_connect and turns Drive on with its options
        // enabled.
        tap(screen, connect);
        assertTrue(screen.getGoogleApiHelper().isSignedIn());
        assertTrue(app.getSharedPreferences("Main", 0).getBoolean("ggs_connect", false));
        assertTrue(drive.isEnabled() && drive.isChecked() && games.isEnabled());

        tap(screen, games);
        assertFalse(games.isChecked());
        tap(screen, states);
        assertTrue(states.isChecked());
        assertFalse(drive.isChecked());
        assertFalse(states.isEnabled());

        screen.getGoogleApiHelper().getApiClient().disconnect(); // the sign-in did not hold: nobody is signed in
        // Connect still reads ticked while nobody is signed in, so this tap unticks it and stores
        // false instead of signing out.
        tap(screen, connect);
        assertFalse(connect.isChecked());
        assertFalse(app.getSharedPreferences("Main", 0).getBoolean("ggs_connect", true));
        // The next tap signs in again; the one after that unticks connect and signs out.
        tap(screen, connect);
        assertTrue(screen.getGoogleApiHelper().isSignedIn());
        tap(screen, connect);
        assertFalse(connect.isChecked());
        assertFalse(screen.getGoogleApiHelper().isSignedIn());
    }

    // ---- helpers ----

    /** Device A: a ROM with a state in slot 1, saved two hours ago and known to the library. */
    File deviceAWithRomAndState() throws Exception {
        File rom = TestSupport.writeRom(romsDir, "Game.nes", 7);
        File state = new File(romsDir, "Game.s01");
        Files.write(state.toPath(), "state bytes".getBytes());
        // Two hours is 7,200,000 ms; both files get the same time.
        long past = System.currentTimeMillis() - 2 * 3600 * 1000;
        rom.setLastModified(past);
        state.setLastModified(past);
        // The database has to be loaded before addRom can write the library row.
        SuperGNES.loadDatabase(app);
        RomInfo info = new RomInfo();
        // Fills RomName and CheckSum, which addRom stores under the ROM's canonical path.
        info.loadFromFile(app, rom, -1);
        GameProvider.getInstance(app).addRom(rom.getCanonicalPath(), "", info.RomName, info.CheckSum, "", new byte[0]);
        // Started before (defaults written, EULA and scan prompt done); signed in with Drive sync on.
        Settings.getInstance(app).setupDefaultPreferences();
        // "prompt" true skips the scan prompt, so the only job the next start runs is the sign-in
        // sync.
        app.getSharedPreferences("Main", 0).edit().putBoolean("eula", true).putBoolean("prompt", true)
                .putBoolean("ggs_connect", true).putBoolean("ggs_enable_drive", true).commit();
        return rom;
    }

    /** Opens the library signed in: the first sign-in starts the DRIVE_ONLY sync, run to its end. */
    MainActivity signInFromLibraryAndSync() throws Exception {
        // The library's debugCheck masks the flags of its in-memory ApplicationInfo, which the host
        // shares with its package record; a real system keeps the package installed.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags
                |= android.content.pm.ApplicationInfo.FLAG_INSTALLED;
        // Prepared before the activity starts, so the job started during setup can run on it.
        Service service = ScanTest.bindableService();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the looper lets the posted sign-in work start its job.
        ShadowLooper.idleMainLooper();
        Intent job = nextJob();
        // Any other first job, or none, fails the test here.
        assertEquals("com.garrirex.retro8.action.DRIVE_ONLY", job.getStringExtra("job"));
        ScanTest.runJob(service, job);
        return main;
    }

    /** The phone's Wi-Fi is connected or not; mobile data stays up. */
    void wifi(boolean up) {
        // Only the Wi-Fi entry changes: DetailedState and the connected flag follow up, and the
        // network stays marked available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
    }

    /** The next start of the service that carries a job. */
    Intent nextJob() {
        // Service starts without a "job" extra are skipped; the result is null once none are left.
        Intent job = shadowOf(app).getNextStartedService();
        while (job != null && job.getStringExtra("job") == null)
            job = shadowOf(app).getNextStartedService();
        return job;
    }

    /** Another device on the same account: its own library database and storage, the same cloud. */
    void switchToOtherDevice(File keepA) throws Exception {
        // Closed before its file is moved so the database is not written while it moves.
        SuperGNES.database.close();
        File db = app.getDatabasePath(SuperGDatabase.DB_NAME);
        Files.move(db.toPath(), new File(keepA, "db").toPath());
        // The kept folder gets fixed entry names, "db" and "ROMs", which restoreDevice reads back.
        Files.move(romsDir.toPath(), new File(keepA, "ROMs").toPath());
        ScanTest.freshApp();
        // The database is reopened from the now-empty path, giving the other device its own
        // library.
        SuperGNES.loadDatabase(app);
    }

    void restoreDevice(File keptA) throws Exception {
        SuperGNES.database.close();
        // REPLACE_EXISTING overwrites the other device's database file at the same path.
        Files.move(new File(keptA, "db").toPath(), app.getDatabasePath(SuperGDatabase.DB_NAME).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.move(new File(keptA, "ROMs").toPath(), romsDir.toPath());
        ScanTest.freshApp();
        SuperGNES.loadDatabase(app);
    }

    /**
     * Every .desc file is read as text and the list is sorted, so comparisons don't depend on the
     * order the folder is listed.
     */
    List<String> cloudDescriptions() throws Exception {
        List<String> out = new ArrayList<>();
        for (String n : cloud.list())
            if (n.endsWith(".desc")) out.add(new String(Files.readAllBytes(new File(cloud, n).toPath())));
        java.util.Collections.sort(out);
        return out;
    }

    static CheckBoxPreference pref(PreferenceActivity screen, String key) {
        // The cast requires the key to name a checkbox preference.
        return (CheckBoxPreference) screen.findPreference(key);
    }

    /** A tap on a preference row of the screen's list. */
    static void tap(PreferenceActivity screen, CheckBoxPreference p) {
        // The row is matched by identity with the preference and clicked with its own view, as a
        // touch would; the looper is idled afterwards so posted work such as a sign-in finishes.
        ListView list = screen.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i) == p) list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }
}
