/*
 * Contract for types that turn themselves into a byte array or a ByteBuffer.
 */
package unnamed;

import java.nio.ByteBuffer;

/**
 * Encapsulates a structure encoding via bytes
 */
public interface BinaryEncodable {

   byte[] toBytes();
   ByteBuffer toBuffer();
   
}
