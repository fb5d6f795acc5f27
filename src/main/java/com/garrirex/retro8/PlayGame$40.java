package com.garrirex.retro8;

import android.content.DialogInterface;

class PlayGame$40 implements DialogInterface.OnCancelListener {
    final PlayGame this$0;

    PlayGame$40(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Cancel reloads the cached cheats for this rom and reopens the list.
     */
    public void onCancel(DialogInterface dialog) {
        this.this$0.cheats = Cheat.getCachedCheats(this.this$0.rom.Id);
        this.this$0.showCheatsList();
    }
}
