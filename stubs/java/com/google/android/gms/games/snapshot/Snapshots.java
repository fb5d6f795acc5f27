// Stand-in for Google Play services' Snapshots API: the snapshots of the signed-in local account are
// kept in a folder on this machine, named by the system property "retro8.snapshots.dir" (two
// simulated devices can share it) or else "snapshots" under the app's files folder. Each snapshot is
// <uniqueName>.data (its bytes), <uniqueName>.desc (its description) and <uniqueName>.png (its cover).
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Snapshots {
    static final int STATUS_SIGN_IN_REQUIRED = 4;
    static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    static final int STATUS_INTERNAL_ERROR = 1;

    private static File folder(GoogleApiClient client) {
        String dir = System.getProperty("retro8.snapshots.dir");
        File folder = dir != null ? new File(dir) : new File(client.getContext().getFilesDir(), "snapshots");
        folder.mkdirs();
        return folder;
    }

    private static File file(GoogleApiClient client, String uniqueName, String suffix) {
        return new File(folder(client), uniqueName + suffix);
    }

    /**
     * Reads the folder afresh on each call and ignores forceReload; Play services may answer from
     * its cache unless a reload is forced.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        synchronized (Snapshots.class) {
            List<SnapshotMetadata> list = new ArrayList<>();
            if (!client.isConnected())
                return new PendingResult<>(new LoadSnapshotsResult(new Status(STATUS_SIGN_IN_REQUIRED), list));
            String[] names = folder(client).list();
            Arrays.sort(names);
            try {
                for (String name : names) {
                    if (name.endsWith(".desc")) {
                        String uniqueName = name.substring(0, name.length() - 5);
                        list.add(new SnapshotMetadata(uniqueName, read(client, uniqueName)));
                    }
                }
            } catch (IOException e) {
                return new PendingResult<>(new LoadSnapshotsResult(new Status(STATUS_INTERNAL_ERROR), list));
            }
            return new PendingResult<>(new LoadSnapshotsResult(Status.SUCCESS, list));
        }
    }

    private static String read(GoogleApiClient client, String uniqueName) throws IOException {
        return new String(Files.readAllBytes(file(client, uniqueName, ".desc").toPath()), StandardCharsets.UTF_8);
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return open(client, metadata.getUniqueName(), false);
    }

    /** A snapshot created here is stored only when it is committed. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String uniqueName, boolean createIfNotFound) {
        synchronized (Snapshots.class) {
            if (!client.isConnected())
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SIGN_IN_REQUIRED), null));
            try {
                if (file(client, uniqueName, ".desc").exists()) {
                    byte[] data = Files.readAllBytes(file(client, uniqueName, ".data").toPath());
                    return new PendingResult<>(new OpenSnapshotResult(Status.SUCCESS,
                            new Snapshot(new SnapshotMetadata(uniqueName, read(client, uniqueName)), data)));
                }
            } catch (IOException e) {
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_INTERNAL_ERROR), null));
            }
            if (!createIfNotFound)
                return new PendingResult<>(new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND), null));
            return new PendingResult<>(new OpenSnapshotResult(Status.SUCCESS,
                    new Snapshot(new SnapshotMetadata(uniqueName, ""), new byte[0])));
        }
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        synchronized (Snapshots.class) {
            if (!client.isConnected())
                return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_SIGN_IN_REQUIRED)));
            String uniqueName = snapshot.getMetadata().getUniqueName();
            String description = change.getDescription() != null ? change.getDescription()
                    : snapshot.getMetadata().getDescription();
            try {
                Files.write(file(client, uniqueName, ".data").toPath(), snapshot.getSnapshotContents().readFully());
                if (change.getCoverImage() != null) {
                    try (OutputStream out = new FileOutputStream(file(client, uniqueName, ".png"))) {
                        change.getCoverImage().compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
                Files.write(file(client, uniqueName, ".desc").toPath(), description.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                return new PendingResult<>(new CommitSnapshotResult(new Status(STATUS_INTERNAL_ERROR)));
            }
            return new PendingResult<>(new CommitSnapshotResult(Status.SUCCESS));
        }
    }

    public PendingResult<DeleteSnapshotResult> delete(GoogleApiClient client, SnapshotMetadata metadata) {
        synchronized (Snapshots.class) {
            if (!client.isConnected())
                return new PendingResult<>(new DeleteSnapshotResult(new Status(STATUS_SIGN_IN_REQUIRED)));
            String uniqueName = metadata.getUniqueName();
            boolean found = file(client, uniqueName, ".desc").delete();
            file(client, uniqueName, ".data").delete();
            file(client, uniqueName, ".png").delete();
            return new PendingResult<>(new DeleteSnapshotResult(
                    found ? Status.SUCCESS : new Status(STATUS_SNAPSHOT_NOT_FOUND)));
        }
    }

    /** The local store never reports a conflict, so the snapshot is kept as it is. */
    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        return new PendingResult<>(new OpenSnapshotResult(Status.SUCCESS, snapshot));
    }

    /**
     * A fixed 3 MB whatever the client, where Play services asks the Games service for its limit.
     */
    public int getMaxDataSize(GoogleApiClient client) {
        return 3 * 1024 * 1024;
    }

    public static final class LoadSnapshotsResult implements Result {
        private final Status status;
        private final SnapshotMetadataBuffer snapshots;

        LoadSnapshotsResult(Status status, List<SnapshotMetadata> list) {
            this.status = status;
            this.snapshots = new SnapshotMetadataBuffer(list);
        }

        public Status getStatus() {
            return status;
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return snapshots;
        }

        /**
         * An empty body here; in Play services release frees the metadata buffer, which must not
         * be read afterwards.
         */
        public void release() {
        }
    }

    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** Null: the local store never holds two versions of one snapshot. */
        public String getConflictId() {
            return null;
        }
    }

    public static final class CommitSnapshotResult implements Result {
        private final Status status;

        CommitSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public static final class DeleteSnapshotResult implements Result {
        private final Status status;

        DeleteSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }
}
