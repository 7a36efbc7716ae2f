package unnamed;

/**
 * Outcome of one handshake step: the status after the step and the bytes it read and wrote.
 */
public class HandshakeResult {

   public enum HandshakeStatus {
      NEED_WRAP,
      NEED_UNWRAP,
      FINISHED,
      NOT_HANDSHAKING
   }

   private final HandshakeStatus handshakeStatus;

   private final int bytesConsumed;

   private final int bytesProduced;

   public HandshakeResult(HandshakeStatus handshakeStatus, int bytesConsumed, int bytesProduced) {
      this.handshakeStatus = handshakeStatus;
      this.bytesConsumed = bytesConsumed;
      this.bytesProduced = bytesProduced;
   }

   public HandshakeStatus getHandshakeStatus() {
      return handshakeStatus;
   }

   public int getBytesConsumed() {
      return bytesConsumed;
   }

   public int getBytesProduced() {
      return bytesProduced;
   }

   @Override
   public String toString() {
      return "HandshakeResult: " + handshakeStatus + " bytesConsumed = " + bytesConsumed + " bytesProduced = " + bytesProduced;
   }
}
