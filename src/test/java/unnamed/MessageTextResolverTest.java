package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A send error from the server is turned into the text the user sees. */
@RunWith(RobolectricTestRunner.class)
public class MessageTextResolverTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String text(int code, String message, String value) {
        return MessageTextResolver.getMessageText(context, new ApiError(message, code, null, value, null));
    }

    @Test
    public void knownCodesUseTheAppsTexts() {
        assertEquals("The message could not be sent.", text(200, "server text", null));
        assertEquals("The message is too long (at most 500 characters).", text(239, null, "500"));
        assertEquals("Network error. Please check your connection.", text(239, null, "0"));
    }

    @Test
    public void otherCodesShowTheServersMessage() {
        assertEquals("Wrong password", text(101, "Wrong password", null));
        assertEquals("Something went wrong. Please try again.", text(101, "", null));
    }
}
