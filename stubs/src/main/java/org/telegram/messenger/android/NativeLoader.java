/*
 * Stand-in for the native-library loader of the video-conversion library
 * (org.telegram.messenger.android), which no package registry serves. The app ships none of that
 * library's native code, so there is nothing to load and the call does nothing.
 */
package org.telegram.messenger.android;

import android.content.Context;

public class NativeLoader {
    public static synchronized void initNativeLibs(Context context) {
    }
}
