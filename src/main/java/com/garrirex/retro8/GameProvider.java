/*
 * Keeps the game library in the database in step with the game files on storage. It turns database
 * cursors into RomInfo records, adds newly found files, drops entries whose files are gone, and
 * records the save-state slots found next to each game. When a game is added, its checksum is sent
 * to a cover-art service, which returns a title, a cover key and a script. The cover is then
 * downloaded, or made by running the game in the native emulator under that script and capturing a
 * frame. Progress goes to the listener given to setProgressInterface, which must be set before a
 * scan or an add.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.common.io.Files;
import com.garrirex.common.ProgressListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class GameProvider {
	Context mContext;
	/**
	 * Single shared instance, created lazily by getInstance.
	 */
	private static GameProvider gameProvider;

	private ProgressListener progress;
	public boolean loadCoverArt = true;
	public boolean genCoverArt = true;
    
	public GameProvider(Context context) {
		mContext = context;
	}
	/**
	 * Stores the application context rather than the caller's, so the instance does not keep an
	 * Activity alive; the context passed on later calls is ignored.
	 */
	public static GameProvider getInstance(Context context) {
		if(gameProvider == null) {
			gameProvider = new GameProvider(context.getApplicationContext());
		}
		return gameProvider;
	}
	
	public void setProgressInterface (ProgressListener progress) {
		this.progress = progress;
	}
	
	/**
	 * Drops the update when no listener is set or the message is null.
	 */
	protected void updateMessage(String message) {
		if(progress != null && message != null)
			progress.updateProgress(message);
	}
	
	/**
	 * Copies the array from fetchRoms(false) into a growable list, so updateRom can append games
	 * added during a scan.
	 */
	public static List<RomInfo> fetchRoms() {
		ArrayList<RomInfo> res = new ArrayList<RomInfo>();
		RomInfo[] romsData = GameProvider.fetchRoms(false);
		for (RomInfo rom : romsData) {
			res.add(rom);
		}

		return res;
	}

    /**
     * Reads the twelve-column favorites layout, in which column 7 is the archive index; the
     * single-row lookups below use a fourteen-column layout with profile and ignoreCheckSum at 7
     * and 8. Every record is marked favorite, and the cursor is closed before returning.
     */
    static RomInfo[] fetchFavoriteRoms(boolean setCount) {
        Cursor c = SuperGNES.database.fetchRoms(true);
        if (c == null) {
            return null;
        }

        RomInfo[] romInfos = new RomInfo[(c == null ? 0 : c.getCount())];
        if(c == null) {
        	return romInfos;
        }
        if (c.getCount() > 0) {
            int i = 0;
			while(c.moveToNext()) {
                RomInfo romInfo = new RomInfo();
                romInfo.Id = c.getString(0);
                romInfo.FilePath = c.getString(1);
                romInfo.Title = c.getString(2);
                romInfo.RomName = c.getString(3);
                romInfo.CheckSum = c.getString(4);
                romInfo.cheatsLastCached = c.getLong(5);
                romInfo.hasImage = c.getInt(6) > 0;
                romInfo.favorite = true;
                romInfo.ArchiveIndex = c.getInt(7);
                romInfo.newspc = (c.getInt(8) == 1);
                romInfo.userCoverArt = c.getInt(9) == 1;
                romInfo.last_modified = c.getLong(10);
                romInfo.jsonCoverGenCode = c.getString(11);

                romInfos[i] = romInfo;

                ++i;
            }
		}
		
		c.close();
     	return romInfos;
    }

	/**
	 * Returns null when the query gives no cursor and an empty array when it has no rows;
	 * otherwise one record per row, in cursor order, using the same column layout as the favorites
	 * query.
	 */
	static RomInfo[] fetchRoms(boolean setCount) {
		Cursor c = SuperGNES.database.fetchRoms();
		if (c == null) {
			return null;
		}

		RomInfo[] romInfos = new RomInfo[c.getCount()];
		if (c.getCount() > 0) {
			int i = 0;
			while (c.moveToNext()) {
				RomInfo romInfo = new RomInfo();

				romInfo.Id = c.getString(0);
				romInfo.FilePath = c.getString(1);
				romInfo.Title = c.getString(2);
				romInfo.RomName = c.getString(3);
				romInfo.CheckSum = c.getString(4);
				romInfo.cheatsLastCached = c.getLong(5);

				romInfo.hasImage = c.getInt(6) > 0;
				romInfo.ArchiveIndex = c.getInt(7);
				romInfo.newspc = (c.getInt(8) == 1);
				romInfo.userCoverArt = c.getInt(9) == 1;
                romInfo.last_modified = c.getLong(10);
				romInfo.jsonCoverGenCode = c.getString(11);

				romInfos[i] = romInfo;

				++i;
			}
		}

		c.close();
		return romInfos;
	}

	/**
	 * Paths containing a slash are made canonical so they match the canonical paths that addRom
	 * stores; bare names are looked up as given. A failed query is logged and yields null, and
	 * only the first matching row is read.
	 */
	public static RomInfo fetchByFilePath(String path) {
		if (path.contains("/")) {
			File file = new File(path);
			try {
				path = file.getCanonicalPath();
			} catch (IOException e) {
				path = file.getAbsolutePath();
			}
		}
		RomInfo romInfo = null;

		Cursor c;
		try {
			c = SuperGNES.database.fetchRomByFile(path);
		} catch (Exception e) {
            Log.v("RETRO8", e.getMessage(), e);
			return null;
		}
		if (c.getCount() > 0) {
			if (c.moveToNext()) {
				romInfo = new RomInfo();
				romInfo.Id = c.getString(0);
				romInfo.FilePath = c.getString(1);
				romInfo.Title = c.getString(2);
				romInfo.RomName = c.getString(3);
				romInfo.CheckSum = c.getString(4);
				romInfo.cheatsLastCached = c.getLong(5);

				romInfo.hasImage = c.getInt(6) > 0;
				romInfo.profile = c.getString(7);
				romInfo.ignoreCheckSum = c.getInt(8) == 1;
				romInfo.ArchiveIndex = c.getInt(9);
				romInfo.newspc = (c.getInt(10) == 1);
				romInfo.userCoverArt = c.getInt(11) == 1;
                romInfo.last_modified = c.getLong(12);
                romInfo.jsonCoverGenCode = c.getString(13);
			}
		}
		c.close();
		
		return romInfo;
	}

	/**
	 * Uses the fourteen-column layout; returns null when no row matches the id.
	 */
	static RomInfo fetchById(String id) {
		Cursor c = SuperGNES.database.fetchRom(id);
		RomInfo romInfo = null;
		if (c.getCount() > 0) {
			if (c.moveToNext()) {
				romInfo = new RomInfo();
				romInfo.Id = c.getString(0);
				romInfo.FilePath = c.getString(1);
				romInfo.Title = c.getString(2);
				romInfo.RomName = c.getString(3);
				romInfo.CheckSum = c.getString(4);
				romInfo.cheatsLastCached = c.getLong(5);

				romInfo.hasImage = c.getInt(6) > 0;
				romInfo.profile = c.getString(7);
				romInfo.ignoreCheckSum = c.getInt(8) == 1;
				romInfo.ArchiveIndex = c.getInt(9);
				romInfo.newspc = (c.getInt(10) == 1);
				romInfo.userCoverArt = c.getInt(11) == 1;
                romInfo.last_modified = c.getLong(12);
                romInfo.jsonCoverGenCode =  c.getString(13);
			}
		}
		c.close();
		return romInfo;
	}

	/**
	 * Same mapping as fetchById, keyed on checksum; when several rows share a checksum, only the
	 * first is returned.
	 */
	static RomInfo fetchByCheckSum(String checkSum) {
		Cursor c = SuperGNES.database.fetchRomByCheckSum(checkSum);
		RomInfo romInfo = null;
		if (c.getCount() > 0) {
			if (c.moveToNext()) {
				romInfo = new RomInfo();
				romInfo.Id = c.getString(0);
				romInfo.FilePath = c.getString(1);
				romInfo.Title = c.getString(2);
				romInfo.RomName = c.getString(3);
				romInfo.CheckSum = c.getString(4);
				romInfo.cheatsLastCached = c.getLong(5);

				romInfo.hasImage = c.getInt(6) > 0;
				romInfo.profile = c.getString(7);
				romInfo.ignoreCheckSum = c.getInt(8) == 1;
				romInfo.ArchiveIndex = c.getInt(9);
				romInfo.newspc = (c.getInt(10) == 1);
				romInfo.userCoverArt = c.getInt(11) == 1;
                romInfo.last_modified = c.getLong(12);
				romInfo.jsonCoverGenCode = c.getString(13);
			}
		}
		c.close();

		return romInfo;
	}

	/**
	 * For each known game: a missing file removes its row, and otherwise its save slots are
	 * re-scanned and its name is rewritten from the Title. Blanking FilePath on removal means that
	 * updateRom's path comparison no longer matches it later in the same scan.
	 */
	void validateExistingRoms(List<RomInfo> romInfos) {
		File file;

		progress.updateProgress(mContext.getString(R.string.validating_existing_roms));

		for (RomInfo romInfo : romInfos) {
			progress.updateProgress(String.format(mContext.getString(R.string.validating_), romInfo.RomName));

			/*
			 * does the file exist?
			 */
			file = new File(romInfo.FilePath);
			// Entries whose path has no slash are kept even when no file exists under that name.
			if (!file.exists() && romInfo.FilePath.contains("/")) {
				SuperGNES.database.deleteRom(romInfo.Id);
				romInfo.FilePath = "";
				continue;
			}

			/*
			 * does saveRam or savedGameState exist?
			 */

			checkForSaveStates(romInfo.Id, romInfo.FilePath);

			SuperGNES.database.updateRomName(romInfo.Id, romInfo.Title);
		}
	}

	/**
	 * Append mode leaves an existing file's contents untouched; a missing file is created when its
	 * directory allows it.
	 */
	public static boolean isWriteable(String path) {
		try {
			FileWriter temp = new FileWriter(path, true);
			temp.close();
			return true;
		} catch (Exception e) {
			return false;
		}

	}

	
	/**
	 * The match ignores case: a file whose canonical path is /sdcard/Games/Mario.nes matches a
	 * stored /sdcard/games/mario.nes, and null is returned. A new game is appended to the list, so
	 * later files in the same scan are checked against it.
	 */
	RomInfo updateRom(File file, List<RomInfo> romInfos) throws IOException {
		for (RomInfo romInfo : romInfos) {
			if (file.getCanonicalPath().toLowerCase().compareTo(romInfo.FilePath.toLowerCase()) == 0) {
				return null;
			}
		}

		RomInfo ret = addRom(file);
		if (ret != null) {
			romInfos.add(ret);
		}
		return ret;
	}
	/**
	 * Any failure to read the file's header gives null and nothing is stored. The cover lookup
	 * result is indexed as [title, cover key, script code].
	 */
	public RomInfo addRom(File file) throws IOException {
		RomInfo romInfo;
		int newId;

		romInfo = new RomInfo();

		try {
			romInfo.loadFromFile(mContext, file, -1);
		} catch (Exception e) {
			return null;
		}

		String[] res = queryCoverArt(romInfo);
        // The image data stays an empty array unless a cover match was found: then loadCoverArt
        // passes the downloaded cover, and without one genCoverArt passes the cover made by the
        // server's code (null when there is no code).
        byte[] data = new byte[0];
		if (res != null) {
            romInfo.jsonCoverGenCode = res[2];
            if (loadCoverArt)
                data = getCoverImage(res[1]);
            // generateArt reloads the file, which empties Title, so the title is taken after it.
            if (genCoverArt && (data == null || data.length == 0)) {
                data = generateArt(romInfo);
            }
			if (romInfo.Title.isEmpty())
				romInfo.Title = res[0];
            progress.updateProgress(null, 2);
        }

		newId = addRom(file.getCanonicalPath(), romInfo.Title, romInfo.RomName, romInfo.CheckSum, romInfo.jsonCoverGenCode, data);
		// The row id returned by the database becomes the record's string Id.
		romInfo.Id = new Integer(newId).toString();
		return romInfo;
	}
	
	public static boolean updateRevisionedFile(File file, String checkSum, long last_modified) {
		return SuperGNES.database.updateRevisionedFile(file, checkSum, last_modified);
	}

	public boolean removeRevisionedFile(File file) {	
		return SuperGNES.database.removeRevisionedFile(file);
	}

	/**
	 * Inserts the row first, so the save-state scan can attach slots to the new id.
	 */
	int addRom(String filePath, String romTitle, String romName, String romCheckSum, String jsonCoverGenCode, byte[] imageData) {
		int newId;

		newId = SuperGNES.database.addRom(filePath, romTitle, romName, romCheckSum, jsonCoverGenCode, imageData);
		checkForSaveStates(Integer.toString(newId), filePath);

		return newId;
	}

	/**
	 * Save files are named after the game path with its extension replaced: /roms/game.nes gives
	 * /roms/game.s00 to /roms/game.s08. Slots that already have a database row are skipped. For
	 * example, with only s00 present, the slots s01 to s03 are missing and the scan ends before
	 * s04.
	 */
	void checkForSaveStates(String id, String path) {
		File filePath = new File(path);
		try {
			path = filePath.getCanonicalPath();
		} catch (IOException e) {
			path = filePath.getAbsolutePath();
		}
		int end = path.lastIndexOf('.');
		if (end != -1) {
			path = path.substring(0, end);
		}
		int notFoundCount = 0;
		// Writeability is tested on the game file itself, opened for append.
		boolean isWriteable = isWriteable(filePath.getAbsolutePath());
		// scan the save slots, stopping after three missing slots in a row
		for (int i = 0; i < 9; ++i) {
			filePath = new File(String.format("%s.s%02d", path, i));

			// If the ROM's directory isn't writeable, copy existing saves to internal storage
			if(!isWriteable) {
				File target = Settings.getInternalSaveFile(filePath);
				if(filePath.exists() && !target.exists()) {
					try {
						Files.copy(filePath, target);
					} catch (IOException e) {
						// A failed copy skips this slot without counting it as missing.
						continue;
					}
				}
				filePath = target;
			}
			if (filePath.exists()) {
				SavedStateInfo saveState = new SavedStateInfo();
				if (!saveState.fetchBySlot(id, i)) {
					ByteBuffer buffer = null;
					try {
						buffer = NativeInterface.GetSaveStateScreen(filePath.getCanonicalPath());
					} catch (IOException e) {
					}
					if (buffer != null) {
						// The native call returns a 256×224 ARGB thumbnail of the saved screen;
						// without it the state is stored with no image.
						saveState.image = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
						saveState.image.copyPixelsFromBuffer(buffer);
					} else {
						saveState.image = null;
					}
					saveState.romId = id;
					saveState.slot = i;

					saveState.save(mContext);
				}

				notFoundCount = 0;
			} else {
				++notFoundCount;
				if (notFoundCount >= 3) {
					break;
				}
			}
		}
		// The battery save (.sav) is copied to internal storage as well; a copy failure is
		// ignored.
		if(!isWriteable) {
			filePath = new File(path + ".sav");
			File target = Settings.getInternalSaveFile(filePath);
			if(filePath.exists() && !target.exists()) {
				try {
					Files.copy(filePath, target);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns null when the script is empty or the game can't be loaded or started. The whole file
	 * is read into a direct buffer starting at offset 32768. The buffer has a fixed size when the
	 * SuperFX or C4 flag is set, and 32768 plus the file size otherwise.
	 */
	private byte[] generateArt(RomInfo info) {
		List<List<Object>> script = SimulationSequence.getCoverItems(info.jsonCoverGenCode);
		if (script==null || script.size() == 0)
			return null;

        ByteBuffer rom;
        int size;
        try {
            File file = new File(info.FilePath);
            info.loadFromFile(mContext, file, 0);

            size = info.Filesize;
            InputStream is = info.getInputStream(mContext, file, 0);

			if(info.SuperFX) {
                rom = ByteBuffer.allocateDirect(6356992);
            } else if (info.C4) {
                rom = ByteBuffer.allocateDirect(4554752);
			} else {
                rom = ByteBuffer.allocateDirect(32768 + size);
            }

            rom.rewind();
            // The gap before 32768 is left unwritten; the rewind below resets the position for
            // Setup.
            rom.position(32768);

			int n;
			byte[] chunk = new byte[1024];
			int totalSize = 0;
			if (null == is)
				return null;

			// Reads in 1024-byte chunks until the byte count reaches the size from loadFromFile.
			while(totalSize < size) {
				n =  is.read(chunk, 0, chunk.length);
				rom.put(chunk, 0, n);
				totalSize+=n;
			}

			rom.rewind();
			is.close();
		} catch (Exception e) {
			return null;
		}

        // The emulator's FilePath setting is the save path without its extension, switched to
        // internal storage when the game's location isn't writeable.
        String saveDir = info.FilePath;
        if(!isWriteable(saveDir)) {
        	saveDir = Settings.getInternalSavePath(saveDir);
        }
        int pos = saveDir.lastIndexOf(".");
        if(pos > 0) {
        	String file = saveDir.substring(0, pos);
        	NativeInterface.Settings("FilePath", file);
        } else {
        	NativeInterface.Settings("FilePath", saveDir);
        }
        try {
            NativeInterface.Setup(mContext, rom, size, false);
        } catch (Exception e) {
            return null;
        }
        NativeInterface.Settings("run", "");
        progress.updateProgress(null, 0);
        Bitmap bitmap = Bitmap.createBitmap(256, 224, Bitmap.Config.RGB_565);

		int oldTicks = 0;
		for(List<Object> item : script) {
			// Each script item is [tick, command], and the tick arrives as a Double. Ticks are
			// absolute, so only the difference from the previous item is run. For
			// [[60,"AD"],[90,"AU"],[200,"E"]]: run 60 ticks, set controller 1, run 30, set 0, run
			// 110, stop.
			int nextTick = ((Double)item.get(0)).intValue();
			String command = item.get(1).toString();
			runTicks(nextTick - oldTicks, bitmap);
			if (command.contentEquals("E")) {
				break;
			}
			// Any command whose second letter is U sets the controller to 0, whatever the first
			// letter.
			if (command.charAt(1) == 'U') {
				NativeInterface.SetController(0, 0);
			} else if (command.contentEquals("SD")) {
                NativeInterface.SetController(0, 8);
            } else if (command.contentEquals("AD")) {
				NativeInterface.SetController(0, 1);
			} else if (command.contentEquals("BD")) {
                NativeInterface.SetController(0, 2);
            }
			oldTicks = nextTick;
		};
        progress.updateProgress(null, 1);
        // The frame must be captured before Shutdown, while the emulator's screen buffer still
        // holds the last frame.
        byte[] jpegdata = frameCoverArt();
        NativeInterface.Shutdown();
		return jpegdata;
	}

	/**
	 * Each tick runs ExecuteTurbo(10). When it reports a new frame, the frame is copied into the
	 * caller's reused bitmap and sent to the listener as a preview.
	 */
	private void runTicks(int ticks, Bitmap bitmap) {
        boolean updated;
        while(ticks-- > 0) {
            updated = NativeInterface.ExecuteTurbo(10);
            if (updated) {
                bitmap.copyPixelsFromBuffer(NativeInterface.GetScreenBuffer());
                progress.updateProgress(bitmap, 0);
            }
        }
    }

	/**
	 * Encodes the current 256×224 emulator screen as a JPEG at quality 100.
	 */
	public byte[] frameCoverArt() {
		Bitmap image = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
		image.copyPixelsFromBuffer(NativeInterface.GetScreenBuffer());
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * Splits /roms/game.s03 into ["/roms/game", "3"]. The slot starts two characters after the
	 * last dot, so the letter after the dot is skipped without being checked. A path with no dot,
	 * or a non-numeric suffix, gives null.
	 */
	public static String[] splitSaveStateFile(File file) {
		try {
			int end;
			String path;
			int slot;
			path = file.getCanonicalPath();
			end = path.lastIndexOf(".");
			if (end == -1) {
				return null;
			}
			slot = Integer.valueOf(path.substring(end + 2, path.length()));
			return new String[] { path.substring(0, end),
					new Integer(slot).toString() };
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when the name doesn't split or no game matches the base path followed by ".%";
	 * otherwise pairs the game id with the parsed slot number.
	 */
	public SavedStateInfo romIdBySaveStateFile(File file) {
		String[] splitName = splitSaveStateFile(file);
		if (splitName == null) {
			return null;
		}
		String id = SuperGNES.database.findRomIdbyPath(splitName[0] + ".%");
		if (id == null) {
			return null;
		}
		return new SavedStateInfo(id, Integer.valueOf(splitName[1]));
	}
	
	/**
	 * Only a 200 response yields bytes; any other status, bad key syntax or I/O error gives null.
	 */
	private byte[] getCoverImage(String coverImageKey) {
		URI uri = null;
		try {
			uri = new URI("http://covers.example/cover/" + coverImageKey);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		HttpGet coverGet = new HttpGet(uri);
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = httpClient.execute(coverGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if(response.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = response.getEntity();
			try {
				return EntityUtils.toByteArray(entity);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}
	
	String[] queryCoverArt(RomInfo info) {
		URI uri = null;
		try {
			// The checksum is URL-encoded, so characters such as '+' or '/' reach the server
			// intact.
			uri = new URI("http://covers.example/cover/?sum=" + URLEncoder.encode(info.CheckSum,"UTF-8"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		HttpGet coverGet = new HttpGet(uri);
		coverGet.addHeader("User-Agent", "retro8");
		String version = "";
		try {
			// If the package can't be looked up, the version stays empty and is still sent in the
			// cookie and credentials.
			version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		coverGet.addHeader("Cookie","n=" + mContext.getPackageName() +";v=" + version);
		// The Digest Authorization header is built locally, with realm, nonce and cnonce set here
		// rather than taken from a server challenge. If building it fails, the request goes out
		// without it.
		DigestScheme digestScheme = new  DigestScheme();
		digestScheme.overrideParamter("realm", "covers.example");
		digestScheme.overrideParamter("nonce", Long.toString(new Random().nextLong(), 42));
		digestScheme.overrideParamter("cnonce", DigestScheme.createCnonce());
		UsernamePasswordCredentials creds = new UsernamePasswordCredentials(mContext.getPackageName(), version);
		try {
			coverGet.addHeader(digestScheme.authenticate(creds, coverGet));
		} catch (AuthenticationException e) {
		}
		
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse response = null;
		try {
			response = httpClient.execute(coverGet);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		if(response.getStatusLine().getStatusCode() == 200) {
			HttpEntity entity = response.getEntity();
			String data = null;
			try {
				data = EntityUtils.toString(entity);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			// The reply must start with <result>; "No results found" gives null. The offsets 7 and
			// 6 are the lengths of "<title>"/"<cover>" and "<code>". For example,
			// <result><title>X</title><cover>k1</cover></result> gives {"X", "k1", null}.
			if(data == null || !data.startsWith("<result>") )
				return null;
			if(data.contains("<result>No results found")) {
				return null;
			}
			int tagStart = data.indexOf("<title>");
			if (tagStart ==-1 )
				return null;
			int titleEnd = data.indexOf("</title>", tagStart + 7);
			if (titleEnd == -1)
				return null;
			String title = data.substring(tagStart + 7, titleEnd);
			int coverStart = data.indexOf("<cover>");
			if (coverStart == -1)
				return null;
			int coverEnd = data.indexOf("</cover>", coverStart + 7);
			if (coverEnd == -1)
				return null;
			String image = data.substring(coverStart + 7, coverEnd);
			tagStart = data.indexOf("<code>");
			String code = null;
			// Code is optional, but an opening <code> with no closing tag rejects the whole reply.
			if (tagStart!=-1) {
				int codeEnd = data.indexOf("</code>", tagStart + 6);
				if (codeEnd == -1)
					return null;
				code = data.substring(tagStart + 6, codeEnd);
			}
			return new String[] {title, image, code};
		}
		else
			return null;
	}	
	
    /**
     * Matching ignores case, so GAME.NES and game.7z both count; archives are accepted alongside
     * plain .nes files.
     */
    public static boolean isRomFile(String filename) {
        filename = filename.toLowerCase();
        if(filename.endsWith(".nes") || filename.endsWith(".zip") || filename.endsWith(".7z")) {
            return true;
        }
        return false;
    }
    
    public static boolean isRomFileArchive(String filename) {
        filename = filename.toLowerCase();
        return (filename.endsWith(".zip") || filename.endsWith(".7z"));
    }

	public void deleteRom(RomInfo romInfo) {
		SuperGNES.database.deleteRom(romInfo.Id);
	}

	/**
	 * Turns the save file's name into a game id and slot, then deletes the matching state row and
	 * returns the database call's result.
	 */
	public boolean deleteSaveStateByFile(File file) {
		SavedStateInfo state = romIdBySaveStateFile(file);
		return SuperGNES.database.deleteState(state);
	}
	
}
