// Stand-in for LibVLC-Android's IVLCVout (in org.videolan.libvlc as LibVLC 3.1/3.2 had it): keeps the
// view and window size it is given; nothing is drawn.
package org.videolan.libvlc;

import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;

public class IVLCVout {
    private View mView;
    private int mWidth;
    private int mHeight;

    public void setVideoView(SurfaceView view) {
        mView = view;
    }

    public void setVideoView(TextureView view) {
        mView = view;
    }

    public void attachViews() {
    }

    public void detachViews() {
    }

    public void setWindowSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
