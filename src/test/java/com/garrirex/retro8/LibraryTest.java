/*
 * Exercises the games library on MainActivity: the three tabs, search, tapping and long-pressing a
 * game tile, launcher shortcuts, the saved-state reminder, and how RomInfo hashes an NES image.
 * Before each test the app is fresh, the database loaded and the first-run and version preferences
 * set, so start() lands straight on the list. ROMs are written into a roms folder and registered
 * through GameProvider.addRom as a scan would. state() first writes a .s01 file beside a ROM so
 * that registering also records a saved state. Tiles are found by their label text inside the
 * pager's fragments, and started activities are popped from the shadow application and checked.
 */
package com.garrirex.retro8;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.garrirex.retro8.ScanTest.clickPositive;
import static com.garrirex.retro8.ScanTest.dialogTitled;
import static com.garrirex.retro8.TestSupport.texts;
import static com.garrirex.retro8.TestSupport.writeRom;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Library tabs, search, launching a game, the long-press actions, shortcuts and the reminder, and the ROM checksum rule. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    Application app;
    /**
     * Folder under external files where the test ROMs are written.
     */
    File dir;

    @Before
    public void installedAndStartedBefore() throws Exception {
        app = ScanTest.freshApp();
        SuperGNES.loadDatabase(app);
        // With the licence, the scan prompt and VersionCode 33 preset, starting MainActivity shows
        // the list without the first-run or what's-new dialogs.
        app.getSharedPreferences("Main", 0).edit().putBoolean("eula", true).putBoolean("prompt", true).putInt("VersionCode", 33).commit();
        dir = new File(app.getExternalFilesDir(null), "roms");
    }

    @Test
    public void tabsShowGamesSavesAndFavorites() throws Exception {
        // Alpha has a saved state and Bravo is a favorite, so each of the three tabs holds a
        // different set.
        RomInfo alpha = add(state(writeRom(dir, "Alpha.nes", 1)));
        RomInfo bravo = add(writeRom(dir, "Bravo.nes", 2));
        SuperGNES.database.romFavorite(bravo.Id, true);
        MainActivity main = start();
        assertEquals(Arrays.asList("Alpha.nes", "Bravo.nes"), texts(page(main, 0)));

        tab(main, 1);
        GridView saves = (GridView) page(main, 1);
        // The saves tab has one tile per saved state, and only Alpha has one.
        assertEquals(1, saves.getAdapter().getCount());
        View tile = saves.getAdapter().getView(0, null, saves);
        // The tile's first text starts with the game's name and a newline; the saved state's
        // details follow.
        assertTrue(texts(tile).toString(), texts(tile).get(0).startsWith("Alpha.nes\n"));
        saves.performItemClick(tile, 0, 0);
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(alpha.Id, play.getStringExtra("RomId"));
        // Tapping the saves tile launches Alpha at slot 1, the slot of its .s01 file.
        assertEquals(1, play.getIntExtra("slot", -1));

        tab(main, 2);
        assertEquals(Arrays.asList("Bravo.nes"), texts(page(main, 2)));
    }

    @Test
    public void searchNarrowsGamesAndCloseRestoresThem() throws Exception {
        List<String> all = Arrays.asList("Alpha.nes", "Bravo.nes", "Charlie.nes", "Delta.nes", "Echo.nes", "Foxtrot.nes");
        // Seeds 1 to 6 give each file its own content.
        for (int i = 0; i < all.size(); i++) add(writeRom(dir, all.get(i), i + 1));
        MainActivity main = start();
        main.invalidateOptionsMenu();
        GameRunner.idle();
        // The search view only exists once the options menu has been built, so the menu is
        // invalidated and the looper drained first.
        assertEquals(View.VISIBLE, main.searchView.getVisibility());
        List<String> shown = texts(page(main, 0));
        main.onOptionsItemSelected(main.menuItemSearch);
        main.searchView.setQuery("RAV", false);
        GameRunner.idle();
        // "RAV" matches Bravo.nes only, so the filter matches a substring regardless of letter
        // case.
        assertEquals(Arrays.asList("Bravo.nes"), texts(page(main, 0)));
        while (!main.searchView.isIconified()) main.searchView.setIconified(true); // the close button
        // The close loop repeats setIconified(true) because SearchView's close first clears a
        // non-empty query and collapses the view only on a later call; this idle then lets the
        // list refill.
        GameRunner.idle();
        assertEquals(shown, texts(page(main, 0)));
        // The adapter must hold all six games again, not only the rows on screen.
        assertEquals(all.size(), ((android.support.v7.widget.RecyclerView) page(main, 0)).getAdapter().getItemCount());
    }

    @Test
    public void launchFromTileArchiveChooserStatesAndMissingFile() throws Exception {
        // Four games: a plain ROM, a zip holding two ROMs, a ROM with a saved state, and one whose
        // file is deleted after it was registered.
        RomInfo alpha = add(writeRom(dir, "Alpha.nes", 1));
        RomInfo multi = add(twoRomZip());
        RomInfo charlie = add(state(writeRom(dir, "Charlie.nes", 3)));
        File gone = writeRom(dir, "Delta.nes", 4);
        add(gone);
        gone.delete();
        MainActivity main = start();

        tile(main, 0, "Alpha.nes").performClick();
        // A plain ROM starts at index 0 with slot -1, a new game.
        assertPlay(alpha, 0, -1);

        tile(main, 0, "Multi.zip").performClick();
        ArchiveRomsView chooser = TestSupport.find(dialogTitled(app.getString(R.string.multiple_roms_detected)).getWindow().getDecorView(), ArchiveRomsView.class);
        // Ticking the box before picking the entry at position 1 makes that entry the default.
        chooser.checkBox.performClick();
        chooser.gridView.performItemClick(chooser.gridView.getAdapter().getView(1, null, chooser.gridView), 1, 1);
        assertPlay(multi, 1, -1);
        // The launch carries index 1, yet the stored ArchiveIndex is 2: the stored value is one
        // more than the launch index.
        assertEquals(2, GameProvider.fetchById(multi.Id).ArchiveIndex);
        // A second tap on the zip launches index 1 straight away, and the number of dialogs shown
        // stays the same.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tile(main, 0, "Multi.zip").performClick();
        assertPlay(multi, 1, -1);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        tile(main, 0, "Charlie.nes").performClick();
        GridView states = TestSupport.find(dialogTitled(app.getString(R.string.load_state)).getWindow().getDecorView(), LaunchStatesView.class);
        assertEquals(2, states.getAdapter().getCount()); // new game, then the state
        // Position 1 is the saved state, so the game starts at slot 1.
        states.performItemClick(states.getAdapter().getView(1, null, states), 1, 1);
        assertPlay(charlie, 0, 1);

        ScanTest.bindableService();
        // A missing file brings up the not-found dialog, and confirming it starts the scan service
        // with the SCAN job.
        tile(main, 0, "Delta.nes").performClick();
        clickPositive(dialogTitled(app.getString(R.string.file_not_found)));
        assertEquals("com.garrirex.retro8.action.SCAN", shadowOf(app).getNextStartedService().getStringExtra("job"));
    }

    @Test
    public void longPressRenameFavoriteResetPathShortcutDelete() throws Exception {
        File alphaFile = state(writeRom(dir, "Alpha.nes", 1));
        File sram = new File(dir, "Alpha.sav");
        // An 8192-byte .sav file beside the ROM serves as its save RAM.
        Files.write(sram.toPath(), new byte[8192]);
        RomInfo alpha = add(alphaFile);
        RomInfo multi = add(twoRomZip());
        // A stored default entry gives the reset action something to clear.
        SuperGNES.database.setArchiveIndex(multi.Id, 2);
        MainActivity main = start();

        longPress(main, 0, "Alpha.nes", R.string.rename);
        rename("Amber Quest");
        assertTrue(texts(page(main, 0)).contains("Amber Quest"));
        longPress(main, 0, "Amber Quest", R.string.rename);
        rename(""); // an empty name: the tile falls back to the file name
        assertTrue(texts(page(main, 0)).contains("Alpha.nes"));

        // Marking Alpha a favorite puts it on the favorites tab, and removing it there leaves no
        // favorites in the database.
        longPress(main, 0, "Alpha.nes", R.string.favorite);
        tab(main, 2);
        assertEquals(Arrays.asList("Alpha.nes"), texts(page(main, 2)));
        longPress(main, 2, "Alpha.nes", R.string.remove_favorite);
        assertEquals(0, GameProvider.fetchFavoriteRoms(true).length);

        longPress(main, 0, "Multi.zip", R.string.reset_default_rom);
        // Resetting the default entry stores 0 and confirms it with a toast.
        assertEquals(0, GameProvider.fetchById(multi.Id).ArchiveIndex);
        assertEquals(app.getString(R.string.default_rom_cleared), ShadowToast.getTextOfLatestToast());

        longPress(main, 0, "Alpha.nes", R.string.display_path);
        // The path dialog shows the ROM's canonical path.
        assertTrue(texts(dialogTitled(app.getString(R.string.display_path)).getWindow().getDecorView()).contains(alphaFile.getCanonicalPath()));

        longPress(main, 0, "Alpha.nes", R.string.create_shortcut);
        // The shortcut goes out as the last broadcast, the launcher's install-shortcut action. Its
        // inner intent carries the id under "romid", not the "RomId" extra a launch uses, and the
        // home screen is started afterwards.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent shortcut = sent.get(sent.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals("Alpha.nes", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals(alpha.Id, ((Intent) shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getStringExtra("romid"));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        longPress(main, 0, "Alpha.nes", R.string.delete_rom);
        clickPositive(dialogTitled(String.format(app.getString(R.string.delete_file), "Alpha.nes")));
        // Deleting removes the ROM file, its .sav and its .s01 together with the database row, so
        // only the zip remains in the list.
        assertFalse(alphaFile.exists() || sram.exists() || new File(dir, "Alpha.s01").exists());
        assertNull(GameProvider.fetchById(alpha.Id));
        assertEquals(Arrays.asList("Multi.zip"), texts(page(main, 0)));
    }

    @Test
    public void longPressClearsSramStatesCheatsSetsImageAndEngine() throws Exception {
        File alphaFile = state(writeRom(dir, "Alpha.nes", 1));
        File sram = new File(dir, "Alpha.sav");
        Files.write(sram.toPath(), new byte[8192]);
        RomInfo alpha = add(alphaFile);
        // Adds one cheat for Alpha and marks it active, so disabling has something to change.
        SuperGNES.database.markCheatActiveOrInactive(Integer.toString(SuperGNES.database.addCheat(alpha.Id, "SXIOPO", "Lives", 0)), true);
        MainActivity main = start();

        longPress(main, 0, "Alpha.nes", R.string.clear_sram);
        clickPositive(dialogTitled(app.getString(R.string.clear_save_ram)));
        // Clearing save RAM deletes only the .sav; the state file stays.
        assertFalse(sram.exists());
        assertTrue(new File(dir, "Alpha.s01").exists());

        longPress(main, 0, "Alpha.nes", R.string.clear_save_states);
        clickPositive(dialogTitled(app.getString(R.string.clear_save_states_question)));
        assertFalse(new File(dir, "Alpha.s01").exists());
        // Clearing states removes both the file and the database records.
        assertEquals(0, SavedStateInfo.fetchSavedStates(alpha.Id).length);

        longPress(main, 0, "Alpha.nes", R.string.disable_cheats);
        try (Cursor c = SuperGNES.database.fetchAllCheats(alpha.Id)) {
            c.moveToFirst();
            // Disabling cheats stores "0" in the cheat's active column.
            assertEquals("0", c.getString(c.getColumnIndex("active")));
        }

        longPress(main, 0, "Alpha.nes", R.string.set_image);
        Intent pick = shadowOf(app).getNextStartedActivity();
        // Set image starts a pick; the result handed back points at the test provider, which
        // answers with the picture's file path.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.setupContentProvider(PickedImages.class, "picked");
        File picture = new File(app.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 300x400 PNG written to the cache folder; the provider returns this path.
            Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/" + Uri.encode(picture.getPath()))));
        byte[] cover = SuperGNES.database.fetchRomImage(alpha.Id);
        // The stored cover is decoded again and is 200 pixels high, so the picture is scaled down
        // before it is saved.
        assertEquals(200, android.graphics.BitmapFactory.decodeByteArray(cover, 0, cover.length).getHeight());

        // The per-game engine setting is offered on Arm only (the native stand-in reports the real CPU).
        List<String> labels = menuLabels(main, "Alpha.nes");
        // The long-press labels were collected before branching, so either branch can check them.
        if ("ARM".equals(NativeInterface.getPlatform())) {
            longPress(main, 0, "Alpha.nes", R.string.settings);
            AlertDialog d = (AlertDialog) dialogTitled(app.getString(R.string.settings));
            // Ticking the first check box and confirming stores newspc as true for this game.
            TestSupport.find(d.getWindow().getDecorView(), CheckBox.class).performClick();
            clickPositive(d);
            assertTrue(GameProvider.fetchById(alpha.Id).newspc);
        } else {
            assertFalse(labels.toString(), labels.contains(app.getString(R.string.settings)));
        }
    }

    @Test
    public void recentGameBecomesShortcutAndReminderReopensIt() throws Exception {
        RomInfo alpha = add(state(writeRom(dir, "Alpha.nes", 1)));
        MainActivity main = start();
        tile(main, 0, "Alpha.nes").performClick();
        GridView states = TestSupport.find(dialogTitled(app.getString(R.string.load_state)).getWindow().getDecorView(), LaunchStatesView.class);
        states.performItemClick(states.getAdapter().getView(0, null, states), 0, 0); // new game
        Intent play = assertPlay(alpha, 0, -1);
        // RESULT_CANCELED is delivered as if the user came back from the game; this return is what
        // the test expects to add the dynamic shortcut.
        shadowOf(main).receiveResult(play, android.app.Activity.RESULT_CANCELED, null); // back from the game

        List<ShortcutInfo> shortcuts = main.getSystemService(ShortcutManager.class).getDynamicShortcuts();
        // Exactly one dynamic shortcut, labelled with the game's file name.
        assertEquals(1, shortcuts.size());
        assertEquals("Alpha.nes", shortcuts.get(0).getShortLabel().toString());
        // Opening the shortcut's intent on a cold start must bring up the load-state dialog for
        // the game.
        coldStartShowsStatesOf(shortcuts.get(0).getIntent());

        GameListFragment.scheduleNotification(main, SavedStateInfo.fetchSavedStates(alpha.Id)[0]);
        // Sends the scheduled alarm's PendingIntent at once instead of waiting for its time, then
        // drains the looper so the notification is posted.
        shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm().operation.send();
        GameRunner.idle();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        // The notification's channel id is the app's name, and that channel must have been
        // created.
        assertEquals(app.getString(R.string.app_name), n.getChannelId());
        assertTrue(nm.getNotificationChannel(n.getChannelId()) != null);
        // The notification's content intent on a cold start must also bring up the load-state
        // dialog.
        coldStartShowsStatesOf(shadowOf(n.contentIntent).getSavedIntent());
    }

    @Test
    public void checksumSkipsHeaderAndTrainer() throws Exception {
        byte[] rom = Files.readAllBytes(writeRom(dir, "a.nes", 5).toPath());
        byte[] otherHeader = rom.clone();
        // Changes two header bytes; the checksum must not change.
        otherHeader[7] = 0x10;
        otherHeader[9] = 1;
        byte[] trainer = new byte[rom.length + 512];
        System.arraycopy(rom, 0, trainer, 0, 16);
        // Sets the trainer flag (bit value 4 of byte 6) and inserts 512 bytes after the 16-byte
        // header, so the ROM body starts at 528 instead of 16.
        trainer[6] |= 4;
        Arrays.fill(trainer, 16, 528, (byte) 0x5A);
        System.arraycopy(rom, 16, trainer, 528, rom.length - 16);
        for (byte[] image : new byte[][] {rom, otherHeader, trainer}) {
            File f = new File(dir, "b.nes");
            Files.write(f.toPath(), image);
            RomInfo info = new RomInfo();
            info.loadFromFile(app, f, -1);
            // All three images must hash to the SHA-1 of the plain ROM after its header, so the
            // header and trainer are left out of the checksum.
            assertEquals(TestSupport.sha1AfterHeader(rom), info.CheckSum);
        }
    }

    @Test // a zip is let go once its entries are listed (the scan adds it) and once they are counted (a long press)
    public void archiveIsClosedAfterListingAndCounting() throws Exception {
        dir.mkdirs();
        File zip = twoRomZip();
        add(zip);
        // Registering the zip lists its entries; the file must not stay open afterwards.
        assertFalse(heldOpen(zip));
        MainActivity main = start();
        // A long press counts the zip's entries to build its menu; the file must be released again
        // afterwards.
        menuLabels(main, "Multi.zip");
        assertFalse(heldOpen(zip));
    }

    @Test // a picked picture whose file can't be read (as from a cloud picker) leaves the cover as it was
    public void unreadablePickedImageKeepsTheCover() throws Exception {
        RomInfo alpha = add(writeRom(dir, "Alpha.nes", 1));
        byte[] cover = SuperGNES.database.fetchRomImage(alpha.Id);
        MainActivity main = start();
        longPress(main, 0, "Alpha.nes", R.string.set_image);
        Robolectric.setupContentProvider(PickedImages.class, "picked");
        // The path sent is for a file that is never written, so reading it fails.
        shadowOf(main).receiveResult(shadowOf(app).getNextStartedActivity(), android.app.Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://picked/" + Uri.encode(new File(app.getCacheDir(), "cloud.png").getPath()))));
        // The stored cover stays byte for byte the same and the activity keeps running.
        assertArrayEquals(cover, SuperGNES.database.fetchRomImage(alpha.Id));
        assertFalse(main.isFinishing());
    }

    @Test // a game stored by name alone (as the store adds one) keeps its states in the app's folder; clearing them deletes them there
    public void clearSavesOfAGameStoredByName() throws Exception {
        // A row whose path is the bare name "Quest", with checksum "00" and an empty image, so its
        // states live in the app's internal folder.
        String id = Integer.toString(SuperGNES.database.addRom("Quest", "", "Quest", "00", "", new byte[0]));
        new SavedStateInfo(id, 1).save(app);
        MainActivity main = start();
        // The state file is named after the game with the .s01 ending, inside the internal folder.
        File state = new File(Settings.getInternalDirectory(), "Quest.s01");
        Files.write(state.toPath(), new byte[64]);
        longPress(main, 0, "Quest", R.string.clear_save_states);
        clickPositive(dialogTitled(app.getString(R.string.clear_save_states_question)));
        // Clearing states must delete the file in the internal folder.
        assertFalse(state.exists());
    }

    @Test // a state copied to another slot stays with its game
    public void copiedStateStaysWithItsGame() throws Exception {
        // Bravo is added first so the two games have different ids and a state copied to the wrong
        // game would show.
        add(writeRom(dir, "Bravo.nes", 2));
        RomInfo alpha = add(state(writeRom(dir, "Alpha.nes", 1)));
        SavedStateInfo.fetchSavedStates(alpha.Id)[0].copySaveState(2);
        SavedStateInfo[] states = SavedStateInfo.fetchSavedStates(alpha.Id);
        assertEquals(2, states.length);
        // Alpha now has two states, its original one and the copy, which is second with slot 2.
        assertEquals(2, states[1].slot);
    }

    /** Whether the process still has the file open (Linux: /proc/self/fd), once archives no longer referenced are cleaned up. */
    private static boolean heldOpen(File f) throws Exception {
        // /proc/self/fd holds one symbolic link per open descriptor, each pointing at the file's
        // path, so the canonical path is compared with the link targets.
        String path = f.getCanonicalPath();
        // Up to 50 tries 100 ms apart, about five seconds, for cleanup after garbage collection to
        // close the file.
        for (int i = 0; i < 50; i++) {
            System.gc();
            boolean open = false;
            try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
                for (java.nio.file.Path fd : (Iterable<java.nio.file.Path>) fds::iterator)
                    try {
                        // A descriptor can close between listing and reading its link; that
                        // IOException is ignored and counts as not open.
                        open |= path.equals(Files.readSymbolicLink(fd).toString());
                    } catch (IOException closedMeanwhile) {
                    }
            }
            if (!open) return false;
            Thread.sleep(100);
        }
        return true;
    }

    /** The media store's answer for a picked picture: its file path. */
    public static class PickedImages extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            // The last path segment is the encoded file path the test put in the URI, so decoding
            // it gives back that path.
            c.addRow(new Object[] {Uri.decode(uri.getLastPathSegment())});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    private void coldStartShowsStatesOf(Intent intent) {
        // Dismissing every earlier dialog leaves the load-state dialog from this new start as the
        // only match.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        GameRunner.idle();
        dialogTitled(app.getString(R.string.load_state));
    }

    private RomInfo add(File f) throws IOException {
        GameProvider.getInstance(app).addRom(f);
        // Reads the row back by the path as given; the test files are already written with
        // absolute paths.
        return GameProvider.fetchByFilePath(f.getPath());
    }

    /** A save state file beside the ROM, as the game writes it; a scan registers it. */
    private File state(File rom) throws IOException {
        // The state's name is the ROM's name with .nes changed to .s01, in the ROM folder.
        Files.write(new File(dir, rom.getName().replace(".nes", ".s01")).toPath(), new byte[64]);
        return rom;
    }

    private File twoRomZip() throws IOException {
        File zip = new File(dir, "Multi.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < 2; i++) {
                out.putNextEntry(new ZipEntry(i == 0 ? "one.nes" : "two.nes"));
                // Each entry holds the bytes of a ROM with seed 20 or 21, written through a
                // scratch file in the cache folder that is overwritten on each pass.
                out.write(Files.readAllBytes(writeRom(app.getCacheDir(), "z.nes", 20 + i).toPath()));
            }
        }
        return zip;
    }

    private MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The lists are filled by posted work, so the looper is drained before the activity is
        // used.
        GameRunner.idle();
        return main;
    }

    private View page(MainActivity main, int index) {
        GameRunner.idle();
        // The looper is drained first so the fragments are attached; "android:switcher:<pager
        // id>:<position>" is the tag FragmentPagerAdapter gives the fragment at each page.
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + index).getView();
    }

    private void tab(MainActivity main, int index) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        // Switching tabs posts work, so the looper is drained before the page is read.
        GameRunner.idle();
    }

    private View tile(MainActivity main, int page, String name) {
        for (TextView label : TestSupport.views(page(main, page), TextView.class))
            if (label.getText().toString().equals(name)) return (View) label.getParent();
        throw new AssertionError("no tile " + name);
    }

    private Intent assertPlay(RomInfo rom, int index, int slot) {
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
        assertEquals(rom.Id, play.getStringExtra("RomId"));
        assertEquals(index, play.getIntExtra("index", -9));
        // Extras are read with -9 as default so a missing extra fails, rather than passing as -1.
        assertEquals(slot, play.getIntExtra("slot", -9));
        return play;
    }

    private List<String> menuLabels(MainActivity main, String name) {
        tile(main, 0, name).performLongClick();
        GameRunner.idle();
        List<String> labels = GameRunner.itemTitles();
        // The menu is dismissed so the next long press's dialog is the latest one shown.
        GameRunner.shown().dismiss();
        return labels;
    }

    private void longPress(MainActivity main, int page, String name, int label) {
        tile(main, page, name).performLongClick();
        GameRunner.idle();
        // The long-press menu is a list dialog; the row is tapped by its label text.
        GameRunner.clickItem(app.getString(label));
    }

    private void rename(String name) {
        AlertDialog d = (AlertDialog) dialogTitled(app.getString(R.string.rename));
        TestSupport.find(d.getWindow().getDecorView(), EditText.class).setText(name);
        // Confirming the dialog stores the name typed into its edit box.
        clickPositive(d);
    }
}
