/*
 * Hosts the site in one WebView and builds the rest of the screen around it. onCreate finds the
 * views, initWebView sets up the WebView and creates the bridge, and only then runs start().
 * openWebView replaces start(), so push routing, token saving and the exit handler here apply only
 * to the main screen. Routing extras become an onload script before the start page loads, or a
 * child window opened right after. Results from launched screens come back through
 * onActivityResult, which reloads or moves this WebView or hands the result to the image upload
 * helper.
 */
package kr.co.galnevia.galnevia;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

import kr.co.galnevia.galnevia.util.BackPressCloseHandler;
import kr.co.galnevia.galnevia.util.Constant;
import kr.co.galnevia.galnevia.util.WebViewImageUploadHelper;
import kr.co.galnevia.galnevia.util.WebViewInterface;

/**
 * Main screen: the site's start page in a WebView with the bridge "Android". The launch extras of
 * IntroActivity and push taps route it: a push's page opens as openNotice opens one, and the other
 * routing values wait for the page's Android.getOnloadScript() as the script "var pushData = {...};".
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Protected so that openWebView's start() and onBackPressed() can drive the same WebView and
     * bridge.
     */
    protected WebView mWeb;
    protected WebViewInterface mWebViewInterface;
    private ProgressBar mWebProgress;
    private BackPressCloseHandler mBackPressCloseHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mWebProgress = (ProgressBar) findViewById(R.id.progress_bar);
        mWeb = (WebView) findViewById(R.id.webView);
        // Must run before start(): start() and the subclass both use mWebViewInterface, which
        // exists only once initWebView has created it.
        initWebView();
        start();
    }

    protected void start() {
        // Only the main screen creates this handler. openWebView overrides both start() and
        // onBackPressed(), so in that subclass it stays null and is never read.
        mBackPressCloseHandler = new BackPressCloseHandler(this);
        saveToken();
        Intent intent = getIntent();
        String itemType = intent.getStringExtra("itemType");
        // Routing data is built only when itemType is present. JSONObject.put drops a key whose
        // value is null, so missing extras are simply absent. For example, itemType "A" and
        // itemCode "7" with no other extras give var pushData = {"itemType":"A","itemCode":"7"};.
        if (itemType != null && !itemType.isEmpty()) {
            try {
                JSONObject push = new JSONObject();
                String[] keys = {"itemType", "itemCode", "ccCode", "cgCode", "comCode"};
                for (String key : keys) {
                    push.put(key, intent.getStringExtra(key));
                }
                // Stored before loadUrl so the script is already waiting when the loaded page asks
                // for it. A JSON error is only printed, and the page then loads with no script.
                mWebViewInterface.setOnloadScript("var pushData = " + push + ";");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The start page loads in every case, so a notice opened from the url extra sits on top of
        // it.
        mWeb.loadUrl(Constant.WEBSITE_URL + "/");
        String url = intent.getStringExtra("url");
        if (url != null && !url.isEmpty()) {
            // webTitle and parentUrl may be null here; they are passed through unchecked.
            mWebViewInterface.openNotice(url, intent.getStringExtra("webTitle"), intent.getStringExtra("parentUrl"));
        }
    }

    // 푸시 토큰 저장: the bridge's getToken() reads it.
    private void saveToken() {
        // Firebase must be initialised before FirebaseMessaging.getInstance() is used.
        FirebaseApp.initializeApp(this);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                // On failure nothing is written, so whatever token an earlier launch saved stays
                // in place.
                if (task.isSuccessful()) {
                    // Stored in preferences file "Message" under key "token". apply() writes
                    // asynchronously.
                    getSharedPreferences("Message", MODE_PRIVATE).edit().putString("token", task.getResult()).apply();
                }
            }
        });
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void initWebView() {
        WebSettings ws = mWeb.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setUserAgentString(ws.getUserAgentString() + Constant.APP_AGENT_VERSION); //앱 JS 체크용 문자 추가
        // Lets page script open windows with window.open without a user gesture.
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setDomStorageEnabled(true); //html5 localStorage 사용
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setGeolocationEnabled(true);
        // Lets page media start playing without a tap.
        ws.setMediaPlaybackRequiresUserGesture(false);
        // Fixed at 100 so the system font size setting does not rescale the page text.
        ws.setTextZoom(100);
        ws.setDefaultTextEncodingName("utf-8");

        mWebViewInterface = new WebViewInterface(this, mWeb);
        // "Android" is the global name page script uses to call the bridge's methods.
        mWeb.addJavascriptInterface(mWebViewInterface, "Android");

        mWeb.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This static flag is cleared at the start of every page load, so a new page never
                // begins with the slide-menu state of the previous one.
                WebViewInterface.isShowSlideMenu = false;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Any load error, including one in a sub-frame request this overload reports,
                // shows the same toast. The page is left as it is.
                Toast.makeText(MainActivity.this, "네트워크 상태가 원활하지 않습니다. 잠시 후 다시 시도해 주세요.", Toast.LENGTH_SHORT).show();
            }
        });

        mWeb.setWebChromeClient(new WebChromeClient() {
            // 페이지의 alert, confirm 창: 확인은 jsresult.confirm()
            private AlertDialog.Builder jsDialog(String message, final JsResult jsresult) {
                // Builds the dialog shared by alert and confirm. It cannot be cancelled, so it
                // closes only through a button, and each button settles the JsResult. Page script
                // stays blocked until one is pressed.
                return new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.app_name)
                        .setIcon(R.mipmap.galnevia_icon)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jsresult.confirm();
                            }
                        })
                        .setCancelable(false);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult jsresult) {
                jsDialog(message, jsresult).create().show();
                // Returning true tells WebView the app shows the dialog, which suppresses the
                // default one.
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult jsresult) {
                // Confirm adds a No button that calls cancel(), so page script receives false. OK
                // makes it receive true.
                jsDialog(message, jsresult)
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                jsresult.cancel();
                            }
                        })
                        .create().show();
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mWebProgress.setProgress(newProgress);
                // The bar hides at 100 and reappears as soon as a new load reports a lower value.
                mWebProgress.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // 첫 화면들(또는 되돌아갈 페이지가 없을 때)은 두 번 눌러 종료
        if (Constant.isFinishPage(mWeb) || !mWeb.canGoBack()) {
            // Exits through the double-press handler. isFinishPage is checked first, so a first
            // page exits even if it still has back history.
            mBackPressCloseHandler.onBackPressed();
        } else {
            mWeb.goBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is null when the returning screen set no result intent, and parentUrl is then null
        // too.
        String parentUrl = data == null ? null : data.getStringExtra("parentUrl");
        // 25231: the photo screens (upload, viewer, order) changed the page's photos
        if (requestCode == Constant.PARENT_REFRESH || requestCode == 25231) {
            // A cancelled or failed result leaves the page untouched.
            if (resultCode != RESULT_OK) return;
            if (parentUrl != null && !parentUrl.isEmpty()) {
                // A non-empty parentUrl is loaded as given. Otherwise the current page is reloaded
                // so it shows the changes.
                mWeb.loadUrl(parentUrl);
            } else {
                mWeb.reload();
            }
        } else if (requestCode == Constant.PARENT_MOVIE_DOWN_PAGE) {
            if (resultCode == RESULT_OK && parentUrl != null) {
                // Here parentUrl is appended to HTTP_SERVER instead of being loaded as given. An
                // empty string therefore loads HTTP_SERVER itself.
                mWeb.loadUrl(Constant.HTTP_SERVER + parentUrl);
            }
        } else {
            // Every other request code goes to the upload helper, which owns the page's
            // file-chooser results.
            WebViewImageUploadHelper.getInstance(this, mWeb).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Destroys the WebView after the activity's own teardown so it does not outlive the
        // screen.
        mWeb.destroy();
    }
}
