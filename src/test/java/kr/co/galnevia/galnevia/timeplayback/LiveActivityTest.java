package kr.co.galnevia.galnevia.timeplayback;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.company.PlaySDK.IPlaySDK;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import kr.co.galnevia.galnevia.Pages;


/** J9, NVR "일반": showLiveMovie -> LiveActivity, SDK login and real play on the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends Pages.OnStandIns {
    @Test
    public void plainNvrPlaysTheChannel() throws Exception {
        Pages page = new Pages();
        page.bridge.showLiveMovie("127.0.0.1", "5040", "admin", "PASSWORD_PLACEHOLDER", "1", "일반", "", "");
        ActivityController<LiveActivity> c = page.open(LiveActivity.class);
        LiveActivity a = c.get();
        Field port = LiveActivity.class.getDeclaredField("nPort");
        port.setAccessible(true);
        until(() -> {
            try {
                return IPlaySDK.PLAYGetPlayedTimeEx(port.getInt(a)) > 0;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
        c.pause().stop().destroy();
    }

    @Test
    public void failedLoginShowsItsDialogWhoseButtonCloses() {
        Pages page = new Pages();
        page.bridge.showLiveMovie("127.0.0.1", "5049", "admin", "PASSWORD_PLACEHOLDER", "1", "일반", "", "");
        LiveActivity a = page.open(LiveActivity.class).get();
        answer("클럽 영상 서버연결이 원활하지 않습니다.\n", DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
