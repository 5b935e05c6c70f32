/*
 * Wraps an input connection so content a keyboard commits, such as images, goes first to the
 * listener's onCommitContent; only when the listener returns false does the call reach the wrapped
 * connection.
 */
package input;

import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import com.pelrezo.portal.MainActivityCallback;

public final class CommitContentConnection extends InputConnectionWrapper {

    public final MainActivityCallback listener;

    public CommitContentConnection(InputConnection inputConnection, MainActivityCallback listener) {
        super(inputConnection, false);
        this.listener = listener;
    }

    @Override // android.view.inputmethod.InputConnectionWrapper, android.view.inputmethod.InputConnection
    public final boolean commitContent(InputContentInfo inputContentInfo, int flags, Bundle opts) {
        // Below API 25, or for a null info, the listener receives null but still gets the flags
        // and options.
        if (this.listener.onCommitContent(inputContentInfo != null && Build.VERSION.SDK_INT >= 25 ? InputContentInfoCompat.wrap(inputContentInfo) : null, flags, opts)) {
            return true;
        }
        return super.commitContent(inputContentInfo, flags, opts);
    }
}
