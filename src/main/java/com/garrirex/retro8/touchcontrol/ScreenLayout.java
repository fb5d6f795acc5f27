/*
 * Describes one touch controller arrangement: its placed items, layout rectangle, background
 * color, a screen position that creators may move, and the skin URI.
 */
package com.garrirex.retro8.touchcontrol;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;

public class ScreenLayout {
	public ArrayList<ScreenLayoutItem> layoutItems;
	public Rect bounds;
	public int backgroundColor;
	public Point screenPosition;
	public int screenSizeType;
	public int transparency = 0xff;
	public String controllerUri;

    /**
     * Must run before any item is added, because layoutItems, bounds and screenPosition stay null
     * until this point.
     */
    public void init(int screenWidth, int screenHeight, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        layoutItems = new ArrayList<>();
        bounds = new Rect(0, 0, screenWidth, screenHeight);
        screenPosition = new Point(0, 0);
        screenSizeType = 2;
		transparency = 0xff;
    }
}
