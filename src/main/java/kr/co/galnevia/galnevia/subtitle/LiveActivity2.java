/*
 * Plays a live camera stream in landscape full screen, using LibVLC to render into a zoomable
 * texture view. onCreate reads intent extras: the "rtsp" type uses the given URL as is, and any
 * other type first makes a CamParam request to the recorder and then builds a delayed-playback
 * HTTP URL. Both paths post message 10001 to mHandler two seconds later, and that message builds a
 * fresh player through createPlayer. Player events show and hide the progress overlay or raise an
 * error dialog. The view-type button cycles four scaling modes, whose index is kept in
 * mCurrentVideoScaleType.
 */
package kr.co.galnevia.galnevia.subtitle;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.pcnvr.ZoomableTextureView;
import kr.co.galnevia.galnevia.progress.KbiProgressBar;
import kr.co.galnevia.galnevia.util.FullScreenActivity;
import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.web.CamParam;
import kr.co.galnevia.galnevia.web.CamURLConn;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Receives LibVLC player events through onEvent. Most view changes made there are posted with
 * runOnUiThread.
 */
public class LiveActivity2 extends FullScreenActivity implements MediaPlayer.EventListener {

    private final String TAG = LiveActivity2.class.getSimpleName();

    private ZoomableTextureView mZoomTextureView;

    private RelativeLayout mProgressLayout;
    private KbiProgressBar mProg;

    private LibVLC libvlc;
    private MediaPlayer mMediaPlayer;

    String mVideoUrl;

    /**
     * Message code that mHandler handles by hiding the close button.
     */
    private final int HANDLER_BTN_CLOSE = 1000;
    /**
     * Real display size in pixels, including the system bar area. Scale mode 1 uses it as its
     * aspect ratio string, so a 2400x1080 screen gives "2400:1080".
     */
    private int mWidth;
    private int mHeight;

    /**
     * These are filled from intent extras only on the recorder path, where initMediaPlay uses them
     * to build the stream URL.
     */
    String nvrIP = null;
    String recorderPort = null;
    String recorderID = null;
    String recorderPwd = null;
    String cameraChannel = null;
    String GameInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.live_activity2);

        init();
        
        Intent intent = getIntent();
        // The intent must carry a "type" extra. Only the exact value "rtsp" takes the direct path,
        // and every other value is treated as a recorder request.
        if(intent.getStringExtra("type").equals("rtsp")){
            mVideoUrl = intent.getStringExtra("rtsp");
            // createPlayer reads the texture view's width and height, which stay zero until layout
            // has run. Posting creation 2000 ms later leaves time for that.
            mHandler.sendEmptyMessageDelayed(10001, 2000);
        }else{
            nvrIP = intent.getStringExtra("nvrIP");
            recorderPort = intent.getStringExtra("recorderPort");
            recorderID = intent.getStringExtra("recorderID");
            recorderPwd = intent.getStringExtra("recorderPwd");
            cameraChannel = intent.getStringExtra("cameraChannel");

            new CamParam("http://" + nvrIP + ":" + recorderPort, new CamURLConn.NetworkListener() {
                @Override
                public void onResult(final int netCode, String result, int reqCode) {//쓰레드에서 동작함

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A netCode of -1 is treated as failure and closes the screen through
                            // the error dialog. Any other code builds the URL and schedules the
                            // player.
                            if (netCode == -1) {
                                showVideoErrorDialog();
                            }else{
                                initMediaPlay();
                                mHandler.sendEmptyMessageDelayed(10001, 2000);
                            }
                        }
                    });


                }
            });


        }

        // On the recorder path this still logs null, because mVideoUrl is only set later inside
        // the network callback.
        Log.i(TAG, "mVideoUrl : " + mVideoUrl);

        
    }

    /**
     * Tapping the single button dismisses the dialog and finishes the activity.
     */
    private void showVideoErrorDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity2.this);
        builder.setMessage("클럽 영상서버 연결이 원활하지 않습니다.");
        builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.show();
    }

    private void init() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        // getRealSize includes the navigation and status bar area, unlike getSize.
        wm.getDefaultDisplay().getRealSize(size);

        mWidth = size.x;
        mHeight = size.y;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mZoomTextureView = (ZoomableTextureView) findViewById(R.id.playerView);

        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCloseDialog();
            }
        });

        findViewById(R.id.view_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 means "advance to the next scale mode" rather than select a specific one.
                setVideoModeChange(-1);
            }
        });


        mProgressLayout = ((RelativeLayout) findViewById(R.id.video_progress));

        mProg = (KbiProgressBar) findViewById(R.id.arc_progress);
        // Progress starts at 0, so the first Buffering event of any value raises it.
        mProg.setProgress(0);
    }

    private void createPlayer() {
        // Tears down any earlier LibVLC instance first, so repeated 10001 messages never leave two
        // players alive.
        releasePlayer();

        try {
            ArrayList<String> options = new ArrayList<>();
            options.add("-vvv");
            options.add("--http-reconnect");
            // mVideoUrl must already be set here. RTSP URLs get --rtsp-tcp, which makes VLC carry
            // RTP over the RTSP TCP connection instead of UDP.
            if(mVideoUrl.contains("rtsp://"))  options.add("--rtsp-tcp");

            libvlc = new LibVLC(this, options);

            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(this);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mZoomTextureView);
            vout.attachViews();

            // Tells VLC the surface size. This is why the texture view must already be laid out.
            vout.setWindowSize(mZoomTextureView.getWidth(), mZoomTextureView.getHeight());

            Media m = new Media(libvlc, Uri.parse(mVideoUrl));

            m.setHWDecoderEnabled(true, true);

            mMediaPlayer.setMedia(m);
            // After setMedia the player holds its own reference to the media, so the local handle
            // is released right away.
            m.release();
            mMediaPlayer.play();
            mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);

            // Re-applies the stored scale mode, so a recreated player keeps the user's last
            // choice.
            setVideoModeChange(mCurrentVideoScaleType);

        } catch (Exception e) {
            e.printStackTrace();
            showVideoErrorDialog();
        }
    }

    /**
     * Does nothing when no LibVLC instance exists. Otherwise it stops the player, detaches the
     * views and releases the player before releasing libvlc, then nulls both so the next call
     * returns early.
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

    private void initMediaPlay(){

        // Only the ID and password are URI-encoded, so characters such as '&' cannot split the
        // query. The IP, port and channel go in as given, and the delay is fixed at 5.
        mVideoUrl = String.format("http://%s:%s/cgi-bin/delayplay.cgi?uid=%s&pwd=%s&camera_channel=%s&delaytime=%s",
                                    nvrIP,recorderPort,Uri.encode(recorderID),Uri.encode(recorderPwd),cameraChannel, 5);
    }




    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on only while the activity is in the foreground; onStop clears the
        // flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mMediaPlayer != null) {
            // Restarts playback that onStop stopped. On the first resume the player is still null,
            // because creation is delayed.
            mMediaPlayer.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the native player before the view tree is recycled.
        releasePlayer();

        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {

        showCloseDialog();
    }

    private void showCloseDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity2.this);
        builder.setMessage("영상보기를 종료 하시겠습니까?.");
        builder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Ignores messages once the activity is finishing, so a delayed 10001 arriving after
            // the user closes the screen builds no player.
            if (isFinishing())
                return false;
            switch (message.what){
                case HANDLER_BTN_CLOSE:
                    try {
                        findViewById(R.id.video_close).setVisibility(View.GONE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 10001:
                    createPlayer();
                    break;


            }
            return false;
        }
    });

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                if(mProg != null) {
                    // Progress only moves upward and is shifted by one. For example, buffering
                    // 49.5 gives 50.5, which is stored as 50; a later 30 is ignored.
                    if (mProg.getProgress() < (event.getBuffering() + 1)) {
                        setViewProgress(event.getBuffering() + 1);
                    }
                }

                // A full buffer hides the overlay even if Vout has not arrived yet.
                if((int) event.getBuffering() >= 100){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.video_progress).setVisibility(View.GONE);
                        }
                    });
                }

                break;
            case MediaPlayer.Event.EncounteredError:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Any playback error offers only a button that closes the screen.
                        AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity2.this);
                        builder.setMessage("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.");
                        builder.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                });
                break;
            case MediaPlayer.Event.Opening:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Opening resets the overlay to 1 and shows it, ready for Buffering events
                        // to raise the value.
                        setViewProgress(1);

                        findViewById(R.id.video_progress).setVisibility(View.VISIBLE);
                    }
                });
                break;
            // Vout is sent once a video output exists, meaning frames are being drawn, so the
            // overlay is hidden.
            case MediaPlayer.Event.Vout:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        findViewById(R.id.video_progress).setVisibility(View.GONE);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Values below 100 keep the overlay visible, and 100 or more hide it. For example, buffering
     * 100 arrives as 101 and hides it.
     */
    private void setViewProgress(float progress) {
        Log.d("kbi" , ">>>>>" + progress);
        if (mProgressLayout != null) {

                    if (mProg != null) {
                        mProg.setProgress((int) progress);
                    }
                    if (progress < 100) {
                        mProgressLayout.setVisibility(View.VISIBLE);
                    } else {
                        mProgressLayout.setVisibility(View.GONE);
                    }
        }
    }

    /**
     * Scale mode index in the range 0 to 3: 0 best fit, 1 screen ratio fill, 2 fixed 4:3, 3 fixed
     * 16:9.
     */
    private int mCurrentVideoScaleType = 0;

    public void setVideoModeChange(int scaleType) {

        // Any argument other than -1 is not stored; the current index is simply re-applied.
        // Stepping from 3 gives 4, which wraps to 0 below.
        if(scaleType == -1){
            mCurrentVideoScaleType = mCurrentVideoScaleType + 1;
        }
        if(mCurrentVideoScaleType > 3){
            mCurrentVideoScaleType = 0;
        }

        // With no player the index still advances, and createPlayer applies it once the player
        // exists.
        if(mMediaPlayer != null) {
            switch (mCurrentVideoScaleType) {
                case 0:
                    // A null aspect ratio returns VLC to the source video's own ratio.
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                    mCurrentVideoScaleType = 0;
                    break;
                case 1:
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    // Forces the picture to the display's width:height ratio, so it fills the
                    // screen and may stretch.
                    mMediaPlayer.setAspectRatio(mWidth+":"+mHeight);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    mCurrentVideoScaleType = 1;
                    break;
                case 2:
                    //4:3
                    mMediaPlayer.setAspectRatio("4:3");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                    mCurrentVideoScaleType = 2;
                    break;
                case 3:
                    //16:9
                    mMediaPlayer.setAspectRatio("16:9");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                    mCurrentVideoScaleType = 3;
                    break;
            }

            // Makes VLC apply the new ratio and scale to the attached surface.
            mMediaPlayer.updateVideoSurfaces();
        }
    }
}
