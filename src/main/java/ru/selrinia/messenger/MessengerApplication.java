/*
 * At process start, begins WebView prewarming, then passes the application to AppVisibility.init.
 */
package ru.selrinia.messenger;

import android.app.Application;

public class MessengerApplication extends Application {
    @Override public void onCreate() {
        super.onCreate();
        WebViewPrewarm.start(this);
        AppVisibility.init(this);
    }
}
