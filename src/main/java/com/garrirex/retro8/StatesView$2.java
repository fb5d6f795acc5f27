package com.garrirex.retro8;

import android.app.ProgressDialog;
import android.widget.Toast;

class StatesView$2 implements SnapshotActions.snapShotCallback
{
	final StatesView statesView;
	final SavedStateInfo val$state;
	final ProgressDialog val$deleteDialog;

    StatesView$2(StatesView statesview, SavedStateInfo state, ProgressDialog deleteDialog)
	{
		statesView = statesview;
		val$state = state;
        val$deleteDialog=deleteDialog;
		
	}

	@Override
	public void onComplete(boolean result)
	{
        // The local state is removed only after the remote delete succeeds; on failure it stays
        // and a toast is shown. The dialog closes in both cases.
        if ( result ) {
            statesView.deleteStateHelper(val$state);
        } else {
            Toast.makeText(statesView.activity, R.string.common_google_play_services_unknown_issue, Toast.LENGTH_LONG).show();
		}
        val$deleteDialog.dismiss();
	}
}
