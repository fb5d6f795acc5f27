/*
 * Lets the user choose, add, remove or open the editor for named touch-control layouts. All
 * layouts live in one Gson-serialized map under "Controls" in the Main preferences, while each
 * profile, given by the "Profile" extra and defaulting to Main, stores its chosen layout name
 * under "ControllerName". loadLayoutData rebuilds the in-memory map, the sorted name list and the
 * checked row from preferences; each change commits preferences first and then calls it, so the
 * list mirrors what is stored. Default is always the first row and its remove button is disabled.
 */
package com.garrirex.retro8;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garrirex.retro8.touchcontrol.ScreenLayoutPackage;

import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Set;

public class LayoutSelector extends BaseActivity implements AdapterView.OnItemClickListener {
	static final int MENU_ITEM_LAYOUT_ADD = 1;
	static final int MENU_ITEM_LAYOUT_REMOVE = 2;
	static final int MENU_ITEM_LAYOUT_EDIT = 3;
	String selectedProfile;
	Settings prefmanager;
	/**
	 * In-memory copy of the stored map; add and remove serialize all of it back, so it must be
	 * current before they run.
	 */
	HashMap<String, ScreenLayoutPackage> controllers;
	ListView itemsList;
	SharedPreferences defaultPref;
	SharedPreferences selectedPref;
	/**
	 * Sorted layout names; index i matches list row i, which onItemClick relies on.
	 */
	String[] controller_names;
	private int selected_index;
	MenuItem deleteButton;
	EditText textArea;

	@Override
	public void onCreate(Bundle savedInstanceData) {
		super.onCreate(savedInstanceData);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(R.string.layout_editor);

		selectedProfile = getIntent().getStringExtra("Profile");
		if (selectedProfile == null)
			selectedProfile = "Main";

		prefmanager = Settings.getInstance(this);
		selectedPref = prefmanager.getPreference(selectedProfile);
		defaultPref = prefmanager.getPreference("Main");

		itemsList = new ListView(this);
		itemsList.setFocusable(false);
		itemsList.setItemsCanFocus(false);
		itemsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		itemsList.setOnItemClickListener(this);

		String controller = selectedPref.getString("ControllerName", "Default");
		loadLayoutData(controller);

		setContentView(itemsList);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// the editor saves into "Controls": read it again so New/Remove do not write back a stale map
		loadLayoutData(selectedPref.getString("ControllerName", "Default"));
	}

	final void loadLayoutData(String selected) {
		// Requires the entry to hold a map with at least one layout: with no entry Gson yields
		// null for keySet, and with an empty map the search below indexes past the array.
		String json = defaultPref.getString("Controls", null);
		Type type = new TypeToken<HashMap<String, ScreenLayoutPackage>>() {
		}.getType();
		controllers = new Gson().fromJson(json, type);
		Set<String> controller_names_set = controllers.keySet();
		controller_names = controller_names_set.toArray(new String[controller_names_set.size()]);
		// "Default" first: the remove button is disabled for index 0
		java.util.Arrays.sort(controller_names, new Comparator<String>() {
			// For keys Pad, Default, Arcade the order becomes Default, Arcade, Pad.
			public int compare(String a, String b) {
				return a.equals("Default") ? -1 : b.equals("Default") ? 1 : a.compareTo(b);
			}
		});

		selected_index = 0;
		// Linear search for the selected name; with names Default, Arcade, Pad and selected "Pad"
		// it stops at index 2.
		while (true) {
			if (controller_names[selected_index].equals(selected)) {
				break;
			}
			selected_index += 1;
			if (selected_index >= controller_names.length) {
				selected_index = 0; // not among the layouts: "Default" is shown selected
				break;
			}
		}

		itemsList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, controller_names));
		itemsList.setItemChecked(selected_index, true);

		// Null on the first load from onCreate, before the options menu exists.
		if (deleteButton != null) {
			deleteButton.setEnabled(selected_index != 0);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The choice is committed at once, so editLayout and later visits to this screen read it
		// from the profile's preferences.
		SharedPreferences.Editor editor = selectedPref.edit();
		editor.putString("ControllerName", controller_names[position]);
		editor.commit();

		// Row 0 is Default, which must not be removed.
		deleteButton.setEnabled(position != 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);

		MenuItem add = menu.add(Menu.NONE, MENU_ITEM_LAYOUT_ADD, Menu.NONE, getString(R.string.new_layout)).setIcon(android.R.drawable.ic_menu_add);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			add.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Android Honeycomb+

		deleteButton = menu.add(Menu.NONE, MENU_ITEM_LAYOUT_REMOVE, Menu.NONE, getString(R.string.remove));

		deleteButton.setIcon(android.R.drawable.ic_menu_delete);
		// Uses the index from the last load, so the button starts disabled when Default is
		// checked.
		deleteButton.setEnabled(selected_index != 0);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			deleteButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Android Honeycomb+

		MenuItem edit = menu.add(Menu.NONE, MENU_ITEM_LAYOUT_EDIT, Menu.NONE, getString(R.string.layout_editor)).setIcon(android.R.drawable.ic_menu_edit);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			edit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); // Android Honeycomb+

		return ret;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		// Every item, the three handled here included, also goes to the superclass, whose result
		// is returned.
		switch (menuitem.getItemId()) {
			case MENU_ITEM_LAYOUT_ADD:
				newLayout();
				break;
			case MENU_ITEM_LAYOUT_REMOVE:
				removeLayout();
				break;
			case MENU_ITEM_LAYOUT_EDIT:
				editLayout();
				break;
		}
		return super.onOptionsItemSelected(menuitem);
	}

	private void editLayout() {
		Intent intent = new Intent(this, TouchLayout.class);
		intent.putExtra("Profile", selectedProfile);
		// The editor gets the layout name saved for this profile, not a value read from the list.
		intent.putExtra("screenLayout", selectedPref.getString("ControllerName", "Default"));
		startActivity(intent);
	}

	private void removeLayout() {
		// Captured before the dialog opens so the confirmation acts on the row checked at that
		// moment; the disabled delete button keeps row 0 out of reach.
		final String itemAtPosition = (String) itemsList.getItemAtPosition(itemsList.getCheckedItemPosition());

		AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_Retro8_Dialog)
				.setTitle(getString(R.string.confirm))
				.setMessage(String.format(getString(R.string.remove_profile_question), itemAtPosition))
				.setPositiveButton(getString(R.string.remove), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only this profile is reset to Default; another profile still naming the
						// removed layout shows Default checked on load, through the fallback in
						// loadLayoutData.
						controllers.remove(itemAtPosition);
						SharedPreferences.Editor editor = defaultPref.edit();
						String controllers_serial = new Gson().toJson(controllers);
						editor.putString("Controls", controllers_serial);
						selectedPref.edit().putString("ControllerName", "Default").commit();
						editor.commit();

						loadLayoutData("Default");
					}
				}
				)
				.setNegativeButton(getString(R.string.cancel), null);

		dialog.show();
	}

	private void newLayout() {
		LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View profileView = li.inflate(R.layout.addlayout, null);

		final OpenAlertDialog dialog = new OpenAlertDialog(this);
		dialog.setIcon(android.R.drawable.ic_menu_agenda);
		dialog.setTitle(getString(R.string.create));
		dialog.setView(profileView);
		dialog.setCancelable(false);

		// Kept in a field so the positive button's listener can read the typed name.
		textArea = profileView.findViewById(R.id.layoutName);
		textArea.setText(getString(R.string.new_layout));
		textArea.setSelection(0);

		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.create), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int which) {
				String layoutName = textArea.getText().toString();
				// Names are compared exactly, case included, against the list from the last load,
				// so "Pad" and "pad" can coexist; a clash calls setStayOpen(true) and returns
				// before anything is saved.
				for (String existingName : controller_names) {
					if (layoutName.equals(existingName)) {
						dialog.setStayOpen(true);
						Toast.makeText(LayoutSelector.this, getString(R.string.profile_name_already_in_use), Toast.LENGTH_LONG).show();
						return;
					}
				}
				// An empty name is refused the same way; whitespace-only names pass this check.
				if (layoutName.length() == 0) {
					dialog.setStayOpen(true);
					Toast.makeText(LayoutSelector.this, getString(R.string.invalid_profile_name), Toast.LENGTH_LONG).show();
					return;
				}

				getTracker().send(new HitBuilders.EventBuilder("UI", "Add").setLabel("Layout").build());

				Settings prefs_manager = Settings.getInstance();
				SharedPreferences def_prefs = prefs_manager.getPreference("Main");
				// The new layout starts from the controller returned by getDefaultController, and
				// the whole map is written to Main's preferences, where loadLayoutData reads it.
				controllers.put(layoutName, prefs_manager.getDefaultController());
				SharedPreferences.Editor editor = def_prefs.edit();
				String controllers_serial = new Gson().toJson(controllers);
				editor.putString("Controls", controllers_serial);
				editor.commit();

				// The profile switches to the new layout, so the reload below checks its row.
				SharedPreferences.Editor editor_aux = selectedPref.edit();
				editor_aux.putString("ControllerName", layoutName);
				editor_aux.commit();

				// Clears the stay-open flag before dismissing, as the cancel button also does.
				dialog.setStayOpen(false);
				dialog.dismiss();

				loadLayoutData(layoutName);
			}
		});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogInterface, int arg1) {
				dialog.setStayOpen(false);
				dialogInterface.dismiss();
			}
		});

		dialog.show();
	}
}
