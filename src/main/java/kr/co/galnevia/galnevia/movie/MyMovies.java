/*
 * Shows a list of recorded match videos for one of five days, today and the four before it, and
 * opens a player for the one tapped. onCreate reads the mode and a code from the launching intent,
 * labels the five date buttons and loads today; btnDateClick reloads for the chosen day.
 * LoadMovieData picks the member or club query from the mode and runs MovieDataRegTask, which
 * shows a progress dialog, fetches JSON through LoadData off the main thread and refills the
 * adapter. A tap beeps, asks for consent on mobile data, then showMovie stores a flag and launches
 * one of three player screens chosen by the movie's nvrType.
 */
package kr.co.galnevia.galnevia.movie;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.ListAdapterMovie;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.subtitle.NVR2;
import kr.co.galnevia.galnevia.subtitle.TimePlayBackActivity2;
import kr.co.galnevia.galnevia.timeplayback.Connectivity;
import kr.co.galnevia.galnevia.timeplayback.ShowMoviePlay;
import kr.co.galnevia.galnevia.util.LoadData;
import kr.co.galnevia.galnevia.util.myProgressDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMovies extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ListAdapterMovie listAdapterMovie;
    private LoadData loaddata;
    private myProgressDialog dialog;
    /**
     * Selects the query in LoadMovieData: 1 loads a member's videos and 2 loads a club's. With 0
     * or any other value nothing is loaded, and the list's empty view stays shown.
     */
    private int mode = 0;
    /**
     * Sent as MemCode or ComCode depending on mode; a missing extra becomes an empty string in
     * onCreate.
     */
    private String code="";
    Resources res;
    /**
     * Set on each tap and read by showMovie, which may run later from the data-charge dialog's
     * callback after onItemClick has returned.
     */
    MovieData _movie = null;
    /**
     * Created on the first tap and reused for later taps; onDestroy releases it.
     */
    private ToneGenerator toneG;
    int MY_MOVIE_VIDEO = 1;
    int MY_CLUB_VIDEO = 2;
    /**
     * Request code for every player launch. onActivityResult only forwards to super, so results
     * are not acted on here.
     */
    private static final int B_ACTIVITY = 0x0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_movies);
        res = getResources();

        mode = getIntent().getIntExtra("mode", 0);

        // My Movie 코드 또는 동호회 동영상 코드를 받아온다.
        code = getIntent().getStringExtra("code");
        if (code == null) code = "";

        loaddata = new LoadData();

        ActionBar actionbar = getSupportActionBar();
        // Replaces the default title with the custom layout, whose back button below behaves like
        // the system back key.
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(R.layout.action_bar);
        ImageButton btnBack = (ImageButton) getSupportActionBar().getCustomView().findViewById(R.id.action_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        listAdapterMovie = new ListAdapterMovie(this);
        listView = (ListView) findViewById(R.id.list_movies);
        // footer view를 생성한다
        View footerView = getLayoutInflater().inflate(R.layout.footer_layout, null, false);

        LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_view);
        listView.setEmptyView(emptyView);
        // The footer is added before setAdapter because older Android versions reject header or
        // footer views added after an adapter is set.
        listView.addFooterView(footerView);
        listView.setAdapter(listAdapterMovie);
        listView.setOnItemClickListener(this);

        // 날짜 버튼을 생성
        Button[] btnDate = new Button[5];
        // 현재 날짜를 생성
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date dateNow = new Date(System.currentTimeMillis());
        String strDate = simpleDateFormat.format(dateNow);

        // 달력을 생성
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateNow);
        // Starting five days back and adding one day before each label makes btn_date_0 four days
        // ago and btn_date_4 today; when today is the 15th, the buttons read 11 to 15. Only the
        // day of the month is shown.
        cal.add(Calendar.DAY_OF_MONTH, -5);

        for(int i=0; i<5; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);

            // Buttons are looked up by resource name, so the layout must define btn_date_0 through
            // btn_date_4.
            btnDate[i] = (Button) findViewById(getResources().getIdentifier("btn_date_" + i, "id", getPackageName()));
            simpleDateFormat = new SimpleDateFormat("dd");
            btnDate[i].setText(simpleDateFormat.format(cal.getTime()));
        }
        // 오늘 날짜의 경기 영상 목록을 불러온다
        LoadMovieData(strDate);
        // btn_date_4 is today, matching the date just loaded.
        Button btnDateNow = (Button) findViewById(R.id.btn_date_4);
        btnDateNow.setSelected(true);
        btnDateNow.setTextColor(getResources().getColor(R.color.dateSelected));
        btnDateNow.setPaintFlags(btnDateNow.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
    }


    /**
     * Clears the highlight from all five buttons first, so only the tapped one ends up selected.
     * Each button's day offset from today matches the labels set in onCreate; for example,
     * btn_date_1 is three days back.
     */
    public void btnDateClick(View view) {
        Button[] btnDate = new Button[5];
        for(int i=0; i<5; i++) {
            btnDate[i] = (Button) findViewById(getResources().getIdentifier("btn_date_" + i, "id", getPackageName()));
            btnDate[i].setSelected(false);
            btnDate[i].setTextColor(Color.WHITE);
            btnDate[i].setTypeface(null, Typeface.NORMAL);
        }
        // 날짜 포맷 설정
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // 캘린더 생성
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(System.currentTimeMillis()));
        Button btnDt = null;
        switch (view.getId()) {
            case R.id.btn_date_0:
                btnDt = btnDate[0];
                cal.add(Calendar.DATE, -4);
                break;
            case R.id.btn_date_1:
                btnDt = btnDate[1];
                cal.add(Calendar.DATE, -3);
                break;
            case R.id.btn_date_2:
                btnDt = btnDate[2];
                cal.add(Calendar.DATE, -2);
                break;
            case R.id.btn_date_3:
                btnDt = btnDate[3];
                cal.add(Calendar.DATE, -1);
                break;
            case R.id.btn_date_4:
                btnDt = btnDate[4];
                break;
            default:
                break;
        }

        // 선택된 버튼 정보를 설정
        btnDt.setSelected(true);
        btnDt.setTextColor(getResources().getColor(R.color.dateSelected));
        btnDt.setPaintFlags(btnDt.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);

        // The date is sent in yyyy-MM-dd form, the same format onCreate uses for today.
        String strDate = simpleDateFormat.format(cal.getTime());
        LoadMovieData(strDate);
    }

    /**
     * A new task is created on every call because an AsyncTask instance can be executed only once.
     */
    private void LoadMovieData(String strDate){
        String param="";
        MovieDataRegTask movieTask=null;

        if(mode==MY_MOVIE_VIDEO){
            param = "?MemCode=" + code + "&yyyyMMdd=" + strDate;
            movieTask = new MovieDataRegTask();
            movieTask.execute("https://www.sample-host.example/app/data/movie/loadMyMovieList.asp" + param);
        }else if (mode == MY_CLUB_VIDEO) {
            param = "?ComCode=" + code + "&yyyyMMdd=" + strDate;
            movieTask = new MovieDataRegTask();
            movieTask.execute("https://www.sample-host.example/app/data/movie/loadMyClubMovieList.asp" + param);
        }

    }



    @Override
    public void onResume() {
        super.onResume();


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        if (toneG != null)
            toneG.release();
        super.onDestroy();
    }




    private class MovieDataRegTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Stored in the outer field so that onPostExecute can dismiss it.
            dialog = myProgressDialog.show(MyMovies.this, "경기영상정보 로딩",
                    "로딩중입니다.", false, true, null);
            dialog.getWindow().setGravity(Gravity.CENTER);
        }

        @Override
        protected String doInBackground(String... urls) {

            try {
                // Runs off the main thread. A network failure returns an error text, which
                // onPostExecute receives like any other response.
                return loaddata.getJSONData(urls[0]);
            } catch (IOException e) {
                return "Unable to retrieve web page. URL may be invalid.";
            }

        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread. The previous date's rows are cleared before any are added,
            // so a failure after that point leaves a partial or empty list.
            JSONArray jsonArray = loaddata.convertJSON(result);
            try {
                // 기존의 컨텐츠를 제거한다
                listAdapterMovie.removeAll();
                // 데이터를 받아와서 처리한다.
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Each row needs every key read below. getString throws for a missing key,
                    // which ends the loop in the catch and keeps the rows already added.
                    MovieData movieData = new MovieData();
                    JSONObject obj = jsonArray.getJSONObject(i);

                    movieData.CGCode = obj.getString("CGCode");
                    movieData.ComCode = obj.getString("ComCode");
                    movieData.CBTCode = obj.getString("CBTCode");
                    movieData.STDate = obj.getString("STDate");
                    movieData.ETDate = obj.getString("ETDate");
                    movieData.GameDate = obj.getString("GameDate");
                    movieData.GameTime = obj.getString("GameTime");
                    movieData.CPResult1 = obj.getString("CPResult1");
                    movieData.CPName1 = obj.getString("CPName1");
                    movieData.CPScore1 = obj.getString("CPScore1");
                    movieData.CPHandy1 = obj.getString("CPHandy1");
                    movieData.CPResult2 = obj.getString("CPResult2");
                    movieData.CPName2 = obj.getString("CPName2");
                    movieData.CPScore2 = obj.getString("CPScore2");
                    movieData.CPHandy2 = obj.getString("CPHandy2");
                    movieData.apDomain = obj.getString("apDomain");
                    movieData.recorderPort = obj.getString("recorderPort");
                    movieData.recorderID = obj.getString("recorderID");
                    movieData.recorderPwd = obj.getString("recorderPwd");
                    movieData.cameraChannel = obj.getString("cameraChannel");
                    movieData.nvrIP = obj.getString("nvrIP");
                    movieData.subtitleIP = obj.getString("subtitleIP");
                    movieData.subtitlePort = obj.getString("subtitlePort");
                    movieData.subtitleID = obj.getString("subtitleID");
                    movieData.subtitlePWD = obj.getString("subtitlePWD");
                    movieData.nvrType = obj.getString("nvrType");

                    listAdapterMovie.add(movieData);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), "경기 영상을 가져오는데 실패했습니다. 잠시 후 다시 이용해주세요.", Toast.LENGTH_SHORT).show();

            } finally {
                // 메모리 정리를 위해서 사용
                System.gc();
            }

            // Dismissed after the try block, so the dialog closes whether parsing succeeded or
            // failed.
            dialog.dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        try {
            // Beep on tap, from one generator released with the screen. If the tone cannot be
            // played, the tap still proceeds.
            if (toneG == null)
                toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
        } catch (Exception e) {

        }

        // Kept in the field because the dialog's button callback calls showMovie later.
        _movie = listAdapterMovie.get(position);
        // On a mobile connection, playback waits for the user's consent; otherwise it starts at
        // once.
        if (Connectivity.isConnectedMobile(MyMovies.this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("확인");
            builder.setMessage("데이터 요금이 발생할 수 있습니다.\n계속 하시겠습니까?");
            builder.setPositiveButton("예", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // 플레이 화면으로 이동한다
                    showMovie();
                }
            });
            builder.setNegativeButton("아니요", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Declining closes the dialog and plays nothing.
                    dialog.cancel();
                    Toast.makeText(getApplicationContext(), "You chose a negative answer", Toast.LENGTH_LONG).show();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

        } else {
            showMovie();
        }

    }

    private void showMovie() {

        // The preferences file is named from four of the movie's fields joined by hyphens, so each
        // camera channel and time span gets its own file. For example, apDomain "d", channel "3",
        // STDate "s" and ETDate "e" give the name "d-3-s-e".
        SharedPreferences pref =
                getSharedPreferences(_movie.apDomain +
                                "-" + _movie.cameraChannel +
                                "-" + _movie.STDate +
                                "-" + _movie.ETDate,
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("call_by_movie_list", true);
        // commit writes synchronously, so the flag is stored before the player screen is started.
        editor.commit();

        // 가져온 정보로 화면에 이동
        if(_movie.nvrType.equals("일반")){
            Bundle bundle = new Bundle();
            Intent i = new Intent(getApplicationContext(), ShowMoviePlay.class);
            bundle.putSerializable("movie", _movie);
            i.putExtras(bundle);
            startActivityForResult(i, B_ACTIVITY);
        }else{
            Bundle bundle = new Bundle();
            Intent i = new Intent(getApplicationContext(), _movie.nvrType.equals("NVR2") ? NVR2.class : TimePlayBackActivity2.class);
            bundle.putSerializable("movie", _movie);
            i.putExtras(bundle);
            startActivityForResult(i, B_ACTIVITY);
        }
    }

}
