/*
 * Checks the naming rules cloud sync uses for snapshot entries. Each test packs local files into
 * SnapshotMetadataForSaves, rebuilds SnapshotMetadata from the packed name and a "status:filename"
 * description, and parses it back. The first test packs a real ROM and its save state and expects
 * every field to survive the round trip. The second feeds hand-written descriptions to check how
 * status and file name are split. The third sets fields directly to show which of them the hash
 * depends on.
 */
package com.garrirex.retro8;

import android.app.Application;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** The rules cloud sync rests on: snapshot name packing and parsing, and SnapshotMetadataForSaves. */
@RunWith(RobolectricTestRunner.class)
public class SnapshotRulesTest {
    /**
     * JUnit deletes this folder after each test, so every test writes its ROM into a new empty
     * directory.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = ScanTest.freshApp();
    }

    @Test
    public void romAndStateEntriesParseBackToWhatWasPacked() throws Exception {
        SuperGNES.loadDatabase(app);
        File romFile = TestSupport.writeRom(tmp.newFolder("roms"), "Game.nes", 3);
        // Same folder and base name as the ROM with extension s02, so it is read as save slot 2 of
        // Game.nes, as the filetype check below shows.
        File stateFile = new File(romFile.getParent(), "Game.s02");
        Files.write(stateFile.toPath(), new byte[] {1, 2});
        // These times are in milliseconds, but the packed names carry whole seconds: 1500000000000
        // ms gives the suffix 1500000000, and 1600000000000 gives 1600000000.
        romFile.setLastModified(1500000000000L);
        stateFile.setLastModified(1600000000000L);
        RomInfo rom = new RomInfo();
        rom.loadFromFile(app, romFile, -1);
        // The ROM must be registered so fetchSavedStates can find its states by this id; addRom
        // returns the row id as an int, which RomInfo keeps as a string.
        rom.Id = Integer.toString(GameProvider.getInstance(app).addRom(romFile.getCanonicalPath(), "", "Game.nes", rom.CheckSum, "", new byte[0]));
        rom.FilePath = romFile.getCanonicalPath();

        SnapshotMetadataForSaves packedRom = SnapshotActions.packRomInfo(rom);
        // A ROM entry is named by its checksum, then its type "nes", then its modification time in
        // seconds.
        assertEquals(rom.CheckSum + "nes1500000000", packedRom.uniqueName);
        // The 4 passed here is kept as positionInMetaList and has no part in the name.
        SnapshotMetadataForSaves parsedRom = SnapshotActions.packMetaDataIntoForSaveData(stored(packedRom), 4);
        assertParsedAs(packedRom, parsedRom);
        assertEquals(4, parsedRom.positionInMetaList);

        // Index 0 is the Game.s02 state written above, the only state file in the folder.
        SavedStateInfo state = SavedStateInfo.fetchSavedStates(rom.Id)[0];
        SnapshotMetadataForSaves packedState = SnapshotActions.packSaveStateInfo(rom.CheckSum, state, -1);
        // State entries carry the slot extension s02 where a ROM entry has nes.
        assertEquals(rom.CheckSum + "s021600000000", packedState.uniqueName);
        SnapshotMetadataForSaves parsedState = SnapshotActions.packMetaDataIntoForSaveData(stored(packedState), 0);
        assertParsedAs(packedState, parsedState);
        // Service finds the entry of a local file by (checksum + file name).hashCode().
        assertEquals((rom.CheckSum + "Game.s02").hashCode(), parsedState.hashedInfo);
        // filetype "s02" without its first letter gives "02", which is slot number 2.
        assertEquals(2, Integer.parseInt(parsedState.filetype.substring(1)));
    }

    @Test
    public void descriptionGivesStatusBeforeTheFirstColonElseFile() throws Exception {
        // 40 characters of checksum, then the three-letter type s07, then 42 as the time suffix.
        String name = "0123456789012345678901234567890123456789s07" + 42;
        SnapshotMetadataForSaves marker = SnapshotActions.packMetaDataIntoForSaveData(stored(name, "delete:Odd:Name.s07"), 1);
        assertEquals("delete", marker.status);
        // Only the first colon splits the description, so the later colon stays in the file name.
        assertEquals("Odd:Name.s07", marker.filename);
        assertEquals(42, marker.fileModTimeOnSync);
        SnapshotMetadataForSaves leadingColon = SnapshotActions.packMetaDataIntoForSaveData(stored(name, ":Name.s07"), 1);
        assertEquals("file", leadingColon.status);
        assertEquals("Name.s07", leadingColon.filename);
        SnapshotMetadataForSaves noColon = SnapshotActions.packMetaDataIntoForSaveData(stored(name, "Name.s07"), 1);
        assertEquals("file", noColon.status);
        assertEquals("Name.s07", noColon.filename);
        // The hash comes from checksum and file name, and both descriptions give "Name.s07", so
        // the two values match.
        assertEquals(leadingColon.hashedInfo, noColon.hashedInfo);
    }

    @Test
    public void conflictCopyMovesToANewSlotAndHashIgnoresTheTime() {
        SnapshotMetadataForSaves mdfs = new SnapshotMetadataForSaves();
        mdfs.checkSum = "0123456789012345678901234567890123456789";
        mdfs.filetype = "s01";
        mdfs.filename = "Game.s01";
        mdfs.fileModTimeOnSync = 100;
        // The name and the hash are rebuilt by these calls once the fields are set.
        mdfs.buildUniqueName();
        mdfs.calculateHash();
        int before = mdfs.hashedInfo;
        mdfs.fileModTimeOnSync = 200;
        mdfs.buildUniqueName();
        mdfs.calculateHash();
        // Changing only the time from 100 to 200 leaves the hash as it was, since it covers
        // checksum and file name alone.
        assertEquals(before, mdfs.hashedInfo);

        // changeSlotNumber rewrites filetype, file name and uniqueName itself, with no
        // buildUniqueName after it, but the hash still needs calculateHash.
        mdfs.changeSlotNumber(3);
        mdfs.calculateHash();
        assertEquals("s03", mdfs.filetype);
        assertEquals("Game.s03", mdfs.filename);
        // The time 200 is kept: checksum + "s03" + "200".
        assertEquals(mdfs.checkSum + "s03200", mdfs.uniqueName);
        assertEquals((mdfs.checkSum + "Game.s03").hashCode(), mdfs.hashedInfo);
        assertNotEquals(before, mdfs.hashedInfo);
    }

    /**
     * Compares every field that the name and description carry; positionInMetaList is checked by
     * the caller.
     */
    private static void assertParsedAs(SnapshotMetadataForSaves packed, SnapshotMetadataForSaves parsed) {
        assertEquals(packed.checkSum, parsed.checkSum);
        assertEquals(packed.filetype, parsed.filetype);
        assertEquals(packed.fileModTimeOnSync, parsed.fileModTimeOnSync);
        assertEquals(packed.filename, parsed.filename);
        assertEquals(packed.status, parsed.status);
        assertEquals(packed.hashedInfo, parsed.hashedInfo);
    }

    private static SnapshotMetadata stored(SnapshotMetadataForSaves packed) {
        // Joins status and file name with a colon, the description form that parsing splits at its
        // first colon.
        return stored(packed.uniqueName, packed.status + ":" + packed.filename);
    }

    /** Snapshot metadata with this name and description, as a snapshot load hands it to the app. */
    private static SnapshotMetadata stored(String uniqueName, String description) {
        // ReflectionHelpers calls the two-string constructor directly, whatever its visibility.
        return ReflectionHelpers.callConstructor(SnapshotMetadata.class,
                ClassParameter.from(String.class, uniqueName), ClassParameter.from(String.class, description));
    }
}
