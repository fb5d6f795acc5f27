/*
 * Places one skin element, referenced by its id, at a screen rectangle.
 */
package com.garrirex.retro8.touchcontrol;

import android.graphics.Rect;

public class ScreenLayoutItem {
	public String controllerGraphicElementId;
	public Rect bounds;
}
