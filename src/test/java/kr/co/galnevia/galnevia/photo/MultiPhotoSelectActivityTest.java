/*
 * Robolectric tests for the multi-photo picker. A Media content provider, registered under the
 * MediaStore authority, serves three generated JPEGs from a temporary folder. Each test opens
 * MultiPhotoSelectActivity through the page bridge or from MainActivity, taps grid cells and
 * presses the add menu item. The outcome is read from the addImage.asp and setDetailImage.asp
 * requests StandIns records, from the sizes of the files written under StandIns.uploadRoot() as
 * decoded by uploaded, and from result codes, toasts and dialogs. phone runs before each test and
 * refills the shared image list, so no test sees another's files.
 */
package kr.co.galnevia.galnevia.photo;

import static kr.co.galnevia.galnevia.Pages.viaBridge;
import static kr.co.galnevia.galnevia.Pages.ticking;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kr.co.galnevia.galnevia.MainActivity;
import kr.co.galnevia.galnevia.MainActivityTest;
import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MultiPhotoSelectActivityTest extends Pages.OnStandIns {
    @Rule
    public TemporaryFolder mDir = new TemporaryFolder();

    /** The phone's images as MediaStore gives them: {path, folder}. */
    public static class Media extends ContentProvider {
        /**
         * Static because the activity reaches the provider through the content resolver, not
         * through the test instance; phone clears and refills it before each test.
         */
        static List<String[]> sImages = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Builds rows in exactly the columns asked for: DATA gets the path,
            // BUCKET_DISPLAY_NAME the folder, and every other column the row's index, so an id
            // column reads 0, 1, 2. Selection, its args and the sort order are ignored, so every
            // query returns all images in list order.
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String[] image : sImages) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = columns[i].equals(MediaStore.Images.Media.DATA) ? image[0]
                            : columns[i].equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? image[1] : sImages.indexOf(image);
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * Only query matters to these tests; the other provider methods report nothing and change
         * nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void phone() throws Exception {
        // Granted before each test so the activity's checks for notifications, media images and
        // the camera pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        Media.sImages.clear();
        // Two Camera images, one landscape and one portrait, plus one landscape image in
        // Screenshots give the folder picker two folders to list.
        Media.sImages.add(new String[]{jpeg(mDir.newFile(), 400, 300), "Camera"});
        Media.sImages.add(new String[]{jpeg(mDir.newFile(), 300, 400), "Camera"});
        Media.sImages.add(new String[]{jpeg(mDir.newFile(), 400, 300), "Screenshots"});
        // Registers Media for MediaStore.AUTHORITY, so the activity's MediaStore queries land in
        // query above.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
    }

    private static String jpeg(File file, int width, int height) throws Exception {
        // The parent folder may not exist yet, as with the camera output path in the camera test.
        file.getParentFile().mkdirs();
        // A blank RGB image of the given size is enough, since the tests only compare dimensions.
        ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    private static MultiPhotoSelectActivity open(String code, int count) {
        return Robolectric.buildActivity(MultiPhotoSelectActivity.class, viaBridge(b -> b.openPhotoSelecter("club", code, count))).setup().get();
    }

    private static void tap(RecyclerView grid, int position) {
        // DOWN and then UP at 10 px inside the cell's top-left corner make a click; idling the
        // main looper runs the click handling before the test checks badges.
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        long now = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            grid.dispatchTouchEvent(MotionEvent.obtain(now, now, action, cell.getX() + 10, cell.getY() + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String badge(RecyclerView grid, int position) {
        TextView badge = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textView1);
        // A hidden badge reads as "", so an unselected cell gives an empty string and a selected
        // one its order number.
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    /** Sizes of the Original, Resize and Thum files of each of the last n images recorded for the set, in order. */
    private static List<String> uploaded(String code, int n) throws Exception {
        // The requests come in the order they were sent, so the last n belong to the upload just
        // made.
        List<Map<String, String>> sent = StandIns.web().requests("setDetailImage.asp");
        // Upload paths contain the current year and month, so the expected pattern is built from
        // today's date.
        String month = new SimpleDateFormat("yyyy/MM").format(new Date());
        List<String> sizes = new ArrayList<>();
        for (Map<String, String> image : sent.subList(sent.size() - n, sent.size())) {
            assertEquals(code, image.get("BAFCode"));
            String s = "";
            for (String size : new String[]{"Original", "Resize", "Thum"}) {
                // Each path must be /club/<year>/<month>/<digits>_<size>.jpg, and the path itself
                // is the failure message; the file is then read back from under the upload root.
                assertTrue(image.get(size), image.get(size).matches("/club/" + month + "/\\d+_" + size + "\\.jpg"));
                java.awt.image.BufferedImage jpeg = ImageIO.read(new File(StandIns.uploadRoot(), image.get(size)));
                // Gives "WxH WxH WxH" per image, e.g. "960x1280 480x640 240x320" for the 300x400
                // input: Resize is half of Original and Thum a quarter.
                s += jpeg.getWidth() + "x" + jpeg.getHeight() + " ";
            }
            sizes.add(s.trim());
        }
        return sizes;
    }

    private static String finished(Activity a) throws Exception {
        // Waits for the finish, requires RESULT_OK and returns the set code handed back; when the
        // screen was opened with an empty code, this is the code the uploads were recorded under.
        ticking(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("BAFCode");
    }

    @Test
    public void theChosenImagesOfAFolderAreUploadedInTheOrderTapped() throws Exception {
        // Empty code and count 0 open the picker for a set that has no images yet, so addImage.asp
        // is asked for one below.
        MultiPhotoSelectActivity a = open("", 0);
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        // All three provider images are listed before any folder is picked.
        assertEquals(3, grid.getAdapter().getItemCount());
        ((ViewGroup) a.findViewById(R.id.button1).getParent()).getChildAt(1).performClick();
        // The click above, on the second child of button1's parent, opens the folder picker; its
        // intent is reused to build SelectFolderActivity directly.
        Intent pick = shadowOf(a).getNextStartedActivity();
        SelectFolderActivity folders = Robolectric.buildActivity(SelectFolderActivity.class, pick).setup().get();
        ListView list = folders.findViewById(R.id.list_folder);
        // Two folders come from the three images; item 0 is chosen and its result is passed back
        // to the picker by hand.
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        shadowOf(a).receiveResult(pick, shadowOf(folders).getResultCode(), shadowOf(folders).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // After the pick the grid holds only the two images of the chosen folder.
        assertEquals(2, grid.getAdapter().getItemCount());
        // Tapping position 1 before 0 numbers them in tap order, so the badges read "2 1".
        tap(grid, 1);
        tap(grid, 0);
        assertEquals("2 1", badge(grid, 0) + " " + badge(grid, 1));
        shadowOf(a).clickMenuItem(R.id.multi_photos_select_menu_add);
        String code = finished(a);
        Map<String, String> add = StandIns.web().requests("addImage.asp").get(StandIns.web().requests("addImage.asp").size() - 1);
        // BAFGubun is club and BAFCode is empty, which gives "club " with a trailing space.
        assertEquals("club ", add.get("BAFGubun") + " " + add.get("BAFCode"));
        // The portrait image, tapped first, is uploaded first and the landscape one second: upload
        // order follows tap order, not grid order.
        assertEquals(List.of("960x1280 480x640 240x320", "1280x960 640x480 320x240"), uploaded(code, 2));
    }

    @Test
    public void theCameraPictureIsUploadedAndThePageReloads() throws Exception {
        // Starts from MainActivity so the result can be routed back to the page and its web view
        // reload checked.
        MainActivity main = MainActivityTest.start(new Intent());
        MainActivityTest.bridge(main).openPhotoSelecter("club", "", 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MultiPhotoSelectActivity a = Robolectric.buildActivity(MultiPhotoSelectActivity.class, started.intent).setup().get();
        // button1 starts the camera; the test plays the camera app by writing a 300x400 JPEG to
        // the EXTRA_OUTPUT path and returning RESULT_OK with no data.
        a.findViewById(R.id.button1).performClick();
        Intent capture = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        jpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), 300, 400);
        shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
        // The captured picture is uploaded with no tap or menu press.
        assertEquals(List.of("960x1280 480x640 240x320"), uploaded(finished(a), 1));
        shadowOf(main).receiveResult(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        // Handing the result to MainActivity makes its web view reload exactly once.
        assertEquals(1, shadowOf(MainActivityTest.web(main)).getReloadInvocations());
    }

    @Test
    public void anImageTheFtpServerRefusesIsNotRegistered() throws Exception {
        new File(StandIns.uploadRoot(), "league").createNewFile(); // a file where the folder goes: the server refuses each file
        // With the league folder blocked, each upload under it fails, yet the screen still
        // finishes with the set code BAF100.
        MultiPhotoSelectActivity a = Robolectric.buildActivity(MultiPhotoSelectActivity.class, viaBridge(b -> b.openPhotoSelecter("league", "BAF100", 0))).setup().get();
        tap(a.findViewById(R.id.recycler_view), 0);
        int sent = StandIns.web().requests("setDetailImage.asp").size();
        shadowOf(a).clickMenuItem(R.id.multi_photos_select_menu_add);
        assertEquals("BAF100", finished(a));
        // No setDetailImage.asp is sent for the failed file, and a toast reports one photo that
        // was not uploaded.
        assertEquals(sent, StandIns.web().requests("setDetailImage.asp").size());
        assertEquals("사진 1장을 올리지 못했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreThanNineImagesShowTheLimitAndUploadNothing() throws Exception {
        // Opened as if the set already holds 8 images, so two more taps make 10, over the limit of
        // 9.
        MultiPhotoSelectActivity a = open("BAF100", 8);
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        tap(grid, 0);
        tap(grid, 2);
        int asked = StandIns.web().requests("addImage.asp").size();
        shadowOf(a).clickMenuItem(R.id.multi_photos_select_menu_add);
        assertEquals("이미지는 최대9개까지 등록하실 수 있습니다.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Letting time pass gives any upload a chance to start before the test checks that none
        // did.
        Pages.later(2000);
        assertEquals(asked, StandIns.web().requests("addImage.asp").size());
        assertEquals(false, a.isFinishing());
    }
}
