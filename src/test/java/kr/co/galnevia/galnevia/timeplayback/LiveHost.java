package kr.co.galnevia.galnevia.timeplayback;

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

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import kr.co.galnevia.galnevia.util.WebViewInterface;
import standin.StandIns;

/** The page's side of the live screens: a host screen with the bridge, and waiting on the main looper. */
public final class LiveHost {
    public final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    public final WebViewInterface bridge = new WebViewInterface(host, new WebView(host));

    /** Starts the screen the last bridge call asked for. */
    public <T extends Activity> ActivityController<T> open(Class<T> screen) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Runs the main looper until cond holds (replies come on worker threads), at most 15 s. */
    public static void until(BooleanSupplier cond) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        fail("timed out");
    }

    /** Lets ms pass on the main looper's clock. */
    public static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits for a dialog with this message and presses its button (AlertDialog.BUTTON_*). */
    public static void answer(String message, int button) {
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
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
