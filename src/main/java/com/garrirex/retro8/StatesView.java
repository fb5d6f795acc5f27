package com.garrirex.retro8;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.l;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

/**
 * Grid of saved-state tiles; subclasses decide in onSlotSelected what picking a slot does, while
 * this class handles the long-press menu, deletion and renaming.
 */
abstract class StatesView extends GridView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    Activity activity;
    boolean loadMode;
    boolean showRomName;

    public StatesView(Context context, boolean loadMode) {
        this(context, loadMode, false);
    }

    public StatesView(Context context, boolean loadMode, boolean showROMName) {
        super(context);
        // The context must be an Activity, since the cast fails otherwise; it is later used for
        // dialogs, intents and the Google API helper.
        activity = (Activity) context;
        this.loadMode = loadMode;
        this.showRomName = showROMName;

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setNumColumns(AUTO_FIT);
        final float scale = getResources().getDisplayMetrics().density;

        // Columns widen with screen density, e.g. density 2.0 gives (2.0 + 0.5) * 240 = 600 px per
        // column.
        setColumnWidth((int) ((scale + 0.5f) * 240));
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    public void setSavedStates(SavedStateInfo[] states) {
        setAdapter(new StateListAdapter(getContext(), states, showRomName));
    }

    abstract void onSlotSelected(SavedStateInfo state);

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        StateRowView stateRowView = (StateRowView) v;
        // In load mode a slot with no romId is empty and taps on it are ignored; in save mode
        // every slot is selectable.
        if (!loadMode || stateRowView.state.romId != null)
            onSlotSelected(stateRowView.state);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        SavedStateInfo state = ((StateRowView) v).state;
        Context context = getContext();

        SharedPreferences preferences = context.getSharedPreferences("Main", Context.MODE_PRIVATE);
        boolean autoSave = preferences.getBoolean("autoSave", true);

        // Slot 0 gets no menu while autoSave is on, which is the default when the preference is
        // unset.
        if (state.slot > 0 || !autoSave) {
            // A slot with no id has nothing stored, so the press falls through unconsumed.
            if (state.id != null) {
                new l.a_2(context, R.style.Theme_Retro8_Dialog)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(context.getString(R.string.state))
                        .setItems(new String[]{
                                        context.getString(R.string.delete),
                                        context.getString(R.string.rename),
                                        context.getString(R.string.go_back),
                                        context.getString(R.string.submit_to_support)},
                                new StatesView$1(this, state)).create().show();

                return true;
            }
        }
        return false;
    }

    public void deleteSaveState(SavedStateInfo state) {
        // If Drive sync is enabled and connected, delete from Google Drive first; otherwise just delete locally
        if (Settings.getInstance().getBoolean("ggs_enable_drive", false)
                && Settings.getInstance().getBoolean("ggs_connect", false)) {
            // the local delete waits until the remote delete has finished
            GoogleGameHelper googleApiHelper = ((BaseActivity) activity).getGoogleApiHelper();
            // With Drive sync on, either check failing ends the call with nothing deleted, the
            // local copy included.
            if (googleApiHelper == null)
                return;
            GoogleApiClient mGoogleApiClient = googleApiHelper.getApiClient();
            if (!mGoogleApiClient.isConnected())
                return;

            String romChecksum = GameProvider.fetchById(state.romId).CheckSum;

            SnapshotMetadataForSaves info = SnapshotActions.packSaveStateInfo(romChecksum, state, -1);

            View contentView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            ProgressDialog deleteDialog = new ProgressDialog(activity, R.style.Theme_Retro8_Dialog);
            deleteDialog.setIcon(android.R.drawable.ic_delete);
            deleteDialog.setTitle(R.string.delete);
            String s = activity.getString(R.string.delete);
            deleteDialog.setMessage(s + " " + info.filename);
            deleteDialog.show();

            // The local delete runs from the callback, only after the remote delete reports
            // success; the progress dialog is closed there.
            SnapshotActions.markSnapshotAsDeleted(info, mGoogleApiClient, new StatesView$2(this, state, deleteDialog));
        } else {
            deleteStateHelper(state);
        }
    }

    void deleteStateHelper(SavedStateInfo state) {
        // The database row goes first. In load mode the tile is dropped from the grid; in save
        // mode it stays as an empty slot to save into.
        SuperGNES.database.deleteState(state.id);

        StateListAdapter stateListAdapter = (StateListAdapter) getAdapter();
        if (loadMode) {
            stateListAdapter.removeState(state);
        } else {
            stateListAdapter.emptyState(state);
        }

        File stateFile;
        try {
            stateFile = new File(state.getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (stateFile.exists())
            stateFile.delete();

        // Clearing the id makes a later long press on this tile show no menu.
        state.id = null;
    }

    protected void showRenameState(SavedStateInfo state) {
        Context context = getContext();
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setText(state.stateName);
        editText.selectAll();

        new l.a_2(context, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setTitle(context.getString(R.string.state_name))
                .setPositiveButton(context.getString(R.string.ok), new StatesView$3(this, state, editText)).create().show();
    }

    public void Refresh() {
        // Setting the same adapter again makes the grid rebuild all its tile views.
        setAdapter(getAdapter());
    }
}
