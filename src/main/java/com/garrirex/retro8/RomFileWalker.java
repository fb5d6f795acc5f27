package com.garrirex.retro8;

import com.garrirex.common.FileTreeWalker;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Walker used by scanForGames. It adds or updates each ROM file found and reports each accepted
 * file as progress.
 */
class RomFileWalker extends FileTreeWalker {
	final Service service;
	final GameProvider gameProvider;
	final List roms;
	
		RomFileWalker(Service service, GameProvider gameProvider, List roms) {
			this.service = service;
			this.gameProvider = gameProvider;
			this.roms = roms;
		}
		
		@Override
		public boolean onFile(File file) throws TraverseException {
			// Aborts the whole walk once the service is stopping.
			if (service.isStopping)
				throw new TraverseException();

			boolean retcode = false;
			try {
				// Canonical path is used for the ROM check. An IOException skips the file and
				// returns false.
				String filename = file.getCanonicalPath();
				if (GameProvider.isRomFile(filename)) {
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
