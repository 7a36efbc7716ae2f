/*
 * Handles taps on audio message bubbles: dispatchEvent maps five event names to handlers that read
 * the row at the position from the message adapter and cast its view state to AudioState. Playback
 * goes through the fragment's MessageAudioPlayer and retrieval through its message list updater.
 * State resets end with notifyItemChanged so the row redraws.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.MessageAudioPlayer;

/**
 * Routes events for audio bubbles; rows are MessageRowData with an AudioState view state.
 */
public class MediaBubbleEventHandler extends ChatEventHandler {
    public MediaBubbleEventHandler(ChatFragment chatFragment) {
        super(chatFragment);
    }

    @Override
    public void dispatchEvent(View view, int position, String event, Bundle arguments) {
        // Event names without a case are ignored.
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                handleBubbleClick(view, position, event, arguments);
                break;
            case "EVENT_CLOUD_BUTTON_CLICK":
                handleCloudClick(view, position, event, arguments);
                break;
            case "EVENT_CLOUDING_FINISH":
                handleCloudingFinish(view, position, event, arguments);
                break;
            case "EVENT_PLAY_BUTTON_CLICK":
                handlePlayClick(view, position, event, arguments);
                break;
            case "EVENT_SEEKBAR_CLICK":
                handleSeekBarClick(view, position, event, arguments);
                break;
        }
    }

    private void handleBubbleClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        if (tryResend(rowData.getMessage())) return;

        // A message in status 4 is handed to the upload again instead of being played
        if (rowData.getMessage().getStatus() == 4) {
            chatFragment.getMessageListUpdater().retrieveMessage(rowData);
            return;
        }

        AudioPayload payload = (AudioPayload) rowData.getMessage().getContent();
        // && binds tighter than ||, so status 1 toggles regardless of duration while statuses 2
        // and 3 toggle only with a positive duration; example: status 2 with duration 0 does
        // nothing, status 3 with duration 5 plays or stops.
        boolean toggleState = rowData.getMessage().getStatus() == 1
                || (rowData.getMessage().getStatus() == 2 || rowData.getMessage().getStatus() == 3)
                && payload.getDuration() > 0;
        if (toggleState) {
            AudioState progressState = (AudioState) rowData.getViewState();
            if (progressState.isPlaying()) {
                chatFragment.getChatInputHandler().stop();
            } else {
                chatFragment.getChatInputHandler().play(rowData.getMessage());
            }
        }
    }

    private void handleCloudClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        chatFragment.getMessageListUpdater().retrieveMessage(rowData);
    }

    private void handleCloudingFinish(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        AudioState viewState = (AudioState) rowData.getViewState();
        // Both flags are cleared before notifyItemChanged, so the row rebinds from the reset
        // state.
        viewState.setRetrieved(false);
        viewState.setCloudingStarted(false);
        chatFragment.getMessageAdapter().notifyItemChanged(position);
    }

    private void handlePlayClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        MessageAudioPlayer chatInputHandler = chatFragment.getChatInputHandler();
        // The player's playing flag is cleared before the row's own state picks play or stop;
        // unlike a bubble tap there is no resend or status check.
        chatInputHandler.setPlaying(false);
        if (((AudioState) rowData.getViewState()).isPlaying()) {
            chatInputHandler.stop();
        } else {
            chatInputHandler.play(rowData.getMessage());
        }
    }

    private void handleSeekBarClick(View view, int position, String event, Bundle arguments) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        AudioState viewState = (AudioState) rowData.getViewState();
        // Resets to the start only when stopped and past zero, clearing both the time and byte
        // positions so they stay in step; a tap during playback changes nothing.
        if (!viewState.isPlaying() && viewState.getPosition() > 0) {
            viewState.setPosition(0);
            viewState.setBytePosition(0);
            chatFragment.getMessageAdapter().notifyItemChanged(position);
        }
    }
}
