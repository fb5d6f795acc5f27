/*
 * Lists every saved state in a StatesView and starts PlayGame for the one picked. It passes the
 * ROM id, the slot, and any cast device held by MainActivity. Without a purchase, only slot -1
 * states launch; any other slot opens the purchase dialog and refreshes the list if the purchase
 * succeeds. The list reloads on each resume.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.cast.CastDevice;

public class SavedGameListFragment extends Fragment {
	private Activity activity;
	StatesView stateview = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		activity = this.getActivity();

		SavedStateInfo [] SavedStates = SavedStateInfo.fetchSavedStates();
		stateview = new StatesView(activity,true,true) {
			@Override
			void onSlotSelected(SavedStateInfo saveStateInfo) {
				String CheckSum ="";
				String RomName;
				// If the ROM lookup throws, the state's stored romName is used and the checksum
				// stays empty, so the launch and the analytics label still go ahead.
				try {
					RomInfo rom = GameProvider.fetchById(saveStateInfo.romId);
					CheckSum = rom.CheckSum;
					RomName = rom.RomName;
				} catch(Exception e) {
					RomName = saveStateInfo.romName;
				}
				if (!SuperGNES.Purchased && saveStateInfo.slot != -1) {
					SuperGNES.ShowPurchaseDialog((BaseActivity) activity, getString(R.string.loading_state_unavailable_in_lite_version), RomName, new InAppPurchaser.CompleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success)
								stateview.Refresh();
						}
					});
					return;
				}

				Bundle bundle = new Bundle();
				bundle.putString("RomId", saveStateInfo.romId);
				bundle.putInt("slot", saveStateInfo.slot);
				Tracker tracker = ((BaseActivity)activity).getTracker();
				tracker.send(new HitBuilders.EventBuilder()
						.setCategory("UI")
						.setAction("LaunchState")
						.setLabel(RomName+"-"+CheckSum)
						.build());

				CastDevice selectedCastDevice = null;
				// The cast device is read only when the host is MainActivity; otherwise the intent
				// carries no CastDevice extra.
				if (getActivity() instanceof MainActivity)
					selectedCastDevice = ((MainActivity)getActivity()).castDevice;

				Intent intent = new Intent(activity, PlayGame.class);
				intent.putExtras(bundle);

				if (selectedCastDevice != null)
					intent.putExtra("CastDevice", selectedCastDevice);

				activity.startActivity(intent);
			}
		};

		stateview.setSavedStates(SavedStates);

		return stateview;
	}


	@Override
	public void onResume() {
		super.onResume();
		// stateview is null until onCreateView runs; reloading here shows states saved or deleted
		// while this screen was hidden.
		if (stateview != null) {
			SavedStateInfo [] savedStates = SavedStateInfo.fetchSavedStates();
			stateview.setSavedStates(savedStates);
		}
	}
}
