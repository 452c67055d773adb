package com.elnorel.services;

import android.app.IntentService;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elnorel.pojos.services.WSResponse;
import com.elnorel.publicworks.PublicWorksActivity;
import com.elnorel.utils.Preferences;
import com.elnorel.utils.Tools;
import com.elnorel.webservices.UpdatePushToken;
import com.google.android.gms.iid.InstanceID;

/**
 * Gets the push token of the device and sends it to the server for the current user. Whether it
 * was sent is kept in the preference "sentTokenToServer", and the local broadcast
 * "registrationComplete" tells it to PublicWorksActivity.
 */
public class RegistrationIntentService extends IntentService {

    private final String TAG = RegistrationIntentService.class.getSimpleName();

    public RegistrationIntentService() {
        super("RegistrationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Tools tools = new Tools(this);
        boolean sent;
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), "GCM");
            // This runs on a worker thread, so it waits for the answer of the server.
            WSResponse wsResponse = new UpdatePushToken(this, tools, PublicWorksActivity.globalUserId, token).execute().get();
            sent = wsResponse.getCode() == 0;
        } catch (Exception e) {
            tools.Log("E", TAG, "onHandleIntent", e.getMessage());
            sent = false;
        }
        new Preferences(this).setBooleanPreference("sentTokenToServer", sent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("registrationComplete"));
    }
}
