/*
 * Button listener for a WebView JavaScript dialog that dismisses the dialog and then answers the
 * waiting JsResult; the mode chosen at construction picks the answer, and the button index which
 * is ignored.
 */
package com.velrilix.jellytau;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final JsResult jsResult;

    public JsDialogClickListener(JsResult jsResult, int mode) {
        this.mode = mode;
        this.jsResult = jsResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
        case 0:
            dialog.dismiss();
            // Modes 0 and 2 confirm, so a confirm() call returns true; mode 1 cancels, so it
            // returns false.
            jsResult.confirm();
            break;
        case 1:
            dialog.dismiss();
            jsResult.cancel();
            break;
        case 2:
            dialog.dismiss();
            jsResult.confirm();
            break;
        default:
            // Other modes expect a JsPromptResult, or the cast throws ClassCastException;
            // cancelling it makes prompt() return null.
            JsPromptResult promptResult = (JsPromptResult) jsResult;
            dialog.dismiss();
            promptResult.cancel();
            break;
        }
    }
}
