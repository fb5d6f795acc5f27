/*
 * Posts a notification offering to continue from a saved state when a broadcast with extras
 * arrives. The state's screenshot is looked up in the database by the stateid extra and, when
 * present, shown as a big picture. Tapping the notification opens the launch activity with the
 * received intent and its extras.
 */
package com.garrirex.retro8;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class NotificationReceiver extends BroadcastReceiver {
	SuperGDatabase database;

	@Override
	public void onReceive(Context context, Intent intent) {
		int importance;
		NotificationChannel notificationChannel;
		NotificationManager notificationManager;
		Bundle extras;
		String stateid;
		Bitmap stateImage;
		byte[] stateImageData;
		NotificationCompat.Builder builder;

		extras = intent.getExtras();
		// Broadcasts without extras produce no notification.
		if (extras != null) {
			stateImage = null;
			database = new SuperGDatabase(context).open();
			stateid = extras.getString("stateid");
			stateImageData = database.fetchStateImage(stateid);
			// A missing or empty image leaves stateImage null, and the notification keeps the
			// plain style.
			if (stateImageData != null && stateImageData.length > 0) {
				stateImage = BitmapFactory.decodeByteArray(stateImageData, 0, stateImageData.length);
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				importance = NotificationManager.IMPORTANCE_DEFAULT;
				// The app name serves as channel id, name and description; the builder below uses
				// the same string as its channel id, which ties the notification to this channel
				// on Android O and later.
				notificationChannel = new NotificationChannel(context.getString(R.string.app_name), context.getString(R.string.app_name), importance);
				notificationChannel.setDescription(context.getString(R.string.app_name));
				notificationManager = context.getSystemService(NotificationManager.class);
				notificationManager.createNotificationChannel(notificationChannel);
			}
			builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
					.setAutoCancel(true)
					.setContentTitle(context.getString(R.string.app_name))
					.setSmallIcon(R.drawable.icon)
					.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
					.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.resume))
					.setContentText(context.getString(R.string.continue_description))
					.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon));

			if (stateImage != null) {
				NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle();
				style.bigPicture(stateImage);
				style.setBigContentTitle(context.getString(R.string.continue_description));
				builder.setStyle(style);
			}
			// The incoming intent is reused, so its extras, stateid included, reach the launched
			// activity.
			intent.setClass(context, SuperGNES.getLaunchActivityClass(context));
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Using id 0 every time makes each new notification replace the previous one.
			notificationManager.notify(0, builder.build());
		}
	}
}
