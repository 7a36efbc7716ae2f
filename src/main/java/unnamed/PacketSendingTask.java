/*
 * Sends a file message as a single socket packet. run() marks the message with status 3, notifies
 * the listener, encodes and sends the packet, then arms the base-class timeout.
 */
package unnamed;

import android.content.Context;

import com.allara.teamwork.base.service.TeamworkService;

public class PacketSendingTask extends AbstractSendingTask
{
    public PacketSendingTask(Context context, ConnectionProfile account, OutgoingMessage message,
                             ChatKey conversation, TeamworkService service, ConversationDatabase store,
                             SendingTaskCallback callback, ConversationItemListener listener)
    {
        super(context, account, message, conversation, service, store, callback, listener);
    }

    @Override
    public void run()
    {
        if (pending.get() == false) {
            return;
        }

        message.setStatus(3);
        listener.onItemRemoved(conversation, message);

        SocketMessage messagePacket = MessageEncoder.encodeFileMessage(message);

        // The packet is sent only over a live connection, but the timer is armed either way, so an
        // unsent packet ends in onTimeout.
        if (service != null && service.getConnection() != null) {
            if (service.getConnection().isConnected()) {
                service.getConnection().sendMessage(messagePacket);
            }
        }

        // Timeouts
        start();
    }
}
