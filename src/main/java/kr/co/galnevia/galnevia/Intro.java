/*
 * Reads a DDNS host and start and end date-times from three text fields, merges them into a fixed
 * JSON template, copies the result into a MovieData and opens NVR2 with it. onCreate inflates the
 * layout and then calls init to look up the fields. start runs only from onClick when the clicked
 * view has the id R.id.start. If any field is empty, a toast is shown and nothing is launched. A
 * JSON error is caught and printed, so no screen opens in that case either.
 */
package kr.co.galnevia.galnevia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.subtitle.NVR2;

import org.json.JSONObject;

public class Intro extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set by init; they stay null until onCreate has run.
     */
    EditText mDDNS,mSt,mEt;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);
        // Must come after setContentView, because findViewById only searches the layout that has
        // already been inflated.
        init();
    }

    private void init(){
        mDDNS = findViewById(R.id.ddns);
        mSt = findViewById(R.id.stdate);
        mEt = findViewById(R.id.etdate);
    }
    private void start(){
        // No trim is done, so a field holding only spaces counts as filled. For example, " "
        // passes this check.
        if(!mDDNS.getText().toString().isEmpty() && !mSt.getText().toString().isEmpty() && !mEt.getText().toString().isEmpty()){
            try {
                // The template has a value for every key read below. Only apDomain, nvrIP, STDate
                // and ETDate are replaced with user input.
                String temp = "{"+
                        "  \"CGCode\" : \"30940942\","+
                        "  \"MemCode\" : \"M0254914\","+
                        "  \"movieInfo\" : {"+
                        "  \"ComCode\" : \"C00060\","+
                        "  \"ComName\" : \"샘플 클럽\","+
                        "  \"CBTCode\" : \"CBT00883\","+
                        "  \"STDate\" : \"2022-11-22 17:48:15\","+
                        "  \"ETDate\" : \"2022-11-22 17:51:45\","+
                        "  \"GameDate\" : \"11월22일\","+
                        "  \"GameTime\" : \"17:48\","+
                        "  \"CPResult1\" : \"승\","+
                        "  \"CPName1\" : \"PlayerA\","+
                        "  \"CPScore1\" : \"15\","+
                        "  \"CPHandy1\" : \"15\","+
                        "  \"CPResult2\" : \"패\","+
                        "  \"CPName2\" : \"PlayerB\","+
                        "  \"CPScore2\" : \"7\","+
                        "  \"CPHandy2\" : \"15\","+
                        "  \"apDomain\" : \"203.0.113.20\","+
                        "  \"recorderPort\" : \"5021\","+
                        "  \"recorderID\" : \"admin\","+
                        "  \"recorderPwd\" : \"PASSWORD\","+
                        "  \"cameraChannel\" : \"4\","+
                        "  \"nvrIP\" : \"203.0.113.20\","+
                        "  \"isTextOverlay\" : \"N\","+
                        "  \"nvrType\" : \"NVR2\","+
                        "  \"subtitleIP\" : \"203.0.113.20\","+
                        "  \"subtitlePort\" : \"5080\","+
                        "  \"subtitleID\" : \"admin\","+
                        "  \"subtitlePWD\" : \"PASSWORD\","+
                        "  \"MLCode\" : \"12932810\""+
                        "  },"+
                        "  \"movieType\" : \"전체\","+
                        "  \"inning\" : \"0\""+
                        "  }";
                JSONObject jsonData= new JSONObject(temp);

                JSONObject jsonMovie = jsonData.getJSONObject("movieInfo");
                // The DDNS text overwrites both apDomain and nvrIP, so both end up pointing at the
                // same host.
                jsonMovie.put("apDomain", mDDNS.getText().toString());
                jsonMovie.put("nvrIP", mDDNS.getText().toString());
                jsonMovie.put("STDate", mSt.getText().toString());
                jsonMovie.put("ETDate", mEt.getText().toString());
                MovieData movieData = new MovieData();
                // ComName and MemCode are guarded with isNull and keep their default "" if absent.
                // The other getString calls throw JSONException on a missing key, which jumps to
                // the catch and skips the launch.
                if(!jsonMovie.isNull("ComName"))
                    movieData.ComName = jsonMovie.getString("ComName");

                if(!jsonData.isNull("MemCode"))
                    movieData.MEMCode = jsonData.getString("MemCode");
                movieData.CGCode = jsonData.getString("CGCode");
                movieData.ComCode = jsonMovie.getString("ComCode");
                movieData.CBTCode = jsonMovie.getString("CBTCode");
                movieData.STDate = jsonMovie.getString("STDate");
                movieData.ETDate = jsonMovie.getString("ETDate");
                movieData.GameDate = jsonMovie.getString("GameDate");
                movieData.GameTime = jsonMovie.getString("GameTime");
                movieData.CPResult1 = jsonMovie.getString("CPResult1");
                movieData.CPName1 = jsonMovie.getString("CPName1");
                movieData.CPScore1 = jsonMovie.getString("CPScore1");
                movieData.CPHandy1 = jsonMovie.getString("CPHandy1");
                movieData.CPResult2 = jsonMovie.getString("CPResult2");
                movieData.CPName2 = jsonMovie.getString("CPName2");
                movieData.CPScore2 = jsonMovie.getString("CPScore2");
                movieData.CPHandy2 = jsonMovie.getString("CPHandy2");
                movieData.apDomain = jsonMovie.getString("apDomain");
                movieData.recorderPort = jsonMovie.getString("recorderPort");
                movieData.recorderID = jsonMovie.getString("recorderID");
                movieData.recorderPwd = jsonMovie.getString("recorderPwd");
                movieData.cameraChannel = jsonMovie.getString("cameraChannel");
                movieData.nvrIP = jsonMovie.getString("nvrIP");
                movieData.nvrType = jsonMovie.getString("nvrType");
                movieData.subtitleIP = jsonMovie.getString("subtitleIP");
                movieData.subtitlePort = jsonMovie.getString("subtitlePort");
                movieData.subtitleID = jsonMovie.getString("subtitleID");
                movieData.subtitlePWD = jsonMovie.getString("subtitlePWD");
                movieData.MLCode = jsonMovie.getString("MLCode");
                movieData.movieType = jsonData.getString("movieType");

                Intent intent = new Intent();
                // If NVR2 is already in the task, the activities above it are finished instead of
                // a new copy being stacked.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                Bundle bundle = new Bundle();
                // MovieData implements Serializable, so the whole object travels in the bundle
                // under the key "movie".
                bundle.putSerializable("movie", movieData);
                intent.putExtras(bundle);
                intent.putExtra("CGCode", jsonData.getString("CGCode"));
                // optString yields "" when MemCode is missing, whereas getString on the line above
                // would throw.
                intent.putExtra("MemCode", jsonData.optString("MemCode"));
                intent.setClass(getApplicationContext(), NVR2.class);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            Toast.makeText(getApplicationContext(),"DDNS, ST, ET확인해주세요",Toast.LENGTH_SHORT).show();
        }
    }
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.start) {
            start();
        }
    }
}
