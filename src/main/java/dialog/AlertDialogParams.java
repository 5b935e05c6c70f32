/*
 * Plain holder for the title, message, two button texts with listeners and a cancel listener that
 * AlertDialogBuilder.create applies.
 */
package dialog;

import android.content.DialogInterface;

public final class AlertDialogParams {
    public CharSequence title;
    public CharSequence message;
    public CharSequence positiveButtonText;
    public DialogInterface.OnClickListener positiveButtonListener;
    public CharSequence negativeButtonText;
    public DialogInterface.OnClickListener negativeButtonListener;
    public DialogInterface.OnCancelListener cancelListener;
}
