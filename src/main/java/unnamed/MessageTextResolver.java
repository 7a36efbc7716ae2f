/*
 * Chooses the localized text to show for an ApiError based on its message code. Send-failure,
 * image, network, block and length codes map to fixed string resources. Any other code shows the
 * server's own message, or a generic error when that message is empty.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

public class MessageTextResolver {
    /**
     * The error must be non-null, because its code is read straight away. The context is used only
     * to look up string resources.
     */
    public static String getMessageText(Context context, ApiError error) {
        int errorCode = error.getMessageCode();
        String value;

        switch (errorCode) {
            case 100:
            case 200:
            case 201:
            case 235:
                value = context.getString(R.string.send_message_fail_text);
                break;

            case 213:
                value = context.getString(R.string.send_message_read_origin_image_error);
                break;

            case 217:
                value = context.getString(R.string.network_error_text);
                break;

            case 234:
                value = context.getString(R.string.forever_blocked_error_text);
                break;

            case 239:
                // the value carries the length limit; "0" is shown as a network error
                if (!TextUtils.isEmpty(error.getValue())) {
                    if (error.getValue().equals("0"))
                        value = context.getString(R.string.network_error_text);
                    else
                        value = context.getString(R.string.message_length_error_text, error.getValue());
                } else {
                    // An empty value falls back to the generic send-failure text. A value such as
                    // "500" is instead filled into the length-limit message.
                    value = context.getString(R.string.send_message_fail_text);
                }
                break;

            default:
                if (!TextUtils.isEmpty(error.getMessage())) {
                    value = error.getMessage();
                } else {
                    value = context.getString(R.string.error_text);
                }
                break;
        }
        return value;
    }

}
