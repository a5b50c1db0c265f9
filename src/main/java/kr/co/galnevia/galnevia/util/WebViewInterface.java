/*
 * Bridges a hosted web page to native Android features: the class is registered as a JavaScript
 * interface, and each @JavascriptInterface method becomes a call the page can make. Many calls
 * turn their arguments, often a JSON string, into Intent extras and launch a viewer, player, photo
 * or download screen, picking the target class from an NVR type string such as "PCNVR" or "NVR2".
 * Push settings live in the "Message" preferences file, where receviedPush (0 never answered, 1
 * agreed, -1 declined) decides whether setAdminTopic and setAllUserTopic subscribe to Firebase
 * topics. Generic page values live in a separate "Pref" file, and the host activity can hand over
 * a script that the page reads once through getOnloadScript. Several calls post their work to the
 * main thread, because the WebView invokes bridge methods on its own background thread.
 */
package kr.co.galnevia.galnevia.util;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;

import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.movie.MyMovies;
import kr.co.galnevia.galnevia.movieinndown.AdminInnDownNvr;
import kr.co.galnevia.galnevia.movieinndown.AdminInnDownNvr2;
import kr.co.galnevia.galnevia.movieinndown.AdminInnDownPcNvr;
import kr.co.galnevia.galnevia.movieinndown.InnDownNvr;
import kr.co.galnevia.galnevia.movieinndown.InnDownNvr2;
import kr.co.galnevia.galnevia.movieinndown.InnDownPcNvr;
import kr.co.galnevia.galnevia.openWebView;
import kr.co.galnevia.galnevia.photo.ChangeOrdNumActivity;
import kr.co.galnevia.galnevia.photo.MultiPhotoSelectActivity;
import kr.co.galnevia.galnevia.photo.SwipePhotoActivity;
import kr.co.galnevia.galnevia.remote.RemoteControl;
import kr.co.galnevia.galnevia.subtitle.LiveActivity2;
import kr.co.galnevia.galnevia.subtitle.LiveYoutubeActivity;
import kr.co.galnevia.galnevia.subtitle.NVR2;
import kr.co.galnevia.galnevia.subtitle.TimePlayBackActivity2;
import kr.co.galnevia.galnevia.timeplayback.Connectivity;
import kr.co.galnevia.galnevia.timeplayback.LiveActivity;
import kr.co.galnevia.galnevia.timeplayback.LiveCameraStream;
import kr.co.galnevia.galnevia.timeplayback.ShowMoviePlay;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;
import kr.co.galnevia.galnevia.wowza.LiveStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves the single activity and WebView passed to its constructor; every Intent,
 * dialog, toast and preferences lookup below goes through that activity or its application
 * context.
 */
public class WebViewInterface {
    private WebView mAppView;
    private AppCompatActivity mActivity;
    /**
     * Created in the constructor with no looper argument, so it posts to the looper of the thread
     * that builds this object; back() relies on that being the main thread.
     */
    private Handler handler;

    /**
     * Set from the page through setWebPageLayer and read natively through getWebPageLayer, which
     * carries no bridge annotation and so cannot be called by the page.
     */
    public boolean _isShowWebpageLayer = false;
    /**
     * Static, so the value is shared by every instance and outlives the activity that set it; only
     * menuStatus writes it here.
     */
    public static boolean isShowSlideMenu = false;

    /**
     * Holds a one-shot script for the page: setOnloadScript stores it and getOnloadScript hands it
     * out once and resets it to empty.
     */
    private String onloadScript = "";

    public WebViewInterface(AppCompatActivity activity, WebView webView) {
        this.mAppView = webView;
        this.mActivity = activity;
        this.handler = new Handler();
    }

    @JavascriptInterface
    public void back() {
        // Bridge calls arrive on a WebView background thread while onBackPressed must run on the
        // main thread, so the call is posted through handler instead of made directly.
        handler.post(new Runnable() {
            public void run() {
                mActivity.onBackPressed();
            }
        });
    }

    @JavascriptInterface
    public void finish() {
        mActivity.finish();
    }

    @JavascriptInterface
    public void toast(int type, String msg) {
        // Type 0 shows a long toast; any other value, negatives included, shows a short one.
        if (type == 0){
            Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
        } else{
            Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    @JavascriptInterface
    public void showMovie(int type, String movieId) {
        // Only types 1 and 2 open MyMovies, with the type passed on as mode; any other type is
        // ignored without feedback.
        if (type == 1 || type == 2) {
            Intent intent = new Intent(mActivity, MyMovies.class);
            intent.putExtra("mode", type);
            intent.putExtra("code", movieId);
            mActivity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public String getDeviceInfo() {
        // Returns a JSON object such as {"model":"X1","appVer":"2.21","os":33}; appVer is a fixed
        // literal here, separate from Constant.APP_VERSION returned by getAppVersion. If building
        // the object throws, the result stays an empty string.
        String jsonStr = "";
        try {
            JSONObject jObj = new JSONObject();
            jObj.put("model", android.os.Build.MODEL);
            jObj.put("appVer", "2.21");
            jObj.put("os", Build.VERSION.SDK_INT);

            jsonStr = jObj.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonStr;
    }

    @JavascriptInterface
    public void showLiveMovie(
      String nvrIp,
      String recorderPort,
      String recorderId,
      String recorderPwd,
      String cameraChannel,
      String type,
      String target,
      String url
    ) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The target check comes first, so target "adminCamera" always opens LiveActivity2 in RTSP
        // mode whatever the type; only otherwise does the NVR type decide.
        if (target.equals("adminCamera")) {
            intent = new Intent(mActivity, LiveActivity2.class);
            intent.putExtra("type", "rtsp");
            intent.putExtra("rtsp", url);
        }  else if (type.equals("PCNVR") || type.equals("NVR2")) {
            intent = new Intent(mActivity, LiveActivity2.class);
            intent.putExtra("type", "http");
            intent.putExtra("nvrIP", nvrIp);
            intent.putExtra("recorderPort", recorderPort);
            intent.putExtra("recorderID", recorderId);
            intent.putExtra("recorderPwd", recorderPwd);
            intent.putExtra("cameraChannel", cameraChannel);
            intent.putExtra("rtsp", url);
        } else {
            intent = new Intent(mActivity, LiveActivity.class);
            intent.putExtra("nvrIP", nvrIp);
            intent.putExtra("recorderPort", recorderPort);
            intent.putExtra("recorderID", recorderId);
            intent.putExtra("recorderPwd", recorderPwd);
            intent.putExtra("cameraChannel", cameraChannel);
            intent.putExtra("nvrtype", type);
        }

        mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void showMoviePlayRecord(String info) {
        // Expects CGCode, movieType and an optional MemCode at the top level and the recording
        // details inside a movieInfo object; a missing required key makes getString throw, the
        // catch logs it and no screen opens.
        try {
            JSONObject obj = new JSONObject(info);
            JSONObject m = obj.getJSONObject("movieInfo");

            MovieData movie = new MovieData();
            // ComName may be absent or JSON null; it is copied only when present, leaving the
            // MovieData default otherwise.
            if (!m.isNull("ComName")) movie.ComName = m.getString("ComName");

            // When MemCode is missing the field keeps its MovieData default, while the MemCode
            // extra below uses optString and so becomes an empty string.
            movie.MEMCode = !obj.isNull("MemCode") ? obj.getString("MemCode") : movie.MEMCode;
            movie.CGCode = obj.getString("CGCode");
            movie.ComCode = m.getString("ComCode");
            movie.CBTCode = m.getString("CBTCode");
            movie.STDate = m.getString("STDate");
            movie.ETDate = m.getString("ETDate");
            movie.GameDate = m.getString("GameDate");
            movie.GameTime = m.getString("GameTime");
            movie.CPResult1 = m.getString("CPResult1");
            movie.CPName1 = m.getString("CPName1");
            movie.CPScore1 = m.getString("CPScore1");
            movie.CPHandy1 = m.getString("CPHandy1");
            movie.CPResult2 = m.getString("CPResult2");
            movie.CPName2 = m.getString("CPName2");
            movie.CPScore2 = m.getString("CPScore2");
            movie.CPHandy2 = m.getString("CPHandy2");
            movie.apDomain = m.getString("apDomain");
            movie.recorderPort = m.getString("recorderPort");
            movie.recorderID = m.getString("recorderID");
            movie.recorderPwd = m.getString("recorderPwd");
            movie.cameraChannel = m.getString("cameraChannel");
            movie.nvrIP = m.getString("nvrIP");
            movie.nvrType = m.getString("nvrType");
            movie.subtitleIP = m.getString("subtitleIP");
            movie.subtitlePort = m.getString("subtitlePort");
            movie.subtitleID = m.getString("subtitleID");
            movie.subtitlePWD= m.getString("subtitlePWD");
            movie.MLCode= m.getString("MLCode");
            // movieType is read from the top-level object, not from movieInfo.
            movie.movieType = obj.getString("movieType");

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putSerializable("movie", movie);
            intent.putExtras(bundle);
            intent.putExtra("CGCode", obj.getString("CGCode"));
            intent.putExtra("MemCode", obj.optString("MemCode"));

            // nvrType picks the player: PCNVR opens TimePlayBackActivity2, NVR2 opens NVR2, and
            // any other value, an empty string included, opens ShowMoviePlay. MovieDataRegTask
            // applies the same mapping.
            if (movie.nvrType.equals("PCNVR")) {
                intent.setClass(mActivity.getApplicationContext(), TimePlayBackActivity2.class);
            } else if (movie.nvrType.equals("NVR2")) {
                intent.setClass(mActivity.getApplicationContext(), NVR2.class);
            }
            else {
                intent.setClass(mActivity.getApplicationContext(), ShowMoviePlay.class);
            }
            mActivity.startActivity(intent);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showMoviePlay(String CGCode, String MemCode) {
        // Fetches the recording details for CGCode on a background task and then opens the same
        // players as showMoviePlayRecord. The task is created up front so both branches share it;
        // an AsyncTask can run only once, so each call builds a new one, and answering no to the
        // data warning leaves it unexecuted.
        final MovieDataRegTask task = new MovieDataRegTask(CGCode,MemCode);

        //데이터 통신을 하기 전에 다시 한번 확인
        if(Connectivity.isConnectedMobile(mActivity)){

            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

            alert.setTitle("확인");
            alert.setMessage("데이터 요금이 발생할 수 있습니다.\n계속 하시겠습니까?");
            //확인버튼
            alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only CGCode goes into the query string; MemCode stays in the task and is
                    // attached to the result.
                    task.execute("http://www.cuehall.example/app/data/movie/getMovieInfo.asp?CGCode=" + task.CGCode);
                }
            });
            //아니오 버튼
            alert.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            //알럿창 생성
            alert.create().show();
        } else{
            // When the device is not on mobile data the fetch starts at once, with no prompt.
            task.execute("http://www.cuehall.example/app/data/movie/getMovieInfo.asp?CGCode=" + task.CGCode);
        }
    }

    @JavascriptInterface
    public String getAppVersion() {
        return String.valueOf(Constant.APP_VERSION);
    }

    @JavascriptInterface
    public void menuStatus(int status){
        // 0 hides the menu; any other value, not only 1, marks it as shown.
        if(status == 0)
            isShowSlideMenu = false;
        else
            isShowSlideMenu = true;
    }

    @JavascriptInterface
    public Uri open(String refer, String filepath, String createFolder, String creatMode) {
        // Nothing is started once the activity is finishing; otherwise the request goes to the
        // helper from WebViewImageUploadHelper.getInstance on the main thread, naming the page's
        // "fileUploadInput" and "imageThumbnail" elements. The return value is always null.
        if (!mActivity.isFinishing()){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewImageUploadHelper.getInstance(mActivity, mAppView).open("fileUploadInput", "imageThumbnail", refer, filepath, createFolder, creatMode);
                }
            });
        }

        return null;
    }

    @JavascriptInterface
    public File send(String jsonString) {
        // Runs the helper's send on the main thread with the page's JSON string as given; the
        // method always returns null.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WebViewImageUploadHelper.getInstance(mActivity, mAppView).send(jsonString);
            }
        });
        return null;
    }

    @JavascriptInterface
    public String getToken() {
        // Returns the value stored under "token" in the "Message" file, or an empty string if none
        // was saved; nothing in this class writes that key.
        SharedPreferences pref = mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE);
        String token = pref.getString("token", "");

        return token;
    }

    @JavascriptInterface
    public boolean getMyReceivedMessage() {
        SharedPreferences pref = mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE);
        // receviedPush has three states: 0 never answered, 1 agreed, -1 declined. Only 1 yields
        // true, so both 0 and -1 return false.
        int isReceived = pref.getInt("receviedPush", 0);

        return (isReceived == 1 ? true : false);
    }

    @JavascriptInterface
    public void setMyReceivedMessage(boolean isReceived) {
        SharedPreferences pref = mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE);
        // The state must be committed before the topic calls below, because setAdminTopic and
        // setAllUserTopic read receviedPush back from the same file to decide whether to
        // subscribe. false is stored as -1, not 0, so isPushAgree will not ask again afterwards.
        pref.edit().putInt("receviedPush", (isReceived ? 1 : -1)).commit();

        // 켤 때도 끌 때도 저장된 선택을 그대로 넘긴다. receviedPush가 -1이면 구독만 모두 해제되고, 다시 켤 때 그 선택으로 구독한다.
        setAdminTopic(
                pref.getBoolean("push_all", false),
                pref.getBoolean("push_camera", false),
                pref.getBoolean("push_calculate", false)
        );

        // Re-applies the all-user topic from its stored choice in the same way: turning receipt
        // off drops it and turning it back on restores it.
        setAllUserTopic(pref.getBoolean("push_all_user", false));
    }

    @JavascriptInterface
    public void setDeleteCookie() {
        // Removes session cookies and then all cookies held by the app's WebViews, then syncs so
        // the removal is written out; setAcceptCookie(true) keeps cookies accepted for pages
        // loaded afterwards.
        CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(mActivity);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();
        cookieManager.removeAllCookie();
        cookieSyncManager.sync();
    }

    @JavascriptInterface
    public void startRemoteControl(String CBTCode, String authcode) {
        Intent intent = new Intent(mActivity, RemoteControl.class);
        intent.putExtra("CBTCode", CBTCode);
        intent.putExtra("AuthCode", authcode);
        // The result returns to the host activity's onActivityResult under request code 15231.
        mActivity.startActivityForResult(intent, 15231);
    }

    @JavascriptInterface
    public void openPhotoSelecter(String barGubun, String barCode, int count) {
        // ItemCount carries count unchanged. This screen and the two below share request code
        // 25231, so their results cannot be told apart by request code alone.
        Intent intent = new Intent(mActivity, MultiPhotoSelectActivity.class);
        intent.putExtra("BAFGubun", barGubun);
        intent.putExtra("BAFCode", barCode);
        intent.putExtra("ItemCount", count);
        mActivity.startActivityForResult(intent, 25231);
    }

    @JavascriptInterface
    public void openShowImage(String barGubun, String barCode, int position) {
        Intent intent = new Intent(mActivity, SwipePhotoActivity.class);
        intent.putExtra("BAFGubun", barGubun);
        intent.putExtra("BAFCode", barCode);
        intent.putExtra("position", position);
        mActivity.startActivityForResult(intent, 25231);
    }

    @JavascriptInterface
    public void openChangeOrderNum(String barGubun, String barCode) {
        Intent intent = new Intent(mActivity, ChangeOrdNumActivity.class);
        intent.putExtra("BAFGubun", barGubun);
        intent.putExtra("BAFCode", barCode);
        mActivity.startActivityForResult(intent, 25231);
    }

    @JavascriptInterface
    public void openLiveStreamViewer(String CCCode, String CGCode) {
        // Two overloads, chosen by the page through argument count; the three-argument form also
        // passes ViewURL, and both use request code 35231.
        Intent intent = new Intent(mActivity, LiveStream.class);
        intent.putExtra("CCCode", CCCode);
        intent.putExtra("CGCode", CGCode);
        mActivity.startActivityForResult(intent, 35231);
    }

    @JavascriptInterface
    public void openLiveStreamViewer(String CCCode, String CGCode, String url) {
        Intent intent = new Intent(mActivity, LiveStream.class);
        intent.putExtra("CCCode", CCCode);
        intent.putExtra("CGCode", CGCode);
        intent.putExtra("ViewURL", url);
        mActivity.startActivityForResult(intent, 35231);
    }

    @JavascriptInterface
    public void closeLiveStreamViewer() {
        // Ends this activity with RESULT_OK and no data, the same effect as close.
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    @JavascriptInterface
    public void open(String url, String title) {
        // Delegates with refresh false, so no result is awaited.
        open(url, title, false);
    }

    @JavascriptInterface
    public void open(String url, String title, boolean refresh) {
        Intent intent = new Intent(mActivity, openWebView.class);

        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("refresh", refresh);

        // With refresh true the page is opened for a result under Constant.PARENT_REFRESH, so the
        // caller hears back when it closes; with false it is a plain start and nothing returns.
        // The flag is passed on as an extra in both cases.
        if (refresh) {
            mActivity.startActivityForResult(intent, Constant.PARENT_REFRESH);
        } else {
            mActivity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void openNotice(String url, String title, String parentUrl) {
        Intent intent = new Intent(mActivity, openWebView.class);

        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("parentUrl", parentUrl);

        // Always waits for a result under PARENT_REFRESH and hands parentUrl to the new page.
        mActivity.startActivityForResult(intent, Constant.PARENT_REFRESH);
    }

    @JavascriptInterface
    public void openLiveVideo(String url, String CGCode, String MemCode, String ComCode) {
        // Four-argument form: opens the camera stream without a ping address, game type or pcnvr
        // flag.
        Intent intent = new Intent(mActivity, LiveCameraStream.class);
        intent.putExtra("url", url);
        intent.putExtra("CGCode", CGCode);
        intent.putExtra("MemCode", MemCode);
        intent.putExtra("ComCode", ComCode);
        mActivity.startActivity(intent);
    }

     @JavascriptInterface
    public void openLiveVideo(String url, String CGCode, String MemCode, String ComCode, String NVRType, String GameType) {
     	String pingUrl = "";
        try {
			String[] hostPort = url.split("@")[1].split("/")[0].split(":");
			pingUrl = "http://"+hostPort[0]+":"+hostPort[1].replace("70","78");
		} catch (Exception e) {
			e.printStackTrace();
		}

        Intent intent = new Intent(mActivity, LiveCameraStream.class);
        intent.putExtra("url", url);
        intent.putExtra("CGCode", CGCode);
        intent.putExtra("MemCode", MemCode);
        intent.putExtra("ComCode", ComCode);
        intent.putExtra("GameType", GameType);
        intent.putExtra("ping",pingUrl);

        try {
			// PCNVR or NVR2 sets pcnvr true, any other type false; a null NVRType throws and the
			// catch stores false.
			intent.putExtra("pcnvr", (NVRType.equals("PCNVR")||NVRType.equals("NVR2") ? true : false));//pcnvr 여부
        } catch (Exception e) {
			intent.putExtra("pcnvr", false);//pcnvr 여부
		}

        mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void openLiveYoutube(final String url, String comName, String CBTCode,int refreshSec) {
      // refreshSec is passed as an int extra; the other values go through unchanged.
      Intent intent = new Intent(mActivity, LiveYoutubeActivity.class);
      intent.putExtra("url", url);
      intent.putExtra("comName", comName);
      intent.putExtra("cbtCode",CBTCode);
      intent.putExtra("refreshSec",refreshSec);
      mActivity.startActivity(intent);
    }

    @JavascriptInterface
    public void close() {
        // Callers that started this activity for a result receive RESULT_OK with no data.
        mActivity.setResult(Activity.RESULT_OK);
        mActivity.finish();
    }

    @JavascriptInterface
    public void closeAndParentMove(String parentUrl) {
        Intent intent = new Intent();
        // Returns parentUrl to the calling activity in the result Intent, then finishes.
        intent.putExtra("parentUrl", parentUrl);
        mActivity.setResult(Activity.RESULT_OK, intent);

        mActivity.finish();
    }

    @JavascriptInterface
    public String getMyLocation() {
        LocationManager locationManager = (LocationManager) mActivity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        // Either fine or coarse permission is enough; only when both are missing does the method
        // return an empty string.
        if ( ActivityCompat.checkSelfPermission( mActivity.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission( mActivity.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION )  != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String res = "";
        // Uses only the network provider's cached fix and never requests a new one, so the
        // position can be stale, and no cached fix also gives an empty string.
        Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        if (location != null) {
            // Builds a JavaScript object literal with unquoted keys: latitude 37.5 and longitude
            // 127.0 give "{ lat : 37.5, lng : 127.0 }". Strict JSON parsing rejects unquoted keys.
            res = "{ lat : " + location.getLatitude() + ", lng : " + location.getLongitude() + " }";
        }

        return res;
    }

    @JavascriptInterface
    public void setWebPageLayer(boolean isShowLayer) {
        _isShowWebpageLayer = isShowLayer;
    }

    public boolean getWebPageLayer() {
        return _isShowWebpageLayer;
    }

    @JavascriptInterface
    public void callBrowser(String url) {
        try {
            // Opens the url in whatever app handles ACTION_VIEW; if no app can, or the url is
            // unusable, the exception is logged and nothing opens.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            mActivity.startActivity(intent);
        }  catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called natively, not from the page; a later call before the page reads the script replaces
     * the earlier one.
     */
    public void setOnloadScript(String onloadScript) {
        this.onloadScript = onloadScript;
    }

    @JavascriptInterface
    public String getOnloadScript() {
        // Reads and clears in one step: after setOnloadScript("init()") the first call returns
        // "init()" and the next returns an empty string.
        String script = this.onloadScript;
        this.onloadScript = "";

        return script;
    }

    /**
     * Action names and extra keys shared with HttpService and FtpService; the download methods
     * below send DOWNLOAD_ACTION_START and put their extras under these keys.
     */
    public static final String DOWNLOAD_ACTION_START = "DOWNLOAD_START";
    public static final String DOWNLOAD_ACTION_STOP = "DOWNLOAD_STOP";
    public static final String DOWNLOAD_ACTION_FINISHED = "DOWNLOAD_FINISHED";
    public static final String FTP_HOST = "FTP_HOST";
    public static final String FTP_PORT = "FTP_PORT";
    public static final String FTP_USER_NAME = "FTP_USER_NAME";
    public static final String FTP_PASSWORD = "FTP_PASSWORD";
    public static final String FTP_FILE_PATH = "FTP_FILE_PATH";
    public static final String FTP_FILE_SIZE = "FTP_FILE_SIZE";
    public static final String VIDEO_TYPE = "VIDEO_TYPE";
    public static final String VIDEO_INN = "VIDEO_INN";
    public static final String CMCODE = "CMCODE";

    //푸시관련
    @JavascriptInterface
    public void setAdminTopic(boolean all, boolean camera, boolean calculate) {
      // Stores the three admin choices first and then applies them to Firebase topics only when
      // receviedPush is 1; otherwise every admin topic is dropped while the stored choices remain
      // for when receipt is turned on again.
      SharedPreferences pref = mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = pref.edit();

      edit.putBoolean("push_all", all);
      edit.putBoolean("push_camera", camera);
      edit.putBoolean("push_calculate", calculate);
      edit.commit();

      // Read after the commit above, so a receviedPush written by setMyReceivedMessage just before
      // is already visible.
      int isReceived = pref.getInt("receviedPush", 0);

      if(isReceived != 1) {
        all = false;
        camera = false;
        calculate = false;

      }

      // The notification channel is set up only when at least one topic will be subscribed.
      if(all || camera || calculate) {
        setChannel();
      }

      // All admin topics, including the test_ variants, are unsubscribed first and only the chosen
      // live topics are subscribed again, so the end state follows the three flags whatever was
      // subscribed before. For example receviedPush 1 with all true and camera and calculate false
      // leaves only admin_all.
      FirebaseMessaging.getInstance().unsubscribeFromTopic("admin_all");
      FirebaseMessaging.getInstance().unsubscribeFromTopic("admin_camera");
      FirebaseMessaging.getInstance().unsubscribeFromTopic("admin_calculate");


      FirebaseMessaging.getInstance().unsubscribeFromTopic("test_admin_all");
      FirebaseMessaging.getInstance().unsubscribeFromTopic("test_admin_camera");
      FirebaseMessaging.getInstance().unsubscribeFromTopic("test_admin_calculate");

      if(all) {
        FirebaseMessaging.getInstance().subscribeToTopic("admin_all");
      }

      if (camera) {
        FirebaseMessaging.getInstance().subscribeToTopic("admin_camera");
      }

      if (calculate) {
        FirebaseMessaging.getInstance().subscribeToTopic("admin_calculate");
      }
    }

    @JavascriptInterface
    public void setAllUserTopic(boolean all){
      // Same pattern as setAdminTopic for the single all_user topic: store the choice, force it
      // off unless receviedPush is 1, then subscribe or unsubscribe.
      SharedPreferences pref = mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE);
      SharedPreferences.Editor edit = pref.edit();

      edit.putBoolean("push_all_user", all);
      edit.commit();

      int isReceived = pref.getInt("receviedPush", 0);

      if(isReceived != 1) {
        all = false;
      }

      if(all) {
        setChannel();
      }

      if(all) {
        FirebaseMessaging.getInstance().subscribeToTopic("all_user");
      } else {
        FirebaseMessaging.getInstance().unsubscribeFromTopic("all_user");
      }
    }

    @JavascriptInterface
    public void setPref(String key,String value){
      // Generic string store for the page in the separate "Pref" file; commit writes
      // synchronously, so a following getPref sees the value.
      SharedPreferences pref = mActivity.getSharedPreferences("Pref", Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      editor.putString(key,value);
      editor.commit();
    }

    @JavascriptInterface
    public String getPref(String key){
      SharedPreferences pref = mActivity.getSharedPreferences("Pref",Context.MODE_PRIVATE);
      // A key never set returns an empty string.
      String value = pref.getString(key,"");
      return value;
    }

    private void setChannel() {
        // 오레오 이상에서 notification 채널 생성
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist from Android 8.0 on, so earlier versions skip this.
            // Creating a channel whose id already exists does not reset the user's settings for
            // it, so repeated calls from the topic setters are allowed.
            NotificationManager notificationManager = (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);

          NotificationChannel channel = new NotificationChannel("channel_notify",
                "alarm", NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("알람");
            channel.enableLights(true);
            channel.setLightColor(Color.GREEN);
            channel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds, starting with a pause:
            // 100 off, 200 on, 100 off, 200 on.
            channel.setVibrationPattern(new long[]{100, 200, 100, 200});
            // VISIBILITY_PRIVATE hides the notification content on a secure lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @JavascriptInterface
    public void showMoviePlayInn(String info) {
        try {
            JSONObject obj = new JSONObject(info);
            Intent intent = new Intent();
            // Only nvrType is read to choose the download screen; the whole JSON string is passed
            // on unchanged as "data". Malformed JSON throws and is logged with nothing started.
            String nvrType = obj.optString("nvrType");

            switch (nvrType) {
                case "일반":
                    intent.setClass(mActivity, InnDownNvr.class);
                    break;
                case "PCNVR":
                    intent.setClass(mActivity, InnDownPcNvr.class);
                    break;
                case "NVR2":
                    intent.setClass(mActivity, InnDownNvr2.class);
                    break;
                default:
                    // Any other value, a missing key included since optString then gives an empty
                    // string, shows this toast and returns before an Intent is started.
                    Toast.makeText(mActivity,"접속 정보를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
            }

            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("data", info);
            // The result comes back under Constant.PARENT_MOVIE_DOWN_PAGE.
            mActivity.startActivityForResult(intent, Constant.PARENT_MOVIE_DOWN_PAGE);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dispatch as showMoviePlayInn, but to the Admin download screens, with the same request
     * code.
     */
    @JavascriptInterface public void showMoviePlayYoutube(String info) {
        try {
			JSONObject obj = new JSONObject(info);
			Intent intent = new Intent();
			
			String nvrType = obj.optString("nvrType");
            switch (nvrType) {
                case "일반":
                    intent.setClass(mActivity, AdminInnDownNvr.class);
                    break;
                case "PCNVR":
                    intent.setClass(mActivity, AdminInnDownPcNvr.class);
                    break;
                case "NVR2":
                    intent.setClass(mActivity, AdminInnDownNvr2.class);
                    break;
                default:
                    Toast.makeText(mActivity, "접속 정보를 찾을 수 없습니다.", Toast.LENGTH_SHORT).show();
                    return;
            }

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("data", info);

			mActivity.startActivityForResult(intent, Constant.PARENT_MOVIE_DOWN_PAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void movieDownloadHttp(String info) {
      try {
        JSONObject obj = new JSONObject(info);
        // Missing keys become empty strings through optString, so the download request is still
        // made with blanks rather than failing here.
        final String movieUrl = obj.optString("url");
        final String movieType = obj.optString("downType");
        final String inn = obj.optString("inning");
        final String cmCode = obj.optString("CMCode");

        // The permission request and dialogs need the main thread, so everything after JSON
        // parsing is posted there; a JSON error is caught before anything is posted.
        this.mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {

            PermissionListener permissionlistener = new PermissionListener() {
              @Override
              public void onPermissionGranted() {
                //권한 요청 성공
                //데이터 통신을 하기 전에 다시 한번 확인
                if(Connectivity.isConnectedMobile(mActivity)) {

                  // Shown only on a mobile connection; a yes starts the download, a no stops
                  // without a message.
                  AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                  alert.setTitle("확인");
                  alert.setMessage("데이터 요금이 발생할 수 있습니다.\n계속 하시겠습니까?");
                  //확인버튼
                  alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      downloadMovieWithHttp(movieUrl, movieType, inn, cmCode);
                    }
                  });
                  //아니오 버튼
                  alert.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
                    }
                  });
                  //알럿창 생성
                  alert.create().show();
                } else {
                  downloadMovieWithHttp(movieUrl, movieType, inn, cmCode);
                }

              }

              @Override
              public void onPermissionDenied(List<String> deniedPermissions) {
                //권한 요청 실패
                Toast.makeText(mActivity, "필수 권한을 거부하신 경우 영상을 다운로드 하실 수 없습니다.\n권한 설정은 [설정 > 앱 > 권한] 메뉴에서 변경하실 수 있습니다.", Toast.LENGTH_LONG).show();
              }
            };


            String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA,
            };

            String[] notiPermissions = {
                    Manifest.permission.POST_NOTIFICATIONS
            };

              // On Android 13 and later only the notification permission is requested; earlier
              // versions ask for the storage, phone, location and camera list instead. The
              // download starts only from the granted branch; a denial shows a toast and stops.
              TedPermission.create()
                      .setPermissionListener(permissionlistener)
                      .setDeniedMessage("필수 권한을 거부하시는 경우 파일을 업로드 또는 다운로드 하실 수 없습니다.\n권한 설정은 [ 설정 > 앱 > 권한 ] 메뉴에서 변경 하실 수 있습니다.")
                      .setPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? notiPermissions : permissions)
                      .check();

            }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    public void downloadMovieWithHttp(String movieUrl, String movieType, String inn, String cmCode){

        // The remote path uses the literal key REMOTE_FILE_PATH while the other extras use the
        // shared constants. From Android 8.0 a foreground start is used, which obliges the service
        // to call startForeground shortly after it starts.
        Intent serviceIntent = new Intent(mActivity.getApplicationContext(), HttpService.class);
        serviceIntent.setAction(DOWNLOAD_ACTION_START);
        serviceIntent.putExtra("REMOTE_FILE_PATH", movieUrl);
        serviceIntent.putExtra(VIDEO_TYPE, movieType);
        serviceIntent.putExtra(VIDEO_INN, inn);
        serviceIntent.putExtra(CMCODE, cmCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mActivity.startForegroundService(serviceIntent);
        } else {
            mActivity.startService(serviceIntent);
        }
    }

    public void downloadMovieWithFTP(String ftpHost,String ftpPort,String ftpUserName,String ftpPassword,String ftpFilePath,String ftpFileSize,String videoType,String videoInn,String cmCode){
        // FTP counterpart of downloadMovieWithHttp; every value, port and file size included, is
        // passed as a string under the FTP_* and video keys.
        Intent serviceIntent = new Intent(mActivity.getApplicationContext(), FtpService.class);
        serviceIntent.setAction(DOWNLOAD_ACTION_START);
        serviceIntent.putExtra(FTP_HOST, ftpHost);
        serviceIntent.putExtra(FTP_PORT, ftpPort);
        serviceIntent.putExtra(FTP_USER_NAME, ftpUserName);
        serviceIntent.putExtra(FTP_PASSWORD, ftpPassword);
        serviceIntent.putExtra(FTP_FILE_PATH, ftpFilePath);
        serviceIntent.putExtra(FTP_FILE_SIZE, ftpFileSize);
        serviceIntent.putExtra(VIDEO_TYPE, videoType);
        serviceIntent.putExtra(VIDEO_INN, videoInn);
        serviceIntent.putExtra(CMCODE, cmCode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.d("downloadMovieWithFTP" , "startForegroundService");
            mActivity.startForegroundService(serviceIntent);
        } else {
            Log.d("downloadMovieWithFTP" , "startService");
            mActivity.startService(serviceIntent);
        }
    }

    @JavascriptInterface
    public void movieDownloadFtp(String info) {
      try {
        JSONObject obj = new JSONObject(info);
        // Maps the page's keys to FTP parameters: userid to user name, ddns to host, plus
        // password, port, filePath, fileSize, downType, inning and CMCode; missing keys become
        // empty strings. The permission and data-charge steps match movieDownloadHttp.
        final String ftpUserName = obj.optString("userid");
        final String ftpPassword = obj.optString("password");
        final String ftpHost = obj.optString("ddns");
        final String ftpPort = obj.optString("port");
        final String ftpFilepath = obj.optString("filePath");
        final String ftpFilesize = obj.optString("fileSize");
        final String videoType = obj.optString("downType");
        final String videoInn = obj.optString("inning");
        final String cmCode = obj.optString("CMCode");

        // Posted to the main thread for the same reason as in movieDownloadHttp.
        this.mActivity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            PermissionListener permissionlistener = new PermissionListener() {
              @Override
              public void onPermissionGranted() {
                //권한 요청 성공

                //데이터 통신을 하기 전에 다시 한번 확인
                if(Connectivity.isConnectedMobile(mActivity)){
                  // Shown only on a mobile connection; on other connections the FTP download
                  // starts directly.
                  AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                  alert.setTitle("확인");
                  alert.setMessage("데이터 요금이 발생할 수 있습니다.\n계속 하시겠습니까?");
                  //확인버튼
                  alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      downloadMovieWithFTP(ftpHost,ftpPort,ftpUserName,ftpPassword,ftpFilepath,ftpFilesize,videoType,videoInn,cmCode);
                    }
                  });
                  //아니오 버튼
                  alert.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      dialog.cancel();
                    }
                  });
                  //알럿창 생성
                  alert.create().show();
                } else {
                  downloadMovieWithFTP(ftpHost,ftpPort,ftpUserName,ftpPassword,ftpFilepath,ftpFilesize,videoType,videoInn,cmCode);
                }
              }

              @Override
              public void onPermissionDenied(List<String> deniedPermissions) {
                //권한 요청 실패
                Toast.makeText(mActivity, "필수 권한을 거부하신 경우 영상을 다운로드 하실 수 없습니다.\n권한 설정은 [설정 > 앱 > 권한] 메뉴에서 변경하실 수 있습니다.", Toast.LENGTH_LONG).show();
              }
            };

            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.ACCESS_COARSE_LOCATION ,
                    Manifest.permission.ACCESS_FINE_LOCATION ,
                    Manifest.permission.CAMERA
            };

            String[] notiPermissions = {
                    Manifest.permission.POST_NOTIFICATIONS
            };

              TedPermission.create()
                      .setPermissionListener(permissionlistener)
                      .setDeniedMessage("필수 권한을 거부하시는 경우 파일을 업로드 또는 다운로드 하실 수 없습니다.\n권한 설정은 [ 설정 > 앱 > 권한 ] 메뉴에서 변경 하실 수 있습니다.")
                      .setPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? notiPermissions : permissions)
                      .check();
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    @JavascriptInterface
    public void isPushAgree(final String memCode) {
        SharedPreferences pref = mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE);
        // Asks only while receviedPush is 0; once 1 or -1 is stored, later calls do nothing.
        int isAgree = pref.getInt("receviedPush", 0);

        if (isAgree == 0) {
            AlertDialog.Builder alert = new AlertDialog.Builder(this.mActivity);
            alert.setMessage("큐홀 알림 수신을 동의하시겠습니까?");
            alert.setPositiveButton("동의", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    // The answer is stored only after the server logs it, inside reqPushLog.
                    reqPushLog(1, memCode);
                    dialogInterface.dismiss();
                }
            });
            alert.setNegativeButton("미동의", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    reqPushLog(-1, memCode);
                    dialogInterface.dismiss();
                }
            });

            alert.create().show();
        }
    }

    /**
     * Posts AgreeYN "Y" or "N" with MemCode to the consent log page and, only on HTTP 200, stores
     * isAgree as receviedPush. If the request fails the value stays 0, so the next isPushAgree
     * call asks again. Topic subscriptions are not changed on this path.
     */
    private void reqPushLog(final int isAgree, String memCode) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("AgreeYN", isAgree == 1 ? "Y" : "N");
        params.put("MemCode", memCode);

        new WebParam("http://www.cuehall.example/mob/code_behind/setPushAgreeLog.asp", params, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int statusCode, String html, int index) {
                if(statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        mActivity.getSharedPreferences("Message", Context.MODE_PRIVATE).edit().putInt("receviedPush", isAgree).commit();
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, 1000);
    }

    /**
     * Fetches the recording details for one CGCode in doInBackground and, back on the main thread
     * in onPostExecute, copies the first array element into a MovieData and opens the player
     * chosen by nvrType. MemCode is not read from the reply; the value given to the constructor is
     * used instead.
     */
    private class MovieDataRegTask extends AsyncTask<String, Void, String> {
        private LoadData loaddata;

        private String CGCode = null;
        private String MemCode = null;

        public MovieDataRegTask(String CGCode, String MemCode){
            this.CGCode = CGCode;
            this.MemCode = MemCode;
            loaddata = new LoadData();
        }

        /**
         * doInBackground(Params... params)
         *      Override this method to perform a computation on a background thread.
         */
        @Override
        protected String doInBackground(String... urls) {
            // On an IOException a message string is returned instead of data, and it reaches
            // onPostExecute like any other result.
            String result = null;
            // params comes from the execute() call: params[0] is the url.
            try{
                //데이터 가져오기
                result = loaddata.getJSONData(urls[0]);
            } catch(IOException e){
                return "Unable to retrieve web page. URL may be invalid.";
            }
            return result;
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {

            //정해진 데이터 형식으로 변환
            JSONArray data = loaddata.convertJSON(result);

            // Only the first element is used. An empty array matches neither branch, so nothing
            // opens and no toast is shown.
            if(data != null && data.length() > 0){
                try{
                    JSONObject jobj = data.getJSONObject(0);

                    MovieData movie = new MovieData();
                    // ComName is optional; every other field is required, and a missing one throws
                    // and ends in the failure toast.
                    if(!jobj.isNull("ComName"))
                        movie.ComName = jobj.getString("ComName");
                    movie.CGCode = jobj.getString("CGCode");
                    movie.ComCode = jobj.getString("ComCode");
                    movie.CBTCode = jobj.getString("CBTCode");
                    movie.STDate = jobj.getString("STDate");
                    movie.ETDate = jobj.getString("ETDate");
                    movie.GameDate = jobj.getString("GameDate");
                    movie.GameTime = jobj.getString("GameTime");
                    movie.CPResult1 = jobj.getString("CPResult1");
                    movie.CPName1 = jobj.getString("CPName1");
                    movie.CPScore1 = jobj.getString("CPScore1");
                    movie.CPHandy1 = jobj.getString("CPHandy1");
                    movie.CPResult2 = jobj.getString("CPResult2");
                    movie.CPName2 = jobj.getString("CPName2");
                    movie.CPScore2 = jobj.getString("CPScore2");
                    movie.CPHandy2 = jobj.getString("CPHandy2");
                    movie.apDomain = jobj.getString("apDomain");
                    movie.recorderPort = jobj.getString("recorderPort");
                    movie.recorderID = jobj.getString("recorderID");
                    movie.recorderPwd = jobj.getString("recorderPwd");
                    movie.cameraChannel = jobj.getString("cameraChannel");
                    movie.nvrIP = jobj.getString("nvrIP");
                    movie.nvrType=jobj.getString("nvrType");
                    movie.subtitleIP=jobj.getString("subtitleIP");
                    movie.subtitlePort=jobj.getString("subtitlePort");
                    movie.subtitleID=jobj.getString("subtitleID");
                    movie.subtitlePWD=jobj.getString("subtitlePWD");
                    movie.MLCode=jobj.getString("MLCode");
                    // MEMCode comes from the constructor argument, not from the reply.
                    movie.MEMCode = MemCode;

                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("movie", movie);
                    intent.putExtras(bundle);
                    intent.putExtra("CGCode", CGCode);
                    intent.putExtra("MemCode", MemCode);

                    // Same nvrType mapping as showMoviePlayRecord; this path adds no CLEAR_TOP
                    // flag to the Intent.
                    if (movie.nvrType.equals("PCNVR"))
                        intent.setClass(mActivity.getApplicationContext(), TimePlayBackActivity2.class);
                    else if (movie.nvrType.equals("NVR2"))
                        intent.setClass(mActivity.getApplicationContext(), NVR2.class);
                    else
                        intent.setClass(mActivity.getApplicationContext(), ShowMoviePlay.class);
                    mActivity.startActivity(intent);

                }catch (Exception e) {
                    e.printStackTrace();
                    // Shown for any parse or launch failure inside the try block.
                    Toast.makeText(mActivity.getApplicationContext(), "경기 영상을 가져오는데 실패했습니다. 잠시 후 다시 이용해주세요.", Toast.LENGTH_SHORT).show();
                } finally {
                    // Runs after both success and failure; System.gc only requests a collection
                    // and the VM may ignore it.
                    System.gc();
                }
            } else if(data == null) {
                // 받지 못했거나 읽을 수 없는 응답도 실패로 알린다.
                Toast.makeText(mActivity.getApplicationContext(), "경기 영상을 가져오는데 실패했습니다. 잠시 후 다시 이용해주세요.", Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPreExecute() {}
    }
}
