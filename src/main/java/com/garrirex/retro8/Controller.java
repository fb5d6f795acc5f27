/*
 * Shows the settings for one controller port and stores them in the shared-preferences file named
 * by the "Profile" extra, or "Main" when that is absent. The "option" extra gives the port, which
 * picks the title and the key of the port-function list. Tapping the button-mapping entry collects
 * the default input, external input devices and recognised bonded Bluetooth pads. If more than the
 * default turns up, the user picks one, and this activity is then replaced by ControllerKeys for
 * that port, profile and descriptor.
 */
package com.garrirex.retro8;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MenuItem;

import com.garrirex.common.LocaleHelper;

import java.util.ArrayList;

public class Controller extends AppCompatPreferenceActivity {

	SharedPreferences settings;
	int ControllerPort;
	String selectedProfile;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (Settings.isAndroidTV(this))
                actionBar.hide();
        }

		// Defaults to port 1 when no extra is given; only 1 maps to the Controller1Function key,
		// and any other value maps to Controller2Function.
		ControllerPort = getIntent().getIntExtra("option", 1);

		setTitle(String.format(getString(R.string.controller_), ControllerPort));
		
		selectedProfile = getIntent().getStringExtra("Profile");
		if(selectedProfile==null){
			selectedProfile="Main";
		}
		settings = getSharedPreferences(selectedProfile, MODE_PRIVATE);

        PreferenceManager preMgr = getPreferenceManager();
		// Set before any preference is added, so the entries below read and write the profile's
		// file instead of the default preferences file.
		preMgr.setSharedPreferencesName(selectedProfile);
		

		// create a preference screen for this activity
		PreferenceScreen ps0 = preMgr
				.createPreferenceScreen(this);
		this.setPreferenceScreen(ps0);

					PreferenceScreen ps = preMgr
							.createPreferenceScreen(this);
					ps.setTitle(R.string.button_mappings);				
					ps.setSummary(getString(R.string.key_map));
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
						ps.setIcon(R.drawable.setting_controller);
					}
					ps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

						// Kept on the listener. On API 9 and later each click refills it; below
						// that it stays null, and only the default input and Bluetooth pads are
						// offered.
						InputDevice[] inputdevices = null;

						@TargetApi(9)
						public boolean onPreferenceClick(Preference preference) {
							
							// names and desc are filled in step, so a chosen index finds its
							// descriptor at the same place in desc; entry 0 is the default input,
							// whose descriptor is null.
							final ArrayList<String> names = new ArrayList<String>();
							final ArrayList<String> desc = new ArrayList<String>();
							names.add(getString(R.string.default_input));
							desc.add(null);
							
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
								inputdevices = ControllerKeys.getExternalDevices();
							}
							
							if ((inputdevices!=null && inputdevices.length > 0) || names.size() > 0) {

								if (inputdevices!=null && inputdevices.length > 0) {
									for (int i = 0; i < inputdevices.length; i++) {
										String nameToAdd = inputdevices[i].getName();
										names.add(nameToAdd);
										desc.add(ControllerKeys.getInputDeviceDescriptor(inputdevices[i]));
									}
								}
							}

								// getDefaultAdapter returns null on hardware without Bluetooth, so
								// no pads are added there.
								BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
								if(btAdapter!=null) {
									ArrayList<BluetoothDevice> btDevices = new ArrayList<BluetoothDevice>();
							    	btDevices.addAll(btAdapter.getBondedDevices());

							    	for (BluetoothDevice btDev : btDevices) {
							    		
							    		String name = btDev.getName();
							    		if(name == null) continue; // a device that reports no name is no known pad
							    		
							    		// Bonded MOGA and Ixrilia pads get descriptors that are
							    		// not real device descriptors: Integer.toHexString(-1)
							    		// gives "ffffffff" and -2 gives "fffffffe".
							    		if(name.equals("BD&A") || (name.toLowerCase().startsWith("moga") && !name.endsWith("HID"))) {
							    			names.add("MOGA Driver");
							    			desc.add(Integer.toHexString(-1));
							    		} else if(name.toLowerCase().contains("ixrilia ")) {
							    			names.add("Ixrilia");
							    			desc.add(Integer.toHexString(-2));
							    		}
								    }
								}
									
								
								// More than one entry means some device was found; for example,
								// one external pad gives two names and shows the picker. With only
								// the default, the editor starts at once with a null descriptor.
								if(names.size()>1) {
									final String[] nameArray = names.toArray(new String[names.size()]);
									// No item is preselected (-1), and a tap launches the editor
									// immediately with the descriptor at the tapped index, without
									// any confirm button.
									new AlertDialog.Builder(Controller.this,R.style.Theme_Retro8_Dialog)
									.setIcon(android.R.drawable.ic_dialog_info)
									.setTitle(getString(R.string.which_input))
									.setSingleChoiceItems(nameArray, -1, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int item) {
											launchKeyEditor(desc.get(item)); 
											dialog.dismiss();
										}
									}).show();
								} else {
									launchKeyEditor(null);
								}
							
							return true;
						}
						
						@TargetApi(9)
						public void launchKeyEditor(String desc) {
							// This screen finishes before the editor starts, so going back from
							// the editor does not return here.
							Controller.this.finish();
							
							Intent intent = new Intent(Controller.this, ControllerKeys.class);
							intent.putExtra("option", ControllerPort);
							intent.putExtra("Profile", selectedProfile);
							intent.putExtra("deviceDescriptor", desc);
							startActivity(intent);
						}
								
					});
					ps0.addPreference(ps);				


				ListPreference controllerFunction = new ListPreference(this);
				controllerFunction.setKey(ControllerPort == 1 ? "Controller1Function" : "Controller2Function");
				// ListPreference stores strings, so the default is the string "0", which has to
				// match an entry of controller_type_values to show as selected.
				controllerFunction.setDefaultValue(Integer.toString(0));		
				controllerFunction.setTitle(R.string.snes_port);
				controllerFunction.setSummary(R.string.snes_port_summary);

				controllerFunction.setEntries(R.array.controller_type);
				controllerFunction.setEntryValues(R.array.controller_type_values);

				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
					controllerFunction.setIcon(R.drawable.setting_button_mapping);		
				}		
				ps0.addPreference(controllerFunction);       

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Runs before onCreate, so the saved "lang" setting wraps the base context and the strings
        // this screen loads come from that locale.
        String lang = Settings.getInstance(newBase).getString("lang", null);
        super.attachBaseContext(LocaleHelper.wrapContext(newBase, lang));
    }
}
