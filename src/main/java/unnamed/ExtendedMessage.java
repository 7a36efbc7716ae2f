/*
 * Extends SocketMessage with a trailing byte array, extra, which holds whatever input follows the
 * parent's decoded length; getLength and encode add it back after the parent's bytes. For status
 * values 50 to 56 with sortKey 1, extra is read as a 4-byte length N, then N body bytes, then
 * content, which getBody and getContent cut out.
 */
package unnamed;

/**
 * Message carrying extra bytes after the fixed-size header.
 */
public class ExtendedMessage extends SocketMessage {

   public static final int PREFIX_LENGTH = 4;

   protected byte[] extra;

   public static ExtendedMessage parse2(byte[] data) {
      ExtendedMessage message = new ExtendedMessage();
      message.decode(data);
      return message;
   }

   @Override
   public void decode(byte[] data) {
      super.decode(data);
      // If data is no longer than the parent's length, extra keeps its previous value, which is
      // null on a fresh instance.
      int length = data.length - super.getLength();
      if (length > 0) {
         extra = new byte[length];
         System.arraycopy(data, super.getLength(), extra, 0, length);
      }
   }

   @Override
   public int getLength() {
      int length = super.getLength();
      length = length + (extra != null ? extra.length : 0);
      return length;
   }

   public int getExtraLength() {
      return extra != null ? extra.length : 0;
   }

   @Override
   public byte[] encode() {
      byte[] parent = super.encode();
      if (extra != null && extra.length > 0) {
         byte[] total = new byte[parent.length + extra.length];
         System.arraycopy(parent, 0, total, 0, parent.length);
         System.arraycopy(extra, 0, total, parent.length, extra.length);
         return total;
      }
      return parent;
   }

   public byte[] getExtra() {
      return extra;
   }

   public void setExtra(byte[] value) {
      extra = value;
   }

   public byte[] getContent() {
      switch (getStatus()) {
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
            // Example: with 10 bytes of extra and a prefix of 3, the body is bytes 4 to 6 and the
            // content is bytes 7 to 9. A prefix of -1 from readPrefixLength, or one larger than
            // the remaining 6 bytes, gives null.
            if (sortKey == 1) {
               int prefixLength = readPrefixLength();
               if (prefixLength < 0 || prefixLength > extra.length - PREFIX_LENGTH)
                  return null;
               int contentOffset = prefixLength + PREFIX_LENGTH;
               int contentLength = extra.length - contentOffset;
               // Content is null, not empty, when the prefix and the body fill all of extra.
               if (contentLength > 0) {
                  byte[] content = new byte[contentLength];
                  System.arraycopy(extra, contentOffset, content, 0, content.length);
                  return content;
               } else
                  return null;
            } else {
               return extra;
            }
         default:
            return extra;
      }
   }

   private int readPrefixLength() {
      if (sortKey == 1 && extra != null && extra.length >= PREFIX_LENGTH) {
         byte[] dataLength = new byte[PREFIX_LENGTH];
         System.arraycopy(extra, 0, dataLength, 0, dataLength.length);
         return ByteUtils.bytesToInt(dataLength);
      }
      return -1;
   }

   public byte[] getBody() {
      int length = readPrefixLength();
      // A prefix of 0 also gives null, and getBody does not check the status.
      if (length > 0 && length <= extra.length - PREFIX_LENGTH) {
         byte[] content = new byte[length];
         System.arraycopy(extra, PREFIX_LENGTH, content, 0, content.length);
         return content;
      } else {
         return null;
      }
   }

}
