package a0;

import android.net.Uri;
import android.os.Bundle;

/**
 * Builds the content handed to a view: f sets the link uri, b the extras, p builds it.
 */
public interface e_2 {
    void f(Uri linkUri);

    void b(Bundle extras);

    Object p();
}
