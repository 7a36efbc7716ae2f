/*
 * A message sent by the own account: a ChatMessage plus a read flag. parseMessage sets the flag
 * when any other member's state is SENT, RECEIVED, READ or DELIVERED. The no-argument constructor
 * leaves all fields at their defaults.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class OutgoingMessage extends ChatMessage {
    private boolean read;
    
    public OutgoingMessage() {
        
    }
    
    public OutgoingMessage(BigInteger messageId, int sequence, int senderId, int receiverId, int localId, boolean pinned, int status, 
                           short receiverType, Date timestamp, PushMetaData content, Schedule timer, boolean read) {
        
        super(messageId, sequence, senderId, receiverId, localId, pinned, status, receiverType, timestamp, content, timer);
        
        this.read = read;
    }
    
    public boolean isRead() {
        return read;
    }
    
    public void setRead(boolean read) {
        this.read = read;
    }
}
