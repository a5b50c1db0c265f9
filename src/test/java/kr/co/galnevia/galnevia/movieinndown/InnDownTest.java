package kr.co.galnevia.galnevia.movieinndown;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import kr.co.galnevia.galnevia.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

/** J13 and J14 against the web-server and NVR stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class InnDownTest {
    private ActivityController<? extends Activity> mController;

    @BeforeClass
    public static void servers() {
        StandIns.start();
    }

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(POST_NOTIFICATIONS, READ_PHONE_STATE,
                ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, CAMERA);
        StandIns.web().clearRequests();
    }

    @After
    public void tearDown() {
        if (mController != null)
            mController.destroy();
    }

    /** The page's JSON for the seeded game of nvrType, with four innings of 30 s. */
    static JSONObject page(String nvrType, int selInn) throws Exception {
        JSONObject d = null;
        for (Map<String, Object> g : StandIns.web().table("games"))
            if (g.get("nvrType").equals(nvrType))
                d = new JSONObject(g);
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long st = f.parse(d.getString("STDate")).getTime();
        JSONArray inn = new JSONArray();
        for (int i = 0; i < 4; i++)
            inn.put(new JSONObject().put("STDate", f.format(st + 30000L * i)).put("ETDate", f.format(st + 30000L * (i + 1))));
        return d.put("innInfo", inn).put("DownCNTFull", 1).put("DownCNTInn", 2).put("SelInn", selInn).put("FullDownYN", "Y")
                .put("InnDownYN", "Y").put("MemCode", "1001").put("YCGCode", "Y301").put("ChooseYN", "N").put("ChooseActiveYN", "Y")
                .put("BallColor1", "흰공").put("BallColor2", "").put("MemName", "관리자").put("ReqType", "하이라이트");
    }

    <T extends Activity> T launch(Class<T> cls, JSONObject data) {
        ActivityController<T> c = Robolectric.buildActivity(cls, new Intent(RuntimeEnvironment.getApplication(), cls)
                .putExtra("data", data.toString()));
        mController = c;
        return c.setup().get();
    }

    static void waitFor(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        TextView m = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return m == null ? "" : m.getText().toString();
    }

    static void press(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void drag(View v, float from, float to) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, to, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, to, 10, 0));
    }

    @Test
    public void userDownloadRequest() throws Exception {
        InnDownNvr a = launch(InnDownNvr.class, page("일반", 0));
        assertEquals("김하늘 vs 이바다 2024-05-10 전체영상 다운가능 수 : 1", text(a, R.id.inn_tv_name) + " "
                + text(a, R.id.inn_tv_m_d) + " " + text(a, R.id.inn_tv_down_ct));
        assertEquals(5, ((Spinner) a.findViewById(R.id.inn_sp_list)).getCount());

        // the preview starts 500 ms after the SDK player is open and plays from the recorder
        SurfaceView video = a.findViewById(R.id.video_view);
        waitFor(() -> !shadowOf(video).getFakeSurfaceHolder().getCallbacks().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> text(a, R.id.inn_tv_video_status).startsWith("00:00:0"));

        // the left thumb pushed to the end leaves the least range, the last 15 s
        View bar = a.findViewById(R.id.inn_down_seekbar);
        drag(bar, 0, bar.getWidth());
        assertEquals("00:01:45-00:02:00", text(a, R.id.inn_tv_start_time) + "-" + text(a, R.id.inn_tv_end_time));

        a.findViewById(R.id.inn_bt_download).performClick();
        assertEquals("영상다운로드를 진행하시겠습니까?", dialogText());
        press(BUTTON_POSITIVE);
        waitFor(() -> dialogText().equals("영상 다운로드 신청을 완료 하였습니다."));
        assertEquals("{CGCode=G101, EndTime=2024-05-10 19:02:00, MemCode=1001, StartTime=2024-05-10 19:01:45, downType=전체, inning=0}",
                new TreeMap<>(StandIns.web().requests("set_download_movie_inn.asp").get(0)).toString());
        press(BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("/mob/movie/my_mov_detail.asp", shadowOf(a).getResultIntent().getStringExtra("parentUrl"));
    }
}
