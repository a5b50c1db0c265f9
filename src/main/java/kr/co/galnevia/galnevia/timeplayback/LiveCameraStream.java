/*
 * Plays a club camera's live stream full-screen through LibVLC and keeps a viewing session open on
 * the server around it. Startup pings the camera, then registers the viewer (liveUserReg) and a
 * connectivity receiver. Each connectivity broadcast tears the player down and, while Wi-Fi or
 * mobile data is up, rebuilds it a second later through the main-thread handler. Server replies
 * arrive in onResult keyed by the REQUEST_ codes and re-arm timed handler messages: a connection
 * check every 5 seconds, a close check every 90 seconds and, for pcnvr sessions, a scoreboard
 * refresh every 8 seconds. The shared mIsClose flag stops the checks once an end is requested, and
 * every exit path sends liveClose.
 */
package kr.co.galnevia.galnevia.timeplayback;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.pcnvr.ZoomableTextureView;
import kr.co.galnevia.galnevia.progress.KbiProgressBar;
import kr.co.galnevia.galnevia.util.FullScreenActivity;
import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.web.CamParam;
import kr.co.galnevia.galnevia.web.CamURLConn;
import kr.co.galnevia.galnevia.web.JsonArrayCall;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;
import kr.co.galnevia.galnevia.web.info.InfoLiveInningData;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Receives view taps through onClick, server replies through onResult and VLC player events
 * through onEvent, all in this one activity.
 */
public class LiveCameraStream extends FullScreenActivity implements View.OnClickListener, KbiURLConn.NetworkListener, MediaPlayer.EventListener {
    final String TAG = "kbi";
    /**
     * Request codes handed to WebParam and passed back as reqCode in onResult, which chooses how
     * to handle each reply by them.
     */
    final int REQUEST_USER_JOIN = 100001;
    final int REQUEST_LIVE_END_CHECK = 100002;
    final int REQUEST_END = 100003;
    final int REQUEST_LIVE_INNING = 100004;
    final int REQUEST_INIT = 100005;
    final int REQUEST_CONN_CHECK = 100006;
    /**
     * Delay in milliseconds before the next scoreboard refresh (message 1004), used after both
     * successful and failed inning replies.
     */
    final int REFRESH_INNING = 8000;
    private ZoomableTextureView mZoomTextureView = null; //실제로 영상을 출력할 화면
    private LibVLC libvlc;// 영상을 재생해주는 Activity 이 Class를 사용
    private MediaPlayer mMediaPlayer; // 실제로 영상을 디코딩하고 재생해주는 플레이어
    /**
     * Filled by init from the real display size; used only to build the "fill" aspect ratio in
     * setVideoModeChange.
     */
    private int mWidth;// 기기의 스크린 넓이
    private int mHeight;// 기기의 스크린 높이
    private View mLiveViewLayout, mLivewViewOpen, mLiveSubView;// view LiveView 관련 view
    private View mLiveViewProg, mLiveViewPlayerInfo;// view LiveView 관련 view
    private KbiProgressBar mProg;// buffering progress bar
    /**
     * All read from the launching intent once the camera ping succeeds, so they are null before
     * that; mVideoUrl feeds createPlayer.
     */
    private String mVideoUrl, mComCode, mCgCode, mMemCode, mGameType;
    /**
     * Viewer code from the liveUserReg reply, sent as LUCode with liveClose; stays 0 if that reply
     * has not arrived.
     */
    private int mLiveUserCode = 0;
    /**
     * Set once an end is requested; it blocks the close and connection checks and the close-check
     * rescheduling, and a liveClose reply finishes the screen only while it is set.
     */
    private boolean mIsClose = false;
    /**
     * Intent flag that turns on the scoreboard panels and the inning requests; when false those
     * panels stay GONE.
     */
    private boolean mIsPcnvr = false;
    /**
     * Main-looper handler that runs every timed step by message code, so messages sent from any
     * thread are handled on the UI thread. Each polling step is re-armed from onResult, not here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (isFinishing())// 화면을 떠난 뒤(onStop이 finish 한다) 남은 메시지와 늦은 응답이 다시 건 메시지는 무시
                return;
            try {
                switch (msg.what) {
                    // A refresh expands the scoreboard before fetching, so each refresh shows the
                    // open panel.
                    case 1004:// refresh
                        setLiveViewScoreClose(false);
                        requestLiveInning();
                        break;
                    case 1003:// liveClose
                        requestLiveEndCheck();
                        break;
                    // Message 1002 is sent only by the connectivity receiver, so the player is
                    // built only in response to a connectivity broadcast.
                    case 1002:// createVideoPlayer
                        createPlayer();
                        break;
                    case 1001:// checkConn
                        requestLiveConnCheck();
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private ConnectivityManager mConnectivityManager;// Network 상태를 확인하기위한 object
    /**
     * Reacts to connectivity changes by restarting playback on the new network or closing the
     * screen when no network is left.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {// Network 상태 확인
                    // Stops the current stream before any rebuild so it does not keep running
                    // across the network change.
                    if (mMediaPlayer != null)
                        mMediaPlayer.stop();
                    if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {//wifi로 연결하는경우
                        // The rebuild waits one second; createPlayer releases the previous player
                        // first, so several queued rebuilds still leave a single player.
                        mHandler.sendEmptyMessageDelayed(1002, 1000);
                    } else if (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {//Mobile로 연결하는경우
                        if (mMediaPlayer != null)
                            mMediaPlayer.stop();
                        mHandler.sendEmptyMessageDelayed(1002, 1000);
                    } else {
                        // With neither Wi-Fi nor mobile connected the screen finishes, and onStop
                        // then sends liveClose.
                        Toast.makeText(context, "네트워크 상태를 확인 해주세요.", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_camera_stream);
        new CamParam(getIntent().getStringExtra("ping"), new CamURLConn.NetworkListener() {
            @Override
            public void onResult(int netCode, String data, int errorCode) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing())// ping 응답 전에 화면을 닫은 경우
                            return;
                        // A netCode of -1 from the ping means the camera could not be reached; the
                        // dialog's only button closes the screen.
                        if (netCode == -1) {// ping check network error ...
                            showVideoErrorDialog();
                        } else {
                            mVideoUrl = getIntent().getStringExtra("url");
                            mCgCode = getIntent().getStringExtra("CGCode");
                            mMemCode = getIntent().getStringExtra("MemCode");
                            mComCode = getIntent().getStringExtra("ComCode");
                            mGameType = getIntent().getStringExtra("GameType");
                            try {
                                // Defaults to false, which hides the scoreboard panels in init and
                                // skips the initial inning request.
                                mIsPcnvr = getIntent().getBooleanExtra("pcnvr", false);
                            } catch (Exception e) {
                            }
                            // init must run before initReceive, because the receiver reads
                            // mConnectivityManager and createPlayer draws into mZoomTextureView,
                            // both assigned in init.
                            requestUserJoin();
                            init();
                            if (mIsPcnvr) {
                                //Instant Inning CP/타수/경기상황 정보
                                HashMap<String, Object> map = new HashMap<>();
                                map.put("CGCode", mCgCode);
                                map.put("MemCode", mMemCode);
                                map.put("GameType", mGameType);
                                // This first request uses REQUEST_INIT, which fills the player
                                // names and ball colours once; periodic refreshes use
                                // REQUEST_LIVE_INNING.
                                new WebParam("http://www.club-live.example/app/data/movie/getLiveInningInfo.asp", map, LiveCameraStream.this, REQUEST_INIT);
                            }
                            // Registered last, so any connectivity broadcast delivered from here
                            // on finds the views and fields ready.
                            initReceive();
                        }
                    }
                });
            }
        });
    }

    /**
     * Shown when the camera ping fails; its close button dismisses the dialog and finishes the
     * activity.
     */
    private void showVideoErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LiveCameraStream.this);
        builder.setMessage("클럽 카메라 연결이 원활하지 않습니다.\n해당 클럽에 문의해주세요.");

        builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    /**
     * Flips the bottom control bar: when hidden it slides up into view, when shown it fades out to
     * INVISIBLE, which keeps its layout space.
     */
    private void bottomToggle() {
        boolean isLayoutShowing = (findViewById(R.id.video_bottom_layout).getVisibility() == View.VISIBLE);
        View mBottomView = findViewById(R.id.video_bottom_layout);
        if (!isLayoutShowing) {// hidden > VISIBLE
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            mBottomView.setVisibility(View.VISIBLE);
            mBottomView.setAnimation(anim);
        } else {// VISIBLE > INVISIBLE
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fadeout);
            mBottomView.setVisibility(View.INVISIBLE);
            mBottomView.setAnimation(anim);
        }
    }

    /**
     * Caches the screen size, wires the click handlers and prepares the overlay views before any
     * player exists.
     */
    private void init() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point realSize = new Point();
        // getRealSize includes areas taken by system bars, so the values are the full panel size.
        wm.getDefaultDisplay().getRealSize(realSize);
        mWidth = realSize.x;
        mHeight = realSize.y;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);// Network 상태를 확인하기 위해서는 Manifest에 android.permission.ACCESS_NETWORK_STATE 를 추가 해야 합니다.
        mZoomTextureView = ((ZoomableTextureView) findViewById(R.id.playerView));
        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                liveOut();
            }
        });
        mLiveViewPlayerInfo = findViewById(R.id.live_view_player_info);
        mLiveViewLayout = findViewById(R.id.live_view);
        mLivewViewOpen = findViewById(R.id.live_view_open);
        mLivewViewOpen.setOnClickListener(this);
        mLiveViewProg = findViewById(R.id.live_view_prog);
        mLiveSubView = findViewById(R.id.live_view_sub);
        findViewById(R.id.live_view_close).setOnClickListener(this);
        findViewById(R.id.root).setOnClickListener(this);
        findViewById(R.id.view_type).setOnClickListener(this);
        // Without pcnvr no inning request is ever made, so the scoreboard, its open button and the
        // sub-panel are removed from layout.
        if (!mIsPcnvr) {
            mLiveViewLayout.setVisibility(View.GONE);
            mLivewViewOpen.setVisibility(View.GONE);
            mLiveSubView.setVisibility(View.GONE);
        }
        mProg = ((KbiProgressBar) findViewById(R.id.arc_progress));
        mProg.setProgress(0);
        //animation
        findViewById(R.id.live_view_player_1_ball_bg).startAnimation(AnimationUtils.loadAnimation(this, R.anim.blik_alpha));
        findViewById(R.id.live_view_player_2_ball_bg).startAnimation(AnimationUtils.loadAnimation(this, R.anim.blik_alpha));
    }

    /**
     * 생방송 사용자 참여 정보
     */
    private void requestUserJoin() {
        // The reply supplies the viewer code used by liveClose and starts both the close-check and
        // connection-check loops.
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", "liveUserReg");
        map.put("CGCode", mCgCode);
        map.put("MemCode", mMemCode);
        map.put("ComCode", mComCode);
        new WebParam("http://www.club-live.example/mob/mypage/code_behind/NVRLiveInterface.asp", map, this, REQUEST_USER_JOIN);
    }

    /**
     * 생방송 종료 체크
     */
    private void requestLiveEndCheck() {
        // Once an end is requested the check is skipped and nothing re-arms it, which ends the
        // 90-second loop.
        if (mIsClose)
            return;
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", "liveCloseCheck");
        map.put("GameType", mGameType);
        map.put("CGCode", mCgCode);
        new WebParam("http://www.club-live.example/mob/mypage/code_behind/NVRLiveInterface.asp", map, this, REQUEST_LIVE_END_CHECK);
    }

    private void requestLiveConnCheck() {
        // Same rule as the close check: skipping here ends the 5-second connection loop for good.
        if (mIsClose)
            return;
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", "liveConnChk");
        map.put("CGCode", mCgCode);
        map.put("MEMcode", mMemCode);
        new WebParam("http://www.club-live.example/mob/mypage/code_behind/NVRLiveInterface.asp", map, this, REQUEST_CONN_CHECK);
    }

    /**
     * 생방송 종료 요청
     */
    private void requestEnd() {
        // A failed reply finishes the activity directly; a successful one finishes it only while
        // mIsClose is set.
        HashMap<String, Object> map = new HashMap<>();
        map.put("mode", "liveClose");
        map.put("LUCode", mLiveUserCode);
        new WebParam("http://www.club-live.example/mob/mypage/code_behind/NVRLiveInterface.asp", map, this, REQUEST_END);
    }

    /**
     * Instant Inning CP/타수/경기상황 정보
     */
    private void requestLiveInning() {
        // Both successful replies with inning data and failed replies schedule the next call 8
        // seconds later, so the loop stops only when message 1004 is removed or a reply carries no
        // inning data.
        HashMap<String, Object> map = new HashMap<>();
        map.put("CGCode", mCgCode);
        map.put("MemCode", mMemCode);
        map.put("GameType", mGameType);
        new WebParam("http://www.club-live.example/app/data/movie/getLiveInningInfo.asp", map, this, REQUEST_LIVE_INNING);
    }

    /**
     * Network 상태를 확인하기위한 BroadcastReceiver 등록
     */
    private void initReceive() {
        // Unregistered in onStop.
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, mFilter);
    }

    /**
     * Rebuilds the whole LibVLC stack each time, so a network change starts from a fresh instance
     * rather than reusing the old one.
     */
    private void createPlayer() {
        releasePlayer();
        try {
            ArrayList<String> options = new ArrayList<>();
            // -vvv raises VLC's log verbosity, --http-reconnect lets HTTP streams reconnect, and
            // RTSP URLs are forced over TCP.
            options.add("-vvv");
            options.add("--http-reconnect");
            if (mVideoUrl.contains("rtsp://")) {
                options.add("--rtsp-tcp");
            }
            libvlc = new LibVLC(this, options);
            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(this);
            // The video output is bound to the texture view and attached before playback so
            // decoded frames have a surface to draw on.
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mZoomTextureView);
            vout.attachViews();

            vout.setWindowSize(mZoomTextureView.getWidth(), mZoomTextureView.getHeight());
            Media media = new Media(libvlc, Uri.parse(mVideoUrl));
            // Turns on hardware decoding and forces it for this media.
            media.setHWDecoderEnabled(true, true);
            mMediaPlayer.setMedia(media);
            // Drops this method's own reference to the media after handing it to the player.
            media.release();
            mMediaPlayer.play();
            // Best fit matches mode 0 of setVideoModeChange, the starting value of
            // mCurrentVideoScaleType.
            mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            // Taps on the video now reach onClick's playerView case, which toggles the bottom bar.
            mZoomTextureView.setOnClickListener(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tears down in reverse order of creation: stop, detach the views, release the player, then
     * the LibVLC instance it came from. With no LibVLC instance it returns at once, so calling it
     * before the first createPlayer or twice does nothing.
     */
    public void releasePlayer() {
        if (libvlc == null)
            return;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        libvlc.release();
        libvlc = null;
    }

    @Override
    public void onBackPressed() {
        liveOut();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the display awake while the stream is visible; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mMediaPlayer != null)
            mMediaPlayer.play();
    }

    /**
     * Keeps at most one close check pending: any queued 1003 is removed before the next one is
     * scheduled 90 seconds out, and nothing is scheduled once mIsClose is set.
     */
    private void handlerSend() {
        if (mHandler != null) {
            mHandler.removeMessages(1003);
            if (mIsClose) {
                return;
            }
            mHandler.sendEmptyMessageDelayed(1003, 90000);// live close check
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        mIsClose = true;
        requestEnd();
        try {
            // Unregistering a receiver that was never registered, as after a failed ping, throws
            // IllegalArgumentException, which the catch absorbs.
            if (mReceiver != null)
                unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // Drops the pending polling messages; a queued 1002 is not removed, but the handler
        // ignores it once the activity is finishing.
        if (mHandler != null) {
            mHandler.removeMessages(1001);
            mHandler.removeMessages(1003);// liveClose
            mHandler.removeMessages(1004);// refresh
        }
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
    }

    /**
     * Confirming marks the session closed and sends liveClose; the screen closes when that reply
     * arrives, not at once. setCancelable(false) means only the two buttons can close the dialog.
     */
    private void liveOut() {
        new AlertDialog.Builder(this)
                .setMessage("라이브 영상을 종료하시겠습니까?")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mIsClose = true;
                        requestEnd();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setCancelable(false).create().show();
    }

    /**
     * Each status report queues an immediate connection check (1001) alongside the 5-second loop;
     * status 309 also hides the video progress view on the UI thread.
     */
    public int Status(int nStatus) {
        // call back
        Log.e(TAG, "Form Native Player status: " + nStatus);
        Message message = new Message();
        message.what = 1001;
        if (mHandler != null)
            mHandler.sendMessage(message);
        if (nStatus == 309) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findViewById(R.id.video_progress).setVisibility(View.GONE);
                }
            });
        }
        return 0;
    }

    @Override
    public void onResult(int netCode, String data, int reqCode) {
        Log.d(TAG, "netCode : " + netCode + "   data : " + data);
        if (netCode != 200) {
            // A failed liveClose still finishes the screen, so an end request cannot leave it
            // open.
            if (reqCode == REQUEST_END) {
                finish();
                return;
            }
            // A failed inning refresh is retried after 8 seconds; any other failure is dropped
            // without re-arming, so a failed join never starts the checks and a failed close or
            // connection check ends its loop.
            if (reqCode == REQUEST_LIVE_INNING) {
                mHandler.removeMessages(1004);
                mHandler.sendEmptyMessageDelayed(1004, REFRESH_INNING);
            }
            return;
        }

        // Parsed once and shared by all the cases below.
        final JsonArrayCall call = new JsonArrayCall(data);

        switch (reqCode) {
            case REQUEST_LIVE_END_CHECK:
                // A server-side close takes the same path as a user exit: mark closed and send
                // liveClose.
                if (call.getCloseCheck()) {
                    mIsClose = true;
                    requestEnd();
                } else {
                    handlerSend();
                }
                break;
            case REQUEST_USER_JOIN:
                // Stores the viewer code, then starts both loops: the close check 90 seconds out
                // and the connection check 5 seconds out.
                mLiveUserCode = call.getLuCode();
                handlerSend();
                if (mHandler != null)
                    mHandler.sendEmptyMessageDelayed(1001, 5000);// conn check
                break;
            case REQUEST_END:
                // Shows the end toast at most once per activity through mCloseToast, and resets
                // mIsClose on the UI thread after it.
                if (mIsClose) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!mCloseToast) {
                                Toast.makeText(LiveCameraStream.this, "영상 재생이 종료 되었습니다.", Toast.LENGTH_SHORT).show();
                                mCloseToast = true;
                            }
                            mIsClose = false;
                        }
                    });
                    finish();
                }
                break;
            case REQUEST_LIVE_INNING:
                try {
                    final InfoLiveInningData jData = call.getLiveInning();
                    if (jData != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    ((TextView) findViewById(R.id.live_left_name)).setText("(" + jData.getCpHandy1() + ") " + jData.getCpName1());
                                    ((TextView) findViewById(R.id.live_left_score)).setText(jData.getScore1() + "");
                                    ((TextView) findViewById(R.id.live_right_name)).setText(jData.getCpName2() + " (" + jData.getCpHandy2() + ")");
                                    ((TextView) findViewById(R.id.live_right_score)).setText(jData.getScore2() + "");

                                    ((TextView) findViewById(R.id.live_inning)).setText(jData.getInning() + "");
                                    // The first player's ball-order value picks the colours: the
                                    // white-ball value gives the left score white and the right
                                    // score yellow, any other value the reverse. The highlighted
                                    // ball follows getTurn, where 1 marks player 1 and any other
                                    // value player 2.
                                    if (jData.getBallOrder1().equals("흰공")) {
                                        findViewById(R.id.live_left_score).setBackgroundResource(R.drawable.bg_white_ball_un_sel);
                                        findViewById(R.id.live_right_score).setBackgroundResource(R.drawable.bg_yellow_ball_un_sel);
                                        if (jData.getTurn() == 1) {
                                            findViewById(R.id.live_view_player_1_ball_bg).setBackgroundResource(R.drawable.bg_white_ball_sel);
                                            findViewById(R.id.live_view_player_2_ball_bg).setBackground(null);
                                        } else {
                                            findViewById(R.id.live_view_player_1_ball_bg).setBackground(null);
                                            findViewById(R.id.live_view_player_2_ball_bg).setBackgroundResource(R.drawable.bg_yellow_ball_sel);
                                        }
                                    } else {
                                        findViewById(R.id.live_left_score).setBackgroundResource(R.drawable.bg_yellow_ball_un_sel);
                                        findViewById(R.id.live_right_score).setBackgroundResource(R.drawable.bg_white_ball_un_sel);
                                        if (jData.getTurn() == 1) {
                                            findViewById(R.id.live_view_player_1_ball_bg).setBackgroundResource(R.drawable.bg_yellow_ball_sel);
                                            findViewById(R.id.live_view_player_2_ball_bg).setBackground(null);
                                        } else {
                                            findViewById(R.id.live_view_player_1_ball_bg).setBackground(null);
                                            findViewById(R.id.live_view_player_2_ball_bg).setBackgroundResource(R.drawable.bg_white_ball_sel);
                                        }
                                    }
                                    // Showing the sub-panel and hiding the loading view is what
                                    // ends the loading state that a collapse or the first request
                                    // left on screen.
                                    mLiveSubView.setVisibility(View.VISIBLE);
                                    mLiveViewProg.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Placed outside the inner try so the refresh keeps running even
                                // if a view update throws.
                                mHandler.removeMessages(1004);
                                mHandler.sendEmptyMessageDelayed(1004, REFRESH_INNING);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_INIT:
                try {
                    // Sets the names and ball colours once; unlike the refresh case it schedules
                    // nothing.
                    final InfoLiveInningData jData = call.getLiveInning();
                    if (jData != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Same colour rule as the refresh: the white-ball value puts white
                                // on player 1 and yellow on player 2.
                                if (jData.getBallOrder1().equals("흰공")) {
                                    findViewById(R.id.live_view_player_1_ball).setBackgroundResource(R.drawable.bg_white_ball);
                                    findViewById(R.id.live_view_player_2_ball).setBackgroundResource(R.drawable.bg_yellow_ball);
                                } else {
                                    findViewById(R.id.live_view_player_1_ball).setBackgroundResource(R.drawable.bg_yellow_ball);
                                    findViewById(R.id.live_view_player_2_ball).setBackgroundResource(R.drawable.bg_white_ball);
                                }
                                ((TextView) findViewById(R.id.live_view_player_1_name)).setText("(" + jData.getCpHandy1() + ") " + jData.getCpName1());
                                ((TextView) findViewById(R.id.live_view_player_2_name)).setText(jData.getCpName2() + " (" + jData.getCpHandy2() + ")");
                                mLiveSubView.setVisibility(View.VISIBLE);
                                mLiveViewPlayerInfo.setVisibility(View.VISIBLE);
                                mLiveViewProg.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case REQUEST_CONN_CHECK:
                if (mHandler != null) {
                    // Re-arms the connection check; removing first keeps only one 1001 pending
                    // even when Status also queues checks.
                    mHandler.removeMessages(1001);
                    mHandler.sendEmptyMessageDelayed(1001, 5000);
                }
                break;
        }
    }

    /**
     * true collapses the scoreboard to the player info bar with the open button and the loading
     * view; false expands it. The loading view shown on collapse is hidden again only by the next
     * inning reply.
     */
    private void setLiveViewScoreClose(boolean isClose) {
        try {
            if (isClose) {
                mLiveViewLayout.setVisibility(View.GONE);
                mLiveViewPlayerInfo.setVisibility(View.VISIBLE);
                mLivewViewOpen.setVisibility(View.VISIBLE);
                mLiveViewProg.setVisibility(View.VISIBLE);
            } else {
                mLiveViewLayout.setVisibility(View.VISIBLE);
                mLiveViewPlayerInfo.setVisibility(View.GONE);
                mLivewViewOpen.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        // view_type cycles the video scale, root and playerView toggle the bottom bar, and the
        // open and close buttons resume or pause the scoreboard refresh.
        switch (v.getId()) {
            case R.id.view_type:
                setVideoModeChange(-1);
                break;
            case R.id.root:
            case R.id.playerView:
                bottomToggle();
                break;
            case R.id.live_view_open:
                requestLiveInning();
                setLiveViewScoreClose(false);
                break;
            case R.id.live_view_close:
                // Removing 1004 pauses the refresh; a reply already in flight will still re-arm
                // it.
                if (mHandler != null)
                    mHandler.removeMessages(1004);
                setLiveViewScoreClose(true);
                break;
        }
    }

    @Override
    public void onEvent(final MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Opening:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewProgress(1f);
                        findViewById(R.id.video_progress).setVisibility(View.VISIBLE);// view visible
                    }
                });
                break;
            case MediaPlayer.Event.Buffering:
                // Progress only moves forward: buffering 42.6 becomes 43.6 and is stored as 43,
                // and a later lower value is ignored.
                if (mProg != null && mProg.getProgress() < event.getBuffering() + 1f) {
                    setViewProgress(event.getBuffering() + 1f);
                }
                // At 100 percent or more the progress view is hidden on the UI thread.
                if ((int) event.getBuffering() >= 100) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.video_progress).setVisibility(View.GONE);// view gone
                        }
                    });
                }
                break;
            case MediaPlayer.Event.EncounteredError:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LiveCameraStream.this);
                        builder.setMessage("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.");

                        builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The error dialog's only button closes the screen, which sends
                                // liveClose through onStop.
                                finish();// 영상을 가져오지 못하면 바로 screen finish
                            }
                        });
                        builder.show();
                    }// 영상을 가져오지 못하는 경우 화면중지
                });
                break;
        }
    }

    private void setViewProgress(float pro) {
        if (mProg != null) {
            // The int cast drops the fraction, so 99.9 shows as 99.
            mProg.setProgress((int) pro);
        }
    }

    /**
     * Passing -1 advances the mode 0→1→2→3→0; any other value reapplies the current mode. Without
     * a player the counter still moves, but nothing is applied and the label stays as it was.
     */
    public void setVideoModeChange(int status) {
        if (status == -1) {
            mCurrentVideoScaleType++;
        }
        if (mCurrentVideoScaleType > 3)
            mCurrentVideoScaleType = 0;

        if (mMediaPlayer != null) {
            switch (mCurrentVideoScaleType) {
                case 0:
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                    mCurrentVideoScaleType = 0;
                    ((TextView) findViewById(R.id.video_scale_txt)).setText("best");
                    break;
                case 1:
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    // Fill stretches the video to the display's own ratio, so a 2400×1080 real
                    // size gives "2400:1080".
                    mMediaPlayer.setAspectRatio(mWidth + ":" + mHeight);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    mCurrentVideoScaleType = 1;
                    ((TextView) findViewById(R.id.video_scale_txt)).setText("fill");
                    break;
                case 2:
                    // Fixes the ratio at 4:3 together with the matching surface scale.
                    mMediaPlayer.setAspectRatio("4:3");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                    mCurrentVideoScaleType = 2;
                    ((TextView) findViewById(R.id.video_scale_txt)).setText("4:3");
                    break;
                case 3:
                    // Fixes the ratio at 16:9 together with the matching surface scale.
                    mMediaPlayer.setAspectRatio("16:9");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                    ((TextView) findViewById(R.id.video_scale_txt)).setText("16:9");
                    mCurrentVideoScaleType = 3;
                    break;
            }
            // Applies the new ratio and scale to the attached surface.
            mMediaPlayer.updateVideoSurfaces();
        }
    }

    /**
     * Starts at 0, the best-fit mode that createPlayer sets.
     */
    private int mCurrentVideoScaleType = 0;// video size type
    /**
     * Set after the end toast is shown so later liveClose replies do not show it again.
     */
    boolean mCloseToast = false;
}
