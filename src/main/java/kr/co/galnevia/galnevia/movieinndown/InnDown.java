/*
 * An abstract screen that lets the user pick either the whole game video or one inning from the
 * JSON passed in the intent's "data" extra, choose a time range on a range seekbar, preview it and
 * submit a download request to the server. It can also toggle a temporary favourite or delete the
 * request. onCreate parses the JSON and asks for permissions (which ones depends on the SDK
 * level). Once they are granted, it creates the Movies folder, then runs init, initData, childInit
 * and setVideoInit in that order. The spinner position and mDownType together choose the time
 * span: position 0 is the full video, and position n is inning n. Subclasses supply the actual
 * playback through the abstract video methods.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.util.StyledTextView;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

import org.json.JSONObject;

abstract class InnDown extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener, OnRangeSeekbarChangeListener, OnRangeSeekbarFinalValueListener
{
    private final String TAG = InnDown.class.getSimpleName();

    /**
     * Recorder kinds that mNvrType can hold; it starts as NVR and is not changed in this class.
     */
    public final int NVR = 0;
    public final int PCNVR = 1;
    public final int NVR2 = 2;

    public int mNvrType = NVR;

    /**
     * Recorder connection values; initData copies them from recorderID, recorderPwd, nvrIP and
     * cameraChannel.
     */
    protected String mId;
    protected String mPw;
    protected String mIp;
    protected String mCh;
    /**
     * Both ports stay "0" until initData reads recorderPort and subtitlePort.
     */
    protected String mPort = "0";
    protected String mNvr2Port = "0";

    /**
     * Parsed copy of the "data" extra; it stays null if parsing fails, and then initData's catch
     * ends the activity.
     */
    protected JSONObject mData;
    /**
     * Backs the spinner directly: index 0 is the full video and index i is inning i, so the
     * adapter shows whatever initData adds here after notifyDataSetChanged.
     */
    protected List<String> mInningArr = new ArrayList();

    protected Spinner mInningSpinner;
    protected ArrayAdapter<String> mInningAdapter;
    protected BillRangeSeekBar mSeek;
    protected SurfaceView mVideoView;

    protected StyledTextView mTvDownCt;
    protected TextView mTvStartTime;
    protected TextView mTvEndTime;
    protected TextView mTvVideoStatus;
    protected TextView mTvSelTime;
    protected StyledTextView mStvName;
    protected TextView mTvDay;

    protected ImageView           mIcoInnDown;
    protected Button mBtPreview;

    private TextView mTvLodingTxt;
    private TextView mTvBackPlayIndicate;

    protected int mDownType = 0;    //0 전체영상 1 이닝영상
    protected int mDownFullCt = 0;  //전체 다운로드 가능횟수
    protected int mDownInnCt = 0;  //이닝 다운로드 가능횟수

    protected boolean mIsFullMovieDown = false; //전체영상 다운로드 여부
    protected boolean mIsInnMovieDown = false;  //이닝영상 다운로드 여부

    protected int mPrevSec = 15;
    /**
     * The last values finalValue received, kept so the next call can tell which thumb moved; both
     * start at 0.
     */
    private Number mPrevMin = 0;
    private Number mPrevMax = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inn_down);
        // Keeps the display awake while the video is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);



        //** 영상 데이터 받음..
        try
        {
            // If the extra is missing or malformed, the exception is only printed here, and the
            // failure shows up later in initData.
            mData = new JSONObject(getIntent().getStringExtra("data"));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        /**
         * 권한 획득
         */
        PermissionListener permissionListener = new PermissionListener()
        {
            @Override
            public void onPermissionGranted()
            {
                // Makes sure the public Movies directory exists; mkdir creates only that last
                // level.
                String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath();
                File folder = new File(path);

                if(!folder.exists())
                {
                    folder.mkdir();
                }

                // Order matters: init binds the views that initData fills, childInit runs after
                // the data is loaded, and setVideoInit runs last with views and data ready. If
                // initData calls finish, these later calls still run.
                init();
                initData();
                childInit();
                setVideoInit();
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions)
            {
                // A denial lists the refused permissions and closes the screen.
                Toast.makeText(InnDown.this, "권한이 거부되었습니다.\n" + deniedPermissions.toString(), Toast.LENGTH_SHORT).show();
                finish();
            }
        };


        // Storage permissions, requested below API 33.
        String[] useOld = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE
            , Manifest.permission.READ_EXTERNAL_STORAGE
        };

        // Permission set requested on API 33 (TIRAMISU) and above.
        String[] useNew = {
            Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
        };

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            TedPermission.create().setPermissionListener(permissionListener).setDeniedMessage("필수 권한을 거부하시는 경우 파일을 업로드 또는 다운로드 하실 수 없습니다.\n권한 설정은 [ 설정 > 앱 > 권한 ] 메뉴에서 변경 하실 수 있습니다.").setPermissions(useNew).check();
        else
            TedPermission.create().setPermissionListener(permissionListener).setDeniedMessage("필수 권한을 거부하시는 경우 파일을 업로드 또는 다운로드 하실 수 없습니다.\n권한 설정은 [ 설정 > 앱 > 권한 ] 메뉴에서 변경 하실 수 있습니다.").setPermissions(useOld).check();
    }

    /**
     * Empty hook for subclasses, run after initData and before setVideoInit.
     */
    public void childInit(){}

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        // Back is intercepted so the user must confirm leaving.
        showCloseDialog();
    }

    private void showCloseDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // mDownType 0 names the full video and any other value names an inning.
        String message = (mDownType == 0 ? "전체" : "이닝 ") + "영상 다운로드를 종료 하시겠습니까?.";
        dialog.setMessage(message);

        dialog.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which)
            {
                finish();
            }
        });
        dialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();     //닫기
            }
        });
        dialog.show();
    }

    @Override
    protected void onDestroy()
    {
        // Lets the subclass tear down its video before the framework's destroy runs.
        setVideoClear();
        super.onDestroy();
    }

    //** 각종 변수 바인딩
    private void init()
    {
        // Binds the views and attaches the listeners; this runs only after the permissions are
        // granted.
        mInningSpinner = (Spinner)findViewById(R.id.inn_sp_list);

        mTvDownCt = (StyledTextView) findViewById(R.id.inn_tv_down_ct);
        mTvVideoStatus = (TextView) findViewById(R.id.inn_tv_video_status);
        mTvStartTime = (TextView) findViewById(R.id.inn_tv_start_time);
        mTvEndTime = (TextView) findViewById(R.id.inn_tv_end_time);
        mTvSelTime = (TextView) findViewById(R.id.inn_tv_sel_time);
        mSeek = (BillRangeSeekBar)findViewById(R.id.inn_down_seekbar);
        mSeek.setOnRangeSeekbarChangeListener(this);
        mSeek.setOnRangeSeekbarFinalValueListener(this);
        // This 10-second minimum gap is replaced by 15 seconds in setTimeSeekBar.
        mSeek.setGap(10*1000);  //10초
        mVideoView = (SurfaceView)findViewById(R.id.video_view);

        mStvName = (StyledTextView)findViewById(R.id.inn_tv_name);
        mTvDay = (TextView) findViewById(R.id.inn_tv_m_d);

        mTvLodingTxt = (TextView) findViewById(R.id.video_loding_txt);
        mTvBackPlayIndicate = (TextView) findViewById(R.id.video_last_play_txt);

        // The adapter wraps mInningArr itself, not a copy, so initData only has to add items and
        // notify.
        mInningAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, mInningArr);
        mInningAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mInningSpinner.setPrompt("이닝선택");
        mInningSpinner.setAdapter(mInningAdapter);
        mInningSpinner.setOnItemSelectedListener(this);


        mBtPreview = (Button) findViewById(R.id.inn_bt_preview);

        mIcoInnDown = (ImageView) findViewById(R.id.inn_ico_downicon);
    }


    //**  최조 연동 데이터 바인딩
    private void initData()
    {
        try
        {
            // Adds "전체영상" only on the first pass, so N innings give N+1 entries; for example, 3
            // innings give 전체영상, 1 이닝, 2 이닝, 3 이닝. An empty innInfo leaves the list empty.
            for(int i = 0; i < mData.getJSONArray("innInfo").length(); i++)
            {
                if(i == 0)
                {
                    mInningArr.add("전체영상");
                }
                mInningArr.add("" + (i + 1) + " 이닝");
            }

            // The counts must be read before setVideoDownMode checks them.
            mDownFullCt = mData.getInt("DownCNTFull");
            mDownInnCt = mData.getInt("DownCNTInn");
            mInningAdapter.notifyDataSetChanged();

            // SelInn 0 opens in full-video mode. Any other value switches to inning mode and moves
            // the spinner to position SelInn, which maps to innInfo[SelInn-1]; a negative SelInn
            // selects position 0 while staying in inning mode.
            if(mData.getInt("SelInn") == 0)
            {
                mDownType = 0;
                setVideoDownMode();
            }
            else
            {
                mDownType = 1;
                setVideoDownMode();
                mInningSpinner.setSelection(mData.getInt("SelInn") > 0 ? mData.getInt("SelInn") : 0);
            }

            // Sets up the seekbar and time texts for the chosen span before the connection fields
            // are read.
            setInitDisplay();

            // Any missing key throws here and sends control to the catch, which closes the screen.
            mId = mData.getString("recorderID");
            mPw = mData.getString("recorderPwd");
            mIp = mData.getString("nvrIP");
            mCh = mData.getString("cameraChannel");
            mPort = mData.getString("recorderPort");
            mNvr2Port = mData.getString("subtitlePort");

            //영상의 다운여부가 Y일 경우만 다운이 가능
            mIsFullMovieDown = mData.getString("FullDownYN").equals("Y");
            // Only an exact "Y" allows that kind of download; any other value blocks it in
            // onClick.
            mIsInnMovieDown = mData.getString("InnDownYN").equals("Y");

            // Builds both team names with a grey "vs" between them as HTML markup.
            mStvName.setHtml(String.format("%s<font color='#7A8490'> vs </font>%s", mData.getString("CPName1"), mData.getString("CPName2")));
            mTvDay.setText(mData.getString("GameDate"));
        }
        catch(Exception e)
        {
            // Any parse or lookup failure in this method ends with a toast and finish.
            Toast.makeText(getApplicationContext(), "영상정보를 확인할 수 없습니다.", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Playback is supplied by subclasses; setVideoClear is called from onDestroy, and setVideoStop
     * from setInitDisplay.
     */
    protected abstract void setVideoInit();
    protected abstract void setVideoClear();
    protected abstract void setVideoStop();
    /**
     * onClick passes speed codes 1, -1, 2 and 3, where -1 comes from the 0.5x button.
     */
    abstract void videoSpeed(int speedType);

    //** 초기 동영상 선택값.. 주로 이닝 선택후 초기화할때..
    protected void setInitDisplay()
    {
        // Picks the absolute start and end of the full video or of the selected inning, depending
        // on mDownType.
        Calendar[] cal = null;

        if(mDownType == 0)
            cal = getFullCalendar();
        else
            cal = getInningCalendar();

        // With no valid span, the seekbar, texts and playback are left as they were.
        if(cal == null)
        {
            Toast.makeText(this, "영상의 시간을 찾을수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Resets the range, shows the new times, clears the status text and stops playback, in
        // that order.
        setTimeSeekBar(cal);
        setTimeText(cal);
        setViewStatus(false, "");
        setVideoStop();
    }

    //** 이닝 /전체 사용자 선택 시간을 시크바에 표시
    protected void setTimeSeekBar(Calendar[] cal)
    {
        mSeek.setMinValue(0);
        // Seekbar values are millisecond offsets from the span start; for example, 19:00:00 to
        // 19:30:00 gives a max of 1,800,000. Setting the max start value puts the right thumb at
        // the end, so the whole span starts out selected.
        mSeek.setMaxValue(cal[1].getTimeInMillis() - cal[0].getTimeInMillis());
        mSeek.setMaxStartValue(cal[1].getTimeInMillis() - cal[0].getTimeInMillis());

        // Gives the seekbar the absolute start and end millis alongside the relative range.
        mSeek.setStartEndTimeMill(cal[0].getTimeInMillis(), cal[1].getTimeInMillis());
        // Sets a 15-second gap between the thumbs.
        mSeek.setGap(15 * 1000);    //** 15초
        mSeek.apply();
    }

    //**  시크바 변경시에 발생 이닝 /전체 선택부분의 시작과 끝을 표시
    protected void setTimeText(final Calendar[] cal)
    {
        if(cal == null)
            return;

        // Formats a duration as HH:mm:ss by treating the millisecond offset as a UTC time after
        // the epoch; for example, 754,000 ms shows as 00:12:34. Offsets of 24 hours or more wrap
        // back to 00.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                Calendar[] baseCal;

                // Recomputes the base span on the UI thread so that both texts are offsets from
                // the start of the current full or inning span.
                if(mDownType == 0)
                    baseCal = getFullCalendar();
                else
                    baseCal = getInningCalendar();

                if(baseCal == null)
                    return;

                // 경과 시간을 HH:mm:ss 로 표시 (UTC 기준이라 시간대 보정 없음)
                mTvStartTime.setText(dateFormat.format(cal[0].getTimeInMillis() - baseCal[0].getTimeInMillis()));
                mTvEndTime.setText(dateFormat.format(cal[1].getTimeInMillis() - baseCal[0].getTimeInMillis()));
            }
        });
    }

    //** status bar update
    protected void setViewStatus(final boolean bIsPlay, final String text)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // The label is null until init runs after the permission grant, so early calls do
                // nothing.
                if(mTvLodingTxt != null)
                {
                    mTvLodingTxt.setText(text);
                }
            }
        });
    }

    //** 플레이 되었을 때.. 현재 플레이 시간 표시
    protected void setViewPlayTime(final boolean isBack, final int playSec)
    {
        runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // Splits seconds into hours, minutes and seconds; for example, 3725 gives minute
                // 62 and hour 1, which prints as 01:02:05 after the modulo steps.
                int minute = playSec / 60;
                int hour = minute / 60;
                int second = playSec;

                if(mTvVideoStatus != null)
                {
                    mTvVideoStatus.setText(String.format("%02d:%02d:%02d", hour, minute % 60, second % 60));
                }
            }
        });
    }

    /**
     * Empty hook that subclasses may override.
     */
    protected void setViewBtStatus(final String text){}

    //** 리모트 스피너 이닝/전체 존방시간 반환
    protected Calendar[] getInningCalendar()
    {
        Calendar[] cal = new Calendar[2];

        try
        {
            // Subtracts one because spinner index 0 is the full video; for example, position 2
            // reads innInfo[1]. Position 0 asks for index -1, which throws and makes the method
            // return null.
            JSONObject data = mData.getJSONArray("innInfo").getJSONObject(mInningSpinner.getSelectedItemPosition() - 1);

            // The date strings are parsed in the device's default time zone; both ends share it,
            // so their difference is not affected.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            cal[0] = Calendar.getInstance();
            cal[1] = Calendar.getInstance();

            cal[0].setTime(format.parse(data.getString("STDate")));
            cal[1].setTime(format.parse(data.getString("ETDate")));
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return cal;
    }

    //** 연동 결과에서 전체영상에 존방시간 반환
    protected Calendar[] getFullCalendar()
    {
        Calendar[] cal = new Calendar[2];

        try
        {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            cal[0] = Calendar.getInstance();
            cal[1] = Calendar.getInstance();

            // The full video uses the top-level STDate and ETDate instead of an inning entry.
            cal[0].setTime(format.parse(mData.getString("STDate")));
            cal[1].setTime(format.parse(mData.getString("ETDate")));

        }
        catch(Exception e)
        {
            e.printStackTrace();
            return null;
        }

        return cal;
    }

    //** 플레이 선택 (미리보기 버튼)
    protected void setVideoPlay(Calendar[] cal)
    {
        // The base version only hides the back-play indicator and clears the status; cal is not
        // used here.
        if(mTvBackPlayIndicate != null)
        {
            mTvBackPlayIndicate.setVisibility(View.GONE);
        }

        setViewStatus(false, "");
    }

    //** 뒤 플레이 미리보기 (뒤로보기버튼)
    protected void setVideoBackPlay(Calendar[] cal)
    {
        // Shows the indicator that marks playback from the range end; cal is not used here either.
        if(mTvBackPlayIndicate != null)
        {
            mTvBackPlayIndicate.setVisibility(View.VISIBLE);
        }

        setViewStatus(false, "");
    }


    /**
     * Shows a one-button message; when finished is true, pressing OK also closes the screen.
     */
    protected void setInnDailog(String title, final boolean finished)
    {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setMessage(title);
        alert_confirm.setPositiveButton("확인", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.cancel();
                if(finished)
                {
                    finish();
                }
            }
        });

        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * Confirming with 신청 sends the download request for the current seekbar range.
     */
    protected void setDialogVideoDownLoadConfirm()
    {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setMessage("영상다운로드를 진행하시겠습니까?");
        alert_confirm.setPositiveButton("신청", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                setVideoDownloadApply();
            }
        });
        alert_confirm.setNegativeButton("취소", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    /**
     * Confirming with 삭제 closes the dialog and calls tempDel.
     */
    protected void setDialogVideoDelConfirm()
    {
        AlertDialog.Builder alert_confirm = new AlertDialog.Builder(this);
        alert_confirm.setMessage("삭제를 진행하시겠습니까?");
        alert_confirm.setPositiveButton("삭제", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                tempDel();
            }
        });
        alert_confirm.setNegativeButton("취소", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
            }
        });
        AlertDialog alert = alert_confirm.create();
        alert.show();
    }

    //** 동영상 다운로드 신청
    private void setVideoDownloadApply()
    {
        // Takes the selected range from the seekbar as two calendars, which are formatted below
        // for the request.
        Calendar[] cal = mSeek.getCalendar();

        //** 전송용 날짜형식...
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("CGCode", mData.getString("CGCode"));
            map.put("MemCode", mData.getString("MemCode"));
            // The server receives the Korean words 전체 or 이닝, not the numeric type.
            map.put("downType", mDownType == 0 ? "전체" : "이닝");   // 전체, 이닝
            // The inning number is the raw spinner position, so it is 0 for the full video and n
            // for inning n.
            map.put("inning", mInningSpinner.getSelectedItemPosition());
            map.put("StartTime", format.format(cal[0].getTime()));
            map.put("EndTime", format.format(cal[1].getTime()));

            // The network callback is wrapped in runOnUiThread so the dialogs and setResult run on
            // the UI thread.
            new WebParam("http://www.cuescore.example/mob/movie/code_behind/set_download_movie_inn.asp", map, new KbiURLConn.NetworkListener() {
                @Override
                public void onResult(final int code, String result, int reqCode)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(code == 200)
                            {
                                setInnDailog("영상 다운로드 신청을 완료 하였습니다.", true);
                                // The result is set before the user presses OK and the dialog
                                // finishes the screen, so the caller receives parentUrl.
                                setResult(Activity.RESULT_OK, new Intent().putExtra("parentUrl", "/mob/movie/my_mov_detail.asp"));
                            }
                            else
                            {
                                setInnDailog("영상 다운로드 신청을 실패 하였습니다.", false);
                            }
                        }
                    });
                }
            }, 1000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //** 동영상 다운로드 표시 및 카운트 표시
    private void setVideoDownMode()
    {
        // 다운로드 가능한 카운트가 있어야함..
        if(mDownType == 0)
        {
            if(mDownFullCt <= 0)
            {
                Toast.makeText(getApplicationContext(), "전체영상 다운로드 가능 횟수가 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                mIcoInnDown.setImageResource(R.drawable.inning_down_ico_title_full);
                try
                {
                    // Shows the server's DownCNTFull string, not the parsed int; a failure here
                    // only leaves the text unchanged.
                    mTvDownCt.setHtml(String.format("%s<b>%s", "전체영상 다운가능 수 : ", mData.getString("DownCNTFull")));
                }
                catch(Exception e)
                {
                }
            }
        }
        else if(mDownType == 1)
        {
            if(mDownInnCt <= 0)
            {
                Toast.makeText(getApplicationContext(), "이닝영상 다운로드 가능 횟수가 없습니다.", Toast.LENGTH_SHORT).show();
                return;
            }
            else
            {
                mIcoInnDown.setImageResource(R.drawable.inning_down_ico_title);
                try
                {
                    // Same for inning mode, using the DownCNTInn string.
                    mTvDownCt.setHtml(String.format("%s<b>%s", "이닝영상 다운가능 수 : ", mData.getString("DownCNTInn")));
                }
                catch(Exception e)
                {
                }
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        // Both back controls go through onBackPressed, so they also ask for confirmation.
        switch(v.getId())
        {
            case R.id.inn_back: //타이틀 뒤로가기
            case R.id.inn_bt_back_2: //인터랙티브 뒤로가기
                onBackPressed();
                break;

            case R.id.inn_bt_preview:   //화면 미리 보기
                setVideoPlay(mSeek.getCalendar());
                break;

            case R.id.inn_bt_back_preview: //뒤로보기
                setVideoBackPlay(mSeek.getCalendar());
                break;

            case R.id.inn_bt_download:  //다운로드
            {
                //** 전체류일 경우가 ture, 이닝이고 ture일 경우도 가능
                if(mDownType == 0 && !mIsFullMovieDown)
                {
                    Toast.makeText(getApplicationContext(), "전체영상은 1일 1회만 다운로드 가능합니다.(다운가능 수를 확인해주세요.)", Toast.LENGTH_SHORT).show();
                }
                else if(mDownType == 1 && !mIsInnMovieDown)
                {
                    Toast.makeText(getApplicationContext(), "이닝영상 다운로드를 신청하실 수 없습니다.(다운가능 수를 확인해주세요.)", Toast.LENGTH_SHORT).show();
                }
                else
                {
                    setDialogVideoDownLoadConfirm();
                }
                break;
            }
            case R.id.inn_down_speed_1x:
                videoSpeed(1);
                break;

            case R.id.inn_down_speed_05:
                videoSpeed(-1);
                break;

            case R.id.inn_down_speed_2x:
                videoSpeed(2);
                break;

            case R.id.inn_down_speed_3x:
                videoSpeed(3);
                break;

            case R.id.inn_down_del:
                setDialogVideoDelConfirm();
                break;

            case R.id.inn_down_temp_save:
                tempSave();
                break;
        }
    }

    /**
     * Toggles the temporary favourite for YCGCode on the server; a ChooseYN of "Y" in the reply
     * means it is now chosen.
     */
    public void tempSave()
    {
        try
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("YCGCode", mData.getString("YCGCode"));

            new WebParam("http://www.cuescore.example/mob/youtube/code_behind/setChooseMovie.asp", map, new KbiURLConn.NetworkListener() {
                @Override
                public void onResult(final int code, final String result, int reqCode)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(code == 200)
                            {
                                try
                                {
                                    JSONObject jData = new JSONObject(result);
                                    String ChooseYN = jData.getString("ChooseYN");

                                    // Updates the star button and shows whether the favourite was
                                    // added or removed.
                                    tempSaveButton(ChooseYN.equals("Y"));
                                    setInnDailog(ChooseYN.equals("Y") ? "임시 즐겨찾기 등록완료!" : "임시 즐겨찾기 해제완료!", false);
                                }
                                catch(Exception e)
                                {e.printStackTrace();}

                                Log.d("kbi", "전송 완료 : ");
                                // Runs on any 200 response, even if the reply JSON could not be
                                // read.
                                setResult(Activity.RESULT_OK, new Intent().putExtra("parentUrl", "/mob/youtube/mov_lst.asp"));
                            }
                            else
                            {
                                Log.d("kbi", "전송 실패 : ");
                                setInnDailog("임시 즐겨찾기 등록실패!", false);
                            }
                        }
                    });

                }
            }, 1000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the request for YCGCode; on success, the dialog closes the screen once OK is
     * pressed.
     */
    public void tempDel()
    {
        try
        {
            HashMap<String, Object> map = new HashMap<>();
            map.put("YCGCode", mData.getString("YCGCode"));

            new WebParam("http://www.cuescore.example/mob/youtube/code_behind/delYoutubeReq.asp", map, new KbiURLConn.NetworkListener() {
                @Override
                public void onResult(final int code, String result, int reqCode)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(code == 200)
                            {
                                try
                                {
                                    setInnDailog("삭제완료!", true);
                                }
                                catch(Exception e)
                                {e.printStackTrace();}

                                // Tells the caller which list page to reload after the deletion.
                                setResult(Activity.RESULT_OK, new Intent().putExtra("parentUrl", "/mob/youtube/mov_lst.asp"));
                            }
                            else
                            {
                                setInnDailog("삭제실패!", false);
                            }
                        }
                    });

                }
            }, 1000);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a red filled star when chosen and a black empty star otherwise; it can be called from
     * any thread.
     */
    public void tempSaveButton(final boolean isChosen)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Button btn = (Button)findViewById(R.id.inn_down_temp_save);
                btn.setText(isChosen ? "★" : "☆");
                btn.setTextColor(isChosen ? Color.RED : Color.BLACK);
            }
        });
    }

    /**
     * Takes a View visibility constant such as VISIBLE or GONE.
     */
    public void tempSaveVisible(final int visible)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                findViewById(R.id.inn_down_temp_save).setVisibility(visible);
            }
        });
    }

    //******************************
    //**          이벤트 영역
    //******************************
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
    {
        // Spinner position 0 is the full video and any other position is an inning.
        if(position == 0)
            mDownType = 0;
        else
            mDownType = 1;


        // Rechecks the download count, resets the range to the new span, then starts a preview of
        // that range.
        setVideoDownMode();
        setInitDisplay();
        setVideoPlay(mSeek.getCalendar());


    }

    @Override
    public void onNothingSelected(AdapterView<?> parent)
    {

    }

    //** 시크바 선택면 발생
    @Override
    public void valueChanged(Number minValue, Number maxValue)
    {
        // Refreshes the start and end texts live while a thumb is dragged.
        setTimeText(mSeek.getCalendar());
    }

    //** 시크바 영위 값 선택후 발행
    @Override
    public void finalValue(Number minValue, Number maxValue)
    {
        // A change in the left thumb previews from the range start, otherwise a change in the
        // right thumb previews from the end; if both change, only the first case runs. Because
        // both start at 0, the first move of the right thumb alone triggers back play.
        if(mPrevMin.intValue() != minValue.intValue())
        {
            setVideoPlay(mSeek.getCalendar());
        }
        else if(mPrevMax.intValue() != maxValue.intValue())
        {
            setVideoBackPlay(mSeek.getCalendar());
        }

        // Stores the values for the comparison on the next release.
        mPrevMin = minValue;
        mPrevMax = maxValue;
    }

    /**
     * Shows a server connection error on the UI thread; closing the dialog also closes the screen.
     */
    public void showVideoErrorDialog()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(InnDown.this);
                alertDialog.setMessage("클럽 영상서버 연결이 원활하지 않습니다.\n클럽에 문의 해주세요.");
                alertDialog.setPositiveButton("닫기", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    }
                );

                alertDialog.show();
            }
        });
    }

}
