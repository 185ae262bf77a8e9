/*
 * Exposes get() to page script, returning the current insets as JSON.
 */
package com.velrilix.jellytau;

import android.webkit.JavascriptInterface;

public final class WindowInsetsJsInterface {
    @JavascriptInterface
    public final String get() {
        return WindowInsetsBridge.INSTANCE.currentJson();
    }
}
