package a0;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

/**
 * The content builder below API 31, where ContentInfo is missing: it is its own content.
 */
public final class f_2 implements e_2 {
    public ClipData b;
    public int c;
    public Uri d;
    public Bundle e;

    @Override
    public final void f(Uri linkUri) {
        this.d = linkUri;
    }

    @Override
    public final void b(Bundle extras) {
        this.e = extras;
    }

    @Override
    public final Object p() {
        return this;
    }
}
