/*
 * Captures PCM from the platform AudioRecord in fixed-length frames on a dedicated urgent-audio
 * thread and reports them to a RecorderListener. prepare() builds the recorder and any requested
 * effects and moves to READY. start(tag) lets the listener veto, takes a wake lock and launches
 * the capture thread in RECORDING. That thread delivers an initial frame, then paces reads every
 * frameMs and passes each frame to onFrame, which tracks elapsed time against the start and max
 * thresholds. stop() or stopAndFinish() set STOPPED, release the recorder and effects and notify
 * the listener; the volatile state is what ends the capture loop.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.PowerManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class SoundRecorder implements Runnable {

    public static enum RecorderState {
        INITIALIZING, READY, RECORDING, ERROR, STOPPED;
    }

    /**
     * Listener of audio recording actions.
     *
     */
    public interface RecorderListener {
        /**
         * Called just before actual recording process starts and allows for specifying
         * whether recording actually starts or not.
         *
         * @param sender Sender recorder
         * @param tag Associated tag object
         * @return true to indicate that recording should proceed, false otherwise.
         */
        boolean onStartRequested(SoundRecorder sender, Object tag);

        /**
         * Called right after actual recording process starts to send back it's first frame.
         */
        void onInitialFrame(SoundRecorder sender, Object tag, int elapsedMs, short[] frame);

        /**
         * Called when recording has been stopped.
         */
        void onRecordingStopped(SoundRecorder sender, Object tag);

        /**
         * Called when recording has been finished by {@code stop()}.
         */
        void onRecordingFinished(SoundRecorder sender, Object tag, int elapsedMs, ArrayList<short[]> frames);

        /**
         * Called one single time when audio recording has reached the specified minimum
         * interval of time.
         */
        void onStartThresholdReached(SoundRecorder sender, Object tag, int elapsedMs);

        /**
         * Called when recording max time set has been reached.
         */
        void onMaxDurationReached(SoundRecorder sender, Object tag, int elapsedMs);

        /**
         * Called per recorded frame.
         */
        void onFrameRecorded(SoundRecorder sender, Object tag, int elapsedMs, short[] frame);

        /**
         * Called per recorded frame when peak computation is enabled.
         */
        void onPeakLevel(SoundRecorder sender, Object tag, float peak);
    }

    /**
     * Written by caller threads under the lock and read by the capture and peak threads without
     * it, hence volatile.
     */
    private volatile RecorderState state;
    private int audioSource;
    private int sampleRate;
    private int channelConfig;
    /**
     * -1 means unset. With -1 the first counted frame marks the start as reached without calling
     * onStartThresholdReached.
     */
    private int startThreshold = -1;    // ms
    /**
     * -1 or 0 disables the max-duration check.
     */
    private int maxDuration = -1;       // ms
    private int audioFormat;
    private int frameMs = 200;
    /**
     * frameSamples is samples per frame; readSize is the number of shorts read for each frame.
     */
    private int frameSamples, readSize;
    private int peakLevel;
    private int elapsedMs;              //ms
    private int totalSamples;
    private int bufferSize;
    private short[] buffer;
    private short bitsPerSample, channelCount;
    private boolean asyncEnabled, echoCancelEnabled, noiseSuppressEnabled, agcEnabled;
    /**
     * startReached flips once, after which onFrame checks maxDuration instead. maxReached makes
     * onFrame drop every later frame.
     */
    private boolean startReached, maxReached;
    private SimpleDateFormat timeFormat;

    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private AutomaticGainControl gainControl;
    private NoiseSuppressor noiseSuppressor;
    private ExecutorService asyncExecutor;
    private PowerManager.WakeLock wakeLock;
    private Thread recordThread;
    private Object tag;
    private RecorderListener listener;

    public RecorderState getState() {
        return this.state;
    }

    public boolean isStartReached() {
        return this.startReached;
    }

    public boolean isMaxReached() {
        return this.maxReached;
    }

    public int getStartThreshold() {
        return this.startThreshold;
    }

    public int getMaxDuration() {
        return this.maxDuration;
    }

    public int getFrameMs() {
        return this.frameMs;
    }

    public SoundRecorder(Context context, int audioSource, int sampleRate, int channelConfig, int audioFormat, int frameLenMs,
                         float startSecs, float maxDuration, RecorderListener listener) {
        this.audioSource = audioSource;
        this.sampleRate = sampleRate;
        this.channelConfig = channelConfig;
        this.audioFormat = audioFormat;
        this.frameMs = frameLenMs;
        this.listener = listener;

        // round thresholds up to whole frames, in ms
        if (startSecs >= 0) {
            // With startSecs 0.5 and 200 ms frames, 0.5 / 0.2 = 2.5 rounds up to 3 frames, giving
            // 600 ms.
            this.startThreshold = Double.valueOf(Math.ceil(startSecs / (frameMs / 1000.0F))).intValue() * frameMs;
        }
        if (maxDuration >= 0) {
            this.maxDuration = Double.valueOf(Math.ceil(maxDuration / (frameMs / 1000.0F))).intValue() * frameMs;
        }

        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while recording; it is held from start()
        // until a stop.
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, SoundRecorder.class.getName());

        // Any format other than 16-bit PCM counts as 8 bits, and any channel config other than
        // mono counts as 2 channels.
        this.bitsPerSample = (this.audioFormat == AudioFormat.ENCODING_PCM_16BIT) ? (short) 16 : 8;
        this.channelCount = (this.channelConfig == AudioFormat.CHANNEL_IN_MONO) ? (short) 1 : 2;

        this.peakLevel = this.elapsedMs = this.totalSamples = 0;
        this.startReached = this.maxReached = false;
        // At 16000 Hz with 200 ms frames: frameSamples 3200, bufferSize 3200*16*1 = 51200 bytes,
        // readSize (3200*16/8)*1/2 = 3200 shorts.
        this.frameSamples = this.frameMs * this.sampleRate / 1000;
        this.bufferSize = (this.frameSamples * 8 * this.bitsPerSample * this.channelCount) / 8;
        this.readSize = ((this.frameSamples * this.bitsPerSample) / 8) * this.channelCount / 2;
        // If the platform minimum is larger, it replaces bufferSize, and frameSamples is
        // recomputed from it (bufferSize/4 for 16-bit mono).
        if (this.bufferSize < AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat)) {
            this.bufferSize = AudioRecord.getMinBufferSize(this.sampleRate, this.channelConfig, this.audioFormat);
            this.frameSamples = this.bufferSize / ((this.bitsPerSample * 2 * this.channelCount) / 8);
        }

        // UTC formatting lets an elapsed millisecond count print as a duration; 65000 prints
        // 00:01:05.
        this.timeFormat = new SimpleDateFormat("HH:mm:ss");
        this.timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        this.state = RecorderState.INITIALIZING;
    }

    private void initRecorder() throws Exception {
        // An existing recorder is reused. finishRecording nulls it, so a prepare() after a stop
        // builds a new one.
        if (this.audioRecord != null) {
            return;
        }

        this.audioRecord = new AudioRecord(this.audioSource, this.sampleRate, this.channelConfig, this.audioFormat, this.bufferSize);
        // A recorder that fails to initialize is released at once and reported by the exception,
        // leaving audioRecord null.
        if (this.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            this.audioRecord.release();
            this.audioRecord = null;
            throw new Exception("AudioRecord initialization failed");
        }

        // Effects are attached only at SDK 16 or later, only when their flag is set, and only when
        // the platform reports the effect available. Each effect binds to the recorder's audio
        // session.
        if (DeviceUtil.getSdkVersion() >= 16) {
            if (this.noiseSuppressEnabled && NoiseSuppressor.isAvailable()) {
                this.noiseSuppressor = NoiseSuppressor.create(this.audioRecord.getAudioSessionId());
                if (this.noiseSuppressor != null) {
                    this.noiseSuppressor.setEnabled(true);
                }
                DebugLog.logInfo("SoundRecorder", "NoiseSuppressor enabled");
            }

            if (this.echoCancelEnabled && AcousticEchoCanceler.isAvailable()) {
                this.echoCanceler = AcousticEchoCanceler.create(this.audioRecord.getAudioSessionId());
                if (this.echoCanceler != null) {
                    this.echoCanceler.setEnabled(true);
                }
                DebugLog.logInfo("SoundRecorder", "AcousticEchoCanceler enabled");
            }

            if (this.agcEnabled && AutomaticGainControl.isAvailable()) {
                this.gainControl = AutomaticGainControl.create(this.audioRecord.getAudioSessionId());
                if (this.gainControl != null) {
                    this.gainControl.setEnabled(true);
                }
                DebugLog.logInfo("SoundRecorder", "AutomaticGainControl enabled");
            }
        }
    }

    public int getPeakLevel() {
        if (this.state != RecorderState.RECORDING) {
            return 0;
        }
        return this.peakLevel;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        AudioRecord record;
        // Under the lock so stop() cannot release the recorder while it is starting and the first
        // frame is being read.
        synchronized (this) {
            if (this.state != RecorderState.RECORDING || this.audioRecord == null) {
                DebugLog.logWarning("SoundRecorder", "Recording stop with error: not prepared");
                return;
            }

            record = this.audioRecord;
            record.startRecording();

            // handle one frame firstly
            this.buffer = new short[this.readSize];
            // The initial frame goes only to onInitialFrame. It advances elapsedMs but not
            // totalSamples or the threshold checks, so with 200 ms frames the first onFrame sees
            // 400 ms.
            record.read(this.buffer, 0, this.readSize);

            this.elapsedMs += this.frameMs;
            this.listener.onInitialFrame(this, this.tag, this.elapsedMs, this.buffer);
        }

        // lastTime 0 makes the first diff negative, so the first pass reads without sleeping.
        long lastTime = 0;

        while (!Thread.interrupted() && this.state == RecorderState.RECORDING) {
            long now = System.currentTimeMillis();
            // Sleeps out the rest of frameMs from the previous deadline. If 50 ms have passed
            // since lastTime with 200 ms frames, it sleeps 150 ms and moves the deadline to now +
            // 150.
            long diff = frameMs - (now - lastTime);

            // need no sleep for ideal capture
            if (diff > 0) {
                try {
                    Thread.sleep(diff);
                } catch (InterruptedException e) {
                    // Catching the interrupt from stop() clears the flag, so the state check
                    // below, not Thread.interrupted(), ends the loop.
                    e.printStackTrace();
                }
                lastTime = (now + diff);
            } else {
                lastTime = now;
            }

            if (this.state != RecorderState.RECORDING) {
                break;
            }

            // process capture buffer
            this.buffer = new short[this.readSize];
            int lenRead = 0;
            // Keeps reading until a full frame is filled or recording stops; a negative error code
            // from read() ends the capture thread.
            synchronized (record) {
                // finishRecording takes this same monitor before stopping and releasing the
                // recorder, so a release cannot land in the middle of these reads.
                while (lenRead < this.readSize && this.state == RecorderState.RECORDING) {
                    int n = record.read(this.buffer, lenRead, this.readSize - lenRead);
                    if (n < 0) {
                        DebugLog.logWarning("SoundRecorder", "Recording stop with error: read returned " + n);
                        return;
                    }
                    lenRead += n;
                }
            }

            final short[] frame = this.buffer;
            this.onFrame(frame);
        }
    }

    /**
     * Runs on the capture thread under this object's lock, so elapsed time and threshold flags
     * change atomically with respect to stop(). It returns false and drops the frame when stopped
     * or once max duration has been reached.
     */
    private boolean onFrame(final short[] frame) {
        synchronized (this) {
            if (this.state != RecorderState.RECORDING) {
                DebugLog.logWarning("SoundRecorder", "Recording stop with error: State != RECORDING");
                return false;
            }

            if (this.maxReached) {
                DebugLog.logInfo("SoundRecorder", "Recording stop: max time recorded");
                return false;
            }

            this.elapsedMs += this.frameMs;
            if (!this.startReached) {
                // With startThreshold 600, maxDuration 1000 and 200 ms frames, onFrame sees 400,
                // then 600, which sets startReached and fires the callback. Max is checked from
                // the next frame on, so 1000 sets maxReached; that frame is still delivered and
                // later frames are dropped.
                if (this.elapsedMs >= this.startThreshold) {
                    this.startReached = true;
                    if (this.startThreshold > 0) {
                        this.listener.onStartThresholdReached(this, this.tag, this.elapsedMs);
                    }
                }
            } else {
                if (this.maxDuration > 0 && this.elapsedMs >= this.maxDuration) {
                    this.maxReached = true;
                    this.listener.onMaxDurationReached(this, this.tag, this.elapsedMs);
                }
            }

            this.totalSamples += frame.length;
            this.listener.onFrameRecorded(this, this.tag, this.elapsedMs, frame);
            if (this.asyncEnabled && this.asyncExecutor != null) {
                // Peak computation runs on the single-thread executor, off the capture thread. The
                // state check skips frames still queued after a stop.
                this.asyncExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (state != RecorderState.RECORDING) {
                            return;
                        }
                        listener.onPeakLevel(SoundRecorder.this, tag, computePeak(frame));
                    }
                });
            }
        }

        return true;
    }

    /**
     * The peak is the largest positive sample divided by Short.MAX_VALUE, so a peak of 16384 gives
     * about 0.5, and a buffer with no positive sample gives 0. The raw value is also stored for
     * getPeakLevel().
     */
    private float computePeak(final short[] buffer) {
        int peakLevel = 0;
        if (this.bitsPerSample == 16) {
            for (short sample : buffer) {
                if (sample > peakLevel) {
                    peakLevel = sample;
                }
            }
        } else {
            for (short sample : buffer) {
                if (sample > peakLevel) {
                    peakLevel = sample;
                }
            }
        }

        float peakDb = peakLevel / (float) Short.MAX_VALUE;
        this.peakLevel = peakLevel;
        return peakDb;
    }

    private void finishRecording(boolean returnFrames) {
        // Stopping and releasing under the recorder's monitor waits for any read in progress on
        // the capture thread.
        synchronized (this.audioRecord) {
            if (this.audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                this.audioRecord.stop();
            }

            this.audioRecord.release();
        }
        this.audioRecord = null;

        if (this.noiseSuppressor != null) {
            this.noiseSuppressor.release();
        }

        if (this.echoCanceler != null) {
            this.echoCanceler.release();
        }

        if (this.gainControl != null) {
            this.gainControl.release();
        }

        if (this.asyncExecutor != null) {
            // shutdownNow also discards peak tasks that have not started.
            this.asyncExecutor.shutdownNow();
            this.asyncExecutor = null;
        }

        // stop() passes false and gets onRecordingFinished with null frames; stopAndFinish()
        // passes true and gets onRecordingStopped.
        if (!returnFrames) {
            this.listener.onRecordingFinished(this, this.tag, this.elapsedMs, (ArrayList<short[]>) null);
        } else {
            this.listener.onRecordingStopped(this, this.tag);
        }

        DebugLog.logInfo("SoundRecorder", "Finish recording with time: " + this.timeFormat.format(this.elapsedMs));
        this.tag = null;
    }

    public synchronized boolean prepare(boolean async) {
        // Already READY returns at once; otherwise counters, tag and threshold flags are reset for
        // a new session.
        if (this.state == RecorderState.READY) {
            return true;
        }

        this.peakLevel = this.totalSamples = this.elapsedMs = 0;
        this.tag = null;
        this.startReached = this.maxReached = false;
        this.asyncEnabled = async;
        if (async) {
            // A fresh executor each session, because finishRecording shuts down and nulls the
            // previous one.
            this.asyncExecutor = Executors.newSingleThreadExecutor();
        }

        try {
            this.initRecorder();
            if (this.audioRecord == null) {
                return false;
            }
            this.state = RecorderState.READY;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Acts only from READY. If the listener returns false, the state stays READY and neither the
     * wake lock nor the thread is started.
     */
    public synchronized boolean start(Object tag) {
        if (state != RecorderState.READY) {
            return false;
        }

        this.tag = tag;
        if (!this.listener.onStartRequested(this, tag)) {
            return false;
        }
        this.wakeLock.acquire();

        this.state = RecorderState.RECORDING;
        this.recordThread = new Thread(this);
        this.recordThread.start();

        return true;
    }

    /**
     * The capture thread sees STOPPED and exits, while everything is released here along with the
     * wake lock. finishRecording runs inside this lock, so its listener callback runs on the
     * caller's thread.
     */
    public synchronized boolean stop() {
        if (this.state != RecorderState.RECORDING) {
            return false;
        }
        this.state = RecorderState.STOPPED;
        this.recordThread.interrupt();
        this.recordThread = null;
        this.finishRecording(false);
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }

        return true;
    }

    public synchronized boolean stopAndFinish() {
        if (this.state != RecorderState.RECORDING) {
            return false;
        }

        this.state = RecorderState.STOPPED;
        this.recordThread.interrupt();
        this.recordThread = null;

        this.finishRecording(true);
        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
        return true;
    }

    /**
     * stop() returns false unless recording, so a recorder that was prepared but never started is
     * released here instead.
     */
    public void release() {
        this.stop();
        if (this.audioRecord != null) {
            this.audioRecord.release();
            this.audioRecord = null;
        }

        if (this.wakeLock.isHeld()) {
            this.wakeLock.release();
        }
    }
}
