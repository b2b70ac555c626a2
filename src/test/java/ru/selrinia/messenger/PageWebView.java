package ru.selrinia.messenger;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/** Plays the page inside the WebView: records posts and every script, and answers each script. */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    /**
     * The page's answer to a script the app evaluates; "null" is what a page without the hook
     * gives, and a null function is a page that never answers.
     */
    public static Function<String, String> page = script -> "null";
    public static final List<String> scripts = java.util.Collections.synchronizedList(new ArrayList<>());
    public String postedUrl;
    public byte[] postedData;

    public static void reset() {
        page = script -> "null";
        scripts.clear();
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = postData;
        loadUrl(url);
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        if (callback != null && page != null) {
            String answer = page.apply(script);
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }
}
