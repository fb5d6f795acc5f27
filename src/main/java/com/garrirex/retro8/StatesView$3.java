package com.garrirex.retro8;

import android.content.DialogInterface;
import android.widget.EditText;

class StatesView$3 implements DialogInterface.OnClickListener
{
	final StatesView statesView;
	final SavedStateInfo val$state;
	final EditText val$editText;
	
	StatesView$3(StatesView statesview, SavedStateInfo state, EditText edittext)
	{
		statesView = statesview;
		val$state = state;
		val$editText = edittext;
	}

	@Override
	public void onClick(DialogInterface dialog, int item)
	{
		// The text is stored as typed, an empty name included, and the full row is rewritten with
		// the state's current fields.
		val$state.stateName = val$editText.getText().toString();
		SuperGNES.database.updateState(val$state.id, val$state.romId, null, val$state.slot, val$state.stateName, val$state.created, val$state.syncState);
		((StateListAdapter)statesView.getAdapter()).notifyDataSetChanged();
	}
}
