/*
 * Drives LiveActivity2 through the bridge's showLiveMovie and checks which URL it plays by reading
 * the delayplay.cgi requests that StandIns.web() records. Each test opens the screen through Pages
 * and waits with plays before reading query parameters. The request log is shared, so the first
 * test clears it and the others compare counts taken before and after.
 */
package kr.co.galnevia.galnevia.subtitle;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.later;
import static kr.co.galnevia.galnevia.Pages.requests;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import standin.StandIns;

/** PCNVR/NVR2 and admin camera: showLiveMovie -> LiveActivity2 playing the recorder's delayplay.cgi or the given URL. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivity2Test extends Pages.OnStandIns {
    /**
     * Used both in the admin camera URL and as the password in the unreachable-recorder call.
     */
    private static final String PW = "PASSWORD_PLACEHOLDER";

    /** Waits until the reachability check has set the URL, lets the 2 s pass and waits for the picture. */
    private static void plays(LiveActivity2 a) {
        until(() -> a.mVideoUrl != null);
        later(2000);
        until(() -> a.findViewById(R.id.video_progress).getVisibility() == View.GONE);
    }

    @Test
    public void recorderAndAdminCameraPlay() {
        // Clearing first means indexes 0 and 1 below refer to this test's two plays.
        StandIns.web().clearRequests();
        Pages page = new Pages();
        // the recorder's own account (the stand-in answers 401 to another)
        page.bridge.showLiveMovie("127.0.0.1", "5180", "club102", "G102-REC", "1", "PCNVR", "", "");
        plays(page.open(LiveActivity2.class).get());
        // showLiveMovie was given no delay time, so the delaytime 5 in the first recorded request
        // comes from LiveActivity2 itself.
        Map<String, String> r = requests("delayplay.cgi", null).get(0);
        assertEquals("club102", r.get("uid"));
        assertEquals("1", r.get("camera_channel"));
        assertEquals("5", r.get("delaytime"));

        // With the adminCamera type every recorder field is empty and the last argument is played
        // as given, so its delaytime 9 reaches the server unchanged.
        page.bridge.showLiveMovie("", "", "", "", "", "", "adminCamera",
                "http://127.0.0.1:5280/cgi-bin/delayplay.cgi?uid=admin&pwd=" + PW + "&camera_channel=1&delaytime=9");
        plays(page.open(LiveActivity2.class).get());
        assertEquals("9", requests("delayplay.cgi", null).get(1).get("delaytime"));
    }

    @Test
    public void playsWhenTheRecorderCheckTakesLongerThanTwoSeconds() {
        // viaBridge yields the Intent without opening the screen, which lets the test control when
        // each lifecycle step runs.
        Intent i = Pages.viaBridge(b -> b.showLiveMovie("127.0.0.1", "5180", "club102", "G102-REC", "1", "NVR2", "", ""));
        int before = requests("delayplay.cgi", null).size();
        // Only onCreate has run here, so the 2 s below pass before the screen is started or
        // resumed.
        ActivityController<LiveActivity2> c = Robolectric.buildActivity(LiveActivity2.class, i).create();
        // the two seconds pass before the recorder check's answer is handled
        later(2000);
        plays(c.start().resume().visible().get());
        // Exactly one new request shows that the late check still led to a single play, neither
        // none nor two.
        assertEquals(before + 1, requests("delayplay.cgi", null).size());
    }

    @Test
    public void playsAgainWhenTheUserReturns() {
        Pages page = new Pages();
        page.bridge.showLiveMovie("127.0.0.1", "5180", "club102", "G102-REC", "1", "PCNVR", "", "");
        ActivityController<LiveActivity2> c = page.open(LiveActivity2.class);
        plays(c.get());
        int before = requests("delayplay.cgi", null).size();
        // A full leave-and-return cycle must issue a fresh delayplay request.
        c.pause().stop().restart().resume();
        until(() -> requests("delayplay.cgi", null).size() > before);
    }

    @Test
    public void unreachableRecorderOrCameraEndsTheScreen() {
        Pages page = new Pages();
        // Nothing answers on port 5049, so the reachability check fails and its dialog appears.
        page.bridge.showLiveMovie("127.0.0.1", "5049", "admin", PW, "1", "NVR2", "", "");
        LiveActivity2 a = page.open(LiveActivity2.class).get();
        answer("클럽 영상서버 연결이 원활하지 않습니다.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        page.bridge.showLiveMovie("", "", "", "", "", "", "adminCamera", "rtsp://127.0.0.1:5049/live/ch1");
        a = page.open(LiveActivity2.class).get();
        // For the rtsp camera the error comes only after the 2 s delay, so time is advanced before
        // answering.
        later(2000);
        answer("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
