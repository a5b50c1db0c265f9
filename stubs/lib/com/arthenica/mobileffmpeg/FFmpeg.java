// Stand-in for mobile-ffmpeg's FFmpeg (com.arthenica:mobile-ffmpeg 4.4, not served): runs Debian's
// /usr/bin/ffmpeg with the same arguments (split on spaces), adding only its progress output on stdout,
// whose output time goes to Config's statistics callback; errors go to stderr.
package com.arthenica.mobileffmpeg;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class FFmpeg {
    private static volatile Process sProcess;
    private static volatile Process sCancelled;

    /** Runs ffmpeg and returns its exit code (255 when cancelled). */
    public static int execute(String command) {
        List<String> args = new ArrayList<>(Arrays.asList("/usr/bin/ffmpeg", "-hide_banner", "-loglevel", "error",
                "-nostdin", "-progress", "pipe:1"));
        args.addAll(Arrays.asList(command.trim().split("\\s+")));
        try {
            Process p = new ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            sProcess = p;
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line;
            while ((line = out.readLine()) != null) {
                StatisticsCallback cb = Config.sStatisticsCallback;
                // out_time_ms is given in microseconds
                if (cb != null && line.startsWith("out_time_ms=") && !line.endsWith("N/A"))
                    cb.apply(new Statistics((int) (Long.parseLong(line.substring(12)) / 1000)));
            }
            int rc = p.waitFor();
            return p == sCancelled ? 255 : rc;
        } catch (Exception e) {
            return 255;
        }
    }

    /** Stops the running ffmpeg; killed if it has not ended a second later (e.g. waiting on a pipe). */
    public static void cancel() {
        final Process p = sProcess;
        if (p == null)
            return;
        sCancelled = p;
        p.destroy();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!p.waitFor(1, TimeUnit.SECONDS))
                        p.destroyForcibly();
                } catch (InterruptedException e) {
                    p.destroyForcibly();
                }
            }
        }).start();
    }
}
