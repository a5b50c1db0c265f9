/*
 * Plays recorded NVR video for a chosen time range through the vendor network SDK and renders it
 * with its play SDK. setVideoInit checks that the device answers, gets the shared NetSDKLib login
 * and opens a play port bound to mVideoView; only when every step succeeds does bPlaySdkOpen let
 * playback start. Each play request ends the running playback and asks the device for a time
 * range. NvrfDataCallBack feeds the returned stream data into the play port, while the display
 * callback reports played seconds and detects the end. mPlaybackHandle is shared by the
 * synchronized play and stop methods and the end-of-download callback, and setVideoClear releases
 * the port, the login and the view, so it comes last.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.os.Handler;
import android.view.SurfaceHolder;

import com.company.NetSDK.CB_fDataCallBack;
import com.company.NetSDK.CB_fDownLoadPosCallBack;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_TIME;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;

import java.util.Calendar;

import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.web.CamParam;
import kr.co.galnevia.galnevia.web.CamURLConn;

public class InnDownNvr extends InnDown {

    /**
     * Handle of the running playback; 0 means none, which the play methods check before stopping
     * the previous one.
     */
    private long mPlaybackHandle = 0;
    /**
     * Play port taken in setVideoInit and passed to every play SDK call in this class.
     */
    private int mPlayPort = 0;
    private int mRetryNvr = 0;
    /**
     * One data callback instance is reused for every playback request.
     */
    private NvrfDataCallBack mCallback = new NvrfDataCallBack();
    private NetSDKLib mSdkLib;
    /**
     * True only after the stream is opened, playing on the view and sharing sound; play requests
     * return early while it is false, and setVideoClear frees the port resources only when it is
     * true.
     */
    private boolean bPlaySdkOpen = false;
    private boolean mIsVideoPlaying = false;
    private boolean mIsUserVideoPause = false;
    /**
     * Stamp of the previously displayed frame, compared against each new one in the display
     * callback.
     */
    private int mLastStamp = 0;

    @Override
    protected void setVideoInit() {
        mNvrType = NVR;

        // The reachability check uses the port with every "40" replaced by "50", so port 4000 is
        // checked as 5000, while the login below uses the unchanged port.
        new CamParam("http://" + mIp + ":" + mPort.replace("40", "50"),  new CamURLConn.NetworkListener() {
            @Override
            public void onResult(final int netCode, String json, int apiCode) {
                // Handling moves to the UI thread before the error dialog is shown or the SDK is
                // touched.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(netCode == -1) {
                            showVideoErrorDialog();
                        } else {
                            // Reuses the shared login if one exists; mPort must parse as an
                            // integer or this throws.
                            mSdkLib = NetSDKLib.getInstance(mId, mPw, mIp, Integer.parseInt(mPort));
                            mPlayPort = IPlaySDK.PLAYGetFreePort();
                            // The port is opened on a worker thread and bPlaySdkOpen is set there,
                            // so a play request made before it finishes returns without playing.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // These SDK calls report failure with 0; the stream buffer is
                                    // 10 * 1024 * 1024 = 10,485,760 bytes.
                                    boolean ok = (IPlaySDK.PLAYOpenStream(mPlayPort, null, 0, 10 * 1024 * 1024) == 0 ? false : true);
                                    IPlaySDK.PLAYSetStreamOpenMode(mPlayPort, 0x01);

                                    if(ok) {
                                        ok = (IPlaySDK.PLAYPlay(mPlayPort, mVideoView) == 0 ? false : true);

                                        if (ok) {
                                            ok = (IPlaySDK.PLAYPlaySoundShare(mPlayPort) == 0 ? false : true);
                                            // Each failure undoes the steps that succeeded, in
                                            // reverse order, and then shows the connection error.
                                            if(!ok) {
                                                IPlaySDK.PLAYStop(mPlayPort);
                                                IPlaySDK.PLAYCloseStream(mPlayPort);
                                                setViewStatus(true, "NVR 연결오류");
                                            } else {
                                                bPlaySdkOpen = true;
                                                // Whenever the surface is created again, the play
                                                // port is bound to it anew.
                                                mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
                                                    @Override
                                                    public void surfaceCreated(SurfaceHolder holder) {
                                                        IPlaySDK.InitSurface(mPlayPort, mVideoView);
                                                    }

                                                    @Override
                                                    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                                                    }

                                                    @Override
                                                    public void surfaceDestroyed(SurfaceHolder holder) {
                                                    }
                                                });
                                            }
                                        } else {
                                            IPlaySDK.PLAYCloseStream(mPlayPort);
                                            setViewStatus(true, "NVR 연결오류");
                                        }
                                    } else {
                                        setViewStatus(true, "NVR 연결오류");
                                    }
                                }
                            }).start();
                        }
                    }
                });
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // A Handler made here posts to the calling thread's looper, so 500 ms after resume the UI
        // thread restarts playback from the seek bar's current range, if the seek bar exists.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mSeek != null)
                    setVideoPlay(mSeek.getCalendar());
            }
        }, 500);

    }

    @Override
    protected synchronized void setVideoPlay(final Calendar[] cal) {
        super.setVideoPlay(cal);
        mRetryNvr = 0;

            if(0 != mPlaybackHandle) {
               setVideoStop();
            }

            if(!bPlaySdkOpen) {
                return;
            }

            NET_TIME stTimeStart = new NET_TIME();
            NET_TIME stTimeEnd = new NET_TIME();
            getPlaybackTime(cal, stTimeStart, stTimeEnd);
            TestDownLoadPosCallBack callback = new TestDownLoadPosCallBack();
            // Device channels count from zero here: mCh "1" requests channel 0. Download progress
            // goes to the position callback and stream data to mCallback.
            mPlaybackHandle = INetSDK.PlayBackByTimeEx(mSdkLib.getHandle(), Integer.parseInt(mCh) - 1, stTimeStart, stTimeEnd, callback, mCallback);
                if (mPlaybackHandle == 0) {
                    setViewStatus(true, "NVR 연결오류");
                    return;
                }

            // Played time and buffers are reset so the counter starts at zero for the new range.
            IPlaySDK.PLAYSetPlayedTimeEx(mPlayPort, 0);
            IPlaySDK.PLAYResetBuffer(mPlayPort, 1);
            IPlaySDK.PLAYResetBuffer(mPlayPort, 3);
            IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, new IPlaySDKCallBack.fDisplayCBFun() {
                @Override
                public void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, long lUser) {
                    // An unchanged stamp means no new frame arrived: playback has finished
                    if (mLastStamp == nStamp) {
                        setViewStatus(true, "재생완료");
                        IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, null, mPlaybackHandle);
                    } else {
                        mLastStamp = nStamp;
                        // Played time comes in milliseconds and is shown in whole seconds: 65,300
                        // ms shows as 65.
                        setViewPlayTime(true, IPlaySDK.PLAYGetPlayedTimeEx(mPlayPort) / 1000);
                    }
                }
            }, mPlaybackHandle);
    }

    @Override
    protected synchronized void setVideoBackPlay(Calendar[] cal) {
        super.setVideoBackPlay(cal);
        mRetryNvr = 0;

        if(0 != mPlaybackHandle) {
            setVideoStop();
        }

        if(!bPlaySdkOpen) {
            return;
        }

        NET_TIME stTimeStart = new NET_TIME();
        NET_TIME stTimeEnd = new NET_TIME();
        getPlaybackTimeBackPlay(cal, stTimeStart, stTimeEnd);
        TestDownLoadPosCallBack callback = new TestDownLoadPosCallBack();
        mPlaybackHandle = INetSDK.PlayBackByTimeEx(mSdkLib.getHandle(), Integer.parseInt(mCh) - 1, stTimeStart, stTimeEnd, callback, mCallback);
        if (mPlaybackHandle == 0) {
            setViewStatus(true, "NVR 연결오류");
            return;
        }

        IPlaySDK.PLAYSetPlayedTimeEx(mPlayPort, 0);
        IPlaySDK.PLAYResetBuffer(mPlayPort, 1);
        IPlaySDK.PLAYResetBuffer(mPlayPort, 3);
        IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, new IPlaySDKCallBack.fDisplayCBFun() {
            @Override
            public void invoke(int nPort, byte[] pBuf, int nSize, int nWidth, int nHeight, int nStamp, int nType, long lUser) {
                // An unchanged stamp means no new frame arrived: playback has finished
                if (mLastStamp == nStamp) {
                    setViewStatus(true, "재생완료");
                    IPlaySDK.PLAYSetDisplayCallBack(mPlayPort, null, mPlaybackHandle);
                } else {
                    mLastStamp = nStamp;
                    setViewPlayTime(true, IPlaySDK.PLAYGetPlayedTimeEx(mPlayPort) / 1000);
                }
            }
        }, mPlaybackHandle);
    }


    @Override
    protected synchronized void setVideoStop() {
        INetSDK.StopPlayBack(mPlaybackHandle);
        mPlaybackHandle = 0;
    }

    @Override
    protected void setVideoClear() {
        setVideoStop();
        IPlaySDK.UinitSurface(mPlayPort);
        if(bPlaySdkOpen) {
            IPlaySDK.PLAYStopSoundShare(mPlayPort);
            IPlaySDK.PLAYStop(mPlayPort);
            IPlaySDK.PLAYCloseStream(mPlayPort);
            IPlaySDK.PLAYReleasePort(mPlayPort);
        }
        if(mSdkLib != null)
            mSdkLib.cleanup();

        mVideoView.destroyDrawingCache();
        mVideoView = null;
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
    }

    public class NvrfDataCallBack implements CB_fDataCallBack {
        @Override
        public int invoke(long lPlayHandle, int nDataType, byte[] pBuffer, int nBufferSize) {
            if(nDataType == 0) {
                return IPlaySDK.PLAYInputData(mPlayPort, pBuffer, pBuffer.length);
            }
            return 0;
        }
    }

    public class TestDownLoadPosCallBack implements CB_fDownLoadPosCallBack {
        @Override
        public void invoke(final long lPlayHandle, int dwTotalSize, int dwDownLoadSize) {
            if (-1 == dwDownLoadSize) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the playback that ended is stopped, not one started since
                        synchronized (InnDownNvr.this) {
                            if (lPlayHandle == mPlaybackHandle) {
                                setVideoStop();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Copies both calendars into the SDK time structs; Calendar months count from 0, so January
     * (0) becomes 1.
     */
    private void getPlaybackTime(Calendar[] cal, NET_TIME stTimeStart, NET_TIME stTimeEnd) {
        stTimeStart.dwYear = cal[0].get(Calendar.YEAR);
        stTimeStart.dwMonth = cal[0].get(Calendar.MONTH)+1;
        stTimeStart.dwDay = cal[0].get(Calendar.DAY_OF_MONTH);
        stTimeStart.dwHour = cal[0].get(Calendar.HOUR_OF_DAY);
        stTimeStart.dwMinute = cal[0].get(Calendar.MINUTE);
        stTimeStart.dwSecond = cal[0].get(Calendar.SECOND);

        stTimeEnd.dwYear = cal[1].get(Calendar.YEAR);
        stTimeEnd.dwMonth = cal[1].get(Calendar.MONTH)+1;
        stTimeEnd.dwDay = cal[1].get(Calendar.DAY_OF_MONTH);
        stTimeEnd.dwHour = cal[1].get(Calendar.HOUR_OF_DAY);
        stTimeEnd.dwMinute = cal[1].get(Calendar.MINUTE);
        stTimeEnd.dwSecond = cal[1].get(Calendar.SECOND);

    }

    /**
     * The end is cal[1] and the start is mPrevSec seconds earlier. cal[1] is moved back in place,
     * so afterwards the caller's calendar holds the start time. With cal[1] at 12:00:30 and
     * mPrevSec 30, the range is 12:00:00 to 12:00:30.
     */
    private void getPlaybackTimeBackPlay(Calendar[] cal, NET_TIME stTimeStart, NET_TIME stTimeEnd) {
        stTimeEnd.dwYear = cal[1].get(Calendar.YEAR);
        stTimeEnd.dwMonth = cal[1].get(Calendar.MONTH)+1;
        stTimeEnd.dwDay = cal[1].get(Calendar.DAY_OF_MONTH);
        stTimeEnd.dwHour = cal[1].get(Calendar.HOUR_OF_DAY);
        stTimeEnd.dwMinute = cal[1].get(Calendar.MINUTE);
        stTimeEnd.dwSecond = cal[1].get(Calendar.SECOND);

        cal[1].add(Calendar.SECOND, -mPrevSec);

        stTimeStart.dwYear = cal[1].get(Calendar.YEAR);
        stTimeStart.dwMonth = cal[1].get(Calendar.MONTH)+1;
        stTimeStart.dwDay = cal[1].get(Calendar.DAY_OF_MONTH);
        stTimeStart.dwHour = cal[1].get(Calendar.HOUR_OF_DAY);
        stTimeStart.dwMinute = cal[1].get(Calendar.MINUTE);
        stTimeStart.dwSecond = cal[1].get(Calendar.SECOND);
    }

    @Override
    void videoSpeed(int rate) {
        switch (rate) {
            case -1:
                IPlaySDK.PLAYSetPlaySpeed(mPlayPort, 0.5f);
                break;
            case 1:
                IPlaySDK.PLAYSetPlaySpeed(mPlayPort, 1f);
                break;
            case 2:
                IPlaySDK.PLAYSetPlaySpeed(mPlayPort, 2f);
                break;
            case 3:
                IPlaySDK.PLAYSetPlaySpeed(mPlayPort, 3f);
                break;
        }
    }
}
