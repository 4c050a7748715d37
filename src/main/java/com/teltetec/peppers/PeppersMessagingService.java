/*
 * Handles incoming Firebase Cloud Messaging messages by logging each one's id, notification part
 * and data map; nothing is shown or stored.
 */
package com.teltetec.peppers;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PeppersMessagingService extends FirebaseMessagingService {
    private static final String TAG = "Messaging Service";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
        // getNotification is null for data-only messages, so null is logged then.
        Log.d(TAG, "FCM Notification Message: " +
                remoteMessage.getNotification());
        Log.d(TAG, "FCM Data Message: " + remoteMessage.getData());
    }
}
