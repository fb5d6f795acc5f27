// Stand-in for Google Play services' SnapshotMetadataBuffer: the list a snapshot load returns.
package com.google.android.gms.games.snapshot;

import java.util.List;

public final class SnapshotMetadataBuffer {
    private final List<SnapshotMetadata> items;

    SnapshotMetadataBuffer(List<SnapshotMetadata> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public SnapshotMetadata get(int position) {
        return items.get(position);
    }
}
