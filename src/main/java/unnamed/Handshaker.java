/*
 * Steps through a handshake; unwrap reads from the given buffer and wrap writes to it.
 */
package unnamed;

import java.nio.ByteBuffer;

public interface Handshaker {

   HandshakeResult beginHandshake();
   HandshakeResult unwrap(ByteBuffer src);
   HandshakeResult endHandshake();
   HandshakeResult wrap(ByteBuffer dst);
   HandshakeResult getStatus();
}
