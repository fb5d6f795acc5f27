package com.garrirex.retro8;

import android.support.v7.d.f;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

class PlayGame$50 extends f.a_2 {
    final PlayGame this$0;

    PlayGame$50(PlayGame playgame) {
        this.this$0 = playgame;
    }

    /**
     * Losing the route stops the remote display service if casting, clears castDevice and closes
     * the game.
     */
    public void onRouteUnselected(f router, f.g route) {
        if (this.this$0.isCasting()) {
            CastRemoteDisplayLocalService.stopService();
        }
        this.this$0.castDevice = null;
        this.this$0.finish();
    }
}
