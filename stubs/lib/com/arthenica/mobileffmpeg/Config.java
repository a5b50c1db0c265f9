// Stand-in for mobile-ffmpeg's Config (com.arthenica:mobile-ffmpeg 4.4, not served): named pipes made
// with mkfifo in the cache dir, and the one statistics callback the stand-in FFmpeg reports to.
package com.arthenica.mobileffmpeg;

import android.content.Context;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

public class Config {
    private static final AtomicInteger sPipes = new AtomicInteger();
    static volatile StatisticsCallback sStatisticsCallback;

    public static String registerNewFFmpegPipe(Context context) {
        File pipe = new File(context.getCacheDir(), "mf_pipe_" + sPipes.incrementAndGet());
        pipe.delete();
        try {
            Process p = new ProcessBuilder("mkfifo", pipe.getPath()).start();
            return p.waitFor() == 0 ? pipe.getPath() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void closeFFmpegPipe(String path) {
        new File(path).delete();
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        sStatisticsCallback = callback;
    }
}
