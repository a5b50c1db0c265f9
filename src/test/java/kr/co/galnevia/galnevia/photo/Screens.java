package kr.co.galnevia.galnevia.photo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import kr.co.galnevia.galnevia.util.WebViewInterface;

import org.robolectric.Robolectric;

/** Test support: the intent a bridge call starts, as the page makes it; bounded waits for background work. */
public final class Screens {
    public static Intent viaBridge(Consumer<WebViewInterface> call) {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        call.accept(new WebViewInterface(host, new WebView(host)));
        return shadowOf(host).getNextStartedActivity();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }
}
