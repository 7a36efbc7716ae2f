/*
 * Holds audio format constants and one shared Opus codec, opened in the static initializer when
 * the class first loads; a failed open is only logged, so the codec object still exists.
 */
package unnamed;

import com.gtomato.talkbox.audio.codecs.OpusCodec;

public class AudioConfig {
	public static final String FILE_EXTENSION = ".opus";
	
	public static final int CHANNEL_COUNT = 2;
	public static final int BYTES_PER_SAMPLE = 4;
	public static final int BIT_DEPTH = 16;
	public static final int SAMPLE_RATE = 16000;
	public static final int CHANNELS_STEREO = 2;
	public static final int CHANNELS_MONO = 1;
	
	public static final int ENCODER_SAMPLE_RATE = 16000;
	public static final int MAX_FRAME_DURATION_MS = 60;
	/**
	 * 16000 Hz times 60 ms over 1000 gives 960 samples per frame.
	 */
	public static final int FRAME_SIZE = ENCODER_SAMPLE_RATE * MAX_FRAME_DURATION_MS / 1000;
	
	public static final OpusCodec opusCodec;
	
	static {
		opusCodec = new OpusCodec();
		
		if (!opusCodec.open(ENCODER_SAMPLE_RATE, CHANNELS_MONO, 11000, MAX_FRAME_DURATION_MS, 5000, false, true, true)) {
			DebugLog.logError("AudioConfig", "Fail to open OPUS CODEC");
		}
	}
}
