/*
 * Robolectric tests for the screen that reorders the images of set BAF100. Each test opens
 * ChangeOrdNumActivity through the page bridge and waits with shown until the grid holds its three
 * loaded thumbnails. It then acts on the grid or the menu and checks the result code, the
 * setChangeOrder.asp requests that StandIns records, or what a freshly built screen shows. The
 * images table lives in StandIns across tests, so the test that deletes a row restores it in a
 * finally block, and seededOrder rewrites OrdNum once the class is done.
 */
package kr.co.galnevia.galnevia.photo;

import static kr.co.galnevia.galnevia.Pages.viaBridge;
import static kr.co.galnevia.galnevia.Pages.later;
import static kr.co.galnevia.galnevia.Pages.ticking;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.dynamicgrid.DynamicGridView;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ChangeOrdNumActivityTest extends Pages.OnStandIns {
    @AfterClass
    public static void seededOrder() {
        // Runs once after all tests: each BAF100 row gets its OrdNum from its BAFDCode, so "3"
        // becomes 3, undoing the order 2, 3, 1 that the first test saves.
        for (Map<String, Object> image : StandIns.web().table("images"))
            if (image.get("BAFCode").equals("BAF100")) image.put("OrdNum", Integer.parseInt(image.get("BAFDCode").toString()));
    }

    /** The BAFDCodes of the grid's cells once their thumbnails came from the file host (no placeholder is set). */
    static List<String> shown(DynamicGridView grid) throws Exception {
        // Waits until the grid has laid out three children and the last one has its thumbnail
        // drawn, so the adapter reads below see a filled list.
        ticking(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(2).findViewById(R.id.imageView1)).getDrawable() != null);
        List<String> codes = new ArrayList<>();
        // Reads the adapter in item order, so the list is the display order; the fixed count of 3
        // matches the three BAF100 images these tests expect.
        for (int i = 0; i < 3; i++)
            codes.add(((LoadImage) grid.getAdapter().getItem(i)).BAFDCode);
        return codes;
    }

    private static void touch(View grid, int action, View cell) {
        long now = SystemClock.uptimeMillis();
        // getX and getY are relative to the parent, so this is the cell's centre in the grid's own
        // frame and the grid routes the event to that cell.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getX() + cell.getWidth() / 2f, cell.getY() + cell.getHeight() / 2f, 0));
    }

    @Test
    public void aDraggedImageKeepsItsNewPlaceAfterChange() throws Exception {
        ChangeOrdNumActivity a = Robolectric.buildActivity(ChangeOrdNumActivity.class, viaBridge(b -> b.openChangeOrderNum("club", "BAF100"))).setup().get();
        DynamicGridView grid = a.findViewById(R.id.dynamic_grid);
        assertEquals(List.of("1", "2", "3"), shown(grid));
        // The press is held while later lets time pass, so it counts as a long press; the grid is
        // asserted to be in edit mode afterwards.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        later(1000);
        // Moving onto the third cell and lifting there drops the first image last, which is why
        // the reloaded order is 2, 3, 1.
        touch(grid, MotionEvent.ACTION_MOVE, grid.getChildAt(2));
        touch(grid, MotionEvent.ACTION_UP, grid.getChildAt(2));
        assertEquals(true, grid.isEditMode());
        shadowOf(a).clickMenuItem(R.id.change_ordnum_menu_change);
        // Saving runs in the background: the test waits for the screen to finish and for at least
        // three recorded requests, as many as the grid has images.
        ticking(() -> a.isFinishing() && StandIns.web().requests("setChangeOrder.asp").size() >= 3);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        // A second screen built from the same intent loads the order again from the web tables, so
        // this shows the order was stored and not only displayed.
        ChangeOrdNumActivity later = Robolectric.buildActivity(ChangeOrdNumActivity.class, a.getIntent()).setup().get();
        assertEquals(List.of("2", "3", "1"), shown(later.findViewById(R.id.dynamic_grid)));
    }

    @Test
    public void aSaveTheServerRejectsKeepsTheScreenOpen() throws Exception {
        ChangeOrdNumActivity a = Robolectric.buildActivity(ChangeOrdNumActivity.class, viaBridge(b -> b.openChangeOrderNum("club", "BAF100"))).setup().get();
        shown(a.findViewById(R.id.dynamic_grid));
        List<Map<String, Object>> images = StandIns.web().table("images");
        // Index 1 is put back in the finally block so the next tests see all three images again.
        Map<String, Object> gone = images.remove(1); // deleted meanwhile from another phone
        try {
            shadowOf(a).clickMenuItem(R.id.change_ordnum_menu_change);
            // Waiting for either outcome keeps the test from hanging: if the screen finishes
            // instead of showing a toast, the asserts below fail.
            ticking(() -> a.isFinishing() || ShadowToast.shownToastCount() > 0);
            assertEquals("순서를 저장하지 못했습니다.\n다시 시도 해주세요.", ShadowToast.getTextOfLatestToast());
            assertEquals(false, a.isFinishing());
        } finally {
            images.add(1, gone);
        }
    }

    @Test
    public void backFirstLeavesEditModeAndHomeSavesNothing() throws Exception {
        ChangeOrdNumActivity a = Robolectric.buildActivity(ChangeOrdNumActivity.class, viaBridge(b -> b.openChangeOrderNum("club", "BAF100"))).setup().get();
        DynamicGridView grid = a.findViewById(R.id.dynamic_grid);
        shown(grid);
        // Calls the long-click listener directly on cell 1 to enter edit mode without any touch
        // timing.
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
        a.onBackPressed();
        // One boolean covers both rules: the first back must leave edit mode and must not close
        // the screen.
        assertEquals(false, grid.isEditMode() || a.isFinishing());
        // The request count before leaving; it is compared below to show that the home button
        // sends no order.
        int sent = StandIns.web().requests("setChangeOrder.asp").size();
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(sent, StandIns.web().requests("setChangeOrder.asp").size());
    }
}
