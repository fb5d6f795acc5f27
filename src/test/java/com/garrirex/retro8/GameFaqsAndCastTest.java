/*
 * Drives a launched game through its guide menu entry and through casting, and checks which dialog
 * or presentation appears and whether the game pauses, resumes or finishes. Each test builds app
 * state with GameRunner, starts PlayGame through it, then taps the in-game menu or the main
 * screen's cast button. Results come from other threads and are posted to the main looper, so the
 * tests pump it with GameRunner.waitFor. Private state is read by reflection: the game's pause
 * flag, and the service's presentation and its surface.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.support.v4.view.MenuItemCompat;
import android.widget.TextView;
import example.servers.GameWebServer;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameFaqsAndCastTest {
    /**
     * JUnit rule holding a test web server; the failure test installs a handler on it with serve.
     */
    @Rule public final TestSupport.WebServer web = new TestSupport.WebServer();

    /**
     * Runs after every test, so the emulation threads of the games started through GameRunner are
     * joined before the next test begins.
     */
    @org.junit.After
    public void stopGames() throws InterruptedException {
        GameRunner.stopGames();
    }


    /**
     * getDeclaredField only searches the runtime class of o, not its superclasses, so the field
     * must be declared on that exact class.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Looks the field up on PlayGame.class because launch returns the InstalledPlayGame subclass,
     * where getDeclaredField would not find it. Reflection failures are rethrown unchecked so the
     * helper can sit inside an assertion.
     */
    private static boolean paused(PlayGame game) {
        try {
            Field f = PlayGame.class.getDeclaredField("pause");
            f.setAccessible(true);
            return f.getBoolean(game);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** the data server names the guide page; the web dialog opens on it. */
    @Test
    public void gameFaqsOpensTheGuideTheServerNames() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 5);
        File dir = new File(app.getFilesDir(), "web");
        dir.mkdirs();
        Files.write(new File(dir, "games.txt").toPath(), (rom.CheckSum + "|Game 5|game5.png||faqs.example/nes/game5\n").getBytes("UTF-8"));
        GameWebServer server = new GameWebServer(dir);
        // Started before the game is launched so its lookup can reach the server; the finally
        // block stops it even when an assertion fails.
        server.start(80);
        try {
            PlayGame game = GameRunner.launch(app, rom, null).get();
            GameRunner.menu(game, PlayGame.MENU_ITEM_GAMEFAQS);
            // The lookup finishes on another thread and posts the dialog, so the looper is pumped
            // for up to ten seconds until the dialog is the latest one shown.
            GameRunner.waitFor(() -> GameRunner.shown() instanceof PlayGame.WebViewDialog, 10000);
            PlayGame.WebViewDialog web = (PlayGame.WebViewDialog) GameRunner.shown();
            assertTrue(web.isShowing());
            assertEquals("https://faqs.example/nes/game5", shadowOf(web.webview).getLastLoadedUrl());
            String link = "https://faqs.example/nes/game5/walkthrough"; // a link on the page opens in the same dialog
            // A true result means the client took over the link, and the last loaded URL shows it
            // was loaded into the same web view.
            assertTrue(shadowOf(web.webview).getWebViewClient().shouldOverrideUrlLoading(web.webview, link));
            assertEquals(link, shadowOf(web.webview).getLastLoadedUrl());
            // Closing the guide must unpause the game; idle runs the posted close work before the
            // flag is read.
            web.button.performClick();
            GameRunner.idle();
            assertFalse(paused(game));
        } finally {
            server.stop();
        }
    }

    /** When the data server drops the connection the error is shown, and OK resumes the game. */
    @Test
    public void gameFaqsFailureShowsErrorAndResumes() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 6);
        // The handler closes each exchange without a reply, so the guide lookup sees a dropped
        // connection.
        web.serve(ex -> ex.close());
        PlayGame game = GameRunner.launch(app, rom, null).get();
        GameRunner.menu(game, PlayGame.MENU_ITEM_GAMEFAQS);
        GameRunner.waitFor(() -> GameRunner.shown() instanceof android.support.v7.app.AlertDialog, 15000);
        android.support.v7.app.AlertDialog error = (android.support.v7.app.AlertDialog) GameRunner.shown();
        // The error dialog's message view must hold the connection_failed text.
        assertEquals(app.getString(R.string.connection_failed), ((TextView) error.findViewById(android.R.id.message)).getText().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GameRunner.idle();
        assertFalse(paused(game));
    }

    /** the user picks the cast device with the library's cast button; the game is drawn on its presentation
     *  at the chosen size; losing the device (its screen goes) ends the game. */
    @Test
    public void castShowsTheGameOnThePresentationUntilTheRouteIsLost() throws Exception {
        Application app = GameRunner.app();
        RomInfo rom = GameRunner.addRom(app, 7);
        // Turns casting on and sets the cast screen size to "3", which the presentation's surface
        // later reports as screenSize 3.
        app.getSharedPreferences("Main", 0).edit().putBoolean("Chromecast", true).putString("ChromecastScreen", "3").apply();
        // the cast device's screen: a presentation display
        VirtualDisplay tv = ((DisplayManager) app.getSystemService(Context.DISPLAY_SERVICE)).createVirtualDisplay("tv", 1280, 720, 160, null, DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameRunner.idle();
        // The 1280x720 virtual display created with the presentation flag plays the cast device's
        // screen. Tapping the cast button opens the route chooser, and clickItem picks the row
        // titled after the display's name, "tv".
        MenuItemCompat.getActionView(main.itemChromecast).performClick();
        GameRunner.clickItem("tv");
        Intent start;
        // Started-service intents are consumed in order, so others are skipped until the
        // presentation service's intent comes up.
        do start = shadowOf(app).getNextStartedService();
        while (!start.getComponent().getClassName().equals(PlayGamePresentationService.class.getName()));
        PlayGamePresentationService service = Robolectric.buildService(PlayGamePresentationService.class, start).create().get();
        Object presentation = field(service, "castPresentation");
        // The presentation must already exist after onCreate, before any game is launched.
        assertNotNull(presentation);

        // The cast device is handed to the game as an extra; the game then has no surface of its
        // own and draws on the presentation's surface.
        PlayGame game = GameRunner.launch(app, rom, new Intent().putExtra(PlayGame.CASTD_DEVICE, main.castDevice)).get();

        GameSurfaceView tvSurface = (GameSurfaceView) field(presentation, "surface");
        assertEquals(3, tvSurface.screenSize);
        assertNull(game.surface);
        // count what the game draws on the presentation's surface
        AtomicInteger frames = new AtomicInteger();
        Field f = presentation.getClass().getDeclaredField("surface");
        f.setAccessible(true);
        // Swaps the presentation's surface for a software view whose drawFrame only counts, so
        // reaching ten frames shows the emulation loop draws to the presentation.
        f.set(presentation, new SoftSurfaceView(app) {
            @Override
            void drawFrame() {
                frames.incrementAndGet();
            }
        });
        GameRunner.waitFor(() -> frames.get() >= 10, 10000);

        // Releasing the display removes the cast screen; after idle the game must be finishing and
        // the service must have stopped itself.
        tv.release();
        GameRunner.idle();
        assertTrue(game.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
