package com.garrirex.retro8;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
 * Class to represent Saved State Information
 * The actual State data is saved separately in a file (does not appear here)
 */
public class SavedStateInfo {

    /**
     * Leaves every field at its default; the fetch methods fill it through loadByCursor or
     * loadByCursorNoImage.
     */
    public SavedStateInfo() {
    }

    public SavedStateInfo(String romID, int slot) {
        this.romId = romID;
        this.slot = slot;
        // No image yet, so save() stores an empty byte array in the image column.
        this.image = null;
    }

    public String id;
    public String romId;
    public String romName;
    public String stateName;
    public boolean hasImage;
    public int slot;
    public String created;
    public Bitmap image;
    /**
     * save() moves this value: STATE_UNINITIALIZED becomes STATE_DEFAULT, STATE_FROM_CLOUD becomes
     * STATE_UNINITIALIZED, and STATE_DEFAULT stays as it is.
     */
    public int syncState = STATE_DEFAULT;

    // Sync State values
    public static final int STATE_UNINITIALIZED = 0;
    /**
     * hasBeenModifiedSinceSync() is true for this value and for STATE_FROM_CLOUD. Only
     * STATE_UNINITIALIZED counts as unmodified, and save() gives that value only to a state that
     * was just written from the cloud.
     */
    public static final int STATE_DEFAULT = 1; // default, locally generated state
    public static final int STATE_FROM_CLOUD = -1; // from the cloud

    /**
     * Return true if this is the Auto-Save Slot
     */
    public boolean isAutoSave() {
        // Slot 0 is reserved for auto-save; manual slots are numbered from 1.
        return slot == 0;
    }

    /**
     * Returned a formatted date string
     */
    public String getFormatted() {
        // A new instance or a row with a null created column has no timestamp.
        if (created == null) return "No time";

        // Change 2015-06-07 17:22:08 to Sunday, June 07
        SimpleDateFormat sqlDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // MMMMM prints the full month name, as in "June".
        SimpleDateFormat simpleDate = new SimpleDateFormat("EEEE, MMMMM dd");

        try {
            // Good date from SQL, reformat it
            Date temp = sqlDate.parse(created);
            return simpleDate.format(temp);
        } catch (ParseException e) {
            // Bad date from SQL - just return it
            return created;
        }
    }

    /**
     * save() turns STATE_FROM_CLOUD into STATE_UNINITIALIZED, so a state written from the cloud is
     * stored as not modified since sync. A later local save() moves it to STATE_DEFAULT.
     */
    public boolean saveFromCloud(Context context) {
        syncState = STATE_FROM_CLOUD;
        return save(context);
    }

    /**
     * Stamps the current time and writes this state as a new row when id is null, otherwise
     * updates the row with that id. The return value is whatever the database call returns.
     */
    public boolean save(Context context) {
        // Update creation time to the current date
        created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());

        // Update sync state
        if (syncState == STATE_UNINITIALIZED)
            syncState = STATE_DEFAULT;
        else if (syncState == STATE_FROM_CLOUD)
            syncState = STATE_UNINITIALIZED;

        // Check if this is an auto-save
        // If it is, set the name of the state to something nice with the date
        if (stateName == null || stateName.contains(context.getString(R.string.autosave)) || stateName.contains(context.getString(R.string.slot_number))) {
            // The name is rebuilt only while it is null or still holds a generated label, so a
            // name chosen by the user is kept. Example: slot 3 saved at 2015-06-07 17:22:08
            // becomes the slot_number text + "3\n2015-06-07 17:22:08".
            if (slot == 0) {
                stateName = context.getString(R.string.autosave) + '\n' + created;
            } else {
                stateName = context.getString(R.string.slot_number) + Integer.toString(slot) + '\n' + created;
            }
        }

        boolean rval;
        // A state with no screenshot is stored as a zero-length blob, and loadByCursor reads that
        // back as hasImage == false.
        byte[] imageBytes = image != null ? toByteArray(image) : new byte[0];

        if (id == null) {
            // id == null means a new entity - add a new DB entry
            rval = SuperGNES.database.addState(romId, imageBytes, slot, stateName, created, syncState);
        } else {
            // Update the existing entry
            rval = SuperGNES.database.updateState(id, romId, imageBytes, slot, stateName, created, syncState);
        }

        return rval;
    }

    public boolean copySaveState(int newSlot) {
        return SuperGNES.database.addState(romId, image != null ? toByteArray(image) : new byte[0], newSlot, stateName, created, syncState);
    }

    public static SavedStateInfo[] fetchSavedStates() {
        Cursor cursor = SuperGNES.database.fetchStates();
        // The array is sized from the cursor count, so every slot is filled in cursor order. An
        // empty result gives a zero-length array, never null.
        SavedStateInfo[] states = new SavedStateInfo[cursor.getCount()];
        SavedStateInfo state;
        int index = 0;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                state = new SavedStateInfo();
                // Skips the image blob. Callers that need the image call loadImage() afterwards.
                state.loadByCursorNoImage(cursor);
                states[index++] = state;
            }
        }
        // The cursor is closed on every path that returns normally.
        cursor.close();
        return states;
    }

    /**
     * Get all of the saved states for a given ROM ID
     *
     * @param romID Rom ID to look for
     * @return An array of the of SavedStateInfo for the given Rom ID
     */
    public static SavedStateInfo[] fetchSavedStates(String romID) {
        Cursor cursor = SuperGNES.database.fetchStates(romID);
        SavedStateInfo[] states = new SavedStateInfo[cursor.getCount()];
        SavedStateInfo state;
        int index = 0;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                state = new SavedStateInfo();
                state.loadByCursor(cursor);
                states[index++] = state;
            }
        }
        cursor.close();
        return states;
    }

    public static SavedStateInfo[] fetchSavedStatesNoAuto(String romID) {
        Cursor cursor = SuperGNES.database.fetchStatesNoAuto(romID);
        SavedStateInfo[] states = new SavedStateInfo[cursor.getCount()];
        SavedStateInfo state;
        int index = 0;
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                state = new SavedStateInfo();
                state.loadByCursor(cursor);
                states[index++] = state;
            }
        }
        cursor.close();
        return states;
    }

    /**
     * Fetch the saved state by slot, rom ID
     *
     * @param romID RomID for the state to retrieve
     * @param slot  Slot number (0 is auto-save)
     * @return true if a matching state was found and loaded into this instance
     */
    public boolean fetchBySlot(String romID, int slot) {
        Cursor cursor = SuperGNES.database.fetchBySlot(romID, slot);
        if (cursor == null || cursor.getCount() == 0) {
            if (cursor != null)
                cursor.close();
            return false;
        }
        // If several rows match, only the first one is loaded.
        cursor.moveToNext();
        loadByCursor(cursor);
        cursor.close();
        return true;
    }

    /**
     * Load saved state information from a database cursor, including the image
     *
     * @param cursor Database cursor to retrieve information from
     */
    public void loadByCursor(Cursor cursor) {
        // Reads the full query's column layout, where column 4 is the image blob.
        id = cursor.getString(idIndex);
        stateName = cursor.getString(stateNameIndex);
        created = cursor.getString(createdIndex);
        slot = cursor.getInt(slotIndex);
        byte[] bytes = cursor.getBlob(imageIndex);
        romId = cursor.getString(romIdIndex);
        syncState = cursor.getInt(syncStateIndex);
        // A zero-length blob means no screenshot, as save() writes for a null image.
        hasImage = bytes.length != 0;

        if (hasImage) {
            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            // 128-pixel-wide images are scaled 2x with filtering, so a 128x112 image becomes
            // 256x224. Other widths are kept as decoded.
            if (image != null && image.getWidth() == 128) {
                Matrix matrix = new Matrix();
                matrix.postScale(2f, 2f);
                image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
            }

        }
    }

    /**
     * Loads a SavedStateInfo from a cursor, but does NOT load the image
     * If an image is needed, you should use loadImage
     */
    public void loadByCursorNoImage(Cursor cursor) {
        id = cursor.getString(idIndex);
        stateName = cursor.getString(stateNameIndex);
        created = cursor.getString(createdIndex);
        slot = cursor.getInt(slotIndex);
        // In the no-image query, column 4 holds an integer flag instead of the blob, so
        // hasImageIndex shares its value with imageIndex.
        hasImage = cursor.getInt(hasImageIndex) != 0;
        romId = cursor.getString(romIdIndex);
        syncState = cursor.getInt(syncStateIndex);
        image = null;
    }

    // Convert from Bitmap to byte array.
    public byte[] toByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    // Get the filepath for the State Data
    public String getFilePath() {
        // Looks the ROM up by romId each call. Use getFilePath(RomInfo) when the RomInfo is
        // already at hand.
        return getFilePath(GameProvider.fetchById(romId));
    }

    public String getFilePath(RomInfo romInfo) {
        // Must get romInfo path to build path for this state
        String filePath;

        // With a directory in the path, the extension is replaced by the slot suffix:
        // "/roms/game.sfc" in slot 3 gives "/roms/game.s03". The name must then contain a '.'. A
        // bare file name gets the internal directory's path as a prefix plus the suffix:
        // "game.sfc" gives "<dir>/game.sfc.s03".
        String romPath = romInfo.FilePath;
        if (romPath.contains("/"))
            filePath = romPath.substring(0, romInfo.FilePath.lastIndexOf(".")) + String.format(".s%02d", slot);
        else
            filePath = Settings.getInternalDirectory().getPath() + "/" + romInfo.FilePath + String.format(".s%02d", slot);

        return filePath;
    }

    @Override
    public String toString() {
        return "romId: " + romId + " slot: " + slot + " stateName: " + stateName + " created: " + created;
    }

    // Load an image from binary data
    public void loadImage() {
        // Unlike loadByCursor, no 2x scaling is done here. A missing or empty blob leaves image
        // unchanged.
        byte[] image_bytes = SuperGNES.database.fetchStateImage(id);
        if (image_bytes != null && image_bytes.length > 0)
            image = BitmapFactory.decodeByteArray(image_bytes, 0, image_bytes.length);
    }

    public boolean hasBeenModifiedSinceSync(RomInfo romInfo) {
        return syncState != STATE_UNINITIALIZED;
    }

    public long getFileModTime(RomInfo romInfo) {
        // Seconds since the epoch. File.lastModified() returns 0 for a missing file, so this
        // returns 0 too.
        return new File(getFilePath(romInfo)).lastModified() / 1000L;
    }

    public void deleteState(RomInfo romInfo) {
        File fdelete;
        try {
            // If the path cannot be built, the method returns before the database row is touched,
            // so the row and the file stay.
            fdelete = new File(getFilePath(romInfo));
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Delete state file from filesystem
        if (fdelete.exists()) {
            // The file goes first, then the row. A missing file still lets the row be deleted.
            fdelete.delete();
        }
        // Delete from database
        SuperGNES.database.deleteState(id);
    }

    // Helper variable for database indexes
    static final private int idIndex = 0;
    static final private int stateNameIndex = 1;
    static final private int createdIndex = 2;
    static final private int slotIndex = 3;
    static final private int imageIndex = 4;
    static final private int romIdIndex = 5;
    static final private int syncStateIndex = 6;
    static final private int hasImageIndex = 4;
}
