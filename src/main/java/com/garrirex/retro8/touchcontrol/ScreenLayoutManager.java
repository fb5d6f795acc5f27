/*
 * Keeps the Android Context it was built with and declares operations for creating, removing and
 * listing screen layout packages by name.
 */
package com.garrirex.retro8.touchcontrol;

import android.content.Context;

public class ScreenLayoutManager {
	Context context;
	public ScreenLayoutManager(Context context) {
		this.context = context;
	}
	
	public void createScreenPackage(ScreenLayoutPackage screenLayout)
	{
		
	}
	
	public void removeScreenPackage(String name)
	{
		
	}
	
	public String[] getScreenPackageNames()
	{
		
		return null;
	}
}
