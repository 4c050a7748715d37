// Stand-in for Firebase's RemoteMessage: read from a Bundle of push extras
// (google.message_id, gcm.notification.title/body; every other extra is data).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
    private static final String MESSAGE_ID = "google.message_id";
    private static final String TITLE = "gcm.notification.title";
    private static final String BODY = "gcm.notification.body";

    private final String messageId;
    private final Notification notification;
    private final Map<String, String> data = new LinkedHashMap<String, String>();

    public RemoteMessage(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        messageId = extras.getString(MESSAGE_ID);
        notification = extras.containsKey(TITLE) || extras.containsKey(BODY)
                ? new Notification(extras.getString(TITLE), extras.getString(BODY)) : null;
        for (String key : extras.keySet()) {
            // Only these three keys stay out of data; Firebase also leaves out other keys starting
            // with google. or gcm.
            if (!key.equals(MESSAGE_ID) && !key.equals(TITLE) && !key.equals(BODY)) {
                Object value = extras.get(key);
                data.put(key, value == null ? null : String.valueOf(value));
            }
        }
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        @Override
        public String toString() {
            return "Notification{title=" + title + ", body=" + body + "}";
        }
    }
}
