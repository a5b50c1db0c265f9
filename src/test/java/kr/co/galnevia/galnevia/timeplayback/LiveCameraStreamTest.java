package kr.co.galnevia.galnevia.timeplayback;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.lapse;
import static kr.co.galnevia.galnevia.Pages.later;
import static kr.co.galnevia.galnevia.Pages.requests;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import standin.StandIns;

/** openLiveVideo -> LiveCameraStream, the viewer session, the inning board and the camera picture. */
@RunWith(RobolectricTestRunner.class)
public class LiveCameraStreamTest extends Pages.OnStandIns {
    // the club camera's stream; the bridge pings port 5578 of its host
    private static final String CAMERA = "rtsp://admin:PASSWORD_PLACEHOLDER@127.0.0.1:5570/live/ch1";
    private static final String LIVE = "NVRLiveInterface.asp";

    private static String text(LiveCameraStream a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int background(LiveCameraStream a, int id) {
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /** The system's sticky connectivity broadcast, which starts the player a second later. */
    static void connectivity(Pages page) {
        page.host.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        later(1000);
    }

    @Test
    public void sessionBoardAndPictureUntilTheGameEnds() {
        StandIns.web().clearRequests();
        int users = StandIns.web().table("liveUsers").size();
        Pages page = new Pages();
        page.bridge.openLiveVideo(CAMERA, "G201", "1001", "C100", "PCNVR", "1");
        LiveCameraStream a = page.open(LiveCameraStream.class).get();
        until(() -> text(a, R.id.live_view_player_2_name).equals("이바다 (18)"));
        assertEquals("(20) 김하늘", text(a, R.id.live_view_player_1_name));
        assertEquals(R.drawable.bg_white_ball, background(a, R.id.live_view_player_1_ball));
        until(() -> !requests(LIVE, "liveUserReg").isEmpty());
        Map<String, String> join = requests(LIVE, "liveUserReg").get(0);
        assertEquals("1001", join.get("MemCode"));
        assertEquals("C100", join.get("ComCode"));

        connectivity(page);
        until(() -> a.findViewById(R.id.video_progress).getVisibility() == View.GONE);

        until(() -> {
            later(1000);
            return !requests(LIVE, "liveConnChk").isEmpty();
        });
        assertEquals("1001", requests(LIVE, "liveConnChk").get(0).get("MEMcode"));

        a.findViewById(R.id.live_view_open).performClick();
        until(() -> text(a, R.id.live_inning).equals("3"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.live_view).getVisibility());
        assertEquals("(20) 김하늘", text(a, R.id.live_left_name));
        assertEquals("3", text(a, R.id.live_right_score));
        assertEquals(R.drawable.bg_white_ball_sel, background(a, R.id.live_view_player_1_ball_bg));
        int asked = requests("getLiveInningInfo.asp", null).size();
        later(8000);
        until(() -> requests("getLiveInningInfo.asp", null).size() == asked + 1);
        a.findViewById(R.id.live_view_close).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.live_view).getVisibility());

        StandIns.web().endLive("G201");
        try {
            later(90000);
            until(() -> !requests(LIVE, "liveClose").isEmpty());
            until(a::isFinishing);
        } finally {
            StandIns.web().table("lives").get(0).remove("ended");
        }
        Object luCode = StandIns.web().table("liveUsers").get(users).get("LUCode");
        assertEquals(String.valueOf(luCode), requests(LIVE, "liveClose").get(0).get("LUCode"));
        assertEquals("영상 재생이 종료 되었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failuresAndTheUsersCloseEndTheScreen() {
        Pages page = new Pages();
        page.bridge.openLiveVideo("rtsp://admin:pw@127.0.0.1:5970/live/ch1", "G201", "1001", "C100", "PCNVR", "1");
        LiveCameraStream a = page.open(LiveCameraStream.class).get();
        answer("클럽 카메라 연결이 원활하지 않습니다.\n해당 클럽에 문의해주세요.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // the first form has no ping and no board; this camera gives nothing
        page.bridge.openLiveVideo("rtsp://127.0.0.1:5049/live/ch1", "G201", "1001", "C100");
        LiveCameraStream b = page.open(LiveCameraStream.class).get();
        until(() -> b.findViewById(R.id.live_view_sub).getVisibility() == View.GONE);
        connectivity(page);
        answer("영상을 가져오는중 에러가 발생 하였습니다. 잠시후 다시 시도해주세요.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(b.isFinishing());

        int closes = requests(LIVE, "liveClose").size();
        page.bridge.openLiveVideo(CAMERA, "G201", "1001", "C100");
        LiveCameraStream c = page.open(LiveCameraStream.class).get();
        until(() -> c.findViewById(R.id.live_view_sub).getVisibility() == View.GONE);
        c.findViewById(R.id.video_close).performClick();
        answer("라이브 영상을 종료하시겠습니까?", DialogInterface.BUTTON_POSITIVE);
        until(c::isFinishing);
        assertEquals(closes + 1, requests(LIVE, "liveClose").size());
    }

    @Test
    public void leavingBeforeThePingAnswersJoinsNothing() {
        int joins = requests(LIVE, "liveUserReg").size();
        Intent intent = Pages.viaBridge(b -> b.openLiveVideo(CAMERA, "G201", "1001", "C100", "PCNVR", "1"));
        Robolectric.buildActivity(LiveCameraStream.class, intent).create().start().resume().pause().stop().destroy();
        lapse(1000);
        assertEquals(joins, requests(LIVE, "liveUserReg").size());
    }

    @Test
    public void leavingWithAnInningRequestOutEndsTheRefresh() {
        Pages page = new Pages();
        page.bridge.openLiveVideo(CAMERA, "G201", "1001", "C100", "PCNVR", "1");
        ActivityController<LiveCameraStream> c = page.open(LiveCameraStream.class);
        until(() -> text(c.get(), R.id.live_view_player_2_name).equals("이바다 (18)"));
        int asked = requests("getLiveInningInfo.asp", null).size();
        c.get().findViewById(R.id.live_view_open).performClick();
        c.pause().stop().destroy();
        lapse(1000);
        later(8000);
        lapse(1000);
        assertEquals(asked + 1, requests("getLiveInningInfo.asp", null).size());
    }
}
