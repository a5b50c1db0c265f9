// Stand-in for LibVLC-Android's Media: the location the stand-in MediaPlayer opens (a file path or a
// uri); options are accepted and ignored, and release() has nothing to free.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    final String mLocation;

    public Media(LibVLC libVLC, String path) {
        mLocation = path;
    }

    public Media(LibVLC libVLC, Uri uri) {
        mLocation = uri.toString();
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
    }

    public void release() {
    }
}
