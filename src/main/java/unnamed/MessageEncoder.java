/*
 * Builds socket frames for outgoing chat messages: each encoder picks a status code, copies the
 * shared header fields with writeMessageFields, and most also attach the content as a
 * length-prefixed UTF-8 JSON body in the extra payload. copyMessage clones a frame's header, and
 * allocateBuffer applies the byte order configured in ByteOrderConfig.
 */
package unnamed;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MessageEncoder {

    /**
     * Text, file, audio and video encoders differ only in status: 50 for text, 51 for the other
     * three, each with sort key 1.
     */
    public static SocketMessage encodeTextMessage(OutgoingMessage message) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 50);
        writeMessageFields(message, msg, 1);
        writeMessageBody(message, msg);
        return msg;
    }

    public static SocketMessage encodeFileMessage(OutgoingMessage message) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 51);
        writeMessageFields(message, msg, 1);
        writeMessageBody(message, msg);
        return msg;
    }

    /**
     * The caller's type becomes the sort key in place of the fixed 1.
     */
    public static SocketMessage encodeMessageWithType(OutgoingMessage message, int type) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 53);
        writeMessageFields(message, msg, type);
        writeMessageBody(message, msg);
        return msg;
    }

    /**
     * The caller's bytes are stored as extra unchanged, with no length prefix and no JSON body.
     */
    public static ExtendedMessage encodeMessageWithData(OutgoingMessage message, byte[] data, int kind) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 53);
        msg.setExtra(data);
        writeMessageFields(message, msg, kind);
        return msg;
    }

    /**
     * Header-only frame: the caller's kind is the sort key and no extra payload is set.
     */
    public static SocketMessage encodeMessageHeader(OutgoingMessage message, int kind) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 56);
        writeMessageFields(message, msg, kind);
        return msg;
    }

    /**
     * This is a plain SocketMessage, not an ExtendedMessage, so it has no extra payload. Status 10 uses
     * sort key 1.
     */
    public static SocketMessage encodeMessageMeta(OutgoingMessage message) {
        SocketMessage msg = new SocketMessage();
        msg.setStatus((short) 10);
        writeMessageFields(message, msg, 1);
        return msg;
    }

    public static SocketMessage encodeAudioMessage(OutgoingMessage message) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 51);
        writeMessageFields(message, msg, 1);
        writeMessageBody(message, msg);
        return msg;
    }

    public static SocketMessage encodeVideoMessage(OutgoingMessage message) {
        ExtendedMessage msg = new ExtendedMessage();
        msg.setStatus((short) 51);
        writeMessageFields(message, msg, 1);
        writeMessageBody(message, msg);
        return msg;
    }

    private static void writeMessageFields(ChatMessage src, SocketMessage dst, int sortKey) {
        dst.setId(src.getSenderId());
        dst.setSessionId(src.getReceiverId());
        dst.setKind(src.isPinned() ? (byte) 1 : (byte) 0);

        // A message without an id goes out with serial number 0.
        if (null != src.getMessageId())
            dst.setSerialNumber(src.getMessageId());
        else
            dst.setSerialNumber(BigInteger.valueOf(0));

        dst.setPageCount(src.getSequence());
        dst.setCreatedAt(src.getTimestamp());
        dst.setSortKey(sortKey);
        dst.setFlags(src.getReceiverType());
    }

    private static void writeMessageBody(ChatMessage src, ExtendedMessage dst) {
        // A failure building or encoding the JSON is printed and leaves messageBody null, so the
        // frame carries no extra; an empty body is skipped the same way.
        byte[] messageBody = null;
        try {
            String body = src.getContent().toJson().toString();
            messageBody = body.getBytes("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (null != messageBody && 0 < messageBody.length) {
            // Layout is a 4-byte length then the bytes: a 10-byte body gives a 14-byte array that
            // starts with 10 written in the configured byte order.
            ByteBuffer buffer = allocateBuffer(4 + messageBody.length);
            buffer.putInt(messageBody.length);
            buffer.put(messageBody);
            ((Buffer) buffer).flip();
            // array() returns the whole backing array, which is exactly filled, so the flip does
            // not change what is stored.
            dst.setExtra(buffer.array());
        }
    }

    /**
     * Copies header fields including fractionX and fractionY but no extra payload, and sets sort
     * key 1 whatever the source had.
     */
    public static SocketMessage copyMessage(SocketMessage src) {
        SocketMessage dst = new SocketMessage();
        dst.setId(src.getId());
        dst.setSessionId(src.getSessionId());
        dst.setKind(src.getKind());
        dst.setFractionX(src.getFractionX());
        dst.setFractionY(src.getFractionY());
        dst.setSerialNumber(src.getSerialNumber());
        dst.setPageCount(src.getPageCount());
        dst.setSortKey(1);
        dst.setCreatedAt(src.getCreatedAt());
        dst.setFlags(src.getFlags());
        return dst;
    }

    private static ByteBuffer allocateBuffer(int capacity) {
        return ByteBuffer.allocate(capacity)
            .order(ByteOrderConfig.byteOrder);
    }
}
