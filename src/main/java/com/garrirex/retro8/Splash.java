package com.garrirex.retro8;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry. Passes the incoming intent's data and extras on to the phone or TV screen
 * and closes. It keeps no state, so it also works as the first screen of a fresh process.
 */
public class Splash extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent target = new Intent(getIntent());
		target.setClass(this, SuperGNES.getLaunchActivityClass(this));
		target.setFlags(0);
		startActivity(target);
		finish();
	}
}
