/*
 * Saved-state picker used by GameListFragment.launchGame. It keeps the picker dialog, ROM, bundle
 * and intent prepared there. On selection it closes the dialog, writes the chosen slot, logs the
 * event and starts the game.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.analytics.HitBuilders;

    final class LaunchStatesView extends StatesView {
    
    

    final AlertDialog stateDialog;

    final RomInfo rom;

    final Bundle bundle;

    final Intent intent;

    LaunchStatesView(Context context, boolean showNewSaveSlot, AlertDialog alertDialog,

            RomInfo rom, Bundle bundle, Intent intent) {

        super(context, showNewSaveSlot);

        this.stateDialog = alertDialog;

        this.rom = rom;

        this.bundle = bundle;

        this.intent = intent;

    }

    @Override

    final void onSlotSelected(final SavedStateInfo info) {

      stateDialog.dismiss();

      // The new-game entry carries slot -1, so picking it starts a fresh game.
      bundle.putInt("slot", info.slot);

      ((BaseActivity)activity).getTracker().send(new HitBuilders.EventBuilder()
                      .setCategory("UI")
                      .setAction("LaunchState")
                      .setLabel(rom.RomName+"-"+rom.CheckSum)
                      .build());

      // putExtras must follow the slot write so that the intent receives the chosen value.
      intent.putExtras(bundle);

      // The same request code as a direct launch.
      activity.startActivityForResult(intent, SuperGNES.RESULT_PLAY_GAME);

      

    }

}
