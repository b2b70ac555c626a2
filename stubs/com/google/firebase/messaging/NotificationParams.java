/*
 * Stand-in for Firebase Cloud Messaging (stubs/): reads the "gcm.notification.*" keys of a push
 * message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

public class NotificationParams {

    private final Bundle bundle;

    public NotificationParams(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getString(String key) {
        return bundle.getString(RemoteMessage.NOTIFICATION_PREFIX + key);
    }

    public String getNotificationChannelId() {
        return getString("android_channel_id");
    }

    Bundle getBundle() {
        return bundle;
    }
}
