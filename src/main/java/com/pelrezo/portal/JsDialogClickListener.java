/*
 * Settles a JavaScript dialog's JsResult on a button click: kind 1 cancels it, and every other
 * kind, including 0 and 2, confirms it.
 */
package com.pelrezo.portal;

import android.content.DialogInterface;
import android.webkit.JsResult;

public final class JsDialogClickListener implements DialogInterface.OnClickListener {

    public final JsResult result;
    //int kind = 0 : JsResult::confirm
    //int kind = 1 : JsResult::cancel
    //int kind = 2 : JsResult::confirm
    public final int kind;

    public JsDialogClickListener(final JsResult result, int kind) {
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The clicked button index i is not read; the outcome depends only on kind, so each button
        // needs its own listener instance.
        switch (this.kind) {
            case 1:
                this.result.cancel();
                return;
            default:
                this.result.confirm();
        }
    }
}
