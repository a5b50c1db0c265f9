/*
 * Downloads a list of scoreboard records as JSON from a playback server and overlays the record
 * that matches the current playback position onto an activity's views. init builds the request
 * URL, starts SubtitleTask on the thread pool and returns the shared subtitles list at once; the
 * task fills that list later. Each invalidate(long) call runs MyAsyncTask, whose post-execute step
 * picks a record by comparing tv_sec against starttime plus the elapsed seconds. It hands that
 * record to invalidate(subtitle), which shows one of four panels and fills it through invalidate1
 * to invalidate4.
 */
package kr.co.galnevia.galnevia.subtitle;

import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import kr.co.galnevia.galnevia.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubtitleView {

    private AppCompatActivity activity = null;
    /**
     * Replaced by init, appended to by SubtitleTask.onPostExecute and read by
     * MyAsyncTask.onPostExecute; both tasks touch it only in their post-execute steps, which run
     * on the UI thread.
     */
    private List<subtitle> subtitles = new ArrayList();
    private String ip = null;
    private String port = null;
    private String uid = null;
    private String pwd = null;
    private String camera_channel = null;
    /**
     * Base time that the elapsed seconds passed to invalidate(long) are added to before comparing
     * with each record's tv_sec, so it must share tv_sec's units.
     */
    private long starttime = 0;
    private long endtime = 0;
    /**
     * Holds the default value; init compares movieType against this same literal to choose
     * playback2.php over playback.php.
     */
    private String movieType = "이닝";

    /**
     * Reads the response body off the UI thread, then parses it into subtitle records in
     * onPostExecute on the UI thread.
     */
    private class SubtitleTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(String result) {

            // 다운로드한 JSON 배열을 자막 목록에 추가함.
            try {
                // A null result from a failed download, or any malformed element, ends in the
                // catch below; records added before the failing element stay in the list and the
                // rest are skipped.
                JSONArray jsonArr = new JSONArray(result);
                for (int c=0; c < jsonArr.length(); c++) {
                    JSONObject jsonObj = jsonArr.getJSONObject(c);
                    subtitle subtitle = new subtitle();

                    // Every key is read with a throwing getter, so one missing or mistyped field
                    // stops parsing at this element and the record is never added.
                    subtitle.billi_type = jsonObj.getInt("billi_type");
                    subtitle.billi_title = jsonObj.getString("billi_title");
                    subtitle.action = jsonObj.getInt("action");
                    subtitle.inning = jsonObj.getInt("inning");
                    subtitle.tv_sec = jsonObj.getLong("tv_sec");
                    subtitle.tv_usec = jsonObj.getLong("tv_usec");
                    subtitle.player = jsonObj.getInt("player");
                    subtitle.player1_ball = jsonObj.getInt("player1_ball");
                    subtitle.player1_score1 = jsonObj.getInt("player1_score1");
                    subtitle.player1_inning_score1 = jsonObj.getInt("player1_inning_score1");
                    subtitle.player1_name1 = jsonObj.getString("player1_name1");
                    subtitle.player1_icon1 = jsonObj.getString("player1_icon1");
                    subtitle.player1_handy1 = jsonObj.getString("player1_handy1");
                    subtitle.player1_avg1 = jsonObj.getString("player1_avg1");
                    subtitle.player1_hr1 = jsonObj.getString("player1_hr1");
                    subtitle.player1_match1 = jsonObj.getString("player1_match1");
                    subtitle.player1_score2 = jsonObj.getInt("player1_score2");
                    subtitle.player1_inning_score2 = jsonObj.getInt("player1_inning_score2");
                    subtitle.player1_name2 = jsonObj.getString("player1_name2");
                    subtitle.player1_icon2 = jsonObj.getString("player1_icon2");
                    subtitle.player1_handy2 = jsonObj.getString("player1_handy2");
                    subtitle.player1_avg2 = jsonObj.getString("player1_avg2");
                    subtitle.player1_hr2 = jsonObj.getString("player1_hr2");
                    subtitle.player1_match2 = jsonObj.getString("player1_match2");


                    // Appends through the field, not a captured reference, so records go into
                    // whichever list init installed last; the list init returned shows them only
                    // while it is still that list.
                    subtitles.add(subtitle);
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the whole body as one string, or null on any failure, such as a malformed URL, a
         * timeout, or an error status that makes getInputStream throw.
         */
        @Override
        protected String doInBackground(String... urls) {

            InputStream is = null;
            try {
                URL url = new URL(urls[0]); // 서버에서 읽어 오고자 하는 웹문서의 URL 주소를 이용해서 URL 객체를 얻어옵니다.
                HttpURLConnection conn = (HttpURLConnection) url.openConnection(); // HttpURLConnection 객체를 얻어옵니다.
                // Values are milliseconds: a read stalling 10 s or a connect taking 15 s throws,
                // and the method then returns null.
                conn.setReadTimeout(10000); // 타임아웃 시간을 설정합니다.
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("GET"); // 웹문서에 접근하기 위한 메소드를 설정. GET 방식으로 접근.
                conn.setDoInput(true); // 웹문서의 내용을 읽기 위한 설정.
                conn.connect(); //여기까지가 Connection 이고, connect 메소드가 실행됨에 따라 실질적으로 해당 URL에 접근하여 Connection을 형성하는 부분.

                is = conn.getInputStream(); // 해당 URL에서 데이터를 읽어오기 위한 InputStream 객체 생성.

                StringBuilder sb = new StringBuilder();
                // readLine drops line breaks, so a multi-line JSON body is joined without them,
                // which JSON parsing tolerates outside string values.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                String line;
                while ((line = rd.readLine()) != null) {
                    sb.append(line);
                }
                rd.close();

                // The finally block still runs after this return and closes the stream.
                return sb.toString();
            }catch(Exception e) {
                if (is != null) {
                    try {
                        is.close();
                    }catch(Exception e1) {
                    }
                }
            }finally {
                if (is != null) {
                    try {
                        is.close();
                    }catch(Exception e) {
                    }
                }
            }

            // Reached only after an exception; onPostExecute then receives null.
            return null;
        }
    }
    /**
     * One scoreboard record, read only by the invalidate methods. A record reaches the list only
     * after every getter has succeeded, so each listed record has all fields set.
     */
    public class subtitle {
        Integer billi_type;
        String billi_title;
        Integer action;
        Integer inning;
        Long tv_sec;
        Long tv_usec;
        Integer player;
        Integer player1_ball;

        Integer player1_score1;
        Integer player1_inning_score1;
        String player1_name1;
        String player1_icon1;
        String player1_handy1;
        String player1_avg1;
        String player1_hr1;
        String player1_match1;

        Integer player1_score2;
        Integer player1_inning_score2;
        String player1_name2;
        String player1_icon2;
        String player1_handy2;
        String player1_avg2;
        String player1_hr2;
        String player1_match2;
    }

    /**
     * Keeps the activity whose views the invalidate methods look up by id; no view is touched
     * until invalidate is called.
     */
    public SubtitleView(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Resets all state and starts the download, returning the new empty list right away; the list
     * fills only when SubtitleTask finishes, so a caller reading it immediately sees zero records.
     */
    public List<subtitle> init(String ip, String port, String uid, String pwd, String camera_channel, long starttime, long endtime, String movieType) {
        this.ip = ip;
        this.port = port;
        this.uid = uid;
        this.pwd = pwd;
        this.camera_channel = camera_channel;
        this.starttime = starttime;
        this.endtime = endtime;
        this.movieType = movieType;
        this.subtitles = new ArrayList();

        // uid and pwd pass through Uri.encode so reserved characters survive in the query;
        // camera_channel and both times are inserted unchanged.
        String URL = "http://" + ip + ":" + port + "/playback.php?uid=" + Uri.encode(uid) + "&pwd=" + Uri.encode(pwd) + "&camera_channel=" + camera_channel + "&starttime=" + starttime + "&endtime=" + endtime;
        // equals is called on this.movieType, so movieType must not be null.
        if (this.movieType.equals("이닝")) {
            URL = "http://" + ip + ":" + port + "/playback2.php?uid=" + Uri.encode(uid) + "&pwd=" + Uri.encode(pwd) + "&camera_channel=" + camera_channel + "&starttime=" + starttime + "&endtime=" + endtime;
        }

        try {
            // executeOnExecutor with the thread pool lets this download run alongside other
            // AsyncTasks instead of queuing behind them on the default serial executor.
            new SubtitleTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
        } catch (Exception e) {
        }
        // Returned before any record arrives; the same object is filled later only while the field
        // still refers to it.
        return subtitles;
    }

    /**
     * Takes seconds since starttime. It goes through MyAsyncTask so that the record selection and
     * view updates happen in onPostExecute on the UI thread.
     */
    public void invalidate(long ellapsed_sec)  {
        new SubtitleView.MyAsyncTask().executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR, ellapsed_sec);
    }

    public class MyAsyncTask extends AsyncTask<Long, Long, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(Long... arg0) {
            // Passes the value straight through; no work is done off the UI thread.
            return arg0[0];
        }

        @Override
        protected void onProgressUpdate(Long... values) {
        }

        @Override
        protected void onPostExecute(Long ellapsed_sec) {
            super.onPostExecute(ellapsed_sec);

            // Until the download has been parsed the list is empty and the call does nothing.
            if (subtitles == null || subtitles.size() <= 0)
                return;

            // 다음 자막의 시각이 현재 재생 위치에 도달하기 전의 자막을 선택함
            subtitle subtitle = subtitles.get(subtitles.size() - 1);
            // The scan relies on records arriving in ascending tv_sec order. Example: tv_sec 100,
            // 110, 120 with starttime 100 and ellapsed_sec 15 gives target 115; at i=0 the next
            // value 110 is below it, at i=1 the next value 120 reaches it, so the record at 110 is
            // shown.
            for (int i=0; i<subtitles.size()-1; i++) {
                // Comparison uses the next record, so a record whose tv_sec equals the target is
                // not yet chosen: with ellapsed_sec 10 the target 110 picks the record at 100.
                // Past the last value, e.g. ellapsed_sec 30, the last record stays chosen.
                if (subtitles.get(i + 1).tv_sec >= starttime + ellapsed_sec) {
                    subtitle = subtitles.get(i);
                    break;
                }
            }

            if (subtitle != null) {
                invalidate(subtitle);
            }
        }
    }

    /**
     * Hides all four panels first so that only the one for this record's billi_type is visible; a
     * billi_type outside 1 to 4 leaves all four hidden.
     */
    void invalidate(subtitle subtitle) {
        if (subtitle == null)
            return;

        // Exceptions from the view lookups or from invalidate1 to invalidate4 are caught and
        // printed here, which can leave a panel partly updated.
        try {
            activity.findViewById(R.id.fullscreen_content1).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.fullscreen_content2).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.fullscreen_content3).setVisibility(View.INVISIBLE);
            activity.findViewById(R.id.fullscreen_content4).setVisibility(View.INVISIBLE);

            switch (subtitle.billi_type) {
                case 1:
                    activity.findViewById(R.id.fullscreen_content1).setVisibility(View.VISIBLE);
                    invalidate1(subtitle);
                    break;
                case 2:
                    activity.findViewById(R.id.fullscreen_content2).setVisibility(View.VISIBLE);
                    invalidate2(subtitle);
                    break;
                case 3:
                    activity.findViewById(R.id.fullscreen_content3).setVisibility(View.VISIBLE);
                    invalidate3(subtitle);
                    break;
                case 4:
                    activity.findViewById(R.id.fullscreen_content4).setVisibility(View.VISIBLE);
                    invalidate4(subtitle);
                    break;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills panel 1 with the title, the inning, and for each side the name, total score and inning
     * score.
     */
    void invalidate1(subtitle subtitle) {
        ((TextView)activity.findViewById(R.id.subtitle_logo_text1)).setText(subtitle.billi_title.toString());

        ((TextView)activity.findViewById(R.id.subtitle_inning_num1)).setText(subtitle.inning.toString());

        // side1
        activity.findViewById(R.id.red_ball11).setVisibility(View.INVISIBLE);
        // Both markers are hidden first so only the side named by player ends up marked; a player
        // value other than 1 or 2 marks neither.
        activity.findViewById(R.id.red_ball12).setVisibility(View.INVISIBLE);
        ((TextView)activity.findViewById(R.id.subtitle_name11)).setText(subtitle.player1_name1.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score11)).setText(subtitle.player1_score1.toString());
        if (subtitle.player == 1) {
            activity.findViewById(R.id.red_ball11).setVisibility(View.VISIBLE);
        }

        ((TextView)activity.findViewById(R.id.subtitle_inning_score11)).setText(subtitle.player1_inning_score1.toString());

        // side2
        ((TextView)activity.findViewById(R.id.subtitle_name12)).setText(subtitle.player1_name2.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score12)).setText(subtitle.player1_score2.toString());
        if (subtitle.player == 2) {
            activity.findViewById(R.id.red_ball12).setVisibility(View.VISIBLE);
        }

        ((TextView)activity.findViewById(R.id.subtitle_inning_score12)).setText(subtitle.player1_inning_score2.toString());
    }


    /**
     * Fills panel 2 like invalidate1, with the title, inning, names, scores and marker, but sets
     * no inning-score views.
     */
    void invalidate2(subtitle subtitle) {
        ((TextView)activity.findViewById(R.id.subtitle_logo_text2)).setText(subtitle.billi_title.toString());

        ((TextView)activity.findViewById(R.id.subtitle_inning_num2)).setText(subtitle.inning.toString());

        // side1
        activity.findViewById(R.id.red_ball21).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.red_ball22).setVisibility(View.INVISIBLE);
        ((TextView)activity.findViewById(R.id.subtitle_name21)).setText(subtitle.player1_name1.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score21)).setText(subtitle.player1_score1.toString());
        if (subtitle.player == 1) {
            activity.findViewById(R.id.red_ball21).setVisibility(View.VISIBLE);
        }

        // side2
        ((TextView)activity.findViewById(R.id.subtitle_name22)).setText(subtitle.player1_name2.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score22)).setText(subtitle.player1_score2.toString());
        if (subtitle.player == 2) {
            activity.findViewById(R.id.red_ball22).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills panel 3 exactly as invalidate1 fills panel 1, including both inning scores.
     */
    void invalidate3(subtitle subtitle) {
        ((TextView)activity.findViewById(R.id.subtitle_logo_text3)).setText(subtitle.billi_title.toString());

        ((TextView)activity.findViewById(R.id.subtitle_inning_num3)).setText(subtitle.inning.toString());

        // side1
        activity.findViewById(R.id.red_ball31).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.red_ball32).setVisibility(View.INVISIBLE);
        ((TextView)activity.findViewById(R.id.subtitle_name31)).setText(subtitle.player1_name1.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score31)).setText(subtitle.player1_score1.toString());
        if (subtitle.player == 1) {
            activity.findViewById(R.id.red_ball31).setVisibility(View.VISIBLE);
        }

        ((TextView)activity.findViewById(R.id.subtitle_inning_score31)).setText(subtitle.player1_inning_score1.toString());

        // side2
        ((TextView)activity.findViewById(R.id.subtitle_name32)).setText(subtitle.player1_name2.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score32)).setText(subtitle.player1_score2.toString());
        if (subtitle.player == 2) {
            activity.findViewById(R.id.red_ball32).setVisibility(View.VISIBLE);
        }

        ((TextView)activity.findViewById(R.id.subtitle_inning_score32)).setText(subtitle.player1_inning_score2.toString());
    }

    /**
     * Fills panel 4 as invalidate2 fills panel 2: names, total scores and the marker, with no
     * inning-score views.
     */
    void invalidate4(subtitle subtitle) {
        ((TextView)activity.findViewById(R.id.subtitle_logo_text4)).setText(subtitle.billi_title.toString());

        ((TextView)activity.findViewById(R.id.subtitle_inning_num4)).setText(subtitle.inning.toString());

        // side1
        activity.findViewById(R.id.red_ball41).setVisibility(View.INVISIBLE);
        activity.findViewById(R.id.red_ball42).setVisibility(View.INVISIBLE);
        ((TextView)activity.findViewById(R.id.subtitle_name41)).setText(subtitle.player1_name1.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score41)).setText(subtitle.player1_score1.toString());
        if (subtitle.player == 1) {
            activity.findViewById(R.id.red_ball41).setVisibility(View.VISIBLE);
        }

        // side2
        ((TextView)activity.findViewById(R.id.subtitle_name42)).setText(subtitle.player1_name2.toString());
        ((TextView)activity.findViewById(R.id.subtitle_score42)).setText(subtitle.player1_score2.toString());
        if (subtitle.player == 2) {
            activity.findViewById(R.id.red_ball42).setVisibility(View.VISIBLE);
        }
    }
}
