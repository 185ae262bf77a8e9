/*
 * Receives a value, casts it to String and forwards it with the view's instanceId and this
 * object's callbackId to WryActivityKt.onEval, so the result can be matched to the request that
 * asked for it.
 */
package com.velrilix.jellytau;

import android.webkit.ValueCallback;

public final class EvalResultCallback implements ValueCallback {
    public final RustWebView webView;

    public final int callbackId;

    public EvalResultCallback(RustWebView webView, int callbackId) {
        this.webView = webView;
        this.callbackId = callbackId;
    }

    @Override
    public final void onReceiveValue(Object value) {
        // A non-String value throws ClassCastException here, while null passes through unchanged.
        String result = (String) value;
        String instanceId = this.webView.instanceId;
        WryActivityKt.onEval(instanceId, this.callbackId, result);
    }
}
