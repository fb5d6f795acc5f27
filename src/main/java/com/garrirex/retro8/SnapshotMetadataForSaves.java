/*
 * A plain record that describes one ROM or saved-state file as a cloud snapshot, with helpers that
 * keep its derived unique name and hash in step with its fields.
 */
package com.garrirex.retro8;

import android.graphics.Bitmap;

import com.google.common.base.Strings;

public class SnapshotMetadataForSaves {

    String uniqueName;
    String filetype;
    String checkSum;
    Bitmap image;
    String filename;
    int hashedInfo;
    String status;
    String filepath; // local path
    long fileModTimeOnSync;
    int positionInMetaList;

    public void changeSlotNumber(int slotNumber) {
        // Slot 3 gives "s03"; the old extension is then swapped in the file name and unique name,
        // so "x.s01" becomes "x.s03".
        String newFileType = String.format("s%02d", slotNumber);

        this.filename = this.filename.replace(this.filetype, newFileType); //Needs to happen first!
        this.uniqueName = this.uniqueName.replace(this.filetype, newFileType);

        this.filetype = newFileType;
    }

    /**
     * Ignores extension and time, so records of the same file at different times hash alike.
     */
    public void calculateHash() {
        String paddedMd5 = Strings.padStart(this.checkSum, 4, '0');
        this.hashedInfo = (paddedMd5 + this.filename).hashCode();
    }

    public void buildUniqueName() {
        // Checksum C, extension "s01" and time 1234 give C + "s01" + "1234".
        this.uniqueName = this.checkSum + this.filetype + this.fileModTimeOnSync;
    }

    public void copySnapshotMetadataForSaves(SnapshotMetadataForSaves clone) {
        this.fileModTimeOnSync = clone.fileModTimeOnSync;
        this.filetype = clone.filetype;
        this.checkSum = clone.checkSum;
        this.uniqueName = clone.uniqueName;
        this.filename = clone.filename;
        this.hashedInfo = clone.hashedInfo;
        this.status = clone.status;
        this.positionInMetaList = clone.positionInMetaList;
        this.image = clone.image;
        this.filepath = clone.filepath;
    }
}
