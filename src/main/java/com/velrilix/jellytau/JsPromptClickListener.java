/*
 * Click listener for a WebView prompt dialog's confirm button: it dismisses the dialog, trims the
 * EditText content and confirms the JsPromptResult with it, and that string becomes prompt()'s
 * return value.
 */
package com.velrilix.jellytau;

import android.content.DialogInterface;
import android.webkit.JsPromptResult;
import android.widget.EditText;

public final class JsPromptClickListener implements DialogInterface.OnClickListener {
    public final EditText editText;

    public final JsPromptResult promptResult;

    public JsPromptClickListener(EditText editText, JsPromptResult promptResult) {
        this.editText = editText;
        this.promptResult = promptResult;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String input = editText.getText().toString();
        // Trim leading and trailing characters up to and including the space
        int end = input.length() - 1;
        int start = 0;
        boolean startFound = false;
        // Same result as String.trim: each char up to ' ', control chars included, is dropped from
        // both ends; for "  ab " start moves to 2 and end from 4 to 3, giving "ab", while for
        // empty or all-blank input start passes end and the result is "".
        while (start <= end) {
            // Until the first non-blank char is found the front is tested, after that the back.
            boolean isWhitespace = input.charAt(!startFound ? start : end) <= ' ';
            if (!startFound) {
                if (!isWhitespace) {
                    startFound = true;
                }
                else {
                    start++;
                }
            } else {
                if (!isWhitespace) {
                    break;
                }
                end--;
            }
        }
        promptResult.confirm(input.subSequence(start, end + 1).toString());
    }
}
