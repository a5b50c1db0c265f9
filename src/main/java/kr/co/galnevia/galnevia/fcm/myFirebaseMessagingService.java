/*
 * Turns incoming Firebase data messages into system notifications that open MainActivity, but only
 * while the "receviedPush" int in the "Message" preferences equals 1. onMessageReceived checks
 * that flag and the payload, then hands the data map to the map-based sendNotification, which
 * copies routing keys into the launch intent and posts the notification. The string-based
 * overloads post a plain title and body instead. Both posting paths build a PendingIntent,
 * register the same notification channel on Android O and above, and post under an ID taken from
 * the clock, reading the flag again themselves.
 */
package kr.co.galnevia.galnevia.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kr.co.galnevia.galnevia.MainActivity;
import kr.co.galnevia.galnevia.R;

public class myFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // FCM은 Data와 Notification 2가지 방식의 메세지를 보낼 수 있음
        SharedPreferences pref = getSharedPreferences("Message", MODE_PRIVATE);
        // A missing key reads as 0, so pushes stay off until something stores 1 under this key;
        // any value other than 1 also counts as off.
        boolean isRecevied = pref.getInt("receviedPush", 0) == 1;

        // Data 메세지를 알림으로 표시
        if(remoteMessage.getData().size() > 0 && isRecevied) {
            // Only reached with a non-empty data map and the flag on; a message with an empty data
            // payload produces nothing in this method.
            sendNotification(remoteMessage.getData());
        }
    }
    /**
     * Uses the app name resource as the title, so callers supply only the body.
     */
    private void sendNotification(String messageBody) {
        String title=getResources().getString(R.string.app_name);
        sendNotification(title, messageBody);
    }
    /**
     * Opens MainActivity when tapped. The push preference is checked again here, so direct callers are
     * gated too.
     */
    private void sendNotification(String messageTitle, String messageBody) {
        SharedPreferences pref = getSharedPreferences("Message", MODE_PRIVATE);
        boolean isRecevied = pref.getInt("receviedPush", 0) == 1;
        if(isRecevied) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pendingIntent=null;
            // Apps targeting Android 12 (S) and above must state a PendingIntent's mutability, so
            // that branch passes FLAG_MUTABLE; older versions use FLAG_ONE_SHOT, which lets the
            // intent fire only once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                 // The request code is the current time in milliseconds truncated to an int, so
                 // successive notifications normally get distinct PendingIntents rather than
                 // sharing one.
                 pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_MUTABLE);
            }
            else{
                 pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
            }


            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = null;

            // Channels exist only from Android O; below that the builder is created without a
            // channel ID.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                String channelId = "channel_notify";
                String channelName = "alarm";
                String description = "alarm";
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level

                // Both posting paths register the ID "channel_notify". Once a channel exists,
                // re-creating it updates only its name and description, so the lights, vibration
                // and lockscreen settings here take effect only when it is first created.
                NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                // Durations in milliseconds: wait 100, vibrate 200, wait 100, vibrate 200.
                mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationManager.createNotificationChannel(mChannel);
                notificationBuilder = new NotificationCompat.Builder(this, mChannel.getId());

            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }

            //알림의 기본 정보들
            notificationBuilder.setSmallIcon(getNotificationIcon())//알림 아이콘 설정
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.galnevia_icon))
                    .setContentTitle(messageTitle)//타이틀
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody))
                    .setContentText(messageBody)//컨텐츠 내용
                    .setAutoCancel(true)//선택시 자동으로 삭제되도록 설정.
                    .setSound(defaultSoundUri)//알림 소리 : 기본 사운드
                    .setContentIntent(pendingIntent);// 알림을 선택시 intent 설정.

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Using the clock as the ID gives each notification its own slot, so a new push is
            // added beside the previous one instead of replacing it.
            notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());//현재 시각을 id로 알림 발생
        }
    }
    /**
     * Copies eight routing keys from the payload into the launch intent as string extras, with an
     * empty string for any absent key, so MainActivity finds a non-null value for each of them.
     * The title and message are read separately below and have no such default.
     */
    private void sendNotification(Map<String, String> data) {

        SharedPreferences pref = getSharedPreferences("Message", MODE_PRIVATE);

        boolean isRecevied = pref.getInt("receviedPush", 0) == 1;

        if(isRecevied) {
            Intent intent = new Intent(this, MainActivity.class);

            String itemtype = data.get("itemType");
            if (itemtype == null) {
                itemtype = "";
            } else {
                itemtype = data.get("itemType");
            }

            intent.putExtra("itemType", itemtype);

            String url = data.get("url");
            if (url == null) {
                url = "";
            } else {
                url = data.get("url");
            }
            intent.putExtra("url", url);

            String itemCode = data.get("itemCode");
            if (itemCode == null) {
                itemCode = "";
            } else {
                itemCode = data.get("itemCode");
            }
            intent.putExtra("itemCode", itemCode);


            String ccCode = data.get("ccCode");
            if (ccCode == null) {
                ccCode = "";
            } else {
                ccCode = data.get("ccCode");
            }
            intent.putExtra("ccCode", ccCode);


            String cgCode = data.get("cgCode");
            if (cgCode == null) {
                cgCode = "";
            } else {
                cgCode = data.get("cgCode");
            }
            intent.putExtra("cgCode", cgCode);


            String comCode = data.get("comCode");
            if (comCode == null) {
                comCode = "";
            } else {
                comCode = data.get("comCode");
            }
            intent.putExtra("comCode", comCode);


            String webTitle = data.get("webTitle");
            if (webTitle == null) {
                webTitle = "";
            } else {
                webTitle = data.get("webTitle");
            }
            intent.putExtra("webTitle", webTitle);

            // Kept in its own try, so an exception here is only logged and the notification is
            // still built and posted.
            try {
                String parentUrl = data.get("parentUrl");
                if (parentUrl == null) {
                    parentUrl = "";
                } else {
                    parentUrl = data.get("parentUrl");
                }
                intent.putExtra("parentUrl", parentUrl);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // If MainActivity is already in the task, the activities above it are cleared and it
            // is brought forward instead of being stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // PendingIntents that differ only in their extras count as the same one, so the
                // clock-based request code keeps each notification's extras from overwriting
                // another's.
                pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_MUTABLE);
            }
            else{
                pendingIntent = PendingIntent.getActivity(this, (int)System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
            }

            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder  notificationBuilder = null;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

                String channelId = "channel_notify";
                String channelName = "alarm";
                String description = "alarm";
                int importance = NotificationManager.IMPORTANCE_HIGH; //Set the importance level

                NotificationChannel mChannel = new NotificationChannel(channelId,channelName, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 100, 200});
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(mChannel);
                notificationBuilder = new NotificationCompat.Builder(this, mChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }

            //알림의 기본 정보들
            notificationBuilder.setSmallIcon(getNotificationIcon())//알림 아이콘 설정
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.galnevia_icon))
                    .setContentTitle(data.get("title"))//타이틀
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(data.get("message")))
                    .setContentText(data.get("message"))//컨텐츠 내용
                    .setAutoCancel(true)//선택시 자동으로 삭제되도록 설정.
                    .setSound(defaultSoundUri)//알림 소리 : 기본 사운드
                    .setContentIntent(pendingIntent);// 알림을 선택시 intent 설정.

            NotificationManager notificationManager =  (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.notify((int)System.currentTimeMillis(), notificationBuilder.build());//현재 시각을 id로 알림 발생

        }
    }
    /**
     * Returns the same mipmap that is used as the large icon.
     */
    private int getNotificationIcon() {   //notification icon
        return R.mipmap.galnevia_icon;
    }

}
