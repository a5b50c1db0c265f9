// Stand-in for LibVLC-Android's LibVLC (org.videolan.libvlc): the native library cannot run on the JVM,
// so this holds nothing; players built on it are the stand-in MediaPlayer of this package.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

public class LibVLC {
    public LibVLC(Context context) {
    }

    public LibVLC(Context context, List<String> options) {
    }

    public void release() {
    }
}
