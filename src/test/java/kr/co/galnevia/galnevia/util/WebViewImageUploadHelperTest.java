package kr.co.galnevia.galnevia.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.MainActivity;
import kr.co.galnevia.galnevia.MainActivityTest;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class WebViewImageUploadHelperTest extends Pages.OnStandIns {
    private MainActivity mMain;
    private WebViewInterface mBridge;
    private WebView mWeb;

    @Before
    public void setUp() {
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        mBridge = MainActivityTest.bridge(mMain);
        mWeb = MainActivityTest.web(mMain);
    }

    @Test
    public void pickedImageIsShownThenUploadedWhereThePageSays() throws Exception {
        mBridge.open("BOARD7", "/board/2024", "Y", "gallery");
        ShadowActivity.IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        byte[] image = "\u00ff\u00d8 a picked photo".getBytes("ISO-8859-1");
        Uri uri = Uri.parse("content://media/external/images/media/7");
        shadowOf(mMain.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("document.getElementById('imageThumbnail').src='data:image/jpeg;base64,"
                + Base64.encodeToString(image, Base64.NO_WRAP) + "';", shadowOf(mWeb).getLastEvaluatedJavascript());

        mBridge.send("{}");
        Pages.until(() -> shadowOf(mWeb).getLastEvaluatedJavascript().contains("fileUploadInput"));
        String told = shadowOf(mWeb).getLastEvaluatedJavascript();
        assertTrue(told, told.startsWith("var e = document.getElementById('fileUploadInput'); e.value = '/board/2024/BOARD7_"));
        String path = told.split("'")[3];
        assertArrayEquals(image, Files.readAllBytes(new File(StandIns.uploadRoot(), path).toPath()));
    }

    @Test
    public void cameraNeedsItsPermissionAndSendNeedsAnImage() {
        mBridge.send("{}");
        assertEquals("이미지를 선택해 주세요.", ShadowToast.getTextOfLatestToast());
        mBridge.open("BOARD7", "/board", "N", "camera");
        assertNull(shadowOf(mMain).getNextStartedActivityForResult());
        assertEquals("카메라 권한을 거부하신 경우 사진을 찍을 수 없습니다.", ShadowToast.getTextOfLatestToast());

        shadowOf(mMain.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        mBridge.open("BOARD7", "/board", "N", "camera");
        ShadowActivity.IntentForResult take = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(mMain).receiveResult(take.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        assertTrue(shadowOf(mWeb).getLastEvaluatedJavascript().startsWith("document.getElementById('imageThumbnail').src='data:image/jpeg;base64,"));
    }
}
