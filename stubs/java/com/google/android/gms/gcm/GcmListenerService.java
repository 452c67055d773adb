// Stand-in for Google's cloud messaging (play-services-gcm): that library is not served and the
// messaging service is not rebuilt here. Only the member the application overrides; nothing
// delivers messages to it.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
