/*
 * Plays recorded video from a PC-based recorder by building an HTTP playback URL for a time range
 * and streaming it with LibVLC into mVideoView. Before making a new LibVLC instance and player,
 * createPlayer tears down the previous ones. onEvent turns player events into status text and
 * played seconds. Forward play first checks that the device answers; back play builds its URL
 * directly.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.net.Uri;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.galnevia.galnevia.web.CamParam;
import kr.co.galnevia.galnevia.web.CamURLConn;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class InnDownPcNvr extends InnDown implements MediaPlayer.EventListener {

    private LibVLC mLibvlc;
    private MediaPlayer mMediaPlayer;
    private String mVideoUrl;
    /**
     * Formats times as fourteen digits, from the year down to the seconds, for the starttime and
     * endtime parameters.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");

    @Override
    protected void setVideoInit() {
        mNvrType = PCNVR;
    }

    @Override
    protected void setVideoPlay(final Calendar[] cal) {
        super.setVideoPlay(cal);

        // Checks the same port used for playback; on -1 an error dialog is shown instead of
        // playing.
        new CamParam("http://" + mIp + ":" + mPort,  new CamURLConn.NetworkListener() {
                @Override
                public void onResult(final int netCode, String json, int apiCode) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(netCode == -1) {
                                showVideoErrorDialog();
                            } else {
                                // Id and password are URI-encoded so characters such as & or
                                // spaces cannot break the query.
                                mVideoUrl = String.format("http://%s:%s/cgi-bin/playback.cgi?uid=%s&pwd=%s&camera_channel=%s&starttime=%s&endtime=%s",
                                        mIp, mPort, Uri.encode(mId), Uri.encode(mPw), mCh, mSdf.format(cal[0].getTimeInMillis()), mSdf.format(cal[1].getTimeInMillis()));
                                createPlayer();
                            }
                        }
                    });
                }
            });
    }

    @Override
    protected void setVideoBackPlay(Calendar[] cal) {
        super.setVideoBackPlay(cal);

        // The window is the mPrevSec seconds ending at cal[1]; the long cast keeps mPrevSec * 1000
        // from overflowing int, so 30 gives a start 30,000 ms earlier. cal itself is left
        // unchanged.
        mVideoUrl = String.format("http://%s:%s/cgi-bin/playback.cgi?uid=%s&pwd=%s&camera_channel=%s&starttime=%s&endtime=%s",
                mIp, mPort, Uri.encode(mId), Uri.encode(mPw), mCh, mSdf.format(cal[1].getTimeInMillis() - ((long) mPrevSec * 1000)), mSdf.format(cal[1].getTimeInMillis()));
        createPlayer();
    }

    @Override
    protected void setVideoStop() {
        if(mMediaPlayer != null)
            mMediaPlayer.stop();
    }

    @Override
    protected void setVideoClear() {

        // Stops the player, detaches the view and listener and releases the player, then the
        // LibVLC instance; any exception is printed and swallowed, so teardown never throws.
        try {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.setEventListener(null);
                mMediaPlayer.release();
            }

            if(mLibvlc == null)
                return;
            mLibvlc.release();
            mLibvlc = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createPlayer() {
        // Any earlier player is released first, so each call replaces the player rather than
        // adding a second one.
        setVideoClear();
        try {
            ArrayList<String> options = new ArrayList<>();
            options.add("-vvv");
            options.add("--fullscreen");
            mLibvlc = new LibVLC(this);

            mMediaPlayer = new MediaPlayer(mLibvlc);
            mMediaPlayer.setEventListener(this);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mVideoView);
            vout.attachViews();
            // The output window takes the view's current size in pixels.
            vout.setWindowSize(mVideoView.getWidth(), mVideoView.getHeight());
            Media media = new Media(mLibvlc, Uri.parse(mVideoUrl));

            // Hardware decoding, a 5000 ms network cache and HTTP reconnection are set for this
            // media.
            media.setHWDecoderEnabled(true, true);
            media.addOption(":network-caching=" + 5000);
            media.addOption(":http-reconnect");


            mMediaPlayer.setMedia(media);
            media.release();
            mMediaPlayer.play();

        } catch (Exception e) {
            setViewStatus(true, "영상재생오류");
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch(event.type){
            case MediaPlayer.Event.MediaChanged:
                setViewStatus(true, "2%");
                break;
            case MediaPlayer.Event.Buffering:
                // Progress shows as a truncated percent, so 57.8 becomes "57%", and only while it
                // is below 100.
                if((int)event.getBuffering() < 100)
                    setViewStatus(true, (int)event.getBuffering()+"%");
                break;
            case MediaPlayer.Event.EndReached:
                setViewStatus(true, "재생완료");
                break;
            case MediaPlayer.Event.EncounteredError:
                setViewStatus(true, "시작위치를 변경해주세요.");
                break;
            case MediaPlayer.Event.TimeChanged:
                // Time arrives in milliseconds and is shown in whole seconds; the status text is
                // hidden once time advances.
                setViewPlayTime(true, (int) event.getTimeChanged() / 1000);
                setViewStatus(false, "");
                break;
        }
    }

    @Override
    void videoSpeed(int rate) {
        // Rate -1 sets half speed and 1, 2 or 3 set that many times normal; nothing happens for
        // other values or unless both LibVLC and the player exist.
        switch (rate) {
            case -1:
                if(mLibvlc != null) {
                    if(mMediaPlayer != null) {
                        mMediaPlayer.setRate(0.5f);
                    }
                }
                break;
            case 1:
                if(mLibvlc != null) {
                    if(mMediaPlayer != null) {
                        mMediaPlayer.setRate(1.0f);
                    }
                }
                break;
            case 2:
                if(mLibvlc != null) {
                    if(mMediaPlayer != null) {
                        mMediaPlayer.setRate(2.0f);
                    }
                }
                break;
            case 3:
                if(mLibvlc != null) {
                    if(mMediaPlayer != null) {
                        mMediaPlayer.setRate(3.0f);
                    }
                }
                break;
        }
    }


}
