/*
 * Carries an image from the device into the web page and then to an FTP server, in steps that
 * share the fields set by open(). open() records the page's element ids and the upload target,
 * then starts the camera or a content picker with REQUEST_IMAGE. The host activity must forward
 * its results to onActivityResult(), which reads the image into mImage and shows it in the
 * thumbnail element as a base64 data URL. send() uploads those bytes on a worker thread, then on
 * the UI thread writes the uploaded path into the input element and fires its change event.
 */
package kr.co.galnevia.galnevia.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The page's image upload field. open() lets the user take a picture (creatMode "camera") or pick
 * an image, shown at once in the page's thumbnail element. send() uploads it over FTP to the
 * Constant.Ftp* server as filepath/refer_millis.jpg (creating the folders of filepath first when
 * createFolder is "Y"), then puts the uploaded path in the page's input element and fires its change
 * event. The host activity hands its activity results to onActivityResult().
 */
public class WebViewImageUploadHelper {
    private static final String TAG = "WebViewImageUpload";
    /**
     * Request code passed to startActivityForResult and checked in onActivityResult. Results with
     * any other code are ignored.
     */
    public static final int REQUEST_IMAGE = 9910;

    /**
     * Shared instance, replaced whenever a different activity asks for one, so open() and
     * onActivityResult() on the same activity see the same fields.
     */
    private static WebViewImageUploadHelper mInstance;

    private AppCompatActivity mActivity;
    private WebView mAppView;
    private String mInputId;
    private String mThumbId;
    private String mRefer;
    private String mFilePath;
    private String mCreateFolder;
    /**
     * Bytes of the last loaded image. It is null until onActivityResult succeeds and is reset by
     * each open(), which is how send() knows whether an image is ready.
     */
    private byte[] mImage;

    private WebViewImageUploadHelper(AppCompatActivity activity, WebView appView) {
        mActivity = activity;
        mAppView = appView;
    }

    /**
     * Only the activity is compared: a different WebView passed for the same activity keeps the
     * instance, and with it the first appView.
     */
    public static WebViewImageUploadHelper getInstance(AppCompatActivity activity, WebView appView) {
        if (mInstance == null || mInstance.mActivity != activity) {
            mInstance = new WebViewImageUploadHelper(activity, appView);
        }
        return mInstance;
    }

    public void open(String inputId, String thumbId, String refer, String filepath, String createFolder, String creatMode) {
        mInputId = inputId;
        mThumbId = thumbId;
        mRefer = refer;
        mFilePath = filepath;
        mCreateFolder = createFolder;
        // Clearing the previous image means a cancelled or failed pick makes send() refuse instead
        // of uploading the old picture.
        mImage = null;
        // Only the exact string camera takes a picture; null or any other mode opens the image
        // picker.
        if ("camera".equals(creatMode)) {
            // The capture intent starts only after CAMERA is granted. A denial shows a toast and
            // leaves mImage null.
            TedPermission.create()
                    .setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            mActivity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE);
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            Toast.makeText(mActivity, "카메라 권한을 거부하신 경우 사진을 찍을 수 없습니다.", Toast.LENGTH_LONG).show();
                        }
                    })
                    .setPermissions(Manifest.permission.CAMERA)
                    .check();
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            mActivity.startActivityForResult(intent, REQUEST_IMAGE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, cancellations and null intents are ignored, leaving mImage as
        // open() set it.
        if (requestCode != REQUEST_IMAGE || resultCode != Activity.RESULT_OK || data == null) return;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A content Uri is copied byte for byte in 8 KB chunks. Otherwise the Bitmap in the
            // data extra is re-encoded as JPEG at quality 100.
            if (data.getData() != null) {
                // 갤러리에서 고른 이미지는 그대로 올린다
                try (InputStream is = mActivity.getContentResolver().openInputStream(data.getData())) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = is.read(buffer)) != -1) {
                        bos.write(buffer, 0, read);
                    }
                }
            } else {
                // 카메라는 미리보기 크기의 사진을 돌려준다
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.JPEG, 100, bos);
            }
            mImage = bos.toByteArray();
            // NO_WRAP keeps the base64 on one line, so it stays valid inside the single-quoted
            // JavaScript string.
            mAppView.evaluateJavascript("document.getElementById('" + mThumbId + "').src='data:image/jpeg;base64,"
                    + Base64.encodeToString(mImage, Base64.NO_WRAP) + "';", null);
        } catch (Exception e) {
            Log.e(TAG, "onActivityResult() error: " + e);
            Toast.makeText(mActivity, "이미지를 불러올 수 없습니다.", Toast.LENGTH_SHORT).show();
        }
    }

    public void send(String json) {
        if (mImage == null) {
            Toast.makeText(mActivity, "이미지를 선택해 주세요.", Toast.LENGTH_SHORT).show();
            return;
        }
        // The bytes are captured before the thread starts, so a later open() resetting mImage does
        // not affect this upload.
        final byte[] image = mImage;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = upload(image);
                // Toasts and WebView calls must run on the UI thread, so the result is posted back
                // with runOnUiThread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (path == null) {
                            Toast.makeText(mActivity, "이미지 업로드에 실패했습니다.", Toast.LENGTH_SHORT).show();
                        } else {
                            // Dispatching change lets the page's own handlers react as if the user
                            // had edited the field.
                            mAppView.evaluateJavascript("var e = document.getElementById('" + mInputId + "'); e.value = '" + path
                                    + "'; e.dispatchEvent(new Event('change'));", null);
                        }
                    }
                });
            }
        }).start();
    }

    // 업로드한 파일 경로, 실패하면 null
    private String upload(byte[] image) {
        // Binary mode keeps the JPEG bytes unaltered. Passive mode makes the device open the data
        // connection.
        FTPClient ftp = new FTPClient();
        try {
            ftp.setConnectTimeout(5000);
            ftp.connect(Constant.FtpServerName, Constant.FtpPortNumber);
            // A refused login returns null without throwing; the finally block still logs out and
            // disconnects.
            if (!ftp.login(Constant.FtpUserName, Constant.FtpPassWord)) return null;
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            ftp.enterLocalPassiveMode();
            String dir = Constant.FtpRemoteDirectory;
            // Each non-empty segment extends the remote directory. For example, a/b gives base +
            // a/ and then base + a/b/, and with createFolder Y each level is created in order so
            // parents exist first. Empty segments from leading, trailing or doubled slashes are
            // skipped.
            for (String folder : mFilePath.split("/")) {
                if (folder.isEmpty()) continue;
                dir += folder + "/";
                if ("Y".equals(mCreateFolder)) ftp.mkd(dir);
            }
            // For example, refer 77 at millisecond 123456 gives 77_123456.jpg in the last
            // directory. That full path is what the page receives.
            String path = dir + mRefer + "_" + System.currentTimeMillis() + ".jpg";
            return ftp.storeFile(path, new ByteArrayInputStream(image)) ? path : null;
        } catch (IOException e) {
            Log.e(TAG, "upload() error: " + e);
            return null;
        } finally {
            // Errors while closing are swallowed so they cannot replace the upload's result.
            try {
                if (ftp.isConnected()) {
                    ftp.logout();
                    ftp.disconnect();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
