/*
 * Drives LiveStream under Robolectric, starting it from the JavaScript bridge of a Pages host.
 * Each test calls openLiveStreamViewer and takes the intent the host started for result. It then
 * builds LiveStream from that intent and checks what the WebView loads and evaluates. The tests
 * call later with a delay before checking effects that only appear after posted or delayed work
 * has run. Dialogs are answered through answer or press.
 */
package kr.co.galnevia.galnevia.wowza;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.later;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.util.WebViewInterface;

/** openLiveStreamViewer -> LiveStream, the club's stream beside its live page, ended by the page. */
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest extends Pages.OnStandIns {
    /**
     * The started intent must carry request code 35231. Building LiveStream from that same intent
     * passes the bridge's extras on, and setup() runs the activity up to the resumed, visible
     * state.
     */
    private static ActivityController<LiveStream> open(Pages page) {
        ShadowActivity.IntentForResult started = shadowOf(page.host).getNextStartedActivityForResult();
        assertEquals(35231, started.requestCode);
        return Robolectric.buildActivity(LiveStream.class, started.intent).setup();
    }

    @Test
    public void livePageWithTheBridgeUntilThePageClosesIt() {
        Pages page = new Pages();
        // The third argument picks the page: "live_chat" loads live_chat.asp, while the
        // two-argument calls in the other tests load live_view.asp. The club and game codes become
        // CCCode and CGCode.
        page.bridge.openLiveStreamViewer("C100", "G201", "live_chat");
        LiveStream a = open(page).get();
        ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.webView));
        assertEquals("http://www.streamhost.example/mob/real_live/live_chat.asp?CCCode=C100&CGCode=G201", web.getLastLoadedUrl());
        // A connectivity broadcast sent on the host's context is expected to reach LiveStream. Two
        // seconds later the page is told to run webStompReconnect().
        page.host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(2000);
        assertEquals("javascript:webStompReconnect();", web.getLastEvaluatedJavascript());

        ((WebViewInterface) web.getJavascriptInterface("Android")).closeLiveStreamViewer();
        // Calling closeLiveStreamViewer on the interface registered as "Android" finishes the
        // activity with RESULT_OK.
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pageErrorRetryRotationAndBack() {
        Pages page = new Pages();
        page.bridge.openLiveStreamViewer("C100", "G201");
        ActivityController<LiveStream> c = open(page);
        LiveStream a = c.get();
        WebView view = a.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(view);
        String url = "http://www.streamhost.example/mob/real_live/live_view.asp?CCCode=C100&CGCode=G201";
        assertEquals(url, web.getLastLoadedUrl());

        // A connect error for the page URL hides the WebView, shows the disconnect layout and
        // toasts the network message.
        web.getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", url);
        ViewGroup disconnect = a.findViewById(R.id.layout_disconnect);
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(View.VISIBLE, disconnect.getVisibility());
        assertEquals("네트워크 상태가 원활하지 않습니다. 잠시 후 다시 시도해 주세요.", ShadowToast.getTextOfLatestToast());
        web.performSuccessfulPageLoadClientCallbacks();
        // The disconnect layout's second child acts as the retry button. Once posted work runs,
        // the same URL is loaded again and the WebView replaces the layout.
        disconnect.getChildAt(1).performClick();
        later(0);
        assertEquals(url, web.getLastLoadedUrl());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.GONE, disconnect.getVisibility());

        // In landscape the WebView's layout becomes the root's first child, and the page receives
        // changeOrientation(1).
        RuntimeEnvironment.setQualifiers("+land");
        c.configurationChange();
        assertEquals(R.id.webView_layout, ((ViewGroup) a.findViewById(R.id.root)).getChildAt(0).getId());
        assertEquals("javascript:changeOrientation(1);", web.getLastEvaluatedJavascript());

        // Back opens a confirmation dialog. Its positive button makes the page run chatExit().
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        answer("라이브 영상을 종료하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:chatExit();", web.getLastEvaluatedJavascript());
    }

    @Test
    public void otherSitesAndBadCertificatesGetNoBridge() {
        Pages page = new Pages();
        page.bridge.openLiveStreamViewer("C100", "G201");
        LiveStream a = open(page).get();
        WebView view = a.findViewById(R.id.webView);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Links on the stream host stay in the WebView (false), even for another game code such as
        // G202. Any other host is handed to an outside activity with the URL as its data.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://www.streamhost.example/mob/real_live/live_view.asp?CCCode=C100&CGCode=G202"));
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.elsewhere.example/"));
        assertEquals("http://www.elsewhere.example/", shadowOf(a).getNextStartedActivity().getDataString());

        boolean[] proceeded = {false};
        // The handler only records whether proceed() was called. The SslError argument is null
        // here.
        client.onReceivedSslError(view, new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }

            @Override
            public void cancel() {
            }
        }, null);
        later(0);
        // Pressing the dialog's positive button still does not call proceed(), so the page is not
        // loaded past the certificate error.
        Pages.press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(proceeded[0]);
    }

    @Test
    public void leavingRightAfterANetworkChangeStartsNoPlayer() {
        Pages page = new Pages();
        page.bridge.openLiveStreamViewer("C100", "G201");
        ActivityController<LiveStream> c = open(page);
        // The network change comes one second before the activity pauses and stops. After two more
        // seconds webStompReconnect() must not have been evaluated, so leaving drops the delayed
        // reconnect.
        page.host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(1000);
        c.pause().stop();
        later(2000);
        assertNotEquals("javascript:webStompReconnect();", shadowOf((WebView) c.get().findViewById(R.id.webView)).getLastEvaluatedJavascript());
        c.destroy();
    }
}
