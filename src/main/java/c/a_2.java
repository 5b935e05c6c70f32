package c;

import android.content.Intent;

// An activity's result: a its result code, b its data
public final class a_2 {
    public final int a;
    public final Intent b;

    public a_2(int resultCode, Intent data) {
        this.a = resultCode;
        this.b = data;
    }
}
