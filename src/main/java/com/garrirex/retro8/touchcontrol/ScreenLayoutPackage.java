/*
 * Groups a named pair of layouts, one portrait and one landscape.
 */
package com.garrirex.retro8.touchcontrol;

public class ScreenLayoutPackage {
	public String name;
	public ScreenLayout portraitLayout;
	public ScreenLayout landscapeLayout;
}
