/*
 * Button handler for a continue prompt tied to a LaunchStatesView. On the continue button it
 * closes the state picker, may schedule a reminder notification, logs the event and starts the
 * game with the chosen slot. It reuses the bundle and intent that the view carries from
 * GameListFragment.launchGame, so the slot written here replaces the -1 set there.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

import com.google.android.gms.analytics.HitBuilders;

    class ContinueStateListener implements DialogInterface.OnClickListener {
    
    



	    final LaunchStatesView owner;

	    final int continues;

	    final SavedStateInfo state;

	    

	    ContinueStateListener(LaunchStatesView owner, int continues,

	            SavedStateInfo info) {

	        this.owner = owner;

	        this.continues = continues;

	        this.state = info;

	    }

	

	    @Override

	    public void onClick(DialogInterface dialog, int which) {

	        // Only the continue button's id triggers anything; any other value of which does
	        // nothing.
	        if (which == R.id.continueButton) {

	            owner.stateDialog.dismiss();

	            // The one-day reminder is scheduled only when exactly one continue was passed in.
	            if(continues==1)

	            GameListFragment.scheduleNotification(owner.activity, state);
	            
	            ((BaseActivity)owner.activity).getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("ContinueState")
                        .setLabel(owner.rom.RomName+"-"+owner.rom.CheckSum)
                        .build());

	            // This must come before putExtras, because putExtras copies the bundle's current
	            // contents into the intent.
	            owner.bundle.putInt("slot", state.slot);

	            owner.intent.putExtras(owner.bundle);

	            owner.activity.startActivityForResult(owner.intent, SuperGNES.RESULT_PLAY_GAME);

	

	        }

	

	    }

	

	}
