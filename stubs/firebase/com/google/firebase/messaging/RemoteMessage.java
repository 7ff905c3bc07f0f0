/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (see README: stubs/). Google's push server
 * and Play services are not here; this only carries a message that arrives as Intent extras:
 * "from", "notification_body" (the notification part, absent for data-only messages) and every
 * other string extra as a data entry.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    public static final String EXTRA_FROM = "from";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";

    private final String from;
    private final Notification notification;
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        from = extras.getString(EXTRA_FROM);
        notification = extras.containsKey(EXTRA_NOTIFICATION_BODY) ? new Notification(extras.getString(EXTRA_NOTIFICATION_BODY)) : null;
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (!key.equals(EXTRA_FROM) && !key.equals(EXTRA_NOTIFICATION_BODY) && value instanceof String) data.put(key, (String) value);
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

    /** Null when the message has no notification part. */
    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
