/*
 * Shows a live camera stream from a network video recorder. onCreate reads the connection details
 * and a 1-based channel from the Intent. A worker thread then logs in through NetSDKLib and opens
 * a real-play session with INetSDK. It also opens a PlaySDK port drawn on the surface view and
 * registers a callback that pushes received data into that port. The worker thread then stays in
 * its own Looper until onDestroy stops playback, logs out and quits that Looper, while Back and
 * the close button both ask for confirmation before finishing.
 */
package kr.co.galnevia.galnevia.timeplayback;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.company.NetSDK.CB_fRealDataCallBackEx;
import com.company.NetSDK.CFG_DSPENCODECAP_INFO;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.SDKDEV_DSP_ENCODECAP_EX;
import com.company.PlaySDK.IPlaySDK;
import com.company.PlaySDK.IPlaySDKCallBack;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.movieinndown.NetSDKLib;
import kr.co.galnevia.galnevia.util.KbiSurfaceView;

@SuppressWarnings({"AddJavascriptInterface", "ConstantConditions", "FieldCanBeLocal", "ResultOfMethodCallIgnored", "TryWithIdenticalCatches"})
public class LiveActivity extends AppCompatActivity {

    final static String _TAG = "kbi";
    private Resources mRes;

    TestRealDataCallBackEx m_callback = new TestRealDataCallBackEx();
    TestVideoDataCallBack m_VideoCallback = new TestVideoDataCallBack();

    private KbiSurfaceView m_PlayView;
    private NetSDKLib mSdkLib;
    static NET_DEVICEINFO deviceInfo;
    // Static, so it is shared by every instance, and each onCreate overwrites it with the Intent's
    // channel minus one.
    static int m_nGlobalChn = 0;
    static boolean m_speedCtrl = false;

    private SDKDEV_DSP_ENCODECAP_EX stEncodeCapOld = new SDKDEV_DSP_ENCODECAP_EX();
    private CFG_DSPENCODECAP_INFO stEncodeCapNew = new CFG_DSPENCODECAP_INFO();

    // Real-play handle from RealPlayEx: -1 before playback is attempted, 0 when RealPlayEx fails.
    private long lRealHandle = -1;
    // Written on the worker thread after Looper.prepare() and read by onDestroy on the main
    // thread, hence volatile; it stays null if login failed or setup never reached the Looper.
    private volatile Looper mLooper;
    // PlaySDK port that the data callback feeds and StopRealPlay releases.
    private int nPort = 0;
    private int nSpecCap = 20;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_activity);

        mRes = getResources();
        final String strIp = getIntent().getStringExtra("nvrIP");
        final String strPort = getIntent().getStringExtra("recorderPort");
        final String strUser = getIntent().getStringExtra("recorderID");
        final String strPassword = getIntent().getStringExtra("recorderPwd");
        final String strNvrType = getIntent().getStringExtra("nvrtype");
        // The Intent carries a 1-based channel while RealPlayEx takes it 0-based, so "3" becomes
        // 2; a missing or non-numeric extra makes Integer.parseInt throw NumberFormatException
        // here.
        m_nGlobalChn = Integer.parseInt(getIntent().getStringExtra("cameraChannel")) - 1;

        Log.e(_TAG,"IP : " + strIp + " Port : " + strPort + " Ch : " + m_nGlobalChn);

        m_PlayView = findViewById(R.id.view_PlayWindow);
        m_PlayView.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceCreated(@NonNull SurfaceHolder holder) {
            }
            public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
                // Pins the surface buffer to the size just reported for it.
                holder.setFixedSize(width, height);
            }
            public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
            }
        });

        // Login and stream setup wait on the network, so they run off the main thread and post any
        // dialog back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mSdkLib = NetSDKLib.getInstance(strUser, strPassword, strIp, Integer.parseInt(strPort));
                // A login handle of 0 means the login failed; the dialog's only button closes the
                // activity.
                if (mSdkLib.getHandle() == 0) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this);
                            builder.setTitle("오류");
                            builder.setMessage("클럽 영상 서버연결이 원활하지 않습니다.\n");
                            builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                            AlertDialog dlg = builder.create();
                            dlg.show();
                            Log.d(_TAG, "   > Error >> ");
                        }
                    });
                } else if (isDestroyed()) {
                    // Closed while logging in: onDestroy found no login to close, so it is closed here.
                    mSdkLib.logout();
                } else {
                    // Gives this worker thread a Looper. Looper.loop() below blocks, so the thread
                    // keeps running after playback starts, until onDestroy quits the Looper.
                    Looper.prepare();
                    mLooper = Looper.myLooper();
                    Log.d(_TAG, "   > SDK_RType_Realplay ");
                    // The data callback is registered only after StartRealPlay has opened both the
                    // stream and the play port, so incoming data finds an open port.
                    if (StartRealPlay(0)) {
                        m_callback = new TestRealDataCallBackEx();
                        m_VideoCallback = new TestVideoDataCallBack();
                        if (lRealHandle != 0) {
                            INetSDK.SetRealDataCallBackEx(lRealHandle, m_callback, 1);
                        }
                    }
                    Looper.loop();
                }
            }
        }).start();


        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseDialog();
            }
        });
    }

    // Opens playback in steps that must run in order: RealPlayEx on the logged-in handle, then a
    // free PlaySDK port opened with 2 * 1024 * 1024 = 2097152 as its last argument, then play on
    // m_PlayView, then shared sound. A failing PlaySDK step undoes the PlaySDK steps before it and
    // returns false. nStreamType goes straight to RealPlayEx, and onCreate passes 0.
    public boolean StartRealPlay(int nStreamType) {
        lRealHandle = INetSDK.RealPlayEx(mSdkLib.getHandle(), m_nGlobalChn, nStreamType);
        if (lRealHandle == 0) {
            ToolKits.showErrorMessage(this, "RealPlayEx " + mRes.getString(R.string.info_failed));
            return false;
        }

        nPort = IPlaySDK.PLAYGetFreePort();
        boolean bRet = IPlaySDK.PLAYOpenStream(nPort, null, 0, 2 * 1024 * 1024) != 0;
        if(!bRet) { return false; }

        bRet = IPlaySDK.PLAYPlay(nPort, m_PlayView) != 0;
        if(!bRet) {
            IPlaySDK.PLAYCloseStream(nPort);
            return false;
        }
        bRet = IPlaySDK.PLAYPlaySoundShare(nPort) != 0;
        if(!bRet) {
            IPlaySDK.PLAYStop(nPort);
            IPlaySDK.PLAYCloseStream(nPort);
            return false;
        }
        return true;
    }

    // Tears down in the reverse of StartRealPlay, PlaySDK port first and the network stream last.
    // Any exception is printed and swallowed, so onDestroy still goes on to log out.
    public void StopRealPlay() {
        try {
            IPlaySDK.PLAYStop(nPort);
            IPlaySDK.PLAYStopSoundShare(nPort);
            IPlaySDK.PLAYCloseStream(nPort);

            INetSDK.StopRealPlayEx(lRealHandle);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Stops playback before logging out because the stream was opened on the login handle.
    // Quitting the Looper lets Looper.loop() return so the worker thread ends.
    @Override
    protected void onDestroy() {
        super.onDestroy();

        StopRealPlay();
        if (mSdkLib != null) {
            mSdkLib.logout();
        }
        if (mLooper != null) {
            mLooper.quit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on only while the activity is visible, because onStop clears the flag
        // set here.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        showCloseDialog();

    }

    // Hands stream data from NetSDK to the PlaySDK port; only data type 0 is forwarded and every
    // other type is dropped.
    public class TestRealDataCallBackEx implements CB_fRealDataCallBackEx {
        public void invoke(long lRealHandle, int dwDataType, byte[] pBuffer, int dwBufSize, int param) {
            switch (dwDataType) {
                case 0: //原始音视频混合数据
                    // Reads the outer nPort, so the data goes to whichever port StartRealPlay
                    // opened.
                    IPlaySDK.PLAYInputData(nPort, pBuffer, pBuffer.length);
                    break;
            }
        }
    }

    // Its body is empty, so invoking it does nothing.
    public class TestVideoDataCallBack implements IPlaySDKCallBack.fDemuxCBFun {
        @Override
        public void invoke(int nPort, byte[] pOrgBuffer, int nOrgLen, byte[] pBuffer, int nLen, IPlaySDKCallBack.DEMUX_INFO stInfo, long dwUser) {
        }
    }

    // Used by both Back and the close button; only the positive button finishes the activity,
    // which then runs onDestroy's cleanup.
    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("영상보기를 종료 하시겠습니까?.");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }
}
