package com.velrilix.jellytau;

import android.content.Context;
import android.webkit.WebView;

/**
 * The app's WebView; the native core loads pages and runs scripts in it through these calls.
 */
public class RustWebView extends WebView {
    /** Read by EvalResultCallback when a script result arrives; the native core may reassign it. */
    public String instanceId;

    private final String webViewId;

    public RustWebView(Context context, String webViewId) {
        super(context);
        this.webViewId = webViewId;
        this.instanceId = webViewId;
    }

    public String getWebViewId() {
        return webViewId;
    }

    /** Loads a URL on the UI thread. */
    public void loadUrlMainThread(String url) {
        post(new WebViewLoadTask(this, url, 0));
    }

    /** Loads an HTML string on the UI thread. */
    public void loadHTMLMainThread(String html) {
        post(new WebViewLoadTask(this, html, 1));
    }

    /** Evaluates a script; its result goes back to the native side under the callback id. */
    public void evalScript(int id, String script) {
        evaluateJavascript(script, new EvalResultCallback(this, id));
    }
}
