/*
 * Shows saved-state slots in an auto-fitting grid and handles taps and long presses on them.
 * Subclasses decide what a chosen slot means through onSlotSelected. setSavedStates installs a
 * StateListAdapter, which the delete, rename and refresh paths later read back from getAdapter, so
 * it must run before any of them. A long press on a filled slot opens a menu to delete it, rename
 * it, or email its file to support. Delete may first mark a Drive snapshot as deleted, then
 * removes the database row, the grid entry and the file.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;

abstract class StatesView extends GridView implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    Activity activity;
    /**
     * In load mode, empty slots cannot be picked, and a deleted state is removed from the grid
     * instead of being shown as empty.
     */
    boolean loadMode;
    /**
     * Handed to each new StateListAdapter that setSavedStates creates.
     */
    boolean showRomName;

    /**
     * Defaults showRomName to false.
     */
    public StatesView(Context context, boolean loadMode) {
        this(context, loadMode, false);
    }

    public StatesView(Context context, boolean loadMode, boolean showROMName) {
        super(context);
        // The cast throws ClassCastException unless the view is built with an Activity as its
        // context. The dialogs, the email chooser and the Drive helper all need that Activity.
        activity = (Activity) context;
        this.loadMode = loadMode;
        this.showRomName = showROMName;

        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setNumColumns(AUTO_FIT);
        final float scale = getResources().getDisplayMetrics().density;

        // Width is (density + 0.5) * 240 pixels. For example, density 2.0 gives 2.5 * 240 = 600
        // px, and AUTO_FIT then fits as many 600 px columns as the grid width allows.
        setColumnWidth((int) ((scale + 0.5f) * 240));
        setOnItemClickListener(this);
        setOnItemLongClickListener(this);
    }

    /**
     * Each call replaces the adapter, so rows are rebuilt from the new array.
     */
    public void setSavedStates(SavedStateInfo[] states) {
        setAdapter(new StateListAdapter(getContext(), states, showRomName));
    }

    /**
     * Called from onItemClick with the tapped row's state once the load-mode check passes.
     */
    abstract void onSlotSelected(SavedStateInfo state);

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Relies on the adapter producing StateRowView cells.
        StateRowView stateRowView = (StateRowView) v;
        // Outside load mode every slot is selectable, including empty ones. In load mode only
        // slots whose romId is set reach onSlotSelected.
        if (!loadMode || stateRowView.state.romId != null)
            onSlotSelected(stateRowView.state);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        SavedStateInfo state = ((StateRowView) v).state;
        Context context = getContext();

        SharedPreferences preferences = context.getSharedPreferences("Main", Context.MODE_PRIVATE);
        boolean autoSave = preferences.getBoolean("autoSave", true);

        // Slots numbered 0 or below get a menu only when the autoSave preference is off. The
        // preference defaults to true, so by default a long press there returns false.
        if (state.slot > 0 || !autoSave) {
            // A slot without a database id has nothing to delete or rename, so no menu is shown
            // and the press is not consumed.
            if (state.id != null) {
                new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(context.getString(R.string.state))
                        .setItems(new String[]{
                                        context.getString(R.string.delete),
                                        context.getString(R.string.rename),
                                        context.getString(R.string.go_back),
                                        context.getString(R.string.submit_to_support)},
                                // Handles the long-press menu, which follows item order: delete, rename, go back,
                                // submit to support.
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                deleteSaveState(state);
                                                break;
                                            case 1:
                                                showRenameState(state);
                                                break;
                                            case 2:
                                                break;
                                            case 3:
                                                // If the package lookup fails, the version stays
                                                // empty and the subject ends with a trailing space.
                                                String appVers = "";
                                                try {
                                                    appVers = activity.getPackageManager().getPackageInfo("com.garrirex.retro8", PackageManager.GET_META_DATA).versionName;
                                                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                                                    nameNotFoundException.printStackTrace();
                                                    appVers = "";
                                                }
                                                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                                                emailIntent.setType("plain/text");
                                                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@emulator.example"});

                                                String saveStateFilePath = "";
                                                try {
                                                    saveStateFilePath = state.getFilePath();
                                                } catch (Exception e) {
                                                }
                                                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + saveStateFilePath));
                                                // This replaces the earlier "plain/text" type, so
                                                // the chooser sees application/octet-stream.
                                                emailIntent.setType("application/octet-stream");

                                                // Yields text like "My device is : <manufacturer>
                                                // <model> v<sdk>" on a new line.
                                                String deviceInfo = String.format("\nMy device is : %s %s v%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);

                                                // Only the subject word differs between the two
                                                // branches; the body is the same.
                                                if (SuperGNES.Purchased) {
                                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Retro8 Support " + appVers);
                                                    emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                                                } else {
                                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Retro8 Feedback " + appVers);
                                                    emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                                                }
                                                activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
                                                break;
                                            default:
                                        }
                                    }
                                }).create().show();

                // Returning true marks the long press as handled once the menu is shown.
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
            // When both Drive settings are on but there is no helper or the client is
            // disconnected, the method returns and nothing is deleted, not even locally.
            if (googleApiHelper == null)
                return;
            GoogleApiClient mGoogleApiClient = googleApiHelper.getApiClient();
            if (!mGoogleApiClient.isConnected())
                return;

            // The ROM's checksum is looked up from the state's romId to build the snapshot
            // metadata.
            String romChecksum = GameProvider.fetchById(state.romId).CheckSum;

            SnapshotMetadataForSaves info = SnapshotActions.packSaveStateInfo(romChecksum, state, -1);

            ProgressDialog deleteDialog = new ProgressDialog(activity, R.style.Theme_Retro8_Dialog);
            deleteDialog.setIcon(android.R.drawable.ic_delete);
            deleteDialog.setTitle(R.string.delete);
            deleteDialog.setMessage(activity.getString(R.string.delete) + " " + info.filename);
            deleteDialog.show();

            // The progress dialog is dismissed in both outcomes. On failure a toast is shown and
            // the state stays in the database, the grid and on disk.
            SnapshotActions.markSnapshotAsDeleted(info, mGoogleApiClient, new SnapshotActions.SnapshotCallback() {
                @Override
                public void onComplete(boolean result) {
                    if (result) {
                        deleteStateHelper(state);
                    } else {
                        Toast.makeText(activity, R.string.common_google_play_services_unknown_issue, Toast.LENGTH_LONG).show();
                    }
                    deleteDialog.dismiss();
                }
            });
        } else {
            deleteStateHelper(state);
        }
    }

    /**
     * Removes a state locally in a fixed order: the database row, then the grid entry, then the
     * file, then the id.
     */
    void deleteStateHelper(SavedStateInfo state) {
        SuperGNES.database.deleteState(state.id);

        StateListAdapter stateListAdapter = (StateListAdapter) getAdapter();
        // In save mode the cell stays as an empty slot, which onItemClick still allows to be
        // chosen.
        if (loadMode) {
            stateListAdapter.removeState(state);
        } else {
            stateListAdapter.emptyState(state);
        }

        File stateFile;
        // If getFilePath throws, the method returns before deleting the file and before state.id
        // is cleared.
        try {
            stateFile = new File(state.getFilePath());
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        if (stateFile.exists())
            stateFile.delete();

        // With id null, a later long press on this same object fails the check in onItemLongClick
        // and shows no menu.
        state.id = null;
    }

    /**
     * Prefills a single-line field with the current name, fully selected so typing replaces it.
     * Only the OK button saves. Any text, including empty, is written to the object and the
     * database, and the grid is then redrawn.
     */
    protected void showRenameState(SavedStateInfo state) {
        Context context = getContext();
        EditText editText = new EditText(context);
        editText.setSingleLine();
        editText.setText(state.stateName);
        editText.selectAll();

        new AlertDialog.Builder(context, R.style.Theme_Retro8_Dialog)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editText)
                .setTitle(context.getString(R.string.state_name))
                .setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        state.stateName = editText.getText().toString();
                        SuperGNES.database.updateState(state.id, state.romId, null, state.slot, state.stateName, state.created, state.syncState);
                        ((StateListAdapter) getAdapter()).notifyDataSetChanged();
                    }
                }).create().show();
    }

    /**
     * Setting the same adapter again makes the grid rebuild all its cells from the adapter's
     * current data.
     */
    public void Refresh() {
        setAdapter(getAdapter());
    }
}
