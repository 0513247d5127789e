// Stand-in for Google Play services' GoogleCloudMessaging, which no registry here serves and whose
// server can't be reached: register() mints a new registration id on the device for each request.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String register(String... senderIds) throws IOException {
        // Never contacts a server or throws, unlike the real register().
        return String.join(",", senderIds) + ":" + UUID.randomUUID();
    }
}
