package kr.co.galnevia.galnevia.photo;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager2.widget.ViewPager2;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.dynamicgrid.DynamicGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private Intent intent(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c)
                .putExtra("BAFGubun", "club").putExtra("BAFCode", "B1").putExtra("position", 1);
    }

    @Test
    public void screensShowTheirLayouts() {
        ChangeOrdNumActivity a = Robolectric.buildActivity(ChangeOrdNumActivity.class, intent(ChangeOrdNumActivity.class)).setup().get();
        assertTrue(a.findViewById(R.id.dynamic_grid) instanceof DynamicGridView);
        SwipePhotoActivity s = Robolectric.buildActivity(SwipePhotoActivity.class, intent(SwipePhotoActivity.class)).setup().get();
        assertTrue(s.findViewById(R.id.view_pager) instanceof ViewPager2);
        SelectFolderActivity f = Robolectric.buildActivity(SelectFolderActivity.class).setup().get();
        assertTrue(f.findViewById(R.id.list_folder) != null);
    }
}
