/*
 * Shows a live camera stream in a LibVLC player above or beside a WebView page for the same
 * channel code, and keeps both in step. Intent extras supply the channel code and the page name;
 * the code goes into both the RTSP URL and the page URL. The player is only built when the
 * connectivity receiver posts message 1002, which also asks the page to reconnect its messaging.
 * Lifecycle callbacks pause, stop and release the player and the receiver. Orientation changes
 * rearrange the two panes and then resize the video output through message 1003.
 */
package kr.co.galnevia.galnevia.wowza;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.pcnvr.ZoomableTextureView;
import kr.co.galnevia.galnevia.progress.KbiProgressBar;
import kr.co.galnevia.galnevia.util.Constant;
import kr.co.galnevia.galnevia.util.RecycleUtils;
import kr.co.galnevia.galnevia.util.WebViewInterface;

import org.videolan.libvlc.IVLCVout;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;

/**
 * Registered as its own player's event listener in createPlayer, so onEvent drives the buffering
 * ring and the error dialog.
 */
public class LiveStream extends AppCompatActivity implements MediaPlayer.EventListener{

    final String TAG = "LiveStream";

    /**
     * Owned together with mMediaPlayer: both are created in createPlayer and freed in
     * releasePlayer, and a non-null libvlc is what tells releasePlayer there is something to free.
     */
    private LibVLC libvlc;
    private MediaPlayer mMediaPlayer;
    private ZoomableTextureView mZoomTextureView = null;
    private LinearLayout mDisconnetLayout;
    private KbiProgressBar mProg;
    private ProgressBar mWebProgress;
    private WebView mWeb;
    private ConnectivityManager mConnectivityManager;
    private WebViewInterface mWebViewInterface = null;
    private LinearLayout contentView;
    private View video_layout;
    private LinearLayout webView_layout;

    /**
     * URL that failed to load, saved in onReceivedError so networkRetry can reload it.
     */
    private String mLastURL = "";
    /**
     * Channel code from the intent; it names the RTSP stream and is also sent to the page as a
     * query parameter.
     */
    private String CCCode = "";
    /**
     * Page name placed in the page path; it stays at this default unless the intent carries a
     * non-empty ViewURL.
     */
    private String mWebViewURL = "live_view";

    /**
     * Bound to the main looper, so both messages touch the player and views on the UI thread
     * whatever thread posted them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Log.i(TAG,"handleMessage(): "+msg.what);
            switch (msg.what)
            {
                // Rebuilds the player from scratch, then calls the page's webStompReconnect() so
                // the page's live connection is restored along with the video.
                case 1002:
                    createPlayer();
                    if(mWeb != null){
                        mWeb.evaluateJavascript("javascript:webStompReconnect();", new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s) {
                                Log.d("kbi", "CallBack " + s);
                            }
                        });
                    }
                    break;
                // Sent 200 ms after an orientation change so the video pane has its new size
                // before the VLC output window is resized to match.
                case 1003:
                    if(mMediaPlayer != null){
                        mMediaPlayer.getVLCVout().setWindowSize(video_layout.getWidth(), video_layout.getHeight());
                    }
                    break;
            }
        }
    };

    /**
     * Every connectivity broadcast first stops playback; a rebuild is only scheduled when Wi-Fi or
     * mobile reports connected, so with neither network up the player stays stopped.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action .equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                //인터넷 연결 상태 체크
                if(mMediaPlayer != null){
                    mMediaPlayer.stop();
                }
                // Both network infos missing leaves the branch empty, so nothing is rescheduled.
                if(mConnectivityManager .getNetworkInfo(ConnectivityManager.TYPE_WIFI) == null && mConnectivityManager .getNetworkInfo(ConnectivityManager.TYPE_MOBILE) == null){
                }else if(mConnectivityManager .getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && mConnectivityManager .getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()){
                    // The 2 s delay lets the network settle; several quick broadcasts each queue a
                    // 1002, and each one releases and rebuilds the player in turn.
                    mHandler.sendEmptyMessageDelayed(1002, 2000);
                }else if(mConnectivityManager .getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && mConnectivityManager .getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected() == true){
                    if(mMediaPlayer != null){
                        mMediaPlayer.stop();
                    }
                    mHandler.sendEmptyMessageDelayed(1002, 2000);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up views by id, and init must run before
        // initWebView because it sets mWeb, the progress bar and the page name.
        setContentView(R.layout.live_stream);
        init();
        initWebView();
    }

    /**
     * Called from onResume and undone in onStop; because message 1002 is only sent from the
     * receiver, no player exists until a connectivity broadcast arrives after this registration.
     */
    private void initReceive() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(mReceiver, filter);
    }

    private void init()
    {
        // Resize mode shrinks the window when the keyboard opens, so the page's input fields stay
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contentView = findViewById(R.id.root);
        video_layout = findViewById(R.id.video_layout);
        webView_layout = findViewById(R.id.webView_layout);

        mZoomTextureView = (ZoomableTextureView) findViewById(R.id.playerView);
        CCCode = getIntent().getStringExtra("CCCode");
        // A missing or empty ViewURL keeps the default page name.
        if(getIntent().getStringExtra("ViewURL") != null && !getIntent().getStringExtra("ViewURL").isEmpty()){
            mWebViewURL = getIntent().getStringExtra("ViewURL");
        }
        // 인터넷 단절 레이아웃
        mDisconnetLayout = (LinearLayout)findViewById(R.id.layout_disconnect);
        //Web progesBar
        mWebProgress = (ProgressBar) findViewById(R.id.progress_bar);
        //web View
        mWeb = (WebView) findViewById(R.id.webView);
        // 인터넷 연결 매니저 코드
        mConnectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ring starts at 0 and is shown at once; Opening and Buffering events fill it, and it is
        // hidden when buffering reaches 100.
        mProg = findViewById(R.id.arc_progress);
        mProg.setProgress(0);
        findViewById(R.id.prog).setVisibility(View.VISIBLE);
        findViewById(R.id.view_type).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing -1 moves to the next scale mode; see setVideoModeChange.
                setVideoModeChange(-1);
            }
        });
    }

    /**
     * Null check lets buffering events that arrive before init finishes do nothing.
     */
    private void setViewProgress(int buffer){
        if(mProg != null) mProg.setProgress(buffer);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings ws = mWeb.getSettings();
        ws.setJavaScriptEnabled(true);

        // The appended marker lets the page's scripts tell that they run inside the app.
        ws.setUserAgentString(ws.getUserAgentString() + Constant.APP_AGENT_VERSION); //앱 JS 체크용 문자 추가
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true); //html5 localStorage 사용
        ws.setLoadsImagesAutomatically(true);
        ws.setUseWideViewPort(true); // wide viewport 설정
        ws.setDomStorageEnabled(true);
        ws.setGeolocationEnabled(true);
        ws.setLoadWithOverviewMode(true);
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            ws.setMediaPlaybackRequiresUserGesture(false);
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ws.setTextZoom(100);
        }
        ws.setDefaultTextEncodingName("utf-8");
        ws.setDatabaseEnabled(false);
        ws.setAllowFileAccess(false);
        ws.setDomStorageEnabled(false);


        // The page calls the bridge as the global "Android"; the same object also opens links from
        // other hosts in the browser.
        mWebViewInterface = new WebViewInterface(this, mWeb);
        mWeb.addJavascriptInterface(mWebViewInterface, "Android");
        mWeb.setHorizontalScrollBarEnabled(false); //가로 스크롤바 hidden
        mWeb.setVerticalScrollBarEnabled(false); //수직 스크롤바 hidden
        // Query carries the channel code and the CGCode extra; a missing extra would be written
        // into the URL as the text null.
        String webViewUrl = "http://www.streamhost.example/mob/real_live/"+mWebViewURL+".asp?CCCode="+CCCode+"&CGCode="+getIntent().getStringExtra("CGCode");
        mWeb.loadUrl(webViewUrl);

        mWeb.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.i(TAG,"shouldOverrideUrlLoading(): "+url);
                // 다른 사이트는 브릿지 없이 브라우저에서 연다
                if (!Uri.parse(webViewUrl).getHost().equals(Uri.parse(url).getHost())) {
                    mWebViewInterface.callBrowser(url);
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Each new page load clears the disconnect screen set by onReceivedError and
                // resets the shared slide-menu flag.
                mWeb.setVisibility(View.VISIBLE);
                mDisconnetLayout.setVisibility(View.GONE);
                WebViewInterface.isShowSlideMenu = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Saving the current URL before hiding the WebView lets the retry button reload
                // the page that was showing.
                mLastURL = mWeb.getUrl();
                mWeb.setVisibility(View.GONE);
                Toast.makeText(LiveStream.this.getBaseContext(), "네트워크 상태가 원활하지 않습니다. 잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
                mDisconnetLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                Log.e(TAG, "onReceivedSslError(): called!!!");
                try{
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(LiveStream.this);
                            dialog.setMessage("유효하지 않은 인증서 입니다.");
                            dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            });
                            dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    handler.cancel();
                                }
                            });
                            AlertDialog ad = dialog.create();
                            ad.show();
                        }
                    });
                } catch (Exception e){
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i(TAG,"onPageFinished(): "+url);
                super.onPageFinished(view, url);
            }
        });

        mWeb.setWebChromeClient(new WebChromeClient() {
            // JS alert callback
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsresult) {
                new AlertDialog.Builder(LiveStream.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.galnevia_icon)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        jsresult.confirm();
                                    }
                                })
                        .setCancelable(false).create().show();

                return true;
            }

            // JS confirm callback
            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsresult) {
                new AlertDialog.Builder(LiveStream.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.galnevia_icon)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        jsresult.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.no, new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jsresult.cancel();
                            }
                        })
                        .setCancelable(false).create().show();


                return true;
            }

            //progress bar
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mWebProgress.setProgress(newProgress);
                if (newProgress == 100) {
                    mWebProgress.setVisibility(View.GONE);
                }
                else{
                    mWebProgress.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Always calls releasePlayer first, so a repeated 1002 replaces the old player rather than
     * stacking a second one.
     */
    private void createPlayer() {
        releasePlayer();
        try {
            ArrayList<String> optionsList = new ArrayList<>();
            // Standard VLC options: -vvv turns on verbose logging and --rtsp-tcp carries RTSP over
            // TCP instead of UDP.
            optionsList.add("-vvv");
            optionsList.add("--rtsp-tcp");
            libvlc = new LibVLC(this, optionsList);

            mMediaPlayer = new MediaPlayer(libvlc);
            mMediaPlayer.setEventListener(this);
            final IVLCVout vlcOut = mMediaPlayer.getVLCVout();
            vlcOut.setVideoView(mZoomTextureView);
            // Views must be attached before playback so VLC has a surface; the window size comes
            // from the texture view's current measured size.
            vlcOut.attachViews();
            vlcOut.setWindowSize(mZoomTextureView.getWidth(), mZoomTextureView.getHeight());
            Media m = new Media(libvlc, Uri.parse("rtsp://rtsp.streamhost.example:1935/live/"+CCCode+".stream"));
            Log.i(TAG,"play Url: rtsp://rtsp.streamhost.example:1935/live/"+CCCode+".stream");
            // Enables hardware decoding without forcing it, so LibVLC may still decode in
            // software.
            m.setHWDecoderEnabled(true, false);
            m.addOption(":http-reconnect");
            mMediaPlayer.setMedia(m);
            // Releasing the local Media after setMedia is the LibVLC pattern; the player keeps its
            // own reference.
            m.release();
            mMediaPlayer.play();
            mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            // Passing the stored mode rather than -1 reapplies the user's last scale choice to the
            // new player without advancing it.
            setVideoModeChange(mCurrentVideoScaleType);

        } catch (Exception e) {
            // Any failure is only logged; fields may then hold a partly built player, which the
            // next releasePlayer call cleans up.
            e.printStackTrace();
        }
    }

    /**
     * Teardown order matters: stop, detach the surface, release the player, then release the
     * LibVLC instance the player was built from.
     */
    public void releasePlayer() {
        if (libvlc == null)
            return;
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
            mMediaPlayer.getVLCVout().detachViews();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        libvlc.release();
        libvlc = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home){
            liveOut();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back goes through the page's history first and only asks to leave the live view when there
     * is nothing to go back to.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            if(mWeb.canGoBack()){
                mWeb.goBack();
            }else{
                liveOut();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Screen stays on while the activity is in the foreground; the flag is cleared in onStop.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        initReceive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(mMediaPlayer != null){
            mMediaPlayer.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(mMediaPlayer != null){
            mMediaPlayer.stop();
        }
        if(mReceiver != null){
            unregisterReceiver(mReceiver);
        }
        // Also drops any queued rebuild so a stopped activity does not create a player a couple of
        // seconds later.
        mHandler.removeMessages(1002); // 플레이어는 onResume에서 등록한 수신기가 다시 만든다
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        if(mWeb != null){
            mWeb.destroy();
        }
        // Frees view resources held by the window's view tree once the WebView and player are
        // gone.
        RecycleUtils.recursiveRecycle(getWindow().getDecorView());
        System.gc();
    }

    /**
     * Takes a View so it can serve as a click handler for the retry button on the disconnect
     * screen.
     */
    public void networkRetry(View v) {
        mWeb.loadUrl(mLastURL);
    }

    /**
     * OK only calls the page's chatExit(); this method itself neither finishes the activity nor
     * releases the player.
     */
    private void liveOut(){
        new AlertDialog.Builder(LiveStream.this)
                .setMessage("라이브 영상을 종료하시겠습니까?")
                .setPositiveButton(android.R.string.ok,
                        new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mWeb.evaluateJavascript("javascript:chatExit();", new ValueCallback<String>() {
                                    @Override
                                    public void onReceiveValue(String s) {
                                        Log.d("kbi", "CallBack " + s);
                                    }
                                });
                            }
                        })
                .setNegativeButton(android.R.string.no, new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false).create().show();
    }

    /**
     * Portrait stacks video (weight 38) over the page (62); landscape puts the page (18) left of
     * the video (82). Removing and re-adding the page pane at index 1 or 0 puts it after or before
     * the video.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            contentView.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,38f);
            video_layout.setLayoutParams(params1);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0,62f);
            webView_layout.setLayoutParams(params2);
            contentView.removeView(webView_layout);
            contentView.addView(webView_layout,1);
            // The page is told the new orientation, 0 for portrait, 1 for landscape, so it can
            // adjust its own layout.
            mWeb.evaluateJavascript("javascript:changeOrientation(0);", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d("kbi", "CallBack " + s);
                }
            });
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            contentView.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 18f);
            webView_layout.setLayoutParams(params1);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 82f);
            video_layout.setLayoutParams(params2);
            contentView.removeView(webView_layout);
            contentView.addView(webView_layout,0);
            mWeb.evaluateJavascript("javascript:changeOrientation(1);", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    Log.d("kbi", "CallBack " + s);
                }
            });
        }
        mHandler.sendEmptyMessageDelayed(1003, 200);
    }

    /**
     * Scale mode index 0 to 3, kept on the activity so it survives player rebuilds; 0 best fit, 1
     * fill the view, 2 4:3, 3 16:9.
     */
    private int mCurrentVideoScaleType = 0;
    @Override
    public void onEvent(MediaPlayer.Event event) {
        switch (event.type)
        {
            case MediaPlayer.Event.Opening:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setViewProgress(1);
                        findViewById(R.id.prog).setVisibility(View.VISIBLE);

                    }
                });
                break;
            case MediaPlayer.Event.Buffering:
                // The ring only moves forward and is shifted by one; for example buffering 42.5
                // with the ring at 30 gives 43, while a later 20.0 would leave it at 43.
                if(mProg != null && mProg.getProgress() < event.getBuffering()+1){
                    setViewProgress((int)event.getBuffering()+1);
                }
                // At 100 percent buffering the spinner area is hidden and stays hidden until the
                // next Opening event shows it again.
                if((int)event.getBuffering() >= 100){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.prog).setVisibility(View.GONE);
                        }
                    });
                }
                break;
            // Playback errors end the activity when the user presses the dialog's only button.
            case MediaPlayer.Event.EncounteredError:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(LiveStream.this);
                        dialog.setMessage("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.");
                        dialog.setPositiveButton("종료", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });
                break;
        }
    }

    /**
     * -1 advances the mode; any other value reapplies the stored mode. For example from mode 3 a
     * click gives 4, which wraps to 0 and restores best fit.
     */
    public void setVideoModeChange(int type){
        if(type == -1){
            mCurrentVideoScaleType++;
        }
        if(mCurrentVideoScaleType > 3){
            mCurrentVideoScaleType = 0;
        }
        if(mMediaPlayer != null) {
            switch(mCurrentVideoScaleType) {
                case 0:
                    // A null aspect ratio clears any ratio set by the other modes so best fit uses
                    // the video's own ratio.
                    mMediaPlayer.setAspectRatio(null);
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
                    mCurrentVideoScaleType = 0;
                    break;
                case 1:
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    if(mZoomTextureView != null){
                        // The ratio is taken from the view's size, for example a 1080 by 608 view
                        // gives "1080:608", so the picture stretches to fill it.
                        mMediaPlayer.setAspectRatio(mZoomTextureView.getWidth()+":"+mZoomTextureView.getHeight());
                    }
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
                    mCurrentVideoScaleType = 1;
                    break;
                case 2:
                    mMediaPlayer.setAspectRatio("4:3");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_4_3);
                    mCurrentVideoScaleType = 2;
                    break;
                case 3:
                    mMediaPlayer.setAspectRatio("16:9");
                    mMediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_16_9);
                    mCurrentVideoScaleType = 3;
                    break;

            }
            // Applies the new scale and aspect settings to the current surface right away.
            mMediaPlayer.updateVideoSurfaces();
        }
    }

}
