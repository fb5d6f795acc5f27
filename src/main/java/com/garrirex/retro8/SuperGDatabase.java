/*
 * Wraps one SQLite database holding ROM entries, their save states, cheat codes and a table of
 * file revisions keyed by canonical path. The nested helper creates all four tables on first use
 * and migrates older schema versions. open() must run before any query, because every other method
 * works through the db field it sets. Query methods hand back raw Cursors that the caller must
 * close, and many of them log and return null when the query throws. Writes go through
 * ContentValues, and most updates to roms also set last_modified to the current time in
 * milliseconds.
 */
package com.garrirex.retro8;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class SuperGDatabase {

	public static final String DB_NAME = "supergnes.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version on the
	 * next open.
	 */
	public final static int DB_VERSION = 15;
	public final static String DB_TABLE_ROMS = "roms";
	public final static String DB_TABLE_CHEATCODES = "cheatcodes";
	public final static String DB_TABLE_GAMEGENIE = "gamegenie";
	public final static String DB_TABLE_STATES = "states";
	public static final String DB_TABLE_REVISIONS = "revisions";

	/**
	 * file_path is declared COLLATE NOCASE, so equality tests on it ignore letter case even
	 * without an explicit collation in the query.
	 */
	private static final String DB_TABLE_CREATE_ROMS = "CREATE TABLE " + DB_TABLE_ROMS + " ("
			+ "id integer primary key autoincrement,"
			+ "title_name TEXT,"
			+ "rom_name TEXT,"
			+ "checksum TEXT,"
			+ "file_path TEXT COLLATE NOCASE,"
			+ "image_file BLOB,"
			+ "cheats_last_cached INTEGER,"
			+ "profile TEXT,"
			+ "ignorechecksum integer,"
			+ "favorite integer,"
			+ "archive_index integer,"
			+ "emulator_engine integer,"
			+ "user_coverart integer, "
			+ "last_modified integer, "
			+ "cover_gen_code TEXT);";

	private static final String DB_TABLE_CREATE_STATES = "CREATE TABLE states ("
			+ " id integer primary key autoincrement, "
			+ " state_name varchar(60), "
			+ " created datetime, "
			+ " slot integer,"
			+ " state_image blob, "
			+ " rom_id integer, "
			+ "modifiedState integer(8));";

	private static final String DB_TABLE_CREATE_CHEATCODES = "CREATE TABLE cheatcodes ("
			+ " id integer primary key autoincrement, "
			+ " rom_id integer, "
			+ " code varchar(129), "
			+ " description varchar(128), "
			+ " active char(1), "
			+ " type integer"
			+ " );";

	private static final String DB_TABLE_CREATE_REVISIONS = "CREATE TABLE revisions ("
			+ " id integer primary key autoincrement, "
			+ " path TEXT COLLATE NOCASE, "
			+ " revision varchar(60), "
			+ " last_modified integer"
			+ " );";

	/**
	 * The helper built in the constructor is replaced by a fresh one each time open() runs.
	 */
	private DatabaseHelper dbHelper;
	private Context mContext;
	/**
	 * Null until open() runs; every query and write below goes through it.
	 */
	SQLiteDatabase db;

	public SuperGDatabase(Context context) {
		dbHelper = new DatabaseHelper(context);
		mContext = context;
	}

	/**
	 * Returns this, so a caller can chain construction, open() and a query.
	 */
	public SuperGDatabase open() {
		dbHelper = new DatabaseHelper(mContext);
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		// Closing the helper also closes the database that open() obtained from it, so db must not
		// be used afterwards.
		dbHelper.close();
	}

	public Cursor fetchRoms()
	{
		return fetchRoms(false);
	}
	
	/**
	 * Reads LENGTH(image_file) as image_size instead of the blob itself, so the list gets the
	 * cover size without loading cover bytes. Rows sort by title_name, or by rom_name when the
	 * title is an empty string, ignoring case; for example, a title "" with rom name "zelda" sorts
	 * as "zelda". Returns null if the query throws.
	 */
	public Cursor fetchRoms(boolean showFavoritesOnly)
	{
		Cursor c = null;
		try {
			StringBuilder query = new StringBuilder("SELECT ")
			.append(" id, file_path, title_name, rom_name, ")
			.append(" checksum, ")
			.append(" cheats_last_cached, ")
			.append(" LENGTH(image_file) AS image_size, ")
			.append(" archive_index, ")
			.append(" emulator_engine, ")
			.append(" user_coverart, ")
			.append(" last_modified, ")
			.append(" cover_gen_code FROM ")
			.append(DB_TABLE_ROMS)
			.append((showFavoritesOnly ? " WHERE favorite != 0" : "")
					+ " ORDER BY CASE WHEN LENGTH(title_name) = 0 THEN rom_name ELSE title_name END COLLATE NOCASE");

			c = db.rawQuery(query.toString(), null);
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}
		
		return c;
	}


	/**
	 * OR means a row matches on either rom_name or checksum alone, so the cursor may hold several
	 * ids.
	 */
	public Cursor findRomId(String romname, String checksum) {

		Cursor c = null;

		try {
			c = db.rawQuery("SELECT id FROM " + DB_TABLE_ROMS + " WHERE "
					+ "rom_name = ? OR checksum = ?", new String[]{ romname, checksum } );
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}

		return c;
	}

	/**
	 * The columns come back in a fixed order that fetchRomByFile and fetchRomByCheckSum share: the
	 * unnamed LENGTH(image_file) is at index 6 and profile at index 7. Unlike the list queries, an
	 * exception here is not caught.
	 */
	public Cursor fetchRom(String romid) {
		return db.rawQuery("SELECT id, file_path, title_name, rom_name, " +
				"checksum, " +				
				"cheats_last_cached, " +
				"LENGTH(image_file), " +
				"profile, " +
				"ignorechecksum, " +
				"archive_index, " +
				"emulator_engine, " + 
				"user_coverart, " + 
				"last_modified, " + 
				"cover_gen_code " + 
				"FROM " + DB_TABLE_ROMS + " " +
				"WHERE id = ?", new String[] {romid} );
	}

	public Cursor fetchRomByFile(String romFilePath) {
		return db.rawQuery("SELECT id, file_path, title_name, rom_name, " +
				"checksum, " +
				"cheats_last_cached, " +
				"LENGTH(image_file), " +
				"profile, " +
				"ignorechecksum, " +
				"archive_index, " +
				"emulator_engine, " + 
				"user_coverart, " + 
				"last_modified, " + 
				"cover_gen_code " + 				
				"FROM " + DB_TABLE_ROMS + " " +
				"WHERE file_path = ? COLLATE NOCASE", new String[] {romFilePath} );
	}
	
	public Cursor fetchRomByCheckSum(String checksum) {
		return db.rawQuery("SELECT id, file_path, title_name, rom_name, " +
				"checksum, " +
				"cheats_last_cached, " +
				"LENGTH(image_file), " +
				"profile, " +
				"ignorechecksum, " +
				"archive_index, " +
				"emulator_engine, " + 
				"user_coverart, " + 
				"last_modified, " + 
				"cover_gen_code " + 				
				"FROM " + DB_TABLE_ROMS + " " +
				"WHERE checksum = ? COLLATE NOCASE", new String[] {checksum} );
	}
	

	/**
	 * Returns null when the query throws, when no row has this id, or when the stored image is
	 * NULL.
	 */
	public byte[] fetchRomImage(String romid) {
		Cursor mImageCursor = null;

		try {
			mImageCursor = db.rawQuery("SELECT image_file FROM roms WHERE id = ?", new String[]{romid} );
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			if (mImageCursor != null)
				mImageCursor.close();
			return null;
		}

		byte[] imageBytes = null;

		if (mImageCursor != null)
		{
			if (mImageCursor.getCount() > 0) {
				if (mImageCursor.moveToNext()) {
					imageBytes = mImageCursor.getBlob(0);
				}
			}

			mImageCursor.close();
		}

		return imageBytes;
	}

	/**
	 * title_name wins when it is non-empty, otherwise rom_name is used. A NULL title_name returns
	 * the literal "Error", no matching row returns "", and a failing query returns null.
	 */
	public String fetchRomName(String romid) {

		Cursor NameCursor = null;

		String romName = "";
		try {
			NameCursor = db.rawQuery("SELECT rom_name, title_name FROM roms WHERE id = ?", new String[]{romid} );
		} catch (Exception e) {
			if (NameCursor != null)
				NameCursor.close();

			return null;
		}

		if (NameCursor != null && NameCursor.getCount() > 0) {

			if (NameCursor.moveToNext()) {
				romName = NameCursor.getString(0);

				String titleName = NameCursor.getString(1);
				if (titleName != null)
				{
					if (titleName.length() > 0) {
						romName = titleName;
					}
				}
				else
				{
					NameCursor.close();
					return "Error";
				}

			}

			NameCursor.close();
		}
		else if (NameCursor != null)
			NameCursor.close();

		return romName;
	}

	public byte[] fetchStateImage(String stateid) {
		byte[] imageBytes = null;
		Cursor mImageCursor = null;

		try {
			mImageCursor = db.rawQuery("SELECT state_image FROM states WHERE id = ?", new String[]{stateid} );
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			if (mImageCursor != null)
				mImageCursor.close();
			return null;
		}

		if (mImageCursor != null && mImageCursor.getCount() > 0) {
			if (mImageCursor.moveToNext()) {

				imageBytes = mImageCursor.getBlob(0);
			}

			mImageCursor.close();
		}

		return imageBytes;
	}

	/**
	 * Cheats and states for the ROM are removed before the ROM row itself; the result reflects
	 * only whether the roms row existed.
	 */
	public boolean deleteRom(String romid) {

		db.delete(DB_TABLE_CHEATCODES, "rom_id = ?", new String[]{romid});
		db.delete(DB_TABLE_STATES, "rom_id = ?", new String[]{romid});
		return db.delete(DB_TABLE_ROMS, "id = ?", new String[]{romid}) > 0;
	}

	public boolean deleteState(String stateId) {
		return db.delete(DB_TABLE_STATES, "id = ?", new String[]{stateId}) > 0;
	}

	public String findRomIdbyPath(String romPath) {
		Cursor c = null;

		try {

			// LIKE compares ASCII letters without regard to case.
			c = db.rawQuery("SELECT id FROM roms WHERE file_path LIKE ?", new String[] {romPath});

			if (c != null && c.getCount() > 0) {
				if (c.moveToFirst()) {
					return c.getString(0);
				}
			}

		} finally {
			if (c != null) {
				c.close();
			}
		}

		return null;
	}
	
	/**
	 * Matches on rom_id and slot rather than a state id, so every state row in that slot for the
	 * ROM is removed.
	 */
	public boolean deleteState(SavedStateInfo ssi) {
		if (ssi == null)
			return false;

		return db.delete(DB_TABLE_STATES, "rom_id = ? and slot = ?", new String[] { ssi.romId, Integer.valueOf(ssi.slot).toString() }) > 0;
	}

	/**
	 * Sets title, cover bytes and the user-cover flag together; passing a null img stores NULL in
	 * image_file.
	 */
	public boolean updateRom( String id, String title, byte[] img, boolean set_cover) {
		ContentValues args = new ContentValues();
		args.put("title_name", title);
		args.put("image_file", img);
		args.put("user_coverart", set_cover ? 1 : 0);
		args.put("last_modified", (new Date()).getTime());

		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	public boolean updateRomName( String id, String title) {
		ContentValues args = new ContentValues();
		args.put("title_name", title);
		args.put("last_modified", (new Date()).getTime());
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}
	
	public boolean updateRomFilePath( String id, String filePath) {
		ContentValues args = new ContentValues();
		args.put("file_path", filePath);
		args.put("last_modified", (new Date()).getTime());
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	public boolean updateRomProfile( String id, String profile) {
		ContentValues args = new ContentValues();
		args.put("profile", profile);
		args.put("last_modified", (new Date()).getTime());
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	/**
	 * Clears the profile from every ROM using it and reports whether at least one row changed.
	 */
	public boolean removeProfile( String profile) {
		ContentValues args = new ContentValues();
		args.put("profile", (String)null);
		args.put("last_modified", (new Date()).getTime());		
		return db.update(DB_TABLE_ROMS, args, "profile = ?", new String[]{profile}) > 0;
	}

	/**
	 * New ROMs start with archive index, engine and user cover at 0. insert returns -1 on failure,
	 * and the cast keeps that as -1; otherwise the result is the new row id.
	 */
	public int addRom( String file_path, String title_name, String rom_name,
			String checksum, String coverart_gen_code, byte[] img
	) {
		ContentValues args = new ContentValues();
		args.put("file_path", file_path);
		args.put("title_name", title_name);
		args.put("rom_name", rom_name);
		args.put("checksum", checksum);
		args.put("image_file", img);
		args.put("archive_index", 0);
		args.put("emulator_engine", 0);
		args.put("user_coverart", 0);
		args.put("last_modified", (new Date()).getTime());
		args.put("cover_gen_code", coverart_gen_code);
		return (int)db.insert(DB_TABLE_ROMS, null, args);
	}

	/**
	 * Returns all columns, including the full state_image blob, for states of one ROM in one slot.
	 */
	public Cursor fetchBySlot(String rom_id, int slot) {

		String query = "SELECT id, state_name, created, slot, state_image, rom_id, modifiedState FROM states WHERE rom_id = ? AND " +
				" slot = ?";

		Cursor cursor = null;

		try {
			cursor = db.rawQuery(query, new String[]{String.valueOf(rom_id), String.valueOf(slot)});
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}

		return cursor;

	}

	/**
	 * Lists states for all ROMs, newest first, leaving out slot 0 and reading only the image
	 * length rather than its bytes.
	 */
	public Cursor fetchStates()
	{
		Cursor mCursor = null;
		final String query = "SELECT id, state_name, created, slot, LENGTH(state_image), rom_id, modifiedState FROM " + DB_TABLE_STATES + " WHERE slot != 0 ORDER BY created DESC";
		try {
			mCursor = db.rawQuery(query, null);
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}

		return mCursor;
	}

	/**
	 * Unlike fetchStatesNoAuto, this includes slot 0.
	 */
	public Cursor fetchStates(String rom_id)
	{
		final String query = "SELECT * FROM " + DB_TABLE_STATES + " WHERE rom_id = ? ORDER BY slot";

		Cursor mCursor = null;

		try {
			mCursor = db.rawQuery(query, new String[]{String.valueOf(rom_id)});
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}

		return mCursor;
	}

	public Cursor fetchStatesNoAuto(String rom_id)
	{
		final String query = "SELECT * FROM " + DB_TABLE_STATES + " WHERE rom_id = ? and slot != 0 ORDER BY slot";

		Cursor mCursor = null;

		try {
			mCursor = db.rawQuery(query, new String[]{String.valueOf(rom_id)});
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}

		return mCursor;
	}

	// Insert save state
	public boolean addState(
			String rom_id,
			byte[] statebytes,
			int slot,
			String state_name,
			String state_date,
			long mModifiedState
	) {
		ContentValues args = new ContentValues();
		args.put("state_name", state_name);
		args.put("created", state_date);
		args.put("slot", slot);
		args.put("state_image", statebytes);
		args.put("rom_id", rom_id);
		args.put("modifiedState", mModifiedState);
		return db.insert(DB_TABLE_STATES, null, args) > 0;
	}

	// Update save state
	public boolean updateState(
			String state_id,
			String rom_id,
			byte[] statebytes,
			int slot,
			String state_name,
			String state_date,
			long mModifiedState
	) {
		ContentValues args = new ContentValues();
		args.put("state_name", state_name);
		args.put("created", state_date);
		args.put("slot", slot);
		args.put("modifiedState", mModifiedState);
		// A null statebytes leaves the stored state_image as it was, so only the metadata changes.
		if (statebytes != null)
			args.put("state_image", statebytes);
		args.put("rom_id", rom_id);
		return db.update(DB_TABLE_STATES, args, "id = ?", new String[]{state_id}) > 0;
	}

	public Cursor fetchAllCheats(String romID) {
		Cursor mCheatCodesCursor = null;
		
		try {
			mCheatCodesCursor = db.rawQuery("SELECT * FROM " + DB_TABLE_CHEATCODES + 
						                    " WHERE rom_id = ?", new String[]{romID} );
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}
		
		return mCheatCodesCursor;
	}

	public Cursor fetchCheatByCode(String romID, String cheatcode) {
		Cursor mCheatCodesCursor = null;
		
		try {
			mCheatCodesCursor = db.rawQuery("SELECT * FROM " + DB_TABLE_CHEATCODES + 
						     				" WHERE rom_id = ? and code = ?", new String[]{romID, cheatcode} );
		} catch (Exception e) {
			Log.e("RETRO8", e.getMessage());
			return null;
		}
		
		return mCheatCodesCursor;
	}

	/**
	 * Each entry is read as index 1 code, index 2 description and index 3 type; index 0 is not
	 * read here. A code already stored for this ROM is skipped, so running the same list twice
	 * adds nothing new.
	 */
	public void insertCheats(String id, ArrayList<String[]> codelist) {
		if (codelist.isEmpty()) {
			return;
		}
		
		for (String[] s : codelist) {
			Cursor mCheatCodesCursor = fetchCheatByCode(id, s[1]);
			
			int cursorCount = 0;
			if (mCheatCodesCursor != null) {
				cursorCount = mCheatCodesCursor.getCount();				
			}
			
			if (cursorCount == 0) {
				ContentValues args = new ContentValues();
				args.put("rom_id", id);
				args.put("code", s[1]);
				args.put("description", s[2]);
				// active is declared char(1), which has text affinity in SQLite, so this integer 0
				// is stored as the text "0", the same value the other methods write.
				args.put("active", 0);
				args.put("type", s[3]);
				db.insert(DB_TABLE_CHEATCODES, null, args);
			}
			
			if (mCheatCodesCursor != null)
				mCheatCodesCursor.close();
		}
	}

	// Mark rom the cheats last update timestamps
	public boolean updateCheatsLastCached(String id, long timestamp) {

		ContentValues args = new ContentValues();
		args.put("cheats_last_cached", timestamp);

		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	public void markCheatActiveOrInactive(String id, boolean val) {
		ContentValues args = new ContentValues();
		args.put("active", val ? "1" : "0");
		db.update(DB_TABLE_CHEATCODES, args, " id = ?", new String[]{id});		
	}
	
	public void disableCheats(String id) {
		ContentValues args = new ContentValues();
		args.put("active", "0");
		db.update(DB_TABLE_CHEATCODES, args, " rom_id = ?", new String[]{id});		
	}
	
	/**
	 * last_insert_rowid() is read on the same connection right after the insert, so it gives the
	 * id of the row just added when the insert succeeds.
	 */
	public int addCheat(String romID, String cheatCode, String cheatDesc, int cheatType) {
		ContentValues args = new ContentValues();
		args.put("rom_id", romID);
		args.put("code", cheatCode);
		args.put("description", cheatDesc);
		args.put("active", "0");
		args.put("type", cheatType);
		
		db.insert(DB_TABLE_CHEATCODES, null, args);
		Cursor newIdCursor = db.rawQuery("SELECT last_insert_rowid()", null);
		newIdCursor.moveToNext();
		int newId = newIdCursor.getInt(0);									
		newIdCursor.close();
		return newId;
	}
	
	public boolean deleteCheat(String cheatID) {
		return db.delete(DB_TABLE_CHEATCODES, "id = ?", new String[]{cheatID}) > 0;
	}

	public boolean setCheckSumIgnore(String id, boolean ignore) {
		ContentValues args = new ContentValues();
		args.put("ignorechecksum", ignore ? 1 : 0);
		args.put("last_modified", (new Date()).getTime());
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	public boolean romFavorite(String id, boolean favorite) {
		ContentValues args = new ContentValues();
		args.put("favorite", favorite ? 1 : 0);
		args.put("last_modified", (new Date()).getTime());
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}
	
	public boolean setArchiveIndex(String id, int index) {
		ContentValues args = new ContentValues();
		args.put("archive_index", index);
		args.put("last_modified", (new Date()).getTime());		
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	public boolean setEmulationEngine(String id, int engine) {
		ContentValues args = new ContentValues();
		args.put("emulator_engine", engine);
		args.put("last_modified", (new Date()).getTime());
		return db.update(DB_TABLE_ROMS, args, "id = ?", new String[]{id}) > 0;
	}

	/**
	 * Works as an upsert: it updates the row whose path equals the file's canonical path, and
	 * inserts one with that path only when no row changed. Failing to resolve the canonical path
	 * returns false without touching the table.
	 */
	public boolean updateRevisionedFile(File file, String rev, long modtime) {
		
		try {
			
			ContentValues args = new ContentValues();
			if (rev == null) {
				args.putNull("revision");
			} else {
				args.put("revision", rev);
			}
			args.put("last_modified", modtime);
			if (db.update(DB_TABLE_REVISIONS, args, "path = ?", new String[]{file.getCanonicalPath()}) > 0) {
				return true;
			}
			
			args.put("path", file.getCanonicalPath());
			return (db.insert(DB_TABLE_REVISIONS, null, args) > 0);
			
		} catch (IOException e) {
			return false;
		}
		
	}
	
	public Cursor fetchRevisionedFiles() {
		Cursor c = null;
		try {
			// A failing query is ignored and the method returns null.
			c = db.rawQuery("SELECT * FROM " + DB_TABLE_REVISIONS, null);
		} catch (Exception e) {
		}
		return c;
	}
	
	public boolean removeRevisionedFile(File file) {
		
		try {
			
			if (db.delete(DB_TABLE_REVISIONS, "path = ?", new String[]{file.getCanonicalPath()}) > 0) {
				return true;
			}
			
		} catch (IOException e) {
		}
		
		return false;
		
	}	

	public boolean revisionedFileExists(File file) {
		Cursor c = null;
		
		try {
			c = db.rawQuery("SELECT revision FROM " + DB_TABLE_REVISIONS + " WHERE path = ?", new String[]{file.getCanonicalPath()});
			if (c != null) {
				// A row with a NULL revision still counts as existing.
				if ((c.getCount() != 0) && c.moveToNext()) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return false;
	}
	
	public boolean clearRevisionTable() {
		// The where clause "1" matches every row, so an already empty table returns false.
		return db.delete(DB_TABLE_REVISIONS, "1", null) != 0;
	}
	
	static class DatabaseHelper extends SQLiteOpenHelper 
	{
		DatabaseHelper(Context context)
		{
			super(context, DB_NAME, null, DB_VERSION);

		}

		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			db.execSQL(DB_TABLE_CREATE_ROMS);
			db.execSQL(DB_TABLE_CREATE_STATES);			
			db.execSQL(DB_TABLE_CREATE_CHEATCODES);
			db.execSQL(DB_TABLE_CREATE_REVISIONS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
		{
			// Each block raises oldVersion before the next check, so a database at 13 runs both
			// steps on its way to 15. Other old versions match neither block and keep their
			// schema.
			if (oldVersion == 13) {
				db.execSQL("UPDATE roms SET image_file = null");
				oldVersion += 1;
			}
			if (oldVersion == 14) {
				// Existing rows get '' instead of NULL, matching addRom, which always writes a
				// cover_gen_code value.
				db.execSQL("ALTER TABLE roms ADD COLUMN cover_gen_code TEXT");
				db.execSQL("UPDATE roms SET cover_gen_code = ''");
			}
		}
	}
}
