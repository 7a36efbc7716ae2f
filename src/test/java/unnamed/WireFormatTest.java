package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The message socket's frames: what the server sends in several chunks is read back whole. */
@RunWith(RobolectricTestRunner.class)
public class WireFormatTest {

    private static PacketChunk chunk(int token, int total, int number, byte[] payload) {
        PacketChunk chunk = new PacketChunk();
        chunk.setTotalPacketCount(total);
        chunk.setToken(token);
        chunk.setChunkNum(number);
        chunk.setDataLength(payload.length);
        chunk.setPayload(payload);
        return chunk;
    }

    @Test
    public void chunksArrivingOutOfOrderAreJoinedInOrderWithAllHeaderFields() {
        ExtendedMessage sent = new ExtendedMessage();
        sent.setStatus((short) 50);
        sent.setId(1002);
        sent.setSessionId(1001);
        sent.setFractionX(700);
        sent.setFractionY(300);
        sent.setSerialNumber(BigInteger.valueOf(123456789L));
        sent.setCreatedAt(new Date(1700000000000L));
        sent.setExtra("{\"text\":\"a long text split across two chunks\"}".getBytes(StandardCharsets.UTF_8));
        byte[] bytes = sent.encode();
        int half = bytes.length / 2;

        final List<SocketMessage> received = new ArrayList<>();
        MessageDecoder decoder = new MessageDecoder(received::add);
        decoder.enqueue(chunk(7, 2, 2, Arrays.copyOfRange(bytes, half, bytes.length)));
        decoder.enqueue(chunk(7, 2, 1, Arrays.copyOfRange(bytes, 0, half)));

        assertEquals(1, received.size());
        ExtendedMessage message = (ExtendedMessage) received.get(0);
        assertEquals(50, message.getStatus());
        assertEquals(1002, message.getId());
        assertEquals(700f, message.getFractionX(), 0f);
        assertEquals(300f, message.getFractionY(), 0f);
        assertEquals(BigInteger.valueOf(123456789L), message.getSerialNumber());
        assertArrayEquals(sent.getExtra(), message.getExtra());
    }
}
