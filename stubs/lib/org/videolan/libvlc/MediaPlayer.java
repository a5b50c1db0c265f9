// Stand-in for LibVLC-Android's MediaPlayer: the native player cannot run on the JVM. play() opens the
// media's location (a file path or file:// uri, an http(s) URL, or a TCP connection for rtsp://host:port),
// reads what comes on a background thread and reports Opening, Buffering, Playing, Vout, LengthChanged,
// TimeChanged and EndReached (EncounteredError when it cannot be opened or gives nothing) on the main
// looper. No decoding and no picture: the time runs with the clock (times the rate) while playing; the
// length of a file, or of what an http(s) source sent (kept in a temporary file), is asked of Debian's
// ffprobe (again as it grows) and the media ends when the time reaches it; rtsp ends when it closes.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Each play() of unopened media starts a numbered session on a daemon thread, and end() raises
 * mSession so that loops, late failures and queued events of an older session drop out. The
 * session thread ticks every 250 ms and adds the elapsed clock time multiplied by mRate to mTime,
 * while a second thread only counts the bytes it reads. Unlike LibVLC, nothing is demuxed or
 * decoded.
 */
public class MediaPlayer {
    public static class Event {
        public static final int MediaChanged = 0x100;
        public static final int Opening = 0x102;
        public static final int Buffering = 0x103;
        public static final int Playing = 0x104;
        public static final int Paused = 0x105;
        public static final int Stopped = 0x106;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;
        public static final int TimeChanged = 0x10b;
        public static final int LengthChanged = 0x111;
        public static final int Vout = 0x112;
        public static final int ESAdded = 0x114;

        public final int type;
        private final long mValue;

        Event(int type, long value) {
            this.type = type;
            mValue = value;
        }

        /**
         * Only 0 and 100 are ever reported here, when reading starts and when the first data
         * comes; the real player reports the buffering percentage as it fills.
         */
        public float getBuffering() {
            return mValue;
        }

        public long getTimeChanged() {
            return mValue;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public enum ScaleType {
        SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL, SURFACE_16_9, SURFACE_4_3
    }

    private static final int TICK_MS = 250;
    private static final int FILE_IDLE_MS = 2000;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final IVLCVout mVout = new IVLCVout();
    private volatile EventListener mListener;
    private Media mMedia;
    private volatile int mSession;
    private volatile InputStream mSource;
    private volatile boolean mOpen;
    private volatile boolean mPlaying;
    private volatile long mTime;
    private volatile long mLength;
    private volatile float mRate = 1f;

    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        mListener = listener;
    }

    public IVLCVout getVLCVout() {
        return mVout;
    }

    public synchronized void setMedia(Media media) {
        end();
        mMedia = media;
        mTime = 0;
        mLength = 0;
        post(-1, Event.MediaChanged, 0);
    }

    public synchronized void play() {
        if (mMedia == null || mPlaying)
            return;
        mPlaying = true;
        if (mOpen) {
            post(-1, Event.Playing, 0);
            return;
        }
        final int session = ++mSession;
        final String location = mMedia.mLocation;
        mOpen = true;
        mTime = 0;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                session(session, location);
            }
        }, "libvlc-standin");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void pause() {
        if (!mPlaying)
            return;
        mPlaying = false;
        post(-1, Event.Paused, 0);
    }

    public synchronized void stop() {
        boolean wasOpen = mOpen;
        end();
        mTime = 0;
        if (wasOpen)
            post(-1, Event.Stopped, 0);
    }

    public synchronized void release() {
        end();
        mListener = null;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public long getTime() {
        return mTime;
    }

    /**
     * Unlike LibVLC's seek, this moves only the clock: the source keeps being read in order, no
     * event is posted before the next tick, and the end still comes when the counter reaches the
     * probed length.
     */
    public void setTime(long time) {
        mTime = time;
    }

    public long getLength() {
        return mLength;
    }

    public void setRate(float rate) {
        mRate = rate;
    }

    public void setAspectRatio(String aspect) {
    }

    public void setScale(float scale) {
    }

    public void setVideoScale(ScaleType type) {
    }

    public void updateVideoSurfaces() {
    }

    private void end() {
        mSession++;
        mOpen = false;
        mPlaying = false;
        close(mSource);
        mSource = null;
    }

    /** Delivers an event on the main looper unless it comes from a session since ended (-1: always). */
    private void post(final int session, final int type, final long value) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                EventListener l = mListener;
                if (l != null && (session < 0 || session == mSession))
                    l.onEvent(new Event(type, value));
            }
        });
    }

    private void session(final int session, String location) {
        post(session, Event.Opening, 0);
        File file = null;
        InputStream in;
        OutputStream copy = null;
        try {
            if (location.startsWith("http://") || location.startsWith("https://")) {
                HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
                c.setConnectTimeout(5000);
                in = c.getInputStream();
                file = File.createTempFile("libvlc-http", ".media");
                copy = new FileOutputStream(file);
            } else if (location.startsWith("rtsp://")) {
                Uri uri = Uri.parse(location);
                Socket s = new Socket();
                s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 5000);
                // One DESCRIBE is all that is sent; the stream is never set up or played as a real
                // RTSP client would do it, so only the server's reply bytes are counted.
                s.getOutputStream().write(("DESCRIBE " + location + " RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
                in = s.getInputStream();
            } else {
                file = new File(location.startsWith("file:") ? Uri.parse(location).getPath() : location);
                in = new FileInputStream(file);
            }
        } catch (Exception e) {
            fail(session);
            return;
        }
        synchronized (this) {
            if (session != mSession) {
                close(in);
                close(copy);
                if (copy != null)
                    file.delete();
                return;
            }
            mSource = in;
        }
        post(session, Event.Buffering, 0);

        // The reader counts what comes (an http source's into its temporary file); at a file's end it
        // waits for the file to grow.
        final InputStream src = in;
        final OutputStream out = copy;
        final boolean isFile = file != null && out == null;
        final long[] received = {0, System.currentTimeMillis()};
        final boolean[] closed = {false};
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65536];
                try {
                    while (session == mSession) {
                        int n = src.read(buf);
                        if (n > 0) {
                            if (out != null)
                                out.write(buf, 0, n);
                            received[0] += n;
                            received[1] = System.currentTimeMillis();
                        } else if (n < 0 && isFile) {
                            Thread.sleep(TICK_MS);
                        } else if (n < 0) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // a dropped connection ends the source like its end
                }
                close(out);
                closed[0] = true;
            }
        }, "libvlc-standin-reader");
        reader.setDaemon(true);
        reader.start();

        boolean started = false;
        long probedSize = -1;
        long last = 0;
        try {
            while (session == mSession) {
                Thread.sleep(TICK_MS);
                long now = System.currentTimeMillis();
                boolean finished = closed[0] || (isFile && now - received[1] >= FILE_IDLE_MS);
                if (!started) {
                    if (received[0] == 0) {
                        if (finished) {
                            fail(session);
                            return;
                        }
                        continue;
                    }
                    started = true;
                    last = now;
                    post(session, Event.Buffering, 100);
                    if (mPlaying)
                        post(session, Event.Playing, 0);
                    // Posted as soon as any bytes arrive, whatever they hold; LibVLC reports a
                    // video output only when a decoded video track gets one.
                    post(session, Event.Vout, 0);
                }
                if (file != null && mTime >= mLength && file.length() != probedSize) {
                    probedSize = file.length();
                    long length = probeLength(file);
                    if (length > 0 && length != mLength) {
                        mLength = length;
                        post(session, Event.LengthChanged, length);
                    }
                }
                if (mPlaying) {
                    long time = mTime + (long) ((now - last) * mRate);
                    mTime = mLength > 0 ? Math.min(time, mLength) : time;
                    post(session, Event.TimeChanged, mTime);
                }
                last = now;
                if (finished && (mLength <= 0 || mTime >= mLength)) {
                    synchronized (this) {
                        if (session != mSession)
                            return;
                        mOpen = false;
                        mPlaying = false;
                    }
                    post(session, Event.EndReached, 0);
                    return;
                }
            }
        } catch (InterruptedException e) {
            // ends the session
        } finally {
            close(src);
            if (out != null)
                file.delete();
        }
    }

    private synchronized void fail(int session) {
        if (session != mSession)
            return;
        mOpen = false;
        mPlaying = false;
        post(session, Event.EncounteredError, 0);
    }

    /** The media length in ms as ffprobe reads it, or -1. */
    private static long probeLength(File file) {
        try {
            Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                    "-of", "default=nw=1:nk=1", file.getPath()).redirectErrorStream(true).start();
            String line = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            p.waitFor();
            return (long) (Double.parseDouble(line.trim()) * 1000);
        } catch (Exception e) {
            return -1;
        }
    }

    private static void close(Closeable in) {
        try {
            if (in != null)
                in.close();
        } catch (Exception e) {
            // nothing to do
        }
    }
}
