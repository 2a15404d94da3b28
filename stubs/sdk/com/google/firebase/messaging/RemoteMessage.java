/*
 * Stand-in for Firebase's RemoteMessage: the real SDK needs the maker's Firebase project and
 * Google's push servers. Here a message is read from the extras of the intent the push service
 * would deliver, using the same extra names ("from", "gcm.notification.*").
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public String getFrom() {
        return extras.getString("from");
    }

    @SuppressWarnings("deprecation")
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !key.equals("from")
                    && !key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (!extras.containsKey("gcm.notification.body") && !extras.containsKey("gcm.notification.icon")) {
            return null;
        }
        return new Notification(extras.getString("gcm.notification.body"),
                extras.getString("gcm.notification.icon"));
    }

    public static class Notification {

        private final String body;
        private final String icon;

        Notification(String body, String icon) {
            this.body = body;
            this.icon = icon;
        }

        public String getBody() {
            return body;
        }

        public String getIcon() {
            return icon;
        }
    }
}
