package unnamed;

/**
 * Playback state for an audio row. Duration starts at 1, not 0, so a position-over-duration ratio
 * never divides by zero before the real length is known.
 */
public class AudioState extends ChatRowViewState {

    private boolean playing;
    private int duration;
    private int position;
    private int buffered;
    private boolean looping;
    private boolean prepared;
    private int bytePosition;
    private boolean retrieved;
    private boolean cloudingStarted;

    public AudioState() {
        playing = false;
        duration = 1;
        position = 0;
        buffered = 0;
        looping = false;
        prepared = false;
    }

    /**
     * The playback fields are read and written under the object lock. looping and prepared are
     * not.
     */
    public synchronized boolean isPlaying() {
        return playing;
    }

    public synchronized void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public synchronized int getDuration() {
        return duration;
    }

    public synchronized void setDuration(int duration) {
        this.duration = duration;
    }

    public synchronized int getPosition() {
        return position;
    }

    public synchronized void setPosition(int position) {
        this.position = position;
    }

    public synchronized int getBuffered() {
        return buffered;
    }

    public synchronized void setBuffered(int buffered) {
        this.buffered = buffered;
    }

    public boolean isLooping() {
        return looping;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }

    /**
     * Byte offset of the next frame header in the voice file, so playback can resume there.
     */
    public synchronized int getBytePosition() {
        return bytePosition;
    }

    public synchronized void setBytePosition(int bytePosition) {
        this.bytePosition = bytePosition;
    }

    /**
     * Set once the voice data has been fetched again from the server, so the row can swap its
     * cloud button for the play button; cleared when that swap is done.
     */
    public boolean isRetrieved() {
        return retrieved;
    }

    public void setRetrieved(boolean retrieved) {
        this.retrieved = retrieved;
    }

    /**
     * True while the cloud-to-play swap animation runs, so a rebind does not start it again.
     */
    public boolean isCloudingStarted() {
        return cloudingStarted;
    }

    public void setCloudingStarted(boolean cloudingStarted) {
        this.cloudingStarted = cloudingStarted;
    }
}
