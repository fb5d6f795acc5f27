/*
 * Runs the ROM scan end to end under Robolectric: a fresh install with storage permissions, the
 * EULA and scan prompts on the library screen, the scan job handed to the service by hand, then
 * the games list checked. Smaller tests call the file walker and the archive reader directly. The
 * static helpers are shared with other library-job tests. freshApp must run before anything reads
 * process-wide state, bindableService before a screen binds, and runJob only after a prompt has
 * started the service. zip and sevenZip write small real archives so the scan has zip and 7z files
 * to open.
 */
package com.garrirex.retro8;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** scanning for games from the app, and the rules the scan rests on. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    Application app;

    @Before
    public void freshInstall() throws Exception {
        // @Before runs this for every test, so each one begins from the state freshApp resets.
        app = freshApp();
    }

    @Test
    public void scanFromFirstStartPromptListsNesZipAnd7zRoms() throws Exception {
        File romsDir = new File(Environment.getExternalStorageDirectory(), "ROMs");
        // The three ROMs take three forms: a bare .nes, a .nes inside a zip, and a .nes inside a
        // 7z. The numbers given to writeRom only keep their contents apart.
        TestSupport.writeRom(romsDir, "Alpha.nes", 1);
        zip(new File(romsDir, "Bravo.zip"), "bravo.nes", TestSupport.writeRom(app.getCacheDir(), "b.nes", 2));
        // Charlie.7z lies outside the ROM folder, in the app's external files directory, yet the
        // test expects it in the list, so the scan walks that directory as well.
        sevenZip(new File(app.getExternalFilesDir(null), "Charlie.7z"), "charlie.nes", TestSupport.writeRom(app.getCacheDir(), "c.nes", 3));
        // A text file in the ROM folder must not be listed. The count of three at the end shows
        // that it was skipped.
        Files.write(new File(romsDir, "readme.txt").toPath(), "not a rom".getBytes());
        // The scan walks whatever folder romsdir names, so it is set before the library screen
        // starts.
        app.getSharedPreferences("Main", 0).edit().putString("romsdir", romsDir.getPath()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Service service = bindableService();
        // The EULA has to be accepted first. Only then does the scan prompt appear, and its OK
        // button starts the scan.
        clickPositive(dialogTitled(app.getString(R.string.eula_title)));
        clickPositive(dialogTitled(app.getString(R.string.scan_for_games)));
        // Idling runs the posted work that shows the progress dialog.
        ShadowLooper.idleMainLooper();
        assertTrue(SuperGNES.serviceClient.mProgressDialog.isShowing());

        // The prompt started the service with the scan intent, and runJob delivers it because
        // nothing else would.
        runJob(service, shadowOf(app).getNextStartedService());

        // The client drops the dialog once it has taken the scan result.
        assertNull(SuperGNES.serviceClient.mProgressDialog);
        List<String> shown = TestSupport.texts(main.findViewById(R.id.pager));
        assertTrue(shown.toString(), shown.contains("Alpha.nes"));
        assertTrue(shown.toString(), shown.contains("Bravo.zip"));
        assertTrue(shown.toString(), shown.contains("Charlie.7z"));
        // Exactly three ROMs are stored, so readme.txt was not added.
        assertEquals(3, GameProvider.fetchRoms(false).length);
    }

    @Test
    public void walkerTakesRomExtensionsInAnyCaseAndStopsWhenAsked() throws Exception {
        // Loads the database before the provider and the walker use it.
        SuperGNES.loadDatabase(app);
        File dir = new File(app.getCacheDir(), "walk");
        // The extension is matched in any case, while notes.nes.txt ends in .txt and is passed
        // over.
        TestSupport.writeRom(dir, "UPPER.NES", 4);
        TestSupport.writeRom(dir, "notes.nes.txt", 5);
        Service service = Robolectric.buildService(Service.class).create().get();
        GameProvider gp = GameProvider.getInstance(app);
        // The service receives the provider's progress reports during the walk.
        gp.setProgressInterface(service);
        List<RomInfo> known = new ArrayList<>();
        // traverse returns the number of new ROMs found, here just UPPER.NES.
        assertEquals(1, new RomFileWalker(service, gp, known).traverse(dir));
        // A second walk with the same known list over the same folder finds nothing new and
        // returns 0.
        assertEquals(0, new RomFileWalker(service, gp, known).traverse(dir));
        service.isStopping = true;
        // Once isStopping is set, traverse gives up and returns -1 instead of a count.
        assertEquals(-1, new RomFileWalker(service, gp, known).traverse(dir));
    }

    @Test
    public void archivesListOnlyTheirNesEntriesInOrder() throws Exception {
        File rom = TestSupport.writeRom(app.getCacheDir(), "x.nes", 6);
        File zip = new File(app.getCacheDir(), "multi.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Four entries with the same bytes: an upper-case path in a folder, a copy under
            // __MACOSX, a text file and a plain .nes.
            for (String name : new String[] {"Dir/One.NES", "__MACOSX/dir/._one.nes", "info.txt", "two.nes"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(Files.readAllBytes(rom.toPath()));
            }
        }
        RomInfo info = new RomInfo();
        // The names come back lower-cased and in archive order. The __MACOSX entry and the
        // non-.nes entry are skipped.
        assertArrayEquals(new String[] {"dir/one.nes", "two.nes"}, info.getArchiveRoms(zip));
        info.loadFromFile(app, zip, -1);
        assertEquals(2, info.ArchiveRoms.length);
        // MultiFile is the first ROM entry's name without its folder part.
        assertEquals("one.nes", info.MultiFile);
    }

    @Test
    public void fileTypesEnteredAtThePromptLimitTheScan() throws Exception {
        File romsDir = new File(Environment.getExternalStorageDirectory(), "ROMs");
        TestSupport.writeRom(romsDir, "Alpha.nes", 1);
        zip(new File(romsDir, "Bravo.zip"), "bravo.nes", TestSupport.writeRom(app.getCacheDir(), "b.nes", 2));
        app.getSharedPreferences("Main", 0).edit().putString("romsdir", romsDir.getPath()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Service service = bindableService();
        clickPositive(dialogTitled(app.getString(R.string.eula_title)));
        Dialog prompt = dialogTitled(app.getString(R.string.scan_for_games));
        ((EditText) prompt.findViewById(R.id.editFilterGames)).setText("nes");
        clickPositive(prompt);
        runJob(service, shadowOf(app).getNextStartedService());

        List<String> shown = TestSupport.texts(main.findViewById(R.id.pager));
        assertTrue(shown.toString(), shown.contains("Alpha.nes"));
        assertFalse(shown.toString(), shown.contains("Bravo.zip"));
    }

    @Test
    public void archivesAreKnownByNamesInAnyCase() throws Exception {
        File rom = TestSupport.writeRom(app.getCacheDir(), "x.nes", 6);
        RomInfo zipped = new RomInfo();
        // An upper-case .ZIP name still counts as an archive.
        zipped.loadFromFile(app, zip(new File(app.getCacheDir(), "UPPER.ZIP"), "one.nes", rom), -1);
        assertEquals(1, zipped.ArchiveRoms.length); // an archive, so launching it goes by its ROM list
        RomInfo packed = new RomInfo();
        packed.loadFromFile(app, sevenZip(new File(app.getCacheDir(), "Set.7z"), "Bonus.NES", rom), -1);
        // Inside a 7z the entry name keeps its stored case.
        assertEquals("Bonus.NES", packed.MultiFile);
    }

    // ---- shared by the library-job tests ----

    /** A fresh install: the app's process-wide state starts empty, as after installing it. */
    static Application freshApp() throws Exception {
        // This has to run before the application is fetched, so nothing left over from an earlier
        // test leaks in.
        TestSupport.forgetLastRun();
        Application app = RuntimeEnvironment.getApplication();
        // Both storage permissions are granted, so the scan may read external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TestSupport.installSignature(app);
        return app;
    }

    /** The scan service as the system creates it; binding to it hands out its binder. */
    static Service bindableService() {
        Service service = Robolectric.buildService(Service.class).create().get();
        Application app = RuntimeEnvironment.getApplication();
        // Any bind to the Service component receives this instance's binder, so the screen and the
        // job talk to the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Service.class), service.onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device: only a lost service reports it
        return service;
    }

    /** Delivers a started job to the service and waits until its client has taken the result. */
    static void runJob(Service service, Intent job) throws InterruptedException {
        // The started intent must target the scan service, or the job would be run on the wrong
        // component.
        assertEquals(Service.class.getName(), job.getComponent().getClassName());
        service.onStartCommand(job, 0, 1);
        // Polls up to 1200 times at 50 ms each, about 60 seconds in all. Each round idles the main
        // looper so the client's callbacks run, and the loop stops as soon as the progress dialog
        // is gone.
        for (int i = 0; i < 1200 && SuperGNES.serviceClient.mProgressDialog != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A last idle lets the list refresh that follows the result run before the caller checks
        // the screen.
        ShadowLooper.idleMainLooper();
    }

    static Dialog dialogTitled(String title) {
        // Picks the first dialog that is still showing and whose view tree contains the title
        // text. It throws if there is none, so a missing prompt fails the test right there.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && TestSupport.texts(d.getWindow().getDecorView()).contains(title)) return d;
        throw new AssertionError("no dialog " + title);
    }

    static void clickPositive(Dialog d) {
        ((android.support.v7.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the click, such as the next dialog, happen before the
        // caller looks.
        ShadowLooper.idleMainLooper();
    }

    static File zip(File zip, String entry, File rom) throws IOException {
        // The parent folders may not exist yet, so they are created before the stream opens.
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(Files.readAllBytes(rom.toPath()));
        }
        return zip;
    }

    /** Writes a 7z archive holding one stored (Copy-method) entry. */
    static File sevenZip(File archive, String entry, File rom) throws IOException {
        byte[] data = Files.readAllBytes(rom.toPath());
        // The header is built first in memory, because its length and CRC are needed in the start
        // block written before it.
        ByteArrayOutputStream h = new ByteArrayOutputStream();
        h.write(new byte[] {1, 4, 6, 0, 1, 9}); // Header, MainStreamsInfo, PackInfo (pos 0, 1 stream), Size
        number(h, data.length);
        h.write(new byte[] {0, 7, 0x0B, 1, 0, 1, 1, 0, 0x0C}); // UnPackInfo: 1 folder, 1 Copy coder, UnPackSize
        number(h, data.length);
        // The name ends in a zero character and is encoded as UTF-16LE, so "Bonus.NES" takes (9 +
        // 1) × 2 = 20 bytes.
        byte[] name = (entry + "\0").getBytes(StandardCharsets.UTF_16LE);
        h.write(new byte[] {0, 8, 0, 0, 5, 1, 0x11}); // SubStreamsInfo, FilesInfo: 1 file, Names
        // The size counts the name bytes plus the single zero byte written just before them.
        number(h, name.length + 1);
        h.write(0);
        h.write(name);
        h.write(new byte[] {0, 0});
        byte[] header = h.toByteArray();
        ByteBuffer start = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        // The 20-byte start block holds where the header lies past the data, its length and its
        // CRC. The offset equals data.length because the header is written straight after the
        // data.
        start.putLong(data.length).putLong(header.length).putInt((int) crc(header));
        ByteBuffer sig = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        // The signature block ends with the CRC of the 20-byte start block, so that block has to
        // be complete first.
        sig.put(new byte[] {'7', 'z', (byte) 0xBC, (byte) 0xAF, 0x27, 0x1C, 0, 4}).putInt((int) crc(start.array()));
        archive.getParentFile().mkdirs();
        // Write order is signature, start block, data, header, which matches the offset stored
        // above.
        try (OutputStream out = new FileOutputStream(archive)) {
            out.write(sig.array());
            out.write(start.array());
            out.write(data);
            out.write(header);
        }
        return archive;
    }

    private static void number(OutputStream o, int v) throws IOException {
        // Short values take one byte. From 0x80 up to 0x3FFF the first byte is 0x80 joined with
        // the high bits, then the low byte, so 300 becomes 0x81, 0x2C. Larger values take a
        // 0xC0-marked byte, then the low and middle bytes.
        if (v < 0x80) o.write(v);
        else if (v < 0x4000) o.write(new byte[] {(byte) (0x80 | v >> 8), (byte) v});
        else o.write(new byte[] {(byte) (0xC0 | v >> 16), (byte) v, (byte) (v >> 8)});
    }

    /**
     * Returns the unsigned CRC-32 in a long. Callers cast it to int, which keeps all 32 bits for
     * writing.
     */
    private static long crc(byte[] b) {
        CRC32 c = new CRC32();
        c.update(b);
        return c.getValue();
    }
}
