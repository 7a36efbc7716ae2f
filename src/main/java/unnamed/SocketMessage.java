/*
 * Reads and writes a fixed 42-byte binary message. decode copies each field out of a byte array at
 * a constant offset and turns it into a typed field. encode writes the same fields back in the
 * same order, with three zero bytes after the flags. The offset constants place each field right
 * after the one before it, so decode and encode must agree on order and sizes. Messages sort by
 * sortKey alone through compareTo.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Date;

public class SocketMessage implements Comparable {

   /**
    * Sum of every field size plus the three reserved bytes: 4+4+1+2+2+1+3+8+4+4+8+1 = 42. encode
    * allocates exactly this many bytes, and decode asserts that it gets at least this many.
    */
   public static final short HEADER_LENGTH = 42;

   protected int id;

   protected int sessionId;

   protected byte kind;

   /**
    * decode fills this from a 16-bit field read through UnsignedBuffers.readUnsignedShort. encode
    * narrows it back with a cast that drops any fractional part, so 3.7 is written as 3.
    */
   protected float fractionX;

   protected float fractionY;

   protected short flags;

   protected BigInteger serialNumber;

   protected int pageCount;

   protected int sortKey;

   protected Date createdAt;

   protected short status;

   protected static final short X_OFFSET = 0;
   protected static final short X_SIZE = 4;

   /**
    * Each offset is the previous offset plus its size, so changing one size shifts every later
    * field. For example, FLAGS_OFFSET works out to 13 and SERIAL_OFFSET to 17.
    */
   protected static final short Y_OFFSET = (short) (X_OFFSET + X_SIZE);
   protected static final short Y_SIZE = 4;

   protected static final short Z_OFFSET = (short) (Y_OFFSET + Y_SIZE);
   protected static final short Z_SIZE = 1;

   protected static final short FRACTION_X_OFFSET = (short) (Z_OFFSET + Z_SIZE);
   protected static final short FRACTION_X_SIZE = 2;

   protected static final short FRACTION_Y_OFFSET = (short) (FRACTION_X_OFFSET + FRACTION_X_SIZE);
   protected static final short FRACTION_Y_SIZE = 2;

   protected static final short FLAGS_OFFSET = (short) (FRACTION_Y_OFFSET + FRACTION_Y_SIZE);
   protected static final short FLAGS_SIZE = 1;

   // Three reserved bytes follow the flags
   protected static final short SERIAL_OFFSET = (short) (FLAGS_OFFSET + FLAGS_SIZE + 3);
   protected static final short SERIAL_SIZE = 8;

   protected static final short PAGE_COUNT_OFFSET = (short) (SERIAL_OFFSET + SERIAL_SIZE);
   protected static final short PAGE_COUNT_SIZE = 4;

   protected static final short SORT_KEY_OFFSET = (short) (PAGE_COUNT_OFFSET + PAGE_COUNT_SIZE);
   protected static final short SORT_KEY_SIZE = 4;

   protected static final short CREATED_OFFSET = (short) (SORT_KEY_OFFSET + SORT_KEY_SIZE);
   protected static final short CREATED_SIZE = 8;

   /**
    * Works out to 41, the last byte of the 42-byte message.
    */
   protected static final short STATUS_OFFSET = (short) (CREATED_OFFSET + CREATED_SIZE);
   protected static final short STATUS_SIZE = 1;

   /**
    * Casts to SocketMessage, so any other argument type throws ClassCastException. Equal sort keys
    * compare as 0 even when ids differ.
    */
   @Override
   public int compareTo(Object another) {
      return compareSortKey((SocketMessage) another);
   }

   public static SocketMessage parse(byte[] data) {
      SocketMessage message = new SocketMessage();
      message.decode(data);
      return message;
   }

   public void decode(byte[] data) {
      // The assert runs only when assertions are enabled. Otherwise a shorter array fails in
      // System.arraycopy with an IndexOutOfBoundsException.
      assert data != null && data.length >= HEADER_LENGTH;
      byte[] dataMessageId = new byte[X_SIZE];
      byte[] dataSessionId = new byte[Y_SIZE];
      byte[] dataKind = new byte[1];
      byte[] dataFractionX = new byte[2];
      byte[] dataFractionY = new byte[2];
      byte[] dataFlags = new byte[1];
      byte[] dataSerialNumber = new byte[SERIAL_SIZE];
      byte[] dataPageCount = new byte[PAGE_COUNT_SIZE];
      byte[] dataSortKey = new byte[SORT_KEY_SIZE];
      byte[] dataCreatedAt = new byte[CREATED_SIZE];
      byte[] dataStatus = new byte[STATUS_SIZE];

      System.arraycopy(data, X_OFFSET, dataMessageId, 0, X_SIZE);
      System.arraycopy(data, Y_OFFSET, dataSessionId, 0, Y_SIZE);
      System.arraycopy(data, Z_OFFSET, dataKind, 0, Z_SIZE);
      System.arraycopy(data, FRACTION_X_OFFSET, dataFractionX, 0, FRACTION_X_SIZE);
      System.arraycopy(data, FRACTION_Y_OFFSET, dataFractionY, 0, FRACTION_Y_SIZE);
      System.arraycopy(data, FLAGS_OFFSET, dataFlags, 0, FLAGS_SIZE);
      System.arraycopy(data, SERIAL_OFFSET, dataSerialNumber, 0, SERIAL_SIZE);
      System.arraycopy(data, PAGE_COUNT_OFFSET, dataPageCount, 0, PAGE_COUNT_SIZE);
      System.arraycopy(data, SORT_KEY_OFFSET, dataSortKey, 0, SORT_KEY_SIZE);
      System.arraycopy(data, CREATED_OFFSET, dataCreatedAt, 0, CREATED_SIZE);
      System.arraycopy(data, STATUS_OFFSET, dataStatus, 0, STATUS_SIZE);

      id = ByteUtils.bytesToInt(dataMessageId);
      sessionId = ByteUtils.bytesToInt(dataSessionId);
      kind = dataKind[0];

      // flip sets the limit to the two bytes just put and rewinds, so the read sees exactly this
      // field.
      ByteBuffer buffer = ByteUtils.allocateBuffer(2);
      buffer.put(dataFractionX);
      buffer.flip();
      fractionX = UnsignedBuffers.readUnsignedShort(buffer);

      buffer = ByteUtils.allocateBuffer(2);
      buffer.put(dataFractionY);
      buffer.flip();
      fractionY = UnsignedBuffers.readUnsignedShort(buffer);

      // Only one byte goes into a two-byte buffer, and flip limits reading to that single byte.
      buffer = ByteUtils.allocateBuffer(2);
      buffer.put(dataFlags[0]);
      buffer.flip();
      flags = UnsignedBuffers.readUnsignedByte(buffer);

      // The eight bytes become a signed long, so a value with its top bit set gives a negative
      // BigInteger. encode keeps only the low 64 bits through longValue.
      long number = ByteUtils.bytesToLong(dataSerialNumber);
      serialNumber = BigInteger.valueOf(number);

      pageCount = ByteUtils.bytesToInt(dataPageCount);
      sortKey = ByteUtils.bytesToInt(dataSortKey);
      // Read as milliseconds since the epoch, the same form that Date.getTime gives back in
      // encode.
      createdAt = new Date(ByteUtils.bytesToLong(dataCreatedAt));

      buffer = ByteUtils.allocateBuffer(2);
      buffer.put(dataStatus[0]);
      buffer.flip();
      status = UnsignedBuffers.readUnsignedByte(buffer);
   }

   public byte[] encode() {
      // Fields are written in the same order and sizes as the offset constants, so the result has
      // the layout that decode reads.
      ByteBuffer buffer = ByteUtils.allocateBuffer(HEADER_LENGTH);

      buffer.putInt(id);
      buffer.putInt(sessionId);
      buffer.put(kind);

      // Casting float to short drops the fraction and keeps the low 16 bits of the int value. So
      // 65535f is written with the bit pattern of (short) -1.
      buffer.putShort((short) fractionX);
      buffer.putShort((short) fractionY);
      UnsignedBuffers.writeUnsignedByte(buffer, flags);

      // These three zero bytes fill the gap that SERIAL_OFFSET skips. Dropping one would shift
      // every later field by a byte.
      UnsignedBuffers.writeUnsignedByte(buffer, (short) 0); // reserved
      UnsignedBuffers.writeUnsignedByte(buffer, (short) 0); // reserved
      UnsignedBuffers.writeUnsignedByte(buffer, (short) 0); // reserved

      // serialNumber and createdAt must be set, by decode or by the setters, before encode runs.
      // Otherwise these calls throw NullPointerException on a new message.
      buffer.putLong(serialNumber.longValue());
      buffer.putInt(pageCount);
      buffer.putInt(sortKey);
      buffer.putLong(createdAt.getTime());

      UnsignedBuffers.writeUnsignedByte(buffer, status);
      // array() returns the whole backing array no matter what position and limit are, so flip
      // does not change what is returned.
      buffer.flip();
      return buffer.array();
   }

   public int getId() {
      return id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public int getSessionId() {
      return sessionId;
   }

   public void setSessionId(int sessionId) {
      this.sessionId = sessionId;
   }

   public byte getKind() {
      return kind;
   }

   public void setKind(byte kind) {
      this.kind = kind;
   }

   public float getFractionX() {
      return fractionX;
   }

   public void setFractionX(float fractionX) {
      this.fractionX = fractionX;
   }

   public float getFractionY() {
      return fractionY;
   }

   public void setFractionY(float fractionY) {
      this.fractionY = fractionY;
   }

   public short getFlags() {
      return flags;
   }

   public void setFlags(short flags) {
      this.flags = flags;
   }

   public BigInteger getSerialNumber() {
      return serialNumber;
   }

   public void setSerialNumber(BigInteger serialNumber) {
      this.serialNumber = serialNumber;
   }

   public int getPageCount() {
      return pageCount;
   }

   public void setPageCount(int pageCount) {
      this.pageCount = pageCount;
   }

   public int getSortKey() {
      return sortKey;
   }

   public void setSortKey(int sortKey) {
      this.sortKey = sortKey;
   }

   public Date getCreatedAt() {
      return createdAt;
   }

   public void setCreatedAt(Date createdAt) {
      this.createdAt = createdAt;
   }

   public short getStatus() {
      return status;
   }

   public void setStatus(short status) {
      this.status = status;
   }

   /**
    * Comparing with > and < instead of subtracting keeps the sign right at the int extremes. For
    * example, Integer.MIN_VALUE against 1 gives -1, where subtraction would overflow to a positive
    * value.
    */
   public int compareSortKey(SocketMessage another) {
      if (this.sortKey > another.sortKey)
         return 1;
      if (this.sortKey < another.sortKey)
         return -1;
      return 0;
   }

   /**
    * Always 42, because every field has a fixed size.
    */
   public int getLength() {
      return HEADER_LENGTH;
   }
}
