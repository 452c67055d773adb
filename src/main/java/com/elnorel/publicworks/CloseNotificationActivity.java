package com.elnorel.publicworks;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.elnorel.utils.Notification;

/**
 * The close button of the download notification: the download stops (the tasks check
 * Notification.downloading), the notification goes away and nothing is shown.
 */
public class CloseNotificationActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Notification.downloading = false;
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(getIntent().getExtras().getInt("mIdNotification"));
		finish();
	}
}
