/*
 * Fetches recorded video for a chosen time range from a network video recorder over TCP and plays
 * it while it downloads. reqVodData sends a JSON request with start, end and current date and
 * time. The socket worker reads replies as 12-byte headers, each followed by a body, and writes
 * video bodies into an FFmpeg pipe. FFmpeg copies that stream without re-encoding into a temp
 * file, and LibVLC plays the file once FFmpeg statistics or the header time values show enough
 * progress. The UI thread, the probe thread, the socket worker and the FFmpeg thread share
 * mSocketRunning, mSocket, mPipeString and mMediaPlayer, and the pipe methods lock on this
 * instance.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.os.Environment;
import android.util.Log;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.arthenica.mobileffmpeg.StatisticsCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import kr.co.galnevia.galnevia.util.RecycleUtils;

import org.json.JSONObject;
import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

public class InnDownNvr2 extends InnDown implements MediaPlayer.EventListener {

    private final String TAG = "SubtileMovieNvr2";
    private LibVLC mLibvlc;
    private MediaPlayer mMediaPlayer;

    /**
     * Produces a 14-character stamp; reqVodData takes the first 8 characters as the date and the
     * last 6 as the time.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * FFmpeg overwrites this file on each run because of -y, and VLC plays it. onDestroy deletes
     * it.
     */
    private String mTempPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + "/temp_video.mpeg";

    @Override
    protected void setVideoInit() {
        mNvrType = NVR2;
    }

    /**
     * Blocks overlapping probes. It is cleared once the new request has been issued on the UI
     * thread, or when the probe fails.
     */
    boolean mIsSetVideoPlay = false;
    @Override
    protected void setVideoPlay(Calendar[] cal) {
        // The base class runs on every call, even when a probe is already running and this call
        // returns early.
        super.setVideoPlay(cal);
        if(mIsSetVideoPlay){
            return;
        }
        mIsSetVideoPlay = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try{
                    // Opens a connection and closes it at once, only to check that the recorder
                    // answers before the current stream is torn down. The connect timeout is 2000
                    // ms.
                    InetSocketAddress socketAddress = new InetSocketAddress(mIp, Integer.parseInt(mNvr2Port));
                    Socket socket = new Socket();
                    socket.setSoTimeout(1000);
                    socket.connect(socketAddress, 2000);
                    // After a connect that succeeds this is true. A failed connect throws instead,
                    // and the catch shows the error dialog.
                    if(socket.isConnected()){
                        socket.close();
                        // The teardown and the new request run on the UI thread, where the player
                        // is also released and created.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stops the old worker. Clearing the flag ends its loop, the 500
                                // ms sleep gives it time to notice, and closing the socket ends a
                                // blocked read. The sleep holds the UI thread for that half
                                // second.
                                if(mSocketRunning){
                                    mSocketRunning = false;
                                    try {
                                        Thread.sleep(500);
                                        mSocket.close();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                setVideoClear();
                                // cal[0] is the start of the range and cal[1] is its end.
                                reqVodData(mSdf.format(cal[0].getTimeInMillis()), mSdf.format(cal[1].getTimeInMillis()));
                                mIsSetVideoPlay = false;
                            }
                        });
                    }else{
                        mIsSetVideoPlay = false;
                        showVideoErrorDialog();
                    }
                }catch (Exception e){
                    mIsSetVideoPlay = false;
                    showVideoErrorDialog();
                }
            }
        }).start();
    }

    @Override
    protected void setVideoBackPlay(Calendar[] cal) {
        super.setVideoBackPlay(cal);
        // Tears down the stream the same way as setVideoPlay, but without the reachability probe
        // and on the caller's thread.
        if(mSocketRunning){
            mSocketRunning = false;
            try {
                Thread.sleep(500);
                mSocket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setVideoClear();
        // Requests the mPrevSec seconds that end at cal[1]. For example, with mPrevSec 30 and an
        // end of 12:00:30, the start is 30000 ms earlier, at 12:00:00.
        reqVodData(mSdf.format(cal[1].getTimeInMillis() - (mPrevSec * 1000)), mSdf.format(cal[1].getTimeInMillis()));
    }

    @Override
    protected void setVideoStop() {
        // Only stops playback. The player and LibVLC stay allocated until setVideoClear releases
        // them.
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
        }
    }

    @Override
    protected void setVideoClear() {
        // Stops playback, detaches the views, drops the listener so no later events arrive, and
        // releases the player before the LibVLC it was built from. Each field is nulled, so a
        // repeated call does nothing.
        try {
            if(mMediaPlayer != null){
                if(mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.getVLCVout().detachViews();
                mMediaPlayer.setEventListener(null);
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            if(mLibvlc==null){
                return;
            }
            mLibvlc.release();
            mLibvlc = null;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh player on mVideoView and loads the temp file. The socket worker calls this
     * when buffering reaches 100%.
     */
    private void createPlayer() {
        setVideoClear();
        try{
            ArrayList<String> options = new ArrayList<>();
            options.add("-vvv");//디버깅모드
            options.add("--fullscreen");//전체화면
            options.add("--file-caching " + 1000);//캐시 메모리

            mLibvlc = new LibVLC(this);
            mMediaPlayer = new MediaPlayer(mLibvlc);
            mMediaPlayer.setEventListener(this);

            final IVLCVout vout = mMediaPlayer.getVLCVout();
            vout.setVideoView(mVideoView);

            vout.attachViews();
            // Uses the view's current pixel size as the video window size.
            vout.setWindowSize(mVideoView.getWidth(), mVideoView.getHeight());

            // The file may still be short at this point. The statistics callback in commandFFmpeg
            // loads it again once FFmpeg has made progress.
            Media media = new Media(mLibvlc, mTempPath);
            media.setHWDecoderEnabled(true, true);
            media.addOption(":http-reconnect");
            mMediaPlayer.setMedia(media);
            media.release();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type) {
            case MediaPlayer.Event.Buffering:
                break;
            // Shows the failure status and then calls play again on the same player as a retry.
            case MediaPlayer.Event.EncounteredError:
                setViewStatus(true, "영상재생을 실패하였습니다.");
                try {
                    mMediaPlayer.play();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case MediaPlayer.Event.EndReached:
                setViewStatus(true, "재생완료");
                break;
            case MediaPlayer.Event.Playing://재생시작
                setViewStatus(false, "");
                break;
            case MediaPlayer.Event.TimeChanged:
                // The cast comes before the division, so 65432 ms becomes 65 s.
                setViewPlayTime(true, (int)event.getTimeChanged() / 1000);
                break;
            case MediaPlayer.Event.MediaChanged:
                setViewStatus(true, "영상로딩중");
                break;
        }
    }


    /**
     * st and et must be 14-character mSdf stamps. A shorter string makes substring throw, the
     * catch swallows it, and no request is sent.
     */
    private void reqVodData(String st, String et) {
        Calendar cal = Calendar.getInstance();
        String now = mSdf.format(cal.getTimeInMillis());
        try{
            JSONObject job = new JSONObject();
            job.put("operation", "vod");
            job.put("channel", mCh);
            job.put("startdate", st.substring(0, 8));
            job.put("starttime", st.substring(8, 14));
            job.put("enddate", et.substring(0, 8));
            job.put("endtime", et.substring(8, 14));
            job.put("currdate", now.substring(0, 8));
            job.put("currtime", now.substring(8, 14));
            // Sends the request as one JSON line that carries channel, start, end and the device's
            // current date and time.
            runSocket(job.toString());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /////////////////////////////////socket////////////////////////////////////
    private String mPipeString = null;
    private File mPipeFile = null;

    /**
     * Replaced by each worker and closed from the UI thread during teardown to end a blocked read.
     */
    private Socket mSocket = null;
    /**
     * This is the worker loop's condition. Teardown clears it before closing the socket, so the
     * worker's finally block skips the error status.
     */
    private boolean mSocketRunning = false;

    private final int VOD_FRAME_OFFSET = 5;
    private boolean mBuffering = false;
    /**
     * Set only when the end tag arrives. The worker's finally block then leaves FFmpeg running so
     * it can finish the file.
     */
    private boolean mDownloadCompleted = false;
    private boolean mWaitingForVodFrames = false;
    /**
     * This holds the time value from header bytes 8–11 of the latest video frame. mVodFrameTimePre
     * holds the last distinct value.
     */
    private int mVodFrameTime = 0;
    private int mVodFrameTimePre = 0;
    /**
     * Counts buffering steps from 0 to 5, each worth 20%.
     */
    private int mPreProgressBar = 0;
    private int mSkippedTime = 0;

    /**
     * Order matters: commandFFmpeg registers the pipe and sets mPipeFile before the socketRun
     * constructor takes its mPipe copy and the worker opens the file.
     */
    private void runSocket(final String aData){
        commandFFmpeg();
        new Thread(new socketRun(aData)).start();
    }

    private class socketRun implements Runnable{
        String mRequest = "";
        // The pipe commandFFmpeg registered for this stream, just before it was made.
        String mPipe = mPipeString;
        /**
         * Runs on the caller's thread, so shared state is reset before the worker thread starts.
         */
        public socketRun(String aData){
            mRequest = aData;
            mSocketRunning = true;
            mBuffering = true;
            mVodFrameTime = 0;
            mVodFrameTimePre = 0;
            mPreProgressBar = 0;
            mDownloadCompleted = false;
            mWaitingForVodFrames = false;
        }

        OutputStream output=null;
        InputStream is=null;
        OutputStreamWriter osw=null;
        /**
         * A body chunk is at most 2048 bytes. A header is 12 bytes: 0–3 are the tag, 4–7 the
         * big-endian body length, and 8–11 a big-endian time value.
         */
        int mBufferLen = 2048;
        int mHeaderLen = 12;
        /**
         * Ensures the cleanup below cancels FFmpeg at most once for this worker.
         */
        boolean socketClosed = false;
        @Override
        public void run() {
            try {
                InetSocketAddress socketAddress = new InetSocketAddress(mIp, Integer.parseInt(mNvr2Port));

                mSocket = new Socket();
                // A read that waits more than 3000 ms throws SocketTimeoutException, an
                // IOException. That ends the stream through the catch and finally blocks.
                mSocket.setSoTimeout(3000);//타임설정
                //데이터를 아직 기다리고 있는 것이 아니라 연결이 될때까지만 시간 설정
                mSocket.connect(socketAddress, 3000);//타임설정
                osw = new OutputStreamWriter(mSocket.getOutputStream(), "UTF-8");
                osw.write(mRequest, 0, mRequest.length());
                osw.flush();

                is = mSocket.getInputStream();		// ReadFromServer

                byte[] header = new byte[mHeaderLen];
                byte[] body = new byte[mBufferLen];

                int offset;
                int size;

                int bodyLen = 0;

                // Opens the pipe that FFmpeg reads as its input.
                output = new FileOutputStream(mPipeFile);
                while(mSocketRunning){
                    offset = mHeaderLen;
                    // A read can return fewer than 12 bytes, so a short header is finished below.
                    size = is.read(header);//정상 상태일 경우 mHeaderLen 길이를 전부 읽음, 데이터 인식이 되는 시점에서 while이 동작

                    if (size > 0) {
                        int resultsLen = 0;
                        StringBuffer headerHex = new StringBuffer();
                        // offset counts the header bytes still missing. For example, 7 bytes read
                        // leaves 5, and one more read of 5 brings it to 0. Up to three reads are
                        // tried, 100 ms apart. If the header is still short after them, parsing
                        // continues with what has arrived.
                        if(size < mHeaderLen) {
                            offset -= size;

                            for(int i=0; i<3; i++) {

                                Thread.sleep(100);

                                size = is.read(header, mHeaderLen - offset, offset);//남은 길이만큼 스트림 비트를 읽음
                                if (size > 0) {
                                    offset -= size;
                                    if (offset == 0) {
                                        Log.d(TAG, "socket header : Frame finished");
                                        break;
                                    }
                                } else {
                                    // A read that returns -1 or 0 ends the worker through the
                                    // finally block.
                                    Log.e(TAG, "socket error: header -1 ");
                                    return;
                                }
                            }
                            Log.e(TAG, "socket error: header " + header.toString());
                        }
                        //////////// 헤더 읽기
                        for(int i=0; i<4; i++) {
                            // Adding 0x100 and dropping the first character pads each byte to two
                            // hex digits. 0x5d becomes "15d" and then "5d", and 0x00 becomes "100"
                            // and then "00".
                            headerHex.append(Integer.toString((header[i] & 0xff) + 0x100, 16).substring(1));
                        }
                        ByteBuffer headerBody = ByteBuffer.wrap(header, 4, 4);
                        // ByteBuffer reads big-endian by default, so bytes 00 00 08 00 give 2048.
                        bodyLen = headerBody.getInt();
                        headerBody.clear();

                        Log.d(TAG ,"socket : header : " + headerHex.toString());
                        Log.d(TAG ,"socket : bodyLen : " + bodyLen);

                        if (headerHex.toString().equals("005d5d5d")) {              //영상 데이터 옴
                            if (bodyLen > 0) {
                                //////////// 본문 읽기
                                resultsLen = 0;
                                // A body larger than the buffer is read at most 2048 bytes per
                                // call. With full reads, a body of 5000 arrives as 2048, 2048 and
                                // 904. Each chunk is written to the pipe as it arrives.
                                if (bodyLen > mBufferLen) {
                                    offset = bodyLen;
                                    size = 0;
                                    while (offset > 0) {                    //본문 만큼 while
                                        if (offset > mBufferLen) {
                                            size = mBufferLen;
                                        } else {
                                            size = offset;
                                        }
                                        resultsLen = is.read(body, 0, size);
                                        if (resultsLen > 0) {
                                            output.write(body, 0, resultsLen);
                                        } else {
                                            Log.e(TAG, "socket error: vod body0");
                                            return;
                                        }
                                        offset -= resultsLen;
                                        if (offset == 0) {
                                            Log.d(TAG, "socket vod body0 : Frame finished");
                                            break;
                                        }
                                    }
                                } else {
                                    // A body that fits is read into the buffer, asking each time
                                    // only for the bytes still missing.
                                    offset = bodyLen;
                                    resultsLen = 0;
                                    while (offset > 0) {
                                        resultsLen = is.read(body, 0, offset);
                                        if (resultsLen <= 0) {
                                            Log.e(TAG, "socket error: vod body1");
                                            return;
                                        }
                                        output.write(body, 0, resultsLen);
                                        offset -= resultsLen;
                                        if (offset == 0) {
                                            Log.d(TAG, "socket vod body1 : Frame finished");
                                            break;
                                        }
                                    }
                                }
                                // Flushes so FFmpeg gets the whole frame before the next header is
                                // read.
                                output.flush();

                                //해더 맨 뒤에 시간 좌표 있음
                                ByteBuffer vodCorrdinate = ByteBuffer.wrap(header, 8, 4);
                                // Reads the frame's time value from the last four header bytes,
                                // big-endian.
                                mVodFrameTime = vodCorrdinate.getInt();
                                vodCorrdinate.clear();

                                // While buffering, each change of the time value by less than 2
                                // adds one 20% step; a decrease also counts. For example, 1000
                                // after 0 is no step but becomes the new base, and then 1001, 1002
                                // and so on add steps. At the fifth step, with no player yet, the
                                // player is created.
                                if(mBuffering && mPreProgressBar < 5){
                                    if(mVodFrameTimePre != mVodFrameTime ) {
                                        if (mVodFrameTime - mVodFrameTimePre < 2) {
                                            mPreProgressBar++;
                                            setViewStatus(true, "" + (mPreProgressBar * 20) + "%");
                                            setViewBtStatus("  " + (mPreProgressBar * 20) + "%");
                                            if (mMediaPlayer == null && mPreProgressBar * 20 >= 100) {
                                                createPlayer();
                                                setViewBtStatus("  미리보기");
                                            }
                                        }
                                        mVodFrameTimePre = mVodFrameTime;
                                    }
                                }
                            } else {
                                Log.e(TAG, "socket error: vod body len = 0");
                                return;
                            }
                        } else if(headerHex.toString().equals("005dfdfd")){
                            // The end tag stops the worker without cancelling FFmpeg, because
                            // mDownloadCompleted is now set.
                            mDownloadCompleted = true;
                            Log.i(TAG, "005dfdfd : download completed!!!");
                            return;
                        }else{
                            // Any other tag is treated as a protocol error and ends the stream.
                            setViewStatus(true, "클럽 영상장치와 통신이 원활하지 않습니다. -2");
                            Log.e(TAG, "socket header error: " + headerHex.toString());
                            return;
                        }
                    }else{
                        // The header read returned end of stream, or 0 bytes.
                        setViewStatus(true, "클럽 영상장치와 통신이 원활하지 않습니다. -1");
                        Log.e(TAG, "socket error: -1 ");
                        return;
                    }
                }

            } catch (SocketException e) {
                e.printStackTrace();
                Log.e(TAG, "SocketException: ");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "IOException: ");
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "Exception: ");
            } finally {
                try {
                    // Closes the input, the writer and the socket, then the pipe's write end,
                    // which signals end of input to FFmpeg.
                    if(is!=null){
                        is.close();
                    }
                    if(osw!=null){
                        osw.close();
                    }
                    if(mSocket!=null){
                        mSocket.close();
                    }
                    if(output!=null){
                        output.close();
                    }
                } catch (Exception e) {
                    // close failures are ignored
                } finally {
                    // FFmpeg is cancelled and its pipe closed once per stream that ended early. After a
                    // completed download it reads the closed pipe to its end and finishes the file; the
                    // next request or onDestroy closes that pipe. Once a newer request has closed this
                    // stream's pipe (and may have registered its own), FFmpeg and the status are left
                    // to that request.
                    synchronized (InnDownNvr2.this) {
                        // The reference comparison detects a newer pipe. Holding the same lock as
                        // cancelFFmpeg and commandFFmpeg keeps this check and the cancel atomic
                        // against a new registration.
                        if (mPipe == mPipeString) {
                            if(!socketClosed) {
                                socketClosed = true;
                                if (!mDownloadCompleted)
                                    cancelFFmpeg();
                            }
                            // The error status appears only when the stream failed on its own. A
                            // teardown clears mSocketRunning first.
                            if (mSocketRunning && !mDownloadCompleted) {
                                setViewStatus(true, "영상재생오류");
                            }
                        }
                    }
                    Log.i(TAG, "socket finally !!! : ");
                }
            }
        }
    }

    /**
     * Cancels the running FFmpeg, closes the pipe and clears mPipeString. A second call therefore
     * does nothing.
     */
    private synchronized void cancelFFmpeg(){
        if(mPipeString!=null) {
            FFmpeg.cancel();
            Config.closeFFmpegPipe(mPipeString);
            mPipeString = null;
        }
    }

    /**
     * Replaces an existing pipe by cancelling it, registering a new one and waiting 500 ms before
     * the new FFmpeg starts. Otherwise it just registers a pipe.
     */
    private synchronized void commandFFmpeg(){
        if(mPipeString!=null) {
            cancelFFmpeg();
            mPipeString = Config.registerNewFFmpegPipe(this);
            mPipeFile = new File(mPipeString);
            try{ Thread.sleep(500); }catch (Exception e){}
        }else{
            mPipeString = Config.registerNewFFmpegPipe(this);
            mPipeFile = new File(mPipeString);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread because execute blocks until FFmpeg ends. -vcodec copy
                // keeps the video stream as received, and -y overwrites the temp file.
                FFmpeg.execute("-y -i " + mPipeString + " -vcodec copy " + mTempPath);
            }
        }).start();


        // This callback is global, and each call to commandFFmpeg replaces it.
        Config.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics newStatistics) {
                // Once FFmpeg reports a time over 4000, an idle player reloads mTempPath and
                // starts, so playback begins only after output exists. Later callbacks do nothing
                // while it plays. The player is used on the UI thread, where setVideoClear releases it.
                if(newStatistics.getTime() > 4000) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                                Media media = new Media(mLibvlc, mTempPath);
                                media.setHWDecoderEnabled(true, true);
                                media.addOption(":http-reconnect");

                                mMediaPlayer.setMedia(media);
                                media.release();

                                mMediaPlayer.play();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the flag first so the worker's cleanup shows no error status. cancelFFmpeg then
        // stops FFmpeg and closes the pipe before the temp file is deleted.
        mSocketRunning = false;
        cancelFFmpeg();

        File file = new File(mTempPath);
        if(file.exists()){
            file.delete();
        }

        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        super.onDestroy();
    }

    ////////////////////속도///////////////////////
    @Override
    void videoSpeed(int aSpeed) {
        // Maps -1 to 0.5×, 1 to 1×, 2 to 2× and 3 to 3×. Any other value is ignored, and nothing
        // happens while LibVLC or the player is absent.
        switch (aSpeed){
            case -1:
                if(mLibvlc==null){
                    return;
                }
                if(mMediaPlayer!=null){
                    mMediaPlayer.setRate(0.5f);
                }
                break;
            case 1:
                if(mLibvlc==null){
                    return;
                }
                if(mMediaPlayer!=null){
                    mMediaPlayer.setRate(1f);
                }
                break;
            case 2:
                if(mLibvlc==null){
                    return;
                }
                if(mMediaPlayer!=null){
                    mMediaPlayer.setRate(2f);
                }
                break;
            case 3:
                if(mLibvlc==null){
                    return;
                }
                if(mMediaPlayer!=null){
                    mMediaPlayer.setRate(3f);
                }
                break;
        }
    }
}
