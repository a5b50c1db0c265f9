/*
 * Opens LiveYoutubeActivity through openLiveYoutube with a stream URL, a club title, a table code
 * and a refresh interval, and checks the score board polled from getLiveInningInfoSubtitle.asp
 * beside the video. The board test reads the filled views, ends the live game in the shared data
 * and waits for a later poll to hide the board; the finally block restores the row for other
 * tests. The second test checks that returning to the screen restarts the stream.
 */
package kr.co.galnevia.galnevia.subtitle;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.later;
import static kr.co.galnevia.galnevia.Pages.requests;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import standin.StandIns;

/** openLiveYoutube -> LiveYoutubeActivity, the stream and the score board polled every refreshSec seconds. */
@RunWith(RobolectricTestRunner.class)
public class LiveYoutubeActivityTest extends Pages.OnStandIns {
    /**
     * Stream played by the activity; the return test counts its delayplay.cgi requests.
     */
    private static final String STREAM = "http://127.0.0.1:5180/cgi-bin/delayplay.cgi?uid=club102&pwd=G102-REC&camera_channel=1";
    private static final String BOARD = "getLiveInningInfoSubtitle.asp";

    private static String text(LiveYoutubeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void boardIsPolledEveryRefreshSecAndHiddenWithoutAResult() {
        StandIns.web().clearRequests();
        Pages page = new Pages();
        // A refresh of 2 seconds means each later(2000) below allows one more board poll.
        page.bridge.openLiveYoutube(STREAM, "갈네비아 당구클럽", "T2", 2);
        LiveYoutubeActivity a = page.open(LiveYoutubeActivity.class).get();
        View board = a.findViewById(R.id.subtitle_layout);
        until(() -> board.getVisibility() == View.VISIBLE);
        assertEquals("갈네비아 당구클럽", text(a, R.id.subtitle_logo_text1));
        // Expected values come from the seeded game for table T2: the first score has a white box,
        // the second a yellow one, and the red ball shows only beside the second player.
        assertEquals("4", text(a, R.id.subtitle_inning_num1));
        assertEquals("이바다", text(a, R.id.subtitle_name11));
        assertEquals("10", text(a, R.id.subtitle_score11));
        assertEquals("4", text(a, R.id.subtitle_inning_score11));
        assertEquals("5", text(a, R.id.subtitle_score12));
        assertEquals(R.drawable.bg_white_box, shadowOf(a.findViewById(R.id.subtitle_score11).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_yellow_box, shadowOf(a.findViewById(R.id.subtitle_score12).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, a.findViewById(R.id.red_ball12).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.red_ball11).getVisibility());
        // The first poll carries the table code given to openLiveYoutube as CBTCode.
        assertEquals("T2", requests(BOARD, null).get(0).get("CBTCode"));

        later(2000);
        until(() -> a.findViewById(R.id.video_progress).getVisibility() == View.GONE);
        // Marks game G202 ended, so later polls return no result and the board must hide.
        StandIns.web().endLive("G202");
        try {
            // Counting before advancing time makes the visibility check follow a poll made after
            // the game ended.
            int polls = requests(BOARD, null).size();
            later(2000);
            until(() -> requests(BOARD, null).size() > polls);
            until(() -> board.getVisibility() == View.INVISIBLE);
        } finally {
            // Removing the ended flag from the second lives row undoes endLive for later tests,
            // even if a wait above fails.
            StandIns.web().table("lives").get(1).remove("ended");
        }
        // Closing asks for confirmation; the positive answer finishes the screen.
        a.findViewById(R.id.video_close).performClick();
        answer("영상보기를 종료 하시겠습니까?.", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void playsAgainWhenTheUserReturns() {
        Pages page = new Pages();
        page.bridge.openLiveYoutube(STREAM, "갈네비아 당구클럽", "T1", 5);
        ActivityController<LiveYoutubeActivity> c = page.open(LiveYoutubeActivity.class);
        // The video appears only after the 2 s delay, so time is advanced before waiting on the
        // progress view.
        later(2000);
        until(() -> c.get().findViewById(R.id.video_progress).getVisibility() == View.GONE);
        int before = requests("delayplay.cgi", null).size();
        c.pause().stop().restart().resume();
        until(() -> requests("delayplay.cgi", null).size() > before);
    }
}
