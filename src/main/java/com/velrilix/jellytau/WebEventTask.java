/*
 * Each mode reads payload differently: mode 0 as a DOM event name, 1 hands it to
 * PictureInPictureManager.dispatchEventOnView, 2 loads it as a URL, and any other mode passes it
 * with the view to WindowInsetsBridge.evaluateScript.
 */
package com.velrilix.jellytau;

import android.util.Log;
import android.webkit.WebView;

/**
 * Runnable that performs one of several WebView actions with a string
 * payload, selected by the mode passed to the constructor.
 */
public final class WebEventTask implements Runnable {
    public final int mode;

    public final WebView webView;

    public final String payload;

    public WebEventTask(WebView webView, String payload, int mode) {
        this.mode = mode;
        this.webView = webView;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            // Payload is placed inside single quotes, so "resize" runs window.dispatchEvent(new
            // CustomEvent('resize')); the null callback ignores the result.
            webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('" + payload + "'));", null);
            Log.d("MainActivity", "Dispatched web event: ".concat(payload));
            break;
        case 1:
            PictureInPictureManager.dispatchEventOnView(webView, payload);
            break;
        case 2:
            webView.loadUrl(payload);
            break;
        default:
            WindowInsetsBridge.evaluateScript(webView, payload);
            break;
        }
    }
}
