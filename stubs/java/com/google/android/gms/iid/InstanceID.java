// Stand-in for Google's cloud messaging instance id (play-services-gcm): that library is not
// served and the messaging service is not rebuilt here. The token is made on the device and
// stays the same while the process lives.
package com.google.android.gms.iid;

import android.content.Context;

import java.util.UUID;

public class InstanceID {

    private static final String TOKEN = UUID.randomUUID().toString();

    public static InstanceID getInstance(Context context) {
        return new InstanceID();
    }

    public String getToken(String authorizedEntity, String scope) {
        return TOKEN;
    }
}
