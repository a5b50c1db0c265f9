/*
 * Acts as a pass-through launcher. It copies a fixed set of string extras from the incoming intent
 * to a MainActivity intent, starts MainActivity, and finishes itself so it leaves no entry on the
 * back stack.
 */
package kr.co.galnevia.galnevia;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class IntroActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle app_root_intro = getIntent().getExtras();
        Intent intent = new Intent(this, MainActivity.class);
        if(app_root_intro!=null){
            // getString returns null for a missing key, and that null is replaced with "", so
            // MainActivity always receives a non-null value.
            intent.putExtra("itemType", app_root_intro.getString("itemType") == null ? "" : app_root_intro.getString("itemType"));
            intent.putExtra("url", app_root_intro.getString("url") == null ? "" : app_root_intro.getString("url"));
            intent.putExtra("itemCode", app_root_intro.getString("itemCode") == null ? "" : app_root_intro.getString("itemCode"));
            intent.putExtra("ccCode", app_root_intro.getString("ccCode") == null ? "" : app_root_intro.getString("ccCode"));
            intent.putExtra("cgCode", app_root_intro.getString("cgCode") == null ? "" : app_root_intro.getString("cgCode"));
            intent.putExtra("comCode", app_root_intro.getString("comCode") == null ? "" : app_root_intro.getString("comCode"));
            intent.putExtra("webTitle", app_root_intro.getString("webTitle") == null ? "" : app_root_intro.getString("webTitle"));
            try
            {
                // Only this copy is wrapped in try. If it fails, the stack trace is printed and
                // parentUrl is left unset, while the earlier extras are still sent.
                intent.putExtra("parentUrl", app_root_intro.getString("parentUrl") == null ? "" : app_root_intro.getString("parentUrl"));

            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // setFlags replaces any flags on the intent rather than adding to them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
