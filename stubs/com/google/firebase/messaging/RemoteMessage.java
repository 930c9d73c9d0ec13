// Stand-in for Firebase messaging (Google's push service can't be reached here): a message built
// from a delivered intent's extras. "from" is the sender, "notification_body" the notification
// payload, every other extra a data entry.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final String from;
    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    RemoteMessage(Bundle extras) {
        from = extras.getString("from");
        String body = extras.getString("notification_body");
        notification = body == null ? null : new Notification(body);
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.equals("notification_body"))
                data.put(key, String.valueOf(extras.get(key)));
        }
    }

    public String getFrom() {
        return from;
    }

    public Map<String, String> getData() {
        return data;
    }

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
