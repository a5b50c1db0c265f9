/*
 * Drives the page-facing bridge (WebViewInterface) of a MainActivity run under Robolectric, and
 * checks what each call answers or does on the device: device info, preferences, a one-shot onload
 * script, the slide-menu flag, location, toasts, browser intents, cookies, back and finish, push
 * consent, topics and notifications. setUp builds a fresh activity for every test and takes its
 * bridge from it, so no activity is shared between tests. Two things do carry over: the static
 * isShowSlideMenu flag, and the StandIns.web() server, whose members table and request log outlive
 * a single test. The push test depends on its order of steps: consent, then topics, then a posted
 * message, then switching push off and on again.
 */
package kr.co.galnevia.galnevia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.MainActivity;
import kr.co.galnevia.galnevia.MainActivityTest;
import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.fcm.myFirebaseMessagingService;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WebViewInterfaceTest extends Pages.OnStandIns {
    private MainActivity mMain;
    private WebViewInterface mBridge;

    @Before
    public void setUp() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taken from the activity through MainActivityTest.bridge rather than constructed here, so
        // it is tied to the activity that was just built.
        mBridge = MainActivityTest.bridge(mMain);
    }

    @Test
    public void answersThePage() throws Exception {
        JSONObject info = new JSONObject(mBridge.getDeviceInfo());
        assertEquals(Build.MODEL, info.getString("model"));
        // appVer and getAppVersion() must report the same version string.
        assertEquals("2.21", info.getString("appVer"));
        assertEquals(35, info.getInt("os"));
        assertEquals("2.21", mBridge.getAppVersion());
        mBridge.setPref("lastTab", "club");
        assertEquals("club", mBridge.getPref("lastTab"));
        // A key that was never set answers "" rather than null.
        assertEquals("", mBridge.getPref("none"));
        mBridge.setOnloadScript("go(1);");
        assertEquals("go(1);", mBridge.getOnloadScript());
        // The first read returns the script and clears it, so a second read gives "".
        assertEquals("", mBridge.getOnloadScript());
        mBridge.setWebPageLayer(true);
        assertTrue(mBridge.getWebPageLayer());
        // the slide menu flag is cleared when a page starts
        mBridge.menuStatus(1);
        // The flag is static, so it is read from the class and not from this bridge.
        assertTrue(WebViewInterface.isShowSlideMenu);
        WebView web = mMain.findViewById(R.id.webView);
        // Makes the shadow WebView run its client's page callbacks on loadUrl. Without this the
        // page-start hook never fires and the flag would stay true.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("http://www.cuehall.example/mob/club/");
        // The callbacks are posted to the main looper, so it must be drained before the assertion.
        ShadowLooper.idleMainLooper();
        assertFalse(WebViewInterface.isShowSlideMenu);

        // location: "" without permission, else the last network fix
        assertEquals("", mBridge.getMyLocation());
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(37.5);
        fix.setLongitude(127.0);
        shadowOf((LocationManager) mMain.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        // Compared as exact text, so the spacing and the double formatting (127.0, not 127) both
        // matter.
        assertEquals("{ lat : 37.5, lng : 127.0 }", mBridge.getMyLocation());
    }

    @Test
    public void actsForThePage() {
        // Kind 0 gives a long toast and kind 1 a short one, as the duration checks show.
        mBridge.toast(0, "저장되었습니다.");
        assertEquals("저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        mBridge.toast(1, "짧게");
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        mBridge.callBrowser("http://www.cuehall.example/mob/notice.asp");
        // getNextStartedActivity consumes the recorded intent, so each intent can be checked only
        // once.
        Intent browser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.cuehall.example/mob/notice.asp", browser.getDataString());
        CookieManager.getInstance().setCookie("http://www.cuehall.example", "ASPSESSIONID=1");
        mBridge.setDeleteCookie();
        // After deletion nothing is stored for the host, and getCookie answers null.
        assertNull(CookieManager.getInstance().getCookie("http://www.cuehall.example"));
        // back() runs the host's back key: the start page asks for a second press
        mBridge.back();
        ShadowLooper.idleMainLooper();
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        // The first press only shows the toast. The activity is still running.
        assertFalse(mMain.isFinishing());
        mBridge.finish();
        assertTrue(mMain.isFinishing());
    }

    @Test
    public void pushConsentTopicsAndNotifications() throws Exception {
        // The app's "Message" preferences, which hold the push switch and topic flags asserted
        // below.
        SharedPreferences pref = mMain.getSharedPreferences("Message", Context.MODE_PRIVATE);
        // Uses the MemCode of the server's first member, because setPushAgreeLog answers 404 for a
        // member it does not know.
        String member = String.valueOf(StandIns.web().table("members").get(0).get("MemCode"));
        mBridge.isPushAgree(member);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the consent dialog starts the agreement flow.
        Pages.press(DialogInterface.BUTTON_POSITIVE);
        // The agreement completes asynchronously, so the test waits until the stored push value is
        // no longer 0.
        Pages.sleepUntil(() -> pref.getInt("receviedPush", 0) != 0);
        assertTrue(mBridge.getMyReceivedMessage());
        // The log keeps every call in order across the JVM's tests, so only the last entry belongs
        // to this test.
        List<Map<String, String>> log = StandIns.web().requests("setPushAgreeLog.asp");
        assertEquals("Y", log.get(log.size() - 1).get("AgreeYN"));
        assertEquals(member, log.get(log.size() - 1).get("MemCode"));
        // The server's member row is changed in place to the agreed value.
        assertEquals("Y", StandIns.web().table("members").get(0).get("AgreeYN"));
        mBridge.isPushAgree(member);
        // Consent is already given, so no new dialog appears and the latest dialog is still the
        // first one.
        assertSame(ask, ShadowDialog.getLatestDialog());

        // The three arguments map, in order, to push_all, push_camera and push_calculate, as the
        // next assertion shows.
        mBridge.setAdminTopic(true, false, true);
        mBridge.setAllUserTopic(true);
        assertTrue(pref.getBoolean("push_all", false) && !pref.getBoolean("push_camera", true)
                && pref.getBoolean("push_calculate", false) && pref.getBoolean("push_all_user", false));
        NotificationManager nm = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        // After the topic calls, the "channel_notify" channel exists with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("channel_notify").getImportance());

        // a data message is posted; its tap opens MainActivity with the message's routing values
        myFirebaseMessagingService service = Robolectric.setupService(myFirebaseMessagingService.class);
        // A data-only message: title, body and routing values all travel as data entries.
        RemoteMessage message = new RemoteMessage.Builder("app@fcm.example").addData("title", "경기 시작")
                .addData("message", "라이브 중계가 시작되었습니다.").addData("itemType", "live").addData("cgCode", "G201").build();
        // Called directly on the service, without any messaging transport.
        service.onMessageReceived(message);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("경기 시작", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        // getSavedIntent returns the intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("live", tap.getStringExtra("itemType"));
        assertEquals("G201", tap.getStringExtra("cgCode"));
        // A message without a url entry yields an empty url extra, not null.
        assertEquals("", tap.getStringExtra("url"));

        // turned off: stored as -1, nothing more is posted
        mBridge.setMyReceivedMessage(false);
        // Turning push off stores -1, which differs from 0, the value of a member who never
        // answered.
        assertEquals(-1, pref.getInt("receviedPush", 0));
        service.onMessageReceived(message);
        // The count is unchanged, so the second message was dropped while push was off.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        // turned on again: the topics chosen before still hold
        mBridge.setMyReceivedMessage(true);
        assertTrue(pref.getBoolean("push_all", false) && pref.getBoolean("push_calculate", false) && pref.getBoolean("push_all_user", false));
    }
}
