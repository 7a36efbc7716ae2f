package com.gtomato.talkbox.audio.codecs;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusSignal;

/**
 * Stand-in for the vendor's Opus codec wrapper (a native library that no package registry serves).
 * It hands on to Concentus, a pure-Java Opus encoder and decoder from Maven Central
 * (io.github.jaredmdobson:concentus). Only the members the app calls are here.
 *
 * One encoder and one decoder are opened together. Frames are 16-bit PCM, interleaved when there is
 * more than one channel.
 */
public class OpusCodec {

    private OpusEncoder encoder;
    private OpusDecoder decoder;
    private int channels = 1;
    private int frameSize;
    private byte[] encodeBuffer = new byte[0];
    private short[] frameBuffer = new short[0];

    public OpusCodec() {
    }

    /**
     * Opens the encoder and the decoder. A frame holds sampleRate * frameDurationMs / 1000 samples
     * per channel (16000 Hz and 60 ms give 960). maxPacketBytes sizes the encode buffer, the largest
     * packet one frame may take. Returns false when the codec rejects the settings; encode and
     * decode then report -1.
     */
    public synchronized boolean open(int sampleRate, int channels, int bitrate, int frameDurationMs,
                                     int maxPacketBytes, boolean useDtx, boolean useVbr,
                                     boolean useInbandFec) {
        this.channels = channels;
        this.frameSize = sampleRate * frameDurationMs / 1000;
        this.encodeBuffer = new byte[maxPacketBytes];
        this.frameBuffer = new short[frameSize * channels];
        try {
            OpusEncoder newEncoder = new OpusEncoder(sampleRate, channels, OpusApplication.OPUS_APPLICATION_VOIP);
            newEncoder.setBitrate(bitrate);
            newEncoder.setSignalType(OpusSignal.OPUS_SIGNAL_VOICE);
            newEncoder.setUseDTX(useDtx);
            newEncoder.setUseVBR(useVbr);
            newEncoder.setUseInbandFEC(useInbandFec);
            OpusDecoder newDecoder = new OpusDecoder(sampleRate, channels);
            encoder = newEncoder;
            decoder = newDecoder;
            return true;
        } catch (OpusException | IllegalArgumentException e) {
            encoder = null;
            decoder = null;
            return false;
        }
    }

    /**
     * Samples per channel in one frame, as set by open.
     */
    public int getFrameSize() {
        return frameSize;
    }

    /**
     * The buffer callers hand back to encode. It is shared, so each result must be copied out
     * before the next encode.
     */
    public byte[] getEncodeBuffer() {
        return encodeBuffer;
    }

    /**
     * A buffer the size of one PCM frame (all channels).
     */
    public short[] getFrameBuffer() {
        return frameBuffer;
    }

    /**
     * Encodes frameSamples samples per channel of pcm, starting at offset, into out. Returns the
     * packet length in bytes, or -1 when the codec is not open or rejects the input.
     */
    public synchronized int encode(byte[] out, int maxBytes, short[] pcm, int offset, int frameSamples) {
        if (encoder == null) {
            return -1;
        }
        try {
            return encoder.encode(pcm, offset, frameSamples, out, 0, maxBytes);
        } catch (OpusException | IllegalArgumentException e) {
            return -1;
        }
    }

    /**
     * Decodes the first length bytes of packet into pcm, which has room for maxFrameSamples samples
     * per channel. With fec set, the packet's in-band redundancy is used to rebuild the frame before
     * it. Returns the samples decoded per channel, or -1 when the codec is not open or the packet
     * is bad.
     */
    public synchronized int decode(short[] pcm, int maxFrameSamples, byte[] packet, int length, boolean fec) {
        if (decoder == null) {
            return -1;
        }
        try {
            return decoder.decode(packet, 0, length, pcm, 0, maxFrameSamples, fec);
        } catch (OpusException | IllegalArgumentException e) {
            return -1;
        }
    }
}
