/*
 * Plays back a recorded camera time range from a network recorder through LibVLC, with a seek bar
 * counted in seconds from a start instant and subtitles kept in step with it. onCreate turns the
 * movie's start and end date strings into epoch seconds, asks SubtitleView for entries over that
 * range and may shift the start using the first entry. Seek-bar releases, 10-second jumps and the
 * first play press each build a new playback URL starting at starttime plus ellapsed_sec and
 * recreate the player. Once LibVLC reports video output, a one-second Timer moves the seek bar,
 * clock label and subtitle forward from the player's elapsed time. Separately, a Handler loop
 * registers the playback with a web API on resume, then sends a check every five seconds while an
 * LUCode is held, reports close on pause and sends the end time on destroy.
 */
package kr.co.galnevia.galnevia.subtitle;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.pcnvr.ZoomableTextureView;
import kr.co.galnevia.galnevia.util.FullScreenActivity;
import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class TimePlayBackActivity2 extends FullScreenActivity implements View.OnClickListener , MediaPlayer.EventListener {

    final String TAG = "TimePlayBackActivity";
    static final boolean DEBUG = false;
    /**
     * Step in seconds for the back and forward jump buttons, and also the least room the seek bar
     * must have for a jump to happen.
     */
    private final long VOD_SEC = 10;
    private SeekBar m_sbPbByTime;
    private ImageButton m_btPlay;
    private TextView mSeekBarPlayingTime;
    private TextView mSeekBarEndTime;

    private View mVideoColtrolView;
    private View mPlayControllView;

    private ImageView mBtViewType;


    /**
     * ZoomableTextureview
     */
    private ZoomableTextureView mZoomTextureView = null;


    private ImageButton minus_2x;
    private ImageButton play_normal;
    private ImageButton plus_2x;
    private LibVLC libvlc;
    private MediaPlayer mMediaPlayer;

    private String mVideoUrl;


    MovieData movie = null;

    private Timer mTimer = null;

    /**
     * Set once in onCreate when the range is 3600 seconds or more; it switches secToTimeString to
     * an hour-minute-second layout.
     */
    private boolean mSeekBarTimeHour = false;
    /**
     * Last whole second shown; each timer tick updates the views only when this value changes.
     */
    private int  mPrevSec = 0;

    private ProgressDialog mProgressDialog = null;

    /**
     * Seek is set true before every seek-driven Open. starttime and endtime are epoch seconds, and
     * ellapsed_sec is the offset from starttime that the current stream was opened at.
     */
    boolean	seek = false;
    long	starttime = 0, endtime = 0, ellapsed_sec = 0;
    private SubtitleView	subtitle = null;
    /**
     * Player time in milliseconds taken at the first video output after a timer is created, so
     * each reopened stream counts its progress from zero.
     */
    private long startPosition = 0;


    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" string in the device's default time zone and returns epoch
     * seconds; on a ParseException it prints the trace and returns 0.
     */
    private long seconds(String givenDateString){
        long timeInSeconds=0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date mDate = sdf.parse(givenDateString);
            // getTime is in milliseconds, so integer division drops any fraction of a second.
            timeInSeconds = mDate.getTime()/1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeInSeconds;
    }


    private int mUiOption;
    private View mDecorView;
    private int mWidth;
    private int mHeight;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mDecorView = getWindow().getDecorView();
        mUiOption = getWindow().getDecorView().getSystemUiVisibility();
        // Adds sticky immersive mode to the current system UI flags so the bars stay hidden after
        // a swipe.
        mUiOption |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        mDecorView.setSystemUiVisibility(mUiOption);

        setContentView(R.layout.timeplaybackview2);

        subtitle = new SubtitleView(this);
        mVideoColtrolView = findViewById(R.id.video_control_layout);
        mPlayControllView = findViewById(R.id.controll_layout);

        Intent intent = getIntent();
        // Without extras an empty MovieData is used, so the later time and server fields come from
        // its defaults.
        if (intent.getExtras() != null) {
            movie = (MovieData) intent.getExtras().getSerializable("movie");
        } else {
            movie = new MovieData();
        }

        mZoomTextureView = findViewById(R.id.playerView);
        mZoomTextureView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap toggles the controls: when they are hidden it syncs the play icon to the
                // player state and shows them with a slide_up animation; otherwise it hides them
                // all.
                if (mPlayControllView.getVisibility() == View.INVISIBLE) {

                    if (mMediaPlayer != null) {
                        if (mMediaPlayer.isPlaying()) {
                            m_btPlay.setImageResource(R.drawable.new_video_pause);
                        } else {
                            m_btPlay.setImageResource(R.drawable.new_video_play);
                        }
                    }

                    mPlayControllView.setVisibility(View.VISIBLE);
                    mVideoColtrolView.setVisibility(View.VISIBLE);

                    Animation animationUp = AnimationUtils.loadAnimation(TimePlayBackActivity2.this, R.anim.slide_up);
                    Animation animationMenuUp = AnimationUtils.loadAnimation(TimePlayBackActivity2.this, R.anim.slide_up);

                    mPlayControllView.setAnimation(animationUp);
                    mVideoColtrolView.setAnimation(animationMenuUp);

                    m_sbPbByTime.setVisibility(View.VISIBLE);
                    minus_2x.setVisibility(View.VISIBLE);
                    play_normal.setVisibility(View.VISIBLE);
                    plus_2x.setVisibility(View.VISIBLE);
                    mBtViewType.setVisibility(View.VISIBLE);

                } else {
                    mPlayControllView.setVisibility(View.INVISIBLE);
                    m_sbPbByTime.setVisibility(View.INVISIBLE);

                    mVideoColtrolView.setVisibility(View.INVISIBLE);

                    minus_2x.setVisibility(View.INVISIBLE);
                    play_normal.setVisibility(View.INVISIBLE);
                    plus_2x.setVisibility(View.INVISIBLE);
                    mBtViewType.setVisibility(View.INVISIBLE);
                }
            }
        });
        mZoomTextureView.setVisibility(View.VISIBLE);


        m_btPlay = findViewById(R.id.bt_pb_time_play);
        m_sbPbByTime = findViewById(R.id.sb_pb_time);
        mSeekBarPlayingTime = findViewById(R.id.tv_movie_playing_time);
        mSeekBarEndTime = findViewById(R.id.tv_movie_end_time);
        minus_2x = findViewById(R.id.minus_2x);
        play_normal = findViewById(R.id.play_normal);
        plus_2x = findViewById(R.id.plus_2x);

        starttime = seconds(movie.STDate);
        endtime = seconds(movie.ETDate);

        // Loads subtitle entries for this camera and time range from the subtitle server given in
        // the movie data.
        List<SubtitleView.subtitle>	sub = subtitle.init(movie.subtitleIP, movie.subtitlePort, movie.subtitleID, movie.subtitlePWD, movie.cameraChannel, starttime, endtime, movie.movieType);

        // With at least one entry the start is shifted. For example, starttime 1000, tv_usec 1003
        // and tv_sec 1010 give req_diff 3, then starttime 1007, then 1009 after the extra two
        // seconds.
        if(sub.size() > 0){
            Long req_diff = (sub.get(0).tv_usec - starttime);
            starttime = sub.get(0).tv_sec - req_diff;
            starttime += 2; // add 2sec
        }

        // The bar's max is the range length in seconds. For example, 5400 seconds gives max 5400,
        // which turns on the hour format, so the end label reads "1:30:00".
        m_sbPbByTime.setMax((int) (endtime - starttime));
        if (m_sbPbByTime.getMax() >= 3600) {
            mSeekBarTimeHour = true;
        } else {
            mSeekBarTimeHour = false;
        }

        mSeekBarEndTime.setText(secToTimeString(m_sbPbByTime.getMax()));

        m_sbPbByTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // Only releasing the thumb reopens the stream. The timer is cancelled first so ticks
            // from the old stream can't overwrite the new position; a fresh timer starts on the
            // next video output.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(TAG, "onProgressChanged!!");
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                }

                ellapsed_sec = seekBar.getProgress();

                Log.i(TAG, "starttime=" + starttime + ", " +
                        "endtime=" + endtime + ", " +
                        "ellapsed_sec=" + ellapsed_sec);

                if(starttime + ellapsed_sec < endtime) {
                    Log.i(TAG, "OK!!");
                    //supposed to the valid...
                } else {
                    Log.i(TAG, "NOT OK!!");
                }
                Log.i(TAG, "call open");
                seek = true;

                // The new stream begins at the chosen second, and since ticks add player time to
                // ellapsed_sec, the bar continues from where it was dropped.
                Open(starttime+ellapsed_sec, endtime);
            }
        });

        mBtViewType = findViewById(R.id.view_type);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mWidth = metrics.widthPixels;
        mHeight = metrics.heightPixels;
    }
    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; ids not listed are ignored.
        switch (v.getId()) {
            case R.id.video_close : {
                onBackPressed();
                break;
            }
            // 10초전
            case R.id.bt_pb_time_play_back: {
                setVod10Sec(true);
                break;
            }
            // 재생
            case R.id.bt_pb_time_play: {

                // The first press, with no player yet, opens from the current offset and hides the
                // controls. Later presses toggle pause and play and swap the icon. Only the speed
                // highlight is reset here, not the player rate.
                setSelectedButton(R.id.play_normal);
                if(mMediaPlayer == null) {
                    Open(starttime+ellapsed_sec, endtime);
                    m_btPlay.setImageResource(R.drawable.new_video_pause);
                    mPlayControllView.setVisibility(View.INVISIBLE);
                    mVideoColtrolView.setVisibility(View.INVISIBLE);
                    m_sbPbByTime.setVisibility(View.INVISIBLE);
                    minus_2x.setVisibility(View.INVISIBLE);
                    play_normal.setVisibility(View.INVISIBLE);
                    plus_2x.setVisibility(View.INVISIBLE);
                } else if(mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                    m_btPlay.setImageResource(R.drawable.new_video_play);
                } else {
                    mMediaPlayer.play();
                    m_btPlay.setImageResource(R.drawable.new_video_pause);
                }

                break;
            }
            // 10초 후
            case R.id.bt_pb_time_play_fwd: {
                setVod10Sec(false);
                break;
            }

            // The rate buttons set 0.5x, 1x or 2x only when a player exists; the highlight changes
            // either way.
            case R.id.minus_2x:
            case R.id.minus_2x_layout: {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setRate(0.5f);
                }
                setSelectedButton(R.id.minus_2x);
                break;
            }
            case R.id.play_normal: {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setRate(1.0f);
                }
                setSelectedButton(R.id.play_normal);
               break;
            }
            case R.id.plus_2x:
            case R.id.plus_2x_layout: {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setRate(2.0f);
                }
                setSelectedButton(R.id.plus_2x);
                break;
            }
            case R.id.view_type: {
                // Passing -1 moves to the next scale mode.
                setVideoModeChange(-1);
                break;
            }
        }
    }

    /**
     * Jumps from the current progress. Back needs progress above 10: 25 becomes 15, but 10 does
     * nothing. Forward needs more than 10 seconds left: with max 100, 80 becomes 90, but 95 does
     * nothing.
     */
    private void setVod10Sec(boolean isPrev) {
        if (m_sbPbByTime == null) return;

        Log.d(TAG, "ISPrev " + isPrev);
        ellapsed_sec = m_sbPbByTime.getProgress();
        if (isPrev) {
            if (ellapsed_sec <= VOD_SEC) {
                return;
            } else {
                ellapsed_sec = ellapsed_sec - VOD_SEC;
            }
        } else {
            Log.d(TAG, "IF : " + ((m_sbPbByTime.getMax() - m_sbPbByTime.getProgress()) > VOD_SEC ));

            if ((m_sbPbByTime.getMax() - m_sbPbByTime.getProgress()) > VOD_SEC ) {
                ellapsed_sec += VOD_SEC;
            } else {
                return;
            }
        }

        // The old timer is dropped so a new one can start, with a new startPosition, when the
        // reopened stream shows video.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }

        seek = true;
        Open(starttime+ellapsed_sec, endtime);

    }

    /**
     * Resets all three speed buttons to the unselected drawable, then marks the one matching id;
     * any other id leaves all three unselected.
     */
    private void setSelectedButton(int id) {


        minus_2x.setBackgroundResource(R.drawable.new_video_05x_select);
        play_normal.setBackgroundResource(R.drawable.new_video_1x_select);
        plus_2x.setBackgroundResource(R.drawable.new_video_2x_select);

        switch (id) {
            case R.id.minus_2x : {
                minus_2x.setBackgroundResource(R.drawable.new_video_05x_1);
                break;
            }
            case R.id.play_normal : {
                play_normal.setBackgroundResource(R.drawable.new_video_1x_1);
                break;
            }
            case R.id.plus_2x : {
                plus_2x.setBackgroundResource(R.drawable.new_video_2x_1);
                break;
            }
        }
    }

    private void notMovie() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder.setTitle("확인");
        alertDialogBuilder
                .setMessage("영상 저장 기간이 지나서 플레이 할 수 없습니다.")
                .setPositiveButton("예",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        finish();
    }

    /**
     * Builds the playback CGI URL with host nvrIP, the subtitle port, the URI-encoded recorder
     * credentials, the channel and absolute start and end seconds, then recreates the player for
     * it.
     */
    private void Open(long s, long e) {
        Log.i(TAG, "s : " + s +"  e : " + e);

        mVideoUrl =  "http://" + movie.nvrIP + ":" + movie.subtitlePort +
                "/cgi-bin/playback.cgi?" +
                "uid=" + Uri.encode(movie.recorderID) +
                "&pwd=" + Uri.encode(movie.recorderPwd) +
                "&camera_channel=" + movie.cameraChannel +
                "&starttime=" + Long.toString(s) +
                "&endtime=" + Long.toString(e);

        createPlayer();
    }

    @Override
    protected void onResume() {
        Log.i(TAG, "protected void onResume()");
        super.onResume();

        // Keeps the screen on while in the foreground; onStop clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Shows the controls with the play icon and restores the bar from the ellapsed_sec saved
        // in onPause. The stream is not reopened here, but the playback session is registered with
        // the web API.
        m_btPlay.setImageResource(R.drawable.new_video_play);
        mPlayControllView.setVisibility(View.VISIBLE);
        m_sbPbByTime.setVisibility(View.VISIBLE);
        mVideoColtrolView.setVisibility(View.VISIBLE);
        minus_2x.setVisibility(View.VISIBLE);
        play_normal.setVisibility(View.VISIBLE);
        plus_2x.setVisibility(View.VISIBLE);

        m_sbPbByTime.setProgress((int) ellapsed_sec);

        reqMovieStart();
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "protected void onPause()");
        super.onPause();
        // Stops pending checks and reports the close. Clearing the LUCode makes any check message
        // queued by that report's reply do nothing. It then pauses and saves the current progress.
        if (mMovieHadler != null)
            mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
        reqMovieChecker("playbackClose");
        mLucode = "";
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
            ellapsed_sec = m_sbPbByTime.getProgress();
        }

    }

    @Override
    protected void onStop() {
        Log.i(TAG, "protected void onStop()");
        super.onStop();
        if (mMediaPlayer != null) {
            // Stops the stream and the progress timer while the activity is not visible.
            mMediaPlayer.stop();
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        // Releases the player, recycles the view tree and nulls the Handler so web replies
        // arriving later can't queue more checks, then reports the end time.
        super.onDestroy();
        releasePlayer();
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());

        if (mMovieHadler != null)
            mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
        mMovieHadler = null;
        updateMovieLog();
    }

    /**
     * Posts the movie's MLCode, an empty error text and the MemCode intent extra; the reply is
     * only logged.
     */
    private void updateMovieLog() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("MLCode", movie.MLCode);
        params.put("ErrContent", "");
        params.put("MemCode", getIntent().getStringExtra("MemCode"));

        new WebParam("http://www.sample-host.example/app/data/movie/setMovieEndTime.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int netCode, String RecvData, int reqCode) {
                Log.d("kbi", RecvData);
            }
        }, 1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * LibVlc Releation
     */

    private void createPlayer() {
        // Any earlier player is released first, so each Open gets a new LibVLC instance with
        // verbose logging and HTTP reconnect, attached to the texture view at its current size.
        releasePlayer();

        ArrayList<String> options = new ArrayList<>();
        options.add("-vvv");
        options.add("--http-reconnect");

        try {
            libvlc = new LibVLC(this, options);
            mMediaPlayer = new MediaPlayer(libvlc);

            mMediaPlayer.setEventListener(this);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mZoomTextureView);
            vout.attachViews();
            vout.setWindowSize(mZoomTextureView.getWidth(), mZoomTextureView.getHeight());

            Media media = new Media(libvlc, Uri.parse(mVideoUrl));

            // the URL carries the recorder password, so only the host is logged
            Log.i(TAG, "play-" + movie.nvrIP + ":" + movie.subtitlePort);

            // Hardware decoding is enabled without forcing it.
            media.setHWDecoderEnabled(true, false);
            media.addOption(":http-reconnect");

            mMediaPlayer.setMedia(media);
            // The player keeps its own reference to the media, so the local one can be released
            // right after setMedia.
            media.release();
            mMediaPlayer.play();
            // Applies the current scale mode to the new player.
            setVideoModeChange(mCurrentVideoScaleType);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releasePlayer() {
        // With no LibVLC instance there is nothing to release; otherwise the views are detached
        // before the player is released, and the library is released last.
        if (libvlc == null)
            return;
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
        }
        libvlc.release();
        libvlc = null;
    }


    /**
     Vlc Listener
     **/
    @Override
    public void onEvent(MediaPlayer.Event event) {
        // On an error the timer is cancelled and the offset moves up one second before the check.
        // For example, start 1000, offset 30 and end 1100 reopen at 1031; repeated errors step
        // forward a second at a time until the end is reached. The increment happens even when no
        // reopen follows.
        switch (event.type) {
            case MediaPlayer.Event.EncounteredError:
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer.purge();
                    mTimer = null;
                }
                if (starttime + ++ellapsed_sec < endtime)
                    Open(starttime + ellapsed_sec, endtime);
                break;
            case MediaPlayer.Event.Vout:
                // Posted to the UI thread because it touches views and the timer fields.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A timer is created only when none exists; every seek nulls it, so the
                        // first video output of each new stream starts a new one.
                        if(mTimer == null) {
                            mTimer = new Timer();
                            startPosition = mMediaPlayer.getTime();

                            TimerTask mTask = new TimerTask() {
                                @Override
                                public void run() {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Whole seconds played since startPosition are added
                                            // to the opening offset. For example, offset 120 and
                                            // 4500 ms played give sec 4, so progress is 124 and
                                            // the label reads "02:04".
                                            long sec = (mMediaPlayer.getTime() - startPosition) / 1000;

                                            if(mPrevSec != (int) ellapsed_sec + (int) sec){
                                                m_sbPbByTime.setProgress((int) (ellapsed_sec+sec));
                                                subtitle.invalidate(ellapsed_sec+sec);
                                                mPrevSec = (int) (ellapsed_sec + sec);
                                                mSeekBarPlayingTime.setText(secToTimeString(mPrevSec));
                                            }
                                        }
                                    });
                                }
                            };

                            // Runs at once and then every 1000 ms.
                            mTimer.schedule(mTask, 0, 1000);
                        }
                    }
                });

                break;
            default:
                break;
        }
    }

    /**
     * Scale mode index 0 to 3: best fit, fill, 4:3 and 16:9.
     */
    private int mCurrentVideoScaleType = 0;

    /**
     * -1 advances the mode and wraps from 3 back to 0; any other argument reapplies the current
     * mode. The index is kept even with no player, so createPlayer applies it later.
     */
    public void setVideoModeChange(int type) {
        if (type == -1)
            mCurrentVideoScaleType++;

        if (mCurrentVideoScaleType > 3) {
            mCurrentVideoScaleType = 0;
        }

        if (mMediaPlayer == null) return;
        switch (mCurrentVideoScaleType) {
            case 0:
                mMediaPlayer.setAspectRatio(null);
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                mCurrentVideoScaleType = 0;

                ((TextView) (findViewById(R.id.video_scale_txt))).setText("best");

                break;
            case 1:
                int vw = mZoomTextureView.getWidth();
                int vh = mZoomTextureView.getHeight();

                mMediaPlayer.setScale(0);

                // Fill uses the view's own pixel size as the aspect ratio; for example, a
                // 1920x1080 view gives "1920:1080".
                mMediaPlayer.setAspectRatio("" + vw + ":" + vh);
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN);
                mCurrentVideoScaleType = 1;

                ((TextView) (findViewById(R.id.video_scale_txt))).setText("fill");
                break;
            case 2:
                mMediaPlayer.setAspectRatio("4:3");
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                mCurrentVideoScaleType = 2;

                ((TextView) (findViewById(R.id.video_scale_txt))).setText("4:3");
                break;

            case 3:
                mMediaPlayer.setAspectRatio("16:9");
                mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                mCurrentVideoScaleType = 3;

                ((TextView) (findViewById(R.id.video_scale_txt))).setText("16:9");
                break;
        }

        // Makes the player redraw its surfaces with the new ratio and scale.
        mMediaPlayer.updateVideoSurfaces();
    }
    @Override
    public void onBackPressed() {
        // Back asks for confirmation instead of closing at once.
        showCloseDialog();
    }

    /**
     * The positive button finishes the activity; the negative one only closes the dialog.
     */
    private void showCloseDialog() {
        AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);
        mAlertDialogBuilder.setMessage("영상보기를 종료 하시겠습니까?.");
        mAlertDialogBuilder.setPositiveButton("확인",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                finish();
            }
        });
        mAlertDialogBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        mAlertDialogBuilder.show();
    }

    /**
     * Example: 3725 gives min 62 and hr 1, then sec 5 and min 2, so the result is "1:02:05" in
     * hour mode and "02:05" otherwise, dropping the hours.
     */
    private String secToTimeString(int sec) {
        int min = sec / 60;
        int hr = min / 60;

        sec = sec % 60;
        min = min % 60;

        if (mSeekBarTimeHour) {
            return String.format("%1d:%02d:%02d", hr, min, sec);
        } else {
            return String.format("%02d:%02d", min, sec);
        }
    }



    /**
     * NVR Movie Play
     */
    private final int HANDLER_MOVIE_PLAYING_CHECK = 1001;
    /**
     * Clears pending checks and registers the playback with the member and company codes. On a
     * parsable reply it stores the LUCode and schedules the first check in five seconds; if
     * parsing fails the loop does not start.
     */
    private void reqMovieStart() {
        if (movie == null) return;
        if (mMovieHadler != null)
            mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);

        HashMap<String, Object> params = new HashMap<>();
        params.put("mode", "playbackReg");
        params.put("CGCode", movie.CGCode);
        params.put("MemCode", movie.MEMCode);
        params.put("ComCode", movie.ComCode);
        new WebParam("http://www.sample-host.example/mob/movie/code_behind/nvr_playback_api.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int netCode, String RecvData, int reqCode) {
                try {
                    JSONObject jo = new JSONObject(RecvData);
                    mLucode = jo.getString("LUCode");
                    Log.d("kbi", "NVR mLucode : " + mLucode);
                    if (mMovieHadler != null)
                        mMovieHadler.sendEmptyMessageDelayed(HANDLER_MOVIE_PLAYING_CHECK, 5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Sends the given mode with the current LUCode. Any reply schedules another check five seconds
     * later, so the loop lasts as long as the Handler exists.
     */
    private void reqMovieChecker(final String mode) {
        if (movie == null) return;
        Log.d("kbi", "NVR MODE : " + mode);
        HashMap<String, Object> params = new HashMap<>();
        params.put("mode", mode);
        params.put("LUCode", mLucode);
        params.put("CGCode", movie.CGCode);
        params.put("MemCode", movie.MEMCode);
        params.put("ComCode", movie.ComCode);
        new WebParam("http://www.sample-host.example/mob/movie/code_behind/nvr_playback_api.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int netCode, String RecvData, int reqCode) {
                try {
                    Log.d("kbi", "NVR net Code : " + netCode + "  RedData " + RecvData);
                    if (mMovieHadler != null)
                        mMovieHadler.sendEmptyMessageDelayed(HANDLER_MOVIE_PLAYING_CHECK, 5000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }


    /**
     * Built with the current thread's Looper when the activity is constructed. A check is sent
     * only while an LUCode is held; returning false leaves the message unconsumed.
     */
    Handler mMovieHadler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case HANDLER_MOVIE_PLAYING_CHECK:
                    if (mLucode != null && !mLucode.equals("")) {
                        reqMovieChecker("playbackConnChk");
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Session code from playbackReg; an empty value means no session, so no checks are sent.
     */
    private String mLucode = "";
}
