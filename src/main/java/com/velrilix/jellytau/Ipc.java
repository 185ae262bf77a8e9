/*
 * Receives string messages from page JavaScript through postMessage and hands each non-null one to
 * WryActivityKt.ipc, together with the WebView's id and the client's current URL.
 */
package com.velrilix.jellytau;

import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * JavaScript interface that forwards messages from the frontend to the Rust side.
 */
public final class Ipc {
    @NonNull public final RustWebView webView;
    @NonNull public final RustWebViewClient webViewClient;

    public Ipc(@NonNull final RustWebView webView, @NonNull final RustWebViewClient webViewClient) {
        this.webView = webView;
        this.webViewClient = webViewClient;
    }

    @JavascriptInterface
    public final void postMessage(@Nullable final String message) {
        // A null message from the page is dropped here instead of being forwarded.
        if (message == null) {
            return;
        }

        // currentUrl is read at call time, so each message is tagged with whatever URL the client
        // holds when the message arrives.
        WryActivityKt.ipc(webView.getWebViewId(), webViewClient.currentUrl, message);
    }
}
