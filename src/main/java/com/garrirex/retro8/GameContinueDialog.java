/*
 * ContinueDialog subclass that passes coin count changes to the hosting activity through
 * updateCoins. It casts the activity to SuperGNES, so it must be shown from a SuperGNES.
 */
package com.garrirex.retro8;

import android.content.Context;

    class GameContinueDialog extends ContinueDialog {
    
    

    @Override
    protected void onUpdateCoins(int coins) {

        ((SuperGNES) activity).updateCoins(coins);

    }

    

    GameContinueDialog(final LaunchStatesView owner, Context context, int numContinues) {

        super(context, numContinues);

    }

}
