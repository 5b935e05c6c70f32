package a0;

import android.os.Build;
import android.view.ContentInfo;
import android.view.View;

public final class r0_2 {
    // Hands the content to the view and returns what it left, or null when it took all of it.
    // Below API 31 views receive no content, so all of it is left.
    public static Object f(View view, Object content) {
        if (Build.VERSION.SDK_INT >= 31) return view.performReceiveContent((ContentInfo) content);
        return content;
    }
}
