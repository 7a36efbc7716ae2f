/*
 * Plays a recorded voice message file through an AudioTrack, decoding its Opus frames on a
 * dedicated thread. play() is accepted only from STOPPED in STREAMING load mode; it builds the 16
 * kHz mono track, sets READY and starts the thread. run() then reads each frame header and
 * payload, decodes it, writes the PCM and sleeps 20 ms. pause(), resume() and stop() change the
 * volatile state under this object's lock, and the thread reacts at its next frame or wakes from
 * its wait. playedSamples and bytePosition persist between plays, and the callback reports start,
 * pause, each frame, and the finish or stopping position.
 */
package unnamed;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.gtomato.talkbox.audio.codecs.OpusCodec;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioPlayback implements Runnable {

    /**
     * Upper bound for a frame header's sample count, and the amount playedSamples advances per
     * frame whatever the decoder returns.
     */
    private static final int FRAME_SAMPLES = 960;


    public enum SourceType {
        FILE, STREAMING,
    }

    public enum LoadMode {
        STATIC, STREAMING,
    }

    public enum PlaybackState {
        READY, PLAYING, PAUSED, STOPPED
    }

    public enum StreamType {
        MUSIC, VOICE_CALL
    }

    private ChatMessage source;    // message with audio content type
    private SourceType sourceType;
    private LoadMode loadMode;
    private String filePath;
    private OpusCodec codec;
    /**
     * Volatile because the playback thread polls it outside the lock, while pause, resume, stop
     * and the marker listener change it under the lock.
     */
    private volatile PlaybackState state;
    private StreamType streamType;

    private AudioManager audioManager;

    private AudioTrack audioTrack;
    private int bufferSize;
    private int markerPosition;     // this is message end
    /**
     * playedSamples and bytePosition survive a stop, so a later play() continues from them; run()
     * resets both to 0 only after reaching markerPosition.
     */
    private int playedSamples;      // this is updated in loop
    private int bytePosition;       // byte offset into the file
    private Thread playbackThread;

    private PlaybackCallback callback;

    /**
     * Fires when the track reaches the marker set in createTrack, that is after the rest of the
     * message has played. It ends playback and, in STREAMING mode, frees the track; the playback
     * thread then sees STOPPED and breaks.
     */
    private AudioTrack.OnPlaybackPositionUpdateListener positionListener = new AudioTrack.OnPlaybackPositionUpdateListener() {
        @Override
        public void onMarkerReached(AudioTrack track) {
            synchronized (AudioPlayback.this) {
                // stop() may already have stopped and released the track; returning here avoids
                // touching the null track.
                if (state == PlaybackState.STOPPED) {
                    return;
                }
                state = PlaybackState.STOPPED;
                audioTrack.stop();
                if (loadMode == LoadMode.STREAMING) {
                    audioTrack.release();   // this will dealloc all resources
                    audioTrack = null;
                }
                DebugLog.logInfo("AudioPlayback", "AudioPlayback Finish");
            }
        }

        @Override
        public void onPeriodicNotification(AudioTrack track) {

        }
    };

    public ChatMessage getSource() {
        return source;
    }

    public void setSource(ChatMessage message) {
        source = message;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public int getBytePosition() {
        return bytePosition;
    }

    public void setBytePosition(int position) {
        bytePosition = position;
    }

    public int getPlayedSamples() {
        return playedSamples;
    }

    public void setPlayedSamples(int count) {
        playedSamples = count;
    }

    public PlaybackState getState() {
        return state;
    }

    public StreamType getStreamType() {
        return streamType;
    }

    public AudioPlayback(Context context, ChatMessage message, String file, OpusCodec codec, LoadMode mode, PlaybackCallback callback) {
        // Every instance built here is a FILE source, so the FILE branches of initBuffer and run()
        // apply.
        assert (message.getContentType() == 2);

        source = message;
        this.sourceType = SourceType.FILE;
        this.filePath = file;
        this.codec = codec;
        this.loadMode = mode;
        this.callback = callback;

        state = PlaybackState.STOPPED;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Runs last because it reads codec, filePath and sourceType set above.
        initBuffer();
    }

    /**
     * Sizes the track buffer in bytes: four times the shared codec's frame buffer length for FILE
     * sources, or the platform minimum for 16 kHz mono 16-bit for STREAMING sources.
     */
    private void initBuffer() {
        assert (codec != null);
        assert (this.sourceType != SourceType.FILE || filePath != null);    // check for FILE type
        switch (this.sourceType) {
            case FILE:
                this.bufferSize = (AudioConfig.opusCodec.getFrameBuffer().length) * 4;
                break;
            case STREAMING:
                this.bufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                break;
        }
    }

    /**
     * Builds a 16 kHz mono 16-bit track: load mode picks MODE_STREAM or MODE_STATIC, and stream
     * type picks the music or voice-call output. For FILE sources the marker counts from the new
     * track's zero. With 48000 total samples and 19200 already played, it fires after 28800 more.
     */
    private void createTrack() {
        if (loadMode == LoadMode.STREAMING) {
            if (streamType == StreamType.MUSIC) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            }
        } else {
            if (streamType == StreamType.MUSIC) {
                audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STATIC);
            } else {
                audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 16000,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STATIC);
            }
        }

        if (this.isFileType()) {
            markerPosition = ((AudioPayload) source.getContent()).getNumSamples();
            audioTrack.setNotificationMarkerPosition(markerPosition - playedSamples);
            audioTrack.setPlaybackPositionUpdateListener(positionListener);
        }
    }

    private boolean isFileType() {
        return this.sourceType == SourceType.FILE;
    }

    /**
     * Only accepted from STOPPED; the track is built here only in STREAMING load mode, so another
     * mode is refused.
     */
    public synchronized boolean play(StreamType type) {
        assert (playbackThread == null);

        if (loadMode != LoadMode.STREAMING) {
            DebugLog.logWarning("AudioPlayback", "AudioPlayback error: play with unsupported load mode");
            return false;
        }

        if (state != PlaybackState.STOPPED) {
            DebugLog.logWarning("AudioPlayback", "AudioPlayback error: play with error state");
            return false;
        }

        try {
            // create audio track only when everything is ok
            if (loadMode == LoadMode.STREAMING) {
                // streamType is stored before createTrack because it selects the output stream.
                streamType = type;
                createTrack();
            }

            // READY is the handshake with run(): the thread proceeds only if the state is still
            // READY when it takes the lock.
            state = PlaybackState.READY;
            playbackThread = new Thread(this);
            playbackThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Acts only from PLAYING or PAUSED. Setting STOPPED under the lock is what ends the playback
     * loop, and the interrupt also breaks its sleep or wait. In STREAMING mode the track is
     * released here, so run() must check the state before writing.
     */
    public synchronized void stop() {
        if (state != PlaybackState.PLAYING && state != PlaybackState.PAUSED) {
            DebugLog.logWarning("AudioPlayback", "AudioPlayback error: stop with error state");
            return;
        }

        audioTrack.stop();
        state = PlaybackState.STOPPED;
        playbackThread.interrupt();
        if (loadMode == LoadMode.STREAMING) {
            audioTrack.release();
            audioTrack = null;
        }
        notifyAll();    // in case of paused state
        playbackThread = null;
    }

    /**
     * Only the state and track change here; the playback thread notices PAUSED after its next
     * header read and blocks on this object's monitor.
     */
    public synchronized void pause() {
        if (state != PlaybackState.PLAYING) {
            DebugLog.logWarning("AudioPlayback", "AudioPlayback error: pause with error state");
            return;
        }

        state = PlaybackState.PAUSED;
        audioTrack.pause();
    }

    /**
     * notifyAll wakes the thread waiting in run()'s pause loop.
     */
    public synchronized void resume() {
        if (state != PlaybackState.PAUSED) {
            DebugLog.logWarning("AudioPlayback", "Playback error: resume with error state");
            return;
        }

        state = PlaybackState.PLAYING;
        audioTrack.play();
        notifyAll();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // Under the lock so a stop or marker callback cannot change state between the READY check
        // and audioTrack.play().
        synchronized (this) {
            if (state != PlaybackState.READY) {
                DebugLog.logWarning("AudioPlayback", "AudioPlayback error: Play fail, state != Ready");
                return; // abort if play and stop consecutively
            }
            state = PlaybackState.PLAYING;

            if (callback != null) {
                callback.onStarted(source, playedSamples, markerPosition, bytePosition);
            }
            audioTrack.play();
        }

        switch (sourceType) {
            case FILE:
                File file = new File(filePath);
                BufferedInputStream inputStream = null;
                try {
                    inputStream = new BufferedInputStream(new FileInputStream(file));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                if (inputStream == null) {
                    DebugLog.logWarning("AudioPlayback", "AudioPlayback error: Play fail, inputStream == null");
                    return;
                }

                if (loadMode == LoadMode.STREAMING) {
                    // Each frame on disk is a 17-byte header parsed by Packet.fromBytes, followed
                    // by a payload whose length is the header's flags field.
                    byte[] buf = new byte[17];  // header without payload
                    try {
                        // directly process frames until play complete
                        if (bytePosition > 0) {
                            // A saved bytePosition restarts reading at the frame boundary where
                            // the previous play left off.
                            inputStream.skip(bytePosition);
                        }

                        int lenRead;
                        while (!Thread.currentThread().isInterrupted() && (lenRead = inputStream.read(buf)) != -1) {
                            // Pausing blocks here until resume() or stop() calls notifyAll; the
                            // header already read is kept and processed after resume.
                            if (state == PlaybackState.PAUSED) {
                                synchronized (this) {
                                    if (callback != null) {
                                        callback.onPaused(source, playedSamples, markerPosition, bytePosition);
                                    }
                                    try {
                                        while (state == PlaybackState.PAUSED) {
                                            wait();
                                        }
                                    } catch (InterruptedException e) {
                                        // stop() will cause this
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                            if (state == PlaybackState.STOPPED) {
                                break;  // pause and stop at the same time could lead to here
                            } else if (state == PlaybackState.PLAYING) {
                                Packet packet = Packet.fromBytes(buf);
                                if (packet == null) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                // A valid header has a payload length between 0 and the file size
                                // and a sample count from 1 to FRAME_SAMPLES; anything else ends
                                // playback.
                                if (packet.getFlags() < 0 || packet.getFlags() > file.length()
                                        || packet.getSequence() <= 0 || packet.getSequence() > FRAME_SAMPLES) {
                                    DebugLog.logWarning("AudioPlayback", "AudioPlayback error: invalid frame header");
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                                int payloadSize = (int) packet.getFlags();
                                byte[] payload;
                                DebugLog.logInfo("AudioPlayback", "AudioPlayback Read: " + packet.getSourceId() + "/" + packet.getSequence()
                                        + "/" + packet.getTargetId() + "/" + packet.getFlags());
                                payload = new byte[payloadSize];
                                lenRead = inputStream.read(payload);
                                if (lenRead == -1) {
                                    Thread.currentThread().interrupt();
                                    break;
                                }

                                // use this for Opus decode
                                short[] samples = new short[(int) (packet.getSequence() * 2L)];
                                // The sample array holds twice the header's sample count, and the
                                // decode frame size is half its length. A header of 960 gives a
                                // 1920-short array decoded with frame size 960.
                                int samplesDecoded = AudioConfig.opusCodec.decode(samples, samples.length / 2, payload,
                                        payload.length, false);
                                DebugLog.logInfo("AudioPlayback", "Opus decode: " + samplesDecoded + "/" + samples.length + "/" +
                                        payload.length);
                                // Advances by a full FRAME_SAMPLES per frame whatever
                                // samplesDecoded is, so the finish test compares markerPosition
                                // against these units.
                                playedSamples += FRAME_SAMPLES;

                                if (callback != null) {
                                    callback.onFrameWritten(source, playedSamples, markerPosition, bytePosition);
                                }

                                // stop() and the marker listener null the track under this lock
                                // after setting STOPPED, so checking PLAYING here ensures the
                                // track still exists.
                                synchronized (this) {
                                    if (state == PlaybackState.PLAYING) {
                                        audioTrack.write(samples, 0, samplesDecoded);
                                    }
                                }

                                // Advances only after a frame is written, so a later play resumes
                                // at the next unplayed frame. A 17-byte header with a 60-byte
                                // payload adds 77.
                                bytePosition += buf.length + lenRead;
                                if (!Thread.currentThread().isInterrupted()) {
                                    // finish one frame, sleep for some time
                                    try {
                                        // Waits 20 ms between frames. An interrupt from stop()
                                        // lands here and re-sets the flag so the while condition
                                        // ends the loop.
                                        Thread.sleep(20);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        DebugLog.logWarning("AudioPlayback", "AudioPlayback error: Play fail, exception caught during playback");
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reaching the total sample count means the message finished, so the saved
                    // position is reset for the next play. Otherwise the position is reported so
                    // playback can continue from it later.
                    if (playedSamples >= markerPosition) {
                        bytePosition = 0;
                        playedSamples = 0;
                        if (callback != null) {
                            callback.onFinished(source);
                        }
                    } else {
                        if (callback != null) {
                            callback.onPositionChanged(source, playedSamples, markerPosition, bytePosition);
                        }
                    }
                }
                break;
            // Other source types play nothing.
            default:
                break;
        }
    }

    /**
     * Called on the playback thread, with totalSamples set to markerPosition. onStarted and
     * onPaused run while that thread holds this player's lock.
     */
    public interface PlaybackCallback {
        void onStarted(ChatMessage message, int playedSamples, int totalSamples, int bytePosition);

        void onFinished(ChatMessage message);

        void onPaused(ChatMessage message, int playedSamples, int totalSamples, int bytePosition);

        void onPositionChanged(ChatMessage message, int playedSamples, int totalSamples, int bytePosition);

        void onFrameWritten(ChatMessage message, int playedSamples, int totalSamples, int bytePosition);
    }
}
