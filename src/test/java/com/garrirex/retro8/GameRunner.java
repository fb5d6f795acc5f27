package com.garrirex.retro8;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.widget.ListView;
import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Starts PlayGame on a ROM of the library the way the games list does, and drives its menu. */
final class GameRunner {
    private GameRunner() {}

    /** PlayGame with the database a market-signed install keeps open (loadDatabase drops it otherwise). */
    public static class SignedPlayGame extends PlayGame {
        @Override
        public Intent getIntent() {
            if (SuperGNES.database == null)
                SuperGNES.database = new SuperGDatabase(this).open();
            return super.getIntent();
        }
    }

    static Application app() {
        RuntimeEnvironment.setQualifiers("+land"); // a game is played in landscape
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE);
        TestSupport.installSignature(app);
        SuperGNES.database = new SuperGDatabase(app).open();
        String screen = "{\"layoutItems\":[],\"screenPosition\":{\"x\":0,\"y\":0},\"screenSizeType\":2,\"controllerUri\":\"none\"}";
        app.getSharedPreferences("Main", 0).edit().putInt("Renderer", 1) // software renderer: no GL here
                .putString("Controls", "{\"Default\":{\"portraitLayout\":" + screen + ",\"landscapeLayout\":" + screen + "}}").apply();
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

    static ActivityController<SignedPlayGame> launch(Application app, RomInfo rom, Intent extra) {
        Intent i = new Intent(app, SignedPlayGame.class).putExtra("RomId", rom.Id).putExtra("slot", -1);
        if (extra != null) i.putExtras(extra);
        ActivityController<SignedPlayGame> c = Robolectric.buildActivity(SignedPlayGame.class, i);
        c.get().setTheme(R.style.AppTheme_NoActionBar);
        return c.setup();
    }

    /** The view system reports the surface size; that starts the emulation thread. */
    static void surfaceReady(PlayGame game) {
        shadowOf((SurfaceView) game.surface).getFakeSurfaceHolder().emitSurfaceChanged(1, 256, 224);
    }

    /** Opens the in-game menu and taps the entry with the given id. */
    static void menu(PlayGame game, int id) {
        game.showContextMenu();
        ListView list = ((android.support.v7.app.AlertDialog) game.dialog).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, id);
                idle();
                return;
            }
        throw new AssertionError("no menu item " + id);
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (work of other threads is posted to it). */
    static void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    static Dialog shown() {
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }
}
