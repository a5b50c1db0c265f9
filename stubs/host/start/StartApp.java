package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import kr.co.galnevia.galnevia.IntroActivity;
import kr.co.galnevia.galnevia.R;
import standin.StandIns;

/**
 * The README's start (the host's part): starts the stand-in servers and launches the app's launcher
 * IntroActivity under Robolectric, then prints which screen opened and the URL its WebView loaded.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        StandIns.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launcher).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity opened = Robolectric.buildActivity(screen, next).setup().get();
        WebView web = opened.findViewById(R.id.webView);
        System.out.println("Opened " + opened.getClass().getSimpleName() + ", its WebView loaded " + shadowOf(web).getLastLoadedUrl());
    }
}
