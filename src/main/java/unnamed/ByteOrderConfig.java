/*
 * Holds the shared byte order that ByteUtils reads on every buffer it allocates, little-endian by
 * default.
 */
package unnamed;

import java.nio.ByteOrder;

/**
 * Config class for byte order.
 */
public class ByteOrderConfig {
	/**
	 * Byte order used for allocated buffers
	 */
	static public ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;
	
	public static void setByteOrder(ByteOrder order) {
		byteOrder = order;
	}
}
