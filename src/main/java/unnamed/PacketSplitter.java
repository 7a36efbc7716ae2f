/*
 * Turns a SocketMessage into a list holding exactly one PacketChunk: total count 1, chunk number
 * 1, a fresh token, and the encoded message as the payload together with its length.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulates the message into packets ready for TCP communication
 */
public class PacketSplitter {

   /**
    * Shared by all callers; it is read and advanced only inside the synchronized nextId.
    */
   private static int sequence = 0;

   /**
    * Wraps a message into a single packet.
    * 
    * @param message Message to be split
    * @return A list of packets for the given message
    */
   public static List<PacketChunk> split(SocketMessage message) {
      assert message != null;
      return wrapSingle(message);
   }

   private static List<PacketChunk> wrapSingle(SocketMessage message) {
      // Prepare metadata information for messages
      List<PacketChunk> packets = new ArrayList<PacketChunk>();
      PacketChunk chunk;

      chunk = new PacketChunk();
      chunk.setTotalPacketCount(1);
      chunk.setToken(nextId());
      chunk.setChunkNum(1);

      byte[] payload = message.encode();
      chunk.setDataLength(payload.length);
      chunk.setPayload(payload);

      packets.add(chunk);

      return packets;
   }

   /**
    * Returns the counter before advancing it, so tokens run 0, 1, 2 and so on, and 65535 is
    * followed by 0.
    */
   private static synchronized int nextId() {
      int value;
      value = sequence;

      // The token is a uint16, so the counter wraps around at 65536
      sequence = ++sequence % 65536;

      return value;
   }

}
