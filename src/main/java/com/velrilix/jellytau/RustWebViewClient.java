package com.velrilix.jellytau;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the URL of the page that is loading, which Ipc sends with each message.
 */
public class RustWebViewClient extends WebViewClient {
    public String currentUrl;

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }
}
