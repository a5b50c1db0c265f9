/*
 * Robolectric tests of the inning preview and download screens, InnDownNvr, InnDownPcNvr and
 * InnDownNvr2, and of their Admin variants. Each screen is opened as the page opens it: a bridge
 * call with the game's JSON starts it for result 9909, and the test builds it from that intent.
 * Before each test the recorded requests of StandIns.web() are cleared, and afterwards the
 * launched screen is destroyed. The tests cover preview playback and speed, the range bar,
 * download and cut requests with their exact parameters, refusals, missing data, an unreachable
 * recorder, the admin name line, favourite and delete, and the results handed back to the page.
 */
package kr.co.galnevia.galnevia.movieinndown;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.lapse;
import static kr.co.galnevia.galnevia.Pages.later;
import static kr.co.galnevia.galnevia.Pages.press;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.util.DefaultDialog;
import kr.co.galnevia.galnevia.util.WebViewInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

/** Inning preview and download requests, and admin cut requests, against the web-server and NVR stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class InnDownTest extends Pages.OnStandIns {
    /**
     * The page whose host activity started the screen; each bridge() call replaces it.
     */
    private Pages mPage;
    /**
     * The launched screen's controller, destroyed in tearDown. A test that destroys it itself sets
     * this to null.
     */
    private ActivityController<? extends Activity> mController;

    @Before
    public void setUp() {
        // The permissions the screens check are granted up front, so no permission request
        // interrupts the flows.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS, READ_PHONE_STATE,
                ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CAMERA);
        // Clearing per test makes index 0 of a request list this test's first request.
        StandIns.web().clearRequests();
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.destroy();
    }

    /** The page's JSON for the seeded game of nvrType, with four innings of 30 s. */
    private static JSONObject page(String nvrType, int selInn) throws Exception {
        // The seeded games table must hold a game of the given nvrType; the last matching row is
        // used.
        JSONObject d = null;
        for (Map<String, Object> g : StandIns.web().table("games"))
            if (g.get("nvrType").equals(nvrType))
                d = new JSONObject(g);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long st = f.parse(d.getString("STDate")).getTime();
        JSONArray inn = new JSONArray();
        // Four 30 s innings from the game's start. For example, a start at 19:00:00 gives
        // 19:00:00-19:00:30 through 19:01:30-19:02:00, two minutes in all.
        for (int i = 0; i < 4; i++)
            inn.put(new JSONObject().put("STDate", f.format(st + 30000L * i)).put("ETDate", f.format(st + 30000L * (i + 1))));
        // Whole-game quota 1 and inning quota 2, with both download flags Y. SelInn is the inning
        // the screen opens on, 0 being the whole game. The admin fields feed the Admin screens'
        // name line, star and cut dialog.
        return d.put("innInfo", inn).put("DownCNTFull", 1).put("DownCNTInn", 2).put("SelInn", selInn).put("FullDownYN", "Y")
                .put("InnDownYN", "Y").put("MemCode", "1001").put("YCGCode", "Y301").put("ChooseYN", "N").put("ChooseActiveYN", "Y")
                .put("BallColor1", "흰공").put("BallColor2", "").put("MemName", "관리자").put("ReqType", "하이라이트");
    }

    /** The page's side: a host screen with the bridge. */
    private WebViewInterface bridge() {
        mPage = new Pages();
        return mPage.bridge;
    }

    /** Opens the screen as the page does: the bridge call with the page's JSON, then the screen it started. */
    private <T extends Activity> T launch(Class<T> cls, JSONObject data) {
        // Admin classes go through showMoviePlayYoutube, the others through showMoviePlayInn. The
        // nvrType in the JSON picks which class the bridge starts.
        if (cls.getSimpleName().startsWith("Admin"))
            bridge().showMoviePlayYoutube(data.toString());
        else
            bridge().showMoviePlayInn(data.toString());
        ShadowActivity.IntentForResult next = shadowOf(mPage.host).getNextStartedActivityForResult();
        // Class name and request code are compared as one string, so a failure shows both.
        assertEquals(cls.getName() + " 9909", next.intent.getComponent().getClassName() + " " + next.requestCode);
        // The controller is stored before setup, so tearDown destroys it even if setup throws.
        ActivityController<T> c = Robolectric.buildActivity(cls, next.intent);
        mController = c;
        return c.setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Gives an empty string when no dialog is showing or it has no message view, so asserts
        // can compare text directly.
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    private static int played(Activity a) {
        // The status text is an HH:mm:ss position turned into seconds; for example, 00:01:05 gives
        // 65.
        return LocalTime.parse(text(a, R.id.inn_tv_video_status)).toSecondOfDay();
    }

    /**
     * A down, move and up at the same y, all at event time 0, drag whatever lies at x from over to
     * x to.
     */
    private static void drag(View v, float from, float to) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void userDownloadRequest() throws Exception {
        InnDownNvr a = launch(InnDownNvr.class, page("일반", 0));
        assertEquals("김하늘 vs 이바다 2024-05-10 전체영상 다운가능 수 : 1", text(a, R.id.inn_tv_name) + " "
                + text(a, R.id.inn_tv_m_d) + " " + text(a, R.id.inn_tv_down_ct));
        // Five spinner entries: the whole game plus the four innings from innInfo.
        assertEquals(5, ((Spinner) a.findViewById(R.id.inn_sp_list)).getCount());

        // the preview starts 500 ms after the SDK player is open and plays from the recorder
        SurfaceView video = a.findViewById(R.id.video_view);
        // until does not advance the looper clock, so the screen's 500 ms delay has to be passed
        // explicitly with later(500).
        until(() -> !shadowOf(video).getFakeSurfaceHolder().getCallbacks().isEmpty());
        later(500);
        until(() -> text(a, R.id.inn_tv_video_status).startsWith("00:00:0"));
        // at 3x six seconds of video play in well under five
        int played = played(a);
        long t0 = System.currentTimeMillis();
        a.findViewById(R.id.inn_down_speed_3x).performClick();
        // The position advances on player threads in real time. Six seconds at 3x take about two,
        // so a bound of five shows the speed change took effect.
        until(() -> played(a) >= played + 6);
        assertTrue(System.currentTimeMillis() - t0 < 5000);

        // the left thumb pushed to the end leaves the least range, the last 15 s
        View bar = a.findViewById(R.id.inn_down_seekbar);
        // Dragging from 0 to the full width pushes the left thumb as far as it goes. With the
        // two-minute whole game selected, the start stops 15 s before the end, at 01:45.
        drag(bar, 0, bar.getWidth());
        assertEquals("00:01:45-00:02:00", text(a, R.id.inn_tv_start_time) + "-" + text(a, R.id.inn_tv_end_time));

        a.findViewById(R.id.inn_bt_download).performClick();
        assertEquals("영상다운로드를 진행하시겠습니까?", dialogText());
        press(BUTTON_POSITIVE);
        until(() -> dialogText().equals("영상 다운로드 신청을 완료 하였습니다."));
        // A TreeMap fixes the parameter order. The request carries the chosen range as absolute
        // times, inning 0 for the whole game, and the page's MemCode.
        assertEquals("{CGCode=G101, EndTime=2024-05-10 19:02:00, MemCode=1001, StartTime=2024-05-10 19:01:45, downType=전체, inning=0}",
                new TreeMap<>(StandIns.web().requests("set_download_movie_inn.asp").get(0)).toString());
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // The screen finishes with RESULT_OK and a parentUrl that the main page then loads through
        // its 9909 handler.
        assertEquals("/mob/movie/my_mov_detail.asp", shadowOf(a).getResultIntent().getStringExtra("parentUrl"));
    }

    @Test
    public void leavingTheNvrPreviewStopsItsPlayer() throws Exception {
        InnDownNvr a = launch(InnDownNvr.class, page("일반", 0));
        SurfaceView video = a.findViewById(R.id.video_view);
        until(() -> !shadowOf(video).getFakeSurfaceHolder().getCallbacks().isEmpty());
        later(500);
        until(() -> !text(a, R.id.inn_tv_video_status).isEmpty());
        TextView time = a.findViewById(R.id.inn_tv_video_status);
        // Nulling the field keeps tearDown from destroying the screen a second time.
        mController.pause().stop().destroy();
        mController = null;
        // The first 300 ms lets queued updates settle. After that the time text must stay the same
        // for 1.5 s, showing that the player stopped with the screen.
        lapse(300);
        String left = time.getText().toString();
        lapse(1500);
        assertEquals(left, time.getText().toString());
    }

    @Test
    public void pcnvrSendsTheRecorderAccountAsGiven() throws Exception {
        // The recorder id and password contain # and &, and playback.cgi must still receive them
        // unchanged as uid and pwd.
        launch(InnDownPcNvr.class, page("PCNVR", 1).put("recorderID", "club#102").put("recorderPwd", "G102&REC"));
        until(() -> !StandIns.web().requests("playback.cgi").isEmpty());
        Map<String, String> sent = StandIns.web().requests("playback.cgi").get(0);
        assertEquals("club#102 G102&REC", sent.get("uid") + " " + sent.get("pwd"));
    }

    @Test
    public void pcnvrPreviewPlaysTheInningFromPlaybackCgi() throws Exception {
        InnDownPcNvr a = launch(InnDownPcNvr.class, page("PCNVR", 2));
        assertEquals("이닝영상 다운가능 수 : 2", text(a, R.id.inn_tv_down_ct));
        // opened on the page's inning, it plays that inning's 30 s to their end (at 3x), with no error
        until(() -> !text(a, R.id.inn_tv_video_status).isEmpty());
        a.findViewById(R.id.inn_down_speed_3x).performClick();
        // SelInn 2 is the second 30 s of the game. At 3x it runs to its end, and the loading text
        // switches to the finished message.
        until(() -> text(a, R.id.video_loding_txt).equals("재생완료"));
        assertTrue(played(a) >= 29);
        assertEquals("", dialogText());
        // Without a recorder account in the JSON, uid and pwd come from the seeded game row. The
        // range is inning 2 in yyyyMMddHHmmss form, 30 s to 60 s after the start.
        assertEquals("{camera_channel=1, endtime=20240510200100, pwd=G102-REC, starttime=20240510200030, uid=club102}",
                new TreeMap<>(StandIns.web().requests("playback.cgi").get(0)).toString());
    }

    @Test
    public void nvr2PreviewStreamsVodThroughFfmpeg() throws Exception {
        InnDownNvr2 a = launch(InnDownNvr2.class, page("NVR2", 1));
        until(() -> !text(a, R.id.inn_tv_video_status).isEmpty());
        // currtime changes every second, so it is stripped, and currdate is compared with today
        // formatted the same way. The range is inning 1, the first 30 s.
        assertEquals("{channel=1, currdate=" + new SimpleDateFormat("yyyyMMdd").format(new java.util.Date())
                        + ", enddate=20240510, endtime=210030, operation=vod, startdate=20240510, starttime=210000}",
                new TreeMap<>(StandIns.web().requests("nvr2").get(0)).toString().replaceAll(", currtime=\\d{6}", ""));
    }

    @Test
    public void downloadNotAllowedOnlyToasts() throws Exception {
        // With both flags N, a download press on the whole game or on inning 1 only toasts. No
        // confirmation opens and no request is sent.
        InnDownPcNvr a = launch(InnDownPcNvr.class, page("PCNVR", 0).put("FullDownYN", "N").put("InnDownYN", "N"));
        a.findViewById(R.id.inn_bt_download).performClick();
        assertEquals("전체영상은 1일 1회만 다운로드 가능합니다.(다운가능 수를 확인해주세요.)", ShadowToast.getTextOfLatestToast());
        ((Spinner) a.findViewById(R.id.inn_sp_list)).setSelection(1);
        later(100); // the spinner reports its selection after layout
        a.findViewById(R.id.inn_bt_download).performClick();
        assertEquals("이닝영상 다운로드를 신청하실 수 없습니다.(다운가능 수를 확인해주세요.)", ShadowToast.getTextOfLatestToast());
        assertEquals("", dialogText());
        assertTrue(StandIns.web().requests("set_download_movie_inn.asp").isEmpty());
    }

    @Test
    public void failedRequestKeepsTheScreen() throws Exception {
        // The request for CGCode G999 fails. After the failure alert the screen stays open for
        // another try.
        InnDownPcNvr a = launch(InnDownPcNvr.class, page("PCNVR", 0).put("CGCode", "G999"));
        a.findViewById(R.id.inn_bt_download).performClick();
        press(BUTTON_POSITIVE);
        until(() -> dialogText().equals("영상 다운로드 신청을 실패 하였습니다."));
        press(BUTTON_POSITIVE);
        assertFalse(a.isFinishing());
    }

    @Test
    public void dataMissingAKeyCloses() throws Exception {
        JSONObject data = page("PCNVR", 0);
        // Without FullDownYN the screen finishes as soon as it opens and shows a toast.
        data.remove("FullDownYN");
        assertTrue(launch(InnDownPcNvr.class, data).isFinishing());
        assertEquals("영상정보를 확인할 수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableRecorderCloses() throws Exception {
        // With recorderPort 9 the recorder connection fails; the screen shows its connection alert
        // and finishes once it is confirmed.
        InnDownPcNvr a = launch(InnDownPcNvr.class, page("PCNVR", 0).put("recorderPort", "9"));
        answer("클럽 영상서버 연결이 원활하지 않습니다.\n클럽에 문의 해주세요.", BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /**
     * Color of the ForegroundColorSpan over the character at index at of the name line, used to
     * check the ball marker.
     */
    private static int marker(Activity a, int at) {
        Spanned name = (Spanned) ((TextView) a.findViewById(R.id.inn_tv_name)).getText();
        return name.getSpans(at, at + 1, ForegroundColorSpan.class)[0].getForegroundColor();
    }

    @Test
    public void adminCutRequest() throws Exception {
        AdminInnDownPcNvr a = launch(AdminInnDownPcNvr.class, page("PCNVR", 0));
        assertEquals(View.VISIBLE, a.findViewById(R.id.inndown_admin_speed_layout).getVisibility());
        // BallColor1 puts the marker and a number before the first name, and the marker's span
        // color is checked next.
        assertEquals("● (20)김하늘 vs 이바다", text(a, R.id.inn_tv_name));
        assertEquals(Color.WHITE, marker(a, 0));

        a.findViewById(R.id.inn_bt_download).performClick();
        // The cut request opens a DefaultDialog showing ReqType and MemName from the JSON.
        DefaultDialog d = (DefaultDialog) ShadowDialog.getLatestDialog();
        assertEquals("하이라이트 관리자", ((TextView) d.findViewById(R.id.inndown_admin_type)).getText() + " "
                + ((TextView) d.findViewById(R.id.inndown_admin_name)).getText());
        d.findViewById(R.id.dialog_btn_positive).performClick();
        // An empty title is refused with an alert, and nothing is sent until a title is entered.
        assertEquals("제목을 입력하세요.", dialogText());
        press(BUTTON_POSITIVE);
        ((EditText) d.findViewById(R.id.inndown_admin_title)).setText("결승 하이라이트");
        d.findViewById(R.id.dialog_btn_positive).performClick();
        until(() -> dialogText().equals("영상 다운로드 신청을 완료 하였습니다."));
        List<Map<String, String>> sent = StandIns.web().requests("setYoutubeMovieDown.asp");
        assertEquals(1, sent.size());
        // The cut request sends the whole game range with Inning 0, the entered title, and the
        // game's YCGCode, ReqType and ComCode.
        assertEquals("{CGCode=G102, ComCode=C100, EndTime=2024-05-10 20:02:00, Inning=0, MemCode=1001, ReqType=하이라이트, "
                + "StartTime=2024-05-10 20:00:00, Title=결승 하이라이트, YCGCode=Y301}", new TreeMap<>(sent.get(0)).toString());
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        // Admin screens hand back the youtube list path instead of the movie detail path.
        assertEquals("/mob/youtube/mov_lst.asp", shadowOf(a).getResultIntent().getStringExtra("parentUrl"));
    }

    @Test
    public void adminNameLineMarksTheSecondPlayer() throws Exception {
        // With only BallColor2 set, the marker follows the second name. ChooseYN Y with
        // ChooseActiveYN N gives a filled star but hides the button.
        AdminInnDownNvr a = launch(AdminInnDownNvr.class, page("일반", 0).put("BallColor1", "").put("BallColor2", "노란공")
                .put("ChooseYN", "Y").put("ChooseActiveYN", "N"));
        assertEquals("김하늘 vs (18)이바다 ●", text(a, R.id.inn_tv_name));
        // The marker is the last character of the line and carries the color asserted here.
        assertEquals(0xFFF7FE2E, marker(a, text(a, R.id.inn_tv_name).length() - 1));
        Button star = a.findViewById(R.id.inn_down_temp_save);
        assertEquals("★ " + View.GONE, star.getText() + " " + star.getVisibility());
    }

    @Test
    public void favouriteAndDelete() throws Exception {
        AdminInnDownNvr2 a = launch(AdminInnDownNvr2.class, page("NVR2", 0));
        Button star = a.findViewById(R.id.inn_down_temp_save);
        assertEquals("☆", star.getText().toString());
        // The star sends setChooseMovie.asp with only YCGCode, then turns filled and red.
        star.performClick();
        until(() -> dialogText().equals("임시 즐겨찾기 등록완료!"));
        assertEquals("★ " + Color.RED + " {YCGCode=Y301}", star.getText() + " " + star.getCurrentTextColor() + " "
                + StandIns.web().requests("setChooseMovie.asp").get(0));
        press(BUTTON_POSITIVE);
        // Delete asks first, sends delYoutubeReq.asp with YCGCode, and after the done alert
        // finishes with the youtube list path.
        a.findViewById(R.id.inn_down_del).performClick();
        assertEquals("삭제를 진행하시겠습니까?", dialogText());
        press(BUTTON_POSITIVE);
        until(() -> dialogText().equals("삭제완료!"));
        assertEquals("{YCGCode=Y301}", StandIns.web().requests("delYoutubeReq.asp").get(0).toString());
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("/mob/youtube/mov_lst.asp", shadowOf(a).getResultIntent().getStringExtra("parentUrl"));
    }

    @Test
    public void unknownNvrTypeOnlyToasts() throws Exception {
        WebViewInterface bridge = bridge();
        // With an unknown nvrType both bridge calls only toast, giving two toasts and no started
        // screen.
        bridge.showMoviePlayInn(page("PCNVR", 0).put("nvrType", "DVR").toString());
        bridge.showMoviePlayYoutube(page("PCNVR", 0).put("nvrType", "DVR").toString());
        assertEquals("접속 정보를 찾을 수 없습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(mPage.host).getNextStartedActivity());
    }
}
