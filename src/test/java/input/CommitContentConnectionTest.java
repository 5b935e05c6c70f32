/*
 * Tests that CommitContentConnection turns a keyboard's InputContentInfo into a ContentInfo for
 * the WebView's receive-content listener, and passes it to the wrapped connection only when the
 * listener hands the payload back. JUnit makes a fresh instance per test, so both lists start
 * empty.
 */
package input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipDescription;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputContentInfo;
import android.webkit.WebView;

import com.pelrezo.portal.MainActivityCallback;
import com.pelrezo.portal.MainActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommitContentConnectionTest {
    private final WebView view = MainActivityTest.start().webView;
    private final List<ContentInfo> received = new ArrayList<>();
    private final List<InputContentInfo> wrappedGot = new ArrayList<>();
    /**
     * The content URI, label and link URI are the values keyboardContentReachesTheView expects to
     * find on the delivered ContentInfo.
     */
    private final InputContentInfo image = new InputContentInfo(Uri.parse("content://keyboard.example/cat.png"),
            new ClipDescription("cat", new String[]{"image/png"}), Uri.parse("https://keyboard.example/cat"));

    private boolean commit(boolean viewTakesIt) {
        view.setOnReceiveContentListener(new String[]{"image/*"}, (v, payload) -> {
            received.add(payload);
            // Returning null marks the payload as consumed, and returning it unchanged leaves it
            // all unconsumed.
            return viewTakesIt ? null : payload;
        });
        // The null target is never reached because commitContent is overridden; the override only
        // records what falls through and reports success.
        InputConnectionWrapper wrapped = new InputConnectionWrapper(null, false) {
            @Override
            public boolean commitContent(InputContentInfo info, int flags, Bundle opts) {
                wrappedGot.add(info);
                return true;
            }
        };
        return new CommitContentConnection(wrapped, new MainActivityCallback(view, 2)).commitContent(image, 0, null);
    }

    @Test
    public void keyboardContentReachesTheView() {
        assertTrue(commit(true));
        ContentInfo content = received.get(0);
        assertEquals(Uri.parse("content://keyboard.example/cat.png"), content.getClip().getItemAt(0).getUri());
        assertEquals("cat", content.getClip().getDescription().getLabel().toString());
        assertEquals(Uri.parse("https://keyboard.example/cat"), content.getLinkUri());
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, content.getSource());
        // An empty wrappedGot shows that consumed content never reaches the fallback.
        assertTrue(wrappedGot.isEmpty());
    }

    @Test
    public void contentTheViewLeavesFallsToTheWrappedConnection() {
        assertTrue(commit(false));
        assertEquals(1, received.size());
        assertEquals(image, wrappedGot.get(0));
    }
}
