/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (see README: stubs/). No push server
 * is reachable here: subscribing and unsubscribing only check the topic name and complete, or
 * fail for a name with characters a topic can't hold.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.regex.Pattern;

public class FirebaseMessaging {
    private static final Pattern TOPIC = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return check(topic);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return check(topic);
    }

    private static Task<Void> check(String topic) {
        if (topic == null || !TOPIC.matcher(topic).matches()) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        return Tasks.forResult(null);
    }
}
