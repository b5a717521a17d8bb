/*
 * Checks under Robolectric that LocalNotificationReceiver turns the "message" extra of a broadcast
 * into a notification. Two broadcasts are sent, the main looper is idled so both are delivered,
 * and then the single remaining notification is checked for its flags, icon, app name title and
 * the later text.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galberen.skyqlz.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationReceiverTest {

	@Test
	public void broadcastPostsMessageUnderAppNameAndReplacesEarlierPost() {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(context, LocalNotificationReceiver.class).putExtra("message", "first"));
		context.sendBroadcast(new Intent(context, LocalNotificationReceiver.class).putExtra("message", "energy is full"));
		// Broadcasts are delivered on the main looper, so without this idle the manager would
		// still show no notifications.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// One notification, not two: both posts use the same id, R.string.app_name as read at the
		// next line, so the second replaces the first.
		assertEquals(1, shown.size());
		Notification notification = shadowOf(manager).getNotification(R.string.app_name);
		assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags);
		assertEquals(R.drawable.icon, notification.icon);
		assertEquals(context.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("energy is full", notification.extras.getString(Notification.EXTRA_TEXT));
	}
}
