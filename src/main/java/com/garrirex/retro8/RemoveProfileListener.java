/*
 * Remove button of the profile dialog: it opens a confirmation that names the chosen profile, with
 * Remove handled by RemoveProfileConfirmListener and Cancel by RemoveProfileCancelListener.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

class RemoveProfileListener implements DialogInterface.OnClickListener
{
    final ProfileSettingItem psi;

    RemoveProfileListener(ProfileSettingItem psi)
    {
        this.psi = psi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        new AlertDialog.Builder(psi.activity, R.style.Theme_Retro8_Dialog).setTitle(psi.activity.getString(R.string.confirm))
        .setMessage(String.format(psi.activity.getString(R.string.remove_profile_question), psi.activity.chosenProfile))
        .setPositiveButton(psi.activity.getString(R.string.remove), new RemoveProfileConfirmListener(this))
        .setNegativeButton(psi.activity.getString(R.string.cancel), new RemoveProfileCancelListener(this)).create().show();
    }
}
