package com.garrirex.retro8;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import java.io.File;
import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The play screen's jobs, driven as a user drives them (J12-J14, J16-J18). */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {
    final PlayFixture f = new PlayFixture();

    @Before public void setUp() throws Exception { f.setUp(); }
    @After public void tearDown() { f.end(); }

    @Test // J12: the ROM reaches the core, the thread draws frames, touches and mapped keys reach the pad
    public void playDrawsTouchAndKeyInput() throws Exception {
        f.profile().putInt("abutton", KeyEvent.KEYCODE_X).commit();
        f.start(-1);
        int x0 = f.playerX();
        assertEquals(64, x0);
        MotionEvent down = f.touch(MotionEvent.ACTION_DOWN, f.connector(dpad.class), 0.9f, 0.5f);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        Thread.sleep(300);
        assertTrue("right and A lit", f.padLit(0, 7) && f.padLit(0, 0) && !f.padLit(0, 6));
        f.game.dispatchTouchEvent(MotionEvent.obtain(down.getDownTime(), down.getEventTime(), MotionEvent.ACTION_UP, down.getX(), down.getY(), 0));
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        Thread.sleep(100);
        assertFalse(f.padLit(0, 7) || f.padLit(0, 0));
        assertTrue("the player moved right", f.playerX() > x0);
    }

    @Test // J13: BACK opens the menu paused, hidden items go by id, cancel resumes
    public void menuOpensPausedAndCancelResumes() throws Exception {
        f.start(-1);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(menu.isShowing());
        java.util.List<String> titles = new java.util.ArrayList<>();
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            MenuItem item = (MenuItem) list.getAdapter().getItem(i);
            if (item.isVisible()) titles.add(item.getTitle().toString());
        }
        assertFalse(titles.contains(f.s(R.string.multiplayer_sync)));
        assertTrue(titles.contains(f.s(R.string.close)) && titles.contains(f.s(R.string.turbo)) && titles.contains(f.s(R.string.cheats)));
        int frame = f.frame();
        Thread.sleep(150);
        assertEquals("paused under the menu", frame, f.frame());
        menu.cancel();
        ShadowLooper.idleMainLooper();
        Thread.sleep(150);
        assertNotEquals(frame, f.frame());
    }

    @Test // J14: save from the menu (first slot, then the grid's empty slot), load from the grid, hot key, autosave and resume
    public void statesSaveLoadHotKeyAutosave() throws Exception {
        f.profile().putInt("l3", KeyEvent.KEYCODE_F3).commit();
        f.start(-1);
        f.menu(R.string.save_state);
        assertTrue(f.state(1).exists());
        assertEquals(1, SavedStateInfo.fetchSavedStatesNoAuto(f.romId).length);
        f.hold(f.connector(dpad.class), 0.9f, 0.5f, 200);
        int moved = f.playerX();
        assertTrue(moved > 64);
        f.menu(R.string.save_state);
        StatesView grid = f.grid();
        assertEquals(2, grid.getAdapter().getCount());
        f.clickTile(grid, 1); // the empty slot 2
        assertTrue(f.state(2).exists());
        f.menu(R.string.load_state);
        f.clickTile(f.grid(), 0); // slot 1
        Thread.sleep(100);
        assertEquals(64, f.playerX());
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
        Thread.sleep(150);
        assertTrue(f.state(3).exists());
        f.hold(f.connector(dpad.class), 0.9f, 0.5f, 150);
        int left = f.playerX();
        f.end();
        assertTrue("autosave", f.state(0).exists());
        assertEquals(0, SavedStateInfo.fetchSavedStates(f.romId)[0].slot);
        f.start(0);
        assertEquals("resumed", left, f.playerX());
    }

    @Test // J14: a tile's long-press actions: delete, rename, submit by mail
    public void stateTilesDeleteRenameSubmit() throws Exception {
        f.start(-1);
        f.menu(R.string.save_state);
        f.menu(R.string.save_state);
        f.clickTile(f.grid(), 1);
        f.menu(R.string.load_state);
        StatesView grid = f.grid();
        assertEquals(2, grid.getAdapter().getCount());
        f.longPress(grid, 1, R.string.delete);
        assertFalse(f.state(2).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, SavedStateInfo.fetchSavedStates(f.romId).length);
        f.longPress(grid, 0, R.string.rename);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        f.find(rename.getWindow().getDecorView(), android.widget.EditText.class).setText("Boss room");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Boss room", SavedStateInfo.fetchSavedStates(f.romId)[0].stateName);
        assertEquals("Boss room", ((StateRowView) grid.getAdapter().getView(0, null, grid)).text.getText().toString());
        f.longPress(grid, 0, R.string.submit_to_support);
        Intent chooser = shadowOf(f.game).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + f.state(1).getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test // J16: reset after confirming, fast forward while held and from the menu
    public void resetAndFastForward() throws Exception {
        f.start(-1);
        f.hold(f.connector(dpad.class), 0.9f, 0.5f, 200);
        assertTrue(f.playerX() > 64);
        f.menu(R.string.reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Thread.sleep(100);
        assertEquals(64, f.playerX());
        assertTrue(f.framesIn(300) < 40);
        MotionEvent down = f.touch(MotionEvent.ACTION_DOWN, f.connector(fastforward.class), 0.5f, 0.5f);
        assertTrue("held", f.framesIn(300) > 100);
        f.game.dispatchTouchEvent(MotionEvent.obtain(down.getDownTime(), down.getEventTime(), MotionEvent.ACTION_UP, down.getX(), down.getY(), 0));
        assertTrue(f.framesIn(300) < 40);
        f.menu(R.string.turbo);
        assertTrue("toggled", f.framesIn(300) > 100);
        assertTrue(f.menuTitles().contains(f.s(R.string.normal_speed)));
    }

    @Test // J17: screenshot saved as a numbered PNG beside the ROM, as cover art, shared
    public void screenshotSaveCoverShare() throws Exception {
        f.start(-1);
        f.menu(R.string.screen_shot);
        f.clickItem(R.string.save);
        File png = new File(f.rom.getParent(), "game_001.png");
        assertEquals(512, BitmapFactory.decodeFile(png.getPath()).getWidth());
        f.menu(R.string.screen_shot);
        f.clickItem(R.string.cover_art);
        assertTrue(new File(f.rom.getParent(), "game_002.png").exists());
        assertTrue(GameProvider.fetchById(f.romId).hasImage);
        assertEquals(SuperGNES.ACTIVITY_REFRESH, shadowOf(f.game).getResultCode());
        f.menu(R.string.screen_shot);
        f.clickItem(R.string.Share_Screenshot);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(f.game).getNextStartedActivity().getAction());
    }
}

/** Starts PlayGame as the library does, over a market install's database, and reads the core's picture. */
class PlayFixture {
    /** PlayGame as installed from the market: its loadDatabase leaves the open database in place. */
    public static class InstalledPlayGame extends PlayGame {
        static SuperGDatabase db;
        @Override public Intent getIntent() {
            if (SuperGNES.database == null) SuperGNES.database = db;
            return super.getIntent();
        }
    }

    Application app;
    File rom;
    String romId;
    ActivityController<InstalledPlayGame> controller;
    PlayGame game;

    void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.installSignature(app);
        Settings.getInstance(app);
        InstalledPlayGame.db = SuperGNES.database = new SuperGDatabase(app).open();
        rom = TestSupport.writeRom(new File(app.getExternalFilesDir(null), "roms"), "game.nes", 3);
        romId = Integer.toString(SuperGNES.database.addRom(rom.getPath(), "Game", "game", "abc123", "", null));
        profile().putInt("Renderer", 1).commit();
    }

    android.content.SharedPreferences.Editor profile() {
        return app.getSharedPreferences("Main", 0).edit();
    }

    String s(int id) { return app.getString(id); }

    void start(int slot) {
        Intent i = new Intent(app, InstalledPlayGame.class).putExtra("RomId", romId).putExtra("slot", slot).putExtra("index", 0);
        controller = Robolectric.buildActivity(InstalledPlayGame.class, i).setup();
        game = controller.get();
        ShadowLooper.idleMainLooper();
        if (game.surface instanceof SoftSurfaceView)
            ((ShadowSurfaceView) shadowOf(game.surface)).getFakeSurfaceHolder().emitSurfaceChanged(1, 256, 224);
    }

    void end() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    File state(int slot) { return new File(rom.getParent(), String.format("game.s%02d", slot)); }

    static int[] pixel(int x, int y) {
        ByteBuffer b = NativeInterface.GetScreenBuffer();
        int o = y * 1024 + x * 4;
        return new int[] {b.get(o) & 0xFF, b.get(o + 1) & 0xFF, b.get(o + 2) & 0xFF};
    }

    /** The stand-in core shows each latched pad bit as a lamp along the bottom. */
    boolean padLit(int port, int bit) { return pixel(14 + port * 128 + bit * 14, 216)[0] == 0xFF; }

    /** The low byte of the frame counter, shown as a grey level at the top. */
    int frame() { return pixel(32, 0)[0]; }

    int framesIn(long ms) throws InterruptedException {
        int sum = 0, prev = frame();
        long end = SystemClock.uptimeMillis() + ms;
        for (long t0 = System.nanoTime(); System.nanoTime() - t0 < ms * 1000000L; Thread.sleep(1)) {
            int v = frame();
            sum += (v - prev) & 0xFF;
            prev = v;
        }
        return sum;
    }

    /** Player 1's sprite: a white square 16 wide whose top edge is on row 96. */
    int playerX() {
        for (int x = 0, run = 0; x < 256; x++) {
            int[] p = pixel(x, 96);
            run = p[0] == 255 && p[1] == 255 && p[2] == 255 ? run + 1 : 0;
            if (run == 16) return x - 7;
        }
        return -1;
    }

    View connector(Class<? extends View> type) {
        return find(game.findViewById(android.R.id.content), type);
    }

    @SuppressWarnings("unchecked")
    <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    MotionEvent touch(int action, View v, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getLeft() + v.getWidth() * fx, v.getTop() + v.getHeight() * fy, 0);
        game.dispatchTouchEvent(e);
        return e;
    }

    void hold(View v, float fx, float fy, long ms) throws InterruptedException {
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, v, fx, fy);
        Thread.sleep(ms);
        game.dispatchTouchEvent(MotionEvent.obtain(down.getDownTime(), down.getEventTime(), MotionEvent.ACTION_UP, down.getX(), down.getY(), 0));
        Thread.sleep(50);
    }

    java.util.List<String> menuTitles() {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString());
        return titles;
    }

    /** Opens the in-game menu with BACK and clicks the item. */
    void menu(int title) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        clickItem(title);
    }

    void clickItem(int title) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String t = item instanceof MenuItem ? ((MenuItem) item).getTitle().toString() : item.toString();
            if (t.equals(s(title))) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        fail("no item " + s(title));
    }

    StatesView grid() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return find(d.getWindow().getDecorView(), StatesView.class);
    }

    void clickTile(StatesView grid, int pos) {
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        ShadowLooper.idleMainLooper();
    }

    void longPress(StatesView grid, int pos, int action) {
        grid.onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid), pos, pos);
        clickItem(action);
    }
}
