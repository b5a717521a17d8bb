package org.cocos2dx.lua;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.galberen.skyqlz.R;

/** This extends BroadcastReceiver , and listens to the scheduled Intent*/
public class LocalNotificationReceiver extends BroadcastReceiver {

	/**
	 * Posts one auto-cancelled notification titled with the app name, with the "message" extra as
	 * its text. The id is the app_name resource id, so each new post replaces the one already shown.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationmanager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(R.drawable.icon,
				context.getString(R.string.app_name),
				System.currentTimeMillis());
		// Tapping the notification removes it.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		Bundle bundle = intent.getExtras();
		String message = bundle.getString("message");
		notification.extras.putString(Notification.EXTRA_TITLE, context.getString(R.string.app_name));
		notification.extras.putString(Notification.EXTRA_TEXT, message);

		notificationmanager.notify(R.string.app_name, notification);
	}
}
