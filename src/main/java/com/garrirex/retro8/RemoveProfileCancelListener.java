/*
 * Cancel button of the remove-profile confirmation; it only dismisses the dialog, so nothing is
 * deleted.
 */
package com.garrirex.retro8;

import android.content.DialogInterface;

class RemoveProfileCancelListener implements DialogInterface.OnClickListener
{
    final RemoveProfileListener rpl;

    RemoveProfileCancelListener(RemoveProfileListener rpl)
    {
        this.rpl = rpl;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
