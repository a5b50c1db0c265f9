/*
 * Runs an FTP video download as a started service. onStartCommand reads the connection and file
 * details from a DOWNLOAD_START intent, builds a local name inside the public Downloads folder and
 * hands the transfer to a worker thread running downloadRun. Progress flows from FtpClient through
 * mFtpClientListener into a foreground notification. When the worker ends it broadcasts
 * DOWNLOAD_FINISHED, and the receiver registered in onCreate turns that into a notification that
 * opens the video or reports failure. A DOWNLOAD_STOP broadcast from the notification's cancel
 * action asks FtpClient to stop. Flags such as mIsDownloading and mDownloadCompleted are shared
 * between the main thread and the worker.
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
import android.graphics.Color;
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
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.web.KbiURLConn;

public class FtpService extends Service {
    private final String TAG = "FtpService";

    /**
     * One client per service instance, reused for each download; it is created in onCreate with
     * the progress listener already attached.
     */
    private FtpClient mFtpClient;

    /**
     * Local path of the current download, set by movieDownload and read by both the worker and the
     * receiver.
     */
    private String mVideoPath;
    private String mCmCode;
    private Context mContext;
    /**
     * Set by the worker and read by the receiver to choose between the completed and the failed
     * notification.
     */
    private boolean mDownloadCompleted;
    
    private final int NOTIFICATION_ID = 100;
    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    /**
     * Set on DOWNLOAD_STOP so that no failure notice is shown for a cancelled download.
     */
    private boolean mUserStopped;
    /**
     * Prevents a second download from starting; the downloadRun constructor sets it and the end of
     * run clears it.
     */
    private boolean mIsDownloading = false;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service unbindable, so it is driven only by start intents and
        // broadcasts.
        return null;
    }
    
    /**
     * One receiver covers all three actions, but onReceive acts only on FINISHED and STOP.
     */
    private void registerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction("DOWNLOAD_START");
        filter.addAction("DOWNLOAD_STOP");
        filter.addAction("DOWNLOAD_FINISHED");
        registerReceiver(mReceiver,filter);
    }

    /**
     * The field is nulled after unregistering so that a repeated call does nothing.
     */
    private void unregisterReceiver(){
        if(mReceiver!=null){
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();
        mFtpClient = new FtpClient();
        mFtpClient.setProgressListener(mFtpClientListener);
        mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Registered for the service's whole lifetime so that the cancel action and the FINISHED
        // signal are received; onDestroy undoes this.
        registerReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Null intents and intents with any other action are ignored.
        if(intent!=null && intent.getAction().equals("DOWNLOAD_START")){
            // Only one transfer runs at a time; a second start while busy only shows a toast.
            if (mIsDownloading) {
                Toast.makeText(mContext, "영상 다운로드 완료 이후 다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    String username = intent.getStringExtra("FTP_USER_NAME");
                    String password = intent.getStringExtra("FTP_PASSWORD");
                    String ftpHost = intent.getStringExtra("FTP_HOST");
                    // Port and size arrive as strings, and a missing or non-numeric value throws,
                    // which the catch below handles.
                    int ftpPort = Integer.parseInt(intent.getStringExtra("FTP_PORT"));
                    String remoteFilePath = intent.getStringExtra("FTP_FILE_PATH");
                    // FTP_FILE_SIZE is given in 1024-based MB, so 50 becomes 52,428,800 bytes;
                    // this value drives the space check, progress and resume.
                    long remoteFileSize = Long.parseLong(intent.getStringExtra("FTP_FILE_SIZE")) * 1024 * 1024;
                    String videoType = intent.getStringExtra("VIDEO_TYPE");
                    String videoInn = intent.getStringExtra("VIDEO_INN");
                    mCmCode = intent.getStringExtra("CMCODE");
                    String fileNamePrefix;

                    // 영상 종류별 파일명 설정
                    if(videoType == null || videoType.equals("")){
                        fileNamePrefix = "bill_";
                    } else {
                        if(videoType.equals("full")) {
                            fileNamePrefix = "bill_full_";
                        } else {
                            fileNamePrefix = "bill_"+videoInn+"inn_";
                        }
                    }
                    // A size of zero or less stops the service, since FtpClient refuses such
                    // downloads.
                    if (remoteFileSize > 0) {
                        movieDownload(username, password, ftpHost, ftpPort, remoteFilePath, remoteFileSize, fileNamePrefix);
                    } else {
                        Toast.makeText(mContext, "영상을 다운로드 할수 없습니다.", Toast.LENGTH_SHORT).show();
                        stopSelf();
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, "영상을 다운로드 할수 없습니다.", Toast.LENGTH_SHORT).show();
                    Log.e(TAG,"onStartCommand() error : " + e);
                    stopSelf();
                }
            }
        }
        // Not sticky, so the system does not restart the service on its own if the process is
        // killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver();
        // Drops the foreground state and then cancels every notification, including a completed
        // one.
        stopForeground(true);
        if(mNotificationManager!=null)
            mNotificationManager.cancelAll();
    }

    /**
     * 동영상 다운로드
     */
    private void movieDownload(String username, String password, String ftpHost, int ftpPort, String remoteFilePath, long remoteFileSize, String fileNamePrefix) {
        // The last segment of the remote path becomes the local file name, placed after the
        // prefix.
        String remoteFileName = remoteFilePath.substring(remoteFilePath.lastIndexOf("/")+1, remoteFilePath.length());
        String localFilePath = fileNamePrefix+remoteFileName;
        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File targetFile = new File(downloadDir, localFilePath);
        // Canonical paths catch names with .. or separators that would leave the Downloads folder;
        // the exception reaches the catch in onStartCommand.
        if (!isInsideDirectory(downloadDir, targetFile)) {
            throw new IllegalArgumentException("invalid file name: " + localFilePath);
        }
        mVideoPath = targetFile.getPath();
        Log.i(TAG, "movieDownload remoteFilePath:->"+remoteFilePath+" mVideoPath:->"+mVideoPath);
        // When space is short, only a toast is shown and no thread starts.
        if (mFtpClient.checkAvailableMemory(remoteFileSize)) {
            initNoti(remoteFileSize);
            File file = new File(mVideoPath);
            // A partial file from an earlier attempt sets the starting bar, so 26,214,400 of
            // 52,428,800 bytes shows 50%.
            if (file.exists()) {
                int prog = (int) (file.length() * 100 / remoteFileSize);
                updateNoti(prog, remoteFileSize);
            } else updateNoti(0, remoteFileSize);
            // Network work runs off the main thread; the downloadRun constructor marks the service
            // busy before the thread starts.
            Thread thread = new Thread(new downloadRun(username, password, ftpHost, ftpPort, remoteFilePath, remoteFileSize));
            thread.start();
        } else {
            Toast.makeText(mContext, "저장공간이 부족합니다.\n저장공간 확인 후 다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isInsideDirectory(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // A trailing separator is added so that a sibling folder such as Downloads2 does not
            // match the Downloads prefix.
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            // A failure to resolve either path counts as outside the folder.
            return false;
        }
    }

    /**
     * 알림 노티 세팅 - 시작
     */
    private void initNoti(final long remoteFileSize) {
        PendingIntent actionStopIntent;
        // Android 8 and later require a channel; creating one with an existing id is allowed and
        // keeps the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel  notificationChannel = new NotificationChannel("channel_notify", "alarm", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("alarm");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(this,notificationChannel.getId());
            // Tapping the cancel action sends DOWNLOAD_STOP to the receiver registered in
            // onCreate.
            actionStopIntent = PendingIntent.getBroadcast(this, 0, new Intent("DOWNLOAD_STOP"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } else {
            mBuilder = new NotificationCompat.Builder(this);
            actionStopIntent = PendingIntent.getBroadcast(this, 0, new Intent("DOWNLOAD_STOP"), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        // The shown size uses 1,000,000 bytes per MB, while the intent size was multiplied by
        // 1024×1024, so 50 is shown as 52.43 MB.
        final float MB = 1000000;
        float fsize = remoteFileSize / MB;
        String sfsize = String.format("%.2f", fsize) + " MB";
        NotificationCompat.Action actionStop = new NotificationCompat.Action.Builder(0, "취소", actionStopIntent).build();
        mBuilder.setContentTitle("영상다운로드").setContentText("영상크기 : " + sfsize).setProgress(100, 0, false).setOngoing(true).setOnlyAlertOnce(true)
                                                                                                                                                 .addAction(actionStop).setDefaults(Notification.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setChannelId("channel_notify");
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.mipmap.ic_b);
        mBuilder.setAutoCancel(true);
        // Makes the service foreground so the long transfer can keep running while the app is in
        // the background; every later update reuses NOTIFICATION_ID.
        startForeground(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * 알림 노티 세팅 - 진행
     */
    private void updateNoti(final int prog, final long remoteFileSize) {
        // Progress that arrives before initNoti has built the notification is dropped.
        if (mBuilder == null) return;
        final float MB = 1000000;
        float fsize = remoteFileSize / MB;
        String sfsize = String.format("%.2f", fsize) + " MB";
        mBuilder.setProgress(100, prog, false);
        mBuilder.setContentText("영상크기 : " + sfsize);
        // Called from the worker thread through the listener; each call reposts the notification
        // under the same id.
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    /**
     * 알림 노티 세팅 - 종료
     */
    private void endNoti() {
        // Builds a fresh builder with no progress bar and no cancel action; the receiver then
        // fills in the final text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager =(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("channel_notify", "alarm", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("alarm");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.GREEN);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(this,notificationChannel.getId());
        } else mBuilder =new NotificationCompat.Builder(this);
        mBuilder.setContentTitle("영상다운로드").setOngoing(true).setOnlyAlertOnce(true).setDefaults(Notification.DEFAULT_ALL).setPriority(NotificationCompat.PRIORITY_DEFAULT);
        mBuilder.setChannelId("channel_notify");
        mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        mBuilder.setSmallIcon(R.mipmap.ic_b);
        mBuilder.setAutoCancel(true);
    }

    /**
     * 영상 다운로드 작업 쓰레드 상태처리
     */
    private class downloadRun implements Runnable {
        String username, password, host, remoteFilePath;
        int port;
        long remoteFileSize;

        public downloadRun(String username, String password, String host, int port, String remoteFilePath, long remoteFileSize) {
            this.username = username;
            this.password = password;
            this.host = host;
            this.port = port;
            this.remoteFilePath = remoteFilePath;
            this.remoteFileSize = remoteFileSize;
            // Runs on the main thread before the worker starts, so the state from a previous
            // download is cleared in time.
            mDownloadCompleted = false;
            mIsDownloading = true;
            mUserStopped = false;
        }

        @Override
        public void run() {
            try {
                // A failed login skips the transfer and leaves mDownloadCompleted false.
                if (mFtpClient.setConnect(username, password, host, port)) {
                    mDownloadCompleted = mFtpClient.downloadFile(remoteFilePath, remoteFileSize, mVideoPath);
                    // Only a completed transfer sends the request carrying mCmCode.
                    if (mDownloadCompleted) {
                        KbiURLConn conn = new KbiURLConn();
                        URL address = new URL("http://www.videoportal.example/mob/movie/code_behind/isDownload.asp?CMCode=" + mCmCode);
                        conn.KbiUrlConn(address, new HashMap<>());
                    }
                }
            } catch (Exception e) {
                Log.i(TAG,"downloadRun Failed!! -> " + e.getMessage());
            } finally {
                mIsDownloading = false;
                Log.i(TAG,"downloadRun finally -> " + mDownloadCompleted);
                // Foreground is removed before FINISHED is sent, so the receiver's notification
                // takes the place of the progress one under the same id.
                stopForeground(true);
                sendBroadcast(new Intent("DOWNLOAD_FINISHED"));
                mFtpClient.setDisconnect();
                setRefreshGallery(mVideoPath);
            }
        }

        public void setRefreshGallery(String path) {
            File file = new File(path);
            // KitKat and later scan the single file; older versions broadcast MEDIA_MOUNTED with
            // the file path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Uri fileUri = Uri.fromFile(file);
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(fileUri);
                sendBroadcast(intent);
            } else {
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,Uri.parse(file.getAbsolutePath())));
            }
        }
    }

    private FtpClient.ProgressListener mFtpClientListener = new FtpClient.ProgressListener() {
        @Override
        public void onProgress(int percent, long remoteFileSize) {
            // Runs on the worker thread that drives FtpClient.
            updateNoti(percent, remoteFileSize);
        }
    };

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive -> " + intent.getAction());
            // On FINISHED, a completed download gets a tappable notification, and a failure gets a
            // notice unless the user cancelled.
            if(intent.getAction().equals("DOWNLOAD_FINISHED")) {
                endNoti();
                if(mDownloadCompleted) {
                    // 다른 앱이 열 수 있도록 content:// 주소로 건네고 읽기 권한을 준다.
                    Uri result = FileProvider.getUriForFile(mContext, "kr.co.galnevia.galnevia.fileprovider", new File(mVideoPath));
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW, result); // 수신된 동영상의 uri값 전달.
                    viewIntent.setDataAndType(result, "video/mp4");
                    viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, viewIntent, PendingIntent.FLAG_IMMUTABLE);
                    // Tapping the notification opens the video through the FileProvider uri with
                    // read permission granted.
                    mBuilder.setContentIntent(contentIntent);
                    // No longer ongoing, so the user can swipe it away; setProgress(0, 0) hides
                    // the bar.
                    mBuilder.setOngoing(false);
                    mBuilder.setProgress(0, 0, false);
                    mBuilder.setContentText("경기영상 다운로드 완료!");
                    mBuilder.setAutoCancel(true);
                    mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                } else {
                    if(!mUserStopped){
                        mBuilder.setOngoing(false);
                        mBuilder.setProgress(0, 0, false);
                        mBuilder.setContentText("경기영상 다운로드 실패!");
                        mBuilder.setAutoCancel(true);
                        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
                    }
                }
            } else if(intent.getAction().equals("DOWNLOAD_STOP")){
                // Set before stopping, so the FINISHED broadcast that follows is treated as a
                // cancel rather than a failure.
                mUserStopped = true;
                mFtpClient.downloadStop();
                Toast.makeText(mContext, "영상 다운로드가 취소되었습니다.",Toast.LENGTH_SHORT).show();
            }
        }
    };
}
