/*
 * Reuses the launching intent, redirects it to Splash with the "FileFilter" extra set, and
 * finishes so this activity leaves no screen behind.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntentFilterActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent target = getIntent();

		target.setClass(this, Splash.class);
		target.putExtra("FileFilter",true);
		startActivity(target);
		finish();
	}

}
