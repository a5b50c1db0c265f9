/*
 * Robolectric tests of the main web screen. A launch passes through IntroActivity, which finishes
 * and forwards its intent to MainActivity, whose WebView loads the site root with a JavaScript
 * bridge named Android. Results from child web windows (9908) and inning screens (9909) reload the
 * main page or move it to a given URL. Push extras become a script the page can read once. Back
 * presses walk the page history before a two-press exit.
 */
package kr.co.galnevia.galnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import kr.co.galnevia.galnevia.util.WebViewInterface;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Site root the app is expected to load; page paths in the tests are built on it.
     */
    static final String SITE = "http://www.cuehall.example/mob";

    static <T extends Activity> T launch(Class<T> c, Intent intent) {
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    public static WebView web(Activity a) {
        return a.findViewById(R.id.webView);
    }

    public static WebViewInterface bridge(Activity a) {
        // The bridge object the activity registered on its WebView under the name Android, read
        // back through the WebView shadow.
        return (WebViewInterface) shadowOf(web(a)).getJavascriptInterface("Android");
    }

    /** IntroActivity hands its launch (push extras or none) on to MainActivity and leaves. */
    public static MainActivity start(Intent launch) {
        IntroActivity intro = launch(IntroActivity.class, launch);
        // The intro has to be finishing before the main screen is built from the intent it
        // forwarded.
        assertTrue(intro.isFinishing());
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return launch(MainActivity.class, next);
    }

    @Test
    public void launcherOpensTheStartPageWithTheBridge() {
        MainActivity main = start(new Intent());
        // A plain launch loads the site root, and the user agent ends with the app's own suffix.
        assertEquals(SITE + "/", shadowOf(web(main)).getLastLoadedUrl());
        assertTrue(web(main).getSettings().getUserAgentString().endsWith(" Cuehall 2.21"));
        // With no push extras the onload script is empty.
        assertEquals("", bridge(main).getOnloadScript());
        assertNull(shadowOf(main).getNextStartedActivity());

        // a child's 9908 result with a parentUrl loads it; 9909 loads the server page the inning screens name
        WebView web = web(main);
        main.onActivityResult(9908, Activity.RESULT_OK, new Intent().putExtra("parentUrl", SITE + "/mypage/default.asp?x=1"));
        assertEquals(SITE + "/mypage/default.asp?x=1", shadowOf(web).getLastLoadedUrl());
        // History entries are pushed through the shadow so the back presses below have pages to go
        // back through.
        shadowOf(web).pushEntryToHistory(SITE + "/mypage/default.asp?x=1");
        // The 9909 parentUrl is a server path starting with /mob. MainActivity joins it to the
        // site so the prefix appears only once.
        main.onActivityResult(9909, Activity.RESULT_OK, new Intent().putExtra("parentUrl", "/mob/movie/my_mov_detail.asp"));
        assertEquals(SITE + "/movie/my_mov_detail.asp", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(SITE + "/movie/my_mov_detail.asp");
        // back goes back in the page; on the start pages it takes two presses to leave
        main.onBackPressed();
        // The first back goes back one page, from the detail page to the mypage URL.
        assertEquals(SITE + "/mypage/default.asp?x=1", web.getUrl());
        // The press on the first page only warns and keeps the activity; the press right after it
        // finishes the screen.
        main.onBackPressed();
        assertEquals("'뒤로'버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushOpensItsPageAndHandsTheRoutingToThePage() {
        String page = SITE + "/notice/view.asp?id=7";
        MainActivity main = start(new Intent().putExtra("itemType", "live").putExtra("cgCode", "G201")
                .putExtra("url", page).putExtra("webTitle", "공지").putExtra("parentUrl", SITE + "/live/"));
        // A push launch still loads the site root; the push reaches the page as a script, not as
        // the loaded URL.
        assertEquals(SITE + "/", shadowOf(web(main)).getLastLoadedUrl());
        String script = bridge(main).getOnloadScript();
        // The script declares pushData as JSON of the push extras, and comCode is present as an
        // empty string although the push sent none.
        assertTrue(script, script.startsWith("var pushData = ") && script.contains("\"cgCode\":\"G201\"") && script.contains("\"comCode\":\"\""));
        // A second read is empty, so the page receives the push script only once.
        assertEquals("", bridge(main).getOnloadScript());

        // The push's url also opens in a child openWebView with request code 9908, so its result
        // comes back to the main page.
        ShadowActivity.IntentForResult notice = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9908, notice.requestCode);
        openWebView child = launch(openWebView.class, notice.intent);
        assertEquals(page, shadowOf(web(child)).getLastLoadedUrl());
        assertEquals("공지", child.getTitle());
        // back on the notice returns its parentUrl, which the main page loads
        child.onBackPressed();
        assertTrue(child.isFinishing());
        // receiveResult delivers the child's result code and intent to
        // MainActivity.onActivityResult, as the framework would on return.
        shadowOf(main).receiveResult(notice.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals(SITE + "/live/", shadowOf(web(main)).getLastLoadedUrl());
    }

    @Test
    public void childWindowClosesWithOrWithoutAParentMove() {
        MainActivity main = start(new Intent());
        // open with refresh true starts the child for a result with code 9908.
        bridge(main).open(SITE + "/board/write.asp", "글쓰기", true);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(9908, started.requestCode);
        openWebView child = launch(openWebView.class, started.intent);
        assertEquals(SITE + "/board/write.asp", shadowOf(web(child)).getLastLoadedUrl());
        assertEquals("글쓰기", child.getTitle());
        // closeAndParentMove finishes the child and carries the given URL back as its result.
        bridge(child).closeAndParentMove(SITE + "/board/list.asp");
        assertTrue(child.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        assertEquals(SITE + "/board/list.asp", shadowOf(web(main)).getLastLoadedUrl());

        // close() without a move reloads the parent; a child opened without refresh returns nothing
        bridge(main).open(SITE + "/board/view.asp", "보기", true);
        started = shadowOf(main).getNextStartedActivityForResult();
        child = launch(openWebView.class, started.intent);
        bridge(child).close();
        shadowOf(main).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // close() without a URL makes the parent reload once instead of loading a new page.
        assertEquals(1, shadowOf(web(main)).getReloadInvocations());
        bridge(main).open(SITE + "/board/view.asp", "보기");
        // Without the refresh flag the child starts through plain startActivity, which the shadow
        // records with request code -1.
        assertEquals(-1, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
