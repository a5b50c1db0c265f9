// Stand-in for the club NVR's device SDK (NetSDK, not served; its native part cannot run
// here): a login gives a handle only when the device address accepts a TCP connection (0 otherwise).
// Real play and playback by time give handles for a logged-in handle and send, on a background
// thread, one block of stand-in data per second of video (the stand-in IPlaySDK plays a block as one
// second); playback reports its position over the requested range and ends with -1.
package com.company.NetSDK;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class INetSDK {
    /** Bytes of one second of video, as the stand-in IPlaySDK counts them. */
    private static final int BYTES_PER_SEC = 8000;

    private static final AtomicLong sNextHandle = new AtomicLong(1);
    private static final Set<Long> sLogins = ConcurrentHashMap.newKeySet();
    private static final Map<Long, Stream> sStreams = new ConcurrentHashMap<>();
    private static int sConnectWait = 5000;
    private static int sConnectTries = 1;

    private static class Stream {
        final long mLogin;
        volatile boolean mStopped;
        volatile int mSeek = -1;

        Stream(long login) {
            mLogin = login;
        }
    }

    public static void LoadLibrarys() {
    }

    public static boolean Init(CB_fDisConnect cbDisConnect) {
        return true;
    }

    public static void SetAutoReconnect(CB_fHaveReConnect cbHaveReconnect) {
    }

    /**
     * In this stub the param is ignored, so connect waits and retries come only from
     * SetConnectTime, whereas a real device SDK applies the network settings passed here.
     */
    public static void SetNetworkParam(NET_PARAM param) {
    }

    public static void SetConnectTime(int waitMs, int tries) {
        sConnectWait = waitMs;
        sConnectTries = Math.max(tries, 1);
    }

    /**
     * In this stub user, pwd, specCap, capParam, deviceInfo and error go unused: any address that
     * accepts a TCP connection logs in whatever the credentials, and deviceInfo is never filled
     * in, whereas a real device login checks the user and password.
     */
    public static long LoginEx(String ip, int port, String user, String pwd, int specCap, Object capParam,
                               NET_DEVICEINFO deviceInfo, Integer error) {
        for (int i = 0; i < sConnectTries; i++) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(ip, port), sConnectWait);
                long handle = sNextHandle.getAndIncrement();
                sLogins.add(handle);
                return handle;
            } catch (Exception e) {
                // tried again up to the tries of SetConnectTime
            }
        }
        return 0;
    }

    public static boolean Logout(long login) {
        for (Map.Entry<Long, Stream> e : sStreams.entrySet()) {
            if (e.getValue().mLogin == login)
                stop(e.getKey());
        }
        return sLogins.remove(login);
    }

    public static void Cleanup() {
        for (Long handle : sStreams.keySet())
            stop(handle);
        sLogins.clear();
    }

    /**
     * In this stub channel and streamType go unused, so every channel of a login yields the same
     * zero-filled blocks rather than that camera's video.
     */
    public static long RealPlayEx(long login, int channel, int streamType) {
        return open(login);
    }

    public static boolean SetRealDataCallBackEx(final long real, final CB_fRealDataCallBackEx cb, int flag) {
        final Stream s = sStreams.get(real);
        if (s == null)
            return false;
        start(new Runnable() {
            @Override
            public void run() {
                while (!s.mStopped) {
                    byte[] block = new byte[BYTES_PER_SEC];
                    cb.invoke(real, 0, block, block.length, 0);
                    pause(1000);
                }
            }
        });
        return true;
    }

    public static boolean StopRealPlayEx(long real) {
        return stop(real);
    }

    public static long PlayBackByTimeEx(long login, int channel, NET_TIME start, NET_TIME stop,
                                        final CB_fDownLoadPosCallBack posCb, final CB_fDataCallBack dataCb) {
        final int total = (int) ((millis(stop) - millis(start)) / 1000);
        if (total <= 0)
            return 0;
        final long handle = open(login);
        if (handle == 0)
            return 0;
        final Stream s = sStreams.get(handle);
        start(new Runnable() {
            @Override
            public void run() {
                pause(100);
                int pos = 0;
                while (!s.mStopped && pos < total) {
                    if (s.mSeek >= 0) {
                        pos = Math.min(s.mSeek, total);
                        s.mSeek = -1;
                        continue;
                    }
                    byte[] block = new byte[BYTES_PER_SEC];
                    if (dataCb == null)
                        pause(1000);
                    while (dataCb != null && !s.mStopped && s.mSeek < 0 && dataCb.invoke(handle, 0, block, block.length) == 0)
                        pause(40);
                    if (s.mStopped || s.mSeek >= 0)
                        continue;
                    pos++;
                    if (posCb != null)
                        posCb.invoke(handle, total, pos);
                }
                if (!s.mStopped && posCb != null)
                    posCb.invoke(handle, total, -1);
            }
        });
        return handle;
    }

    public static boolean SeekPlayBack(long playback, int offsetSec, int offsetByte) {
        Stream s = sStreams.get(playback);
        if (s == null || offsetSec < 0)
            return false;
        s.mSeek = offsetSec;
        return true;
    }

    public static boolean StopPlayBack(long playback) {
        return stop(playback);
    }

    private static long open(long login) {
        if (!sLogins.contains(login))
            return 0;
        long handle = sNextHandle.getAndIncrement();
        sStreams.put(handle, new Stream(login));
        return handle;
    }

    private static boolean stop(long handle) {
        Stream s = sStreams.remove(handle);
        if (s == null)
            return false;
        s.mStopped = true;
        return true;
    }

    private static long millis(NET_TIME t) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set((int) t.dwYear, (int) t.dwMonth - 1, (int) t.dwDay, (int) t.dwHour, (int) t.dwMinute, (int) t.dwSecond);
        return c.getTimeInMillis();
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r, "netsdk-standin");
        t.setDaemon(true);
        t.start();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
