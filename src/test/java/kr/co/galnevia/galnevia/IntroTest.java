/*
 * Robolectric test of the Intro screen's start button. With the end time blank, a press only shows
 * a toast and starts nothing. Once all three fields are filled, it starts NVR2 with a MovieData
 * built from the typed values.
 */
package kr.co.galnevia.galnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.subtitle.NVR2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Test
    public void startOpensNvr2WithTheTypedFieldsAndAnEmptyFieldOnlyToasts() {
        // setup() runs create, start and resume, so the views and their click listeners exist
        // before the fields are typed into.
        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        ((EditText) intro.findViewById(R.id.ddns)).setText("127.0.0.1");
        ((EditText) intro.findViewById(R.id.stdate)).setText("2024-05-10 21:00:00");
        intro.findViewById(R.id.start).performClick();
        assertEquals("DDNS, ST, ET확인해주세요", ShadowToast.getTextOfLatestToast());
        // getNextStartedActivity gives null when nothing was started, which proves the blank field
        // blocked the launch.
        assertNull(shadowOf(intro).getNextStartedActivity());

        ((EditText) intro.findViewById(R.id.etdate)).setText("2024-05-10 21:02:00");
        intro.findViewById(R.id.start).performClick();
        Intent intent = shadowOf(intro).getNextStartedActivity();
        assertEquals(NVR2.class.getName(), intent.getComponent().getClassName());
        MovieData movie = (MovieData) intent.getSerializableExtra("movie");
        // The typed DDNS fills both nvrIP and apDomain. The member code and the CGCode extra are
        // fixed values supplied by the screen, not typed.
        assertEquals("127.0.0.1 127.0.0.1 2024-05-10 21:00:00 2024-05-10 21:02:00 M0254914",
                String.join(" ", movie.nvrIP, movie.apDomain, movie.STDate, movie.ETDate, movie.MEMCode));
        assertEquals("30940942", intent.getStringExtra("CGCode"));
    }
}
