/*
 * onStartCommand accepts DOWNLOAD_START only while no download is running. It works out the target
 * file, goes foreground with a progress notification and starts a worker thread. The worker
 * resumes or restarts the file, updates the notification on each new percent, and in finally
 * clears the busy flag, leaves the foreground and broadcasts DOWNLOAD_FINISHED. The service's own
 * receiver turns that broadcast into the final notification, and turns DOWNLOAD_STOP into the flag
 * that stops the worker's loop. The state flags are shared between the worker thread and the
 * receiver on the main thread.
 */
package kr.co.galnevia.galnevia.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.web.KbiURLConn;

/**
 * The HTTP counterpart of FtpService: downloads one video at a time from REMOTE_FILE_PATH into
 * Downloads under the same bill_ name rule, in the foreground with the same notifications, cancel
 * action (DOWNLOAD_STOP) and finish broadcast (DOWNLOAD_FINISHED). A partial file is resumed with a
 * Range request; a complete download is reported to isDownload.asp.
 */
public class HttpService extends Service {
    private final String TAG = "HttpService";
    /**
     * One id serves the progress notification and the final one, so the result replaces the
     * progress display.
     */
    private final int NOTIFICATION_ID = 101;

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private String mVideoPath;
    private String mCmCode;
    /**
     * Set on the main thread when a download starts and cleared by the worker in finally. While it
     * is set, further start requests are refused.
     */
    private boolean mIsDownloading = false;
    /**
     * True only when the worker read to end of stream without a stop. The receiver uses it to
     * choose the final message.
     */
    private boolean mDownloadCompleted;
    /**
     * Set by the receiver on DOWNLOAD_STOP and checked by the worker before each read.
     */
    private boolean mUserStopped;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("DOWNLOAD_STOP");
        filter.addAction("DOWNLOAD_FINISHED");
        // Registered for the service's whole lifetime and unregistered in onDestroy, so it catches
        // both the cancel action and the worker's own finish broadcast.
        registerReceiver(mReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "DOWNLOAD_START".equals(intent.getAction())) {
            // A second request while one is running is dropped with a toast, not queued.
            if (mIsDownloading) {
                Toast.makeText(this, "영상 다운로드 완료 이후 다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
            } else {
                final String url = intent.getStringExtra("REMOTE_FILE_PATH");
                String videoType = intent.getStringExtra("VIDEO_TYPE");
                String videoInn = intent.getStringExtra("VIDEO_INN");
                mCmCode = intent.getStringExtra("CMCODE");
                // 영상 종류별 파일명 설정 (FtpService와 같은 규칙)
                String fileNamePrefix;
                // The name is a prefix plus the text after the URL's last slash. For
                // ".../clip.mp4", no type gives bill_clip.mp4, "full" gives bill_full_clip.mp4,
                // and any other type with VIDEO_INN "3" gives bill_3inn_clip.mp4.
                if (videoType == null || videoType.equals("")) {
                    fileNamePrefix = "bill_";
                } else if (videoType.equals("full")) {
                    fileNamePrefix = "bill_full_";
                } else {
                    fileNamePrefix = "bill_" + videoInn + "inn_";
                }
                final File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        fileNamePrefix + url.substring(url.lastIndexOf("/") + 1));
                // Kept so that, after the worker ends, the receiver can build the intent that
                // opens the finished file.
                mVideoPath = file.getPath();
                mIsDownloading = true;
                mDownloadCompleted = false;
                mUserStopped = false;
                mBuilder = newBuilder();
                // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same broadcast.
                // The intent carries only the action, which the receiver above matches.
                PendingIntent actionStopIntent = PendingIntent.getBroadcast(this, 0, new Intent("DOWNLOAD_STOP"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                mBuilder.setProgress(100, 0, false).addAction(new NotificationCompat.Action.Builder(0, "취소", actionStopIntent).build());
                // The service goes foreground before the worker starts, so the long download runs
                // with a visible notification.
                startForeground(NOTIFICATION_ID, mBuilder.build());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        download(url, file);
                    }
                }).start();
            }
        }
        // If the process is killed, the system does not restart the service, and the partial file
        // waits for the next request to resume.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mReceiver);
        stopForeground(true);
        mNotificationManager.cancel(NOTIFICATION_ID);
    }

    /**
     * 영상 다운로드 작업 쓰레드
     */
    private void download(String url, File file) {
        try {
            // An existing file's length becomes the resume offset. A file that is already complete
            // is also sent as a Range request.
            long done = file.exists() ? file.length() : 0;
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            if (done > 0) {
                // 기존 파일이 있으면 이어받기
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK || code == HttpURLConnection.HTTP_PARTIAL) {
                // 206 means the server honoured the Range, so bytes are appended. A 200 means the
                // whole file was sent, so done goes back to 0 and the file is overwritten.
                boolean append = code == HttpURLConnection.HTTP_PARTIAL;
                if (!append) done = 0;
                // For example, 1,000 bytes already on disk plus a 206 of 9,000 bytes gives a total
                // of 10,000. An unknown length (-1) makes total 0.
                long total = conn.getContentLengthLong() < 0 ? 0 : done + conn.getContentLengthLong();
                file.getParentFile().mkdirs();
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file, append)) {
                    byte[] buffer = new byte[8192];
                    int prevProg = -1;
                    int read;
                    // The stop flag is checked before each read, so a cancel takes effect after at
                    // most one more 8 KB chunk has been written.
                    while (!mUserStopped && (read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        done += read;
                        // For example, 2,500 of 10,000 bytes gives 25. With total 0 the bar stays
                        // at 0 for the whole download.
                        int prog = total > 0 ? (int) (done * 100 / total) : 0;
                        // The notification is posted only when the percent changes, so at most 101
                        // times per download.
                        if (prog != prevProg) {
                            prevProg = prog;
                            updateNoti(prog, total);
                        }
                    }
                }
                // Any status other than 200 or 206 skips this block and leaves the flag false,
                // which the receiver reports as a failure.
                mDownloadCompleted = !mUserStopped;
            }
            conn.disconnect();
            if (mDownloadCompleted) {
                // Reports the completed download with mCmCode appended. If this call throws, the
                // download still counts as completed, because the flag is already set.
                new KbiURLConn().KbiUrlConn(new URL(Constant.MOVIE_DOWN_DONE + mCmCode), new HashMap<String, Object>());
            }
        } catch (Exception e) {
            Log.i(TAG, "download Failed!! -> " + e);
        } finally {
            // finally runs after success, failure and cancel alike, so the service is ready for
            // the next start and the receiver always gets a finish broadcast.
            mIsDownloading = false;
            stopForeground(true);
            sendBroadcast(new Intent("DOWNLOAD_FINISHED"));
            // Asks the media scanner to index the file so gallery apps see it. This is also sent
            // after a failed or cancelled download.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    private NotificationCompat.Builder newBuilder() {
        // Android 8.0 and later require a channel before notifying. Creating a channel that
        // already exists is allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_notify", "alarm", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("alarm");
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, "channel_notify")
                .setContentTitle("영상다운로드").setOngoing(true).setOnlyAlertOnce(true)
                .setDefaults(Notification.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(Notification.VISIBILITY_PUBLIC).setSmallIcon(R.mipmap.ic_b).setAutoCancel(true);
    }

    private void updateNoti(int prog, long size) {
        mBuilder.setProgress(100, prog, false);
        // Size in units of 1,000,000 bytes: 123,456,789 bytes shows as 123.46 MB. An unknown size
        // shows 0.00 MB.
        mBuilder.setContentText("영상크기 : " + String.format("%.2f", size / 1000000f) + " MB");
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("DOWNLOAD_FINISHED")) {
                // Not ongoing, so the user can dismiss the final notification.
                NotificationCompat.Builder builder = newBuilder().setOngoing(false);
                if (mDownloadCompleted) {
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                    // The file is shared through FileProvider as a content URI with a read grant,
                    // so the app that plays it can open the file.
                    viewIntent.setDataAndType(FileProvider.getUriForFile(context, "kr.co.galnevia.galnevia.fileprovider", new File(mVideoPath)), "video/mp4");
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    builder.setContentIntent(PendingIntent.getActivity(context, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE));
                    builder.setContentText("경기영상 다운로드 완료!");
                } else if (!mUserStopped) {
                    builder.setContentText("경기영상 다운로드 실패!");
                } else {
                    // After a cancel no final notification is posted. stopForeground(true) in the
                    // worker's finally has already removed the progress one, and the toast below
                    // told the user.
                    return;
                }
                mNotificationManager.notify(NOTIFICATION_ID, builder.build());
            } else if (intent.getAction().equals("DOWNLOAD_STOP")) {
                // The worker reads this flag before its next read and leaves the loop with the
                // download marked incomplete.
                mUserStopped = true;
                Toast.makeText(context, "영상 다운로드가 취소되었습니다.", Toast.LENGTH_SHORT).show();
            }
        }
    };
}
