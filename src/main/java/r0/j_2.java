package r0;

import android.os.Bundle;

import content.ContentInfoBuilder;

// Takes content that a keyboard commits; true when it was taken
public interface j_2 {
    boolean commitContent(ContentInfoBuilder inputContentInfo, int flags, Bundle bundle);
}
