// Stand-in for mobile-ffmpeg's Statistics (com.arthenica:mobile-ffmpeg 4.4, not served): the output time
// of a running ffmpeg.
package com.arthenica.mobileffmpeg;

public class Statistics {
    private final int mTime;

    public Statistics(int time) {
        mTime = time;
    }

    /** Milliseconds of output written so far. */
    public int getTime() {
        return mTime;
    }
}
