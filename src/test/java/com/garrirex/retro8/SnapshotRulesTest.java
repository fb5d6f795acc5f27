package com.garrirex.retro8;

import android.app.Application;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The rules cloud sync rests on: snapshot name packing and parsing, and SnapshotMetadataForSaves. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    GoogleApiClient client;

    @Before
    public void setUp() throws Exception {
        app = ScanTest.freshApp();
        System.setProperty("retro8.snapshots.dir", tmp.newFolder("cloud").getPath());
        client = Settings.getGoogleApiClient(app).build();
        client.blockingConnect(30, TimeUnit.SECONDS);
    }

    @After
    public void tearDown() {
        System.clearProperty("retro8.snapshots.dir");
    }

    @Test
    public void romAndStateEntriesParseBackToWhatWasPacked() throws Exception {
        SuperGNES.loadDatabase(app);
        File romFile = TestSupport.writeRom(tmp.newFolder("roms"), "Game.nes", 3);
        File stateFile = new File(romFile.getParent(), "Game.s02");
        Files.write(stateFile.toPath(), new byte[] {1, 2});
        romFile.setLastModified(1500000000000L);
        stateFile.setLastModified(1600000000000L);
        RomInfo rom = new RomInfo();
        rom.loadFromFile(app, romFile, -1);
        rom.Id = Integer.toString(GameProvider.getInstance(app).addRom(romFile.getCanonicalPath(), "", "Game.nes", rom.CheckSum, "", new byte[0]));
        rom.FilePath = romFile.getCanonicalPath();

        SnapshotMetadataForSaves packedRom = SnapshotActions.packRomInfo(rom);
        assertEquals(rom.CheckSum + "nes1500000000", packedRom.uniqueName);
        SnapshotMetadataForSaves parsedRom = SnapshotActions.packMetaDataIntoForSaveData(stored(packedRom), 4);
        assertParsedAs(packedRom, parsedRom);
        assertEquals(4, parsedRom.positionInMetaList);

        SavedStateInfo state = SavedStateInfo.fetchSavedStates(rom.Id)[0];
        SnapshotMetadataForSaves packedState = SnapshotActions.packSaveStateInfo(rom.CheckSum, state, -1);
        assertEquals(rom.CheckSum + "s021600000000", packedState.uniqueName);
        SnapshotMetadataForSaves parsedState = SnapshotActions.packMetaDataIntoForSaveData(stored(packedState), 0);
        assertParsedAs(packedState, parsedState);
        // Service finds the entry of a local file by (checksum + file name).hashCode().
        assertEquals((rom.CheckSum + "Game.s02").hashCode(), parsedState.hashedInfo);
        assertEquals(2, Integer.parseInt(parsedState.filetype.substring(1)));
    }

    @Test
    public void descriptionGivesStatusBeforeTheFirstColonElseFile() throws Exception {
        String name = "0123456789012345678901234567890123456789s07" + 42;
        SnapshotMetadataForSaves marker = SnapshotActions.packMetaDataIntoForSaveData(stored(name, "delete:Odd:Name.s07"), 1);
        assertEquals("delete", marker.status);
        assertEquals("Odd:Name.s07", marker.filename);
        assertEquals(42, marker.fileModTimeOnSync);
        SnapshotMetadataForSaves leadingColon = SnapshotActions.packMetaDataIntoForSaveData(stored(name, ":Name.s07"), 1);
        assertEquals("file", leadingColon.status);
        assertEquals("Name.s07", leadingColon.filename);
        SnapshotMetadataForSaves noColon = SnapshotActions.packMetaDataIntoForSaveData(stored(name, "Name.s07"), 1);
        assertEquals("file", noColon.status);
        assertEquals("Name.s07", noColon.filename);
        assertEquals(leadingColon.hashedInfo, noColon.hashedInfo);
    }

    @Test
    public void conflictCopyMovesToANewSlotAndHashIgnoresTheTime() {
        SnapshotMetadataForSaves mdfs = new SnapshotMetadataForSaves();
        mdfs.checkSum = "0123456789012345678901234567890123456789";
        mdfs.filetype = "s01";
        mdfs.filename = "Game.s01";
        mdfs.fileModTimeOnSync = 100;
        mdfs.buildUniqueName();
        mdfs.calculateHash();
        int before = mdfs.hashedInfo;
        mdfs.fileModTimeOnSync = 200;
        mdfs.buildUniqueName();
        mdfs.calculateHash();
        assertEquals(before, mdfs.hashedInfo);

        mdfs.changeSlotNumber(3);
        mdfs.calculateHash();
        assertEquals("s03", mdfs.filetype);
        assertEquals("Game.s03", mdfs.filename);
        assertEquals(mdfs.checkSum + "s03200", mdfs.uniqueName);
        assertEquals((mdfs.checkSum + "Game.s03").hashCode(), mdfs.hashedInfo);
        assertNotEquals(before, mdfs.hashedInfo);
    }

    private static void assertParsedAs(SnapshotMetadataForSaves packed, SnapshotMetadataForSaves parsed) {
        assertEquals(packed.checkSum, parsed.checkSum);
        assertEquals(packed.filetype, parsed.filetype);
        assertEquals(packed.fileModTimeOnSync, parsed.fileModTimeOnSync);
        assertEquals(packed.filename, parsed.filename);
        assertEquals(packed.status, parsed.status);
        assertEquals(packed.hashedInfo, parsed.hashedInfo);
    }

    private SnapshotMetadata stored(SnapshotMetadataForSaves packed) {
        return stored(packed.uniqueName, packed.status + ":" + packed.filename);
    }

    /** What a snapshot load returns for an entry committed under this name and description. */
    private SnapshotMetadata stored(String uniqueName, String description) {
        Snapshot s = Games.Snapshots.open(client, uniqueName, true).await(30, TimeUnit.SECONDS).getSnapshot();
        Games.Snapshots.commitAndClose(client, s, new SnapshotMetadataChange.Builder().setDescription(description).build());
        SnapshotMetadataBuffer all = Games.Snapshots.load(client, true).await(30, TimeUnit.SECONDS).getSnapshots();
        for (int i = 0; i < all.getCount(); i++)
            if (all.get(i).getUniqueName().equals(uniqueName)) return all.get(i);
        throw new AssertionError(uniqueName);
    }
}
