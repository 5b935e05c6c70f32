package content;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class ContentInfoBuilder implements a0.e_2 {
    // int kind = 6 : b is the input.InputContentInfoHolder of content a keyboard commits
    // int kind = 0 : b is the ContentInfo.Builder of API 31 and above
    public final int kind;
    public final Object b;

    public ContentInfoBuilder(int kind, Object b) {
        this.kind = kind;
        this.b = b;
    }

    public ContentInfoBuilder(ClipData clip, int source) {
        this(0, new ContentInfo.Builder(clip, source));
    }

    @Override
    public final void f(Uri linkUri) {
        ((ContentInfo.Builder) b).setLinkUri(linkUri);
    }

    @Override
    public final void b(Bundle extras) {
        ((ContentInfo.Builder) b).setExtras(extras);
    }

    @Override
    public final Object p() {
        return ((ContentInfo.Builder) b).build();
    }
}
