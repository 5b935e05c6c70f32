/*
 * Settles a JavaScript dialog's JsResult when the dialog is cancelled: kind 0 cancels it and any
 * other kind confirms it.
 */
package com.pelrezo.portal;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogCancelListener implements DialogInterface.OnCancelListener {

    public final JsResult result;
    //int kind = 0 : JsResult::cancel
    //int kind = 1 : JsResult::confirm
    public final int kind;

    public JsDialogCancelListener(JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        switch (kind) {
            case 0:
                // Kind 0 reports the dismissal to the page as a negative answer.
                result.cancel();
                return;
            default:
                result.confirm();
                return;
        }
    }
}
