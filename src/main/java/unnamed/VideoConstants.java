/*
 * Names the .mp4 extension as a shared video file suffix.
 */
package unnamed;

public class VideoConstants {
    public static final String VIDEO_EXTENSION = ".mp4";
}
