/*
 * Handles the purchase button of a dialog tied to a LaunchStatesView: it logs a Market event and
 * opens the store page built by SuperGNES.getMarketLink with the lite-version message.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.Intent;

import com.google.android.gms.analytics.HitBuilders;

    class PurchaseListener implements DialogInterface.OnClickListener {
    
	final LaunchStatesView owner;



	PurchaseListener(LaunchStatesView owner) {
		this.owner=owner;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	    // Only the purchase button's id acts; other values of which are ignored.
	    if (which == R.id.purchaseButton) {
	        ((BaseActivity)owner.activity).getTracker().send(new HitBuilders.EventBuilder()
	                .setCategory("UI")
	                .setAction("Dialog")
	                .setLabel("Market")
	                .build());
	        owner.activity.startActivity(new Intent(Intent.ACTION_VIEW,
	                SuperGNES.getMarketLink(owner.activity,owner.activity.getString(R.string.loading_state_unavailable_in_lite_version))));
	
	    }
	
	}
	}
