/*
 * Stand-in for Firebase Cloud Messaging (stubs/): a push message built from the extras it came
 * with. Keys under "google." and "gcm." are the push service's own; the rest are the data, and
 * "gcm.notification.*" keys make the notification part.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            // Only keys under "google." and "gcm." are dropped here; Firebase's getData also
            // leaves out "from", "message_type" and "collapse_key", which this stub returns as
            // data.
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public String getMessageId() {
        return bundle.getString("google.message_id");
    }

    public Notification getNotification() {
        for (String key : bundle.keySet()) {
            if (key.startsWith(NOTIFICATION_PREFIX)) {
                return new Notification(new NotificationParams(bundle));
            }
        }
        return null;
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    public static class Notification {
        private final NotificationParams params;

        Notification(NotificationParams params) {
            this.params = params;
        }

        public String getTitle() {
            return params.getString("title");
        }

        public String getBody() {
            return params.getString("body");
        }

        public String getClickAction() {
            return params.getString("click_action");
        }

        public Uri getLink() {
            String link = params.getString("link");
            return link != null ? Uri.parse(link) : null;
        }
    }
}
