/*
 * A received message: a ChatMessage plus a read flag, which parseMessage sets when the own member
 * state is RECEIVED or READ. The no-argument constructor leaves every field at its default,
 * including a null message key.
 */
package unnamed;

import java.math.BigInteger;
import java.util.Date;

public class FriendMessage extends ChatMessage {
    private boolean read;
    
    public FriendMessage() {
        
    }
    
    public FriendMessage(BigInteger messageId, int sequence, int senderId, int receiverId, int localId, boolean pinned, int status, 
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
