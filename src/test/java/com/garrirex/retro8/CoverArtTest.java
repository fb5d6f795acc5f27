package com.garrirex.retro8;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J8: the cover server's title, cover and cover code for scanned ROMs, and how its replies are read. */
@RunWith(RobolectricTestRunner.class)
public class CoverArtTest {
    @Rule public final TestSupport.WebServer web = new TestSupport.WebServer();
    Application app;

    @Before
    public void freshInstall() throws Exception {
        app = ScanTest.freshApp();
    }

    @Test
    public void scannedRomGetsTitleCoverAndCodeFromServer() throws Exception {
        File romsDir = new File(Environment.getExternalStorageDirectory(), "ROMs");
        File known = TestSupport.writeRom(romsDir, "kq.nes", 7);
        TestSupport.writeRom(romsDir, "homebrew.nes", 8);
        File data = new File(app.getCacheDir(), "server");
        data.mkdirs();
        Bitmap cover = Bitmap.createBitmap(20, 28, Bitmap.Config.ARGB_8888);
        cover.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(new File(data, "kq-box.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Files.write(new File(data, "games.txt").toPath(),
                (TestSupport.sha1AfterHeader(Files.readAllBytes(known.toPath())) + "|Knight Quest|kq-box.png|[[10,\"E\"]]\n").getBytes(StandardCharsets.UTF_8));
        app.getSharedPreferences("Main", 0).edit().putString("romsdir", romsDir.getPath()).commit();

        web.serve(data);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Service service = ScanTest.bindableService();
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.eula_title)));
        ScanTest.clickPositive(ScanTest.dialogTitled(app.getString(R.string.scan_for_games))); // "load box art" is ticked
        ScanTest.runJob(service, shadowOf(app).getNextStartedService());

        List<String> shown = TestSupport.texts(main.findViewById(R.id.pager));
        assertTrue(shown.toString(), shown.contains("Knight Quest"));
        assertTrue(shown.toString(), shown.contains("homebrew.nes"));
        RomInfo rom = GameProvider.fetchByFilePath(known.getPath());
        assertEquals("Knight Quest", rom.Title);
        assertEquals("[[10,\"E\"]]", rom.jsonCoverGenCode);
        assertTrue(rom.hasImage);
        rom.LoadImage();
        assertEquals(0xFF3366CC, rom.Image.getPixel(5, 5));
    }

    @Test
    public void coverRepliesAreReadOnlyWhenComplete() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        AtomicReference<String> request = new AtomicReference<>();
        web.serve(ex -> {
            request.set(ex.getRequestURI() + " " + ex.getRequestHeaders().getFirst("User-Agent") + " "
                    + ex.getRequestHeaders().getFirst("Cookie") + " " + ex.getRequestHeaders().getFirst("Authorization"));
            byte[] b = body.get().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(body.get().isEmpty() ? 500 : 200, b.length == 0 ? -1 : b.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(b);
            }
        });
        GameProvider gp = new GameProvider(app);
        RomInfo info = new RomInfo();
        info.CheckSum = "ab12";
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        body.set("<result><title>T</title><cover>c</cover><code>[]</code></result>");
        assertArrayEquals(new String[] {"T", "c", "[]"}, gp.queryCoverArt(info));
        assertTrue(request.get(), request.get().startsWith("/cover/?sum=ab12 retro8 n=" + app.getPackageName() + ";v=" + version + " Digest "));
        body.set("<result><title>T</title><cover>c</cover></result>");
        assertArrayEquals(new String[] {"T", "c", null}, gp.queryCoverArt(info)); // the code is optional
        // one reply per way to refuse: an error status, no result, no match, a tag left open, the optional code left open
        for (String reply : Arrays.asList("", "<html>T</html>", "<result>No results found</result>",
                "<result><title>T</title><cover>c</result>", "<result><title>T</title><cover>c</cover><code>[]</result>")) {
            body.set(reply);
            assertNull(reply, gp.queryCoverArt(info));
        }
    }
}
