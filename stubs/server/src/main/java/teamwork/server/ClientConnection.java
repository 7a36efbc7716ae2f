// Stand-in for the app's own server (which cannot be had): a small local replacement for tests.
package teamwork.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One app connection on the message socket, in the order ConnectionHandshaker and TcpConnection
 * expect: the server writes 01 00; the app answers with a u16 length and the text
 * "token;tbId;1;device;version;locale;appKey;secure;syncMode;tw;1"; the server answers with the
 * 24-byte hello (02 00 00 00 04 00 80 00 and a 16-byte key) or with a chunk carrying a 1-byte
 * error code. Then chunks flow both ways and every 00 00 heartbeat is echoed.
 */
final class ClientConnection implements Runnable {
    private static final byte[] FIRST = {1, 0};
    private static final byte[] HELLO_HEADER = {2, 0, 0, 0, 4, 0, (byte) 0x80, 0};
    private static final byte[] HEARTBEAT = {0, 0};
    /** Pushes wait for the app's first bytes after the hello, or this long at most. */
    private static final long READY_FALLBACK_MS = 2000;
    /** The app gives up a handshake after 15 s (HandshakeTimer); the server waits a little longer. */
    private static final int HANDSHAKE_TIMEOUT_MS = 20000;

    private final Socket socket;
    private final MessageHub hub;
    private final DataStore store;
    private final Timer timer;
    private final Object writeLock = new Object();
    private final List<Frame> held = new ArrayList<>();
    private final Map<Integer, TreeMap<Integer, byte[]>> partial = new HashMap<>();
    private OutputStream out;
    private int chunkToken;
    private volatile boolean ready;
    private volatile boolean closed;

    int tbId;
    String token;
    String deviceId;
    int syncMode;

    ClientConnection(Socket socket, MessageHub hub, DataStore store, Timer timer) {
        this.socket = socket;
        this.hub = hub;
        this.store = store;
        this.timer = timer;
    }

    @Override
    public void run() {
        try {
            socket.setTcpNoDelay(true);
            out = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            writeRaw(FIRST);
            socket.setSoTimeout(HANDSHAKE_TIMEOUT_MS);
            int code = handshake(new DataInputStream(in));
            socket.setSoTimeout(0);
            if (code != 0) {
                writeRaw(concat(Frame.chunkHeader(1, 0, 1, 1), new byte[] {(byte) code}));
                return;
            }
            hub.register(this);
            writeRaw(concat(HELLO_HEADER, DataStore.randomHex(8).getBytes(StandardCharsets.US_ASCII)));
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    becomeReady();
                }
            }, READY_FALLBACK_MS);
            readLoop(in);
        } catch (IOException e) {
            // connection ended
        } finally {
            close();
        }
    }

    /** Reads the app's handshake text; returns 0 when accepted, else the error code to send. */
    private int handshake(DataInputStream in) throws IOException {
        byte[] len = new byte[2];
        in.readFully(len);
        int n = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xffff;
        byte[] text = new byte[n];
        in.readFully(text);
        String[] parts = new String(text, StandardCharsets.UTF_8).split(";", -1);
        if (parts.length < 9) {
            return 1;
        }
        token = parts[0];
        tbId = Json.asInt(parts[1], -1);
        deviceId = parts[3];
        syncMode = Json.asInt(parts[8], 1);
        DataStore.Session session = store.session(token);
        if (session == null || session.tbId != tbId || !store.appKey().equals(parts[6])) {
            return 1;
        }
        return hub.handshakeRefusal(tbId);
    }

    private void readLoop(InputStream in) throws IOException {
        byte[] buf = new byte[0];
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            becomeReady();
            byte[] joined = new byte[buf.length + n];
            System.arraycopy(buf, 0, joined, 0, buf.length);
            System.arraycopy(chunk, 0, joined, buf.length, n);
            buf = consume(joined);
        }
    }

    /** Handles every complete heartbeat and chunk in the buffer; returns what is left over. */
    private byte[] consume(byte[] b) throws IOException {
        // A chunk header starts with its chunk count, which is never 0, so 00 00 at a frame
        // boundary is always a heartbeat.
        int pos = 0;
        while (true) {
            if (b.length - pos >= 2 && b[pos] == 0 && b[pos + 1] == 0) {
                writeRaw(HEARTBEAT);
                pos += 2;
                continue;
            }
            if (b.length - pos < Frame.CHUNK_HEADER) {
                break;
            }
            ByteBuffer h = ByteBuffer.wrap(b, pos, Frame.CHUNK_HEADER).order(ByteOrder.LITTLE_ENDIAN);
            int total = h.getShort() & 0xffff;
            int chunkTokenIn = h.getShort() & 0xffff;
            int chunkNum = h.getShort() & 0xffff;
            int dataLength = h.getShort() & 0xffff;
            if (b.length - pos - Frame.CHUNK_HEADER < dataLength) {
                break;
            }
            byte[] data = new byte[dataLength];
            System.arraycopy(b, pos + Frame.CHUNK_HEADER, data, 0, dataLength);
            pos += Frame.CHUNK_HEADER + dataLength;
            byte[] payload = assemble(total, chunkTokenIn, chunkNum, data);
            if (payload != null) {
                Frame f = Frame.decode(payload);
                if (f != null) {
                    hub.onFrame(this, f);
                }
            }
        }
        byte[] rest = new byte[b.length - pos];
        System.arraycopy(b, pos, rest, 0, rest.length);
        return rest;
    }

    /** Joins the chunks of one message in ascending chunk number, as the app's MessageDecoder does. */
    private byte[] assemble(int total, int token, int chunkNum, byte[] data) {
        if (total <= 1) {
            return data;
        }
        TreeMap<Integer, byte[]> parts = partial.computeIfAbsent(token, k -> new TreeMap<>());
        parts.put(chunkNum, data);
        if (parts.size() < total) {
            return null;
        }
        partial.remove(token);
        int size = 0;
        for (byte[] p : parts.values()) {
            size += p.length;
        }
        byte[] all = new byte[size];
        int off = 0;
        for (byte[] p : parts.values()) {
            System.arraycopy(p, 0, all, off, p.length);
            off += p.length;
        }
        return all;
    }

    /** First bytes after the hello (or the fallback timer): queued and held frames go out now. */
    private void becomeReady() {
        if (ready || closed) {
            return;
        }
        // Lock order is always writeLock, then the hub; the hub never holds its lock while sending.
        synchronized (writeLock) {
            if (ready) {
                return;
            }
            ready = true;
            List<Frame> all = new ArrayList<>(hub.takeQueued(this));
            all.addAll(held);
            held.clear();
            for (Frame f : all) {
                writeFrame(f);
            }
        }
        hub.onReady(this);
    }

    /** Sends a frame, or holds it until the connection is ready. */
    void send(Frame f) {
        synchronized (writeLock) {
            if (!ready) {
                held.add(f.copy());
                return;
            }
            writeFrame(f);
        }
    }

    private void writeFrame(Frame f) {
        chunkToken = (chunkToken + 1) & 0xffff;
        try {
            writeRaw(Frame.toWire(f.encode(), chunkToken));
            hub.recordDelivered(tbId, f);
        } catch (IOException e) {
            close();
        }
    }

    private void writeRaw(byte[] bytes) throws IOException {
        synchronized (writeLock) {
            if (closed) {
                throw new IOException("closed");
            }
            out.write(bytes);
            out.flush();
        }
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    boolean isClosed() {
        return closed;
    }

    void close() {
        if (closed) {
            return;
        }
        closed = true;
        hub.unregister(this);
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }
}
