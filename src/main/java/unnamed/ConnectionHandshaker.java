/*
 * Runs the client side of a connection handshake as a small state machine that the caller drives
 * through unwrap and wrap. beginHandshake resets it to wait for a two-byte acknowledgement, and
 * unwrap of that acknowledgement reports NEED_WRAP. wrap then sends the col parameters as a
 * length-prefixed UTF-8 string and moves on to wait for the second reply. unwrap of that reply
 * either throws a ServiceException carried in a packet with a one-byte payload, or checks an
 * 8-byte hello and keeps the 16 bytes after it as a Base64 key. The state field picks the branch
 * each call takes, while status holds the last HandshakeResult, which every method and getStatus
 * return.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class ConnectionHandshaker implements Handshaker {

   private String sslKey;

   /**
    * Two-byte reply that unwrap must see first; it is compared with Arrays.equals.
    */
   private static final byte[] ACK_BYTES = {1, 0};

   /**
    * Source of the string that wrap sends; its toString is encoded as UTF-8 each time wrap runs in
    * the first state.
    */
   private col params;

   public ConnectionHandshaker(col handshakeParams) {
      params = handshakeParams;
   }

   private enum State {
      waitingFirstHandShake,
      waitingSecondHandShake,
      finished
   }

   /**
    * Only beginHandshake, wrap and a matching hello in unwrap change this; endHandshake leaves it
    * as it is.
    */
   private State state = State.waitingFirstHandShake;

   /**
    * Last result handed out; methods that do nothing in the current state return this unchanged.
    */
   private HandshakeResult status = new HandshakeResult(HandshakeResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);

   @Override
   public HandshakeResult beginHandshake() {
      state = State.waitingFirstHandShake;
      status = new HandshakeResult(HandshakeResult.HandshakeStatus.NEED_UNWRAP, 0, 0);
      return status;
   }

   @Override
   public HandshakeResult endHandshake() {
      status = new HandshakeResult(HandshakeResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
      return status;
   }

   @Override
   public HandshakeResult unwrap(ByteBuffer src) {
      switch (state) {
         case waitingFirstHandShake:
            // With fewer than two bytes the buffer is not touched and the previous status is
            // returned, so the caller can retry once more data is in.
            if (src == null || src.remaining() < 2) {
               DebugLog.logInfo("TBTCPConnection", "HandShake Uwrap: Return with invalid data");
               return status;
            }

            byte[] data = new byte[2];
            src.get(data);
            // A mismatched pair is still consumed, but status stays as it was; the 2 recorded on a
            // match equals the two bytes read.
            if (Arrays.equals(data, ACK_BYTES)) {
               status = new HandshakeResult(HandshakeResult.HandshakeStatus.NEED_WRAP, 2, 0);
            }
            break;
         case waitingSecondHandShake:
            if (src == null || src.remaining() < 8) {
               DebugLog.logInfo("TBTCPConnection", "HandShake Uwrap: Return with invalid data");
            }

            // Exactly 8 remaining bytes counts as no usable reply and ends in NOT_HANDSHAKING
            // below; with more than 8, the bytes are first checked as an error packet.
            if (src.remaining() > 8) {

               // Error response: a packet with a one-byte error code
               byte[] errorData = new byte[PacketChunk.HEADER_SIZE];
               src.get(errorData);
               PacketChunk message = PacketChunk.parse(errorData);
               // Only a header declaring a one-byte payload counts as an error. For example, a
               // 9-byte reply with data length 1 yields a code read by ByteUtils.bytesToInt, and
               // codes 1 to 7 become a ServiceException with the same code.
               if (message != null && message.getDataLength() == 1) {
                  byte[] content = new byte[message.getDataLength()];
                  src.get(content);
                  message.setPayload(content);

                  ServiceException error = null;
                  switch (ByteUtils.bytesToInt(message.getPayload())) {
                     case 1:
                        error = new ServiceException(1, null);
                        break;

                     case 2:
                        error = new ServiceException(2, null);
                        break;

                     case 3:
                        error = new ServiceException(3, null);
                        break;

                     case 4:
                        error = new ServiceException(4, null);
                        break;

                     case 5:
                        error = new ServiceException(5, null);

                        break;
                     case 6:
                        error = new ServiceException(6, null);
                        break;

                     case 7:
                        error = new ServiceException(7, null);
                        break;
                  }

                  // unwrap leaves through this throw, so state and status keep their earlier
                  // values.
                  throw sneakyThrow(error);
               }

               // rewind moves to position 0, so the hello is read from the start of the buffer and
               // not from where the header read began.
               src.rewind();

               data = new byte[8];
               src.get(data);
               // A reply that is not the hello leaves both state and status unchanged.
               if (isExpectedHello(data)) {
                  // Read the 16-byte key that follows the hello
                  byte[] helloResponse = new byte[16];
                  src.get(helloResponse);

                  // Under NO_WRAP, 16 bytes encode to a 24-character Base64 string, padding
                  // included.
                  String key = Base64.encodeToString(helloResponse, Base64.NO_WRAP);
                  if (!TextUtils.isEmpty(key)) {
                     sslKey = key;
                     DebugLog.logInfo("TBTCPConnection", "HandShake SSL Key received");
                  }

                  state = State.finished;
                  // 24 is the 8 hello bytes plus the 16 key bytes consumed.
                  status = new HandshakeResult(HandshakeResult.HandshakeStatus.FINISHED, 24, 0);
               }
            } else {
               status = new HandshakeResult(HandshakeResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
            }
            break;
         case finished:
            break;
         default:
            status = new HandshakeResult(HandshakeResult.HandshakeStatus.NOT_HANDSHAKING, 0, 0);
            break;
      }
      return status;
   }

   @Override
   public HandshakeResult wrap(ByteBuffer dst) {
      switch (state) {
         case waitingFirstHandShake:
            byte[] data = toUtf8Bytes(params.toString());
            // The packet is a 2-byte length from ByteUtils.shortToBytes followed by the UTF-8
            // bytes. For example, a 40-byte string gives a 42-byte packet and a result carrying
            // 42. dst needs that much room, or ByteBuffer.put throws BufferOverflowException.
            byte[] packetBytes = new byte[2 + data.length];
            short lengthShort = ByteUtils.intToShort(data.length);
            byte[] lengthBytes = ByteUtils.shortToBytes(lengthShort);

            System.arraycopy(lengthBytes, 0, packetBytes, 0, 2);
            System.arraycopy(data, 0, packetBytes, 2, data.length);
            dst.put(packetBytes);

            // This move is what lets the next unwrap look for the hello; in the later states wrap
            // writes nothing.
            state = State.waitingSecondHandShake;
            status = new HandshakeResult(HandshakeResult.HandshakeStatus.NEED_UNWRAP, 0, data.length + 2);
            break;
         case waitingSecondHandShake:
            break;
      }
      return status;
   }

   /**
    * Builds the expected 8 bytes from four shorts in ByteUtils.shortToBytes form and compares them
    * with the reply byte for byte.
    */
   private boolean isExpectedHello(byte[] response) {
      ByteBuffer welcome = ByteBuffer.allocate(8);
      welcome.put(ByteUtils.shortToBytes((short) 2));
      welcome.put(ByteUtils.shortToBytes((short) 0));
      welcome.put(ByteUtils.shortToBytes((short) 4));
      welcome.put(ByteUtils.shortToBytes((short) 128));

      if (Arrays.equals(response, welcome.array())) {
         return true;
      } else {
         return false;
      }
   }

   @Override
   public HandshakeResult getStatus() {
      return status;
   }

   private byte[] toUtf8Bytes(String data) {
      // A null string yields an empty array, so wrap would send only a zero length prefix.
      if (data != null) {
         try {
            return data.getBytes("UTF8");
         } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
         }
      }
      return new byte[0];
   }

   // Throws a checked exception from a method that does not declare it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

}
