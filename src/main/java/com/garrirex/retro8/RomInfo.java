/*
 * Holds one game ROM's details and loads its identity from a plain file, a .zip or a .7z. For an
 * archive it picks the Nth entry ending in .nes, skipping names that contain macosx. It records
 * the path, file name, size and a SHA-1 hex checksum of the data after the ROM header. Zip files
 * are read with java.util.zip; 7z files go through the NativeInterface list and extract calls.
 * Counting, listing and opening share one name filter, so an index picks the same entry
 * everywhere. It also deletes a ROM's save states, marks their snapshots deleted through
 * SnapshotActions, and removes its .sav file.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RomInfo {

	private static final int CART_NAME = 0;
	private static final int CKSUM = 30;
	private static final int COMPANY = 26;
	private static final int HeaderSize = 61;
	private static final int ICKSUM = 28;
	private static final int MAPPER = 21;
	private static final int RAM_SIZE = 24;
	private static final int REGION = 25;
	private static final int RESETV = 60;
	private static final int ROM_SIZE = 23;
	private static final int ROM_TYPE = 22;
	private static final int VERSION = 27;
	private static final int ext_rom = 4259776;
	private static final int header_offset = 512;
	private static final int high_rom = 65472;
	private static final int low_rom = 32704;

	public String Title;

	public String RomName;

	public String Id;

	public boolean hasImage;

	public Bitmap Image;

	/**
	 * Byte size of the chosen file or entry, set by getInputStream; for a zip entry it is the
	 * entry's recorded size.
	 */
	public int Filesize;

	public boolean favorite;

	public int ArchiveIndex;

	/**
	 * Entry name with everything up to the first '/' removed; set only when an archive is loaded
	 * with index -1.
	 */
	public String MultiFile;

	/**
	 * Index 0 is this object; the remaining entries are stubs that carry only Id and MultiFile.
	 */
	public RomInfo[] ArchiveRoms;

	public String FilePath;

	/**
	 * Lowercase hex SHA-1 of the ROM bytes after the 16-byte header and any trainer.
	 */
	public String CheckSum;

	public String profile;
	
	public long cheatsLastCached;

	public boolean newspc;

	public boolean C4;

	public boolean SuperFX;
	public long last_modified;

	public String jsonCoverGenCode;
	public boolean userCoverArt;

	public boolean ignoreCheckSum;

	public void LoadImage() {
		byte[] imageBytes = SuperGNES.database.fetchRomImage(Id);
		// If the database returns null or an empty array, Image keeps its previous value.
		if (imageBytes != null && imageBytes.length > 0)
			Image = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
	}

	public String[] getArchiveRoms(File src) throws IOException {
		List<String> Roms = new LinkedList<String>();
		String srcName = src.getName().toLowerCase();
		// The filters and order here match getRomCount and getInputStream, so a ROM index points
		// to the same entry in all three. Names are matched lowercased; 7z names are listed as they
		// stand, since extraction looks them up by their own name.
		if (srcName.endsWith(".zip")) {
			ZipArchive = new ZipFile(src);

			Enumeration<? extends ZipEntry> entries = ZipArchive.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().toLowerCase();
				if (name.endsWith(".nes") && !name.contains("macosx"))
					Roms.add(name);
			}
			ZipArchive.close();
		} else if (srcName.endsWith(".7z")) {
			NativeInterface.loadNativeInterface();
			String path;
			try {
				path = src.getCanonicalPath();
			} catch (IOException e) {
				path = src.getAbsolutePath();
			}
			// Applies the same lowercase name test as the zip branch to each name from
			// SevenZipList.
			String[] contents = NativeInterface.SevenZipList(path);
			for (int i = 0; i < contents.length; i++) {
				String fileName = contents[i];
				if (fileName.toLowerCase().endsWith(".nes") && !fileName.toLowerCase().contains("macosx"))
					Roms.add(fileName);
			}
		}
		return Roms.toArray(new String[Roms.size()]);
	}

	public int getRomCount() throws IOException {
		return getRomCount(new File(this.FilePath));
	}

	public int getRomCount(File src) throws IOException {			
		int count = 0;
		// A null file falls back to FilePath, the same file the no-argument overload uses.
		if (src == null) src = new File(this.FilePath);
		String srcName = src.getName().toLowerCase();
		if (srcName.endsWith(".zip")) {
			ZipArchive = new ZipFile(src);	

			Enumeration<? extends ZipEntry> entries = ZipArchive.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().toLowerCase();
				if (name.endsWith(".nes") && !name.contains("macosx"))
					count++;
			}
			ZipArchive.close();
		} else if (srcName.endsWith(".7z")) {
			NativeInterface.loadNativeInterface();
			String path;
			try {
				path = src.getCanonicalPath();
			} catch (IOException e) {
				path = src.getAbsolutePath();
			}
			String[] contents = NativeInterface.SevenZipList(path);
			for (int i = 0; i < contents.length; i++) {
				String fileName = contents[i].toLowerCase();
				if (fileName.endsWith(".nes") && !fileName.contains("macosx"))
					count++;
			}
		}
		return count;
	}

	public InputStream getInputStream(Context context, File src, int selectedRom) throws IOException {
		InputStream iStream = null;
		String srcName = src.getName().toLowerCase();
		NativeInterface.loadNativeInterface();
		if (srcName.endsWith(".zip")) {
			// On success the shared ZipArchive stays open, because the returned entry stream reads
			// from it; it is closed here only when nothing matched.
			ZipArchive = new ZipFile(src);

			Enumeration<? extends ZipEntry> entries = ZipArchive.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName().toLowerCase();
				// Each match replaces iStream while selectedRom counts down, and the loop stops on
				// the match reached when selectedRom was 0. With selectedRom 1, the first match
				// leaves 0 and the second match breaks. An index past the end leaves the last
				// match's stream.
				if (name.endsWith(".nes") && !name.contains("macosx")) {
					iStream = ZipArchive.getInputStream(entry);
					Filesize = (int) entry.getSize();
					if (selectedRom-- == 0)
						break;
				}
			}
			if (iStream == null) {
				if (ZipArchive != null)
					ZipArchive.close();
				throw new IOException(context.getString(R.string.no_rom_in_zip));
			}
		} else if (srcName.endsWith(".7z")) {
			String path;
			try {
				path = src.getCanonicalPath();
			} catch (IOException e) {
				path = src.getAbsolutePath();
			}
			// Extracts the chosen 7z entry fully into memory, found by name at the same index in
			// getArchiveRoms' order.
			byte[] bytes = NativeInterface.SevenZipExtract(path, getArchiveRoms(src)[selectedRom]);
			iStream = new ByteArrayInputStream(bytes);
			Filesize = bytes.length;
		} else {
			iStream = new FileInputStream(src);
			Filesize = (int) src.length();
		}

		// A zero-length ROM is rejected whichever of the three sources it came from.
		if (Filesize == 0)
			throw new IOException(context.getString(R.string.zero_length_rom_msg));

		return iStream;
	}

	/**
	 * Static, so all RomInfo objects share one zip handle, and every zip branch replaces it.
	 */
	public static ZipFile ZipArchive;

	public void loadFromFile(Context context, File src, int romSelected) throws IOException {
		FilePath = src.getCanonicalPath();
		// -1 means no ROM was chosen. For an archive the first ROM is loaded and every match is
		// listed; for a plain file -1 reaches getInputStream, which ignores the index there.
		if (romSelected == -1 && (FilePath.toLowerCase().endsWith(".zip") || FilePath.toLowerCase().endsWith(".7z"))) {
			loadFromInputStream(src, getInputStream(context,src, 0));

			List<RomInfo> archiveList = new LinkedList<RomInfo>();
			archiveList.add(this);
			String[] archiveRoms = getArchiveRoms(src);
			MultiFile = archiveRoms[0];
			// "games/foo.nes" becomes "foo.nes"; with no slash, indexOf gives -1, so the whole
			// name is kept.
			MultiFile = MultiFile.substring(MultiFile.indexOf("/")+1,MultiFile.length());
			for (int i = 1; i < archiveRoms.length; i++) {
				RomInfo archiveRom = new RomInfo();
				// Stubs copy whatever Id this object holds now, since loadFromInputStream does not
				// set it.
				archiveRom.Id = this.Id;
				archiveRom.MultiFile = archiveRoms[i];
				archiveRom.MultiFile = archiveRom.MultiFile.substring(archiveRom.MultiFile.indexOf("/")+1,archiveRom.MultiFile.length());				
				archiveList.add(archiveRom);
			}
			ArchiveRoms = archiveList.toArray(new RomInfo[archiveList.size()]);
		} else {
			loadFromInputStream(src, getInputStream(context,src, romSelected));
		}
	}

	private void loadFromInputStream(File file, InputStream iStream) throws IOException {
		byte[] header = new byte[16];
		// The 16-byte header is read off first, so the checksum covers only the bytes after it.
		iStream.read(header, 0, 16);
		// Skip the 512-byte trainer when the header flags one
		if ((header[6] & 4) != 0)
			iStream.skip(512);

		// available() sizes the buffer to the remaining bytes, and the loop keeps reading because
		// one read may return fewer.
		byte[] data = new byte[iStream.available()];
		int nGet = 0;

		while (nGet < data.length)
			nGet += iStream.read(data, nGet, data.length - nGet);

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");

			messageDigest.update(data, 0, data.length);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] hash = null;
		if (messageDigest != null)
			hash = messageDigest.digest();

		iStream.close();

		// Resets the title, image and chip flags so values from an earlier ROM do not carry over.
		FilePath = file.getCanonicalPath();
		RomName = file.getName();
		CheckSum = convertToHex(hash);
		Title = "";
		Image = null;
		hasImage = false;
		SuperFX = false;
		C4 = false;
	}

	/**
	 * Hashes a bundled resource the same way, but with a single read call. With no file to point
	 * at, FilePath is set to the given name, and jsonCoverGenCode is cleared as well.
	 */
	void loadFromResourceInputStream(InputStream iStream, int resourceId, String RomName) throws IOException {
		byte[] header = new byte[16];
		iStream.read(header, 0, 16);
		if ((header[6] & 4) != 0)
			iStream.skip(512);

		byte[] data = new byte[iStream.available()];

		iStream.read(data, 0, data.length);

		MessageDigest messageDigest = null;
		try {
			messageDigest = MessageDigest.getInstance("SHA-1");

			messageDigest.update(data, 0, data.length);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		byte[] hash = null;
		if (messageDigest != null)
			hash = messageDigest.digest();

		iStream.close();

		FilePath = RomName;
		this.RomName = RomName;
		CheckSum = convertToHex(hash);
		Title = "";
		Image = null;
		hasImage = false;
		SuperFX = false;
		C4 = false;
		jsonCoverGenCode = "";
	}

	void removeSaveStates() {
		SavedStateInfo[] fetchSavedStates = SavedStateInfo.fetchSavedStates(this.Id);
		for (SavedStateInfo savedState : fetchSavedStates)
			savedState.deleteState(RomInfo.this);
    }

	void removeSaveStatesCloud(GoogleApiClient api) {
		SavedStateInfo[] fetchSavedStates = SavedStateInfo.fetchSavedStates(this.Id);
		for (final SavedStateInfo savedState : fetchSavedStates) {
			final File file;
			try {
				// A state whose path cannot be built is skipped, so the rest are still processed.
				file = new File(savedState.getFilePath(RomInfo.this));
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
			if (file.exists()) {
				SnapshotMetadataForSaves snapshotName = SnapshotActions.packSaveStateInfo(CheckSum, savedState, -1);
				SnapshotActions.SnapshotCallback callback = new SnapshotActions.SnapshotCallback() {
					@Override
					public void onComplete(boolean opened) {
						// The local file is removed only when the snapshot call reports opened,
						// and the database row only when that delete succeeds; otherwise both stay
						// in place.
						if (opened) {
							if (file.delete())
								SuperGNES.database.deleteState(savedState.id);
						}
					}
				};
				SnapshotActions.markSnapshotAsDeleted(snapshotName, api, callback);
			}
		}
	}

	void removeSRAM() {
		if (this.FilePath != null) {
			// "/roms/game.nes" gives "/roms/game.sav"; a path with no '.' deletes nothing.
			int extIndex = this.FilePath.lastIndexOf('.');
			if (extIndex != -1) {
				String sramPath = this.FilePath.substring(0, extIndex) + ".sav";
				File file = new File(sramPath);
				if (file.exists()) 
					file.delete();
			}
		}
	}

	String convertToHex(byte[] bytes) {
		final StringBuilder hex = new StringBuilder();
		for (final byte b : bytes) {
			// Writes the high nibble, then the low one. For byte 0xA7 (-89), b >>> 4 on the
			// sign-extended int ends in 0xA, so the mask gives 10 and then 7, appending "a7".
			for (int i = 0, j = (b >>> 4) & 0xF; i < 2; j = b & 0xF, i++) {
				if (j >= 0 && j <= 9) {
					hex.append((char) ('0' + j));
				} else {
					hex.append((char) ('a' + (j - 10)));
				}
			}
		}
		return hex.toString();

	}
}
