// Stand-in for Google Play services' SnapshotContents: the bytes of an open snapshot.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

public final class SnapshotContents {
    private byte[] data;

    SnapshotContents(byte[] data) {
        this.data = data;
    }

    public boolean writeBytes(byte[] content) {
        data = content.clone();
        return true;
    }

    public byte[] readFully() throws IOException {
        return data.clone();
    }
}
