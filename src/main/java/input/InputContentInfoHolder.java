package input;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class InputContentInfoHolder {
    public final InputContentInfo info;

    public InputContentInfoHolder(InputContentInfo info) {
        this.info = info;
    }

    public final ClipDescription a() {
        return info.getDescription();
    }

    public final void b() {
        info.requestPermission();
    }

    public final Uri c() {
        return info.getLinkUri();
    }

    public final Object d() {
        return info;
    }

    public final Uri e() {
        return info.getContentUri();
    }
}
