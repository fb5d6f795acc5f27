package com.garrirex.retro8;

import android.app.Application;
import android.content.pm.Signature;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the state an installed package has, and small ROM files. */
final class TestSupport {
    private TestSupport() {}

    /** An installed package always carries its signing certificate; this build's is no market one. */
    static void installSignature(Application app) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
    }

    /** Writes an iNES ROM (one 16 KiB PRG bank, one 8 KiB CHR bank) whose bytes differ with seed. */
    static File writeRom(File dir, String name, int seed) throws IOException {
        dir.mkdirs();
        byte[] rom = new byte[16 + 16384 + 8192];
        rom[0] = 'N'; rom[1] = 'E'; rom[2] = 'S'; rom[3] = 0x1A; rom[4] = 1; rom[5] = 1;
        for (int i = 16; i < rom.length; i++) rom[i] = (byte) (i * 31 + seed * 97);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(rom);
        }
        return f;
    }
}
