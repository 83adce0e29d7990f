// Stand-in for Firebase Cloud Messaging: the served artifact's dependencies do not resolve here
// (firebase-installations-interop and others are missing). No push service here: the host (a test or
// the launcher, as Play services on a phone) builds a RemoteMessage and calls onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {}

    public void onNewToken(String token) {}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
