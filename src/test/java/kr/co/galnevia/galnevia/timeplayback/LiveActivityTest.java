/*
 * Runs LiveActivity for the plain NVR type, which logs in through NetSDKLib and plays a channel
 * with IPlaySDK on a background thread. Tests find that thread by comparing live threads before
 * and after opening, and read the private nPort and mSdkLib fields by reflection. They check that
 * playback advances and the thread ends on destroy, that closing during login leaves no login
 * handle, and that a failed login shows a dialog whose button finishes the screen.
 */
package kr.co.galnevia.galnevia.timeplayback;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.company.PlaySDK.IPlaySDK;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.movieinndown.NetSDKLib;


/** NVR "일반": showLiveMovie -> LiveActivity, SDK login and real play on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends Pages.OnStandIns {
    /** The screen's worker: a thread not among before that runs in LiveActivity. */
    private static Thread worker(Set<Thread> before) {
        // A thread counts if any frame belongs to one of LiveActivity's nested or anonymous
        // classes; the first match is returned, or null when none exists.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement f : t.getValue())
                if (!before.contains(t.getKey()) && f.getClassName().startsWith(LiveActivity.class.getName() + "$"))
                    return t.getKey();
        return null;
    }

    @Test
    public void plainNvrPlaysTheChannel() throws Exception {
        Pages page = new Pages();
        page.bridge.showLiveMovie("127.0.0.1", "5040", "admin", "PASSWORD_PLACEHOLDER", "1", "일반", "", "");
        // Snapshot taken before opening, so worker() ignores threads left from earlier tests.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<LiveActivity> c = page.open(LiveActivity.class);
        LiveActivity a = c.get();
        Field port = LiveActivity.class.getDeclaredField("nPort");
        port.setAccessible(true);
        until(() -> {
            try {
                // Played time above zero on the activity's port shows playback has progressed.
                return IPlaySDK.PLAYGetPlayedTimeEx(port.getInt(a)) > 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        Thread worker = worker(before);
        c.pause().stop().destroy();
        // The worker must end within 5 s of destroy.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    @Test
    public void closedWhileLoggingInLeavesNoLogin() throws Exception {
        // Logging out this device's instance first makes the activity log in anew.
        NetSDKLib.getInstance("admin", "PASSWORD_PLACEHOLDER", "127.0.0.1", 5040).logout();
        Pages page = new Pages();
        page.bridge.showLiveMovie("127.0.0.1", "5040", "admin", "PASSWORD_PLACEHOLDER", "1", "일반", "", "");
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ActivityController<LiveActivity> c;
        Thread[] worker = {null};
        synchronized (NetSDKLib.class) { // the login waits for the SDK's set-up until the screen is closed
            c = page.open(LiveActivity.class);
            c.pause().stop().destroy();
            // The worker is found while the lock is still held, so it exists but cannot finish
            // logging in before the screen is destroyed.
            Pages.sleepUntil(() -> (worker[0] = worker(before)) != null);
        }
        worker[0].join(5000);
        Field sdk = LiveActivity.class.getDeclaredField("mSdkLib");
        sdk.setAccessible(true);
        // A handle of 0 shows no login remains after the worker ends.
        assertEquals(0, ((NetSDKLib) sdk.get(c.get())).getHandle());
    }

    @Test
    public void failedLoginShowsItsDialogWhoseButtonCloses() {
        Pages page = new Pages();
        // Nothing answers on port 5049, so the login fails.
        page.bridge.showLiveMovie("127.0.0.1", "5049", "admin", "PASSWORD_PLACEHOLDER", "1", "일반", "", "");
        LiveActivity a = page.open(LiveActivity.class).get();
        answer("클럽 영상 서버연결이 원활하지 않습니다.\n", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
