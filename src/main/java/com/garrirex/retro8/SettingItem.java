/*
 * Base for settings entries: an icon resource and a label, plus a click action.
 */
package com.garrirex.retro8;

abstract class SettingItem {

    int iconResource;
    String text;

    SettingItem(int icon, String text) {
        this.iconResource = icon;
        this.text = text;
    }

    abstract void onItemClick();

}
