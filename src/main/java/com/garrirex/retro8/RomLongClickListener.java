/*
 * Dispatches a tap in the ROM long-press menu that GameListFragment.onRomLongClick builds. The
 * constructor receives each option's list position, or -1 when the option is absent, and onClick
 * compares the tapped position with them in turn. Some actions happen at once (shortcut, cheats,
 * default ROM, favorite, cover pick); others open a confirmation or edit dialog whose buttons are
 * the small listener classes that read activity and rom back from this object.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

final class RomLongClickListener implements DialogInterface.OnClickListener {
	/**
	 * These are list positions; each is -1 when its option was left out, so it never equals a
	 * tapped position.
	 */
	final int createShortcutIndex;
	/**
	 * The child listeners read this for analytics, database refreshes and dialogs.
	 */
	final SuperGNES activity;
	final RomInfo rom;
	final int deleteRomIndex;
	final int renameIndex;
	final int clearSramIndex;
	final int clearSaveStatesIndex;
	final int disableCheatsIndex;
	final int clearDefaultRomIndex;
	final int favoriteIndex;
	final int displayPathIndex;
	final int setImageIndex;
	final int settingsIndex;

	RomLongClickListener(int createShortcutIndex, SuperGNES activity,
			RomInfo rom, int deleteRomIndex, int renameIndex,
			int clearSramIndex, int clearSaveStatesIndex,
			int disableCheatsIndex, int clearDefaultRomIndex,
			int favoriteIndex, int displayPathIndex, int setImageIndex,
			int settingsIndex) {
		this.createShortcutIndex = createShortcutIndex;
		this.activity = activity;
		this.rom = rom;
		this.deleteRomIndex = deleteRomIndex;
		this.renameIndex = renameIndex;
		this.clearSramIndex = clearSramIndex;
		this.clearSaveStatesIndex = clearSaveStatesIndex;
		this.disableCheatsIndex = disableCheatsIndex;
		this.clearDefaultRomIndex = clearDefaultRomIndex;
		this.favoriteIndex = favoriteIndex;
		this.displayPathIndex = displayPathIndex;
		this.setImageIndex = setImageIndex;
		this.settingsIndex = settingsIndex;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The SDK check mirrors the condition under which the menu added this option.
		if (which == createShortcutIndex && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		    Intent appIntent = new Intent(activity.getApplicationContext(), SuperGNES.getLaunchActivityClass(activity));
		    // The launcher shortcut opens the launch activity with the ROM id as an extra.
		    appIntent.putExtra("romid", rom.Id);
		    Intent shortcutIntent = new Intent(); 
		    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, appIntent);
		    // Title is preferred; RomName is used when Title is null or empty.
		    shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, rom.Title!=null&&rom.Title.length()!=0?rom.Title:rom.RomName);
		    // Cover art is scaled to the system app icon size while keeping its aspect ratio. For
		    // example, if app_icon_size is 48 px, a 256x224 cover becomes 48x42.
		    if (rom.hasImage) {
		    	// LoadImage must fill rom.Image before it is measured below.
		    	rom.LoadImage();
		    	
		        int size=(int)activity.getResources().getDimension(android.R.dimen.app_icon_size);
		    	Matrix matrix = new Matrix();
		    	matrix.setRectToRect(new RectF(0, 0, rom.Image.getWidth(), rom.Image.getHeight()), new RectF(0, 0, size, size), Matrix.ScaleToFit.CENTER);

		    	Bitmap bitmap = Bitmap.createBitmap(rom.Image, 0, 0, rom.Image.getWidth(),
		                rom.Image.getHeight(), matrix, true);
		    	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bitmap);
		    }
		    else {
		    	
		    	Parcelable icon = Intent.ShortcutIconResource.fromContext(activity, R.drawable.nocover);   
		    	shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		    }
		    // The launcher broadcast installs the shortcut, and then the home screen is opened.
		    shortcutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		    activity.getApplicationContext().sendBroadcast(shortcutIntent);
		    
		    Intent i=new Intent(Intent.ACTION_MAIN).addCategory(
		            Intent.CATEGORY_HOME);
		    activity.startActivity(i);
		    
		} else if (which == deleteRomIndex) {
			// Deletion goes through DeleteRomListener, which may ask for a second, cloud
			// confirmation.
			new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							activity.getString(R.string.confirm)).setMessage(
							String.format(activity
									.getString(R.string.delete_file),
									rom.RomName)).setPositiveButton(
							activity.getString(R.string.delete),
							new DeleteRomListener(this)
							).setNegativeButton(
							activity.getString(R.string.cancel),
							new DeleteCancelListener(this)).create().show();
		} else if (which == renameIndex) {
			LinearLayout layout = new LinearLayout(activity);
			final EditText txtRename = new EditText(activity);
			// The box is prefilled with the name read from the database.
			txtRename.setText(SuperGNES.database.fetchRomName(rom.Id));
			layout.addView(txtRename);
			new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							activity.getString(R.string.rename)).setPositiveButton(
							activity.getString(R.string.ok),
							new RenameListener(this,txtRename)
							).setNegativeButton(
							activity.getString(R.string.cancel),
							new RenameCancelListener(this)).setView(layout)
					.create().show();
		} else if (which == clearSramIndex) {
			new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							activity.getString(R.string.confirm)).setMessage(
							activity.getString(R.string.clear_save_ram))
					.setPositiveButton(
							activity.getString(R.string.clear),
							new ClearSramListener(this)
							).setNegativeButton(
							activity.getString(R.string.cancel),
							new ClearSramCancelListener(this)).create().show();
		} else if (which == clearSaveStatesIndex && SuperGNES.Purchased) {
			// Purchased is checked here as well as when the menu was built.
			new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							activity.getString(R.string.confirm)).setMessage(
							activity.getString(R.string.clear_save_states_question))
					.setPositiveButton(
							activity.getString(R.string.clear),
							new ClearSavesListener(this)
							).setNegativeButton(
							activity.getString(R.string.cancel),
							new ClearSavesCancelListener(this)).create().show();
		} else if (which == disableCheatsIndex) {
		    // Cheats are disabled at once, without a confirmation dialog.
		    activity.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("disableCheats")
                    .setLabel(rom.RomName+"-"+rom.CheckSum)
                    .build());
			SuperGNES.database.disableCheats(rom.Id);
		} else if (which == clearDefaultRomIndex) {
		    activity.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction("clearDefault")
                    .setLabel(rom.RomName+"-"+rom.CheckSum)
                    .build());
			Toast.makeText(activity, activity.getString(R.string.default_rom_cleared),Toast.LENGTH_LONG).show();
			// 0 means no default inner ROM, so the next launch of a multi-ROM archive shows the
			// chooser again.
			rom.ArchiveIndex = 0;
			SuperGNES.database.setArchiveIndex(rom.Id, rom.ArchiveIndex);
		} else if (which == favoriteIndex) {
			// The value is toggled in memory first, so the event, the database write and the
			// refreshed list all see the new value.
			rom.favorite=	!rom.favorite;
		    activity.getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("UI")
                    .setAction(rom.favorite?"favorite":"unfavorite")
                    .setLabel(rom.RomName+"-"+rom.CheckSum)
                    .build());
			SuperGNES.database.romFavorite(rom.Id,rom.favorite);
			activity.RefreshGamesList();
			
		} else if (which == displayPathIndex) {
			new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							activity.getString(R.string.display_path)).setMessage(
									rom.FilePath).setNeutralButton(activity.getString(R.string.ok), null).show();
		} else if (which == setImageIndex) {
			// The picker's result arrives later in the activity under RESULT_SET_COVER;
			// coverArtROM records which ROM it is for.
			SuperGNES.coverArtROM=rom;
			try {
			    Intent in = new Intent(Intent.ACTION_PICK,
			            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    activity.startActivityForResult(in, GameListFragment.RESULT_SET_COVER);
			} catch (Exception e) {
				// If no app can handle the pick, the exception message is shown instead.
				Toast.makeText(activity, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
		else if (which == settingsIndex) {
			// The checkbox value is saved only when OK is pressed, by SettingsOkListener; Cancel
			// discards it.
			LinearLayout layout = new LinearLayout(activity);
			layout.setOrientation(LinearLayout.VERTICAL);
			final CheckBox checkEmulator=new CheckBox(activity);
			checkEmulator.setText("Advanced APU");
			// The listener is attached after setChecked, so only the user's own toggles log an event.
			checkEmulator.setChecked(rom.newspc);
			checkEmulator.setOnCheckedChangeListener(new NewSpcCheckedListener(this));
			layout.addView(checkEmulator);
			
			
			TextView tvNotice=new TextView(activity);
			tvNotice.setText("NOTICE: Game lock ups or data corruption my occur. Only affects newly created games.");
			layout.addView(tvNotice);
			
			new AlertDialog.Builder(activity, R.style.Theme_Retro8_Dialog)
					.setIcon(android.R.drawable.ic_dialog_info).setTitle(
							activity.getString(R.string.settings)).setPositiveButton(activity.getString(R.string.ok), new SettingsOkListener(this,checkEmulator))
									.setNegativeButton(activity.getString(R.string.cancel),
									new SettingsCancelListener(this)).setView(layout).create().show();
		}
	}
}
