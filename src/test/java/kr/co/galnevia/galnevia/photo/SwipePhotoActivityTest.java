/*
 * Checks that the photo viewer, opened through the page bridge on image 1 of set BAF100, shows
 * that image's Resize file, and that a leftward swipe moves to image 2. shown reads which file the
 * current page displays from the Glide request stored on its view, and resize reads the expected
 * path from the StandIns images table.
 */
package kr.co.galnevia.galnevia.photo;

import static kr.co.galnevia.galnevia.Pages.viaBridge;
import static kr.co.galnevia.galnevia.Pages.ticking;
import static org.junit.Assert.assertEquals;

import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SwipePhotoActivityTest extends Pages.OnStandIns {
    /** The file-host path of the image the current page shows once it has come (Glide keeps its request on the view). */
    private static String shown(ViewPager2 pager) {
        // ViewPager2 keeps its pages in an inner RecyclerView, its first child; the holder is null
        // until the current page is bound.
        RecyclerView.ViewHolder page = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pager.getCurrentItem());
        if (page == null || ((ImageView) page.itemView).getDrawable() == null) return null;
        String request = String.valueOf(page.itemView.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag));
        // The offset 10 is the length of "/appUpload", so the leading slash is kept: for
        // …/appUpload/club/1_Resize.jpg it returns /club/1_Resize.jpg, cut after the first ".jpg".
        return request.substring(request.indexOf("/appUpload/") + 10, request.indexOf(".jpg") + 4);
    }

    private static String resize(int seeded) {
        return (String) StandIns.web().table("images").get(seeded).get("Resize");
    }

    @Test
    public void opensOnTheGivenImageAndASwipeShowsTheNext() throws Exception {
        SwipePhotoActivity a = Robolectric.buildActivity(SwipePhotoActivity.class, viaBridge(b -> b.openShowImage("club", "BAF100", 1))).setup().get();
        ViewPager2 pager = a.findViewById(R.id.view_pager);
        ticking(() -> shown(pager) != null);
        assertEquals(resize(1), shown(pager));
        pager.beginFakeDrag();
        // A drag to the left of 60% of the width goes past halfway, so the pager settles on the
        // next page.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        ticking(() -> pager.getCurrentItem() == 2 && shown(pager) != null);
        assertEquals(resize(2), shown(pager));
    }
}
