/*
 * Encodes one text status message and sends it once if the service's connection is up, then logs
 * the packet's sizes. It keeps no timer, store or callback, so nothing reports whether the send
 * went through.
 */
package unnamed;

import com.allara.teamwork.base.service.TeamworkService;

public class StatusSendingTask implements Runnable
{
    private static final String TAG = "StatusSendingTask";

    private TeamworkService service;
    private OutgoingMessage message;

    public StatusSendingTask(TeamworkService service, OutgoingMessage message)
    {
        this.service = service;
        this.message = message;
    }

    @Override
    public void run()
    {
        SocketMessage messagePacket = MessageEncoder.encodeTextMessage(message);

        if (service != null && service.getConnection() != null) {
            if (service.getConnection().isConnected()) {
                service.getConnection().sendMessage(messagePacket);
                // The cast assumes encodeTextMessage returned an ExtendedMessage; any other type
                // throws ClassCastException here.
                ExtendedMessage extendedMessage = (ExtendedMessage)messagePacket;
                DebugLog.logInfo(
                        TAG,
                        "Sending statusMessage: "
                                + extendedMessage.getLength() + "/"
                                + extendedMessage.getExtraLength() + "/"
                                + extendedMessage.getBody().length
                );
            }
        }
    }
}
