/*
 * Confirms a delete when cloud sync is on. It sets GameListFragment.isDeleting, logs the event,
 * and checks for a connected Google API client. It then shows a progress dialog and asks
 * SnapshotActions to mark the ROM's snapshot deleted, and DeleteCompleteCallback finishes the
 * work.
 */
package com.garrirex.retro8;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.api.GoogleApiClient;

    class DeleteConfirmListener implements DialogInterface.OnClickListener {
    
	final DeleteRomListener owner;

	DeleteConfirmListener(DeleteRomListener owner) {
		this.owner=owner;
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The flag is set first so that repeat taps are refused while the delete is in progress.
		// Each early return below must clear it again, or deletes stay blocked.
		GameListFragment.isDeleting = true;
	    owner.owner.activity.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("UI")
                .setAction("Delete")
                .setLabel(owner.owner.rom.RomName+"-"+owner.owner.rom.CheckSum)
                .build());
		
		GoogleGameHelper helper=owner.owner.activity.getGoogleApiHelper();
		// Without a helper or a connected client nothing is deleted, not even the local file.
		if(helper==null){
	        GameListFragment.isDeleting = false;
			return;
		}
		
		final GoogleApiClient googleApiClient=helper.getApiClient();
		if(!googleApiClient.isConnected() ){
	        GameListFragment.isDeleting = false;
			return;
		}
		
		SnapshotMetadataForSaves save=SnapshotActions.packRomInfo(owner.owner.rom);

		// The dialog is handed to the callback, which dismisses it once marking completes.
		final ProgressDialog deleteDialog=new ProgressDialog(owner.owner.activity,R.style.Theme_Retro8_Dialog);
		deleteDialog.setIcon(android.R.drawable.ic_delete);
		deleteDialog.setTitle(R.string.delete);
		deleteDialog.setMessage(owner.owner.activity.getString(R.string.delete)+" "+save.filename);
		deleteDialog.show();
		SnapshotActions.markSnapshotAsDeleted(save, googleApiClient, new DeleteCompleteCallback(this, googleApiClient, deleteDialog));
	}
	}
