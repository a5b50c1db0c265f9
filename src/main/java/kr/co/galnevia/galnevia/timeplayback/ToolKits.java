package kr.co.galnevia.galnevia.timeplayback;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Error messages and logs of the NVR players.
 */
public class ToolKits {

    public static void showErrorMessage(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void writeLog(String msg) {
        Log.d("NetSDK", msg);
    }
}
