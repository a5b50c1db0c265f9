package kr.co.galnevia.galnevia.timeplayback;

import static kr.co.galnevia.galnevia.Pages.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;
import java.util.Map;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.util.LoadData;
import standin.StandIns;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ShowMoviePlayTest extends Pages.OnStandIns {
    private Pages mPage;

    @Before
    public void page() {
        StandIns.web().clearRequests();
        mPage = new Pages();
    }

    @Test
    public void recordedGamePlaysFromTheBridgeToTheEnd() throws Exception {
        JSONObject row = new JSONArray(new LoadData().getJSONData("http://www.cuehall.example/app/data/movie/getMovieInfo.asp?CGCode=G101")).getJSONObject(0);
        mPage.bridge.showMoviePlayRecord(new JSONObject().put("CGCode", "G101").put("MemCode", "M1001").put("movieType", "전체").put("movieInfo", row).toString());
        ActivityController<ShowMoviePlay> c = Robolectric.buildActivity(ShowMoviePlay.class, shadowOf(mPage.host).getNextStartedActivity()).setup();
        ShowMoviePlay a = c.get();
        ImageButton play = a.findViewById(R.id.bt_pb_time_play);
        SeekBar bar = a.findViewById(R.id.sb_pb_time);
        ticking(() -> shadowOf(play).getOnClickListener() != null);
        play.performClick();
        TextView endTime = a.findViewById(R.id.tv_movie_end_time);
        ticking(() -> bar.getProgress() >= 3 && endTime.getText().toString().equals("02:00"));
        assertEquals(120, bar.getMax());

        play.performClick();
        assertEquals(R.drawable.new_video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        a.findViewById(R.id.plus_2x).performClick();
        assertEquals(R.drawable.new_video_2x_1, shadowOf(a.findViewById(R.id.plus_2x).getBackground()).getCreatedFromResId());
        bar.setProgress(114);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        ticking(() -> ShowMoviePlay.lPlaybackHandle == 0);
        assertEquals(120, bar.getProgress());
        ticking(() -> !Pages.requests("nvr_playback_api.asp", "playbackConnChk").isEmpty());

        c.pause().stop().destroy();
        ticking(() -> StandIns.web().requests("setMovieEndTime.asp").size() == 1
                && !Pages.requests("nvr_playback_api.asp", "playbackClose").isEmpty());
        List<Map<String, String>> api = StandIns.web().requests("nvr_playback_api.asp");
        assertEquals("playbackReg", api.get(0).get("mode"));
        for (Map<String, String> r : api)
            assertEquals("G101 M1001 C100", r.get("CGCode") + " " + r.get("MemCode") + " " + r.get("ComCode"));
        Map<String, String> end = StandIns.web().requests("setMovieEndTime.asp").get(0);
        assertEquals("ML101 M1001", end.get("MLCode") + " " + end.get("MemCode"));
    }

    @Test
    public void showMoviePlayFetchesTheGameAndKeepsTheMember() throws Exception {
        mPage.bridge.showMoviePlay("G101", "M1001");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ticking(() -> shadowOf(mPage.host).peekNextStartedActivity() != null);
        Intent intent = shadowOf(mPage.host).getNextStartedActivity();
        assertEquals(ShowMoviePlay.class.getName(), intent.getComponent().getClassName());
        ActivityController<ShowMoviePlay> c = Robolectric.buildActivity(ShowMoviePlay.class, intent).setup();
        ticking(() -> !StandIns.web().requests("nvr_playback_api.asp").isEmpty());
        assertEquals("M1001", StandIns.web().requests("nvr_playback_api.asp").get(0).get("MemCode"));
        c.pause().stop().destroy();
    }

    /** The screen for movie, its recorder at a port where nothing answers. */
    private static ActivityController<ShowMoviePlay> unreachable(MovieData movie) {
        movie.apDomain = "127.0.0.1";
        movie.recorderPort = "1";
        Bundle b = new Bundle();
        b.putSerializable("movie", movie);
        return Robolectric.buildActivity(ShowMoviePlay.class, new Intent().putExtras(b)).setup();
    }

    @Test
    public void unreachableDeviceShowsItsDialogAndCloses() throws Exception {
        ShowMoviePlay a = unreachable(new MovieData()).get();
        ticking(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("클럽 영상서버 연결이"));
        Pages.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void pausedScreenSendsNoMoreConnectionChecks() {
        MovieData movie = new MovieData();
        movie.CGCode = "G101";
        movie.MEMCode = "M1001";
        movie.ComCode = "C100";
        ActivityController<ShowMoviePlay> c = unreachable(movie);
        Pages.until(() -> !Pages.requests("nvr_playback_api.asp", "playbackReg").isEmpty());
        Pages.lapse(500);
        c.pause();
        Pages.until(() -> !Pages.requests("nvr_playback_api.asp", "playbackClose").isEmpty());
        Pages.lapse(500);
        Pages.later(5000);
        Pages.lapse(500);
        assertTrue(Pages.requests("nvr_playback_api.asp", "playbackConnChk").isEmpty());
        c.stop().destroy();
    }
}
