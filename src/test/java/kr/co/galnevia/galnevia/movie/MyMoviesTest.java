/*
 * Robolectric tests of the MyMovies list, opened with the intent the bridge's showMovie call
 * starts and with the clock pinned to noon of a chosen day. One test checks that each of the day's
 * games opens its own player class after the mobile-data question, and that the NVR2 player
 * advances. The other test checks that a date button loads that day and that a day without games
 * shows the empty view. The package is instrumented so the screen reads the test's clock.
 */
package kr.co.galnevia.galnevia.movie;

import static kr.co.galnevia.galnevia.Pages.viaBridge;
import static kr.co.galnevia.galnevia.Pages.ticking;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.List;
import java.util.Map;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.subtitle.NVR2;
import kr.co.galnevia.galnevia.subtitle.TimePlayBackActivity2;
import kr.co.galnevia.galnevia.timeplayback.ShowMoviePlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIns;

// instrumented so that its clock is the test's: the seeded games are on 2024-05-10
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "kr.co.galnevia.galnevia.movie")
public class MyMoviesTest extends Pages.OnStandIns {
    /**
     * Pinning the clock to noon of today sets the day the date buttons are built around. The
     * looper clock is then run until the loading dialog is gone.
     */
    private MyMovies open(int type, String code, String today) throws Exception {
        SystemClock.setCurrentTimeMillis(java.sql.Timestamp.valueOf(today + " 12:00:00").getTime());
        MyMovies a = Robolectric.buildActivity(MyMovies.class, viaBridge(b -> b.showMovie(type, code))).setup().get();
        ticking(() -> !ShadowDialog.getLatestDialog().isShowing());
        return a;
    }

    @Test
    public void todaysGamesOpenThePlayerOfTheirType() throws Exception {
        MyMovies a = open(1, (String) StandIns.web().table("members").get(0).get("MemCode"), "2024-05-10");
        ListView list = a.findViewById(R.id.list_movies);
        // The adapter holds one row more than there are games, so three games give a count of
        // four.
        assertEquals(3, list.getAdapter().getCount() - 1);
        // The button at index 4 carries the pinned day's number, showing the list opened on that
        // day.
        assertEquals("10", ((Button) a.findViewById(R.id.btn_date_4)).getText());
        String[] players = {ShowMoviePlay.class.getName(), TimePlayBackActivity2.class.getName(), NVR2.class.getName()};
        Intent started = null;
        for (int i = 0; i < 3; i++) { // Robolectric's network is mobile data: the cost question comes first
            // Each row asks first; the positive answer launches its player. The row order matches
            // the players array, with CGCodes G101 to G103.
            list.performItemClick(null, i, i);
            Pages.press(DialogInterface.BUTTON_POSITIVE);
            started = shadowOf(a).getNextStartedActivity();
            assertEquals(players[i], started.getComponent().getClassName());
            assertEquals("G10" + (i + 1), ((MovieData) started.getSerializableExtra("movie")).CGCode);
        }
        // the NVR2 game plays in NVR2
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.READ_MEDIA_IMAGES);
        // The third row's intent drives a real NVR2 screen, which is only checked for its seek bar
        // moving past zero. It is then torn down so its player stops.
        ActivityController<NVR2> nvr2 = Robolectric.buildActivity(NVR2.class, started).setup();
        SeekBar bar = nvr2.get().findViewById(R.id.sb_pb_time);
        ticking(() -> bar.getProgress() >= 1);
        nvr2.pause().stop().destroy();
    }

    @Test
    public void aDateButtonLoadsThatDayAndADayWithoutGamesShowsTheEmptyView() throws Exception {
        // The pinned day here has no games, so the empty view shows. btn_date_3 stands for the
        // previous day, which has three games for C100, giving four adapter rows.
        MyMovies a = open(2, "C100", "2024-05-11");
        View empty = a.findViewById(R.id.empty_view);
        assertEquals(View.VISIBLE, empty.getVisibility());
        a.findViewById(R.id.btn_date_3).performClick();
        ticking(() -> ((ListView) a.findViewById(R.id.list_movies)).getAdapter().getCount() == 4);
        assertEquals(View.GONE, empty.getVisibility());
        // The last list request carries the button's day in the parameter named yyyyMMdd, written
        // with dashes.
        List<Map<String, String>> sent = StandIns.web().requests("loadMyClubMovieList.asp");
        assertEquals("2024-05-10", sent.get(sent.size() - 1).get("yyyyMMdd"));
    }
}
