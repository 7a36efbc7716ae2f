/*
 * Rebuilds messages from PacketChunks that share a token and passes each finished SocketMessage to
 * the listener, synchronously inside enqueue. A chunk that is the only one of its message is
 * decoded at once. Other chunks wait in pendingChunks until as many distinct chunk numbers as the
 * total count have arrived. The finished chunks are then sorted by chunk number, their payloads
 * joined, and the result parsed as an ExtendedMessage when it is longer than
 * SocketMessage.HEADER_LENGTH, otherwise as a plain SocketMessage.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageDecoder {

   private MessageListener listener;

   /**
    * Maps token to a map of chunk number to chunk; a token's entry is removed as soon as its
    * message completes. HashMap is not thread-safe, so enqueue must be called from one thread or
    * guarded by the caller.
    */
   private Map<Integer, Map<Integer, PacketChunk>> pendingChunks = new HashMap<Integer, Map<Integer, PacketChunk>>();

   public interface MessageListener {
      void onMessage(SocketMessage message);
   };

   public MessageDecoder(MessageListener listener) {
      this.listener = listener;
   }

   public void enqueue(PacketChunk newPacket) {
      if (newPacket == null) {
         DebugLog.logError("TBMessageDecoder", "Packet enqueue error: Enqueue an empty packet.");
         return;
      }

      Map<Integer, PacketChunk> packets = pendingChunks.get(newPacket.getToken());
      if (packets == null) {
         // This fast path applies only when no chunks are already pending for the token.
         if (newPacket.getTotalPacketCount() == 1 && newPacket.getChunkNum() == 1) {
            List<PacketChunk> chunks = new ArrayList<PacketChunk>();
            chunks.add(newPacket);

            SocketMessage message = assemble(chunks);
            listener.onMessage(message);
         } else {
            packets = new HashMap<Integer, PacketChunk>();
            packets.put(newPacket.getChunkNum(), newPacket);
            pendingChunks.put(newPacket.getToken(), packets);
         }

      } else {
         // A repeated chunk number replaces the earlier chunk and does not grow the map, so it
         // cannot complete a message early.
         if (packets.containsKey(newPacket.getChunkNum())) {
            DebugLog.logWarning("TBMessageDecoder", "Packet with same chunk num already received: " + newPacket.getToken() + " /chunkNum : " + newPacket.getChunkNum());
         }
         packets.put(newPacket.getChunkNum(), newPacket);

         //
         // Message is fully received
         //
         if (packets.size() == newPacket.getTotalPacketCount()) {
            // Example: total count 3 with chunks arriving as 2, 1, 3. The map reaches size 3 on
            // the third chunk, the entry is removed here, and assemble sorts the chunks into 1, 2,
            // 3.
            packets = pendingChunks.remove(newPacket.getToken());

            List<PacketChunk> chunks = new ArrayList<PacketChunk>(packets.values());
            SocketMessage message = assemble(chunks);
            listener.onMessage(message);
         }
      }
   }

   public void reset() {
   }

   /**
    * Sorts the given list in place by chunk number through PacketChunk.compareTo; every chunk must
    * already carry its payload.
    */
   public SocketMessage assemble(List<PacketChunk> chunks) {
      assert chunks != null && chunks.size() > 0;
      Collections.sort(chunks);

      SocketMessage message = buildMessage(chunks);
      return message;
   }

   private SocketMessage buildMessage(List<PacketChunk> chunks) {

      SocketMessage message;

      if (chunks.size() == 1) {
         byte[] payload = chunks.get(0).getPayload();

         if (payload.length > SocketMessage.HEADER_LENGTH)
            message = ExtendedMessage.parse2(payload);
         else
            message = SocketMessage.parse(payload);

         return message;
      }

      byte[] payload = concatPayloads(chunks);
      if (payload.length > SocketMessage.HEADER_LENGTH)
         message = ExtendedMessage.parse2(payload);
      else
         message = SocketMessage.parse(payload);

      return message;
   }

   /**
    * Copies getDataLength bytes from each payload in list order, so each payload must hold at
    * least its declared length; for example, lengths 100 and 20 give a 120-byte array.
    */
   private byte[] concatPayloads(List<PacketChunk> chunks) {
      byte[] finalPayload;
      int chunkSize, payloadSize, i, offset;
      PacketChunk p;

      chunkSize = chunks.size();
      payloadSize = 0;

      for (i = 0; i < chunkSize; i++)
         payloadSize = payloadSize + chunks.get(i).getDataLength();

      finalPayload = new byte[payloadSize];

      offset = 0;
      for (i = 0; i < chunkSize; i++) {
         p = chunks.get(i);
         System.arraycopy(p.getPayload(), 0, finalPayload, offset, p.getDataLength());
         offset += p.getDataLength();
      }

      return finalPayload;
   }

}
