/*
 * Positive-button handler for the delete-ROM confirmation. When both Drive sync and connection are
 * enabled in Settings, it asks for a second confirmation, which DeleteConfirmListener handles;
 * otherwise it deletes at once. deleteFile and deleteFileCloud share deleteFileHelper, which
 * removes the file, the saves, the SRAM and the database row, then refreshes the list.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

    class DeleteRomListener implements DialogInterface.OnClickListener {
    
	final RomLongClickListener owner;

	DeleteRomListener(RomLongClickListener owner) {
		this.owner=owner;
	}
	void deleteFile() {
		final String filePath=owner.rom.FilePath;
		 final File file = new File(owner.rom.FilePath);
		 // A path without a slash is a virtual entry with no file on disk, so it is still deleted;
		 // a real path whose file is missing is skipped.
		 if(file.exists()||(!owner.rom.FilePath.contains("/")))
		 deleteFileHelper(file,owner.rom,null,filePath);
	}
	void deleteFileCloud(RomInfo rom,GoogleApiClient googleApiClient) {
		final String filePath=rom.FilePath;
		 final File file = new File(rom.FilePath);
		 if(file.exists()||(!rom.FilePath.contains("/")))
		 deleteFileHelper(file,rom,googleApiClient,filePath);
	}
	
	/**
	 * A null client means local save states are removed; a non-null client removes the cloud
	 * copies through it.
	 */
	void deleteFileHelper(File file,RomInfo rom,GoogleApiClient googleApiClient,final String filePath) {
		if (file.exists()) {
			// If deleting the file fails, the method stops, and the ROM keeps its saves and its
			// database row.
			if(!file.delete()) {
    			return;
    		}    		
    	}
		else if (filePath==null || filePath.contains("/")) {
			return;
		}
		if(googleApiClient!=null) {
			rom.removeSaveStatesCloud(googleApiClient);
		}
		else
		{
		rom.removeSaveStates();
		}

		rom.removeSRAM();
		SuperGNES.database.deleteRom(rom.Id);
		owner.activity.RefreshGamesList();

	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		
		// New deletes are refused while a cloud delete is still pending.
		if (GameListFragment.isDeleting) {
			Toast.makeText(owner.activity, R.string.deleting, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(Settings.getInstance().getBoolean("ggs_enable_drive", false) && Settings.getInstance().getBoolean("ggs_connect", false)) {
			String romName=owner.rom.RomName;
			new AlertDialog.Builder(owner.activity, R.style.Theme_Retro8_Dialog)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(owner.activity.getString(R.string.confirm))
			.setMessage(owner.activity.getString(R.string.delete_cloud_warning,romName,romName))
			.setPositiveButton(R.string.delete, new DeleteConfirmListener(this))
			.setNegativeButton(R.string.cancel, null)
			.show();
			
							 
		}
		else {
			deleteFile();
		}

	}
	}
