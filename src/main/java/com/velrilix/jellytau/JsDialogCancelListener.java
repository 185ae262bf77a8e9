/*
 * Cancel listener for a WebView JavaScript dialog: when the dialog is cancelled, such as by Back,
 * it dismisses the dialog and cancels the pending JsResult so the page's waiting alert, confirm or
 * prompt call returns.
 */
package com.velrilix.jellytau;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {
    public final int mode;

    public final JsResult jsResult;

    public JsDialogCancelListener(JsResult jsResult, int mode) {
        this.mode = mode;
        this.jsResult = jsResult;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (mode) {
        case 0:
            dialog.dismiss();
            jsResult.cancel();
            break;
        case 1:
            dialog.dismiss();
            jsResult.cancel();
            break;
        default:
            // Any mode other than 0 and 1 requires a JsPromptResult, or this cast throws
            // ClassCastException; a cancelled prompt gives the page null.
            JsPromptResult promptResult = (JsPromptResult) jsResult;
            dialog.dismiss();
            promptResult.cancel();
            break;
        }
    }
}
