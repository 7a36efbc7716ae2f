// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One message of the socket protocol, as the app's SocketMessage/ExtendedMessage read and write it: a
 * 42-byte little-endian header, optionally followed by extra bytes. Also builds the 8-byte chunk
 * header (PacketChunk) that wraps each message on the wire.
 */
public final class Frame {
    static final int HEADER_LENGTH = 42;
    static final int CHUNK_HEADER = 8;
    /** Payload bytes per chunk; the chunk header's length field is an unsigned 16-bit value. */
    static final int MAX_CHUNK_DATA = 60000;

    public int id;
    public int sessionId;
    public int kind;
    public int fractionX;
    public int fractionY;
    public int flags;
    public long serial;
    public int pageCount;
    public int sortKey;
    public long createdAt;
    public int status;
    public byte[] extra;

    public Frame copy() {
        Frame f = new Frame();
        f.id = id;
        f.sessionId = sessionId;
        f.kind = kind;
        f.fractionX = fractionX;
        f.fractionY = fractionY;
        f.flags = flags;
        f.serial = serial;
        f.pageCount = pageCount;
        f.sortKey = sortKey;
        f.createdAt = createdAt;
        f.status = status;
        f.extra = extra == null ? null : extra.clone();
        return f;
    }

    /** Same header with another status and no extra bytes. */
    Frame reply(int newStatus) {
        Frame f = copy();
        f.status = newStatus;
        f.extra = null;
        return f;
    }

    public boolean isGroup() {
        return kind == 1;
    }

    public byte[] encode() {
        int extraLen = extra == null ? 0 : extra.length;
        ByteBuffer b = ByteBuffer.allocate(HEADER_LENGTH + extraLen).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(id);
        b.putInt(sessionId);
        b.put((byte) kind);
        b.putShort((short) fractionX);
        b.putShort((short) fractionY);
        b.put((byte) flags);
        b.put((byte) 0).put((byte) 0).put((byte) 0);
        b.putLong(serial);
        b.putInt(pageCount);
        b.putInt(sortKey);
        b.putLong(createdAt);
        b.put((byte) status);
        if (extraLen > 0) {
            b.put(extra);
        }
        return b.array();
    }

    public static Frame decode(byte[] payload) {
        if (payload == null || payload.length < HEADER_LENGTH) {
            return null;
        }
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        Frame f = new Frame();
        f.id = b.getInt();
        f.sessionId = b.getInt();
        f.kind = b.get() & 0xff;
        f.fractionX = b.getShort() & 0xffff;
        f.fractionY = b.getShort() & 0xffff;
        f.flags = b.get() & 0xff;
        b.position(b.position() + 3);
        f.serial = b.getLong();
        f.pageCount = b.getInt();
        f.sortKey = b.getInt();
        f.createdAt = b.getLong();
        f.status = b.get() & 0xff;
        if (payload.length > HEADER_LENGTH) {
            f.extra = new byte[payload.length - HEADER_LENGTH];
            b.get(f.extra);
        }
        return f;
    }

    /**
     * The JSON text the app would read from this frame: for chat statuses 50-56 with sort key 1
     * the extra starts with a little-endian u32 length, otherwise the extra is the text itself.
     */
    public String text() {
        if (extra == null || extra.length == 0) {
            return null;
        }
        if (status >= 50 && status <= 56) {
            if (sortKey != 1) {
                return null;
            }
            if (extra.length < 4) {
                return null;
            }
            int len = ByteBuffer.wrap(extra, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            if (len < 0 || len > extra.length - 4) {
                return null;
            }
            return new String(extra, 4, len, StandardCharsets.UTF_8);
        }
        return new String(extra, StandardCharsets.UTF_8);
    }

    /** Extra bytes for a chat body: u32 length, then the UTF-8 text. */
    static byte[] lengthPrefixed(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer b = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(body.length);
        b.put(body);
        return b.array();
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Wraps an encoded message in chunks numbered from 1, sharing one token; the app's
     * MessageDecoder joins them in ascending chunk number. One chunk is total 1, chunk 1.
     */
    static byte[] toWire(byte[] payload, int token) {
        List<byte[]> pieces = new ArrayList<>();
        for (int off = 0; off < payload.length; off += MAX_CHUNK_DATA) {
            int len = Math.min(MAX_CHUNK_DATA, payload.length - off);
            byte[] p = new byte[len];
            System.arraycopy(payload, off, p, 0, len);
            pieces.add(p);
        }
        int total = pieces.size();
        ByteArrayOutputStream out = new ByteArrayOutputStream(payload.length + total * CHUNK_HEADER);
        for (int i = 0; i < total; i++) {
            byte[] p = pieces.get(i);
            out.writeBytes(chunkHeader(total, token, i + 1, p.length));
            out.writeBytes(p);
        }
        return out.toByteArray();
    }

    static byte[] chunkHeader(int total, int token, int chunkNum, int dataLength) {
        ByteBuffer b = ByteBuffer.allocate(CHUNK_HEADER).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) total);
        b.putShort((short) token);
        b.putShort((short) chunkNum);
        b.putShort((short) dataLength);
        return b.array();
    }

    @Override
    public String toString() {
        return "Frame{status=" + status + ", id=" + id + ", sessionId=" + sessionId + ", kind=" + kind
                + ", serial=" + serial + ", pageCount=" + pageCount + ", sortKey=" + sortKey
                + ", extra=" + (extra == null ? 0 : extra.length) + "}";
    }
}
