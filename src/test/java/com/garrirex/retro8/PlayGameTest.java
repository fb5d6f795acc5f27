/*
 * Robolectric tests that drive the play activity as a user would, with key events, touches on the
 * on-screen connectors, menu items and dialogs, and check the results in the core's screen buffer,
 * in state files beside the ROM and in the library rows. PlayFixture holds the per-test state.
 * setUp installs the app and a ROM and selects renderer 1; start launches the game and, on the
 * software surface, waits for a new frame; end tears the activity down and stops the games. A test
 * must call start before using game or any pixel reader, and tearDown calls end again.
 * MediaStoreProvider backs image inserts with cache files, so a shared screenshot can be read
 * back.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The play screen's jobs, driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class PlayGameTest {
    /**
     * JUnit builds a new test instance for each test method, so each test gets its own fixture and
     * launched game.
     */
    final PlayFixture f = new PlayFixture();

    @Before public void setUp() throws Exception { f.setUp(); }
    @After public void tearDown() throws Exception { f.end(); }

    @Test // the ROM reaches the core, the thread draws frames, touches and mapped keys reach the pad
    public void playDrawsTouchAndKeyInput() throws Exception {
        // Written before start, so the X key mapping is already in the profile when the game
        // launches.
        f.profile().putInt("abutton", KeyEvent.KEYCODE_X).commit();
        // Slot -1 starts without loading a state; below, 0 resumes the autosave and a never-saved
        // slot such as 5 fails to load.
        f.start(-1);
        assertEquals(64, f.playerX());
        // 0.9 of the width and 0.5 of the height is the middle of the right third of the d-pad,
        // which gives right (bit 7); bit 0 is A.
        MotionEvent down = f.touch(MotionEvent.ACTION_DOWN, f.connector(dpad.class), 0.9f, 0.5f);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
        // The lamps appear only in a later frame from the game thread, so the test polls rather
        // than asserting at once.
        GameRunner.waitFor(() -> f.padLit(0, 7) && f.padLit(0, 0), 5000);
        assertFalse("not left", f.padLit(0, 6));
        f.release(down);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_X));
        GameRunner.waitFor(() -> !f.padLit(0, 7) && !f.padLit(0, 0), 5000);
        // Checked only after release, against the start position of 64.
        assertTrue("the player moved right", f.playerX() > 64);
    }

    @Test // BACK opens the menu paused, hidden items go by id, cancel resumes
    public void menuOpensPausedAndCancelResumes() throws Exception {
        f.start(-1);
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog menu = GameRunner.shown();
        assertTrue(menu.isShowing());
        java.util.List<String> titles = GameRunner.itemTitles();
        // The multiplayer sync item must be absent while close, turbo and cheats are listed.
        assertFalse(titles.contains(f.s(R.string.multiplayer_sync)));
        assertTrue(titles.contains(f.s(R.string.close)) && titles.contains(f.s(R.string.turbo)) && titles.contains(f.s(R.string.cheats)));
        // A frame already under way may still finish after the pause, so the test waits for a
        // still window instead of asserting at once.
        GameRunner.waitFor(() -> f.framesIn(250) == 0, 10000); // paused: once the frame under way ends, the picture stays still
        int frame = f.frame();
        menu.cancel();
        // Runs the posted cancel handling on the main looper before the frame counter is watched.
        GameRunner.idle();
        GameRunner.waitFor(() -> f.frame() != frame, 5000);
    }

    @Test // save from the menu (first slot, then the grid's empty slot), load from the grid, hot key, autosave and resume
    public void statesSaveLoadHotKeyAutosave() throws Exception {
        f.profile().putInt("l3", KeyEvent.KEYCODE_F3).commit();
        f.start(-1);
        // With no state saved yet, the menu item writes slot 1 directly, with no grid.
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SAVE_STATE);
        assertTrue(f.state(1).exists());
        // fetchSavedStatesNoAuto leaves out the autosave, so only slot 1 is counted.
        assertEquals(1, SavedStateInfo.fetchSavedStatesNoAuto(f.romId).length);
        f.walkRight(8);
        // Once a state exists, saving shows the grid instead: slot 1's tile plus one empty tile,
        // which makes 2.
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SAVE_STATE);
        StatesView grid = f.grid();
        assertEquals(2, grid.getAdapter().getCount());
        f.clickTile(grid, 1); // the empty slot 2
        assertTrue(f.state(2).exists());
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_LOAD_STATE);
        f.clickTile(f.grid(), 0); // slot 1
        // Slot 1 was saved before the walk, so loading it puts the player back at 64.
        GameRunner.waitFor(() -> f.playerX() == 64, 5000);
        // F3 is the l3 hot key from the profile, so it saves slot 3 without any dialog.
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F3));
        GameRunner.waitFor(() -> f.state(3).exists(), 5000);
        int left = f.walkRight(8);
        // Ending the activity writes the autosave into slot 0, which fetchSavedStates lists first.
        f.end();
        assertTrue("autosave", f.state(0).exists());
        assertEquals(0, SavedStateInfo.fetchSavedStates(f.romId)[0].slot);
        f.start(0);
        // Loading slot 0 must restore the position walkRight reported just before end.
        assertEquals("resumed", left, f.playerX());
    }

    @Test // a launch whose slot fails to load shows the error, finishes and leaves the autosave as it was
    public void failedStateLaunchKeepsAutosave() throws Exception {
        f.start(-1);
        f.walkRight(8);
        f.end();
        // The autosave bytes are kept so the failed launch can be compared against them.
        byte[] autosave = java.nio.file.Files.readAllBytes(f.state(0).toPath());
        // Slot 5 was never saved, so its load fails and an error dialog is shown.
        f.start(5);
        GameRunner.<AlertDialog>shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        assertTrue(f.game.isFinishing());
        f.end();
        // Equal bytes mean that finishing after the failed load wrote no new autosave.
        assertArrayEquals(autosave, java.nio.file.Files.readAllBytes(f.state(0).toPath()));
    }

    @Test // a tile's long-press actions: delete, rename, submit by mail
    public void stateTilesDeleteRenameSubmit() throws Exception {
        f.start(-1);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SAVE_STATE);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SAVE_STATE);
        // The first save wrote slot 1 directly; the second opened the grid, where tile 1 is the
        // empty slot 2.
        f.clickTile(f.grid(), 1);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_LOAD_STATE);
        StatesView grid = f.grid();
        assertEquals(2, grid.getAdapter().getCount());
        // Delete must remove the file, its row and the tile together.
        f.longPress(grid, 1, R.string.delete);
        assertFalse(f.state(2).exists());
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals(1, SavedStateInfo.fetchSavedStates(f.romId).length);
        f.longPress(grid, 0, R.string.rename);
        AlertDialog rename = GameRunner.shown();
        TestSupport.find(rename.getWindow().getDecorView(), android.widget.EditText.class).setText("Boss room");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        assertEquals("Boss room", SavedStateInfo.fetchSavedStates(f.romId)[0].stateName);
        // Re-rendering tile 0 shows the adapter now reads the renamed row.
        assertEquals("Boss room", ((StateRowView) grid.getAdapter().getView(0, null, grid)).text.getText().toString());
        f.longPress(grid, 0, R.string.submit_to_support);
        Intent chooser = shadowOf(f.game).getNextStartedActivity();
        // The chooser wraps the mail intent, whose stream is the file URI of slot 1's state file.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("file://" + f.state(1).getPath(), mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test // the save-state error message keeps the game paused until its OK resumes it
    public void saveStateErrorResumesOnOk() throws Exception {
        f.start(-1);
        f.game.pause_network(true);
        // Posts the message a failed save would post to the game's handler; idle then delivers it.
        f.game.handler.obtainMessage(PlayGame.SaveStateException, new Exception("bad state")).sendToTarget();
        GameRunner.idle();
        AlertDialog error = GameRunner.shown();
        GameRunner.waitFor(() -> f.framesIn(250) == 0, 10000);
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        int frame = f.frame();
        GameRunner.waitFor(() -> f.frame() != frame, 5000);
    }

    @Test // a surface error ends the game however its message is dismissed
    public void surfaceErrorDismissedEndsTheGame() throws Exception {
        f.start(-1);
        // Raised directly on the surface; the dialog is then cancelled, not confirmed, and the
        // game must still finish.
        f.game.surface.onSurfaceException(new RuntimeException("no surface"));
        GameRunner.idle();
        ((AlertDialog) GameRunner.shown()).cancel();
        GameRunner.idle();
        assertTrue(f.game.isFinishing());
    }

    @Test // reset after confirming; fast forward while held and from the menu runs at least 3x the normal frame count
    public void resetAndFastForward() throws Exception {
        f.start(-1);
        f.walkRight(8);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_RESET);
        GameRunner.<AlertDialog>shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        // After reset is confirmed the player is back at the start position.
        GameRunner.waitFor(() -> f.playerX() == 64, 5000);
        // A baseline frame count for 300 ms at normal speed; the speed checks below are relative
        // to it.
        int normal = f.framesIn(300);
        assertTrue("runs", normal > 0);
        MotionEvent down = f.touch(MotionEvent.ACTION_DOWN, f.connector(fastforward.class), 0.5f, 0.5f);
        int[] held = new int[1];
        // A lambda can only capture effectively final locals, so the array carries the last sample
        // out for the check after release.
        GameRunner.waitFor(() -> (held[0] = f.framesIn(300)) >= 3 * normal, 10000);
        f.release(down);
        // At most half the held rate; with held at 3x normal or more, this allows for timing
        // noise.
        GameRunner.waitFor(() -> 2 * f.framesIn(300) <= held[0], 10000); // normal speed again
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_TURBO);
        GameRunner.waitFor(() -> f.framesIn(300) >= 3 * normal, 10000); // toggled on
        f.game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        // With turbo toggled on, the menu offers normal speed instead.
        assertTrue(GameRunner.itemTitles().contains(f.s(R.string.normal_speed)));
    }

    /** The device's media store as far as insertImage uses it: each insert is a new row whose file can then be written. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Row ids are 1-based, so row id n uses files.get(n - 1).
         */
        final java.util.List<File> files = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            File file = new File(getContext().getCacheDir(), "media" + files.size() + ".jpg");
            files.add(file);
            // The first insert creates media0.jpg and returns row id 1, because the id is the list
            // size after the add.
            Uri row = ContentUris.withAppendedId(uri, files.size());
            // Robolectric's content resolver opens this file whenever an output stream is
            // requested for the row, so the image bytes land on disk.
            shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(row, () -> {
                try { return new java.io.FileOutputStream(file); } catch (FileNotFoundException e) { throw new IllegalStateException(e); }
            });
            return row;
        }
        /**
         * Only insert and its row's stream carry data; update, delete, query and getType return
         * fixed answers.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 1; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) { return null; }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    @Test // screenshot saved as a numbered PNG beside the ROM, as cover art, shared through the media store
    public void screenshotSaveCoverShare() throws Exception {
        // "media" is the media store's authority, so media store URIs resolve to this provider.
        MediaStoreProvider media = Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        f.start(-1);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SCREENSHOT);
        GameRunner.clickItem(f.s(R.string.save));
        // Screenshots are numbered PNGs named after the ROM, in the ROM's folder; the second one
        // below is game3_002.png.
        File png = new File(f.rom.getParent(), "game3_001.png");
        byte[] bytes = java.nio.file.Files.readAllBytes(png.toPath());
        assertEquals(512, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SCREENSHOT);
        GameRunner.clickItem(f.s(R.string.cover_art));
        assertTrue(new File(f.rom.getParent(), "game3_002.png").exists());
        // The latest toast text serves as the failure message, to show why no cover was stored.
        assertTrue(ShadowToast.getTextOfLatestToast(), GameProvider.fetchById(f.romId).hasImage);
        // This result code is what the calling activity receives when the game ends.
        assertEquals(SuperGNES.ACTIVITY_REFRESH, shadowOf(f.game).getResultCode());
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SCREENSHOT);
        GameRunner.clickItem(f.s(R.string.Share_Screenshot));
        Intent chooser = shadowOf(f.game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("media", shared.getAuthority());
        // The row id from the shared URI, minus 1, picks the file the provider created.
        bytes = java.nio.file.Files.readAllBytes(media.files.get((int) ContentUris.parseId(shared) - 1).toPath());
        assertEquals(512, BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth());
    }

    @Test // "Save to gallery" resumes the game
    public void screenshotSaveResumes() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        f.start(-1);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SCREENSHOT);
        // The screenshot dialog pauses the game; the save must then resume it.
        GameRunner.waitFor(() -> f.framesIn(250) == 0, 10000); // paused under the dialog
        int frame = f.frame();
        GameRunner.clickItem(f.s(R.string.save));
        GameRunner.waitFor(() -> f.frame() != frame, 5000);
    }

    @Test // "Set as cover art" stores the cover under the game's library title
    public void coverArtKeepsLibraryTitle() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        f.start(-1);
        GameRunner.menu(f.game, PlayGame.MENU_ITEM_SCREENSHOT);
        GameRunner.clickItem(f.s(R.string.cover_art));
        RomInfo row = GameProvider.fetchById(f.romId);
        assertTrue(row.hasImage);
        // The title must stay as the library row had it, and not be taken from the screenshot.
        assertEquals("Game 3", row.Title);
    }

    @Test // the shader list holds the built-in, bundled and user shaders; a renderer change rebuilds the preview surface
    public void videoOptionsShadersAndRenderer() throws Exception {
        // The shaders directory below is derived from Settings, so its instance is created first.
        Settings.getInstance(org.robolectric.RuntimeEnvironment.getApplication());
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), Settings.getInternalDirectory().getName() + "/shaders");
        dir.mkdirs();
        java.nio.file.Files.write(new File(dir, "mine.json").toPath(),
                "{\"name\":\"Mine\",\"notes\":\"\",\"vertexCode\":\"v\",\"fragmentCode\":\"f\"}".getBytes());
        org.robolectric.android.controller.ActivityController<VideoOptions> vc =
                Robolectric.buildActivity(VideoOptions.class, new Intent(f.app, VideoOptions.class).putExtra("Profile", "Main")).setup();
        VideoOptions v = vc.get();
        android.preference.ListPreference shader = (android.preference.ListPreference) v.getPreferenceManager().findPreference("GLShader");
        java.util.List<CharSequence> names = java.util.Arrays.asList(shader.getEntries());
        // Besides the user's "Mine" and the default entry, at least one bundled shader must be
        // listed.
        assertTrue(names.toString(), names.contains("Mine") && names.contains(f.s(R.string.default_input)) && names.size() > 2);
        // Renderer 1, from setUp, gives the software surface.
        assertTrue(v.surface instanceof SoftSurfaceView);
        android.preference.ListPreference renderer = (android.preference.ListPreference) v.getPreferenceManager().findPreference("Renderer");
        // Calls the change listener as the preference framework would, and stores the value only
        // if the listener accepts it.
        if (renderer.getOnPreferenceChangeListener().onPreferenceChange(renderer, "2")) renderer.setValue("2");
        // The surface rebuild is posted, so the main looper runs for 300 ms before the check.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(v.surface instanceof OpenGLSurfaceView);
        assertTrue(shader.isEnabled());
        // The choice is stored as an int in the "Main" preferences.
        assertEquals(2, f.app.getSharedPreferences("Main", 0).getInt("Renderer", 0));
        vc.pause().stop().destroy();
    }
}

/** Starts PlayGame as the library does and reads the core's picture; the waits are on what the player would see. */
class PlayFixture {
    /**
     * Set by setUp; the ROM, its id and its row belong to the same library entry.
     */
    Application app;
    RomInfo info;
    File rom;
    String romId;
    /**
     * Null before start and after end.
     */
    ActivityController<GameRunner.InstalledPlayGame> controller;
    /**
     * The running activity; valid only between start and end.
     */
    PlayGame game;

    void setUp() throws Exception {
        app = GameRunner.installed();
        info = GameRunner.addRom(app, 3);
        rom = new File(info.FilePath);
        romId = info.Id;
        // Renderer 1 gives the software surface, which start waits on and whose frames the pixel
        // readers see; tests that need another renderer overwrite it before start.
        profile().putInt("Renderer", 1).commit();
    }

    /**
     * Returns a new editor on each call; the caller must commit.
     */
    android.content.SharedPreferences.Editor profile() {
        return app.getSharedPreferences("Main", 0).edit();
    }

    String s(int id) { return app.getString(id); }

    /** Launches the game and, on the software surface, waits until the core draws new frames. */
    void start(int slot) throws InterruptedException {
        // The "slot" extra chooses which saved state the launch loads.
        controller = GameRunner.launch(app, info, new Intent().putExtra("slot", slot));
        game = controller.get();
        GameRunner.idle();
        // With another surface, start returns after idling and waits for no frame.
        if (game.surface instanceof SoftSurfaceView) {
            // Taken before the surface is reported ready, so any later frame ends the wait.
            int before = frame();
            GameRunner.surfaceReady(game);
            GameRunner.waitFor(() -> frame() != before, 5000);
        }
    }

    void end() throws InterruptedException {
        // A null controller lets end run again in tearDown after a test has already ended the
        // game.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
        GameRunner.stopGames();
    }

    /**
     * Slot numbers take two digits: slot 3 is game3.s03, and the autosave is game3.s00.
     */
    File state(int slot) { return new File(rom.getParent(), String.format("game3.s%02d", slot)); }

    static int[] pixel(int x, int y) {
        ByteBuffer b = NativeInterface.GetScreenBuffer();
        // Rows are 1024 bytes, four bytes per pixel; for example, (32, 0) starts at offset 128.
        int o = y * 1024 + x * 4;
        // The masks turn the signed bytes into 0 to 255.
        return new int[] {b.get(o) & 0xFF, b.get(o + 1) & 0xFF, b.get(o + 2) & 0xFF};
    }

    /** The stand-in core shows each latched pad bit as a lamp along the bottom. */
    boolean padLit(int port, int bit) { return pixel(14 + port * 128 + bit * 14, 216)[0] == 0xFF; }

    /** The low byte of the frame counter, shown as a grey level at the top. */
    int frame() { return pixel(32, 0)[0]; }

    int framesIn(long ms) {
        int sum = 0, prev = frame();
        for (long t0 = System.nanoTime(); System.nanoTime() - t0 < ms * 1000000L; java.util.concurrent.locks.LockSupport.parkNanos(1000000L)) {
            int v = frame();
            // Counting steps modulo 256 survives the counter's wrap: from 250 to 3 is (3 - 250) &
            // 0xFF = 9 frames; polling every millisecond keeps each step well under 256.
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
            // A run reaches 16 on the square's right edge, so a square spanning columns 56 to 71
            // hits it at x 71 and returns 64, the left edge plus 8.
            if (run == 16) return x - 7;
        }
        // Returns -1 when row 96 holds no run of 16 white pixels.
        return -1;
    }

    View connector(Class<? extends View> type) {
        // Searches depth first from the content view and throws if no such view is found.
        return TestSupport.find(game.findViewById(android.R.id.content), type);
    }

    MotionEvent touch(int action, View v, float fx, float fy) {
        long now = SystemClock.uptimeMillis();
        // Places the touch at fractions of the view's size, offset by its left and top edges.
        MotionEvent e = MotionEvent.obtain(now, now, action, v.getLeft() + v.getWidth() * fx, v.getTop() + v.getHeight() * fy, 0);
        game.dispatchTouchEvent(e);
        return e;
    }

    void release(MotionEvent down) {
        // Lifts at the same point and with the same times as the given press.
        game.dispatchTouchEvent(MotionEvent.obtain(down.getDownTime(), down.getEventTime(), MotionEvent.ACTION_UP, down.getX(), down.getY(), 0));
    }

    /** Holds the d-pad's right edge until the player has walked `px` pixels, then lets go and waits for the lamp to go out. */
    int walkRight(int px) throws InterruptedException {
        int x0 = playerX();
        MotionEvent down = touch(MotionEvent.ACTION_DOWN, connector(dpad.class), 0.9f, 0.5f);
        // The player keeps moving until the release takes effect, so the position returned can be
        // past x0 + px.
        GameRunner.waitFor(() -> playerX() >= x0 + px, 5000);
        release(down);
        // Waits for the right lamp to go out, so the position read afterwards no longer changes.
        GameRunner.waitFor(() -> !padLit(0, 7), 5000);
        return playerX();
    }

    StatesView grid() {
        Dialog d = GameRunner.shown();
        assertTrue(d.isShowing());
        // Throws if the shown dialog has no states grid.
        return TestSupport.find(d.getWindow().getDecorView(), StatesView.class);
    }

    void clickTile(StatesView grid, int pos) {
        // The tile view comes from the adapter, and its position doubles as the item id.
        grid.performItemClick(grid.getAdapter().getView(pos, null, grid), pos, pos);
        GameRunner.idle();
    }

    void longPress(StatesView grid, int pos, int action) {
        // Opens the tile's action list, then clicks the action by its title.
        grid.onItemLongClick(grid, grid.getAdapter().getView(pos, null, grid), pos, pos);
        GameRunner.clickItem(s(action));
    }
}
