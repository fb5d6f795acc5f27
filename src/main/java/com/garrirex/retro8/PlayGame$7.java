package com.garrirex.retro8;

import com.google.gson.reflect.TypeToken;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;

import java.util.HashMap;

/**
 * The subclass keeps the generic map type for Gson, which erasure would otherwise lose.
 */
class PlayGame$7 extends TypeToken<HashMap<String, ScreenLayoutPackage>> {
    final PlayGame this$0;

    PlayGame$7(PlayGame playgame) {
        this.this$0 = playgame;
    }
}
