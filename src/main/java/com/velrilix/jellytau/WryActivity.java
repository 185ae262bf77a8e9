package com.velrilix.jellytau;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;

/**
 * Base activity that hosts the app's WebView and reports its lifecycle to the Rust side.
 */
public abstract class WryActivity extends ComponentActivity {
    /** The page's dialog, permission and file-chooser handler created with the WebView. */
    RustWebChromeClient webChromeClient;

    public abstract boolean s();

    /** Called once the WebView exists, before it loads any page. */
    public abstract void onWebViewCreate(@NonNull RustWebView webView);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLifecycle().addObserver(WryLifecycleObserver.INSTANCE);

        RustWebView webView = new RustWebView(this, "main");
        RustWebViewClient webViewClient = new RustWebViewClient();
        webView.setWebViewClient(webViewClient);
        webChromeClient = new RustWebChromeClient(this);
        webView.setWebChromeClient(webChromeClient);
        webView.addJavascriptInterface(new Ipc(webView, webViewClient), "ipc");
        setContentView(webView);
        onWebViewCreate(webView);
    }
}
