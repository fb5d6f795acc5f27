package com.garrirex.retro8;

import android.content.Context;

import com.garrirex.common.FileTreeWalker;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/**
 * Walker used by scanForGames. It adds or updates each ROM file found and reports each accepted
 * file as progress.
 */
class RomFileWalker extends FileTreeWalker {
	final Service service;
	final GameProvider gameProvider;
	final List roms;
	// File types entered at the scan prompt (e.g. "nes, 7z"), read once a walk; null takes every ROM type.
	final List<String> extList;
	
		RomFileWalker(Service service, GameProvider gameProvider, List roms) {
			this.service = service;
			this.gameProvider = gameProvider;
			this.roms = roms;
			String types = service.getSharedPreferences("Main", Context.MODE_PRIVATE).getString(Settings.PREF_GAME_EXT_LIST, "").toLowerCase().trim();
			this.extList = types.isEmpty() ? null : Arrays.asList(types.split("[^a-z0-9]+"));
		}
		
		@Override
		public boolean onFile(File file) throws TraverseException {
			// Aborts the whole walk once the service is stopping.
			if (service.isStopping)
				throw new TraverseException();

			boolean retcode = false;
			try {
				// Canonical path is used for the ROM check. An IOException skips the file and
				// returns false. With file types entered, only ROM files of those types are taken.
				String filename = file.getCanonicalPath();
				String ext = filename.substring(filename.lastIndexOf('.') + 1).toLowerCase();
				if (GameProvider.isRomFile(filename) && (extList == null || extList.contains(ext))) {
					RomInfo ri = gameProvider.updateRom(file, roms);
					if (ri!=null) {					
						retcode = true;
						service.progressMessage(file.getName(), ri.Id);
					}
				}
			} catch (IOException e) {			}
			return retcode;
		}
	}
