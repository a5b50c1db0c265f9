/*
 * Runs a full-screen remote that talks to a peer through a RabbitMQ broker. onCreate lays out the
 * screen and starts a background thread, which keeps a broker connection, consumes replies from
 * this device's own queue and publishes queued JSON commands to the peer's queue. Each button
 * builds a command on the UI thread, queues it through publishMessage and marks a reply as pending
 * in resultProcess. incomingMessageHandler clears that flag only for replies carrying the same
 * AuthCode. A Timer started by connect() animates the intro image until the first CONNECT reply,
 * then animates waiting dots for each command and offers to stop after repeated timeouts.
 */
package kr.co.galnevia.galnevia.remote;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import kr.co.galnevia.galnevia.R;

import org.json.JSONObject;

/**
 * The screen is kept on from onStart to onStop. onDestroy stops the animation timer and the broker
 * thread.
 */
public class RemoteControl extends AppCompatActivity {
    /**
     * These are the only values _turn takes; the turn, score and timer methods switch on them to
     * pick the player named in each message.
     */
    private static final int WHITE_PLAYER = 0;
    private static final int YELLOW_PLAYER = 1;
    /**
     * The peer's queue name, taken from the "CBTCode" extra; every outgoing command is published
     * to this queue.
     */
    private String tabRabbitMQID;
    /**
     * This device's reply queue: the peer code plus "m", so a code "A7" gives "A7m". The receive
     * thread declares and consumes it, and the CONNECT message sends it to the peer as MQID.
     */
    private String myRabbitMQID;
    /**
     * Set at the end of tryConnected; from then on remoteEnd asks before leaving and sends a
     * disconnect notice.
     */
    private boolean pushConnected = false;
    /**
     * Becomes true on the first CONNECT reply that is not a disconnect; connect() uses it to
     * choose the waiting-dots animation instead of the intro animation.
     */
    private boolean isConnected = false;
    /**
     * Embedded in every outgoing message and compared with each reply's AUTHCODE; replies carrying
     * another code are ignored completely.
     */
    private String AuthCode = "";
    /**
     * True from the moment a command is queued until a reply with the matching code arrives, or
     * until the user picks "no" in the timeout dialog. While it is true, isProcessing blocks new
     * commands and getTimeStamp reuses the last stamp.
     */
    private boolean resultProcess = false;
    /**
     * Counts waits that ran past 30 ticks without a reply. The first only stops the dots; the
     * second opens the stop dialog. A RESULT reply or the dialog's "no" resets it.
     */
    private int errorCount = 0;
    /**
     * The Handler belongs to the Looper of the thread that constructs it, which is the UI thread
     * here, so the view changes below are allowed. The receive thread only posts the raw text
     * under the "msg" key.
     */
    final Handler incomingMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("msg");
            try {
                // A malformed body or a missing key throws, and the catch below drops the message
                // without changing any state.
                JSONObject jsonObject = new JSONObject(message);
                String receiveAuthCode = jsonObject.getString("AUTHCODE");
                if (receiveAuthCode.equals(AuthCode)) {
                    // Any reply with the right code ends the pending state and hides the dots,
                    // whatever its FUNCTION, so the next command can be sent.
                    resetConnectDotImage();
                    resultProcess = false;
                    String function = jsonObject.getString("FUNCTION");
                    switch (function) {
                        case "CONNECT" :
                            String status = jsonObject.getString("OPERATION");
                            if (status.equals("DISCONNECTED")) {
                                Toast.makeText(getApplicationContext(), "연결이 종료되었습니다.", Toast.LENGTH_SHORT).show();
                                // A disconnect notice from the peer closes the remote; onDestroy
                                // then stops the timer and the receive thread.
                                finish();
                            }
                            else {
                                // Stops the intro animation. Later calls to connect() take the
                                // connected branch because isConnected is now true.
                                if (mTimer != null) mTimer.cancel();
                                isConnected = true;
                                Toast.makeText(getApplicationContext(), "연결되었습니다.", Toast.LENGTH_SHORT).show();
                                RelativeLayout intro = findViewById(R.id.intro);
                                RelativeLayout main = findViewById(R.id.main);
                                intro.setVisibility(View.INVISIBLE);
                                main.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "INIT" :
                            String operation = jsonObject.getString("OPERATION");
                            // The peer reports which features it allows. "TRUE" enables the timer
                            // or extension button and any other value disables it; both buttons
                            // start disabled in onCreate.
                            if (operation.equals("USERNAME")) {
                                String TimerUse = jsonObject.getString("TIMERUSE");
                                if (TimerUse.equals("TRUE")) {
                                    ImageButton button = (ImageButton)findViewById(R.id.remocon_button_timer);
                                    button.setEnabled(true);
                                }
                                else {
                                    ImageButton button = (ImageButton)findViewById(R.id.remocon_button_timer);
                                    button.setEnabled(false);
                                }
                                String Extension = jsonObject.getString("EXTENSION");
                                if (Extension.equals("TRUE")) {
                                    ImageButton button = (ImageButton)findViewById(R.id.remocon_button_extention);
                                    button.setEnabled(true);
                                }
                                else {
                                    ImageButton button = (ImageButton)findViewById(R.id.remocon_button_extention);
                                    button.setEnabled(false);
                                }
                                ImageView image = (ImageView) findViewById(R.id.remocon_status);
                                image.setImageResource(R.drawable.remocon_status_start);
                                image.setVisibility(View.VISIBLE);
                            }
                            break;
                        case "RESULT" :
                            // The wait is over: the dots timer stops, the OK mark appears
                            // (connect() hides it again on the next command) and the timeout count
                            // restarts.
                            if (mTimer != null) mTimer.cancel();
                            ImageView image = (ImageView) findViewById(R.id.remocon_status_ok);
                            image.setVisibility(View.VISIBLE);
                            errorCount = 0;
                            break;
                        // Other FUNCTION values change nothing beyond the pending flag and dots
                        // cleared above.
                        default :

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A single Timer drives both animations; connect() cancels the previous one before scheduling
     * a new one.
     */
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Set while the stop dialog is open. Ticks keep arriving but do nothing, so the dialog is not
     * opened a second time.
     */
    private boolean pauseTimer = false;
    /**
     * Tick counter. During the intro it cycles 0 to 4 as the image index; once connected it counts
     * ticks since the last command.
     */
    private int _connect = 0;
    /**
     * Counts intro ticks. Only the intro task changes it, so the slow-link message stays once it
     * has shown.
     */
    private int waitTime = 0;
    /**
     * The player that score, timer and extension commands apply to; the turn methods flip it.
     */
    private int _turn = WHITE_PLAYER;
    /**
     * Local running totals sent with each command. They have no bounds, so decrementing past zero
     * sends negative values.
     */
    private int _white_score = 0;
    private int _yellow_score = 0;
    int _time_status = 0;
    int _time_play = 0;

    /**
     * Vibration length, in milliseconds, for the timer and extension buttons.
     */
    private static final int _vibrate = 100;

    /**
     * Hands messages from the UI thread (putLast) to the receive thread (takeFirst). A failed send
     * is put back at the head, so after a reconnect it goes out before newer messages.
     */
    private BlockingDeque<String> queue = new LinkedBlockingDeque<String>();
    /**
     * Configured once in setupConnectionFactory; the receive thread opens a new connection from it
     * on every reconnect attempt.
     */
    ConnectionFactory factory = new ConnectionFactory();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.remote_control);

        tabRabbitMQID = getIntent().getStringExtra("CBTCode");
        myRabbitMQID = tabRabbitMQID + "m";
        AuthCode = getIntent().getStringExtra("AuthCode");
        Context context = getApplicationContext();
        Resources res = context.getResources();
        // All placement below scales positions from a reference canvas of Global.IMAGE_WIDTH by
        // Global.IMAGE_HEIGHT units to the real screen pixels.
        DisplayMetrics dpMetrics = res.getDisplayMetrics();
        int width = dpMetrics.widthPixels;
        int height = dpMetrics.heightPixels;

        ImageButton b;
        ImageView i;
        TextView t;
        RelativeLayout.LayoutParams lp;
        ViewGroup.LayoutParams vp;
        ViewGroup.MarginLayoutParams mlp;

        i = (ImageView)findViewById(R.id.logo);
        // Example: on a 1080-pixel-wide screen with a reference width of 720, the logo is
        // 1080*400/720 = 600 pixels wide and its left margin is (1080-600)/2 = 240, which centers
        // it. Multiplying before dividing keeps integer precision.
        int bwidth = width * 400 / Global.IMAGE_WIDTH;
        int bleft = (width - bwidth) / 2;
        int btop = height * 170 / Global.IMAGE_HEIGHT;
        // This pattern repeats for every view. Copy the current params to set margins, wrap them
        // as RelativeLayout params and apply them, then read back the applied object to set width
        // and height. The read-back is needed because the applied object replaces the one that was
        // copied.
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 55 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.connect);
        bwidth = width * 210 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 310 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 150 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        t = (TextView)findViewById(R.id.message1);
        btop = height * 485 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(t.getLayoutParams());
        mlp.setMargins(0, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        t.setLayoutParams(lp);
        vp = t.getLayoutParams();
        // message1 gets no left margin; only its size is scaled, and the text is centered inside
        // it.
        vp.width = width * 800 / Global.IMAGE_WIDTH;
        vp.height = height * 80 / Global.IMAGE_HEIGHT;
        t.setLayoutParams(vp);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        t = (TextView)findViewById(R.id.message2);
        btop = height * 565 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(t.getLayoutParams());
        mlp.setMargins(0, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        t.setLayoutParams(lp);
        vp = t.getLayoutParams();
        vp.width = width * 800 / Global.IMAGE_WIDTH;
        // message2's height follows its text, so the two-line slow-link notice set later still
        // fits.
        vp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
        t.setLayoutParams(vp);
        t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        b = (ImageButton)findViewById(R.id.button_cancel);
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Leaves the intro at once, without the confirmation dialog that remoteEnd shows.
                finish();
            }
        });
        bwidth = width * 201 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 990 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        b.setLayoutParams(lp);
        vp = b.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 155 / Global.IMAGE_HEIGHT;
        b.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_status_panel);
        bwidth = width * 500 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 51 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 210 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_status);
        btop = height * 118 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        // This left margin centers an image 210 units wide, the same width set just below.
        mlp.setMargins((width - width * 210 / Global.IMAGE_WIDTH) / 2, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 210 / Global.IMAGE_WIDTH;
        vp.height = height * 75 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_status_dot1);
        // The three dots share one centered spot and are then shifted by -30, 0 and +30 raw
        // pixels. The shift is not scaled, so the dots sit the same distance apart on every
        // screen.
        int dwidth = width * 13 / Global.IMAGE_WIDTH;
        bleft = (width - dwidth) / 2;
        btop = height * 215 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft-30, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = dwidth;
        vp.height = height * 13 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_status_dot2);
        bleft = (width - dwidth) / 2;
        btop = height * 215 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = dwidth;
        vp.height = height * 13 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_status_dot3);
        bleft = (width - dwidth) / 2;
        btop = height * 215 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft+30, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = dwidth;
        vp.height = height * 13 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_status_ok);
        bwidth = width * 128 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 222 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 70 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.turn_bar);
        btop = height * 362 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins((width - width * 500 / Global.IMAGE_WIDTH) / 2, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 500 / Global.IMAGE_WIDTH;
        vp.height = height * 116 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_turn_cancel);
        bleft = width * 115 / Global.IMAGE_WIDTH;
        btop = height * 380 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 80 / Global.IMAGE_WIDTH;
        vp.height = height * 80 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_turn_change);
        bleft = width * 505 / Global.IMAGE_WIDTH;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 80 / Global.IMAGE_WIDTH;
        vp.height = height * 80 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        b = (ImageButton)findViewById(R.id.remocon_button_turn);
        b.setOnClickListener(new View.OnClickListener(){
            // The click listener does nothing; this button's input goes to the
            // TurnMultiTouchListener, which is given this activity.
            public void onClick(View v){
            }
        });
        bwidth = width * 140 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 350 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        b.setLayoutParams(lp);
        vp = b.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 140 / Global.IMAGE_HEIGHT;
        b.setLayoutParams(vp);
        b.setOnTouchListener(new TurnMultiTouchListener(this));

        i = (ImageView)findViewById(R.id.score_bar);
        btop = height * 520 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins((width - width * 500 / Global.IMAGE_WIDTH) / 2, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 500 / Global.IMAGE_WIDTH;
        vp.height = height * 116 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_score_dec);
        bleft = width * 135 / Global.IMAGE_WIDTH;
        btop = height * 555 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 46 / Global.IMAGE_WIDTH;
        vp.height = height * 46 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_score_inc);
        bleft = width * 520 / Global.IMAGE_WIDTH;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 46 / Global.IMAGE_WIDTH;
        vp.height = height * 46 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        b = (ImageButton)findViewById(R.id.remocon_button_score);
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            }
        });
        // bwidth still holds the turn button's 140-unit width, so both round buttons have the same
        // size.
        btop = height * 508 / Global.IMAGE_HEIGHT;
        bleft = (width - bwidth) / 2;
        mlp = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        b.setLayoutParams(lp);
        vp = b.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 140 / Global.IMAGE_HEIGHT;
        b.setLayoutParams(vp);
        b.setOnTouchListener(new ScoreMultiTouchListener(this));

        i = (ImageView)findViewById(R.id.remocon_timecontrol);
        bleft = width * 510 / Global.IMAGE_WIDTH;
        dwidth = width * 126 / Global.IMAGE_WIDTH;
        // bleft is first the width of a 510-unit block and then the margin that centers that
        // block. The timer panel below reuses this margin, so the narrower time-control strip and
        // the panel start at the same left edge.
        bleft = (width - bleft) / 2;
        btop = height * 698 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = dwidth;
        vp.height = height * 20 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_timer_panel);
        btop = height * 715 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = width * 510 / Global.IMAGE_WIDTH;
        vp.height = height * 180 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        b = (ImageButton)findViewById(R.id.remocon_button_timer);
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(_vibrate); // in milliseconds
                time_start();
            }
        });
        bleft = width * 147 / Global.IMAGE_WIDTH;
        bwidth = width * 175 / Global.IMAGE_WIDTH;
        btop = height * 760 / Global.IMAGE_HEIGHT;
        dwidth = width * 175 / Global.IMAGE_WIDTH;
        mlp = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        b.setLayoutParams(lp);
        vp = b.getLayoutParams();
        vp.width = dwidth;
        vp.height = height * 90 / Global.IMAGE_HEIGHT;
        b.setLayoutParams(vp);
        // Stays disabled until an INIT/USERNAME reply carries TIMERUSE "TRUE".
        b.setEnabled(false);

        b = (ImageButton)findViewById(R.id.remocon_button_extention);
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Vibrator vibe = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(_vibrate); // in milliseconds
                time_add40();
            }
        });
        // Reuses btop and bwidth from the timer button, so the two buttons sit on one row at the
        // same size.
        bleft = width * 387 / Global.IMAGE_WIDTH;
        mlp = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        b.setLayoutParams(lp);
        vp = b.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 90 / Global.IMAGE_HEIGHT;
        b.setLayoutParams(vp);
        // Enabled only by an INIT/USERNAME reply with EXTENSION "TRUE".
        b.setEnabled(false);

        b = (ImageButton)findViewById(R.id.remocon_button_exit);
        b.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The exit button takes the same path as the back key.
                remoteEnd();
            }
        });
        bwidth = width * 360 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 960 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(b.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        b.setLayoutParams(lp);
        vp = b.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 130 / Global.IMAGE_HEIGHT;
        b.setLayoutParams(vp);

        i = (ImageView)findViewById(R.id.remocon_logo);
        bwidth = width * 173 / Global.IMAGE_WIDTH;
        bleft = (width - bwidth) / 2;
        btop = height * 1141 / Global.IMAGE_HEIGHT;
        mlp = new ViewGroup.MarginLayoutParams(i.getLayoutParams());
        mlp.setMargins(bleft, btop, 0, 0);
        lp = new RelativeLayout.LayoutParams(mlp);
        i.setLayoutParams(lp);
        vp = i.getLayoutParams();
        vp.width = bwidth;
        vp.height = height * 22 / Global.IMAGE_HEIGHT;
        i.setLayoutParams(vp);

        // Connecting comes after the layout because connect() and the reply handler look up these
        // views.
        tryConnected();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key only starts the exit prompt; the default handling would close the screen at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            remoteEnd();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void remoteEnd() {
        // Before tryConnected has run there is nothing to notify, so the screen simply closes.
        if (pushConnected) {
            DialogInterface.OnClickListener DialogListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (whichButton == DialogInterface.BUTTON_POSITIVE) {
                        String JSONDisconnect = "{\"FUNCTION\":\"CONNECT\", \"OPERATION\":\"DISCONNECTED\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        // Passing false queues the notice even while another command is still
                        // waiting for its reply, which the one-argument publishMessage would
                        // refuse.
                        publishMessage(JSONDisconnect, false);
                        finish();
                    }
                }
            };
            // 다이얼로그 생성
            AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
            alt_bld.setMessage("리모콘을 종료 하시겠습니까?");
            alt_bld.setPositiveButton("예", DialogListener);
            // The "no" choice runs the listener without effect, and the dialog just closes.
            alt_bld.setNegativeButton("아니요", DialogListener);
            alt_bld.show();
        } else {
            finish();
        }
    }

    /**
     * Restarts the 100 ms animation for the current phase. Before the first CONNECT reply it loops
     * the intro images; afterwards it shows waiting dots for a command and applies the timeout
     * rules.
     */
    private void connect() {
        if (mTimer != null) mTimer.cancel();
        // Resetting here makes the 30-tick limit count from this call, since each command calls
        // connect() just before it is queued.
        _connect = 0;

        if (isConnected) {
            // Hides the previous OK mark so a fresh wait shows only the dots.
            ImageView image = (ImageView) findViewById(R.id.remocon_status_ok);
            image.setVisibility(View.INVISIBLE);
            mTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            if (!pauseTimer) {
                                _connect++;
                                ImageView image1 = (ImageView) findViewById(R.id.remocon_status_dot1);
                                ImageView image2 = (ImageView) findViewById(R.id.remocon_status_dot2);
                                ImageView image3 = (ImageView) findViewById(R.id.remocon_status_dot3);
                                // Ticks 1, 2, 3 and 4 give remainders 1, 2, 3 and 0: one dot, two
                                // dots, no change (two dots stay), then none. The pattern then
                                // repeats.
                                switch (_connect % 4) {
                                    case 3:
                                        break;
                                    case 2:
                                        image1.setVisibility(View.VISIBLE);
                                        image2.setVisibility(View.VISIBLE);
                                        image3.setVisibility(View.INVISIBLE);
                                        break;
                                    case 1:
                                        image1.setVisibility(View.VISIBLE);
                                        image2.setVisibility(View.INVISIBLE);
                                        image3.setVisibility(View.INVISIBLE);
                                        break;
                                    case 0:
                                        image1.setVisibility(View.INVISIBLE);
                                        image2.setVisibility(View.INVISIBLE);
                                        image3.setVisibility(View.INVISIBLE);
                                        break;
                                    default:
                                        image1.setVisibility(View.VISIBLE);
                                        image2.setVisibility(View.VISIBLE);
                                        image3.setVisibility(View.VISIBLE);
                                        break;
                                }
                                // With a 100 ms delay and period, the 31st tick comes about 3.1 s
                                // after connect().
                                if (_connect > 30) {
                                    errorCount++;
                                    // The first timeout stops quietly; a second one in a row, with
                                    // errorCount at 2, asks the user. A RESULT reply in between
                                    // sets the count back to zero.
                                    if ( errorCount > 1 ) {
                                        pauseTimer = true;
                                        DialogInterface.OnClickListener DialogListener = new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                                if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                                                    if (mTimer != null) mTimer.cancel();
                                                    // Choosing "no" keeps the remote open. The timer
                                                    // stops and the count and pending flag clear, so the
                                                    // next press is sent normally.
                                                    pauseTimer = false;
                                                    errorCount = 0;
                                                    resultProcess = false;
                                                    resetConnectDotImage();
                                                    dialog.dismiss();
                                                } else if  (whichButton == DialogInterface.BUTTON_POSITIVE) {
                                                    String JSONDisconnect = "{\"FUNCTION\":\"CONNECT\", \"OPERATION\":\"DISCONNECTED\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                                                    // Choosing "yes" queues a disconnect even though a
                                                    // reply is pending, then closes the screen.
                                                    publishMessage(JSONDisconnect, false);
                                                    finish();
                                                }
                                            }
                                        };
                                        // 다이얼로그 생성
                                        AlertDialog.Builder alt_bld = new AlertDialog.Builder(RemoteControl.this);
                                        alt_bld.setMessage("인터넷 연결이 원활하지 않습니다. 리모컨 사용을 중지하고 점수판을 이용해 주세요.\n\n리모컨 사용을 중지하시겠습니까?");
                                        alt_bld.setPositiveButton("예", DialogListener);
                                        alt_bld.setNegativeButton("아니요", DialogListener);
                                        // The dialog cannot be dismissed by other means, so one of
                                        // the two buttons always runs and clears pauseTimer or
                                        // closes the screen.
                                        alt_bld.setCancelable(false);
                                        alt_bld.show();
                                    } else {
                                        if (mTimer != null) mTimer.cancel();
                                        resetConnectDotImage();
                                    }
                                }
                            }
                        }
                    });
                }
            };
            // Clears any pause left from an earlier dialog so the new task's ticks take effect.
            pauseTimer = false;
        } else {
            mTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ImageView i = (ImageView) findViewById(R.id.connect);
                            // Values 0 to 4 pick connect_1 to connect_5. The increment and modulo
                            // wrap 4 back to 0, so the five frames loop every half second.
                            switch (_connect) {
                                case 0:
                                    i.setImageResource(R.drawable.connect_1);
                                    break;
                                case 1:
                                    i.setImageResource(R.drawable.connect_2);
                                    break;
                                case 2:
                                    i.setImageResource(R.drawable.connect_3);
                                    break;
                                case 3:
                                    i.setImageResource(R.drawable.connect_4);
                                    break;
                                case 4:
                                    i.setImageResource(R.drawable.connect_5);
                                    break;
                            }
                            _connect++;
                            _connect = _connect % 5;
                            waitTime++;
                            // After 101 intro ticks, about 10 s without a CONNECT reply, message2
                            // shows the slow-link notice.
                            if (waitTime > 100) {
                                TextView t = findViewById(R.id.message2);
                                t.setText("통신이 원활하지 않습니다.\n잠시후 다시 이용해 주세요.");
                            }
                        }
                    });
                }
            };
        }
        mTimer = new Timer();
        // The Timer runs its task on its own thread, so each tick posts its work through
        // runOnUiThread, because views may only be touched on the UI thread.
        mTimer.schedule(mTask, 100, 100);
    }

    /**
     * Hides all three dots; used when a reply arrives, when a wait is dropped and after a single
     * timeout.
     */
    private void resetConnectDotImage() {
        ImageView image1 = (ImageView) findViewById(R.id.remocon_status_dot1);
        ImageView image2 = (ImageView) findViewById(R.id.remocon_status_dot2);
        ImageView image3 = (ImageView) findViewById(R.id.remocon_status_dot3);
        image1.setVisibility(View.INVISIBLE);
        image2.setVisibility(View.INVISIBLE);
        image3.setVisibility(View.INVISIBLE);
    }
    private void tryConnected() {
        AuthCode = getIntent().getStringExtra("AuthCode");
        // The factory is configured before receive() starts the thread that uses it. The CONNECT
        // message is queued first, so it is the first thing published once the broker connection
        // opens.
        setupConnectionFactory();
        connect();
        // 접속 정보를 중계용 서버에 보내준다.
        String userStatus = "\"MQID\":\"" + myRabbitMQID + "\"";
        String JSONConnect = "{\"FUNCTION\":\"CONNECT\", \"OPERATION\":\"CONNECTED\", \"AUTHCODE\":\"" + AuthCode + "\", " + userStatus + ", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
        // resultProcess is still false here, so the message is queued and stays pending until the
        // peer's CONNECT reply.
        publishMessage(JSONConnect);
        receive(incomingMessageHandler);
        pushConnected = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops ticks from touching a destroyed screen. Interrupting makes the receive
        // thread leave its loop and close the broker connection.
        if (mTimer != null) mTimer.cancel();
        if (receiveThread != null) receiveThread.interrupt();
    }

    /**
     * Gives the turn back without changing either score and reports the new player's current
     * score. With white to play and yellow at 7, it sends PLAYER YELLOW, SCORE 7.
     */
    public void turn_cancel(){
        if (isProcessing()) return;
        ImageView image = (ImageView) findViewById(R.id.remocon_status);
        image.setImageResource(R.drawable.remocon_status_turn_cancel);
        image.setVisibility(View.VISIBLE);
        switch(_turn){
            case WHITE_PLAYER : _turn = YELLOW_PLAYER;
                String JSON201 = "{\"FUNCTION\":\"TURN\",  \"OPERATION\":\"CANCEL\", \"PLAYER\":\"YELLOW\", " +
                        "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                // connect() runs before the message is queued, so the dots and the 30-tick limit
                // start with the send. The timestamp is built while resultProcess is still false,
                // so it is fresh.
                connect();
                publishMessage(JSON201);
                break;
            case YELLOW_PLAYER : _turn = WHITE_PLAYER;
                String JSON202 = "{\"FUNCTION\":\"TURN\",  \"OPERATION\":\"CANCEL\", \"PLAYER\":\"WHITE\", " +
                        "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON202);
                break;
        }
    }
    /**
     * Passes the turn and zeroes the incoming player's score, so this message always carries SCORE
     * "0".
     */
    public void turn_change(){
        if (isProcessing()) return;
        ImageView image = (ImageView) findViewById(R.id.remocon_status);
        image.setImageResource(R.drawable.remocon_status_turn);
        image.setVisibility(View.VISIBLE);
        switch(_turn){
            case WHITE_PLAYER : _turn = YELLOW_PLAYER;
                _yellow_score = 0;
                String JSON203 = "{\"FUNCTION\":\"TURN\",  \"OPERATION\":\"CHANGE\", \"PLAYER\":\"YELLOW\", " +
                        "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON203);
                break;
            case YELLOW_PLAYER : _turn = WHITE_PLAYER;
                _white_score = 0;
                String JSON204 = "{\"FUNCTION\":\"TURN\",  \"OPERATION\":\"CHANGE\", \"PLAYER\":\"WHITE\", " +
                        "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON204);
                break;
        }
    }
    /**
     * Changes only the current player's score by one and sends the new total; with no lower bound,
     * 0 becomes -1.
     */
    public void score_minus(){
        if (isProcessing()) return;
        ImageView image = (ImageView) findViewById(R.id.remocon_status);
        image.setImageResource(R.drawable.remocon_status_score_dec);
        image.setVisibility(View.VISIBLE);
        switch(_turn){
            case WHITE_PLAYER : _white_score--;
                String JSON206 = "{\"FUNCTION\":\"SCORE\", \"OPERATION\":\"DECREMENT\", \"PLAYER\":\"WHITE\", " +
                        "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON206);
                break;
            case YELLOW_PLAYER : _yellow_score--;
                String JSON208 = "{\"FUNCTION\":\"SCORE\", \"OPERATION\":\"DECREMENT\", \"PLAYER\":\"YELLOW\", " +
                        "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON208);
                break;
        }
    }
    /**
     * The mirror of score_minus: white at 4 sends INCREMENT with SCORE "5".
     */
    public void score_plus(){
        if (isProcessing()) return;
        ImageView image = (ImageView) findViewById(R.id.remocon_status);
        image.setImageResource(R.drawable.remocon_status_score_inc);
        image.setVisibility(View.VISIBLE);
        switch(_turn){
            case WHITE_PLAYER : _white_score++;
                String JSON205 = "{\"FUNCTION\":\"SCORE\", \"OPERATION\":\"INCREMENT\", \"PLAYER\":\"WHITE\", " +
                        "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON205);
                break;
            case YELLOW_PLAYER : _yellow_score++;
                String JSON207 = "{\"FUNCTION\":\"SCORE\", \"OPERATION\":\"INCREMENT\", \"PLAYER\":\"YELLOW\", " +
                        "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                connect();
                publishMessage(JSON207);
                break;
        }
    }
    /**
     * Toggles _time_play. At 0 it sends START and sets it to 1; at 1 it sends PAUSE and sets it to
     * 0. The flag flips when the command is sent, not when the reply arrives.
     */
    public void time_start(){
        if (isProcessing()) return;
        ImageView image = (ImageView) findViewById(R.id.remocon_status);
        image.setImageResource(R.drawable.remocon_status_timer);
        image.setVisibility(View.VISIBLE);
        switch(_time_play){
            case 0 : _time_play = 1;
                switch(_turn){
                    case WHITE_PLAYER : // 선수
                        String JSON301 = "{\"FUNCTION\":\"TIME\", \"OPERATION\":\"START\", \"PLAYER\":\"WHITE\", " +
                                "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON301);
                        break;
                    case YELLOW_PLAYER : // 후수
                        String JSON302 = "{\"FUNCTION\":\"TIME\", \"OPERATION\":\"START\", \"PLAYER\":\"YELLOW\", " +
                                "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON302);
                        break;
                }
                break;
            case 1 : _time_play = 0;
                switch(_turn){
                    case WHITE_PLAYER : // 선수
                        String JSON303 = "{\"FUNCTION\":\"TIME\", \"OPERATION\":\"PAUSE\", \"PLAYER\":\"WHITE\", " +
                                "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON303);
                        break;
                    case YELLOW_PLAYER : // 후수
                        String JSON304 = "{\"FUNCTION\":\"TIME\", \"OPERATION\":\"PAUSE\", \"PLAYER\":\"YELLOW\", " +
                                "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON304);
                        break;
                }
                break;
        }
    }
    /**
     * Sends the same EXTENSION/ADD40 command for the current player whether the timer is running
     * or paused, and leaves _time_play unchanged.
     */
    public void time_add40(){
        if (isProcessing()) return;
        ImageView image = (ImageView) findViewById(R.id.remocon_status);
        image.setImageResource(R.drawable.remocon_status_add40);
        image.setVisibility(View.VISIBLE);
        switch(_time_play){
            case 0 :
                switch(_turn){
                    case WHITE_PLAYER : // 선수
                        String JSON305 = "{\"FUNCTION\":\"EXTENSION\", \"OPERATION\":\"ADD40\", \"PLAYER\":\"WHITE\", " +
                                "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON305);
                        break;
                    case YELLOW_PLAYER : // 후수
                        String JSON306 = "{\"FUNCTION\":\"EXTENSION\", \"OPERATION\":\"ADD40\", \"PLAYER\":\"YELLOW\", " +
                                "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON306);
                        break;
                }
                break;
            case 1 :
                switch(_turn){
                    case WHITE_PLAYER : // 선수
                        String JSON305 = "{\"FUNCTION\":\"EXTENSION\", \"OPERATION\":\"ADD40\", \"PLAYER\":\"WHITE\", " +
                                "\"SCORE\":\"" + _white_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON305);
                        break;
                    case YELLOW_PLAYER : // 후수
                        String JSON306 = "{\"FUNCTION\":\"EXTENSION\", \"OPERATION\":\"ADD40\", \"PLAYER\":\"YELLOW\", " +
                                "\"SCORE\":\"" + _yellow_score + "\", \"AUTHCODE\":\"" + AuthCode + "\", \"TIMESTAMP\":\"" + getTimeStamp() + "\"}";
                        connect();
                        publishMessage(JSON306);
                        break;
                }
                break;
        }
    }
    /**
     * While a command awaits its reply, a new press only restarts the waiting dots (so a second
     * timeout shows the poor-connection dialog) and shows the toast; it changes nothing else.
     */
    private boolean isProcessing() {
        if (resultProcess) {
            connect();
            Toast.makeText(getApplicationContext(), "처리중입니다..", Toast.LENGTH_SHORT).show();
        }
        return resultProcess;
    }
    /**
     * Sends only when no reply is pending; otherwise it shows the busy toast and drops the
     * message.
     */
    void publishMessage(String message) {
        publishMessage(message, resultProcess);
    }
    /**
     * When processing is true the message is dropped with a toast. Otherwise the message is marked
     * pending and appended to the deque. The deque built with no capacity never fills, so putLast
     * does not block here.
     */
    void publishMessage(String message, boolean processing) {
        if (processing) {
            Toast.makeText(getApplicationContext(), "처리중입니다..", Toast.LENGTH_SHORT).show();
        } else {
            resultProcess = true;
            try {
                // 메시지에 인증 코드가 포함되어 있으므로 내용은 기록하지 않는다.
                Log.d("kbi", "[q] " + message.length());
                queue.putLast(message);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Sets the broker host and account once, before the receive thread opens any connection.
     * Exceptions are printed and do not stop the activity.
     */
    private void setupConnectionFactory() {
        try {
            factory.setHost("mq.relay.example");
            factory.setUsername("guest");
            factory.setPassword("guest");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The single broker thread, started by receive() and interrupted by onDestroy.
     */
    Thread receiveThread;
    /**
     * Loops until interrupted. Each pass connects, consumes this device's queue and publishes
     * queued messages to the peer; a failure waits 4 s and starts a new pass.
     */
    void receive(final Handler handler) {
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Connection connection = null;
                Channel channel = null;

                while (true) {
                    try {
                        // Each pass opens a fresh connection and channel; any failure from here on
                        // goes to the retry branch below.
                        connection = factory.newConnection();

                        channel = connection.createChannel();
                        // The queue is declared non-durable, non-exclusive and not auto-deleted
                        // before consuming, so it exists even if the peer has not created it.
                        // Redeclaring with the same settings has no effect.
                        channel.queueDeclare(myRabbitMQID, false, false, false, null);

                        DefaultConsumer consumer = new DefaultConsumer(channel) {
                            @Override
                            public void handleDelivery(String consumerTag, Envelope envelope,
                                                       AMQP.BasicProperties properties, byte[] body) throws IOException {
                                // Only the length is logged because replies carry the auth code.
                                String message = new String(body, "UTF-8");

                                Log.d("kbi", "[r] " + message.length());
                                Message msg = handler.obtainMessage();
                                Bundle bundle = new Bundle();
                                bundle.putString("msg", message);
                                msg.setData(bundle);
                                // Moves delivery to the UI thread, where the handler parses the
                                // reply.
                                handler.sendMessage(msg);
                            }
                        };
                        // With auto-acknowledge on, the broker drops each message once it is
                        // delivered, so a reply the handler ignores is not sent again.
                        channel.basicConsume(myRabbitMQID, true, consumer);

                        while (true) {
                            // Blocks until the UI thread queues a message; an interrupt while
                            // waiting throws InterruptedException and ends the thread.
                            String message = queue.takeFirst();

                            if (!message.isEmpty()) {
                                try {
                                    // Declares the peer's queue before each publish so it exists;
                                    // the default exchange "" routes by queue name and drops
                                    // messages that have no matching queue.
                                    channel.queueDeclare(tabRabbitMQID, false, false, false, null);
                                    channel.basicPublish("", tabRabbitMQID, null, message.getBytes());
                                } catch (Exception e) {
                                    // Putting the message back at the head and rethrowing makes
                                    // the outer catch reconnect and send it first next time.
                                    queue.putFirst(message);
                                    throw e;
                                }
                            }
                            // takeFirst only notices an interrupt while waiting, so it is checked
                            // again between messages.
                            if (Thread.currentThread().isInterrupted()) {
                                throw new InterruptedException();
                            }
                            Thread.sleep(1);
                        }
                    } catch (InterruptedException e) {
                        // Interruption is the only way out of the retry loop.
                        break;
                    } catch (Exception e) {
                        Log.d("", "Connection broken: " + e.getClass().getName());
                        // The broken pass's connection and channel close before the next pass opens new ones.
                        if (connection != null) connection.abort();
                        try {
                            // Waits 4 s between reconnect attempts; an interrupt during the wait
                            // also ends the thread.
                            Thread.sleep(4000);
                        } catch (InterruptedException e1) {
                            break;
                        }
                    }
                }
                // Closing runs after either break. If no connection was ever made, both are null, and
                // the exceptions are swallowed. The connection closes even if the channel close fails.
                try {
                    channel.close();
                } catch (Exception ignore) {
                }
                try {
                    connection.close();
                } catch (Exception ignore) {
                }
            }
        });
        receiveThread.start();
    }

    // 처리 중에는 직전 타임스탬프를 그대로 사용한다.
    private String _dateTime = "";
    /**
     * The first call is always fresh because _dateTime starts empty. A disconnect sent while a
     * command is pending carries that command's stamp.
     */
    public String getTimeStamp() {
        if (_dateTime.equals("") || !resultProcess) {
            _dateTime = _getTimeStamp();
        }
        return _dateTime;
    }
    public String _getTimeStamp() {
        SimpleDateFormat dateFormat = null;
        String dateTime = "";
        try {
            try {
                // The pattern gives 17 digits. URL-encoding leaves digits unchanged, and any
                // failure returns an empty string.
                dateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
                dateTime = dateFormat.format(System.currentTimeMillis());
                dateTime = URLEncoder.encode(dateTime, "utf-8");
            } catch (Exception e) {
                dateTime = "";
                Log.d("Error", e.getMessage());
            }
        } catch (Throwable ignore) {
        }
        return dateTime;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen stays on only while the remote is visible; onStop clears the flag so the
        // device can sleep once the screen is hidden.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    @Override
    protected void onStop() {
        super.onStop();
        getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
