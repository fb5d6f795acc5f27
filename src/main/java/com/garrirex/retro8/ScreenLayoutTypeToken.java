/*
 * Gson type token for a map from layout name to ScreenLayoutPackage; subclassing keeps the generic
 * type so ScreenSizeSettingItem can parse the "Controls" JSON into that map.
 */
package com.garrirex.retro8;

import com.google.gson.reflect.TypeToken;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;

import java.util.HashMap;

class ScreenLayoutTypeToken extends TypeToken<HashMap<String,ScreenLayoutPackage>>
{
    final ScreenSizeSettingItem ssi;

    ScreenLayoutTypeToken(ScreenSizeSettingItem ssi)
    {
        this.ssi = ssi;
    }
}
