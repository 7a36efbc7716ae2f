/*
 * Converts between primitives, byte arrays, hex and dotted strings, and BigInteger. Most numeric
 * conversions write a value into a fresh zero-filled buffer in the order held by ByteOrderConfig
 * and read a different width back from index 0, so results depend on that order: under
 * little-endian, reading more bytes zero-extends and reading fewer keeps the low bytes. Changing
 * the order through ByteOrderConfig.setByteOrder affects every later call, including Packet's
 * encoding.
 */
package unnamed;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ByteUtils provides a collection of simple byte buffer management
 * and conversion functions.
 */
public class ByteUtils {
	public static int byteToInt(byte b) {
		// Under little-endian the byte lands in the lowest place, so 0xFF gives 255; under
		// big-endian it lands in the highest, giving 0xFF000000.
		ByteBuffer buffer = allocateBuffer(Integer.SIZE / Byte.SIZE);
		buffer.put(b);

		return buffer.getInt(0);
	}

	/**
	 * Converts bytes array to short big endian or little endian.
	 */
	public static short bytesToShort(byte[] bytes) {
		// Input longer than two bytes overflows the buffer and throws; shorter input leaves the
		// remaining bytes zero.
		ByteBuffer buffer = allocateBuffer(Short.SIZE / Byte.SIZE);
		for(int i = 0; i < bytes.length; ++i) {
			buffer.put(bytes[i]);
		}

		return buffer.getShort(0);
	}

	/**
	 * Converts bytes array to integer big endian or little endian
	 */
	public static int bytesToInt(byte[] bytes) {
		// Accepts up to four bytes; fewer are zero-padded on the high side under little-endian,
		// and more throw.
		ByteBuffer buffer = allocateBuffer(Integer.SIZE / Byte.SIZE);
		for(int i = 0; i < bytes.length; ++i) {
			buffer.put(bytes[i]);
		}

		return buffer.getInt(0);
	}

	/**
	 * Converts a short to an integer
	 */
	public static int shortToInt(short s) {
		// Under little-endian the short is zero-extended, so -1 becomes 65535 rather than -1.
		ByteBuffer buffer = allocateBuffer(Integer.SIZE / Byte.SIZE);
		buffer.putShort(s);

		return buffer.getInt(0);
	}

	/**
	 * Converts a short to a long
	 */
	public static long shortToLong(short s) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.putShort(s);

		return buffer.getLong(0);
	}

	/**
	 * Converts an integer to a byte
	 */
	public static byte intToByte(int n) {
		// Returns the byte at index 0: the least significant byte under little-endian order and
		// the most significant under big-endian.
		ByteBuffer buffer = allocateBuffer(Integer.SIZE / Byte.SIZE);
		buffer.putInt(n);

		return buffer.get(0);
	}

	/**
	 * Converts an integer to byte array 
	 */
	public static byte[] intToBytes(int n) {
		ByteBuffer buffer = allocateBuffer(Integer.SIZE / Byte.SIZE);
		buffer.putInt(n);

		return buffer.array();
	}
	
	/**
	 * Converts an short to byte array 
	 */
	public static byte[] shortToBytes(short n) {
		ByteBuffer buffer = allocateBuffer(Short.SIZE / Byte.SIZE);
		buffer.putShort(n);

		return buffer.array();
	}
	
	/**
	 * Converts a float to array
	 */
	public static byte[] floatToBytes(float f) {
		ByteBuffer buffer = allocateBuffer(Float.SIZE / Byte.SIZE);
		buffer.putFloat(f);

		return buffer.array();
	}
	
	public static float bytesToFloat(byte[] bytes) {
		ByteBuffer buffer = allocateBuffer(Float.SIZE / Byte.SIZE);
		for(int i = 0; i < bytes.length; ++i) {
			buffer.put(bytes[i]);
		}

		return buffer.getFloat(0);
	}

	/**
	 * Converts a integer to short
	 */
	public static short intToShort(int n) {
		ByteBuffer buffer = allocateBuffer(Integer.SIZE / Byte.SIZE);
		buffer.putInt(n);

		return buffer.getShort(0);
	}

	/**
	 * Converts integer to hex want each hex be 2 bytes. so if hex value is 0x0d.
	 * it will be 0d not d.
	 */
	public static String intToHex(int n) {
		// Negative input gives all eight hex digits, e.g. -1 gives FFFFFFFF; only single-digit
		// results are padded, so 13 becomes 0D.
		String hex = Integer.toHexString(n).toUpperCase();

		if(hex.length() == 1) {
			hex = "0" + hex;
		}

		return hex;
	}

	/**
	 * Converts a byte to hex
	 */
	public static String byteToHex(byte b) {
		// Under little-endian byteToInt yields 0 to 255, so every byte prints as exactly two
		// digits.
		return intToHex(byteToInt(b));
	}

	/**
	 * Converts an integer to a long
	 */
	public static long intToLong(int i) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.putInt(i);

		return buffer.getLong(0);
	}

	/**
	 * Converts a long to an integer 
	 */
	public static int longToInt(long l) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.putLong(l);
		
		return buffer.getInt(0);
	}

	/**
	 * Converts long to a byte array
	 */
	public static byte[] longToBytes(long l) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.putLong(l);

		return buffer.array();
	}
	
	/**
	 * Converts long to a byte 
	 */
	public static byte longToByte(long l) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.putLong(l);

		return buffer.get(0);
	}

	/**
	 * Converts long to a short 
	 */
	public static short longToShort(long l) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.putLong(l);

		return buffer.getShort(0);
	}

	/**
	 * Converts a byte to long
	 */
	public static long byteToLong(byte b) {
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.put(b);

		return buffer.getLong(0);
	}

	/**
	 * Converts a bytes array to long
	 */
	public static long bytesToLong(byte[] bytes) {
		assert(bytes != null && bytes.length <= (Long.SIZE / Byte.SIZE));
		
		ByteBuffer buffer = allocateBuffer(Long.SIZE / Byte.SIZE);
		buffer.put(bytes);
		
		return buffer.getLong(0);
	}

	/**
	 * Converts a byte array sign bit is low to BigInteger 
	 */
	public static BigInteger bytesToBigInteger(byte[] bytes) {
		// Signum 1 reads the bytes as an unsigned big-endian magnitude, independent of
		// ByteOrderConfig, e.g. [0xFF] gives 255.
		return new BigInteger(1, bytes);
	}

	/**
	 * Converts a BigInteger to byte array 
	 */
	public static byte[] bigIntegerToBytes(BigInteger bi) {
		byte[] bytes = bi.toByteArray();

		// magnitude is the value of absolute value of big integer.
		if(bytes[0] == 0) {
			// toByteArray adds a leading zero sign byte when the top bit is set, e.g. 255 gives
			// [0x00, 0xFF], which is dropped here to leave [0xFF]; zero itself becomes an empty
			// array.
			byte[] tmp = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, tmp, 0, tmp.length);
			bytes = tmp;
		}

		return bytes;
	}

	/**
	 * Converts a bytes array to UTF8 string
	 */
	public static String bytesToUtf8(byte[] bytes) {
		String s = "";

		try {
			s = new String(bytes, "UTF8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return s;
	}

	/**
	 * Converts a byte array to a string in hex format
	 */
	public static String bytesToHex(byte[] bytes) {
		return bytesToHexWithSeparator(bytes, "");
	}

	/**
	 * Converts a byte array to a string in hex format
	 */
	public static String bytesToHexWithSeparator(byte[] bytes, String separator) {
		String s = "";

		for(int i = 0; i < bytes.length; ++i) {
			// The separator goes before every byte, the first included, so [0x0A, 0x0B] with ':'
			// gives ':0A:0B'; hexSplitToBytes expects exactly that shape.
			s += separator + ByteUtils.byteToHex(bytes[i]);
		}

		return s;
	}

	/**
	 * Converts string to byte array in UTF8 format
	 */
	public static byte[] utf8ToBytes(String s) {
		byte[] bytes = new byte[0];

		if(s != null) {
			try {
				bytes = s.getBytes("UTF8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		return bytes;
	}

	/**
	 * Converts a hex string to a byte array
	 */
	public static byte[] hexSplitToBytes(String s, String separator) {
		// Splitting ':0A:0B' on ':' yields an empty first part, which the loop skips, so the
		// result has one byte fewer than the parts. The separator is a regular expression, so
		// characters such as '.' or '|' need escaping.
		String[] parts = s.split(separator);
		byte[] bytes = new byte[parts.length - 1];

		// Skip first part in this loop. because it is not hex value.
		for(int i = 1; i < parts.length; i++) {
			bytes[i - 1] = (byte)Integer.parseInt(parts[i], 16);
		}

		return bytes;
	}

	/**
	 * Converts a hex string to a byte array
	 */
	public static byte[] hexToBytes(String s) {
		// Reads two characters per byte, so the input needs even length; an odd length makes the
		// last charAt throw. Values above 7F wrap, e.g. FF gives -1.
		byte[] bytes = new byte[s.length() / 2];

		for(int i = 0, j = 0; i < s.length();) {
			String hex = "" + s.charAt(i++) + s.charAt(i++);
			bytes[j++] = (byte)Integer.parseInt(hex, 16);
		}

		return bytes;
	}

	/**
	 * Converts the first two hex digits of a string to an integer
	 */
	public static int hexToInt(String s) {
		// Only the first two characters count, so 'FF00' gives 255.
		String hex = "" + s.charAt(0) + s.charAt(1);

		return Integer.parseInt(hex, 16);
	}

	/**
	 * Converts the first two hex digits of a string to a byte.
	 */
	public static byte hexToByte(String s) {
		return intToByte(hexToInt(s));
	}

	/**
	 * Reverses byte array where each item belongs to 0-255 range of values.
	 */
	public static byte[] reverseBytes(byte[] bytes) {
		byte[] result = new byte[bytes.length];

		for(int i = 0; i < bytes.length; i++) {
			result[bytes.length - 1 - i] = bytes[i];
		}

		return result;
	}

	/**
	 * Converts ip format bytes array like 0a 0b 0c 0d to 10.11.12.13.
	 */
	public static String bytesToDottedString(byte[] bytes) {
		String s = "";

		// Needs at least one byte, since an empty array throws at the final index. Under
		// little-endian each byte prints unsigned, e.g. 0xC0 as 192.
		for(int i = 0; i < bytes.length - 1; ++i) {
			s += byteToInt(bytes[i]) + ".";
		}
		s += byteToInt(bytes[bytes.length - 1]);

		return s;
	}
	
	/**
	 * Converts ip format string like 10.11.12.13 to bytes array 0a 0b 0c 0d.
	 */
	public static byte[] dottedStringToBytes(String s) {
		byte[] bytes = new byte[4];
		
		int i = 0;
		
		// Expects exactly three dots before the last part; fewer make charAt run past the end and
		// throw. Each part is parsed as a short and cast, so 192 is stored as the byte 0xC0.
		for(int k = 0; k < 3; ++k) {
			String part = "";
			
			while(s.charAt(i) != '.') {
				part += s.charAt(i);
				i++;
			}
			
			i++;
			
			bytes[k] = (byte)Short.parseShort(part);
		}
		
		String part = "";
		
		while(i < s.length()) {
			part += s.charAt(i);
			i++;
		}
		
		bytes[3] = (byte)Short.parseShort(part);
		
		return bytes;
	}

	/**
	 * Allocates byte buffer of given size..
	 */
	public static ByteBuffer allocateBuffer(int size) {
		assert(size >= 0);

		// The order is read at each call, so buffers already made keep the order they were created
		// with.
		return ByteBuffer.allocate(size).order(ByteOrderConfig.byteOrder);
	}

	/**
	 * Allocates byte buffer of given size with given byte order.
	 */
	public static ByteBuffer allocateBufferWithOrder(int size, ByteOrder order) {
		assert(size >= 0);

		return ByteBuffer.allocate(size).order(order);
	}
}
