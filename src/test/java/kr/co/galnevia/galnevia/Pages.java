package kr.co.galnevia.galnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.galnevia.galnevia.util.WebViewInterface;
import standin.StandIns;

/** Test support: the page's side (a host screen with the bridge), bounded waits, dialogs, stand-in requests. */
public final class Pages {
    public final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final WebViewInterface bridge = new WebViewInterface(host, new WebView(host));

    /** Base of the tests that talk to the stand-in servers. */
    public abstract static class OnStandIns {
        @BeforeClass
        public static void servers() {
            StandIns.start();
        }
    }

    /** Starts the screen the last bridge call asked for. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The intent a bridge call starts, as a fresh page makes it. */
    public static Intent viaBridge(Consumer<WebViewInterface> call) {
        Pages page = new Pages();
        call.accept(page.bridge);
        return shadowOf(page.host).getNextStartedActivity();
    }

    /** Runs the main looper until cond holds (replies come on worker threads), at most 15 s; the clock stands. */
    public static void until(BooleanSupplier cond) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            pause(50);
        }
        fail("timed out");
    }

    /** Runs the main looper along with the clock (100 ms a step) until done holds, at most 20 s. */
    public static void ticking(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            later(100);
            pause(100);
        }
        if (!done.getAsBoolean())
            fail("timed out");
    }

    /** Lets ms of real time pass (players and timers run on their own threads) while the main looper runs with the clock. */
    public static void lapse(long ms) {
        long t0 = System.currentTimeMillis();
        ticking(() -> System.currentTimeMillis() - t0 > ms);
    }

    /** Sleeps until cond holds, at most 10 s, without running the main looper; whether it holds. */
    public static boolean sleepUntil(BooleanSupplier cond) {
        for (int i = 0; i < 2000 && !cond.getAsBoolean(); i++)
            pause(5);
        return cond.getAsBoolean();
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets ms pass on the main looper's clock. */
    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presses a button (AlertDialog.BUTTON_*) of the latest dialog and runs the main looper. */
    public static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a dialog with this message and presses its button. */
    public static void answer(String message, int button) {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        press(button);
    }

    /** The parameters of the requests the web server stand-in got at endpoint with this mode (null: any). */
    public static List<Map<String, String>> requests(String endpoint, String mode) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> r : StandIns.web().requests(endpoint))
            if (mode == null || mode.equals(r.get("mode")))
                out.add(r);
        return out;
    }
}
