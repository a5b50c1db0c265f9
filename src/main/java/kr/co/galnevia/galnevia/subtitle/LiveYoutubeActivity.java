/*
 * Plays a live video stream in landscape through LibVLC on a zoomable texture view, and keeps
 * polling a web endpoint for the current inning so it can overlay names, scores and turn as
 * subtitles. onCreate reads the stream URL, the code and the refresh interval from the launching
 * intent. It sends the first score request at once and posts a message that builds the player two
 * seconds later. A single Handler drives the rest: each score response schedules the next request,
 * and a tap on the frame schedules hiding the close button. The player fields are shared by
 * creation, release, the lifecycle callbacks and the scale toggle.
 */
package kr.co.galnevia.galnevia.subtitle;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.pcnvr.ZoomableTextureView;
import kr.co.galnevia.galnevia.util.FullScreenActivity;
import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.web.JsonArrayCall;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;
import kr.co.galnevia.galnevia.web.info.InfoLiveInningData;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * View changes made from the player's onEvent and from the network's onResult are posted through
 * runOnUiThread rather than touching views directly.
 */
public class LiveYoutubeActivity extends FullScreenActivity implements MediaPlayer.EventListener, KbiURLConn.NetworkListener {

    private final String TAG = "LiveYoutubeActivity";

    private String mVideoUrl;
    private String mCbtCode;
    /**
     * Request code passed to WebParam and checked in onResult, followed by the message codes for
     * mHandler; the player-creation message uses the literal 10001 instead of a named constant.
     */
    private final int REQUEST_LIVE_INNING = 1001;
    private final int HANDLER_SUBTITLE = 2001;
    private final int HANDLER_BTN_CLOSE = 2002;

    /**
     * Screen size in pixels, captured in init and reused as the aspect ratio string in fill mode.
     */
    private int mWidth, mHeight;
    private int mPrevCode = 0;
    /**
     * Seconds between subtitle polls, defaulting to 5 when the intent has no extra; it is scaled
     * to milliseconds when scheduled, so 5 becomes 5000.
     */
    private int mRefreshSec = 5;

    private ZoomableTextureView mZoomTextureView = null;
    private MediaPlayer mMediaPlayer;
    private LibVLC libvlc;

    private View mSubTitleLayer;
    private TextView mTvInning;
    private TextView mTopName;
    private TextView mBottomName;
    private TextView mTopSocre;
    private TextView mBottomScore;
    private View mTopBall;
    private View mBottomBall;
    private TextView mTopInningSocre;
    private TextView mBottomInningScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.live_youtube_activity);

        init(); //공용View 설정

        Intent in = getIntent();
        mVideoUrl = in.getStringExtra("url");
        mCbtCode = in.getStringExtra("cbtCode");
        mRefreshSec = in.getIntExtra("refreshSec", 5);

        // The score request goes out now, but player creation waits 2000 ms; createPlayer passes
        // the texture view's current width and height to the video output, and a view reports zero
        // size until it has been laid out.
        requestLiveInning();
        mHandler.sendEmptyMessageDelayed(10001, 2000);
    }

    /**
     * 공용취 View 설정
     */
    private void init() {
        //해상도 체크
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);


        mZoomTextureView = (ZoomableTextureView) findViewById(R.id.playerView);

        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCloseDialog();
            }
        });

        TextView tvTitle = (TextView) findViewById(R.id.subtitle_logo_text1);
        tvTitle.setText(getIntent().getStringExtra("comName"));


        mSubTitleLayer = findViewById(R.id.subtitle_layout);
        mTvInning = (TextView) findViewById(R.id.subtitle_inning_num1);
        mTopName = (TextView) findViewById(R.id.subtitle_name11);
        mBottomName = (TextView) findViewById(R.id.subtitle_name12);
        mTopSocre = (TextView) findViewById(R.id.subtitle_score11);
        mBottomScore = (TextView) findViewById(R.id.subtitle_score12);
        mTopBall = findViewById(R.id.red_ball11);
        mBottomBall = findViewById(R.id.red_ball12);
        mTopInningSocre = (TextView) findViewById(R.id.subtitle_inning_score11);
        mBottomInningScore = (TextView) findViewById(R.id.subtitle_inning_score12);

        // Tapping the frame toggles the close button; each time it is shown, any pending hide is
        // removed and a fresh 3000 ms hide is queued, so repeated taps restart the timer instead
        // of stacking messages.
        findViewById(R.id.framelayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (findViewById(R.id.video_close).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.video_close).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.video_close).setVisibility(View.VISIBLE);
                    if (mHandler != null) {
                        mHandler.removeMessages(HANDLER_BTN_CLOSE);
                        mHandler.sendEmptyMessageDelayed(HANDLER_BTN_CLOSE, 3000);
                    }
                }
            }
        });
        findViewById(R.id.view_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // -1 tells setVideoModeChange to advance to the next scale mode rather than
                // reapply the current one.
                setVideoModeChange(-1);
            }
        });
    }

    Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Messages that arrive while the activity is finishing are dropped, so no player is
            // created and no poll is sent after the user leaves.
            if (isFinishing())
                return false;
            switch (message.what) {
                case 10001: //영상 플레이어 다시 재 연결
                    createPlayer();
                    break;
                case HANDLER_SUBTITLE: //자막 조회
                    requestLiveInning();
                    break;

                case HANDLER_BTN_CLOSE:
                    findViewById(R.id.video_close).setVisibility(View.GONE);
                    break;
            }
            return false;
        }
    });


    private void createPlayer() {
        // Any existing player and LibVLC instance are torn down first, so calling this again
        // replaces them rather than leaving a second player running.
        releasePlayer();
        try {
            // Create a new media player
            ArrayList<String> options = new ArrayList<String>();
            options.add("-vvv");
            libvlc = new LibVLC(this, options);

            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(this);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            // The output must be attached to the texture view and sized before play, or the
            // decoded frames have no surface to draw on.
            vout.setVideoView(mZoomTextureView);
            vout.attachViews();
            vout.setWindowSize(mZoomTextureView.getWidth(), mZoomTextureView.getHeight());

            // Create a new media
            Media media = new Media(libvlc, Uri.parse(mVideoUrl));
            media.setHWDecoderEnabled(true, false);

            // Creating Media Options
            media.addOption(":http-reconnect");

            mMediaPlayer.setMedia(media);
            // The local Media handle is released once it has been handed to the player.
            media.release();
            mMediaPlayer.play();

            // Best fit matches scale mode 0, the starting value of mCurrentVideoScaleType, so the
            // first toggle moves to fill.
            mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void releasePlayer() {
        // A null libvlc means no player was built or it was already released, which makes repeated
        // calls, such as the one from onDestroy, do nothing.
        if (libvlc == null)
            return;
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.detachViews();
            mMediaPlayer.release();
        }
        libvlc.release();
        libvlc = null;
    }

    private void requestLiveInning() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("CBTCode", mCbtCode);
        // The response comes back through onResult with REQUEST_LIVE_INNING as its request code.
        new WebParam("http://www.scoreboard-app.example/app/data/movie/getLiveInningInfoSubtitle.asp", param, this, REQUEST_LIVE_INNING);
    }

    @Override
    public void onResult(int netCode, String data, int reqCode) {
        // Responses after finishing are ignored entirely, which also stops the polling loop
        // because no next request is scheduled.
        if (isFinishing())
            return;

        final JsonArrayCall jArr = new JsonArrayCall(data);

        if (reqCode == REQUEST_LIVE_INNING) {
            try {
                final InfoLiveInningData jData = jArr.getNewLiveInning();
                if (jData != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // A false result means no inning is in progress; the layer is made
                            // INVISIBLE, keeping its layout space, and the fields keep their old
                            // text.
                            if (!jData.getResult()) {
                                //진행중인 이닝이 없는 경우 자막 화면 감추기
                                if (mSubTitleLayer != null)
                                    mSubTitleLayer.setVisibility(View.INVISIBLE);
                                return;
                            }

                            if (mSubTitleLayer == null)
                                return;

                            mSubTitleLayer.setVisibility(View.VISIBLE);

                            // Concatenating with an empty string turns each value into text
                            // whatever its getter returns.
                            mTvInning.setText(jData.getInning() + ""); //회차수
                            mTopName.setText(jData.getCpName1() + ""); //카스트 선수명
                            mBottomName.setText(jData.getCpName2() + ""); //팀 선수명
                            mTopInningSocre.setText(jData.getInningScore1() + ""); //카스트 회차점수
                            mTopSocre.setText(jData.getScore1() + ""); //카스트 현재점수
                            // Only an exact match with this literal gives the white box; any other
                            // ball-order value gets the yellow one.
                            if (jData.getBallOrder1().equals("흰공")) {
                                mTopSocre.setBackgroundResource(R.drawable.bg_white_box);
                            } else {
                                mTopSocre.setBackgroundResource(R.drawable.bg_yellow_box);
                            }
                            // Both ball views are made visible here and the turn check below then
                            // hides one; red_ball11 and red_ball12 are the same views as mTopBall
                            // and mBottomBall.
                            mTopBall.setVisibility(View.VISIBLE);

                            mBottomInningScore.setText(jData.getInningScore2() + ""); //팀 회차점수
                            mBottomScore.setText(jData.getScore2() + ""); //팀 현재점수
                            if (jData.getBallOrder2().equals("흰공")) {
                                mBottomScore.setBackgroundResource(R.drawable.bg_white_box);
                            } else {
                                mBottomScore.setBackgroundResource(R.drawable.bg_yellow_box);
                            }
                            mBottomBall.setVisibility(View.VISIBLE);

                            // Turn 1 marks the top row; every other value, 0 included, marks the
                            // bottom row.
                            if (jData.getTurn() == 1) {
                                findViewById(R.id.red_ball11).setVisibility(View.VISIBLE);
                                findViewById(R.id.red_ball12).setVisibility(View.INVISIBLE);
                            } else {
                                findViewById(R.id.red_ball12).setVisibility(View.VISIBLE);
                                findViewById(R.id.red_ball11).setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The next poll is scheduled whether parsing succeeded or not, and the earlier removal
            // keeps at most one poll pending; with mRefreshSec 5 the next request goes out 5000 ms
            // after this response.
            if (mHandler != null) {
                mHandler.removeMessages(HANDLER_SUBTITLE);
                mHandler.sendEmptyMessageDelayed(HANDLER_SUBTITLE, mRefreshSec * 1000);
            }
        }
    }

    /**
     * Live 영상 강제 종료
     */
    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation dialog as the close button instead of finishing
        // straight away.
        showCloseDialog();
    }

    private void showCloseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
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

    @Override
    protected void onResume() {
        super.onResume();
        // The screen stays on only from resume to stop, where the flag is cleared.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mMediaPlayer != null)
            mMediaPlayer.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mMediaPlayer != null)
            mMediaPlayer.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is stopped rather than paused here; the play call in onResume starts it again
        // when the user returns.
        if (mMediaPlayer != null)
            mMediaPlayer.stop();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only subtitle polls are cancelled; a pending player or close-button message still
        // reaches the isFinishing check in the handler.
        if (mHandler != null) {
            mHandler.removeMessages(HANDLER_SUBTITLE);
        }
        releasePlayer();
        // Walks the decor view tree through RecycleUtils, then requests garbage collection.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {

            // A playback error shows a dialog whose only button finishes the activity; no retry is
            // attempted.
            case MediaPlayer.Event.EncounteredError: //영상 에러
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LiveYoutubeActivity.this);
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
            case MediaPlayer.Event.Buffering:
                break;
            // Vout signals that video output has started, so the loading indicator is hidden then
            // and not on Opening or Buffering.
            case MediaPlayer.Event.Vout: //영상 출력 시작 시 로딩 표시 감추기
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
     * Current scale mode: 0 is best fit, 1 fills the screen at the screen's pixel ratio, and 2
     * forces 4:3.
     */
    private int mCurrentVideoScaleType = 0;

    @SuppressLint("NewApi")
    public void setVideoModeChange(int mode) {
        // Mode -1 advances the counter, wrapping past 2, so a tap at 2 makes it 3, which resets to
        // 0; any other argument reapplies the current mode. The counter advances even when no
        // player exists yet.
        if (mode == -1) {
            mCurrentVideoScaleType += 1;
        }
        if (mCurrentVideoScaleType > 2) {
            mCurrentVideoScaleType = 0;
        }

        if (mMediaPlayer != null) {
            switch (mCurrentVideoScaleType) {
                case 0: //최적의 상태로 사용
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                    mCurrentVideoScaleType = 0;
                    break;
                case 1: //비율 상관없이 전화면
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    // The aspect ratio is built from the screen's pixel size, so a 1920 by 1080
                    // display gives "1920:1080".
                    mMediaPlayer.setAspectRatio(mWidth + ":" + mHeight);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    mCurrentVideoScaleType = 1;
                    break;
                case 2: //강재로 4: 3사용
                    mMediaPlayer.setAspectRatio("4:3");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                    mCurrentVideoScaleType = 2;
                    break;
            }
            // Pushes the new scale and aspect ratio to the attached surface so they take effect.
            mMediaPlayer.updateVideoSurfaces();
        }
    }
}
