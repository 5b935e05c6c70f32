package a0;

import android.content.Context;
import android.os.Process;

public final class n_2 {
    // PackageManager.PERMISSION_GRANTED when this process holds the permission
    public static int g(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
