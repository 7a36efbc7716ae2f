/*
 * Turns recorded PCM into Opus frames and outgoing socket packets, and re-fetches encoded parts of
 * an OutgoingMessage, all on one background thread. Every public request becomes a task on a
 * single-thread executor, so tasks run one at a time in submission order and callbacks fire on
 * that thread. A tag that is not an OutgoingMessage is ignored without a callback.
 */
package unnamed;

import com.gtomato.talkbox.audio.codecs.OpusCodec;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Encodes samples to Opus and builds outgoing message packets on a background thread.
 *
 */
public class OpusPacketizer {

    /**
     * Selects which MessageEncoder call a FetchTask makes.
     */
    private static final int MODE_FETCH_AT = 0, MODE_FETCH_FROM = 1, MODE_FETCH_ALL = 2;

    private OpusCodec codec = AudioConfig.opusCodec;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void shutdown() {
        // Tasks already submitted still run; the executor rejects later submissions.
        executor.shutdown();
    }

    public void encodeAsync(Object tag, short[] samples, int recordTimes, PacketCallback callback) {
        EncodeTask task = new EncodeTask(tag, samples, recordTimes, callback);
        executor.submit(task);
    }

    public void fetchAt(Object tag, int chunkIndex, PacketCallback callback) {
        FetchTask task = new FetchTask(MODE_FETCH_AT, tag, chunkIndex, callback);
        executor.submit(task);
    }

    public void fetchFrom(Object tag, int startChunkIndex, PacketCallback callback) {
        FetchTask task = new FetchTask(MODE_FETCH_FROM, tag, startChunkIndex, callback);
        executor.submit(task);
    }

    public void fetchAll(Object tag, PacketCallback callback) {
        FetchTask task = new FetchTask(MODE_FETCH_ALL, tag, 1, callback);
        executor.submit(task);
    }

    public interface PacketCallback {
        void onPacketsReady(final ArrayList<SocketMessage> packets, final OutgoingMessage message);
    }

    class EncodeTask implements Runnable {
        private short[] samples;
        private Object target;
        private int recordTimes;
        private PacketCallback callback;

        public EncodeTask(Object tag, short[] samples, int recordTimes, PacketCallback callback) {
            this.samples = samples;
            this.target = tag;
            this.recordTimes = recordTimes;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (!(target instanceof OutgoingMessage)) {
                return;
            }

            final OutgoingMessage message = (OutgoingMessage) target;
            ArrayList<SocketMessage> packets = toPackets(message, samples, recordTimes);
            if (callback != null) {
                callback.onPacketsReady(packets, message);
            }
        }
    }

    class FetchTask implements Runnable {
        private int fetchType;
        private Object target;
        /**
         * Chunk index handed to the encoder for the AT and FROM fetch modes.
         */
        private int value;      // could mean differently
        private PacketCallback callback;

        public FetchTask(int fetchType, Object tag, int value, PacketCallback callback) {
            this.fetchType = fetchType;
            this.target = tag;
            this.value = value;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (!(target instanceof OutgoingMessage)) {
                return;
            }

            final OutgoingMessage message = (OutgoingMessage) target;
            SocketMessage packet = null;
            // An unknown fetch type leaves packet null, and a null packet sends no callback.
            switch (fetchType) {
                case MODE_FETCH_AT:
                    packet = MessageEncoder.encodeMessageWithType(message, value);
                    break;
                case MODE_FETCH_FROM:
                    packet = MessageEncoder.encodeMessageHeader(message, value);
                    break;
                case MODE_FETCH_ALL:
                    packet = MessageEncoder.encodeMessageMeta(message);
                    break;
            }

            if (packet != null) {
                ArrayList<SocketMessage> packets = new ArrayList<>();
                packets.add(packet);
                if (callback != null) {
                    callback.onPacketsReady(packets, message);
                }
            }
        }
    }

    private ArrayList<SocketMessage> toPackets(final OutgoingMessage message,
                                                  final short[] samples, int recordTimes) {
        ArrayList<SocketMessage> packets = new ArrayList<>();

        ArrayList<byte[]> opusFrames = new ArrayList<>();
        opusFrames.addAll(encodeFrames(samples));

        for (byte[] buffer : opusFrames) {
            // Header fields: sourceId holds recordTimes, sequence holds the frame's 960 samples,
            // targetId their product, and flags the payload length. AudioPlayback reads flags as
            // payload size and sequence as sample count. With recordTimes 3, targetId is 2880.
            Packet pkt = new Packet();
            pkt.setSourceId(recordTimes);
            pkt.setSequence(960L);
            pkt.setTargetId(pkt.getSourceId() * 960L);
            pkt.setFlags(buffer.length);
            pkt.setPayload(buffer);
            // Each Opus frame becomes its own socket packet, tagged with recordTimes.
            packets.add(MessageEncoder.encodeMessageWithData(message, pkt.toBytes(), recordTimes));
        }

        return packets;
    }

    private ArrayList<byte[]> encodeFrames(final short[] samples) {
        // The codec's encode buffer is reused for every frame, so each result is copied out into
        // its own array.
        byte[] buffer = codec.getEncodeBuffer();
        int frameSamples = codec.getFrameSize();  // max Opus frame samples
        int totalSamples = samples.length;
        ArrayList<byte[]> frames = new ArrayList<>();

        // Only whole frames are encoded and trailing samples are dropped. With 3200 samples and
        // frame size 960, frames start at 0, 960 and 1920, and the last 320 samples are skipped.
        for (long written = 0; totalSamples - written >= frameSamples; written += frameSamples) {
            int lenOpus = codec.encode(buffer, buffer.length, samples, (int) written, frameSamples);
            // A non-positive length yields no frame, so the list can be shorter than the number of
            // windows encoded.
            if (lenOpus > 0) {
                byte[] frame = new byte[lenOpus];
                System.arraycopy(buffer, 0, frame, 0, lenOpus);
                frames.add(frame);
            }
        }

        return frames;
    }
}
