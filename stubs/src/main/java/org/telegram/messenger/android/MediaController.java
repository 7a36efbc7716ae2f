package org.telegram.messenger.android;

import org.telegram.messenger.android.video.VideoEditedInfo;

import java.io.File;

/**
 * Stand-in for the video media controller of the vendored messenger library, which no package
 * registry serves. Only the member the app calls is here. The real class is a whole video
 * transcoding engine (decoder, surface renderer, encoder and muxer); this plain stand-in has none of
 * it, so a conversion always reports failure and leaves output untouched.
 */
public class MediaController {

    /**
     * Would transcode the video described by info into output. This stand-in cannot transcode and
     * always returns false.
     */
    public static boolean convertVideo(VideoEditedInfo info, File output) {
        return false;
    }
}
