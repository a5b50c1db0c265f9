// Stand-in for the club NVR's player SDK (PlaySDK, not served; its native decoder cannot run
// here). Each port keeps its state (open, playing, paused, speed, played time) and answers non-zero on
// success. No decoding and no picture: the data put in is counted as video time (8000 bytes are one
// second, as the stand-in INetSDK sends them), a port takes up to 5 s ahead of what it played, and while
// playing a background thread uses it up at the speed, showing a frame each 40 ms to the display
// callback; when the data has run out the last frame is shown again each second.
package com.company.PlaySDK;

import android.view.SurfaceView;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps one Port record per number in a static map guarded by the class lock, and any call creates
 * the record for a number it has not seen. PLAYInputData takes data while fewer than 40000 bytes
 * wait, and the daemon thread that PLAYPlay starts turns that count into played time at the set
 * speed.
 */
public class IPlaySDK {
    private static final int BYTES_PER_SEC = 8000;
    private static final int AHEAD_MS = 5000;
    private static final int FRAME_MS = 40;

    private static final Map<Integer, Port> sPorts = new HashMap<>();
    private static int sNextPort = 1;

    private static class Port {
        boolean mOpen;
        boolean mPlaying;
        boolean mPaused;
        float mSpeed = 1f;
        long mBuffered;
        long mPlayedMs;
        boolean mShown;
        long mLastFrame;
        IPlaySDKCallBack.fDisplayCBFun mDisplay;
        long mUser;
        Thread mRenderer;
    }

    public static synchronized int PLAYGetFreePort() {
        while (sPorts.containsKey(sNextPort))
            sNextPort++;
        port(sNextPort);
        return sNextPort++;
    }

    public static synchronized int PLAYReleasePort(int port) {
        sPorts.remove(port);
        return 1;
    }

    public static synchronized int PLAYOpenStream(int port, byte[] fileHeadBuf, int size, int bufPoolSize) {
        Port p = port(port);
        p.mOpen = true;
        p.mPlaying = false;
        p.mPaused = false;
        p.mSpeed = 1f;
        p.mBuffered = 0;
        p.mPlayedMs = 0;
        p.mShown = false;
        return 1;
    }

    /**
     * The mode is ignored, and only whether the stream is open decides the answer; the real call
     * sets the stream mode.
     */
    public static synchronized int PLAYSetStreamOpenMode(int port, int mode) {
        return port(port).mOpen ? 1 : 0;
    }

    /**
     * The view is not used here, while the real PlaySDK draws the decoded video into it.
     */
    public static synchronized int PLAYPlay(final int port, SurfaceView view) {
        final Port p = port(port);
        if (!p.mOpen)
            return 0;
        p.mPlaying = true;
        p.mPaused = false;
        p.mSpeed = 1f;
        if (p.mRenderer == null) {
            p.mRenderer = new Thread(new Runnable() {
                @Override
                public void run() {
                    render(port, p);
                }
            }, "playsdk-standin");
            p.mRenderer.setDaemon(true);
            p.mRenderer.start();
        }
        return 1;
    }

    /**
     * No sound is played here, unlike the real call.
     */
    public static synchronized int PLAYPlaySoundShare(int port) {
        return port(port).mOpen ? 1 : 0;
    }

    public static synchronized int PLAYStopSoundShare(int port) {
        return 1;
    }

    public static synchronized int PLAYStop(int port) {
        Port p = port(port);
        p.mPlaying = false;
        return 1;
    }

    public static synchronized int PLAYCloseStream(int port) {
        Port p = port(port);
        p.mOpen = false;
        p.mPlaying = false;
        p.mBuffered = 0;
        p.mDisplay = null;
        return 1;
    }

    public static synchronized int PLAYInputData(int port, byte[] buf, int size) {
        Port p = port(port);
        if (!p.mOpen || p.mBuffered >= (long) AHEAD_MS * BYTES_PER_SEC / 1000)
            return 0;
        p.mBuffered += size;
        return 1;
    }

    public static synchronized int PLAYPause(int port, short pause) {
        Port p = port(port);
        if (!p.mOpen || !p.mPlaying)
            return 0;
        p.mPaused = pause != 0;
        return 1;
    }

    public static synchronized int PLAYFast(int port) {
        Port p = port(port);
        if (!p.mPlaying)
            return 0;
        p.mSpeed = Math.min(p.mSpeed * 2, 64f);
        return 1;
    }

    public static synchronized int PLAYSlow(int port) {
        Port p = port(port);
        if (!p.mPlaying)
            return 0;
        p.mSpeed = Math.max(p.mSpeed / 2, 1f / 64);
        return 1;
    }

    public static synchronized int PLAYSetPlaySpeed(int port, float speed) {
        Port p = port(port);
        if (!p.mOpen || speed <= 0)
            return 0;
        p.mSpeed = speed;
        return 1;
    }

    /** type 1 (BUF_VIDEO_SRC) drops the data not played yet; the render buffer (3) holds none. */
    public static synchronized int PLAYResetBuffer(int port, int type) {
        Port p = port(port);
        if (type == 1)
            p.mBuffered = 0;
        p.mShown = false;
        return 1;
    }

    public static synchronized int PLAYSetPlayedTimeEx(int port, int ms) {
        Port p = port(port);
        p.mPlayedMs = ms;
        p.mShown = false;
        return 1;
    }

    public static synchronized int PLAYGetPlayedTimeEx(int port) {
        return (int) port(port).mPlayedMs;
    }

    public static synchronized int PLAYSetDisplayCallBack(int port, IPlaySDKCallBack.fDisplayCBFun cb, long user) {
        Port p = port(port);
        p.mDisplay = cb;
        p.mUser = user;
        return 1;
    }

    public static int InitSurface(int port, SurfaceView view) {
        return 1;
    }

    public static int UinitSurface(int port) {
        return 1;
    }

    private static Port port(int port) {
        Port p = sPorts.get(port);
        if (p == null) {
            p = new Port();
            sPorts.put(port, p);
        }
        return p;
    }

    private static void render(int port, Port p) {
        while (true) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            IPlaySDKCallBack.fDisplayCBFun cb = null;
            long user = 0;
            int stamp = 0;
            synchronized (IPlaySDK.class) {
                if (!p.mOpen) {
                    p.mRenderer = null;
                    return;
                }
                if (!p.mPlaying || p.mPaused)
                    continue;
                long now = System.currentTimeMillis();
                long take = Math.min(p.mBuffered, (long) (FRAME_MS * p.mSpeed * BYTES_PER_SEC / 1000));
                if (take > 0) {
                    p.mBuffered -= take;
                    p.mPlayedMs += take * 1000 / BYTES_PER_SEC;
                    p.mShown = true;
                } else if (!p.mShown || now - p.mLastFrame < 1000) {
                    continue;
                }
                p.mLastFrame = now;
                cb = p.mDisplay;
                user = p.mUser;
                stamp = (int) p.mPlayedMs;
            }
            // The real PlaySDK passes the decoded frame and its size; here the buffer is always
            // empty, the size 0 and the frame 704 by 480.
            if (cb != null)
                cb.invoke(port, new byte[0], 0, 704, 480, stamp, 0, user);
        }
    }
}
