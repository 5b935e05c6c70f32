/*
 * Collects dialog settings in a mutable params object and copies them onto a platform
 * AlertDialog.Builder when create is called.
 */
package dialog;

import android.app.AlertDialog;
import android.content.Context;

public final class AlertDialogBuilder {
    public final Context context;
    public final AlertDialogParams params = new AlertDialogParams();

    public AlertDialogBuilder(Context context) {
        this.context = context;
    }

    /**
     * Reads params at call time, so later changes reach only dialogs created afterwards.
     */
    public final AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .setOnCancelListener(params.cancelListener)
                .create();
    }
}
