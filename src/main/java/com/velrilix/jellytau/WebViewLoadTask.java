/*
 * Runnable that loads payload into a RustWebView when run: mode 0 treats it as a URL, any other
 * mode as HTML markup.
 */
package com.velrilix.jellytau;

public final class WebViewLoadTask implements Runnable {
    public final int mode;

    public final RustWebView webView;

    public final String payload;

    public WebViewLoadTask(RustWebView webView, String payload, int mode) {
        this.mode = mode;
        this.webView = webView;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            webView.loadUrl(payload);
            break;
        default:
            // A null encoding means the markup is read as plain text, not decoded as base64.
            webView.loadData(payload, "text/html", null);
            break;
        }
    }
}
