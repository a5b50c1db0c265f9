package kr.co.galnevia.galnevia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.MainActivity;
import kr.co.galnevia.galnevia.MainActivityTest;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MovieDownloadTest extends Pages.OnStandIns {
    private static final String MOVIE = "/movie/G101_full.mp4";
    private MainActivity mMain;
    private WebViewInterface mBridge;
    private NotificationManager mNm;
    private int mPort;
    private byte[] mBytes;

    @Before
    public void setUp() throws Exception {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mBridge = MainActivityTest.bridge(mMain);
        mNm = (NotificationManager) mMain.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // As on a phone, Download lies in external storage (Robolectric puts it elsewhere), and FileProvider,
        // which keeps the first test's folders, reads them anew.
        ShadowEnvironment.setExternalStorageDirectory(download("").getParentFile().toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 500000, 500000);
    }

    @After
    public void tearDown() {
        if (mPort != 0) StandIns.stopDownloadFtp(mPort);
    }

    /** The page asks for an FTP download of a file of the given size on a download server; the service runs. */
    private FtpService ftp(int size, String password, String sizeMB) {
        mBytes = new byte[size];
        new Random(size).nextBytes(mBytes);
        mPort = StandIns.startDownloadFtp("user1", "pw1", MOVIE, mBytes);
        mBridge.movieDownloadFtp("{\"userid\":\"user1\",\"password\":\"" + password + "\",\"ddns\":\"127.0.0.1\",\"port\":\"" + mPort
                + "\",\"filePath\":\"" + MOVIE + "\",\"fileSize\":\"" + sizeMB + "\",\"downType\":\"full\",\"inning\":\"\",\"CMCode\":\"CM7\"}");
        return start(FtpService.class);
    }

    /** Answers the mobile-data question when asked, then starts the service as the system would. */
    private <T extends Service> T start(Class<T> service) {
        if (ShadowDialog.getLatestDialog() != null) {
            Pages.press(DialogInterface.BUTTON_POSITIVE);
        }
        Intent intent = shadowOf(mMain.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
    }

    /**
     * Waits (bounded) for the download thread's end and lets the service handle its finish broadcast. The media
     * scan request is the thread's last broadcast, sent after DOWNLOAD_FINISHED.
     */
    private void awaitFinish() throws InterruptedException {
        assertTrue("download did not finish", Pages.sleepUntil(this::finished));
        ShadowLooper.idleMainLooper();
    }

    private boolean finished() {
        for (Intent b : shadowOf(mMain.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(b.getAction())) return true;
        }
        return false;
    }

    private String notice(int id) {
        return String.valueOf(shadowOf(mNm).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private File download(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private List<Map<String, String>> reports() {
        return StandIns.web().requests("isDownload.asp");
    }

    @Test
    public void ftpDownloadArrivesWholeAndIsReported() throws Exception {
        int before = reports().size();
        ftp(300000, "pw1", "1");
        awaitFinish();
        assertArrayEquals(mBytes, Files.readAllBytes(download("bill_full_G101_full.mp4").toPath()));
        assertEquals("경기영상 다운로드 완료!", notice(100));
        Intent view = shadowOf(shadowOf(mNm).getNotification(100).contentIntent).getSavedIntent();
        try (Cursor video = mMain.getContentResolver().query(view.getData(), null, null, null, null)) {
            video.moveToFirst();
            assertEquals(mBytes.length, video.getLong(video.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals(before + 1, reports().size());
        assertEquals("CM7", reports().get(before).get("CMCode"));
    }

    @Test
    public void ftpResumesAPartialFile() throws Exception {
        byte[] head = new byte[100000];
        new Random(300000).nextBytes(head);
        File file = download("bill_full_G101_full.mp4");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), head);
        ftp(300000, "pw1", "1");
        awaitFinish();
        assertArrayEquals(mBytes, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void ftpWrongPasswordFailsAndSizeZeroOnlyToasts() throws Exception {
        int before = reports().size();
        ftp(1000, "wrong", "1");
        awaitFinish();
        assertEquals("경기영상 다운로드 실패!", notice(100));
        assertEquals(before, reports().size());

        StandIns.stopDownloadFtp(mPort);
        ftp(1000, "pw1", "0");
        assertEquals("영상을 다운로드 할수 없습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ftpCancelStopsTheDownload() throws Exception {
        ftp(30000000, "pw1", "30");
        File file = download("bill_full_G101_full.mp4");
        Pages.sleepUntil(() -> file.length() > 0);
        mMain.sendBroadcast(new Intent("DOWNLOAD_STOP"));
        ShadowLooper.idleMainLooper();
        assertEquals("영상 다운로드가 취소되었습니다.", ShadowToast.getTextOfLatestToast());
        awaitFinish();
        assertTrue(file.length() < mBytes.length);
        assertNull(shadowOf(mNm).getNotification(100));
    }

    @Test
    public void httpDownloadArrivesWholeAndIsReported() throws Exception {
        String url = "http://files.service.example" + MOVIE;
        byte[] served;
        try (InputStream in = new URL(url).openStream()) {
            served = in.readAllBytes();
        }
        int before = reports().size();
        mBridge.movieDownloadHttp("{\"url\":\"" + url + "\",\"downType\":\"inn\",\"inning\":\"3\",\"CMCode\":\"CM8\"}");
        start(HttpService.class);
        awaitFinish();
        assertArrayEquals(served, Files.readAllBytes(download("bill_3inn_G101_full.mp4").toPath()));
        assertEquals("경기영상 다운로드 완료!", notice(101));
        assertEquals("CM8", reports().get(before).get("CMCode"));
    }

    @Test
    public void httpMissingFileFails() throws Exception {
        mBridge.movieDownloadHttp("{\"url\":\"http://files.service.example/movie/none.mp4\",\"downType\":\"full\",\"inning\":\"\",\"CMCode\":\"CM9\"}");
        start(HttpService.class);
        awaitFinish();
        assertEquals("경기영상 다운로드 실패!", notice(101));
    }
}
