/*
 * Handles the profile dialog's negative button, the New button. It builds an OpenAlertDialog from
 * the addprofile layout with a name field prefilled with the "profile" string, and stores that
 * field in ProfileSettingItem.textArea for NewProfileCreateListener to read. It also wires the
 * Create and Cancel listeners.
 */
package com.garrirex.retro8;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

class NewProfileListener implements DialogInterface.OnClickListener
{
    final ProfileSettingItem psi;

    NewProfileListener(ProfileSettingItem psi)
    {
        this.psi = psi;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        switch(which)
        {
            // Only the negative button is handled; any other value of which falls through the
            // switch and does nothing.
            case DialogInterface.BUTTON_NEGATIVE: // New
            LayoutInflater inflater = (LayoutInflater)psi.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.addprofile, null);

            final OpenAlertDialog alert = new OpenAlertDialog(psi.activity);
            alert.setIcon(android.R.drawable.ic_menu_agenda);
            alert.setTitle(psi.activity.getString(R.string.new_profile));
            alert.setView(customView);
            // Because it is not cancelable, back and outside taps do not close it; only the two
            // buttons do.
            alert.setCancelable(false);

            // This must be assigned before either button can be pressed, since the create listener
            // reads the name through psi.
            psi.textArea = customView.findViewById(R.id.profileName);
            psi.textArea.setText(psi.activity.getString(R.string.profile));
            // Puts the cursor at the start of the prefilled text rather than selecting it.
            psi.textArea.setSelection(0);
            alert.setButton(DialogInterface.BUTTON_POSITIVE, psi.activity.getString(R.string.create),
                new NewProfileCreateListener(this, alert));
            alert.setButton(DialogInterface.BUTTON_NEGATIVE, psi.activity.getString(R.string.cancel),
                new NewProfileCancelListener(this, alert));
            alert.show();
            break;
        }
    }
}
