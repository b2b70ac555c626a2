package ru.selrinia.messenger;

import android.webkit.WebSettings;

/** Настройки WebView для кэширования (браузерный кэш + DOM Storage). */
public final class WebViewCache {

    private WebViewCache() {}

    /**
     * Включает DOM Storage, базу данных и DEFAULT-политику HTTP-кэша.
     */
    public static void apply(WebSettings settings) {
        // A null settings object is ignored. LOAD_DEFAULT follows the HTTP cache headers.
        if (settings == null) return;
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }
}
