package unnamed;

import android.content.Context;
import android.widget.Toast;

/**
 * Short notices to the user.
 */
public class MessageUtils {

    /**
     * Shows the message as a short toast.
     */
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
