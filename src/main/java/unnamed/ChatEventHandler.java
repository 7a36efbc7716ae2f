package unnamed;

import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.allara.teamwork.R;

/**
 * Shared base for chat event handlers. It holds the fragment and offers a resend of failed
 * messages.
 */
public class ChatEventHandler {

    com.allara.teamwork.ui.chat.ChatFragment fragment;

    public ChatEventHandler(com.allara.teamwork.ui.chat.ChatFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Returns true when the event has been dealt with as a resend attempt, whether the message was
     * queued again or a toast was shown. Content type 7 messages are never resent here.
     */
    protected boolean tryResend(Message3 message) {
        // only failed outgoing messages (status 0) are resent
        if (!(message instanceof OutgoingMessage && message.getStatus() == 0)) {
            return false;
        }
        if (message.getContentType() == 7) {
            return false;
        }

        // The message is queued again only when all of its local files still exist. Otherwise the
        // user gets a toast.
        if (message.hasAllFiles(fragment.x().getApplicationContext(), fragment.getAccount().getId())) {
            fragment.getApp().getGroupDb().a(fragment.getChatTarget(), ((OutgoingMessage) message), true);
        } else {
            Toast.makeText(fragment.x(), R.string.background_image_origin_not_exist, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    protected FragmentActivity getActivity() {
        return fragment != null ? fragment.x() : null;
    }

    protected Context getContext() {
        return fragment != null ? fragment.v() : null;
    }

}
