/*
 * Runs background jobs picked by the intent's "job" extra: a local ROM scan, a sync of ROMs and
 * save states with Google Play Games snapshots, or both in that order. The scan walks two
 * directories with RomFileWalker, which calls back into progressMessage for each ROM it records.
 * The sync loads every snapshot, compares each against local ROMs and states by a (checksum + file
 * name) hash key, and fills a download queue and an upload queue. It then downloads, applies local
 * adds and deletes, registers states, and uploads the queue. Progress goes both to the client
 * through send and to one notification that is set up in onCreate and torn down when the job ends.
 */
package com.garrirex.retro8;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataBuffer;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.garrirex.common.FileTreeWalker;
import com.garrirex.common.ProgressListener;
import com.garrirex.common.TaskService;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Service extends TaskService implements
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener,
	ProgressListener {
	/**
	 * Results of checkForDelete. DELETE_PROCESSED means a cloud deletion is newer than the local
	 * file and was queued for local processing. DO_NOT_DELETE means the cloud entry is not a
	 * deletion. DELETE_RESULT_OUT_OF_DATE means the local file changed after the deletion, so the
	 * deletion marker is removed and the file is uploaded again.
	 */
	private static final int DELETE_PROCESSED = 1;
	private static final int DO_NOT_DELETE = 0;
	private static final int DELETE_RESULT_OUT_OF_DATE = -1;
	/**
	 * Id of the progress notification, shared by setUpNotification, updateNotification and
	 * tearDownNotification. It is negative, so it never equals the positive ids that
	 * exceptionNotification uses.
	 */
	private static final int NOTIFY_ID = -268435456;
	private NotificationManager mNotifyManager = null;
	private NotificationCompat.Builder mNotify;
	/**
	 * Starts at 1 and is incremented before each use, so the first error notification gets id 2
	 * and each later one a new id.
	 */
	private int mNotifyCount = 1;
	private Tracker mTracker;
	/**
	 * Kept in a field so that onHandleIntent can disconnect it after a sync, whether the sync
	 * succeeded or threw, and so that onConnectionSuspended can reach it.
	 */
	GoogleApiClient googleApiClient;
	/**
	 * Both flags are reloaded from Settings on each intent. settingsAllowForThisFile uses them to
	 * filter ROM files and non-ROM (state) files separately.
	 */
	boolean syncRoms = true;
	boolean syncStates = true;

	@Override
	public void onCreate() {
		super.onCreate();
		setUpNotification();
	}	

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		// The return value is not used here.
		Settings.getInternalDirectory();
		syncRoms = Settings.getInstance(getApplicationContext()).getBoolean("ggs_sync_games", true);
		syncStates = Settings.getInstance(getApplicationContext()).getBoolean("ggs_sync_states", true);
		mCurrentTask = intent.getStringExtra("job");
		if (mCurrentTask==null)
			return;
		int romsCount = 0;
		// A SCAN job matches none of the drive checks below, so it only scans and reports.
		if (mCurrentTask.equals(SCAN)) {
			setTask(SCAN);
			romsCount = scanForGames(intent);
			// ON_COMPLETE carries the final count back to the client.
			send(ON_COMPLETE, romsCount, SCAN);
		}

		boolean doDrive = mCurrentTask.equals(DRIVE);
		boolean driveOnly = mCurrentTask.equals(DRIVE_ONLY);

		if (doDrive || driveOnly) { 
			romsCount = 0;
			// DRIVE scans first, so the scan count and the sync count are added together.
			// DRIVE_ONLY skips the scan.
			if (doDrive) {
				setTask(SCAN);
				romsCount = scanForGames(intent);
			}
			setTask(DRIVE);
			try {
				romsCount += syncWithDrive(intent);
			} catch (Exception ex) {			
				// A failure anywhere in the sync, including the "Cancel" exception thrown when
				// isStopping is set, is reported to analytics as non-fatal and shown as an error
				// notification. It does not end the job.
				getTracker().send(new HitBuilders.ExceptionBuilder()
				.setDescription(
						new StandardExceptionParser(this, null)
						.getDescription(Thread.currentThread().getName(), ex))
						.setFatal(false)
						.build());
				exceptionNotification(ex.getMessage());
			}
			// The sync's client is let go however the sync ended (failed load, cancel, error).
			if (googleApiClient != null)
				googleApiClient.disconnect();
			// DRIVE_ONLY always reports 1, whatever the sync returned.
			if (driveOnly)
				romsCount = 1;
			send(ON_COMPLETE,romsCount, DRIVE);
		}	
		// Runs for every job that reaches this point. Jobs that return early because the job extra
		// is missing leave the notification up.
		tearDownNotification();
	}

	public void progressMessage(String path) {
		send(ON_PROGRESS, 0, path);
		updateNotification(path);
	}

	/**
	 * arg must be decimal digits, because Integer.parseInt throws NumberFormatException otherwise.
	 * RomFileWalker passes a RomInfo Id here, which becomes the progress value.
	 */
	public void progressMessage(String path, String arg) {
		send(ON_PROGRESS, Integer.parseInt(arg), path);
		updateNotification(path);
	}

	/**
	 * Returns the count from walking the internal directory. The walk of romsdir adds ROMs, but
	 * its count is discarded. A count of 0 falls back to the number of ROMs already known. Any
	 * exception is sent as ON_EXCEPTION and gives 0.
	 */
	public int scanForGames(Intent intent) {
		int romCount;
		SharedPreferences prefs = getSharedPreferences("Main", Context.MODE_PRIVATE);
		GameProvider gp = GameProvider.getInstance(getBaseContext());
		// The cover-art flags come from the intent's extras, with false as the default.
		// syncWithDrive sets the same flags again before it adds ROMs.
		gp.loadCoverArt = intent.getBooleanExtra("loadCoverArt", false);
		gp.genCoverArt = intent.getBooleanExtra("genCoverArt", false);
		gp.setProgressInterface(this);
		List<RomInfo> retrievedRoms = GameProvider.fetchRoms();
		// Existing ROMs are checked only when at least one is known. The same list is then handed
		// to the walker, so ROMs it finds are updated against these records.
		if (retrievedRoms.size() > 0) {
			gp.validateExistingRoms(retrievedRoms);			
		}
		try {
			progressMessage(getString(R.string.finding_files));
			FileTreeWalker walker = new RomFileWalker(this, gp, retrievedRoms);
			// With no "romsdir" preference, the walk starts at the root of external storage.
			String rompath = prefs.getString("romsdir", Environment.getExternalStorageDirectory().getPath());
			walker.traverse(new File(rompath));
			romCount = walker.traverse(Settings.getInternalDirectory());
			if (romCount==0)
				romCount = retrievedRoms.size();
		} catch (Exception e) {
			send(ON_EXCEPTION, 0, e.getMessage());
			romCount = 0;
		}
		
		return romCount;
	}

	/**
	 * hashKey is a key of the snapshot map. Keys are (checksum + file
	 * name).hashCode(), so checksum "ab" with "/x/y/g.rom" hashes "abg.rom". The directory takes
	 * no part.
	 */
	private boolean compareEncodedHashValues(String filepath, String checkSum, int hashKey) {
		String filename = new File(filepath).getName();
		String tempString = checkSum+filename;
		int encoded = tempString.hashCode();

		return encoded == hashKey;
	}

	/**
	 * Decides what a cloud entry means for a local file. Only entries with status "delete" can be
	 * processed or be out of date. Times are in seconds. Example: with fileModTimeOnSync 200, a
	 * local time of 150 and no local change, the result is DELETE_PROCESSED and the entry is
	 * queued with the local path. A local time of 250, or any local change since the sync, gives
	 * DELETE_RESULT_OUT_OF_DATE.
	 */
	private int checkForDelete(SnapshotMetadataForSaves currMDFS,
			long fileModTime, boolean filesModifiedSinceSync,
			ArrayList<SnapshotMetadataForSaves> toProcess, String filepath) {
		int returnValue = DELETE_PROCESSED;
		if(currMDFS.status.equals("delete"))
		{
			if(currMDFS.fileModTimeOnSync <= fileModTime || filesModifiedSinceSync) {
				returnValue = DELETE_RESULT_OUT_OF_DATE;
			}
			else {
				currMDFS.filepath = filepath;			
				toProcess.add(currMDFS);	
			}
		}
		else {
			returnValue = DO_NOT_DELETE;
		}

		return returnValue; 
	}

	/**
	 * Blocks for up to 30 seconds waiting for the cloud delete. Callers catch any exception and
	 * report it to analytics only.
	 */
	private Snapshots.DeleteSnapshotResult removeDeleteResult(SnapshotMetadata snapshotMetadata, GoogleApiClient googleApiClient) {
		return Games.Snapshots
				.delete(googleApiClient,snapshotMetadata)
				.await(30, TimeUnit.SECONDS);
	}

	/**
	 * Any name that GameProvider does not treat as a ROM is handled as a save state.
	 */
	private boolean settingsAllowForThisFile(String filename) {
		if(GameProvider.isRomFile(filename)) {
			return syncRoms;
		}
		else {
			return syncStates;
		}
	}

	/**
	 * Connects, loads all snapshots and matches them to local ROMs and states. It then downloads
	 * ROMs, adds or deletes them locally, downloads and registers states, and uploads the queue.
	 * Returns 0 when the connection or the load fails. Throws Exception("Cancel") between items
	 * once isStopping is set.
	 */
	public int syncWithDrive(Intent intent) throws Exception {
		// This value is replaced on every path before the method returns.
		int romCount = -1;
		// A new client is built on every sync. Stored in the field, it is the client that
		// onHandleIntent disconnects afterwards.
		googleApiClient = Settings.getGoogleApiClient(getApplicationContext()).build();
		if (!(googleApiClient.isConnected())) {
			// Waits at most 30 seconds. A failed connection sends the error notification and
			// returns 0, so no snapshot work is done.
			ConnectionResult result = googleApiClient.blockingConnect(30, TimeUnit.SECONDS);
			if (!result.isSuccess()) {
				exceptionNotification(getString(R.string.connection_failed));
				return 0;
			}
		}
		boolean queryReturned = false;
		Map<Integer, SnapshotMetadataForSaves> metadataForSavesMap = new HashMap<Integer, SnapshotMetadataForSaves>();
		ArrayList<SnapshotMetadataForSaves> metadataForSavesToBeUploaded = new ArrayList<SnapshotMetadataForSaves>();
		ArrayList<SnapshotMetadataForSaves> metadataForSavesToProcess = new ArrayList<SnapshotMetadataForSaves>();
		progressMessage(getString(R.string.retrieving_file_list));

		// This is where we get the info from GGS
		
		ArrayList<SnapshotMetadata> snapshotMetadataList = new ArrayList<SnapshotMetadata>();
	
		Snapshots.LoadSnapshotsResult result;
		try {
			// The second argument (forceReload true) asks for the snapshot list from the server
			// rather than a cached copy. Any exception while loading or waiting returns 0.
			PendingResult<Snapshots.LoadSnapshotsResult> snapshotController = Games.Snapshots.load(googleApiClient,true);
			result = snapshotController.await(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			return 0;
		}
		
		// Each metadata entry is copied into snapshotMetadataList in buffer order. Later code
		// finds the cloud entry for a packed item by calling
		// snapshotMetadataList.get(positionInMetaList).
		if (result != null && result.getStatus().isSuccess()) {
			queryReturned = true;
			
			SnapshotMetadata snapshotMetadata;
			SnapshotMetadataBuffer smdbWrapper = result.getSnapshots();
			int sizeOfBuffer = smdbWrapper.getCount();
			for (int i = 0; i < sizeOfBuffer; ++i) {
				snapshotMetadata = smdbWrapper.get(i);
				snapshotMetadataList.add(snapshotMetadata);
			}
		}
		// Builds the key map. The loop index i is passed in as the list position, and only entries
		// allowed by the sync settings are kept.
		if(queryReturned) {
			//Pack Meta Data Into Objects
			for(int i = 0; i < snapshotMetadataList.size(); i++) {
				SnapshotMetadata smd = snapshotMetadataList.get(i);
				SnapshotMetadataForSaves mdfs = 
						SnapshotActions.packMetaDataIntoForSaveData(smd, i);
				if(settingsAllowForThisFile(mdfs.filename)) {
					// With duplicate keys, the first snapshot in list order is kept and later ones
					// are ignored.
					if(!metadataForSavesMap.containsKey(mdfs.hashedInfo)) {
						metadataForSavesMap.put(mdfs.hashedInfo, mdfs);
					}
				}
			}
			RomInfo[] roms = GameProvider.fetchRoms(false);
			int filesModifiedSinceSync = 0;
			SnapshotMetadataForSaves currentMDFS;
			SavedStateInfo ssi;
			long rawFileModTime;
			long fileModTime;
			for(int i = 0; i < roms.length; i++) {
				if (isStopping)
					throw new Exception("Cancel");
				RomInfo currRom = roms[i];
				String checksum = currRom.CheckSum;
				File file = new File(currRom.FilePath);
				String filename = file.getName();
				// A ROM whose file is missing gets time 0. Any cloud deletion with a positive sync
				// time is then newer and counts as DELETE_PROCESSED.
				fileModTime = 0;
				if (file.exists()) {
					rawFileModTime = file.lastModified();
					fileModTime = rawFileModTime / 1000;
				}
				
				// Local key for the ROM. Example: checksum "ab" with file "g.rom" looks up
				// "abg.rom".hashCode().
				currentMDFS = metadataForSavesMap.get((checksum+filename).hashCode());				
				if(settingsAllowForThisFile(filename)) {	
					// The cloud has no copy of this ROM. With states syncing on, the ROM and all
					// of its saves are queued together, and continue skips the per-state loop
					// below so the states are not queued twice.
					if(currentMDFS == null) {	
						RomInfo newRomToUpload = GameProvider.fetchByCheckSum(checksum);
						if(syncStates) {
							// The rom is packed together with all of its save states
							SnapshotActions.packRomAndAllSavesForUpload(
									metadataForSavesToBeUploaded, 
									newRomToUpload);
							continue;
						}
						SnapshotMetadataForSaves newRomMetaForSaves = SnapshotActions.packRomInfo(currRom);
						metadataForSavesToBeUploaded.add(newRomMetaForSaves);
					}
					else {
						// ROMs pass false for "modified since sync", so only the timestamps
						// decide. A DELETE_PROCESSED result has already queued the entry inside
						// checkForDelete.
						int deleteResult = checkForDelete(currentMDFS, fileModTime, false, metadataForSavesToProcess, currRom.FilePath);
						// The cloud deletion is older than the local ROM. The marker snapshot is
						// removed, and the ROM is queued for upload again. A failed removal is
						// only reported.
						if(deleteResult == DELETE_RESULT_OUT_OF_DATE) {
							SnapshotMetadata snm = snapshotMetadataList.get(currentMDFS.positionInMetaList);
							try {
								removeDeleteResult(snm, googleApiClient);
							} catch (Exception e) {
								getTracker().send(new HitBuilders.ExceptionBuilder()
								.setDescription(
										new StandardExceptionParser(this, null)
										.getDescription(Thread.currentThread().getName(), e))
										.setFatal(false)
										.build());
							}
							SnapshotMetadataForSaves newRomMetaForSaves = SnapshotActions.packRomInfo(currRom);
							metadataForSavesToBeUploaded.add(newRomMetaForSaves);
						}
					}
				}	
				if(syncStates) {
					SavedStateInfo[] ssiArray = SavedStateInfo.fetchSavedStates(currRom.Id);
					int statesLength = ssiArray.length;
					for(int j = 0; j < ssiArray.length; j++) {
						// The state's key uses its ROM's checksum plus the state's own file name,
						// in the same way as the ROM key.
						int stateKey = (checksum+(new File(ssiArray[j].getFilePath())).getName()).hashCode();
						if(metadataForSavesMap.containsKey(stateKey)) {
							currentMDFS = metadataForSavesMap.get(stateKey);
							ssi = ssiArray[j];
							boolean fileModifiedSinceSync = ssi.hasBeenModifiedSinceSync(currRom);
							int deleteResult = checkForDelete(
									currentMDFS, ssi.getFileModTime(currRom), 
									fileModifiedSinceSync, 
									metadataForSavesToProcess, ssi.getFilePath());
							// Compares the cloud sync time with the local modification time, both
							// in seconds. Equal times, or a newer local file that has not been
							// modified since the sync, fall through every branch and do nothing.
							if(deleteResult == DO_NOT_DELETE) {
								long lssmFileModTime = ssi.getFileModTime(currRom);
								long metaDataFileModTimeOnSync = currentMDFS.fileModTimeOnSync;
								//File was downloaded and NOT modified since sync  
								if(metaDataFileModTimeOnSync > lssmFileModTime
										&& !fileModifiedSinceSync) {
									currentMDFS.filepath = ssi.getFilePath();
									metadataForSavesToProcess.add(currentMDFS);									
								}
								//File was downloaded and modified since sync
								else if(metaDataFileModTimeOnSync > lssmFileModTime 
										&& fileModifiedSinceSync) {
									//SET THE FILENAME/Snapshot
									SnapshotMetadataForSaves metadataForSaves = 
											SnapshotActions.packSaveStateInfo(checksum, ssi, currentMDFS.positionInMetaList);
									filesModifiedSinceSync++;
									//COPY MDFS IN LIST(move)
									SnapshotMetadataForSaves newMDFS = new SnapshotMetadataForSaves();
									newMDFS.copySnapshotMetadataForSaves(currentMDFS);
									//SET THE FILENAME/Snapshot OF THE OLD ONE
									int newSlot = statesLength++;

									newMDFS.changeSlotNumber(newSlot);
										
									//UPLOAD NEW FILE WITH NEW METADATA
									metadataForSaves.fileModTimeOnSync = 
											(System.currentTimeMillis()/1000);
									metadataForSaves.buildUniqueName();
									
									metadataForSaves.calculateHash();				
									SnapshotMetadataForSaves oldFile = new SnapshotMetadataForSaves();
									oldFile.copySnapshotMetadataForSaves(newMDFS);
									newMDFS.image = null;
									newMDFS.filepath = ssi.getFilePath();
									// Every occurrence of the local slot's type text in the path
									// is replaced by the new slot's type text, giving the file
									// name for the moved cloud copy.
									newMDFS.filepath = newMDFS.filepath.replace(metadataForSaves.filetype, newMDFS.filetype);
									oldFile.calculateHash();
									// Position -1 keeps the upload section from deleting any cloud
									// snapshot for this copy.
									oldFile.positionInMetaList = -1;
									oldFile.filepath = newMDFS.filepath;

									metadataForSavesToBeUploaded.add(metadataForSaves);									
									metadataForSavesToBeUploaded.add(oldFile);
									metadataForSavesToProcess.add(newMDFS);
								}
								//File was modified since sync and NOT downloaded!!!
								else if(lssmFileModTime > metaDataFileModTimeOnSync
										&& fileModifiedSinceSync) {				
									SnapshotMetadataForSaves metadataForSaves = 
											SnapshotActions.packSaveStateInfo(checksum, ssiArray[j], currentMDFS.positionInMetaList);
									metadataForSavesToBeUploaded.add(metadataForSaves);
								}				
							}
							else if(deleteResult == DELETE_RESULT_OUT_OF_DATE) {
								int plistPos = metadataForSavesMap.get(stateKey).positionInMetaList;
								SnapshotMetadata snapshotMetadata = snapshotMetadataList.get(plistPos);
								try {
									removeDeleteResult(snapshotMetadata, googleApiClient);
								} catch (Exception e) {
									getTracker().send(new HitBuilders.ExceptionBuilder()
									.setDescription(
											new StandardExceptionParser(this, null)
											.getDescription(Thread.currentThread().getName(), e))
											.setFatal(false)
											.build());
								}
								SnapshotMetadataForSaves metadataForSaves = 
										SnapshotActions.packSaveStateInfo(checksum, ssi, -1);
								metadataForSavesToBeUploaded.add(metadataForSaves);
							}
						}				
						else {
							SavedStateInfo saveStateInfo = ssiArray[j];
							//Packing
							SnapshotMetadataForSaves metadataForSaves = 
									SnapshotActions.packSaveStateInfo(checksum, saveStateInfo, -1);
							metadataForSavesToBeUploaded.add(metadataForSaves);
						}
					}	
				}			
			}		
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("totalConflicts")
					.setValue(filesModifiedSinceSync)
					.build());
			// Looks for cloud-only entries. A key that matches no ROM and no state of any ROM, is
			// allowed by the settings and is not a deletion is queued for download. For each key,
			// every ROM's states are fetched again.
			Iterator<Integer> it = metadataForSavesMap.keySet().iterator();
			boolean wasThereAMatch;
			while(it.hasNext()) {
				if (isStopping)
					throw new Exception("Cancel");

				int curr = it.next();
				wasThereAMatch = false;
				for(int i = 0; i < roms.length; i++) {
					String checkSum = roms[i].CheckSum;
					if(compareEncodedHashValues(roms[i].FilePath, checkSum, curr)) {
						wasThereAMatch = true;
						break;
					}
					else {
						SavedStateInfo[] ssiArray = SavedStateInfo.fetchSavedStates(roms[i].Id);
						for(int j = 0; j < ssiArray.length; j++) {
							if(compareEncodedHashValues(ssiArray[j].getFilePath(), checkSum, curr)) {
								wasThereAMatch = true;
								break;
							}
						}
					}
				}	
				if(wasThereAMatch == false) {
					SnapshotMetadataForSaves newSS = metadataForSavesMap.get(curr);
					if(settingsAllowForThisFile(newSS.filename)) {
						if(!newSS.status.equals("delete")) {
							metadataForSavesToProcess.add(newSS);
						}
					}
				}
			}		
			//********** BEGIN DOWNLOAD ROM SECTION **********\\
			int programRoms = 0;
			// Collects every ROM entry from the process queue, whether or not its download
			// succeeded. The loop that follows adds entries with status "file" and deletes local
			// ROMs for the others.
			ArrayList<SnapshotMetadataForSaves> deletedRoms = new ArrayList<SnapshotMetadataForSaves>();
			for(int i = 0; i < metadataForSavesToProcess.size(); i++) {
				if (isStopping)
					throw new Exception("Cancel");
				SnapshotMetadataForSaves currentSS = metadataForSavesToProcess.get(i);
				String filename = currentSS.filename;
				String filepath = currentSS.filepath;
				if(settingsAllowForThisFile(filename) && GameProvider.isRomFile(filename)) {
					SnapshotMetadata currentSnapshot = snapshotMetadataList.get(currentSS.positionInMetaList);
					if(SnapshotActions.openSnapshotAndDownloadFile(this, filepath, currentSS, currentSnapshot, 
							googleApiClient)) {
						programRoms++;
						progressMessage(getString(R.string.downloading)+" "+filename);
					}
					else {
						//didn't download
						progressMessage(getString(R.string.dropbox_error, filename));
					}	
					deletedRoms.add(currentSS);
				}				
			}
			
			
			GameProvider gp = GameProvider.getInstance(getBaseContext());
			gp.loadCoverArt = intent.getBooleanExtra("loadCoverArt", false);
			gp.genCoverArt = intent.getBooleanExtra("genCoverArt", false);
			gp.setProgressInterface(this);
			int deleteProgramRoms = 0;
			for(int i = 0; i < deletedRoms.size(); i++) {
				if (isStopping)
					throw new Exception("Cancel");
				SnapshotMetadataForSaves currentSS = deletedRoms.get(i);
				String filename = currentSS.filename;
				String filepath = currentSS.filepath;
				//only process roms
					if(currentSS.status.equals("file")) {
						File file;
						if (filepath!=null)
							file = new File(filepath);
						else 
							file = new File(Settings.getInternalSavePath(filename));
						// A failure to add a single ROM is ignored, and the loop continues.
						try {
							RomInfo ri = gp.addRom(file);
							if (ri!=null)
								ri.LoadImage();
						} catch (Exception e) {}
					}
					else {						
						//delete program roms
						RomInfo ri = GameProvider.fetchByCheckSum(currentSS.checkSum);
						if(ri != null) {
							File rom = new File(ri.FilePath);
							if(rom.exists()) {
								boolean deletedSuccessfully = rom.delete();
								if(deletedSuccessfully) {
									deleteProgramRoms++;
									ri.removeSaveStates();
									ri.removeSRAM();
									gp.deleteRom(ri);
								}
							}
							
						}	
					}
				
			}
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("totalRomsDownloaded")
					.setValue(programRoms)
					.build());
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("totalRomsDeleted")
					.setValue(deleteProgramRoms)
					.build());
			//********** END DOWNLOAD ROM SECTION **********\\

			//********** BEGIN DOWNLOAD STATES SECTION **********\\
			int saveStatesDownloaded = 0;
			// Second pass over the same queue. ROM entries skip the download, and states whose ROM
			// is not known locally are skipped entirely.
			HashMap<String, ArrayList<SnapshotMetadataForSaves>> checkSumToSS = new HashMap<String, ArrayList<SnapshotMetadataForSaves>>();
			for(int i = 0; i < metadataForSavesToProcess.size(); i++) {
				if (isStopping)
					throw new Exception("Cancel");
				SnapshotMetadataForSaves currentSS = metadataForSavesToProcess.get(i);
				String filename = currentSS.filename;
				String filepath = currentSS.filepath;
				
				if(settingsAllowForThisFile(filename)) {		
					RomInfo relevantRom = GameProvider.fetchByCheckSum(currentSS.checkSum);
					if(GameProvider.isRomFile(filename) || relevantRom != null) {
						if(relevantRom != null){
							// If the ROM's folder can be written, the state goes next to it.
							// Example: ROM "/roms/g.smc" and state "g.s1" give "/roms/g.s1".
							if (GameProvider.isWriteable(relevantRom.FilePath)) {
								filepath = relevantRom.FilePath;
								filepath = filepath.substring(0, filepath.lastIndexOf("/")+1);
								filepath += filename;
								currentSS.filepath = filepath;
							}
						}
						if(!GameProvider.isRomFile(filename)) {
							SnapshotMetadata currentSnapshot = snapshotMetadataList.get(currentSS.positionInMetaList);
							
							if(SnapshotActions.openSnapshotAndDownloadFile(this, filepath, currentSS, currentSnapshot, 
									googleApiClient)) {
								saveStatesDownloaded++;
								progressMessage(getString(R.string.downloading)+" "+filename);
								// Downloaded states are grouped by ROM checksum for the database
								// step below.
								ArrayList<SnapshotMetadataForSaves> checkSumList = checkSumToSS.get(currentSS.checkSum);
								if(checkSumList == null) {
									checkSumList = new ArrayList<SnapshotMetadataForSaves>();
									checkSumToSS.put(currentSS.checkSum, checkSumList);
								}
								checkSumList.add(currentSS);
							}
							else {
								progressMessage("Error writing to file: "+filename);
							}						
						}
					}
				}				
			}
			
			
			
			int deleteSaveStates = 0;
			Iterator<String> checkSumIterator = checkSumToSS.keySet().iterator();
			while(checkSumIterator.hasNext()) {
				String checksum = checkSumIterator.next();
				ArrayList<SnapshotMetadataForSaves> checkSumList = checkSumToSS.get(checksum);
				ArrayList<SnapshotMetadataForSaves> filesToAddToDB = checkSumList;
				if(checkSumList != null) {
					for(int i = 0; i < filesToAddToDB.size(); i++) {	
						currentMDFS = filesToAddToDB.get(i);
						String filepath = currentMDFS.filepath;
						String filename = currentMDFS.filename;
						// The file is read from the internal save path when no writable path is
						// known. That path is used only for the screenshot read.
						if(filepath == null || !GameProvider.isWriteable(filepath)) {
							filepath = Settings.getInternalSavePath(filename);
						}
						RomInfo relevantRom = GameProvider.fetchByCheckSum(checksum);
						if(relevantRom != null) {
							// The slot is the filetype after its first character. Anything other
							// than digits after that character throws NumberFormatException, which
							// ends the whole sync.
							int slot = Integer.parseInt(currentMDFS.filetype.substring(1));
							ssi = new SavedStateInfo();
							if(currentMDFS.status.equals("file")) {
								// fetchBySlot fills ssi when a record already exists. Otherwise
								// the ROM id and slot are filled in here for a new record.
								boolean existsInDB = ssi.fetchBySlot(relevantRom.Id, slot);
								if(!existsInDB) {
									ssi.romId = relevantRom.Id;
									ssi.slot = slot;
									ssi.romName = null;
									ssi.stateName = null;
								}
								try {
									ByteBuffer buf = NativeInterface.GetSaveStateScreen(filepath);

									if (buf!=null) {
										// The buffer must hold 256 × 224 × 4 = 229,376 bytes of
										// ARGB_8888 pixels for copyPixelsFromBuffer.
										ssi.image = Bitmap.createBitmap(256, 224, Bitmap.Config.ARGB_8888);
										ssi.image.copyPixelsFromBuffer(buf);
									}
								} catch (IOException e) {
									getTracker().send(new HitBuilders.ExceptionBuilder()
									.setDescription(
											new StandardExceptionParser(this, null)
											.getDescription(Thread.currentThread().getName(), e))
											.setFatal(false)
											.build());
									ssi.image = null;
								}
								ssi.saveFromCloud(this);
							}
							else {
								// A downloaded entry that is not "file" removes the matching
								// slot's state, and only when that slot exists in the database.
								if(ssi.fetchBySlot(relevantRom.Id, slot)) {			
									deleteSaveStates++;
									ssi.deleteState(relevantRom);
								}
							}	
						}				
					}
				}
			}		
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("totalStatesDownloaded")
					.setValue(saveStatesDownloaded)
					.build());
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("totalStatesDeleted")
					.setValue(deleteSaveStates)
					.build());
			//********** END DOWNLOAD STATES SECTION **********\\

			//********** BEGIN UPLOAD SECTION **********\\
			if(metadataForSavesToBeUploaded.size() > 0) {
				progressMessage(getString(R.string.uploading));
			}
			int romsUploaded = 0;
			int statesUploaded = 0;
			for(int i = 0; i < metadataForSavesToBeUploaded.size(); i++) {
				if (isStopping)
					throw new Exception("Cancel");
				SnapshotMetadataForSaves currentSS = metadataForSavesToBeUploaded.get(i);	
				String filename = currentSS.filename;
				progressMessage(getString(R.string.uploading)+" "+filename+" - "+(i+1)+" of "+metadataForSavesToBeUploaded.size());
				// An entry that still holds a valid list position and whose key is in the map has
				// its old snapshot deleted first. The result of that delete is not checked.
				if(metadataForSavesMap.containsKey(currentSS.hashedInfo) 
						&& currentSS.positionInMetaList >= 0) {
					int plistPos = currentSS.positionInMetaList;
					//delete whatever needs to be deleted from the cloud
					SnapshotMetadata snm = snapshotMetadataList.get(plistPos);
					Games.Snapshots.delete(googleApiClient, snm).await(30, TimeUnit.SECONDS);
				}
				//a blank snapshot is created
				Snapshot snapshot;
				try {
					// If the snapshot cannot be opened, the item is skipped with a progress
					// message and nothing is uploaded for it.
					snapshot = SnapshotActions.openSnapshot(currentSS.uniqueName, this, googleApiClient);
				} catch (Exception e) {							
					progressMessage(e.toString()+currentSS.filename+" - "+i+" of "+metadataForSavesToBeUploaded.size());
					continue;
				}
				
				String pathToFileThatIsUploaded = currentSS.filepath;
				File fileToUpload = new File(pathToFileThatIsUploaded);
				//Skip files larger than the snapshot size limit.
				if(fileToUpload.length() > Games.Snapshots.getMaxDataSize(googleApiClient)) {					
					try {
						progressMessage(currentSS.filename+" Too big.");
						Thread.sleep(1000);
					} catch (InterruptedException ex) {					
					}
					continue;
				}
				byte[] byteToWrite = null;
				try {
					byteToWrite = SnapshotActions.convertFileToByteArray(fileToUpload);
				} catch (IOException e) {
					getTracker().send(new HitBuilders.ExceptionBuilder()
							.setDescription(
									new StandardExceptionParser(this, null)
									.getDescription(Thread.currentThread().getName(), e))
									.setFatal(false)
									.build());
					continue;
				}
				if(snapshot != null) {
					snapshot.getSnapshotContents().writeBytes(byteToWrite);
					// The description has the form status:filename, for example "file:g.smc", and
					// is stored with the cover image.
					SnapshotMetadataChange metadataChange = new SnapshotMetadataChange.Builder()
					.setDescription(currentSS.status+":"+currentSS.filename)
					.setCoverImage(currentSS.image)
					.build();
					Snapshots.CommitSnapshotResult commitSnapshotResult;
					try
					{
					PendingResult<Snapshots.CommitSnapshotResult> pendingResult = Games.Snapshots.commitAndClose(googleApiClient,snapshot,metadataChange);
					commitSnapshotResult = pendingResult.await(30, TimeUnit.SECONDS);
					} catch (Exception ex) {
						getTracker().send(new HitBuilders.ExceptionBuilder()
								.setDescription(
										new StandardExceptionParser(this, null)
										.getDescription(Thread.currentThread().getName(), ex))
										.setFatal(false)
										.build());
						continue;
					}
					// After a successful commit of a state, its database record is saved through
					// saveFromCloud and counted. The else branch adds to romsUploaded.
					if(commitSnapshotResult.getStatus().isSuccess() && !GameProvider.isRomFile(currentSS.filename)) {
						RomInfo relevantRom = GameProvider.fetchByCheckSum(currentSS.checkSum);
						if(relevantRom != null) {
							ssi = new SavedStateInfo();
							int slot = Integer.parseInt(currentSS.filetype.substring(1));
							if(ssi.fetchBySlot(relevantRom.Id, slot)) {
								ssi.saveFromCloud(this);
								statesUploaded++;
							}
						}
					}
					else {
						romsUploaded++;							
					}
				}
			}	
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("uploadedRoms")
					.setValue(romsUploaded)
					.build());
			getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("App")
					.setAction("Google Play Games")
					.setLabel("uploadedStates")
					.setValue(statesUploaded)
					.build());
			//********** END UPLOAD SECTION **********\\
			result.release();
			// Disconnects here on success. onHandleIntent disconnects again after every sync.
			googleApiClient.disconnect();
			// Example: 2 queued downloads and 3 queued uploads return 5. DRIVE jobs add this to
			// the scan count.
			romCount = metadataForSavesToProcess.size() + metadataForSavesToBeUploaded.size();
		}
		else {
			// The load returned no result or a failed status, so the method returns 0 after
			// releasing whatever result came back.
			exceptionNotification(getString(R.string.connection_failed));
			romCount = 0;
			if (result!=null) {
				result.release();
			}
		}
		return romCount; // Succeed or fail
	}

	public void updateNotification(String text) {
		// After tearDownNotification sets mNotify to null, progress reaches only the client.
		if (mNotify != null) {
			mNotify.setContentText(text);
			NotificationManagerCompat.from(this).notify(NOTIFY_ID, mNotify.build());
		}
	}

	public void tearDownNotification() {
		// On O and later, stopForeground(true) removes the foreground notification. Older versions
		// cancel it by id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			stopForeground(true);
		}
		else {
			if (mNotifyManager!=null)
				mNotifyManager.cancel(NOTIFY_ID);
		}
		mNotifyManager = null;
		mNotify = null;
	}

	@TargetApi(Build.VERSION_CODES.O)
	public void setUpNotification() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel chan = new NotificationChannel(getString(R.string.app_name), getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			chan.setDescription(getString(R.string.app_name));
			mNotifyManager = getSystemService(NotificationManager.class);
			mNotifyManager.createNotificationChannel(chan);
		}
		else {
			mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		mNotify = new NotificationCompat.Builder(this, getString(R.string.app_name))
		.setAutoCancel(true)
		.setContentTitle(getString(R.string.sync_dropbox))
		.setSmallIcon(R.drawable.ic_stat_name)
		.setContentText(getString(R.string.scan_for_games))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));
		// Tapping the notification opens the app's launch activity. FLAG_UPDATE_CURRENT reuses any
		// existing pending intent and updates its extras.
		Intent notifyIntent = new Intent(getApplicationContext(), SuperGNES.getLaunchActivityClass(this));
		PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mNotify.setContentIntent(pendingIntent);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForeground(NOTIFY_ID, mNotify.build());
		}
		else {
			NotificationManagerCompat.from(this).notify(NOTIFY_ID, mNotify.build());
		}
	}

	/**
	 * Sends ON_EXCEPTION and posts a separate error notification. It also replaces mNotify, so later
	 * progress text appears on this builder under NOTIFY_ID.
	 */
	private void exceptionNotification(String exceptionString) {
		send(ON_EXCEPTION, 0, exceptionString);
		mNotify = new NotificationCompat.Builder(this, getString(R.string.app_name))
		.setAutoCancel(true)
		.setContentTitle(getString(R.string.sync_dropbox))
		.setSmallIcon(R.drawable.ic_stat_name)
		.setContentText(String.format(getString(R.string.dropbox_error), exceptionString))
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
		.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.icon));		
		// Each error is posted under its own id, so it neither replaces earlier errors nor the
		// progress notification.
		mNotifyCount++;
		NotificationManagerCompat.from(this).notify(mNotifyCount, mNotify.build());
	}

	@Override
	public void onConnected(Bundle arg0) {
	}
	
	@Override
	public void onConnectionSuspended(int i) {
		// A suspended connection is dropped rather than waited on.
		if (googleApiClient.isConnected()) {
			googleApiClient.disconnect();
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult arg0) {
	}
	
	/**
	 * Synchronized, so the tracker is created once even if several threads report at the same
	 * time.
	 */
	private synchronized Tracker getTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(getString(R.string.ga_trackingId));
		}
		return mTracker;
  }

	@Override
	public void updateProgress(String message) {
		progressMessage(message);
	}

	@Override
	public void updateProgress(Bitmap bitmap, int count) {
		// ON_BITMAP carries a bitmap and a count. The message is kept in mLastMessage.
		mLastMessage = Message.obtain();
		mLastMessage.what = ON_BITMAP;
		mLastMessage.obj = bitmap;
		mLastMessage.arg1 = count;
        sendMessage(mLastMessage);
	}
	
	@Override
	public void onDestroy() {
		// Detaches this service from the shared GameProvider, so it stops sending progress
		// callbacks here.
		GameProvider.getInstance(this).setProgressInterface(null);		
	}
}
