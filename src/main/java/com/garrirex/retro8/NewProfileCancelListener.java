/*
 * Cancel button of the new-profile dialog: it clears the stay-open flag that a rejected name in
 * NewProfileCreateListener may have set, then dismisses the dialog.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

class NewProfileCancelListener implements DialogInterface.OnClickListener
{
    final NewProfileListener npl;
    final OpenAlertDialog dialog;

    NewProfileCancelListener(NewProfileListener npl, OpenAlertDialog dialog)
    {
        this.npl = npl;
        this.dialog = dialog;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        this.dialog.setStayOpen(false);
        dialog.dismiss();
    }
}
