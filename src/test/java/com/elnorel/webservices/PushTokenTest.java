package com.elnorel.webservices;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.elnorel.ObrasPublicas.R;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.services.RegistrationIntentService;
import com.google.android.gms.iid.InstanceID;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTokenTest extends ServerJobs {

	@Test
	public void theRegistrationServiceSendsThePushTokenAndTheWorksScreenSaysSo() throws Exception {
		open(loggedIn("supervisor", "super123"));
		// The screen starts the service only when Play services answer SUCCESS, which they never
		// do under Robolectric: the service is run here as it would be started.
		Robolectric.buildIntentService(RegistrationIntentService.class,
				new Intent(app, RegistrationIntentService.class)).create().handleIntent();

		assertEquals(InstanceID.getInstance(app).getToken(app.getPackageName(), "GCM"), server.getPushToken(11L));
		waitFor(() -> app.getString(R.string.gcm_send_message).equals(toast()));

		// A token holding '+', '/' and '=' arrives as it is
		new UpdatePushToken(app, tools, PublicWorksActivity.globalUserId, "fX3k:APA91bH+7a/Q=").execute().get();
		assertEquals("fX3k:APA91bH+7a/Q=", server.getPushToken(11L));
	}
}
