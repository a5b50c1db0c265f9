/*
 * Plays back a recorded time range from a video server at mMovieData.nvrIP with a scoreboard
 * overlay, after a quick socket probe and a permission check. A worker thread (socketRun) sends a
 * JSON "info" request, gets a JSON array of scoreboard entries indexed by second, then sends a
 * "vod" request on the same connection and streams the video chunks into an FFmpeg pipe. FFmpeg
 * copies that stream into mTempPath, and LibVLC plays the file once the first frames arrive;
 * TimeChanged events map player time onto the seek bar and the scoreboard array. A seek before the
 * download ends restarts the socket at the new start second (mSkippedTime); a seek within a
 * finished download reopens the player on the file. The socket thread and the UI thread share
 * mSocket, mSocketRunning, mDownloadCompleted, mVodFrameTime and mSmiData, and UI work from the
 * worker is posted through mHandler. A web API registers the playback on resume, pings it every 5
 * s, closes it on pause and logs the end on destroy.
 */
package kr.co.galnevia.galnevia.subtitle;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.pcnvr.ZoomableTextureView;
import kr.co.galnevia.galnevia.progress.KbiProgressBar;
import kr.co.galnevia.galnevia.util.FullScreenActivity;
import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

import org.json.JSONArray;
import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * The activity is both the LibVLC event listener (onEvent) and the click listener for the buttons
 * and the texture view that init() wires up.
 */
public class NVR2 extends FullScreenActivity implements MediaPlayer.EventListener, View.OnClickListener{
    private final String TAG = "NVR2";

    private final int VOD_FRAME_OFFSET = 5;
    /**
     * Step in seconds for the back and forward jumps in setVod10Sec; it is also the margin at
     * either end inside which a jump is refused.
     */
    private final int VOD_SEC = 10;

    private LibVLC libvlc;
    private MediaPlayer mMediaPlayer;

    private View mDecorView;
    private int mUiOption;

    private ZoomableTextureView mZoomTextureView = null;

    private MovieData mMovieData = null;

    private SeekBar mSeekBarTime;
    private TextView mSeekBarPlayingTime;
    private TextView mSeekBarEndTime;
    private ImageButton mBtPlay,mBtMinus,mBtNormal,mBtPlus;
    /**
     * Set once in initData from the seek bar maximum, so the running time and the end time both
     * use the same format in secToTimeString.
     */
    private boolean mSeekBarTimeHour = false;   // 타임바의 종료시각이 1시간이 넘는지 여부

    /**
     * Both values are epoch seconds parsed by getSeconds; a date that fails to parse gives 0,
     * which skews the seek bar maximum computed from them.
     */
    private long mStartTime = 0;     // 녹화 시작 시각 [sec]
    private long mEndTime   = 0;     // 녹화 종료 시각 [sec]

    /**
     * Last seek-bar second set from a TimeChanged event; it already includes mSkippedTime and
     * mSeekbarOffset, and BufferingTimer restarts the socket from it when the socket is gone.
     */
    private int mPrevSec = 0;       // 영상 재생 시간
    private int mSeekbarOffset = 0; // 타임바의 시간과 영상의 시간 오차 보정
    private int mSeekbarOffsetTime = 0; // 타임바의 시간 오차가 1초씩 늘어나는 주기 [sec]

    /**
     * FFmpeg writes here with -y and LibVLC reads from here; the file is deleted before the probe
     * and again after destroy.
     */
    private String mTempPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + "/temp_video.mpeg";
    /**
     * True from the start of each stream, and again after each subtitle reply, until
     * setViewProgress reaches 100, which then creates the player once and clears it.
     */
    private boolean mBuffering = false;
    /**
     * Set by the socket thread when the end marker arrives and reset when a new socketRun is
     * built; while true, seeks at or after mSkippedTime are served from the local file.
     */
    private boolean mDownloadCompleted = false;
    /**
     * Set by user seeks; createPlayerVod then applies the seek position and refreshes the
     * scoreboard, and the socket cleanup picks the seek-retry dialog instead of the subtitle one.
     */
    private boolean mPlayTimeChanged = false;
    /**
     * True between onStart and onStop; a player created while false is paused right away.
     */
    private boolean mForeground = false;
    /**
     * Set on EndReached so that a seek is still accepted even when fewer than 5 s remain.
     */
    private boolean mPlayEndReached = false;

    /**
     * True while playback is paused to let received frames get ahead; reqBuffering will not pause
     * again while it is set.
     */
    private boolean mWaitingForVodFrames = false;
    private int mVodFrameTime = 0;      // vod 프레임 받으면 그 프레임의 시간
    private int mVodFrameTimePre = 0;   //이전 vod 프레임 시간
    private RelativeLayout mProgressLayout;
    private KbiProgressBar mProg;

    /**
     * Count of initial progress steps, 0 to 5, each shown as 20 percent, so 5 steps give the 100
     * that starts the player.
     */
    private int mPreProgressBar = 0;

    private View mPlayControllView;
    private View mLayoutVideoColtrolView;

    /**
     * Seek-bar second at which the current socket stream begins, so player time 0 maps to this
     * second; e.g. a seek to 300 sets it to 300 and player time 12 shows as 312.
     */
    private int mSkippedTime = 0;
    /**
     * A 10 s countdown ticking every second, created in initData and restarted by reqBuffering and
     * by the download-retry dialog.
     */
    private BufferingTimer mBufferingTimer;
    /**
     * Path of the FFmpeg pipe registered by commandFFmpeg, or null when no FFmpeg job is open;
     * cancelFFmpeg uses it as its guard.
     */
    private String mPipeString = null;
    private File   mPipeFile = null;

    /**
     * Created in initData on the UI thread; the socket thread and the LibVLC events post UI work
     * through it.
     */
    private Handler mHandler;
    /**
     * Written by the probe and by socketRun; reqVodChangPosition closes it to break a blocked
     * read, and the reader's finally sets it back to null, which other methods test.
     */
    private Socket mSocket = null;
    /**
     * Loop condition of socketRun; clearing it stops the reader at its next header, and a stop
     * with it still true is how the cleanup tells an unplanned end from a requested one.
     */
    private boolean mSocketRunning = false;

    /**
     * One shared dialog slot; each dialog method returns early while a dialog is showing, so at
     * most one of these dialogs is shown at a time.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * Index 0 to 3 into the scale modes of setVideoModeChange; it starts at 0 and is reapplied to
     * each new player.
     */
    private int mCurrentVideoScaleType;
    private ImageView mBtViewType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        // Sticky immersive mode keeps the system bars hidden and lets them show only briefly after
        // a swipe.
        mUiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        mDecorView.setSystemUiVisibility(mUiOption);
        setContentView(R.layout.timeplaybackview2);

        Intent intent = getIntent();
        // Without extras an empty MovieData is used, so the probe below has no server address and
        // ends in the error dialog.
        if (intent.getExtras() != null)
            mMovieData = (MovieData) intent.getExtras().getSerializable("movie");
        else
            mMovieData = new MovieData();

        // All further setup waits on the probe: init, initData and the stream start run only after
        // the server answers and the permissions are granted, so the view fields stay null until
        // then.
        checkNvr2Ready();
    }

    // NVR 서버 정상 상태 확인
    private void checkNvr2Ready() {
        // Socket connect blocks, so the probe runs on its own thread with 2 s connect and read
        // timeouts.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Removes output left by an earlier session before a new one starts.
                    File temp = new File(mTempPath);
                    if( temp.exists() )
                        temp.delete();

                }catch (Exception e){
                    e.printStackTrace();

                }

                try {
                    InetSocketAddress socketAddress = new InetSocketAddress(mMovieData.nvrIP, Integer.parseInt(mMovieData.subtitlePort));
                    mSocket = new Socket();
                    mSocket.setSoTimeout(2000);
                    mSocket.connect(socketAddress, 2000);

                    if( mSocket.isConnected() ){
                        // This connection only proves the server is reachable and is closed at
                        // once; socketRun opens its own connection for the stream.
                        mSocket.close();
                        // Permission checks and view setup must run on the main thread, so the
                        // result of the probe is handed over here.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                //권한체크
                                PermissionListener permissionlistener = new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        // FFmpeg writes mTempPath into this directory, so it is
                                        // created if it is missing.
                                        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                                        File directory = new File(dirPath);

                                        if(!directory.exists())
                                            directory.mkdir();

                                        // Order matters: init binds the views, initData needs
                                        // mSeekBarTime and creates mHandler, and reqNVR2SubTitle
                                        // starts the socket thread, which posts through mHandler.
                                        init();
                                        initData();
                                        reqNVR2SubTitle();
                                        if( mBtPlay != null)
                                            mBtPlay.setImageResource(R.drawable.new_video_play);
                                        setControllView(true);
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                        Toast.makeText(NVR2.this, "권한이 거부되었습니다.\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                                        finish();
                                    }
                                };

                                // API level 33 and above ask for notification and media-image
                                // access; older levels ask for storage, phone state, location and
                                // camera.
                                TedPermission.create()
                                        .setPermissionListener(permissionlistener)
                                        .setDeniedMessage("필수 권한을 거부하시는 경우 파일을 업로드 또는 다운로드 하실 수 없습니다.\n권한 설정은 [ 설정 > 앱 > 권한 ] 메뉴에서 변경 하실 수 있습니다.")
                                        .setPermissions(Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES} : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA})
                                        .check();
                            }
                        });
                    }
                    else
                        showVideoErrorDialog();
                }catch (Exception e){
                    e.printStackTrace();
                    Log.d("kbi", e.toString());
                    // Any failure here, including a port that does not parse as an integer, ends
                    // in the same close dialog.
                    showVideoErrorDialog();
                }
            }
        });

        thread.start();
    }

    /**
     * Callable from any thread since it posts to the UI thread; the only button dismisses the
     * dialog and finishes the activity.
     */
    private void  showVideoErrorDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(NVR2.this);
                builder.setMessage("클럽 영상서버 연결이 원활하지 않습니다.\n해당 클럽에 문의 해주세요.");
                builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.show();
            }
        });
    }

    // NVR서버에 Playback 등록 및 연결 상태 확인 요청
    private String mLucode = "";
    private final int HANDLER_MOVIE_PLAYING_CHECK = 1001;

    /**
     * Bound to the thread that builds the activity; each HANDLER_MOVIE_PLAYING_CHECK message sends
     * a playbackConnChk, and each reply schedules the next one 5 s later, so pings form a chain
     * rather than a fixed timer.
     */
    Handler mMovieHadler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // After onPause empties mLucode, the message that the playbackClose reply schedules
            // does nothing here, which ends the ping chain until the next resume.
            if( msg.what == HANDLER_MOVIE_PLAYING_CHECK && mLucode != null && !mLucode.equals("")){
                reqMovieChecker("playbackConnChk");
            }

            return false;
        }
    });

    /**
     * Called on every resume; the LUCode in the reply is stored and the first connection check is
     * scheduled 5000 ms later.
     */
    private void reqMovieStart(){

        if (mMovieData == null)
            return;

        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("mode", "playbackReg");
        params.put("CGCode", mMovieData.CGCode);
        params.put("MemCode", mMovieData.MEMCode);
        params.put("ComCode", mMovieData.ComCode);
        new WebParam("http://www.scoreclub.example/mob/movie/code_behind/nvr_playback_api.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int code, String s, int reqCode) {
                try {
                    // If the reply is not JSON or has no LUCode, the exception is caught, mLucode
                    // keeps its old value and no check is scheduled.
                    JSONObject jsonObject = new JSONObject(s);
                    mLucode = jsonObject.getString("LUCode");
                    Log.d("kbi", "NVR mLucode : " + mLucode);
                    if(mMovieHadler != null) {
                        mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
                        mMovieHadler.sendEmptyMessageDelayed(HANDLER_MOVIE_PLAYING_CHECK, 5000);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Sends the given mode with the current LUCode; used both for the periodic playbackConnChk and
     * for playbackClose in onPause.
     */
    private void reqMovieChecker(String mode){
        if (mMovieData == null)
            return;
        Log.d("kbi", "NVR MODE : " + mode);
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("mode", mode);
        params.put("LUCode", mLucode);
        params.put("CGCode", mMovieData.CGCode);
        params.put("MemCode", mMovieData.MEMCode);
        params.put("ComCode", mMovieData.ComCode);
        Log.d("kbi", "mMovieData.MEMCode L " + mMovieData.MEMCode);
        new WebParam("http://www.scoreclub.example/mob/movie/code_behind/nvr_playback_api.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int code, String s, int reqCode) {
                try {

                    Log.d("kbi", "NVR net Code : " + code + "  RedData " + s);
                    if(mMovieHadler != null) {
                        // Removing pending messages before scheduling keeps a single check queued
                        // even when several replies arrive close together.
                        mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
                        mMovieHadler.sendEmptyMessageDelayed(HANDLER_MOVIE_PLAYING_CHECK, 5000);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Does nothing when no pipe is registered; otherwise it cancels FFmpeg, closes the pipe and
     * clears mPipeString, so a second call is a no-op.
     */
    private void cancelFFmpeg(){
        if( mPipeString != null ) {
            FFmpeg.cancel();
            Config.closeFFmpegPipe(mPipeString);
            mPipeString = null;
        }
    }

    /**
     * Restarts the FFmpeg job: an old job is cancelled with a 500 ms pause, a new pipe is
     * registered, and FFmpeg copies the video stream without re-encoding from the pipe into
     * mTempPath.
     */
    private void commandFFmpeg(){
        if( mPipeString != null)
            try {
                cancelFFmpeg();
                Thread.sleep(500);
            } catch (Exception e) { }

        mPipeString = Config.registerNewFFmpegPipe(this);

        if( (mPipeFile = new File( mPipeString )) != null ) {
            // FFmpeg.execute blocks until the job ends, so it runs on its own thread while
            // socketRun feeds the pipe.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    FFmpeg.execute("-y -i " + mPipeString + " -threads 1 -vcodec copy " + mTempPath);
                }
            }).start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps the screen on while visible and registers the playback again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        reqMovieStart();
    }

    /**
     * Stops the ping chain, reports playbackClose with the current LUCode, then empties mLucode so
     * any later check is skipped.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mMovieHadler != null) {
            mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
        }

        reqMovieChecker("playbackClose");
        mLucode = "";
        if( mMediaPlayer != null )
            mMediaPlayer.pause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        mForeground = true;
    }

    /**
     * Clearing mForeground makes a player created while stopped start paused.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if( mMediaPlayer != null )
            mMediaPlayer.pause();
        mForeground = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Tears down in order: end log, handler callbacks, buffering timer, socket loop flag, FFmpeg,
     * player, then the files on a background thread and the view tree.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        updateMovieLog();
        if( mHandler != null )
            mHandler.removeCallbacksAndMessages(null);

        if (mMovieHadler != null) {
            mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
            mMovieHadler = null;
        }
        if( mBufferingTimer != null )
            mBufferingTimer.cancel();
        // The reader checks this flag only at the top of its loop, so it stops after its current
        // read returns.
        mSocketRunning = false;
        cancelFFmpeg();
        releasePlayer();
        new Thread(new Runnable() {
            @Override
            public void run() {
                File temp = new File(mTempPath);
                if( temp.exists() ) {
                    temp.delete();
                    Log.d("kbi", "onDestoy _ tempFIle DEL");
                }

                if( mPipeFile != null && mPipeFile.exists() ){
                    mPipeFile.delete();
                    Log.d("kbi", "onDestoy _ pipeFIle DEL");
                }
            }
        }).start();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
    }

    /**
     * Reports the end of viewing with MLCode and the MemCode extra of the launching intent; the
     * reply is only logged.
     */
    private void updateMovieLog() {
        HashMap<String, Object> params = new HashMap<String, Object>();

        params.put("MLCode", mMovieData.MLCode);
        params.put("ErrContent", "");
        params.put("MemCode", getIntent().getStringExtra("MemCode"));

        new WebParam("http://www.scoreclub.example/app/data/movie/setMovieEndTime.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int code, String s, int reqCode) {
                Log.d("kbi", s);
            }
        }, 1000);
    }

    /**
     * Binds the controls, scoreboard views and listeners; it runs once, after permissions are
     * granted.
     */
    private void init() {
        mLayoutVideoColtrolView = findViewById(R.id.video_control_layout);
        mPlayControllView = findViewById(R.id.controll_layout);

        mBtPlay = (ImageButton) findViewById(R.id.bt_pb_time_play);
        mSeekBarTime = (SeekBar) findViewById(R.id.sb_pb_time);
        mSeekBarPlayingTime = (TextView)findViewById(R.id.tv_movie_playing_time);
        mSeekBarEndTime = (TextView)findViewById(R.id.tv_movie_end_time);

        mBtMinus = (ImageButton) findViewById(R.id.minus_2x);
        mBtNormal = (ImageButton) findViewById(R.id.play_normal);
        mBtPlus = (ImageButton) findViewById(R.id.plus_2x);

        mZoomTextureView = (ZoomableTextureView) findViewById(R.id.playerView);
        mProgressLayout = (RelativeLayout) findViewById(R.id.video_prog);
        mProg = (KbiProgressBar) findViewById(R.id.arc_progress);
        mProg.setProgress(0);
        mProgressLayout.setVisibility(View.VISIBLE);

        mZoomTextureView.setOnClickListener(this);
        mBtPlay.setOnClickListener(this);
        mBtMinus.setOnClickListener(this);
        mBtNormal.setOnClickListener(this);
        mBtPlus.setOnClickListener(this);

        mBtViewType = (ImageView) findViewById(R.id.view_type);
        mBtViewType.setOnClickListener(this);

        mSeekBarTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

            public void onStartTrackingTouch(SeekBar seekBar) {}

            public void onStopTrackingTouch(SeekBar seekBar) {
                // Current position in seconds, e.g. mSkippedTime 300 and player time 45 000 ms
                // give 345; with no player it is just mSkippedTime.
                int totalPlayingTime = mSkippedTime + (mMediaPlayer != null ? (int)(mMediaPlayer.getTime() / 1000) : 0);
                // A seek is taken only after EndReached or while more than 5 s remain: with max
                // 600 and position 597 only 3 remain, so the drag is ignored and the bar keeps its
                // new spot.
                if( mPlayEndReached || (seekBar.getMax() - totalPlayingTime) > 5 ){
                    mPlayEndReached = false;
                    if( mMediaPlayer != null )
                        mMediaPlayer.pause();
                    if( mBufferingTimer != null )
                        mBufferingTimer.cancel();
                    setSelectedButton(R.id.play_normal);
                    mSeekBarTime.setProgress(seekBar.getProgress());
                    mPlayTimeChanged = true;
                    // Target at or after mSkippedTime in a finished download is already in the
                    // file, so the player is rebuilt and seeks locally; otherwise a running stream
                    // is restarted at the target, and if neither holds the player just stays
                    // paused.
                    if( mDownloadCompleted && seekBar.getProgress() >= mSkippedTime )
                        createPlayerVod();
                    else if( mSocketRunning ) {
                        setViewProgress(0);
                        mPreProgressBar = 0;
                        reqVodChangPosition(seekBar.getProgress());
                    }
                }
            }
        });

        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Four scoreboard layouts; view ids are built from names, e.g. i = 0 looks up
        // subtitle_name11 and subtitle_name12 through getRes.
        mContent = new View[4];
        mBallNum1 = new View[4];
        mBallNum2 = new View[4];
        mLogo = new TextView[4];
        mInningNum = new TextView[4];
        mName1 = new TextView[4];
        mName2 = new TextView[4];
        mScore1 = new TextView[4];
        mScore2 = new TextView[4];
        mInningScore1 = new TextView[4];
        mInningScore2 = new TextView[4];

        for( int i = 0; i < mContent.length; i++ ){
            mContent[i] = findViewById(getRes("fullscreen_content"+(i+1)));
            mLogo[i] = (TextView) findViewById(getRes("subtitle_logo_text"+(i+1)));
            mInningNum[i] = (TextView) findViewById(getRes("subtitle_inning_num"+(i+1)));
            mBallNum1[i] = findViewById(getRes("red_ball"+(i+1)+"1"));
            mBallNum2[i] = findViewById(getRes("red_ball"+(i+1)+"2"));
            mName1[i] = (TextView) findViewById(getRes("subtitle_name"+(i+1)+"1"));
            mName2[i] = (TextView) findViewById(getRes("subtitle_name"+(i+1)+"2"));
            mScore1[i] = (TextView) findViewById(getRes("subtitle_score"+(i+1)+"1"));
            mScore2[i] = (TextView) findViewById(getRes("subtitle_score"+(i+1)+"2"));
            mInningScore1[i] = (TextView) findViewById(getRes("subtitle_inning_score"+(i+1)+"1"));
            mInningScore2[i] = (TextView) findViewById(getRes("subtitle_inning_score"+(i+1)+"2"));
        }
    }

    /**
     * Needs mSeekBarTime from init; the seek bar runs in whole seconds of the recording, e.g. a
     * start at 10:00:00 and an end at 10:45:30 give a maximum of 2730.
     */
    private void initData() {
        mStartTime = getSeconds(mMovieData.STDate);
        mEndTime = getSeconds(mMovieData.ETDate);

        mSeekBarTime.setMax((int)(mEndTime - mStartTime));
        mSkippedTime = 0;

        // 10 000 ms total with 1000 ms ticks, so onTick runs about ten times before onFinish.
        mBufferingTimer = new BufferingTimer(10000, 1000);
        mHandler = new Handler(); // Handler 생성

        if (mSeekBarTime.getMax() >= 60*60)
            mSeekBarTimeHour = true;
        else
            mSeekBarTimeHour = false;

        mSeekBarEndTime.setText(secToTimeString(mSeekBarTime.getMax()));
    }

    /**
     * Jumps VOD_SEC seconds back or forward and then takes the same local-or-restream path as a
     * seek-bar drag; e.g. position 125 back goes to 115.
     */
    private void setVod10Sec(boolean preSec){
        int totalPlayingTime = mSkippedTime + (int)(mMediaPlayer.getTime() / 1000);
        if(preSec){
            Log.d("kbi", mPlayEndReached + " setVode Prev " + totalPlayingTime + "    max  : " + mSeekBarTime.getMax() );
            // Back is refused at 10 s or less from the start, forward at 10 s or less from the
            // end, e.g. max 600 and position 592 ignore a forward jump.
            if( totalPlayingTime <= VOD_SEC )
                return;
        }else{

            Log.d("kbi", mPlayEndReached + " setVode Fwd " + totalPlayingTime + "    max  : " + mSeekBarTime.getMax() + " ??? "+ ( mSeekBarTime.getMax() - totalPlayingTime > VOD_SEC ));
            if( mSeekBarTime.getMax() - totalPlayingTime <= VOD_SEC )
                return;
        }
        mPlayEndReached = false;
        if( mMediaPlayer != null )
            mMediaPlayer.pause();

        if( mBufferingTimer != null )
            mBufferingTimer.cancel();

        setSelectedButton(R.id.play_normal);
        mSeekBarTime.setProgress(preSec ? mSeekBarTime.getProgress() - VOD_SEC : mSeekBarTime.getProgress() + VOD_SEC);
        mPlayTimeChanged = true;
        if( mDownloadCompleted && mSeekBarTime.getProgress() >= mSkippedTime )
            createPlayerVod();
        else if( mSocketRunning ) {
            setViewProgress(0);
            mPreProgressBar = 0;
            reqVodChangPosition(mSeekBarTime.getProgress());
        }
    }

    /**
     * Starts a session with an "info" request for the whole recording; each date becomes
     * yyyyMMddHHmmss and is split into 8 date and 6 time characters.
     */
    private void reqNVR2SubTitle(){
        String mLiveStartDate = getStringDate(mMovieData.STDate);
        String mLiveEndDate = getStringDate(mMovieData.ETDate);

        try {
            JSONObject request = new JSONObject();
            request.put("operation", "info");
            request.put("channel", mMovieData.cameraChannel);
            request.put("startdate", mLiveStartDate.substring(0, 8));
            request.put("starttime", mLiveStartDate.substring(8, 14));
            request.put("enddate", mLiveEndDate.substring(0, 8));
            request.put("endtime", mLiveEndDate.substring(8, 14));
            request.put("header", 1);

            // If a date fails to parse, getStringDate gives an empty string, substring throws, and
            // no socket is started.
            runSocket(request.toString());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts the stream at second sec of the recording: mSkippedTime becomes sec and the start
     * time is mStartTime + sec, e.g. sec 95 asks for video from 95 s after the recording start.
     */
    private void reqVodChangPosition(int sec){
        mSkippedTime = sec;

        String startTime = "";
        try{
            Date currentTime = new Date((mStartTime + sec)*1000);
            startTime = getStringDate(currentTime.getTime());
        }catch(Exception e){
            e.printStackTrace();
        }
        String endTime = getStringDate(mMovieData.ETDate);
        String currTime = getStringDate(Calendar.getInstance().getTimeInMillis());
        try {
            JSONObject request = new JSONObject();
            request.put("operation", "vod");
            request.put("channel", mMovieData.cameraChannel);
            request.put("startdate", startTime.substring(0, 8));
            request.put("starttime", startTime.substring(8, 14));
            request.put("enddate", endTime.substring(0, 8));
            request.put("endtime", endTime.substring(8, 14));
            request.put("currdate", currTime.substring(0, 8));
            request.put("currtime", currTime.substring(8, 14));

            // Stopping the reader first: clearing the flag and closing the socket breaks its
            // blocked read, and its finally sets mSocket to null.
            mSocketRunning = false;
            Socket socket = mSocket;
            if( socket != null )
                socket.close();
            // The 300 ms wait runs on the calling thread; a new stream starts only if the old
            // reader has cleared mSocket by then.
            Thread.sleep(300);

            if( mSocket == null )
                runSocket(request.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same vod request as reqVodChangPosition, but the current socket is left alone; used by the
     * buffering timer when the socket is gone and by the seek-retry dialog.
     */
    private void reqSocketRetry(int sec){
        Log.i(TAG, "socket reqSocketRetry()!!!");
        mSkippedTime = sec;

        String startTime = "";
        try{
            Date currentTime = new Date((mStartTime + sec)*1000);
            startTime = getStringDate(currentTime.getTime());
        }catch(Exception e){
            e.printStackTrace();
        }
        String endTime = getStringDate(mMovieData.ETDate);
        String currTime = getStringDate(Calendar.getInstance().getTimeInMillis());
        try {
            JSONObject request = new JSONObject();
            request.put("operation", "vod");
            request.put("channel", mMovieData.cameraChannel);
            request.put("startdate", startTime.substring(0, 8));
            request.put("starttime", startTime.substring(8, 14));
            request.put("enddate", endTime.substring(0, 8));
            request.put("endtime", endTime.substring(8, 14));
            request.put("currdate", currTime.substring(0, 8));
            request.put("currtime", currTime.substring(8, 14));

            runSocket(request.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called once per new second with mPrevSec; it pauses when frames received lead playback by
     * less than 5 s, e.g. mSkippedTime 100, frame time 3 and prevSeconds 100 give 103 - 100 = 3,
     * so playback pauses.
     */
    void reqBuffering(int prevSeconds){
        int totalPlayingTime = mSkippedTime + mVodFrameTime;

        // No pause when no stream is running, no player is playing, a wait is already in progress
        // or the download is done.
        if( !mSocketRunning || mMediaPlayer == null || !mMediaPlayer.isPlaying() || mWaitingForVodFrames || mDownloadCompleted || (totalPlayingTime - prevSeconds) >= 5 )
            return;

        mWaitingForVodFrames = true;
        mMediaPlayer.pause();
        setSelectedButton(R.id.play_normal);
        mProgressLayout.setVisibility(View.VISIBLE);
        mBufferingTimer.cancel();
        // The lead at the pause becomes the baseline that bufferingProgress measures against.
        mBufferingTimer.setReceivedVodFrame(totalPlayingTime);
        mBufferingTimer.start();
    }

    /**
     * Drives a buffering wait: each tick retries the stream if the socket is gone or checks
     * progress, and onFinish shows the failure dialog if the wait is still on after 10 s.
     */
    private class BufferingTimer extends CountDownTimer {
        private int receivedVodFrame = 0;

        public BufferingTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if( mSocket == null )
                reqSocketRetry(mPrevSec);
            else
                bufferingProgress();
        }

        @Override
        public void onFinish() {
            if( mWaitingForVodFrames ) {
                VideoDownloadFailDialog();
                mProgressLayout.setVisibility(View.GONE);
            }
        }

        private void setReceivedVodFrame(int frame){ receivedVodFrame = frame; }

        /**
         * Resumes once received frames move more than 5 s past the baseline, e.g. baseline 103
         * resumes at 109 or later.
         */
        private void bufferingProgress() {
            if( (mSkippedTime + mVodFrameTime) - receivedVodFrame > 5 ) {
                mWaitingForVodFrames = false;
                mBufferingTimer.cancel();
                mProgressLayout.setVisibility(View.GONE);
                if( mMediaPlayer != null && !mMediaPlayer.isPlaying() )
                    mMediaPlayer.play();
            }else
                mWaitingForVodFrames = true;
        }
    }

    /**
     * One entry per scoreboard layout, filled in init; playSubtitle indexes mContent and mLogo by
     * type and the other arrays by its computed idx.
     */
    private View mContent[];
    private View mBallNum1[];
    private View mBallNum2[];
    private TextView mLogo[];
    private TextView mInningNum[];
    private TextView mName1[];
    private TextView mName2[];
    private TextView mScore1[];
    private TextView mScore2[];
    private TextView mInningScore1[];
    private TextView mInningScore2[];

    /**
     * Shows or hides the bars and the speed, seek and scale controls together; the slide-up
     * animation runs only when showing.
     */
    private void setControllView(boolean visible) {
        mPlayControllView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mLayoutVideoColtrolView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        if( visible ) {
            final Animation controllerSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            final Animation videoControllerSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            mPlayControllView.setAnimation(controllerSlideUp);
            mLayoutVideoColtrolView.setAnimation(videoControllerSlideUp);
        }
        mSeekBarTime.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtMinus.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtNormal.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtPlus.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        mBtViewType.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Resets all three speed buttons to their unselected images, then marks the one matching id;
     * any other id leaves all three unselected.
     */
    private void setSelectedButton(int id){
        mBtMinus.setBackgroundResource(R.drawable.new_video_05x_select);
        mBtNormal.setBackgroundResource(R.drawable.new_video_1x_select);
        mBtPlus.setBackgroundResource(R.drawable.new_video_2x_select);
        switch (id){
            case R.id.play_normal:
                mBtNormal.setBackgroundResource(R.drawable.new_video_1x_1);
                break;
            case R.id.plus_2x:
                mBtPlus.setBackgroundResource(R.drawable.new_video_2x_1);
                break;
            case R.id.minus_2x:
                mBtMinus.setBackgroundResource(R.drawable.new_video_05x_1);
                break;
        }
    }

    /**
     * Rebuilds the player on mTempPath each time: the old instance is released, the view is
     * attached and sized, and hardware decoding is turned on.
     */
    private void createPlayerVod() {
        releasePlayer();
        mSeekbarOffset = 0;
        try {
            ArrayList<String> options = new ArrayList<String>();
            options.add("-vvv");
            libvlc = new LibVLC(this, options);

            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(this);
            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mZoomTextureView);
            vout.attachViews();
            vout.setWindowSize(mZoomTextureView.getWidth(), mZoomTextureView.getHeight());

            Media m = new Media(libvlc, mTempPath);
            m.setHWDecoderEnabled(true, false);

            mMediaPlayer.setMedia(m);
            m.release();

            // A pending seek is applied only here, after play(), and only for a finished download;
            // otherwise the file plays from its start.
            if(mPlayTimeChanged){
                mPlayTimeChanged = false;
                mMediaPlayer.play();
                if( mDownloadCompleted ) {

                    // Player seconds for the target, reduced by one per mSeekbarOffsetTime + 1
                    // seek-bar seconds; e.g. mSeekbarOffsetTime 60, progress 305 and mSkippedTime
                    // 0 give sq 305 / 61 = 5, so the player seeks to 300 and mSeekbarOffset 5 maps
                    // it back to 305.
                    int sec = mSeekBarTime.getProgress() - mSkippedTime;
                    if( mSeekbarOffsetTime > 0 ){
                        if( mSeekBarTime.getProgress() > (mSeekbarOffsetTime + 1) ) {
                            int sq = (mSeekBarTime.getProgress() / (mSeekbarOffsetTime + 1));
                            sec = sec - sq;
                            mSeekbarOffset = sq;
                        }
                    }

                    // A zero or negative result means the target is at the start of the file, so
                    // no seek is made.
                    if( sec > 0 )
                        mMediaPlayer.setTime(sec * 1000);
                }

                // A player created while in the background is paused at once, and the play icon
                // follows the state.
                if( !mForeground ){
                    mMediaPlayer.pause();
                    mBtPlay.setImageResource(R.drawable.new_video_play);
                }else
                    mBtPlay.setImageResource(R.drawable.new_video_pause);
                seekBarChangePlaySubtitle();
            } else {
                mMediaPlayer.play();
                mBtPlay.setImageResource(R.drawable.new_video_pause);
            }

            // Controls are hidden and the current scale mode is applied to the new player.
            setControllView(false);
            setVideoModeChange(mCurrentVideoScaleType);

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing if no library instance exists; otherwise it stops and detaches the player
     * before releasing it and then the library.
     */
    public void releasePlayer() {
        if (libvlc == null)
            return;

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
        }
        libvlc.release();
        libvlc = null;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Playing:
                Log.d(TAG, "Playing " + (int)mMediaPlayer.getLength());
                break;
            case MediaPlayer.Event.Buffering:
                Log.d(TAG, "Buffering " + event.getBuffering());
                break;
            case MediaPlayer.Event.TimeChanged:
                    // Only whole seconds matter; work is done just when the resulting seek-bar
                    // second differs from mPrevSec, so repeated events within one second are
                    // skipped.
                    int time = (int) event.getTimeChanged() / 1000;
                    if(mPrevSec != (mSkippedTime + time + mSeekbarOffset)) {
                        // Drift correction: at each multiple of mSeekbarOffsetTime the scoreboard
                        // for the current second is shown and the offset grows, e.g. with 60 at
                        // player time 60 the bar shows 61; time 0 also passes this test.
                        if( mSeekbarOffsetTime > 0 && (time % mSeekbarOffsetTime) == 0 ) {
                            playSubtitle(mSkippedTime + time + mSeekbarOffset);
                            mSeekbarOffset++;
                        }
                        mPrevSec = mSkippedTime + time + mSeekbarOffset;
                        mSeekBarTime.setProgress(mPrevSec);
                        playSubtitle(mPrevSec);
                        // The buffering check runs once per displayed second.
                        reqBuffering(mPrevSec);
                        mSeekBarPlayingTime.setText(secToTimeString(mPrevSec));
                    }
                break;
            case MediaPlayer.Event.EncounteredError:
                Log.e(TAG, "MediaPlayerEvent : EncounteredError");
                // Stops the socket loop; the dialog is posted through mHandler, and dismissing it
                // finishes the activity.
                mSocketRunning = false;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if( mAlertDialog != null && mAlertDialog.isShowing() )
                            return;
                        AlertDialog.Builder builder = new AlertDialog.Builder(NVR2.this);
                        builder.setMessage("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.");
                        builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        mAlertDialog = builder.create();
                        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                        mAlertDialog.show();
                    }
                });
            break;
            case MediaPlayer.Event.LengthChanged:
                Log.d(TAG, "LengthChanged >>" + (int)mMediaPlayer.getLength());
                break;
            case MediaPlayer.Event.Vout:
                // The first video output means playback has begun, so the controls and progress
                // overlay are hidden.
                setControllView(false);
                if( mProgressLayout != null )
                    mProgressLayout.setVisibility(View.GONE);
                break;
            case MediaPlayer.Event.ESAdded:
                break;
            case MediaPlayer.Event.EndReached:
                mSocketRunning = false;
                mPlayEndReached = true;
                Log.i(TAG, "mSeekBarTime.getProgress() : " + mSeekBarTime.getProgress());
                Log.i(TAG, "mSeekBarTime.getMax() : " + mSeekBarTime.getMax());
                // The player reached the end of the file while the download is incomplete and more
                // than 10 s remain, e.g. max 600 and position 400 show the dialog while 595 does
                // not.
                if( !mDownloadCompleted && mSeekBarTime.getProgress() < (mSeekBarTime.getMax()-10) ) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if( mAlertDialog != null && mAlertDialog.isShowing() )
                                return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(NVR2.this);
                            builder.setMessage("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.");
                            builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            mAlertDialog = builder.create();
                            mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                            mAlertDialog.show();
                        }
                    });
                }
                break;
            case MediaPlayer.Event.Opening:
                break;
            case MediaPlayer.Event.Stopped:
                break;
            case MediaPlayer.Event.Paused:
                break;
        }
    }

    /**
     * Back asks for confirmation instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        showCloseDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.minus_2x_layout:
            case R.id.minus_2x:
                if (mMediaPlayer != null) {
                    // Speed buttons set rates 0.5, 1 and 2 and mark the matching button; the play
                    // button also resets the rate to 1 before toggling.
                    mMediaPlayer.setRate(0.5F);
                }
                setSelectedButton(R.id.minus_2x);
                break;
            case R.id.play_normal:
                if (mMediaPlayer != null)
                    mMediaPlayer.setRate(1F);
                setSelectedButton(R.id.play_normal);

                break;
            case R.id.plus_2x_layout:
            case R.id.plus_2x:
                if (mMediaPlayer != null)
                    mMediaPlayer.setRate(2F);
                setSelectedButton(R.id.plus_2x);
                break;
            case R.id.bt_pb_time_play:
                if (mMediaPlayer == null)
                    return;
                setSelectedButton(R.id.play_normal);
                mMediaPlayer.setRate(1F);
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    mBtPlay.setImageResource(R.drawable.new_video_play);
                } else {
                    mMediaPlayer.play();
                    mBtPlay.setImageResource(R.drawable.new_video_pause);
                }
                break;
            case R.id.bt_pb_time_play_back:
                setVod10Sec(true);
                break;
            case R.id.bt_pb_time_play_fwd:
                setVod10Sec(false);
                break;
            case R.id.view_type:
                // -1 moves to the next scale mode.
                setVideoModeChange(-1);
                break;
            case R.id.playerView:
                // Tapping the video toggles the controls and syncs the play icon with the player
                // state when showing them.
                if(mPlayControllView.getVisibility() == View.INVISIBLE ) {
                    if( mMediaPlayer != null && mMediaPlayer.isPlaying() )
                        mBtPlay.setImageResource(R.drawable.new_video_pause);
                    else
                        mBtPlay.setImageResource(R.drawable.new_video_play);
                    setControllView(true);
                }else {
                    setControllView(false);
                }
                break;
        }
    }

    /**
     * Formats epoch milliseconds as a 14-character yyyyMMddHHmmss string in the default time zone.
     */
    public String getStringDate(Long timeStamp) {
        SimpleDateFormat sdfNow = new SimpleDateFormat("yyyyMMddHHmmss");
        return sdfNow.format(timeStamp);
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into the 14-character form; a parse failure returns an empty
     * string.
     */
    public String getStringDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date dispatchedDate = sdf.parse(date);
            return getStringDate(dispatchedDate.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    private Date getDate(String date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            Date dispatchedDate = sdf.parse(date);
            return dispatchedDate;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Parses the same format into epoch seconds, dropping milliseconds by integer division; a
     * parse failure returns 0.
     */
    private long getSeconds(String givenDateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        long timeInMilliseconds = 0;
        try {
            Date mDate = sdf.parse(givenDateString);
            timeInMilliseconds = mDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return timeInMilliseconds/1000;
    }

    /**
     * Scoreboard entries indexed by seek-bar second; a null entry means no change at that second,
     * and an empty array is stored when the server has no data.
     */
    private JSONArray mSmiData;

    private void playSubtitle(int playingPos) {
        // isNull is also true for an index past the array end, so seconds beyond the data leave
        // the scoreboard as it is.
        if( mSmiData != null && !mSmiData.isNull(playingPos) ) {
            try {
                JSONObject scoreBoardJson = mSmiData.getJSONObject(playingPos);
                // All layouts are hidden first, so an "end" entry leaves nothing visible.
                for(int i = 0; i < mContent.length; i++)
                    mContent[i].setVisibility(View.INVISIBLE);
                if( scoreBoardJson.getString("operation").equals("end") )
                    return;

                // type in the data starts at 1, so subtracting one gives the layout index.
                final int type = scoreBoardJson.getInt("type") - 1;
                int position = scoreBoardJson.getInt("position");

                mContent[type].setVisibility(View.VISIBLE);

                mLogo[type].setText(mMovieData.ComName);

                JSONObject mPlayer1 = scoreBoardJson.getJSONArray("players").getJSONObject(0);
                JSONObject mPlayer2 = scoreBoardJson.getJSONArray("players").getJSONObject(1);

                int idx = 0;
                // idx picks which array slot gets the texts: layout 1 uses 0 or 2 and layout 3
                // uses 1 or 3 depending on position, e.g. type 2 with position 2 gives idx 2;
                // other layouts use 0.
                switch (type) {
                    case 1:
                        if (position == 1) idx = 0;
                        else idx = 2;
                        break;
                    case 3:
                        if (position == 1) idx = 1;
                        else idx = 3;
                        break;
                }

                mInningNum[idx].setText(scoreBoardJson.getString("inning"));
                mName1[idx].setText(mPlayer1.getString("name"));
                mName2[idx].setText(mPlayer2.getString("name"));
                mBallNum1[idx].setVisibility(mPlayer1.getInt("turn") == 1? View.VISIBLE : View.INVISIBLE);
                mBallNum2[idx].setVisibility(mPlayer2.getInt("turn") == 1? View.VISIBLE : View.INVISIBLE);
                mScore1[idx].setText(mPlayer1.getString("score"));
                mScore2[idx].setText(mPlayer2.getString("score"));

                // Score box colours are set only for slots 0 and 2; a colour other than WHITE gets
                // the yellow box.
                if (idx == 0 || idx == 2) {
                    mScore1[idx].setBackgroundResource(mPlayer1.getString("color").equals("WHITE") ? R.drawable.bg_white_box : R.drawable.bg_yellow_box);
                    mScore2[idx].setBackgroundResource(mPlayer2.getString("color").equals("WHITE") ? R.drawable.bg_white_box : R.drawable.bg_yellow_box);
                }

                mInningScore1[idx].setText(mPlayer1.getString("inningpoint"));
                mInningScore2[idx].setText(mPlayer2.getString("inningpoint"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * After a seek, the scoreboard shows the nearest entry at or before the current second, e.g.
     * entries at 100 and 130 and position 120 show entry 100; with none down to 0, all stay
     * hidden.
     */
    private void seekBarChangePlaySubtitle() {
        for(int i = 0; i < mContent.length; i++)
            mContent[i].setVisibility(View.INVISIBLE);
        if( mMediaPlayer != null && mSmiData != null ){
            for( int i = 0; (mSeekBarTime.getProgress() + mSeekbarOffset + i) >= 0; i-- ){
                if( !mSmiData.isNull(mSeekBarTime.getProgress() + mSeekbarOffset + i) ){
                    playSubtitle(mSeekBarTime.getProgress() + mSeekbarOffset + i);
                    break;
                }
            }
        }
    }

    /**
     * Looks up a view id by name; an unknown name gives 0.
     */
    public int getRes(String name) {
        return getResources().getIdentifier(name, "id", getPackageName());
    }

    /**
     * Below 100 the overlay stays visible; reaching 100 during a buffering phase clears
     * mBuffering, so the delayed player creation happens once per phase, 1 s later.
     */
    private void setViewProgress(int progress){
        if( mProgressLayout != null ){
            if( mProg != null )
                mProg.setProgress(progress);
            if( progress < 100 )
                mProgressLayout.setVisibility(View.VISIBLE);
            else{
                if( mBuffering ) {
                    mBuffering = false;
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mProgressLayout.setVisibility(View.GONE);
                            createPlayerVod();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Reads one stream on a worker thread; its constructor runs on the caller's thread and resets
     * the shared state before the thread starts.
     */
    private class socketRun implements Runnable {
        String mData = "";
        OutputStream output = null;
        InputStream is = null;
        OutputStreamWriter osw = null;
        int mBufferLen = 2048;
        int mHeaderLen = 12;
        /**
         * Keeps the failure handling from running twice when both the inner catch and the inner
         * finally reach it.
         */
        boolean socketClosed = false;

        public socketRun(String data){
            mData = data;
            mSocketRunning = true;
            mBuffering = true;
            mVodFrameTime = 0;
            mVodFrameTimePre = 0;
            mPreProgressBar = 0;
            mDownloadCompleted = false;
        }

        @Override
        public void run() {

            try{
                Log.i(TAG, "socket : host ->  " + mMovieData.nvrIP + " : port ->" + mMovieData.subtitlePort);
                InetSocketAddress socketAddress = new InetSocketAddress(mMovieData.nvrIP, Integer.parseInt(mMovieData.subtitlePort));

                // The shared mSocket is set so other methods can close it; with a 3 s read timeout
                // a silent server ends the loop through the IOException handler.
                mSocket = new Socket();
                mSocket.setSoTimeout(3000);
                mSocket.connect(socketAddress, 3000);

                osw = new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
                osw.write(mData, 0, mData.length());
                osw.flush();

                is = mSocket.getInputStream();

                byte[] headNum = new byte[mHeaderLen];
                byte[] buffer = new byte[mBufferLen];

                // Video bytes go into the FFmpeg pipe that runSocket set up before this thread
                // started.
                output = new FileOutputStream(mPipeFile);

                socketLoop:
                while (mSocketRunning) {

                    // header : type(4byte) | body len(4byte) | frame time(4byte)
                    int headerReadLen = is.read(headNum); // header 길이만큼 읽음
                    // A read of -1 means the server closed the connection, which ends the stream.
                    if (headerReadLen <= 0) {
                        Log.e(TAG, "socket error: -1 ");
                        break;
                    }

                    StringBuffer sb = new StringBuffer();

                    // A short header gets up to three more reads 100 ms apart to fill the rest,
                    // e.g. 8 bytes read leaves diff 4, read into offset 8; if it is still short,
                    // processing goes on with what was filled.
                    if (headerReadLen < headNum.length) {

                        int diff = (headNum.length - headerReadLen);

                        int i = 0;
                        while (i < 3) {
                            Thread.sleep(100);
                            int len = is.read(headNum, headNum.length - diff, diff);

                            if (len <= 0) {
                                Log.e(TAG, "socket error: header -1 ");
                                break socketLoop;
                            }
                            diff -= len;

                            if (diff == 0) {
                                Log.d(TAG, "socket header : Frame finished");
                                break;
                            }
                            i++;
                        }

                        Log.e(TAG, "socket error: header " + headNum.toString());
                    }

                    // Renders the first four bytes as eight lowercase hex digits: adding 0x100
                    // forces three digits and substring(1) drops the leading one, e.g. byte 0x05
                    // gives "105" and then "05".
                    for (int i = 0; i < 4; i++) {
                        sb.append(Integer.toString((headNum[i] & 0xff) + 0x100, 16).substring(1));
                    }

                    // ByteBuffer reads big-endian by default, so bytes 4 to 7 give the body
                    // length.
                    ByteBuffer byteBuffer = ByteBuffer.wrap(headNum, 4, 4);
                    int bodyLen = byteBuffer.getInt();
                    ((Buffer) byteBuffer).clear();

                    if (sb.toString().equals("005d5d5d")) {
                        // vod
                        if (bodyLen <= 0) {
                            break;
                        }

                        // Copies exactly bodyLen bytes into the pipe, reading repeatedly since one
                        // read can return fewer bytes than asked.
                        if (bodyLen <= mBufferLen) {
                            int left = bodyLen;

                            while (left >= 0) {
                                int len = is.read(buffer, 0, left);
                                if (len <= 0) {
                                    break socketLoop;
                                }

                                output.write(buffer, 0, len);

                                left -= len;
                                if (left == 0)
                                    break;
                            }

                        }  else {
                            // Larger bodies are read in chunks capped at both mBufferLen and the
                            // bytes still left.
                            int left = bodyLen;
                            int count = 0;

                            while (count <= bodyLen) {
                                int len = is.read(buffer, 0, mBufferLen < left ? mBufferLen : left);
                                if (len <= 0) {
                                    Log.e(TAG, "socket error: vod body0");
                                    break socketLoop;
                                }

                                output.write(buffer, 0, len);
                                left -= len;
                                if (left == 0)
                                    break;

                                count += len;
                            }
                        }

                        // Flushing hands each chunk to FFmpeg without delay.
                        output.flush();

                        ByteBuffer byteBuffer2 = ByteBuffer.wrap(headNum, 8, 4);
                        // Bytes 8 to 11 hold the chunk's time; the UI thread reads this value in
                        // reqBuffering and bufferingProgress.
                        mVodFrameTime = byteBuffer2.getInt();
                        ((Buffer) byteBuffer2).clear();
                        // While buffering, each new frame time at most 1 above the previous adds
                        // one step: times 1, 2, 3, 4, 5 give 20 to 100 percent, which starts the
                        // player; a larger jump only updates the previous time.
                        if( mBuffering && mPreProgressBar < 5 && mVodFrameTimePre != mVodFrameTime ) {
                            if( (mVodFrameTime - mVodFrameTimePre) < 2 ) {
                                mPreProgressBar++;
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setViewProgress(mPreProgressBar * 20);
                                    }
                                });
                            }
                            mVodFrameTimePre = mVodFrameTime;
                        }
                    } else if (sb.toString().equals("005d5d6d")) {
                        // Bytes 8 to 11 of this header set the drift period, e.g. 1770 gives 1770
                        // / 60 = 29 > 28, so count30 30, sec 30 - 29.5 = 0.5 and a period of 60;
                        // 1500 gives count30 25 and sec 0, so the period is 0.
                        byteBuffer = ByteBuffer.wrap(headNum, 8, 4);
                        int offset30 = byteBuffer.getInt();
                        ((Buffer) byteBuffer).clear();

                        if (offset30 > 0) {
                            float count30 = offset30 / 60 > 28 ? 30 : 25;
                            float sec = (count30 - (((float) offset30) / 60));
                            if (sec > 0 && sec < 1)
                                mSeekbarOffsetTime = (int) (count30 / sec);
                            else
                                mSeekbarOffsetTime = 0;
                        }else{
                            mSeekbarOffsetTime = 0;
                        }


                        // subtitle
                        ByteArrayOutputStream buf = new ByteArrayOutputStream();
                        // A subtitle header with no body ends the stream.
                        if (bodyLen <= 0) {
                            Log.e(TAG, "socket error: subtitle body len = 0");
                            break;
                        }

                        // The whole subtitle body is collected in memory before decoding.
                        if (bodyLen <= mBufferLen) {
                            int left = bodyLen;

                            while (left > 0) {
                                int len = is.read(buffer, 0, left);
                                if (len <= 0) {
                                    break socketLoop;
                                }
                                buf.write(buffer, 0, len);
                                left -= len;
                            }

                        } else {
                            int count = bodyLen;
                            int left = bodyLen;
                            while (left > 0) {
                                int len = is.read(buffer, 0, (mBufferLen) < count ? mBufferLen : count);
                                if (len <= 0) {
                                    Log.e(TAG, "socket error: subtitle body0");
                                    break socketLoop;
                                }

                                buf.write(buffer, 0, len);
                                count -= len;
                                if (count == 0)
                                    break;

                                left += len;
                            }
                        }

                        // The body is decoded as UTF-8 text before it is compared and parsed.
                        String smi = buf.toString("UTF-8");

                        // With no scoreboard data an empty array is stored and the vod request
                        // goes out on the same connection; the UI then resets progress to 0 and
                        // re-enters the buffering phase.
                        if (smi.equals("No data")) {
                            if (bodyLen > mBufferLen)
                                Log.e(TAG, "socket error: subtitle no data");
                            mSmiData = new JSONArray("[]");
                            String vodData = reqVodData();
                            osw.write(vodData, 0, vodData.length());
                            osw.flush();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setViewProgress(0);
                                    mBuffering = true;
                                }
                            });
                            Thread.sleep(100);

                        } else if (smi.trim().substring(0,1).equals("[")){
                            mSmiData = new JSONArray(smi);

                            // reqVodData always asks for the whole recording from STDate, so this
                            // path streams from the start.
                            String vodData = reqVodData();
                            osw.write(vodData, 0, vodData.length());
                            osw.flush();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    setViewProgress(0);
                                    mBuffering=true;
                                }
                            });

                            Thread.sleep(100);
                        }else {
                            Log.e(TAG, "socket error: subtitle");
                            break;
                        }
                    } else if (sb.toString().equals("005dfdfd")) {
                        // The end marker leaves the loop with mDownloadCompleted set, so no
                        // failure dialog follows.
                        mDownloadCompleted = true;
                        Log.i(TAG, "005dfdfd : download completed!!!");
                        break;
                    } else {
                        // Any unknown header type ends the stream.
                        Log.e(TAG, "socket header error: " + sb.toString());
                        break;
                    }
                }
            }catch (SocketException e){
                // Timeouts and closed sockets land here or in the handlers below; they are only
                // logged, and the finally block decides what follows.
                Log.e(TAG, "SocketException: " + e.toString());
            }catch (IOException e) {
                Log.e(TAG, "IOException: " + e.toString());
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.toString());
            } finally {
                try {
                    // Closing the socket and setting mSocket to null signal reqVodChangPosition
                    // and BufferingTimer that the reader is gone; closing output ends FFmpeg's
                    // input.
                    if (is != null) {
                        is.close();
                        is = null;
                    }
                    if (osw != null) {
                        osw.close();
                        osw = null;
                    }

                    if( mSocket != null ) {
                        mSocket.close();
                        mSocket = null;
                    }

                    if( output != null ) {
                        output.close();
                        output = null;
                    }
                }catch (Exception e){
                    // Reached only if closing throws; it runs the end-of-stream handling here and
                    // sets socketClosed so the inner finally skips it.
                    if( !socketClosed ) {
                        socketClosed = true;
                        if (!mDownloadCompleted)
                            cancelFFmpeg();
                        if (mSocketRunning && !mDownloadCompleted) {
                            if (mSmiData == null || mMediaPlayer == null)
                                VideoSubtitleDownloadFailDialog();
                            else if (mPlayTimeChanged)
                                VideoDownloadSeekbarFailDialog();
                        }
                    }
                }finally {
                    // FFmpeg is cancelled only for a stream that ended early; after a completed
                    // download it reads the closed pipe to its end and finishes the file.
                    if( !socketClosed ) {
                        socketClosed = true;
                        if (!mDownloadCompleted)
                            cancelFFmpeg();
                        // A dialog is shown only when the loop ended on its own, with
                        // mSocketRunning still true, before the download finished: no scoreboard
                        // data or player yet offers a restart from scratch, and a stream started
                        // by a seek offers a restart at mSkippedTime.
                        if (mSocketRunning && !mDownloadCompleted) {
                            if (mSmiData == null || mMediaPlayer == null)
                                VideoSubtitleDownloadFailDialog();
                            else if (mPlayTimeChanged)
                                VideoDownloadSeekbarFailDialog();
                        }
                    }
                    Log.i(TAG, "socket finally !!! : ");
                }
            }
        }
    }

    public void ignoreTouch(View view){
        return;
    }

    /**
     * Shown when a buffering wait times out; retry pauses again and restarts the 10 s timer with
     * the old baseline, and the other button finishes the activity.
     */
    private void VideoDownloadFailDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared before the showing check, so the stream flag drops even when another
                // dialog is already up.
                mSocketRunning = false;
                if (mAlertDialog != null && mAlertDialog.isShowing())
                    return;

                if( mMediaPlayer != null && mMediaPlayer.isPlaying() )
                    mMediaPlayer.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(NVR2.this);
                builder.setMessage("영상을 재생 할 수 없습니다. 잠시후 다시 시도해주세요.");
                builder.setPositiveButton("재접속", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mWaitingForVodFrames = true;
                        mMediaPlayer.pause();
                        setSelectedButton(R.id.play_normal);
                        mProgressLayout.setVisibility(View.VISIBLE);
                        mBufferingTimer.cancel();
                        mBufferingTimer.start();
                    }
                });
                builder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Shown when the stream ends before scoreboard data or a player exists; retry sends a fresh
     * info request through reqNVR2SubTitle.
     */
    private void VideoSubtitleDownloadFailDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSocketRunning = false;
                if (mAlertDialog != null && mAlertDialog.isShowing())
                    return;
                if( mMediaPlayer != null && mMediaPlayer.isPlaying() )
                    mMediaPlayer.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(NVR2.this);
                builder.setMessage("영상을 재생 할 수 없습니다. 잠시후 다시 시도해주세요.");
                builder.setPositiveButton("재접속", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reqNVR2SubTitle();
                    }
                });
                builder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Shown when a stream started by a seek ends early; retry resumes from mSkippedTime through
     * reqSocketRetry.
     */
    private void VideoDownloadSeekbarFailDialog(){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mSocketRunning = false;
                if (mAlertDialog != null && mAlertDialog.isShowing())
                    return;
                if( mMediaPlayer != null && mMediaPlayer.isPlaying() )
                    mMediaPlayer.pause();
                AlertDialog.Builder builder = new AlertDialog.Builder(NVR2.this);
                builder.setMessage("영상을 재생 할 수 없습니다. 잠시후 다시 시도해주세요.");
                builder.setPositiveButton("재접속", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        reqSocketRetry(mSkippedTime);
                    }
                });
                builder.setNegativeButton("종료", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        });
    }

    /**
     * Builds the vod request for the whole recording with the current time; on error it returns an
     * empty string, which writes nothing to the socket.
     */
    private String reqVodData(){
        String startTime = getStringDate(mMovieData.STDate);
        String endTime = getStringDate(mMovieData.ETDate);
        String currTime = getStringDate(Calendar.getInstance().getTimeInMillis());
        String vodData;
        try {
            JSONObject vodObj = new JSONObject();
            vodObj.put("operation", "vod");
            vodObj.put("channel", mMovieData.cameraChannel);
            vodObj.put("startdate", startTime.substring(0, 8));
            vodObj.put("starttime", startTime.substring(8, 14));
            vodObj.put("enddate", endTime.substring(0, 8));
            vodObj.put("endtime", endTime.substring(8, 14));
            vodObj.put("currdate", currTime.substring(0, 8));
            vodObj.put("currtime", currTime.substring(8, 14));
            vodData = vodObj.toString();
        }catch (Exception e){
            e.printStackTrace();
            vodData = "";
        }

        return vodData;
    }

    /**
     * FFmpeg is started first so the pipe exists before the reader opens it, with a 100 ms pause;
     * without a pipe file no reader thread starts.
     */
    private void runSocket(String data){
        try {
            commandFFmpeg();
            Thread.sleep(100);
        } catch (Exception e) {}

        if( mPipeFile != null ) {
            Thread eventThread = new Thread(new socketRun(data));
            eventThread.start();
        }
    }

    /**
     * -1 steps the mode 0 to 1 to 2 to 3 and back to 0, e.g. 3 becomes 4 and wraps to 0; any other
     * value reapplies the current mode; the index moves even without a player, but only a player
     * gets the new mode and label.
     */
    public void setVideoModeChange(int change) {

        if (change == -1)
            mCurrentVideoScaleType++;
        if (mCurrentVideoScaleType > 3) {
            mCurrentVideoScaleType = 0;
        }
        if (mMediaPlayer != null) {
            switch (mCurrentVideoScaleType) {
                case 0: // best
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                    mCurrentVideoScaleType = 0;
                    ((TextView)findViewById(R.id.video_scale_txt)).setText("best");
                    break;
                case 1: // fill screen
                    // Fill mode forces the view's own ratio, e.g. a 1920 by 1080 view gives
                    // "1920:1080".
                    int mVideoWidth = mZoomTextureView.getWidth();
                    int mVideoHeight = mZoomTextureView.getHeight();
                    String aspectRatio = mVideoWidth + ":" + mVideoHeight;
                    mMediaPlayer.setScale(0);
                    mMediaPlayer.setAspectRatio(aspectRatio);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
                    mCurrentVideoScaleType = 1;
                    ((TextView)findViewById(R.id.video_scale_txt)).setText("fill");
                    break;
                case 2: // 4:3
                    mMediaPlayer.setAspectRatio("4:3");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                    mCurrentVideoScaleType = 2;
                    ((TextView)findViewById(R.id.video_scale_txt)).setText("4:3");
                    break;
                case 3: // 16:9
                    mMediaPlayer.setAspectRatio("16:9");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                    mCurrentVideoScaleType = 3;
                    ((TextView)findViewById(R.id.video_scale_txt)).setText("16:9");
                    break;
            }
            mMediaPlayer.updateVideoSurfaces();
        }
    }

    /**
     * @desc 재생바의 시/분/초 표시
     * @param duration : 초 단위 시간
     * @return secStr : 디스플레이 될 형식
     */
    private String secToTimeString(int duration) {

        // Splits seconds into fields, e.g. 3725 gives hour 1, minute 2, second 5, shown as
        // "1:02:05" in hour mode and "02:05" otherwise.
        int min = duration / 60;
        int hour = min /60;
        int sec = duration % 60;
        min = min % 60;

        String secStr;
        if(mSeekBarTimeHour)
            secStr = String.format("%1d:%02d:%02d", hour, min, sec);
        else
            secStr = String.format("%02d:%02d", min, sec);

        return secStr;
    }

    /**
     * Does nothing while a dialog is showing; confirming stops the socket loop and finishes, and
     * cancelling only dismisses.
     */
    private void showCloseDialog(){

        if (mAlertDialog != null && mAlertDialog.isShowing())
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("영상보기를 종료 하시겠습니까?.");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mSocketRunning = false;
                finish();
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        mAlertDialog = builder.create();
        mAlertDialog.show();
    }
}
