/*
 * Encodes and decodes a binary frame: a one-byte header length, then source id, target id,
 * sequence and flags as four-byte unsigned values, then an optional payload. toBuffer writes the
 * header through UnsignedBuffers and fromBytes reads it back through ByteUtils, both in the order
 * set in ByteOrderConfig, so encoder and decoder must share that order. Packets sort by source id
 * alone.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class Packet implements BinaryEncodable, Comparable {
    /**
     * Evaluates to 17 (1 + 4 + 4 + 4 + 4); the sizes are constants, so the forward references are
     * resolved at compile time.
     */
    public static final short HEADER_SIZE = Packet.LENGTH_SIZE + Packet.SOURCE_ID_SIZE + Packet.TARGET_ID_SIZE + Packet.SEQUENCE_SIZE + Packet.FLAGS_SIZE;
    private static final short LENGTH_OFFSET = 0;
    private static final short LENGTH_SIZE = 1;
    private static final short SOURCE_ID_OFFSET = LENGTH_SIZE;
    private static final short SOURCE_ID_SIZE = 4;
    private static final short TARGET_ID_OFFSET = SOURCE_ID_OFFSET + SOURCE_ID_SIZE;
    private static final short TARGET_ID_SIZE = 4;
    private static final short SEQUENCE_OFFSET = TARGET_ID_OFFSET + TARGET_ID_SIZE;
    private static final short SEQUENCE_SIZE = 4;
    private static final short FLAGS_OFFSET = SEQUENCE_OFFSET + SEQUENCE_SIZE;
    private static final short FLAGS_SIZE = 4;
    private long sourceId;
    private long targetId;
    private long sequence;
    private long flags;
    private byte[] payload;

    @Override
    public int compareTo(Object o) {
        // Non-Packet arguments throw ClassCastException; two packets with the same source id
        // compare equal whatever their other fields.
        return this.compareWith((Packet)o);
    }

    public static Packet fromBytes(byte[] bytes) {
        assert bytes != null;

        if(bytes.length < 1) {
            return null;
        }

        // 判断协议大小
        byte[] headerSizeBytes = new byte[1];

        System.arraycopy(bytes, LENGTH_OFFSET, headerSizeBytes, 0, LENGTH_SIZE);

        // Under little-endian the single byte becomes the low byte of the short, so 0x11 reads as
        // 17.
        short headerSize = ByteUtils.bytesToShort(headerSizeBytes);
        // Rejects a header shorter than 17 bytes or longer than the input.
        if(headerSize < HEADER_SIZE || bytes.length < headerSize) {
            return null;
        }

        // 读入协议头
        byte[] sourceIdBytes = new byte[SOURCE_ID_SIZE];
        byte[] targetIdBytes = new byte[TARGET_ID_SIZE];
        byte[] sequenceBytes = new byte[SEQUENCE_SIZE];
        byte[] flagsBytes = new byte[FLAGS_SIZE];

        // Fields are read at their fixed offsets whatever the header length says; any bytes
        // between 17 and headerSize are skipped.
        System.arraycopy(bytes, SOURCE_ID_OFFSET, sourceIdBytes, 0, SOURCE_ID_SIZE);
        System.arraycopy(bytes, TARGET_ID_OFFSET, targetIdBytes, 0, TARGET_ID_SIZE);
        System.arraycopy(bytes, SEQUENCE_OFFSET, sequenceBytes, 0, SEQUENCE_SIZE);
        System.arraycopy(bytes, FLAGS_OFFSET, flagsBytes, 0, FLAGS_SIZE);

        Packet packet = new Packet();

        // A four-byte array under little-endian reads as its unsigned value, e.g. FF FF FF FF
        // gives 4294967295.
        packet.sourceId = ByteUtils.bytesToLong(sourceIdBytes);
        packet.targetId = ByteUtils.bytesToLong(targetIdBytes);
        packet.sequence = ByteUtils.bytesToLong(sequenceBytes);
        packet.flags = ByteUtils.bytesToLong(flagsBytes);

        // 读入协议数据
        if(bytes.length > headerSize) {
            // The payload is everything after headerSize; with nothing left it stays null.
            int payloadLength = bytes.length - headerSize;
            packet.payload = new byte[payloadLength];
            System.arraycopy(bytes, (int)headerSize, packet.payload, 0, payloadLength);
        }

        return packet;
    }

    /**
     * Always writes 17 as the header length and returns the buffer with its position reset to 0 so
     * it can be read from the start; the cast to Buffer keeps the position call working on older
     * runtimes where ByteBuffer lacks its own position(int).
     */
    @Override
    public ByteBuffer toBuffer() {

        int payloadLength = payload != null  ? payload.length : 0;
        ByteBuffer buffer = ByteUtils.allocateBuffer(HEADER_SIZE + payloadLength);
        UnsignedBuffers.writeUnsignedByte(buffer, HEADER_SIZE);
        UnsignedBuffers.writeUnsignedInt(buffer, sourceId);
        UnsignedBuffers.writeUnsignedInt(buffer, targetId);
        UnsignedBuffers.writeUnsignedInt(buffer, sequence);
        UnsignedBuffers.writeUnsignedInt(buffer, flags);

        if(payload != null) {
            buffer.put(payload);
        }

        ((Buffer)buffer).position(0);

        return buffer;
    }

    @Override
    public byte[] toBytes() {
        // Returns the buffer's backing array, exactly 17 plus payload bytes long.
        return this.toBuffer().array();
    }

    // GETTERS AND SETTERS

    public long getSourceId() {
        return sourceId;
    }

    public void setSourceId(long sourceId) {
        this.sourceId = sourceId;
    }

    public long getTargetId() {
        return targetId;
    }

    public void setTargetId(long targetId) {
        this.targetId = targetId;
    }

    public long getSequence() {
        return sequence;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public long getFlags() {
        return flags;
    }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    // Orders packets by source id only
    public int compareWith(Packet packet) {
        if(this.sourceId < packet.sourceId) {
            return -1;
        }
        else if(this.sourceId > packet.sourceId) {
            return 1;
        }
        else {
            return 0;
        }
    }
}
