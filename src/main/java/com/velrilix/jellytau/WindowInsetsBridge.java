/*
 * Feeds the activity's system-bar and display-cutout insets to the web page in CSS pixels. install
 * sets a decor-view insets listener that converts each side with CssPxConverter, stores the values
 * in volatile statics and calls push. attachWebView records the WebView and pushes at once, so the
 * page gets the values whichever of the two comes first. push sets the --jt-inset-* CSS variables
 * and fires jellytau-insets-changed. currentJson serves the same values on demand.
 */
package com.velrilix.jellytau;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import kotlin.text.StringsKt;

public final class WindowInsetsBridge {
    public static final WindowInsetsBridge INSTANCE = new WindowInsetsBridge();
    private static WebView webView;
    /**
     * Volatile because the insets callback writes these values while the JavaScript bridge may
     * read them from another thread.
     */
    private static volatile int top = 0;
    private static volatile int right = 0;
    private static volatile int bottom = 0;
    private static volatile int left = 0;

    private WindowInsetsBridge() {
    }

    public static void evaluateScript(WebView view, String js) {
        view.evaluateJavascript(js, null);
    }

    public final void attachWebView(WebView view) {
        webView = view;
        push();
    }

    public final void install(Activity activity) {
        final float density = activity.getResources().getDisplayMetrics().density;
        View decor = activity.getWindow().getDecorView();
        OnApplyWindowInsetsListener listener = (view, insets) -> onInsetsApplied(density, view, insets);
        ViewCompat.setOnApplyWindowInsetsListener(decor, listener);
        // Requests a dispatch so the listener runs now with the current insets instead of waiting
        // for the next change.
        ViewCompat.requestApplyInsets(activity.getWindow().getDecorView());
    }

    // Stores the insets in CSS pixels and forwards them to the page.
    private static final WindowInsetsCompat onInsetsApplied(float density, View view, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        // With density 2.75, a 66 px status bar becomes Math.round(66 / 2.75) = 24 CSS px; a
        // density that is not positive leaves it at 66.
        CssPxConverter cssPx = new CssPxConverter(density);
        top = ((Number) cssPx.invoke(Integer.valueOf(bars.top))).intValue();
        right = ((Number) cssPx.invoke(Integer.valueOf(bars.right))).intValue();
        bottom = ((Number) cssPx.invoke(Integer.valueOf(bars.bottom))).intValue();
        left = ((Number) cssPx.invoke(Integer.valueOf(bars.left))).intValue();
        StringBuilder sb = new StringBuilder();
        sb.append("insets (css px): top=").append(top).append(" right=").append(right).append(" bottom=").append(bottom).append(" left=").append(left);
        Log.d("WindowInsetsBridge", sb.toString());
        INSTANCE.push();
        return insets;
    }

    public final String currentJson() {
        return "{\"top\":" + top + ",\"right\":" + right + ",\"bottom\":" + bottom + ",\"left\":" + left + "}";
    }

    public final Object jsInterface() {
        return new WindowInsetsJsInterface();
    }

    private final void push() {
        final WebView view = webView;
        if (view == null) {
            // With no WebView attached, the values stay stored and attachWebView sends them later.
            return;
        }
        String js = StringsKt.trimIndent("\n            (function() {\n              var s = document.documentElement.style;\n              s.setProperty('--jt-inset-top', '" + top + "px');\n              s.setProperty('--jt-inset-right', '" + right + "px');\n              s.setProperty('--jt-inset-bottom', '" + bottom + "px');\n              s.setProperty('--jt-inset-left', '" + left + "px');\n              window.dispatchEvent(new CustomEvent('jellytau-insets-changed'));\n            })();\n        ");
        // Posting to the view runs the task on the WebView's UI thread even when push is called
        // from elsewhere.
        view.post(new WebEventTask(view, js, 3));
    }
}
