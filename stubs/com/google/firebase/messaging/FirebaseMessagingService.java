/*
 * Stand-in for Firebase Cloud Messaging (no reachable registry serves it here and no push server is reached), written for this project from the app's calls:
 * an Android Service whose subclasses receive messages (onMessageReceived) and new tokens
 * (onNewToken); nothing delivers either on its own, so whoever has a message calls them.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
