/*
 * Checks how the app starts up: the launcher path through Splash to MainActivity, the first-run
 * chain of licence, scan prompt and what's-new dialogs, a ROM file opened from another app's view
 * intent ending in a running game, and the toolbar's settings and help entries. Robolectric
 * records started activities without launching them. The tests therefore pop each intent with
 * getNextStartedActivity and build the next activity from it by hand, walking the chain one step
 * at a time. Every test starts from ScanTest.freshApp and stops the games it launched afterwards.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static com.garrirex.retro8.ScanTest.clickPositive;
import static com.garrirex.retro8.ScanTest.dialogTitled;
import static com.garrirex.retro8.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start from the launcher and its dialog chain, opening a ROM file from another app, the options menu. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    /**
     * The fresh app set up before each test; the tests read its preferences and started intents.
     */
    Application app;

    @Before
    public void freshInstall() throws Exception {
        app = ScanTest.freshApp();
    }

    @After
    public void stopGames() throws InterruptedException {
        GameRunner.stopGames();
    }

    @Test
    public void launcherBringsUpGamesScreenUnderExitDialogs() {
        // A launcher intent on Splash must start MainActivity as the next activity.
        Robolectric.buildActivity(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();

        // Texts of the tab strip; the assertion message shows them all if a label is missing.
        List<String> screen = texts(main.findViewById(R.id.tabs));
        for (int tab : new int[] {R.string.nav_games, R.string.nav_saves, R.string.favorite})
            assertTrue(screen.toString(), screen.contains(app.getString(tab)));
        // Both of these dialogs must be shown over the games screen and must not be cancelable.
        for (int exit : new int[] {R.string.invalid_apk, R.string.out_of_date})
            assertFalse(shadowOf(dialogTitled(app.getString(exit))).isCancelable());
    }

    @Test
    public void startChainEulaScanPromptGamesAndWhatsNewOnce() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Accepting the licence sets the "eula" preference; declining the scan prompt leaves
        // "prompt" false.
        clickPositive(dialogTitled(app.getString(R.string.eula_title)));
        Dialog prompt = dialogTitled(app.getString(R.string.scan_for_games));
        ((AlertDialog) prompt).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(app.getSharedPreferences("Main", 0).getBoolean("eula", false));
        assertFalse(app.getSharedPreferences("Main", 0).getBoolean("prompt", false));

        // After a confirmed scan (ScanTest) the next start shows the games and, once per version, what is new.
        File rom = TestSupport.writeRom(app.getExternalFilesDir(null), "Echo.nes", 11);
        // Adds a ROM the way a scan does and sets "prompt" true, as after a confirmed scan, so the
        // next start goes to the games list.
        GameProvider.getInstance(app).addRom(rom);
        app.getSharedPreferences("Main", 0).edit().putBoolean("prompt", true).commit();
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list is filled by work posted to the main looper, so the looper is drained before
        // the pager's texts are read.
        ShadowLooper.idleMainLooper();
        assertTrue(texts(second.findViewById(R.id.pager)).contains("Echo.nes"));
        clickPositive(dialogTitled(app.getString(R.string.whats_new)));
        // Confirming the what's-new dialog stores VersionCode 33; with that stored, the third
        // start must not show the dialog again.
        assertEquals(33, app.getSharedPreferences("Main", 0).getInt("VersionCode", 0));

        Robolectric.buildActivity(MainActivity.class).setup();
        // getShownDialogs also returns dialogs from earlier starts that are no longer showing, so
        // only one that is still showing and holds the what's-new text fails the test.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && texts(d.getWindow().getDecorView()).contains(app.getString(R.string.whats_new)));
        dialogTitled(app.getString(R.string.out_of_date));
    }

    @Test
    public void romFileFromAnotherAppStartsInPlayGame() throws Exception {
        // Sets the software renderer, the controls and the open database, and pre-answers the
        // first-run dialogs so the chain runs straight through to the game.
        GameRunner.app();
        app.getSharedPreferences("Main", 0).edit().putBoolean("eula", true).putBoolean("prompt", true).commit();
        File rom = TestSupport.writeRom(new File(app.getExternalFilesDir(null), "inbox"), "Foxtrot.nes", 12);
        // The same ROM bytes as a plain file, inside a zip and inside a 7z; the library must
        // record each with the plain file's checksum.
        File[] files = {rom, ScanTest.zip(new File(rom.getParentFile(), "Golf.zip"), "golf.nes", rom),
                ScanTest.sevenZip(new File(rom.getParentFile(), "Hotel 1.7z"), "hotel.nes", rom)};
        RomInfo plain = new RomInfo();
        plain.loadFromFile(app, rom, -1);
        // For each file the chain goes from the view intent to Splash, then MainActivity, then
        // PlayGame, each activity built from the intent the one before it started.
        for (File f : files) {
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
            Robolectric.buildActivity(IntentFilterActivity.class, view).setup();
            Intent splash = shadowOf(app).getNextStartedActivity();
            Robolectric.buildActivity(Splash.class, splash).setup();
            Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
            Intent play = shadowOf(app).getNextStartedActivity();
            assertEquals(PlayGame.class.getName(), play.getComponent().getClassName());
            // The file's URI reaches PlayGame unchanged as the intent data.
            assertEquals(Uri.fromFile(f), play.getData());

            // Retargets the intent to the subclass that keeps the database open; the theme is set
            // before setup, as GameRunner.launch does.
            play.setClass(app, InstalledFilePlayGame.class);
            ActivityController<InstalledFilePlayGame> c = Robolectric.buildActivity(InstalledFilePlayGame.class, play);
            c.get().setTheme(R.style.AppTheme_NoActionBar);
            PlayGame game = c.setup().get();
            assertFalse(f.getName(), game.isFinishing());
            // The row is found by canonical path, and its checksum equals the plain ROM's, so an
            // archive is hashed on the ROM inside it and not on the archive bytes.
            RomInfo added = GameProvider.fetchByFilePath(f.getCanonicalPath());
            assertEquals(f.getName(), plain.CheckSum, added.CheckSum);
        }
    }

    /**
     * InstalledPlayGame that also reopens the database after the second loadDatabase of PlayGame's file path,
     * where the signature check runs and fails again.
     */
    public static class InstalledFilePlayGame extends GameRunner.InstalledPlayGame {
        @Override
        public Intent getIntent() {
            // The copy constructor wraps the real intent in an anonymous subclass, so the database
            // is reopened whenever PlayGame reads the data string after it was dropped; the null
            // check keeps an open database from being replaced.
            return new Intent(super.getIntent()) {
                @Override
                public String getDataString() {
                    if (SuperGNES.database == null) SuperGNES.database = new SuperGDatabase(InstalledFilePlayGame.this).open();
                    return super.getDataString();
                }
            };
        }
    }

    @Test
    public void optionsMenuOpensSettingsAndHelp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The toolbar menu is built by posted work, so the menu is invalidated and the looper
        // drained before its items are used.
        main.invalidateOptionsMenu();
        ShadowLooper.idleMainLooper();
        Toolbar bar = main.findViewById(R.id.toolbar);
        bar.getMenu().performIdentifierAction(SuperGNES.MENU_ITEM_SETTINGS, 0);
        // The settings entry must start SettingsActivity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The help dialog must list these three rows in this order; each loop pass reopens it,
        // checks row i, taps it and records the started intent.
        String[] expected = {app.getString(R.string.contact_support), app.getString(R.string.supergnes_on_market), app.getString(R.string.legal)};
        Intent[] started = new Intent[3];
        for (int i = 0; i < 3; i++) {
            bar.getMenu().performIdentifierAction(SuperGNES.MENU_ITEM_ABOUT, 0);
            ShadowLooper.idleMainLooper();
            ListView list = ((AlertDialog) dialogTitled(app.getString(R.string.help_menu))).getListView();
            assertEquals(expected[i], list.getAdapter().getItem(i).toString());
            list.performItemClick(list.getChildAt(i), i, i);
            ShadowLooper.idleMainLooper();
            started[i] = shadowOf(app).getNextStartedActivity();
        }
        // The support row starts a chooser whose wrapped send intent has the support address as
        // the first recipient.
        Intent mail = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The second row opens the app's page in the store.
        assertEquals("market://details?id=com.garrirex.retro8", started[1].getData().toString());
        // The legal row opens a dialog titled with the legal text.
        dialogTitled(app.getString(R.string.legal));
    }
}
