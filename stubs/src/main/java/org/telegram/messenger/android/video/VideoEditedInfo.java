package org.telegram.messenger.android.video;

/**
 * Stand-in for the edit settings (source, trim range, size, bitrate) that the vendored messenger
 * library's video transcoder takes. No registry serves that library, and the app only passes this
 * type through to MediaController.convertVideo, so it has no members here.
 */
public class VideoEditedInfo {
}
