/*
 * Reveals the admin speed layout, sets the save toggle from mData, and writes a match header with
 * a colored ball beside one player and that player's handicap. On a confirm request it builds a
 * dialog with the member name and request type. Its positive button sends codes, title, inning and
 * the two mSeek times to the server. The reply is shown on the UI thread, and status 200 sets the
 * activity result again.
 */
package kr.co.galnevia.galnevia.movieinndown;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.util.DefaultDialog;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

public class AdminInnDownPcNvr extends InnDownPcNvr {
    /**
     * Latest confirm dialog, replaced on each confirm and read for the title when submitting.
     */
    DefaultDialog mInnDownDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the caller RESULT_OK with the list path even if no request is ever sent.
        setResult(RESULT_OK, new Intent().putExtra("parentUrl", "/mob/youtube/mov_lst.asp"));
    }

    @Override
    public void childInit() {
        super.childInit();
        init();
    }

    private void init() {
        // Admin-only speed controls become visible before the data-driven setup below.
        findViewById(R.id.inndown_admin_speed_layout).setVisibility(View.VISIBLE);

       try {
           tempSaveButton(mData.getString("ChooseYN").equals("Y"));
           tempSaveVisible(mData.getString("ChooseActiveYN").equals("Y") ? View.VISIBLE : View.GONE);

           // A filled BallColor1 places the ball and CPHandy1 ahead of the first name. Otherwise
           // the ball and CPHandy2 go with the second name.
           if (!mData.getString("BallColor1").equals("")) {
               String color1;
               // 흰공 gives a white ball, and anything else a yellow one.
               if(!mData.getString("BallColor1").equals("흰공"))
                   color1 = "<font color='#F7FE2E'>●</font>";
               else
                   color1 = "<font color='#ffffff'>●</font>";

               mStvName.setHtml(String.format("%s (%s)%s<font color='#7A8490'> vs </font>%s",
                       color1, mData.getString("CPHandy1"), mData.getString("CPName1"), mData.getString("CPName2")));
           } else {
               String color2;
               if(!mData.getString("BallColor2").equals("흰공"))
                   color2 = "<font color='#F7FE2E'>●</font>";
               else
                   color2 = "<font color='#ffffff'>●</font>";
               mStvName.setHtml(String.format("%s<font color='#7A8490'> vs </font>(%s)%s %s",
                       mData.getString("CPName1"), mData.getString("CPHandy2"), mData.getString("CPName2"), color2));
           }
       }catch (Exception e){
           // Errors are printed only, leaving whatever was set before the failure.
           e.printStackTrace();
       }
    }

    @Override
    protected void setDialogVideoDownLoadConfirm() {
        // Old dialog is dismissed so only one confirm dialog stays open.
        if (mInnDownDialog != null)
            mInnDownDialog.dismiss();
        // A failed field lookup skips listener wiring and show, so no dialog appears.
        try {
            mInnDownDialog = new DefaultDialog(this);
            mInnDownDialog.setName(mData.getString("MemName"));
            mInnDownDialog.setType(mData.getString("ReqType"));
            mInnDownDialog.setNegativeBtnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            mInnDownDialog.setPositiveBtnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Submit keeps the dialog open and reports its own outcome.
                    setVideoDownloadApply();
                }
            });
            // No dialog is shown once the activity is finishing.
            if (!isFinishing())
                mInnDownDialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the start (index 0) and end (index 1) from mSeek, checks the title, and posts the
     * request without logging.
     */
    private void setVideoDownloadApply() {
        Calendar[] time = mSeek.getCalendar();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A missing title is prompted for, and no request is sent.
        if (mInnDownDialog.getTitle().equals("")) {
            setInnDailog("제목을 입력하세요.", false);
            return;
        }
        try {
            HashMap<String, Object> param = new HashMap<>();
            param.put("CGCode", mData.getString("CGCode"));
            param.put("MemCode", mData.getString("MemCode"));
            param.put("ComCode", mData.getString("ComCode"));
            // Inning falls back to 0 when SelInn is null or at most 0; 4 stays 4.
            param.put("Inning", (mData.isNull("SelInn") || mData.getInt("SelInn") <= 0)  ? 0 : mData.getInt("SelInn"));
            param.put("ReqType", mData.getString("ReqType"));
            param.put("Title", mInnDownDialog.getTitle());
            param.put("YCGCode", mData.getString("YCGCode"));
            param.put("StartTime", simpleDateFormat.format(time[0].getTime()));
            param.put("EndTime", simpleDateFormat.format(time[1].getTime()));
            new WebParam("http://www.cuehall.example/mob/youtube/code_behind/setYoutubeMovieDown.asp", param, new KbiURLConn.NetworkListener() {
                @Override
                public void onResult(final int netCode, String data, int reqCode) {
                    // The reply is moved to the UI thread before any dialog or result change.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (netCode == 200) {
                                setInnDailog("영상 다운로드 신청을 완료 하였습니다.", true);
                                Log.d("kbi", "전송 완료 : ");
                                // Success sets the same result as onCreate again.
                                setResult(RESULT_OK, new Intent().putExtra("parentUrl", "/mob/youtube/mov_lst.asp"));
                            } else {
                                Log.d("kbi", "전송 실패 : ");
                                // Any status but 200 shows the failure message.
                                setInnDailog("영상 다운로드 신청을 실패 하였습니다.", false);

                            }
                        }
                    });
                }
            }, 1000);
        } catch (Exception e) { e.printStackTrace(); }
    }
}
