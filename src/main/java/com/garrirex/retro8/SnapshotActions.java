/*
 * Static helpers that move ROM and saved-state files to and from Play Games snapshots. Local files
 * become SnapshotMetadataForSaves records whose unique name joins the checksum, a three-character
 * extension and a modification time in seconds. Cloud metadata is parsed back into the same record
 * by splitting that name and a "status:filename" description. Opening goes through
 * processSnapshotOpenResult, which retries conflict resolution a bounded number of times. Each
 * await blocks its thread for up to timeoutTime seconds, and the two cloud-wide operations start
 * their own AsyncTask for that work.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

class SnapshotActions {

    /**
     * Bound for the resolve loop; because the loop tests with <=, resolveConflict can run up to
     * four times.
     */
    static final int retryCount = 3;
    static final long timeoutTime = 30;
    /**
     * Stored as positionInMetaList for records built from local files, which have no index in a
     * loaded cloud list.
     */
    private static final int doNotRemoveFromCloud = -1;
    /**
     * Width of the extension part of a unique name, such as "smc" or "s01".
     */
    private static final int lengthOfFileExtension = 3;
    /**
     * Width of the checksum at the start of a unique name; save-state checksums are left-padded
     * with '0' to this length so the name can be split by position.
     */
    private static final int lengthOfChecksum = 40;

    static Snapshot openSnapshot(SnapshotMetadata sMeta, Context context, GoogleApiClient client) {
        Snapshots.OpenSnapshotResult openSnapshotResult = Games.Snapshots.open(client, sMeta).await(timeoutTime, TimeUnit.SECONDS);
        return processSnapshotOpenResult(openSnapshotResult, context, client);

    }

    static Snapshot openSnapshot(String file, Context context, GoogleApiClient client) {
        // The true flag asks the service to create the snapshot when none has this name, so a new
        // unique name still opens.
        Snapshots.OpenSnapshotResult openSnapshotResult = Games.Snapshots.open(client, file, true).await(timeoutTime, TimeUnit.SECONDS);
        return processSnapshotOpenResult(openSnapshotResult, context, client);
    }

    /**
     * Any nonzero status other than 4004 and 4002 returns null. For 4004 the snapshot comes from
     * the last resolve result, once the conflict is resolved.
     */
    private static Snapshot processSnapshotOpenResult(Snapshots.OpenSnapshotResult result, Context context, GoogleApiClient client) {
        boolean mResolvingConflict = false;
        int status = result.getStatus().getStatusCode();
        if (status != 0) {
            switch (status) {
                case 4004:
                    // The resolve loop passes result.getSnapshot() as the chosen version; a null
                    // return leaves mResolvingConflict false, so the method returns null.
                    result = SnapshotActions.resolveSnapshotConflict(result, result.getSnapshot().getMetadata().getUniqueName(), client);
                    mResolvingConflict = result != null;
                    break;
                case 4002:
                    mResolvingConflict = true;
                    break;
                case 15:
                    // Shows a toast, then reaches the null return because mResolvingConflict stays
                    // false.
                    Toast.makeText(context, R.string.common_google_play_services_unknown_issue, Toast.LENGTH_LONG).show();
                    break;
            }

            if (mResolvingConflict) {
                return result.getSnapshot();
            } else {
                return null;
            }
        } else {
            return result.getSnapshot();
        }
    }

    static boolean packRomAndAllSavesForUpload(ArrayList<SnapshotMetadataForSaves> saveList, RomInfo selectedGame) {
        // The ROM record goes first, then one record per saved state. A saved state whose ROM id
        // no longer resolves adds a null entry, and the method returns true in every case.
        saveList.add(SnapshotActions.packRomInfo(selectedGame));
        SavedStateInfo[] ssInfo = SavedStateInfo.fetchSavedStates(selectedGame.Id);
        for (int x = 0; x < ssInfo.length; x++) {
            saveList.add(SnapshotActions.packSaveStateInfo(selectedGame.CheckSum, ssInfo[x], SnapshotActions.doNotRemoveFromCloud));
        }
        return true;
    }

    // Keeps resolving with the current snapshot until no conflict is left or the retries run out;
    // returns the last resolve result, or null when a conflict is still left.
    private static Snapshots.OpenSnapshotResult resolveSnapshotConflict(Snapshots.OpenSnapshotResult result, String uniqueName, GoogleApiClient client) {

        // Because of the <= test, resolveConflict runs at most retryCount + 1 times (4). It
        // returns null only when every try is used and a non-empty conflict id remains.
        int count = 0;
        while (result.getConflictId() != null && count <= SnapshotActions.retryCount) {
            // Each pass resolves the current conflict id with the current snapshot; the returned
            // result may carry a new conflict, which the next pass handles.
            result = Games.Snapshots.resolveConflict(client, result.getConflictId(), result.getSnapshot()).await(timeoutTime, TimeUnit.SECONDS);
            count++;
        }

        // Reached only when the loop ended on the count; a null or empty conflict id still counts
        // as resolved.
        if (count > SnapshotActions.retryCount) {
            if (result.getConflictId() != null && !result.getConflictId().isEmpty()) {
                return null;
            }
        }
        return result;
    }

    static String extractFileType(String filePath) {
        // Returns the text after the last dot, so "roms/game.smc" gives "smc"; with no dot,
        // lastIndexOf gives -1 and the whole path comes back.
        return filePath.substring(filePath.lastIndexOf(".") + 1);
    }

    static String getRomFilePath(String checkSum) {
        RomInfo romInfo;
        romInfo = GameProvider.fetchByCheckSum(checkSum);
        if (romInfo == null) {
            return null;
        } else {
            return romInfo.FilePath;
        }
    }

    static SnapshotMetadataForSaves packRomInfo(RomInfo romInfo) {
        SnapshotMetadataForSaves data = new SnapshotMetadataForSaves();
        data.checkSum = romInfo.CheckSum;
        data.filetype = extractFileType(romInfo.FilePath);
        romInfo.LoadImage();
        data.image = romInfo.Image;
        File file = new File(romInfo.FilePath);
        // lastModified is in milliseconds, so dividing by 1000 stores whole seconds, the unit that
        // ends the unique name; a missing file gives 0.
        data.fileModTimeOnSync = file.lastModified() / 1000L;
        data.filename = file.getName();
        data.filepath = romInfo.FilePath;
        // Needs checkSum, filetype and fileModTimeOnSync set above; the ROM checksum is not padded
        // here, unlike save states.
        data.buildUniqueName();
        data.positionInMetaList = SnapshotActions.doNotRemoveFromCloud;
        data.status = "file";
        // Runs last because the hash reads checkSum and filename.
        data.calculateHash();
        return data;
    }

    static SnapshotMetadataForSaves packSaveStateInfo(String checkSum, SavedStateInfo ssInfo, int metaPos) {
        // Left-pads to 40 characters, so a 38-character checksum gets two leading zeros and
        // packMetaDataIntoForSaveData can cut it back out by position.
        checkSum = Strings.padStart(checkSum, SnapshotActions.lengthOfChecksum, '0');
        RomInfo romInfo;
        romInfo = GameProvider.fetchById(ssInfo.romId);
        // Returns null when the save state's ROM is gone; packRomAndAllSavesForUpload adds that
        // null to its list.
        if (romInfo == null) {
            return null;
        }

        SnapshotMetadataForSaves data = new SnapshotMetadataForSaves();
        data.checkSum = checkSum;
        data.filetype = extractFileType(ssInfo.getFilePath());
        data.image = ssInfo.image;
        data.fileModTimeOnSync = ssInfo.getFileModTime(romInfo);
        // Can run before filename is set, since the unique name uses only checksum, extension and
        // time.
        data.buildUniqueName();
        data.filename = new File(ssInfo.getFilePath()).getName();
        data.filepath = ssInfo.getFilePath();
        data.positionInMetaList = metaPos;
        data.status = "file";
        data.calculateHash();
        return data;
    }

    /**
     * Rebuilds a record from cloud metadata, the inverse of the packing methods. With a
     * 40-character checksum, a name of that checksum + "s01" + "1234" splits into checkSum,
     * filetype "s01" and fileModTimeOnSync 1234. A name shorter than 43 characters throws
     * StringIndexOutOfBoundsException, and a non-numeric tail throws NumberFormatException.
     */
    static SnapshotMetadataForSaves packMetaDataIntoForSaveData(SnapshotMetadata sMeta, int metaPos) {
        SnapshotMetadataForSaves data = new SnapshotMetadataForSaves();

        data.uniqueName = sMeta.getUniqueName();

        // A 1x1 placeholder, since only metadata is read here and no cover image is fetched.
        data.image = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

        String description = sMeta.getDescription();
        // The description has the form "status:filename", as markSnapshotAsDeleted writes with
        // "delete:".
        int pos = description.indexOf(":");
        data.filename = description.substring(pos + 1); //:filename could contain a : so need verbose substring
        data.filepath = null;

        // With no colon, the whole description is the filename; a leading colon (pos 0) also falls
        // back to status "file".
        if (pos > 0) { //pos could be -1
            data.status = sMeta.getDescription().substring(0, pos);
        } else {
            data.status = "file";
        }
        data.checkSum = data.uniqueName.substring(0, SnapshotActions.lengthOfChecksum);
        data.filetype = data.uniqueName.substring(SnapshotActions.lengthOfChecksum, SnapshotActions.lengthOfChecksum + SnapshotActions.lengthOfFileExtension);
        data.fileModTimeOnSync = Long.parseLong(data.uniqueName.substring(SnapshotActions.lengthOfChecksum + SnapshotActions.lengthOfFileExtension));
        data.positionInMetaList = metaPos;
        // The hash depends only on checksum and filename, so it can match a local record with the
        // same pair.
        data.calculateHash();
        return data;
    }

    static boolean openSnapshotAndDownloadFile(Context context, String file, SnapshotMetadataForSaves mdForSaves, SnapshotMetadata snapshotMeta, GoogleApiClient client) {
        // A null snapshot from a failed open makes the read below throw, and the catch turns that
        // into false.
        Snapshot mGameSnapshot = SnapshotActions.openSnapshot(snapshotMeta, context, client);
        File target;
        // Uses the given path only when it is writable; otherwise the file goes to the internal
        // save directory under its bare file name.
        if ((file != null) && (GameProvider.isWriteable(file))) {
            target = new File(file);
        } else {
            target = new File(Settings.getInternalSavePath(new File(mdForSaves.filename).getName()));
        }
        // Only "file" records carry contents; any other status, such as "delete", returns true
        // without writing.
        if (mdForSaves.status.equals("file")) {
            try {
                SnapshotActions.convertByteArrayToFile(target, mGameSnapshot.getSnapshotContents().readFully());
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }

    static void convertByteArrayToFile(File output, byte[] data) throws IOException {
        BufferedOutputStream writer = null;
        try {
            writer = new BufferedOutputStream(new FileOutputStream(output));
            writer.write(data);
        } finally {
            if (writer != null) {

                // Runs even when write throws, so the stream is closed on both paths.
                writer.flush();
                writer.close();
            }
        }
    }

    static byte[] convertFileToByteArray(File input) throws IOException {
        InputStream inputStream = new FileInputStream(input);
        int offset = 0;
        // Sized from the file length when the method starts; a file that shrinks afterwards leaves
        // trailing zero bytes.
        byte[] bytes = new byte[(int) input.length()];
        int count = 0;
        // read may return fewer bytes than asked, so the loop goes on until the buffer is full or
        // read returns -1 at end of file.
        while (offset < bytes.length && count >= 0) {
            count = inputStream.read(bytes, offset, bytes.length - offset);
            if (count >= 0) {
                offset += count;
            }
        }
        inputStream.close();
        return bytes;
    }

    static void deleteAllCloudSnapshots(final GoogleApiClient client) {
        AsyncTask<Void, Void, Integer> deleteAllSnapShotsTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected final Integer doInBackground(Void... arg0) {
                //Load SnapShots
                ArrayList<SnapshotMetadata> mSnapshotMeta = new ArrayList<>();
                // The true flag forces a reload from the server instead of a cached list.
                Snapshots.LoadSnapshotsResult snapShotData = Games.Snapshots.load(client, true).await(SnapshotActions.timeoutTime, TimeUnit.SECONDS);

                if ((snapShotData != null) && (snapShotData.getStatus().isSuccess())) {


                    for (int i = 0; i < snapShotData.getSnapshots().getCount(); i++) {
                        mSnapshotMeta.add(i, snapShotData.getSnapshots().get(i));
                    }
                    for (int i = 0; i < mSnapshotMeta.size(); i++) {

                        // Deletes one snapshot at a time, each blocking up to timeoutTime seconds;
                        // a failed delete does not stop the loop.
                        Games.Snapshots.delete(client, mSnapshotMeta.get(i)).await(SnapshotActions.timeoutTime, TimeUnit.SECONDS);
                    }
                    snapShotData.release();
                    return 0;
                } else {

                    if (snapShotData != null) {
                        snapShotData.release();
                    }
                    return -1;
                }
            }
        };
        // Returns at once; the load and deletes run on the AsyncTask background thread.
        deleteAllSnapShotsTask.execute();
    }

    /**
     * Replaces a cloud save with a deletion marker. It finds the snapshot whose hash matches
     * mdForSaves and deletes it, then creates an empty snapshot named with the current time and
     * described as "delete:" plus the filename. The callback, when not null, gets the result on
     * the main thread.
     */
    static void markSnapshotAsDeleted(final SnapshotMetadataForSaves mdForSaves, final GoogleApiClient client, final SnapshotCallback callback) {
        AsyncTask<Void, Void, Boolean> markSnapshotAsDeletedTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected final Boolean doInBackground(Void... arg0) {

                ArrayList<SnapshotMetadata> mSnapshotMeta = new ArrayList<>();
                Snapshots.LoadSnapshotsResult snapShotData = Games.Snapshots.load(client, true).await(SnapshotActions.timeoutTime, TimeUnit.SECONDS);
                SnapshotMetadata targetSnap = null;
                if ((snapShotData != null) && (snapShotData.getStatus().isSuccess())) {

                    for (int i = 0; i < snapShotData.getSnapshots().getCount(); i++) {
                        mSnapshotMeta.add(i, snapShotData.getSnapshots().get(i));
                    }
                    for (int i = 0; i < mSnapshotMeta.size(); i++) {
                        SnapshotMetadata test = mSnapshotMeta.get(i);
                        SnapshotMetadataForSaves testMf = SnapshotActions.packMetaDataIntoForSaveData(test, i);
                        // Compares hashes of checksum plus filename; the first match wins, and any
                        // later snapshots with the same pair are left in place.
                        if (testMf.hashedInfo == mdForSaves.hashedInfo) {
                            targetSnap = test;
                            break;
                        }
                    }
                    Snapshots.DeleteSnapshotResult res;
                    if (targetSnap != null) {

                        res = Games.Snapshots.delete(client, targetSnap).await(SnapshotActions.timeoutTime, TimeUnit.SECONDS);
                    } else {

                        // No matching snapshot: nothing is deleted, no marker is written, and the
                        // task still reports true.
                        snapShotData.release();
                        return true;
                    }
                    snapShotData.release();
                    if ((res == null) || (res.getStatus().isSuccess())) {

                        // The new time in seconds gives a unique name that differs from the
                        // deleted one; this also changes the caller's record.
                        mdForSaves.fileModTimeOnSync = System.currentTimeMillis() / 1000L;
                        mdForSaves.buildUniqueName();
                        Snapshots.OpenSnapshotResult snapShotData2;
                        try {

                            snapShotData2 = Games.Snapshots.open(client, mdForSaves.uniqueName, true).await(SnapshotActions.timeoutTime, TimeUnit.SECONDS);
                        } catch (Exception ex) {

                            return false;
                        }
                        if ((snapShotData2 != null) && (snapShotData2.getStatus().isSuccess())) {

                            Snapshot mSnapshot;
                            byte[] emptyBody = new byte[0];
                            mSnapshot = snapShotData2.getSnapshot();
                            SnapshotContents writeSnap = mSnapshot.getSnapshotContents();
                            writeSnap.writeBytes(emptyBody);

                            SnapshotMetadataChange smeta = new SnapshotMetadataChange.Builder().setDescription("delete:" + mdForSaves.filename).build();
                            try {
                                // The commit result's status is not checked; only a thrown
                                // exception gives false.
                                Games.Snapshots.commitAndClose(client, mSnapshot, smeta).await(SnapshotActions.timeoutTime, TimeUnit.SECONDS);
                            } catch (Exception ex) {

                                return false;
                            }
                            return true;
                        } else {

                            return false;
                        }
                    } else {

                        return false;
                    }
                } else {

                    if (snapShotData != null) {
                        snapShotData.release();
                    }
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (callback != null) {
                    callback.onComplete(result);
                }
            }
        };
        markSnapshotAsDeletedTask.execute();
    }

    interface SnapshotCallback {

        void onComplete(boolean result);
    }

}
