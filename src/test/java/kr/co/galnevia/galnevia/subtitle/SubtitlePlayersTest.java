/*
 * Covers the two recorded-game players: TimePlayBackActivity2 for PCNVR games and NVR2 for NVR2
 * games, each built from the Intent the page starts for a seeded game. Tests press the seek bar,
 * play, skip and speed controls, then check the playback requests recorded by StandIns.web() and
 * the score board shown for the current second. NVR2 downloads the recording to temp_video.mpeg,
 * and its test also checks that the file is removed and the end time reported on destroy. Further
 * tests check that paused players stop their connection checks, that a failing recording is
 * retried up to its end, and that NVR2 closes on an unreachable device or denied permissions.
 */
package kr.co.galnevia.galnevia.subtitle;

import static kr.co.galnevia.galnevia.Pages.lapse;
import static kr.co.galnevia.galnevia.Pages.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.text.SimpleDateFormat;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SubtitlePlayersTest extends Pages.OnStandIns {
    /**
     * Recreated before each test, so every test starts with a fresh bridge and host.
     */
    private Pages mPage;

    @Before
    public void page() {
        // Clearing the shared request log lets each test read its requests from index 0.
        StandIns.web().clearRequests();
        mPage = new Pages();
    }

    /** The page opens the seeded game through the bridge; the intent it starts. */
    private Intent open(String cgCode) throws Exception {
        // Fetches the game's row through LoadData and hands it to showMoviePlayRecord; the host's
        // next started activity is the player Intent.
        JSONObject row = new JSONArray(new LoadData().getJSONData("http://www.cuehall.example/app/data/movie/getMovieInfo.asp?CGCode=" + cgCode)).getJSONObject(0);
        mPage.bridge.showMoviePlayRecord(new JSONObject().put("CGCode", cgCode).put("MemCode", "M1001").put("movieType", "전체").put("movieInfo", row).toString());
        return shadowOf(mPage.host).getNextStartedActivity();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the player's last playback.cgi request starts at second s. */
    private static void opened(long s) throws InterruptedException {
        // Only the latest request counts, so after a seek the wait ends when the reopened range
        // starts at s, not at an earlier range.
        ticking(() -> {
            List<Map<String, String>> r = StandIns.web().requests("playback.cgi");
            return !r.isEmpty() && r.get(r.size() - 1).get("starttime").equals("" + s);
        });
    }

    private static void seek(Activity a, int sec) {
        SeekBar bar = a.findViewById(R.id.sb_pb_time);
        // The player acts when tracking stops, so the listener's onStopTrackingTouch is called
        // after setting the progress, as at the end of a drag.
        bar.setProgress(sec);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void pcnvrGamePlaysRangesWithTheBoardOfTheSecond() throws Exception {
        ActivityController<TimePlayBackActivity2> c = Robolectric.buildActivity(TimePlayBackActivity2.class, open("G102")).setup();
        TimePlayBackActivity2 a = c.get();
        // Game start in epoch seconds in the default time zone; every starttime and endtime below
        // is an offset from it, e.g. 31 s into the game is start + 31.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-10 20:00:00").getTime() / 1000;
        ticking(() -> !StandIns.web().requests("playback.php").isEmpty());
        // playback.php is requested with the game's start before play is pressed.
        assertEquals("" + start, StandIns.web().requests("playback.php").get(0).get("starttime"));

        a.findViewById(R.id.bt_pb_time_play).performClick();
        opened(start);
        // The first range is 120 s long, from start to start + 120.
        assertEquals("" + (start + 120), StandIns.web().requests("playback.cgi").get(0).get("endtime"));
        // Seeking to 31 reopens playback at start + 31, and the board shows the score for that
        // second.
        seek(a, 31);
        opened(start + 31);
        ticking(() -> a.findViewById(R.id.fullscreen_content1).getVisibility() == View.VISIBLE);
        assertEquals("2 김하늘 2 이바다 1", text(a, R.id.subtitle_inning_num1) + " " + text(a, R.id.subtitle_name11) + " "
                + text(a, R.id.subtitle_score11) + " " + text(a, R.id.subtitle_name12) + " " + text(a, R.id.subtitle_score12));
        assertEquals(View.VISIBLE, a.findViewById(R.id.red_ball11).getVisibility());

        // Forward moves 10 s (31 to 41) and back moves 10 s the other way, each reopening playback
        // at the new second.
        a.findViewById(R.id.bt_pb_time_play_fwd).performClick();
        opened(start + 41);
        ticking(() -> ((SeekBar) a.findViewById(R.id.sb_pb_time)).getProgress() == 41);
        a.findViewById(R.id.bt_pb_time_play_back).performClick();
        opened(start + 31);

        // it plays on (at 2x): the time and the board follow, the score of second 45 comes up
        SeekBar bar = a.findViewById(R.id.sb_pb_time);
        a.findViewById(R.id.plus_2x).performClick();
        // At 2x the bar passes 47 and the score change at second 45 shows on the board.
        ticking(() -> bar.getProgress() >= 47 && text(a, R.id.subtitle_score11).equals("3"));
        // The time label matches the seek bar in minutes and seconds, e.g. progress 47 reads
        // 00:47.
        assertEquals(String.format("00:%02d", bar.getProgress()), text(a, R.id.tv_movie_playing_time));
        // pause stops the time, play goes on from there
        a.findViewById(R.id.bt_pb_time_play).performClick();
        // The first lapse lets the pause take hold before the position is read; the second shows
        // the position stays put.
        lapse(1500);
        int at = bar.getProgress();
        lapse(2000);
        assertEquals(at, bar.getProgress());
        a.findViewById(R.id.bt_pb_time_play).performClick();
        ticking(() -> bar.getProgress() > at);
        c.pause().stop().destroy();
    }

    @Test
    public void nvr2GamePlaysTheDownloadWithTheBoardAndCleansUp() throws Exception {
        // With both permissions granted NVR2 proceeds; the last test omits them to reach the
        // denied path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES);
        ActivityController<NVR2> c = Robolectric.buildActivity(NVR2.class, open("G103")).setup();
        NVR2 a = c.get();
        SeekBar bar = a.findViewById(R.id.sb_pb_time);
        ticking(() -> bar.getProgress() >= 2);
        // NVR2 writes the downloaded recording to this file in the public Movies directory.
        File temp = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "temp_video.mpeg");
        assertTrue(temp.length() > 0);
        List<Map<String, String>> nvr = StandIns.web().requests("nvr2");
        // The first request is info for the game's channel and time range, the second a vod
        // request from the game's start time.
        assertEquals("info 1 20240510 210000 20240510 210200", String.join(" ", nvr.get(0).get("operation"), nvr.get(0).get("channel"),
                nvr.get(0).get("startdate"), nvr.get(0).get("starttime"), nvr.get(0).get("enddate"), nvr.get(0).get("endtime")));
        assertEquals("vod 210000", nvr.get(1).get("operation") + " " + nvr.get(1).get("starttime"));

        seek(a, 30);
        ticking(() -> bar.getProgress() >= 30 && a.findViewById(R.id.fullscreen_content1).getVisibility() == View.VISIBLE);
        assertEquals("갈네비아 당구클럽 2 김하늘 2 이바다 1", text(a, R.id.subtitle_logo_text1) + " " + text(a, R.id.subtitle_inning_num1) + " "
                + text(a, R.id.subtitle_name11) + " " + text(a, R.id.subtitle_score11) + " " + text(a, R.id.subtitle_name12) + " " + text(a, R.id.subtitle_score12));
        assertEquals(R.drawable.bg_yellow_box, shadowOf(a.findViewById(R.id.subtitle_score12).getBackground()).getCreatedFromResId());
        // once downloaded (the file stops growing), the recording plays from it to its last second
        long[] grown = {-1, 0};
        ticking(() -> {
            if (temp.length() != grown[0]) {
                grown[0] = temp.length();
                grown[1] = System.currentTimeMillis();
            }
            return System.currentTimeMillis() - grown[1] > 1000;
        });
        int vods = StandIns.web().requests("nvr2").size();
        // Playing from 8 s before the end at 2x up to the last second adds no nvr2 request, so
        // playback comes from the local file.
        seek(a, bar.getMax() - 8);
        a.findViewById(R.id.plus_2x).performClick();
        ticking(() -> bar.getProgress() >= bar.getMax() - 1);
        assertEquals(vods, StandIns.web().requests("nvr2").size());

        c.pause().stop().destroy();
        // On destroy NVR2 deletes the file and reports the end to setMovieEndTime.asp with the
        // game's MLCode.
        ticking(() -> !temp.exists() && !StandIns.web().requests("setMovieEndTime.asp").isEmpty());
        assertEquals("ML103", StandIns.web().requests("setMovieEndTime.asp").get(0).get("MLCode"));
    }

    /** The game's intent with its recorder at a port where nothing answers. */
    private Intent unreachable(String cgCode) throws Exception {
        // The MovieData extra is changed before the activity is built, so the player gets the
        // altered port.
        Intent i = open(cgCode);
        ((MovieData) i.getSerializableExtra("movie")).subtitlePort = "1";
        return i;
    }

    private static int checks(String cgCode) {
        // Counts playbackConnChk requests per CGCode so the two players' checks can be told apart.
        int n = 0;
        for (Map<String, String> r : Pages.requests("nvr_playback_api.asp", "playbackConnChk"))
            n += cgCode.equals(r.get("CGCode")) ? 1 : 0;
        return n;
    }

    @Test
    public void pausedPlayersStopCheckingTheirPlayback() throws Exception {
        ActivityController<TimePlayBackActivity2> pcnvr = Robolectric.buildActivity(TimePlayBackActivity2.class, open("G102")).setup();
        ActivityController<NVR2> nvr2 = Robolectric.buildActivity(NVR2.class, unreachable("G103")).setup();
        // Both players must have checked at least once before pausing, so an unchanged count
        // afterwards shows the checks stopped.
        ticking(() -> checks("G102") > 0 && checks("G103") > 0);
        pcnvr.pause();
        nvr2.pause();
        int p = checks("G102"), n = checks("G103");
        // Seven seconds in which neither paused player may check again.
        lapse(7000);
        assertEquals(p + " " + n, checks("G102") + " " + checks("G103"));
    }

    @Test
    public void failingRecordingIsRetriedForwardToItsEnd() throws Exception {
        Intent i = unreachable("G102");
        ((MovieData) i.getSerializableExtra("movie")).ETDate = "2024-05-10 20:00:05";
        TimePlayBackActivity2 a = Robolectric.buildActivity(TimePlayBackActivity2.class, i).setup().get();
        a.findViewById(R.id.bt_pb_time_play).performClick();
        ticking(() -> a.ellapsed_sec >= 5);
        // A further second must not move ellapsed_sec past the game's end.
        lapse(1000);
        assertEquals(5, a.ellapsed_sec);
    }

    @Test
    public void nvr2ClosesOnUnreachableDeviceOrDeniedPermission() throws Exception {
        // A bare MovieData with only an IP and port 1, so NVR2 cannot reach the device.
        MovieData movie = new MovieData();
        movie.nvrIP = "127.0.0.1";
        movie.subtitlePort = "1";
        Bundle b = new Bundle();
        b.putSerializable("movie", movie);
        NVR2 a = Robolectric.buildActivity(NVR2.class, new Intent().putExtras(b)).setup().get();
        ticking(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) d.findViewById(android.R.id.message)).getText().toString().startsWith("클럽 영상서버 연결이"));
        Pages.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // No permissions were granted in this test, so NVR2 shows a toast listing both and
        // finishes.
        NVR2 denied = Robolectric.buildActivity(NVR2.class, open("G103")).setup().get();
        ticking(denied::isFinishing);
        assertTrue(ShadowToast.showedToast("권한이 거부되었습니다.\n[" + Manifest.permission.POST_NOTIFICATIONS + ", " + Manifest.permission.READ_MEDIA_IMAGES + "]"));
    }
}
