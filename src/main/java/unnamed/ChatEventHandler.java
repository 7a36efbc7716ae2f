/*
 * Receives chat row events for a chat fragment and passes each one from onEvent to dispatchEvent
 * to onChatEvent. The last is empty, so subclasses supply the handling. tryResend is a shared
 * first step that resends a failed outgoing message before other handling runs.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.allara.teamwork.R;

public class ChatEventHandler {

    com.allara.teamwork.ui.chat.ChatFragment chatFragment;

    public ChatEventHandler(com.allara.teamwork.ui.chat.ChatFragment fragment) {
        this.chatFragment = fragment;
    }

    /**
     * Entry point the chat screen calls for a row event. Subclasses override it or one of the two
     * hooks it hands on to.
     */
    public void onEvent(View view, int position, String event, Bundle args) {
        dispatchEvent(view, position, event, args);
    }

    public void dispatchEvent(View view, int position, String event, Bundle args) {
        onChatEvent(view, position, event, args);
    }

    public void onChatEvent(View view, int position, String event, Bundle args) {
    }

    /**
     * Returns false when the caller should go on handling the event: the message is not a failed
     * outgoing message, or its content type is 7. Otherwise returns true whether it resent the
     * message or only showed a toast because files were missing.
     */
    protected boolean tryResend(ChatMessage message) {
        // only failed outgoing messages (status 0) are resent
        if (!(message instanceof OutgoingMessage && message.getStatus() == 0)) {
            return false;
        }
        if (message.getContentType() == 7) {
            return false;
        }

        // The fragment must be attached to an activity here, because the application context is
        // read from that activity.
        if (message.hasAllFiles(chatFragment.getActivity().getApplicationContext(), chatFragment.getAccount().getTbId())) {
            chatFragment.getTeamworkApplication().getGroupDb().sendMessage(chatFragment.getConversation(), ((OutgoingMessage) message), true);
        } else {
            Toast.makeText(chatFragment.getActivity(), R.string.background_image_origin_not_exist, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Returns null when there is no fragment, and also while the fragment has no activity.
     */
    protected FragmentActivity getActivity() {
        return chatFragment != null ? chatFragment.getActivity() : null;
    }

    protected Context getContext() {
        return chatFragment != null ? chatFragment.getContext() : null;
    }

}
