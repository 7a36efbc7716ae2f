/*
 * Each event reads the LocationMessage of the clicked row and passes its coordinate's latitude and
 * longitude to IntentHelper. Only the bubble click first lets tryResend claim the message. The map
 * and direction buttons act whatever the message's send state.
 */
package unnamed;

import android.os.Bundle;
import android.view.View;

import com.allara.teamwork.ui.chat.ChatFragment;

/**
 * Handles location rows: a bubble click or the map button shows the spot, and the direction button
 * shows directions.
 */
public class LocationEventHandler extends ChatEventHandler {

    public LocationEventHandler(ChatFragment fragment) {
        super(fragment);
    }

    @Override
    public void onEvent(View view, int position, String event, Bundle args) {
        switch (event) {
            case "EVENT_BUBBLE_CLICK":
                openLocation(view, position, event, args);
                break;
            case "EVENT_DIRECTION_BUTTON_CLICK":
                openDirections(view, position, event, args);
                break;
            case "EVENT_MAP_BUTTON_CLICK":
                openMap(view, position, event, args);
                break;
        }
    }

    private void openLocation(View view, int position, String event, Bundle args) {

        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        ChatMessage message = rowData.getMessage();

        // skip messages that can't be handled
        if (tryResend(message)) {
            return;
        }

        LocationMessage locationMessage = (LocationMessage) message.getContent();
        // The content must be a LocationMessage with a non-null coordinate.
        IntentHelper.showMapLocation(chatFragment, locationMessage.getCoordinate().latitude, locationMessage.getCoordinate().longitude);
    }

    private void openDirections(View view, int position, String event, Bundle args) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        LocationMessage locationMessage = (LocationMessage) rowData.getMessage().getContent();
        // Directions use the same stored coordinate, with no resend check first.
        IntentHelper.showMapDirections(chatFragment, locationMessage.getCoordinate().latitude, locationMessage.getCoordinate().longitude);
    }

    private void openMap(View view, int position, String event, Bundle args) {
        MessageRowData rowData = (MessageRowData) chatFragment.getMessageAdapter().getItem(position);
        LocationMessage locationMessage = (LocationMessage) rowData.getMessage().getContent();
        // This does the same as openLocation except for the tryResend step, so the map button
        // still opens the map for a message that openLocation would hand to resend.
        IntentHelper.showMapLocation(chatFragment, locationMessage.getCoordinate().latitude, locationMessage.getCoordinate().longitude);
    }
}
