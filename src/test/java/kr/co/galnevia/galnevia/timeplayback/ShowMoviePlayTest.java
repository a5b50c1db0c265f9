package kr.co.galnevia.galnevia.timeplayback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.util.LoadData;
import kr.co.galnevia.galnevia.util.WebViewInterface;
import standin.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowMoviePlayTest {
    private AppCompatActivity mPage;

    @BeforeClass
    public static void servers() {
        StandIns.start();
    }

    @Before
    public void page() {
        StandIns.web().clearRequests();
        mPage = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Runs the main looper along with the clock until done holds (at most 20 s). */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private WebViewInterface bridge() {
        return new WebViewInterface(mPage, new WebView(mPage));
    }

    @Test
    public void recordedGamePlaysFromTheBridgeToTheEnd() throws Exception {
        JSONObject row = new JSONArray(new LoadData().getJSONData("http://www.cuehall.example/app/data/movie/getMovieInfo.asp?CGCode=G101")).getJSONObject(0);
        bridge().showMoviePlayRecord(new JSONObject().put("CGCode", "G101").put("MemCode", "M1001").put("movieType", "전체").put("movieInfo", row).toString());
        ActivityController<ShowMoviePlay> c = Robolectric.buildActivity(ShowMoviePlay.class, shadowOf(mPage).getNextStartedActivity()).setup();
        ShowMoviePlay a = c.get();
        ImageButton play = a.findViewById(R.id.bt_pb_time_play);
        SeekBar bar = a.findViewById(R.id.sb_pb_time);
        waitUntil(() -> shadowOf(play).getOnClickListener() != null);
        play.performClick();
        TextView endTime = a.findViewById(R.id.tv_movie_end_time);
        waitUntil(() -> bar.getProgress() >= 3 && endTime.getText().toString().equals("02:00"));
        assertEquals(120, bar.getMax());

        play.performClick();
        assertEquals(R.drawable.new_video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        a.findViewById(R.id.plus_2x).performClick();
        assertEquals(R.drawable.new_video_2x_1, shadowOf(a.findViewById(R.id.plus_2x).getBackground()).getCreatedFromResId());
        bar.setProgress(114);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        waitUntil(() -> ShowMoviePlay.lPlaybackHandle == 0);
        assertEquals(120, bar.getProgress());
        waitUntil(() -> StandIns.web().requests("nvr_playback_api.asp").stream().anyMatch(r -> r.get("mode").equals("playbackConnChk")));

        c.pause().stop().destroy();
        waitUntil(() -> StandIns.web().requests("setMovieEndTime.asp").size() == 1
                && StandIns.web().requests("nvr_playback_api.asp").stream().anyMatch(r -> r.get("mode").equals("playbackClose")));
        List<Map<String, String>> api = StandIns.web().requests("nvr_playback_api.asp");
        assertEquals("playbackReg", api.get(0).get("mode"));
        for (Map<String, String> r : api)
            assertEquals("G101 M1001 C100", r.get("CGCode") + " " + r.get("MemCode") + " " + r.get("ComCode"));
        Map<String, String> end = StandIns.web().requests("setMovieEndTime.asp").get(0);
        assertEquals("ML101 M1001", end.get("MLCode") + " " + end.get("MemCode"));
    }

    @Test
    public void showMoviePlayFetchesTheGameAndKeepsTheMember() throws Exception {
        bridge().showMoviePlay("G101", "M1001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(mPage).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mPage).getNextStartedActivity();
        assertEquals(ShowMoviePlay.class.getName(), intent.getComponent().getClassName());
        ActivityController<ShowMoviePlay> c = Robolectric.buildActivity(ShowMoviePlay.class, intent).setup();
        waitUntil(() -> !StandIns.web().requests("nvr_playback_api.asp").isEmpty());
        assertEquals("M1001", StandIns.web().requests("nvr_playback_api.asp").get(0).get("MemCode"));
        c.pause().stop().destroy();
    }

    @Test
    public void unreachableDeviceShowsItsDialogAndCloses() throws Exception {
        MovieData movie = new MovieData();
        movie.apDomain = "127.0.0.1";
        movie.recorderPort = "1";
        Bundle b = new Bundle();
        b.putSerializable("movie", movie);
        ShowMoviePlay a = Robolectric.buildActivity(ShowMoviePlay.class, new Intent().putExtras(b)).setup().get();
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("클럽 영상서버 연결이"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
