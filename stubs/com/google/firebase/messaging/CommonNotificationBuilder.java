/*
 * Stand-in for Firebase Cloud Messaging (stubs/): builds the notification that a push message with
 * a notification part shows, on the channel it names or the app's default one.
 */
package com.google.firebase.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

public final class CommonNotificationBuilder {

    static final String FALLBACK_CHANNEL_ID = "fcm_fallback_notification_channel";
    private static final String META_CHANNEL = "com.google.firebase.messaging.default_notification_channel_id";
    private static final String META_ICON = "com.google.firebase.messaging.default_notification_icon";

    private CommonNotificationBuilder() {
    }

    public static final class DisplayNotificationInfo {
        public final NotificationCompat.Builder notificationBuilder;
        public final String tag;
        public final int id;

        DisplayNotificationInfo(NotificationCompat.Builder notificationBuilder, String tag, int id) {
            this.notificationBuilder = notificationBuilder;
            this.tag = tag;
            this.id = id;
        }
    }

    /** The message's channel when it exists, else the manifest's default, else a fallback one. */
    public static String getOrCreateChannel(Context context, String channelId, Bundle metadata) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return null;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (channelId != null && manager.getNotificationChannel(channelId) != null) {
            return channelId;
        }
        String defaultId = metadata != null ? metadata.getString(META_CHANNEL) : null;
        if (defaultId != null && manager.getNotificationChannel(defaultId) != null) {
            return defaultId;
        }
        if (manager.getNotificationChannel(FALLBACK_CHANNEL_ID) == null) {
            // The fallback channel gets the fixed name "Misc" in this stub, where Firebase takes
            // its label from a string resource.
            manager.createNotificationChannel(new NotificationChannel(
                    FALLBACK_CHANNEL_ID, "Misc", NotificationManager.IMPORTANCE_DEFAULT));
        }
        return FALLBACK_CHANNEL_ID;
    }

    public static DisplayNotificationInfo createNotificationInfo(Context context, Context appContext,
            NotificationParams params, String channelId, Bundle metadata) {
        // The small icon comes only from the manifest default or the app icon here; Firebase first
        // tries an icon named in the message itself. Colour, sound and localized title or body
        // keys are also ignored in this stub.
        int icon = metadata != null ? metadata.getInt(META_ICON, 0) : 0;
        if (icon == 0) {
            icon = appContext.getApplicationInfo().icon;
        }
        if (icon == 0) {
            icon = android.R.drawable.sym_def_app_icon;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(icon)
                .setContentTitle(params.getString("title"))
                .setContentText(params.getString("body"))
                .setAutoCancel(true);
        Intent open = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
        if (open != null) {
            open.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtras(params.getBundle());
            builder.setContentIntent(PendingIntent.getActivity(appContext, (int) SystemClock.uptimeMillis(),
                    open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
        }
        String tag = params.getString("tag");
        return new DisplayNotificationInfo(builder, tag != null ? tag : "FCM-Notification:" + SystemClock.uptimeMillis(), 0);
    }
}
