package com.garrirex.retro8;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * Handles the long-press menu; which follows item order: delete, rename, go back, submit to
 * support.
 */
class StatesView$1 implements DialogInterface.OnClickListener
{
	final StatesView statesView;
	final SavedStateInfo val$state;
	
	StatesView$1(StatesView statesview, SavedStateInfo state)
	{
		statesView = statesview;
		val$state = state;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		switch (which)
		{
			case 0:
				statesView.deleteSaveState(val$state);
			break;
			case 1:
				statesView.showRenameState(val$state);
			break;
			case 2:
			// Go back only closes the dialog.
			break;
			case 3:
				String appVers = "";
				try {
                    appVers = statesView.activity.getPackageManager().getPackageInfo("com.garrirex.retro8", PackageManager.GET_META_DATA).versionName;
                } catch (PackageManager.NameNotFoundException nameNotFoundException) {
                    nameNotFoundException.printStackTrace();
                    // A failed lookup leaves the subject without a version suffix.
                    appVers = "";
                }
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@emulator.example"});

                String saveStateFilePath = "";
                try {
                    saveStateFilePath = val$state.getFilePath();
                } catch (Exception e) {
                }
                emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + saveStateFilePath));
                // This replaces the earlier type; only the last setType applies.
                emailIntent.setType("application/octet-stream");

                String deviceInfo = String.format("\nMy device is : %s %s v%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK);

                // Only the subject word differs between purchased and free copies.
                if (SuperGNES.Purchased) {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Retro8 Support " + appVers);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                } else {
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Retro8 Feedback " + appVers);
                    emailIntent.putExtra(Intent.EXTRA_TEXT, deviceInfo);
                }
                statesView.activity.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			break;
			default:
		}
	}
}
