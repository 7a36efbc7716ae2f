/*
 * Models one chunk on the wire: an 8-byte header of four 2-byte fields (total count, token, chunk
 * number, payload length) followed by the payload. parse reads only the header, so the caller
 * reads dataLength more bytes and attaches them with setPayload, as ConnectionHandshaker does.
 * toBuffer writes the header and payload back out. Ordering by chunk number lets MessageDecoder
 * sort chunks before joining them.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Small piece of a full message
 */
public class PacketChunk implements BinaryEncodable, Comparable {

   /**
    * Equals the four 2-byte field sizes added together.
    */
   public static final short HEADER_SIZE = 8;

   protected int totalPacketCount;
   protected int token;
   protected int chunkNum;
   protected int dataLength;
   /**
    * Header plus payload length, set only by parse; for example, a data length of 1 gives 9.
    */
   protected int size;
   protected byte[] payload;

   private static final short TOTAL_COUNT_SIZE = 2;
   private static final short TOKEN_SIZE = 2;
   private static final short CHUNK_NUM_SIZE = 2;
   private static final short DATA_LENGTH_SIZE = 2;

   /**
    * The offsets chain from the sizes, giving 0, 2, 4 and 6.
    */
   private static final short TOTAL_COUNT_OFFSET = 0;
   private static final short TOKEN_OFFSET = (short) (TOTAL_COUNT_OFFSET + TOTAL_COUNT_SIZE);
   private static final short CHUNK_NUM_OFFSET = (short) (TOKEN_OFFSET + TOKEN_SIZE);
   private static final short DATA_LENGTH_OFFSET = (short) (CHUNK_NUM_OFFSET + CHUNK_NUM_SIZE);

   @Override
   public byte[] toBytes() {
      // Returns the array behind the buffer from toBuffer, with the header first and then the
      // payload.
      return toBuffer().array();
   }

   @Override
   public int compareTo(Object another) {
      // Passing anything other than a PacketChunk throws ClassCastException at the cast.
      return compareChunkNum((PacketChunk) another);
   }

   public static PacketChunk parse(byte[] data) {
      // The assert runs only when assertions are enabled; otherwise input shorter than 8 bytes
      // fails in System.arraycopy with an IndexOutOfBoundsException.
      assert data != null && data.length >= HEADER_SIZE;

      byte[] totalCount = new byte[TOTAL_COUNT_SIZE];
      byte[] token = new byte[TOKEN_SIZE];
      byte[] chunkNum = new byte[CHUNK_NUM_SIZE];
      byte[] dataLength = new byte[DATA_LENGTH_SIZE];

      System.arraycopy(data, TOTAL_COUNT_OFFSET, totalCount, 0, TOTAL_COUNT_SIZE);
      System.arraycopy(data, TOKEN_OFFSET, token, 0, TOKEN_SIZE);
      System.arraycopy(data, CHUNK_NUM_OFFSET, chunkNum, 0, CHUNK_NUM_SIZE);
      System.arraycopy(data, DATA_LENGTH_OFFSET, dataLength, 0, DATA_LENGTH_SIZE);

      // Each 2-byte field is turned into an int by ByteUtils.bytesToInt.
      int totalCountValue = ByteUtils.bytesToInt(totalCount);
      int tokenValue = ByteUtils.bytesToInt(token);
      int chunkNumValue = ByteUtils.bytesToInt(chunkNum);
      int dataLengthValue = ByteUtils.bytesToInt(dataLength);

      PacketChunk packet = new PacketChunk();
      packet.setTotalPacketCount(totalCountValue);
      packet.setToken(tokenValue);
      packet.setChunkNum(chunkNumValue);

      packet.setDataLength(dataLengthValue);
      packet.setSize(HEADER_SIZE + dataLengthValue);

      // Payload is not parsed at this point
      return packet;
   }

   public int getTotalPacketCount() {
      return totalPacketCount;
   }

   public void setTotalPacketCount(int value) {
      totalPacketCount = value;
   }

   public int getToken() {
      return token;
   }

   public void setToken(int value) {
      token = value;
   }

   public int getChunkNum() {
      return chunkNum;
   }

   public void setChunkNum(int value) {
      chunkNum = value;
   }

   public int getDataLength() {
      return dataLength;
   }

   public void setDataLength(int value) {
      dataLength = value;
   }

   public int getSize() {
      return size;
   }

   public void setSize(int value) {
      size = value;
   }

   public byte[] getPayload() {
      return payload;
   }

   public void setPayload(byte[] value) {
      payload = value;
   }

   @Override
   public ByteBuffer toBuffer() {
      assert payload != null;
      // The header's length field is written from dataLength, not from payload.length, so the two
      // must agree; PacketSplitter sets both from the same array.
      ByteBuffer buffer = ByteUtils.allocateBuffer(HEADER_SIZE + payload.length);
      UnsignedBuffers.writeUnsignedShort(buffer, totalPacketCount);
      UnsignedBuffers.writeUnsignedShort(buffer, token);
      UnsignedBuffers.writeUnsignedShort(buffer, chunkNum);
      UnsignedBuffers.writeUnsignedShort(buffer, dataLength);
      buffer.put(payload);
      // Position goes back to 0 so a reader of the returned buffer starts at the header.
      buffer.position(0);
      return buffer;
   }

   /**
    * Orders by chunk number only; chunks with equal numbers compare as 0 whatever their token.
    */
   public int compareChunkNum(PacketChunk another) {
      if (this.chunkNum > another.chunkNum)
         return 1;
      if (this.chunkNum < another.chunkNum)
         return -1;
      return 0;
   }

   @Override
   public String toString() {
      return "------- TBPacket --------\n" + "totalPacketCount: " + totalPacketCount + "\n" + "token: " + token + "\n" + "chunkNum: " + chunkNum
            + "\n" + "dataLength: " + dataLength + "\n" + "size: " + size + "\n" + "-------------------------------";
   }
}
