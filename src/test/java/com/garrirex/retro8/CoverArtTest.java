/*
 * Robolectric tests of the cover lookup during a scan, against a TestSupport.WebServer that serves
 * either a data folder built by serverData or a handler written in the test. serverData writes one
 * games.txt line keyed by the ROM's SHA-1 after its header, with a title, a cover file and a cover
 * code; firstStartScan runs the first start (EULA, scan prompt, scan job) with the cover download
 * box set as asked. The tests check what the library stores, that a rescan keeps both downloaded
 * and user-set covers, that without the download the cover is made from the core's frame, and
 * which replies queryCoverArt accepts.
 */
package com.garrirex.retro8;

import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.CheckBox;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntUnaryOperator;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** the cover server's title, cover and cover code for scanned ROMs, and how its replies are read. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
    /**
     * Each test gives it a data folder or a handler through serve.
     */
    @Rule public final TestSupport.WebServer web = new TestSupport.WebServer();
    Application app;
    File romsDir;
    /**
     * Set by firstStartScan; the rescan test replaces it with a new one.
     */
    Service service;

    @Before
    public void freshInstall() throws Exception {
        app = ScanTest.freshApp();
        romsDir = new File(Environment.getExternalStorageDirectory(), "ROMs");
    }

    @Test
    public void scannedRomGetsTitleCoverAndCodeFromServer() throws Exception {
        File known = TestSupport.writeRom(romsDir, "kq.nes", 7);
        // No games.txt line matches this ROM, so the library keeps its file name.
        TestSupport.writeRom(romsDir, "homebrew.nes", 8);
        web.serve(serverData(known, "[[10,\"E\"]]"));
        MainActivity main = firstStartScan(true);

        List<String> shown = TestSupport.texts(main.findViewById(R.id.pager));
        assertTrue(shown.toString(), shown.contains("Knight Quest"));
        assertTrue(shown.toString(), shown.contains("homebrew.nes"));
        RomInfo rom = GameProvider.fetchByFilePath(known.getPath());
        assertEquals("Knight Quest", rom.Title);
        // The server's code is stored as sent.
        assertEquals("[[10,\"E\"]]", rom.jsonCoverGenCode);
        assertTrue(rom.hasImage);
        rom.LoadImage();
        // 0xFF3366CC is the cover's solid colour; PNG is lossless, so the pixel matches exactly.
        assertEquals(0xFF3366CC, rom.Image.getPixel(5, 5));
    }

    @Test
    public void rescanKeepsDownloadedAndUserSetCovers() throws Exception {
        File known = TestSupport.writeRom(romsDir, "kq.nes", 7);
        File own = TestSupport.writeRom(romsDir, "own.nes", 8);
        web.serve(serverData(known, ""));
        MainActivity main = firstStartScan(true);
        String kq = GameProvider.fetchByFilePath(known.getPath()).Id, mine = GameProvider.fetchByFilePath(own.getPath()).Id;
        byte[] downloaded = SuperGNES.database.fetchRomImage(kq);
        byte[] picked = {1, 2, 3};
        // The true flag marks the cover as user-set, which the rescan must respect.
        SuperGNES.database.updateRom(mine, "", picked, true); // as "Set image" stores a cover

        shadowOf(main).clickMenuItem(SuperGNES.MENU_ITEM_SCAN_FOR_GAMES);
        service = ScanTest.bindableService(); // the first job's service has stopped
        shadowOf(app).clearStartedServices(); // the first scan's binding
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.scan_for_games)));
        // Runs the rescan the prompt started.
        ScanTest.runJob(service, shadowOf(app).getNextStartedService());

        // Neither the downloaded bytes nor the user's bytes change, and each keeps its flag.
        assertArrayEquals(downloaded, SuperGNES.database.fetchRomImage(kq));
        assertFalse(GameProvider.fetchById(kq).userCoverArt);
        assertArrayEquals(picked, SuperGNES.database.fetchRomImage(mine));
        assertTrue(GameProvider.fetchById(mine).userCoverArt);
    }

    @Test
    public void withoutDownloadTheCoverIsTheCoresFrameAfterTheServersCode() throws Exception {
        File known = TestSupport.writeRom(romsDir, "kq.nes", 7);
        // The code here is an object with an "events" key, where the first test sends a bare
        // array.
        web.serve(serverData(known, "{\"events\":[[30,\"E\"]]}"));
        firstStartScan(false); // "Make covers from the games" stays ticked

        RomInfo rom = GameProvider.fetchByFilePath(known.getPath());
        assertEquals("Knight Quest", rom.Title);
        rom.LoadImage();
        Bitmap frame = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
        frame.copyPixelsFromBuffer(NativeInterface.GetScreenBuffer()); // the core stops on the script's last frame
        assertEquals(256, rom.Image.getWidth());
        assertEquals(224, rom.Image.getHeight());
        // Integer luma with weights 299, 587 and 114, summing to 1000, so each value stays in 0 to
        // 255.
        IntUnaryOperator luma = c -> (299 * (c >> 16 & 0xFF) + 587 * (c >> 8 & 0xFF) + 114 * (c & 0xFF)) / 1000;
        long diff = 0;
        for (int y = 0; y < 224; y++)
            for (int x = 0; x < 256; x++)
                diff += Math.abs(luma.applyAsInt(rom.Image.getPixel(x, y)) - luma.applyAsInt(frame.getPixel(x, y)));
        // The limit is 4 levels per pixel: 256 × 224 = 57,344 pixels allow a total below 229,376.
        assertTrue("mean brightness difference " + diff / (256 * 224), diff < 256 * 224 * 4); // JPEG keeps brightness close
    }

    @Test
    public void coverRepliesAreReadOnlyWhenComplete() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> request = new AtomicReference<>();
        web.serve(ex -> {
            // Records the URI and three headers in one line; getFirst gives null for a missing
            // header, which is appended as "null".
            request.set(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
                    + ex.getRequestHeaders().getFirst("Cookie") + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = body.get().getBytes(StandardCharsets.UTF_8);
            // An empty body is answered with status 500 and length -1, meaning no body at all.
            ex.sendResponseHeaders(body.get().isEmpty() ? 500 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        GameProvider gp = new GameProvider(app);
        RomInfo info = new RomInfo();
        info.CheckSum = "ab12";
        // The version name that should appear in the request line.
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        body.set("<result><title>T</title><cover>c</cover><code>[]</code></result>");
        assertArrayEquals(new String[] {"T", "c", "[]"}, gp.queryCoverArt(info));
        // Checks the query with the checksum and the identifying header text up to "Digest "; what
        // follows is not checked.
        assertTrue(request.get(), request.get().startsWith("/cover/?sum=ab12 retro8 n=" + app.getPackageName() + ";v=" + version + " Digest "));
        body.set("<result><title>T</title><cover>c</cover></result>");
        // Without a code element, the third entry is null.
        assertArrayEquals(new String[] {"T", "c", null}, gp.queryCoverArt(info)); // the code is optional
        // one reply per way to refuse: an error status, no result, no match, a tag left open, the optional code left open
        for (String reply : Arrays.asList("", "<html>T</html>", "<result>No results found</result>",
                "<result><title>T</title><cover>c</result>", "<result><title>T</title><cover>c</cover><code>[]</result>")) {
            body.set(reply);
            // Each refused reply makes queryCoverArt return null.
            assertNull(reply, gp.queryCoverArt(info));
        }
    }

    /** The cover server's data folder: the game of rom as "Knight Quest", its cover kq-box.png (solid 0xFF3366CC) and the cover code. */
    private File serverData(File rom, String code) throws Exception {
        // mkdirs does nothing if the folder already exists.
        File data = new File(app.getCacheDir(), "server");
        data.mkdirs();
        // A 20 × 28 cover, filled with one opaque colour.
        Bitmap cover = Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(data, "kq-box.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // One line, fields separated by '|': hash, title, cover file and code; an empty code
        // leaves the last field empty.
        Files.write(new File(data, "games.txt").toPath(),
                (TestSupport.sha1AfterHeader(Files.readAllBytes(rom.toPath())) + "|Knight Quest|kq-box.png|" + code + "\n").getBytes(StandardCharsets.UTF_8));
        return data;
    }

    /** A first start over romsDir: the EULA, then the scan prompt with "Download cover art" as given, and the scan to its end. */
    private MainActivity firstStartScan(boolean download) throws Exception {
        // Only romsdir is set, so both the EULA and the scan prompt appear.
        app.getSharedPreferences("Main", 0).edit().putString("romsdir", romsDir.getPath()).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        service = ScanTest.bindableService();
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.eula_title)));
        Dialog prompt = ScanTest.dialogTitled(app.getString(R.string.scan_for_games));
        ((CheckBox) prompt.findViewById(R.id.loadBoxArt)).setChecked(download);
        ScanTest.clickPositive(prompt);
        // Nothing else has started a service yet, so the next start is the scan job.
        ScanTest.runJob(service, shadowOf(app).getNextStartedService());
        return main;
    }
}
