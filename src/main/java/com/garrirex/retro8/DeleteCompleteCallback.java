/*
 * Completion callback for marking a ROM's cloud snapshot as deleted. On success it deletes the
 * local file and the cloud saves through the DeleteRomListener reached via owner.owner; otherwise
 * it shows a toast. In either case it clears the shared deleting flag and closes the progress
 * dialog.
 */
package com.garrirex.retro8;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

    class DeleteCompleteCallback implements SnapshotActions.SnapshotCallback {
    
	final DeleteConfirmListener owner;
	final GoogleApiClient googleApiClient;
	final ProgressDialog deleteDialog;
	
	DeleteCompleteCallback(DeleteConfirmListener owner,GoogleApiClient googleApiClient,ProgressDialog deleteDialog) {
		this.owner=owner;
		this.googleApiClient=googleApiClient;
		this.deleteDialog=deleteDialog;
	}
	
	@Override
    public void onComplete(boolean success) {
    	if(success) {
    		owner.owner.deleteFileCloud(owner.owner.owner.rom, googleApiClient);
        }
    	else {
    		if(owner.owner.owner.activity!=null) {
    			Toast.makeText(owner.owner.owner.activity, R.string.common_google_play_services_unknown_issue, Toast.LENGTH_LONG).show();
    		}
    	}

    	// This is reset in both branches, so DeleteRomListener stops refusing new deletes.
    	GameListFragment.isDeleting = false;
    	if(deleteDialog.isShowing()) {
    		deleteDialog.dismiss();
    	}
    }
	}
