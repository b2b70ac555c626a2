/*
 * Stand-in for Firebase Cloud Messaging (stubs/): its real token needs Google Play services and
 * Google's push servers. This one issues a registration token itself and keeps it until
 * deleteToken.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private String token;

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    /** Tokens are issued only when asked for here, so auto-init has nothing to start. */
    public void setAutoInitEnabled(boolean enabled) {
    }
}
