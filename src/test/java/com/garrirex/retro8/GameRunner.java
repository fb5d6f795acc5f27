package com.garrirex.retro8;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.ListView;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** Starts PlayGame on a ROM of the library the way the games list does, and drives its menu. */
final class GameRunner {
    private GameRunner() {}

    /**
     * PlayGame with SuperGNES.database opened by the test, as an installed app keeps it open. The signature
     * check in loadDatabase still runs and fails here, and then drops the database.
     */
    public static class InstalledPlayGame extends PlayGame {
        @Override
        public Intent getIntent() {
            if (SuperGNES.database == null)
                SuperGNES.database = new SuperGDatabase(this).open();
            return super.getIntent();
        }
    }

    static Application app() {
        Application app = installed();
        String screen = "{\"layoutItems\":[],\"screenPosition\":{\"x\":0,\"y\":0},\"screenSizeType\":2,\"controllerUri\":\"none\"}";
        app.getSharedPreferences("Main", 0).edit().putInt("Renderer", 1) // software renderer: no GL here
                .putString("Controls", "{\"Default\":{\"portraitLayout\":" + screen + ",\"landscapeLayout\":" + screen + "}}").apply();
        return app;
    }

    /** The app as installed, with its permissions granted and its database open, in landscape as a game is played. */
    static Application installed() {
        TestSupport.forgetLastRun();
        RuntimeEnvironment.setQualifiers("+land");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        TestSupport.installSignature(app);
        SuperGNES.database = new SuperGDatabase(app).open();
        return app;
    }

    /** Adds a ROM to the library as a scan would and returns its row id. */
    static RomInfo addRom(Application app, int seed) throws Exception {
        File f = TestSupport.writeRom(new File(app.getFilesDir(), "roms"), "game" + seed + ".nes", seed);
        RomInfo rom = new RomInfo();
        rom.loadFromFile(app, f, -1);
        rom.Id = Integer.toString(SuperGNES.database.addRom(f.getCanonicalPath(), "Game " + seed, rom.RomName, rom.CheckSum, "", null));
        return rom;
    }

    static ActivityController<InstalledPlayGame> launch(Application app, RomInfo rom, Intent extra) {
        Intent i = new Intent(app, InstalledPlayGame.class).putExtra("RomId", rom.Id).putExtra("slot", -1);
        if (extra != null) i.putExtras(extra);
        ActivityController<InstalledPlayGame> c = Robolectric.buildActivity(InstalledPlayGame.class, i);
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        games.add(c.get());
        return c.setup();
    }

    private static final List<PlayGame> games = new ArrayList<>();

    /** Ends the emulation threads of the games a test started, so none runs on into the next test. */
    static void stopGames() throws InterruptedException {
        for (PlayGame g : games) {
            g.running = false;
            if (g.thread != null) g.thread.join(10000);
        }
        games.clear();
    }

    /** The view system reports the surface size; that starts the emulation thread. */
    static void surfaceReady(PlayGame game) {
        shadowOf((SurfaceView) game.surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 256, 224);
    }

    /** Opens the in-game menu as BACK does and taps the entry with the given id. */
    static void menu(PlayGame game, int id) {
        game.showContextMenu();
        clickMenuItem(id);
    }

    /** Taps the entry with the given id in the menu dialog on top (the in-game menu, the layout editor's menu). */
    static void clickMenuItem(int id) {
        ListView list = GameRunner.<AlertDialog>shown().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + id);
    }

    /** The titles of the rows of the list dialog on top: a menu's entries or a choice list's labels. */
    static List<String> itemTitles() {
        ListView list = GameRunner.<AlertDialog>shown().getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            titles.add(item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : item.toString());
        }
        return titles;
    }

    /** Taps the row with this title in the list dialog on top (the in-game menu and its choices, a tile's actions). */
    static void clickItem(String title) {
        int row = itemTitles().indexOf(title);
        if (row < 0) throw new AssertionError("no item " + title);
        GameRunner.<AlertDialog>shown().getListView().performItemClick(null, row, row);
        idle();
    }

    /** The buttons of a player's pad as the game holds them for the core. */
    static int pad(PlayGame game, int port) {
        return ReflectionHelpers.<int[]>getField(game, "controllers")[port];
    }

    /** Runs the tasks due on the main looper. PlayGame's layout asks for a new layout on every pass, so this is bounded. */
    static void idle() {
        org.robolectric.shadows.ShadowPausedLooper main = (org.robolectric.shadows.ShadowPausedLooper) shadowOf(android.os.Looper.getMainLooper());
        for (int i = 0; i < 500 && !main.isIdle(); i++) main.runOneTask();
    }

    /** Runs the main looper until the condition holds (work of other threads is posted to it). */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(20));
            idle();
        }
    }

    /** The dialog shown last. */
    @SuppressWarnings("unchecked")
    static <T extends Dialog> T shown() {
        return (T) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
