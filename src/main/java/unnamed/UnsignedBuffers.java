/*
 * Reads and writes unsigned byte, short and int values by widening to the next larger Java type
 * and masking, so a stored 0xFF reads back as 255. Plain methods advance the position; the At
 * variants use an absolute index and leave it alone. Writers keep only the low bits, e.g.
 * writeUnsignedByte with 300 stores 44. Byte order is whatever the buffer carries.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public class UnsignedBuffers {
	public static short readUnsignedByte(ByteBuffer buffer) {
		return (short)(buffer.get() & 0xff);
	}

	public static void writeUnsignedByte(ByteBuffer buffer, short val) {
		buffer.put((byte)(val & 0xff));
	}

	public static short readUnsignedByteAt(ByteBuffer buffer, int index) {
		return (short)(buffer.get(index) & 0xff);
	}

	public static void writeUnsignedByteAt(ByteBuffer buffer, int index, short val) {
		buffer.put(index, (byte)(val & 0xff));
	}

	public static int readUnsignedShort(ByteBuffer buffer) {
		return buffer.getShort() & 0xffff;
	}
	
	public static void writeUnsignedShort(ByteBuffer buffer, int val) {
		buffer.putShort((short)(val & 0xffff));
	}

	public static int readUnsignedShortAt(ByteBuffer buffer, int index) {
		return buffer.getShort(index) & 0xffff;	
	}

	public static void writeUnsignedShortAt(ByteBuffer buffer, int index, int val) {
		buffer.putShort(index, (short)(val & 0xffff));	
	}

	public static long readUnsignedInt(ByteBuffer buffer) {
		return buffer.getInt() & 0xffffffffL;	
	}
	
	public static void writeUnsignedInt(ByteBuffer buffer, long val) {
		buffer.putInt((int)(val & 0xffffffffL));	
	}

	public static long readUnsignedIntAt(ByteBuffer buffer, int index) {
		return buffer.getInt(index) & 0xffffffffL;	
	}

	public static void writeUnsignedIntAt(ByteBuffer buffer, int index, long val) {
		buffer.putInt(index, (int)(val & 0xffffffffL));	
	}

	public static void writeBigIntegerAsLong(ByteBuffer buffer, BigInteger val) {
		buffer.putLong(val.longValue());
	}

	/**
	 * The long is read signed, so a value written with its top bit set comes back negative.
	 */
	public static BigInteger readBigIntegerFromLong(ByteBuffer buffer) {
		return BigInteger.valueOf(buffer.getLong());
	}
	
	public static void writeBigInteger(ByteBuffer buffer, BigInteger val) {
		// Writes the magnitude without its sign byte and with no length prefix, so a reader must
		// know the length; zero writes nothing.
		byte[] bytes = val.toByteArray();

		// magnitude is the value of absolute value of big integer.
		if(bytes[0] == 0) {
			byte[] tmp = new byte[bytes.length - 1];
			System.arraycopy(bytes, 1, tmp, 0, tmp.length);
			bytes = tmp;
		}

		buffer.put(bytes);
	}
}
