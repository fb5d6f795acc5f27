/*
 * Fragment that shows the ROM list in a grid and holds the static launch and long-press flows.
 * onCreateView fetches the ROMs and wraps them in a GameListAdapter. onRomClick checks the file,
 * the permission and the archive contents, then calls launchGame, which either starts PlayGame
 * directly or first offers the saved states. onRomLongClick builds the option menu and hands each
 * item's position to RomLongClickListener, while the static isDeleting flag, shared with the
 * delete listeners, blocks overlapping deletes.
 */
package com.garrirex.retro8;

import a.a.a.a.HFWrapperAdapter;
import a.a.a.a.MarginalWrapperAdapter;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class GameListFragment extends Fragment {
	protected RecyclerView gridview;
	protected GameListAdapter gameListAdapter;
	/**
	 * Filled by getRoms; it is null before onCreateView, and in that case LaunchRom does nothing.
	 */
	RomInfo[] roms=null;
	
	protected String launchRomId=null;
	protected boolean showSearch =true;
	
	protected void getRoms() {
        roms=GameProvider.fetchRoms(true);
	}

	public void setOnStoreStatusChangedHandler(OnStoreStatusChangedHandler handler){
		this.handler=handler;
	}
	OnStoreStatusChangedHandler handler;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Stored because onCreateView builds its views with this activity, and LaunchRom casts it
		// to SuperGNES.
		this.activity=activity;
	}
	protected Activity activity;
    interface OnStoreStatusChangedHandler {
		void onStoreStatusChangedHandler( );
    }
	@Override
	public View onCreateView (
		LayoutInflater inflater,
		ViewGroup container,
		Bundle savedInstanceState) {
		
        getRoms();

        // Reset each time the view is created, so a flag left set by an earlier delete does not
        // keep blocking deletes.
        isDeleting =false;
        
        // 240 dp converted to pixels and rounded: at density 2.0 this is 480.5, truncated to 480.
        final int colWidth = (int) (240*this.getResources().getDisplayMetrics().density + 0.5f);  
        gridview = new RecyclerView(activity ) {
            @Override
            public void onMeasure(int widthSpec, int heightSpec) {
                // After measuring, the span count becomes width / colWidth, with a minimum of 1.
                // For example, 1080 px at 480 px columns gives 2, and 400 px gives 1 instead of 0.
                super.onMeasure(widthSpec, heightSpec);
                ((GridLayoutManager) this.getLayoutManager()).setSpanCount(Math.max(1, this.getMeasuredWidth() / colWidth));
            }
        };
        gridview.setHasFixedSize(true);
        // 2 is only the initial span count; onMeasure replaces it.
        gridview.setLayoutManager(new GridLayoutManager(activity , 2));

        gameListAdapter = new GameListAdapter(this, roms,false);
		// Up to KitKat the adapter is set bare; later versions wrap it in MarginalWrapperAdapter
		// and HFWrapperAdapter.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
	        gridview.setAdapter(gameListAdapter);
		else {
			MarginalWrapperAdapter adapter = new MarginalWrapperAdapter(gameListAdapter);
			adapter.firstOnly = false;
			gridview.setAdapter(new HFWrapperAdapter(adapter));
		}

        return gridview;
    }

	/**
	 * Linear search by id; an unknown id or an unloaded list launches nothing. A null id throws
	 * once the list has entries.
	 */
	public void LaunchRom(String id,Parcelable device) {
		if (roms == null)
			return;
		for (int i=0;i<roms.length;i++) {
			if (id.equals(roms[i].Id)) {
				onRomClick((SuperGNES) activity,roms[i],device);
				return;
			}
		}
	}

	public void Filter(String text) {
		if (gameListAdapter!=null)
			gameListAdapter.Filter(text);
	}


	 /**
	  * The checks run in order. A null ROM or path stops the launch, and a slash-free path is a
	  * virtual catalog game launched by matching its title. Then come the storage permission, file
	  * existence and loading, and finally archive handling picks which inner ROM to start.
	  */
	 public static void onRomClick(SuperGNES superGNES, RomInfo rom,Parcelable device) {
		if (rom==null)
			return;
		if (rom.FilePath==null)
			return;
		// No slash means the entry is not a real file; if no catalog title matches, the flow falls
		// through to the file checks below.
		if (!rom.FilePath.contains("/")) {
	    	//virtual file
	        for (int i=0;i<GameCatalogManager.fullCatalog.length;i++) {
	        	GameStoreItem item=GameCatalogManager.fullCatalog[i];
	        	if (rom.Title.equals(item.title)) {
		        	launchGame(superGNES,rom,0,item,device);
		        	return;
	        	}
	        }
		}
        // On API 23 and above, the write permission is requested at run time under request code
        // 201. This click is then dropped, so the user taps again after granting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(superGNES, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	            != PackageManager.PERMISSION_GRANTED) {
	
	        String[] PERMISSIONS_STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
	        superGNES.requestPermissions(PERMISSIONS_STORAGE, 201);
	        return;
	    }
		final File f = new File(rom.FilePath);
        // A missing file offers a rescan, run through scanForGames(0), instead of launching.
        if (!f.exists()) {
        	new AlertDialog.Builder(superGNES,R.style.Theme_Retro8_Dialog)
        		.setIcon(android.R.drawable.ic_dialog_alert)
        		.setTitle(superGNES.getString(R.string.file_not_found))
        		.setMessage(superGNES.getString(R.string.game_not_found_rescan))
        		.setPositiveButton(superGNES.getString(R.string.rescan), new DialogInterface.OnClickListener() {
				    @Override
				    public final void onClick(DialogInterface dialog, int id) {
						superGNES.scanForGames(0);
				   }
			   })
			   .setNegativeButton(superGNES.getString(R.string.cancel), null)
			   .show();
			return;
        }
		// Any exception while loading cancels the launch without a message.
		try {
			rom.loadFromFile(superGNES,f,-1);
		}catch (Exception ex) {
			return;
		}
		// Only archives holding two or more ROMs need a choice. ArchiveIndex stores the default as
		// position + 1, so 0 means no default. For example, picking slot 2 with set-default saves
		// 3, and later launches use 3 - 1 = 2.
		if (rom.ArchiveRoms!=null && rom.ArchiveRoms.length>1) {
			if (rom.ArchiveIndex == 0) {
				final AlertDialog dialog=new AlertDialog.Builder(superGNES,R.style.Theme_Retro8_Dialog)
				        .setIcon(android.R.drawable.ic_menu_set_as)
				        .setTitle(superGNES.getString(R.string.multiple_roms_detected)).create();
					ArchiveRomsView view = new ArchiveRomsView(superGNES,true) {
						@Override
						final void onSlotSelected(final RomInfo archiveRom,final int slot,boolean setDefault) {
							if (setDefault) {
								rom.ArchiveIndex = (slot+1);
								SuperGNES.database.setArchiveIndex(rom.Id, rom.ArchiveIndex);
							}
							dialog.dismiss();
							launchGame(superGNES,archiveRom, slot,null,device);
						}		
					};			
					view.setRoms(rom.ArchiveRoms);
					dialog.setView(view);
					dialog.show();
					return;
				}
			launchGame(superGNES,rom,rom.ArchiveIndex-1,null,device);
			return;
		}
		// Plain ROM files and one-entry archives start at index 0.
		launchGame(superGNES,rom,0,null,device);
    }
    /**
     * Request code of the cover image pick that RomLongClickListener starts.
     */
    static final int RESULT_SET_COVER=3;
    /**
     * Builds the PlayGame intent with RomId, slot -1 and the archive index. If the ROM has saved
     * states, a picker lists a synthetic new-game entry followed by them, and LaunchStatesView
     * starts the game on selection; otherwise the game starts at once and the launch is logged.
     */
    static void launchGame(final SuperGNES superGNES,final RomInfo rom,final int index,GameStoreItem gameStoreItem,Parcelable device){
        Bundle bundle=new Bundle();
        final Intent intent=new Intent(superGNES,PlayGame.class);
        final SavedStateInfo newGame=new SavedStateInfo();
        // Slot -1 marks the new-game entry and is also the bundle's default slot.
        newGame.slot=-1;
        newGame.image= BitmapFactory.decodeResource(superGNES.getResources(), android.R.drawable.ic_media_play);
        newGame.stateName=superGNES.getString(R.string.new_game);
        newGame.romId=rom.Id;
        final SavedStateInfo[] saveStates=SavedStateInfo.fetchSavedStates(rom.Id);
        // One extra cell holds the new-game entry: 3 saved states give a 4-element array with the
        // saves at positions 1 to 3.
        SavedStateInfo[] allSaves=new SavedStateInfo[1+(saveStates==null?0:saveStates.length)];
        allSaves[0]=newGame;
        if(saveStates!=null)
            System.arraycopy(saveStates, 0, allSaves, 1, saveStates.length);
        final int len=saveStates==null?0:saveStates.length;
        bundle.putString("RomId", rom.Id);
        bundle.putInt("slot", -1);
        bundle.putInt("index", index);
        if(gameStoreItem!=null)
        	bundle.putInt("resID", gameStoreItem.resourceId);
        // The cast device goes onto the intent itself rather than the bundle, so both launch paths
        // carry it.
        if(device!=null)
        	intent.putExtra("CastDevice", device);
        // With saved states, the launch is left to LaunchStatesView, which fills in the slot and
        // starts the activity; the Launch event below is not sent on this path.
        if(len>0){
            final AlertDialog dialog=new AlertDialog.Builder(superGNES,R.style.Theme_Retro8_Dialog)
            .setIcon(android.R.drawable.ic_menu_set_as)
            .setTitle(superGNES.getString(R.string.load_state)).create();
            StatesView view=new LaunchStatesView(superGNES,true,dialog,rom,bundle,intent);

            view.setSavedStates(allSaves);
            dialog.setView(view);
            dialog.show();
            return;
        }
        intent.putExtras(bundle);
        superGNES.startActivityForResult(intent, SuperGNES.RESULT_PLAY_GAME);
        superGNES.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("UI")
        .setAction("Launch")
        .setLabel(rom.RomName+"-"+rom.CheckSum)
        .build());
    }
    
    /**
     * Schedules a broadcast to NotificationReceiver one day later, since 1000*60*60*24 =
     * 86,400,000 ms. Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so the
     * cancel and the new alarm replace any earlier reminder. RTC fires by wall-clock time without
     * waking the device.
     */
    static void scheduleNotification(Activity activity, SavedStateInfo state){
	    Intent myIntent = new Intent(activity, NotificationReceiver.class);
	    myIntent.putExtra("stateid", state.id);
	    myIntent.putExtra("romid", state.romId);
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, myIntent,
	    PendingIntent.FLAG_UPDATE_CURRENT);
	    AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
	    alarmManager.cancel(pendingIntent);
	    alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000*60*60*24, pendingIntent);
    }

	/**
	 * Returns 0 until onCreateView has created the adapter.
	 */
	public int getRomCount() {
		if (gameListAdapter!=null)
			return gameListAdapter.getItemCount();
		return 0;
	}
	/**
	 * Builds the option list conditionally, then finds each option's position by its string. An
	 * absent option gets -1 from lastIndexOf, which never equals a tapped position, so
	 * RomLongClickListener can compare the indices directly.
	 */
	public static void onRomLongClick(final SuperGNES superGNES,final Object item,final RomInfo rom) {
		int deleteRomIndex;
        int renameIndex;
        int clearSramIndex;
        int disableCheatsIndex;
        int clearSavesIndex;
        int clearDefaultRomIndex;
        int favoriteIndex;
        int displayPathIndex;
        int setImageIndex;
        int settingsIndex;
        int createShortcutIndex;
        List<String> options=new LinkedList<String>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !Settings.isAndroidTV(superGNES))
        	options.add(superGNES.getString(R.string.create_shortcut));

		options.add(superGNES.getString(R.string.rename));
		options.add(superGNES.getString(R.string.delete_rom));
		options.add(superGNES.getString(R.string.clear_sram));
		// Clearing save states is offered only when Purchased is set.
		if (SuperGNES.Purchased)
			options.add(superGNES.getString(R.string.clear_save_states));
        options.add(superGNES.getString(R.string.display_path));
		options.add(superGNES.getString(R.string.disable_cheats));
		options.add(superGNES.getString(R.string.set_image));

		if (rom.favorite)
			options.add(superGNES.getString(R.string.remove_favorite));
		else
			options.add(superGNES.getString(R.string.favorite));
		// If getRomCount throws, the reset option is left out, even when Purchased is set.
		try {
			if (rom.getRomCount()>1 || SuperGNES.Purchased)
        	options.add(superGNES.getString(R.string.reset_default_rom));
		}catch (Exception e) {

		}
        // The per-ROM settings item is offered only when the native platform reports ARM.
        if (NativeInterface.getPlatform().equals("ARM"))
        	options.add(superGNES.getString(R.string.settings));
        // For example, on KitKat or later outside Android TV, create shortcut is 0, rename 1,
        // delete 2 and clear SRAM 3; without the shortcut, each of these shifts down by one.
        createShortcutIndex=options.lastIndexOf(superGNES.getString(R.string.create_shortcut));
        deleteRomIndex=options.lastIndexOf(superGNES.getString(R.string.delete_rom));
        renameIndex=options.lastIndexOf(superGNES.getString(R.string.rename));
        clearSramIndex=options.lastIndexOf(superGNES.getString(R.string.clear_sram));
        clearSavesIndex=options.lastIndexOf(superGNES.getString(R.string.clear_save_states));
        disableCheatsIndex=options.lastIndexOf(superGNES.getString(R.string.disable_cheats));
        setImageIndex=options.lastIndexOf(superGNES.getString(R.string.set_image));
        
        if (rom.favorite)
        	favoriteIndex=options.lastIndexOf(superGNES.getString(R.string.remove_favorite));
        else
        	favoriteIndex=options.lastIndexOf(superGNES.getString(R.string.favorite));
        clearDefaultRomIndex=options.lastIndexOf(superGNES.getString(R.string.reset_default_rom));
        displayPathIndex=options.lastIndexOf(superGNES.getString(R.string.display_path));
        settingsIndex=options.lastIndexOf(superGNES.getString(R.string.settings));

        String[] sOptions=options.toArray(new String[options.size()]);

        new AlertDialog.Builder(superGNES,R.style.Theme_Retro8_Dialog)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setTitle(rom.RomName)
        .setItems(sOptions, new RomLongClickListener(createShortcutIndex,superGNES, rom, deleteRomIndex, renameIndex,clearSramIndex, clearSavesIndex, disableCheatsIndex, clearDefaultRomIndex, favoriteIndex, displayPathIndex, setImageIndex, settingsIndex))
        .create().show();   
    }

    /**
     * gridview must already exist, so call this only after onCreateView.
     */
    public void reload() {
    	getRoms();
        gridview.getAdapter().notifyDataSetChanged();
    }
	/**
	 * Set by DeleteConfirmListener, and cleared by DeleteCompleteCallback, by its early returns
	 * and by onCreateView. While it is true, DeleteRomListener refuses new deletes.
	 */
	static boolean isDeleting ;
}
