package kr.co.galnevia.galnevia.remote;

import static kr.co.galnevia.galnevia.Pages.answer;
import static kr.co.galnevia.galnevia.Pages.lapse;
import static kr.co.galnevia.galnevia.Pages.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import kr.co.galnevia.galnevia.Pages;
import kr.co.galnevia.galnevia.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The scoreboard remote against the real broker; the test plays the scoreboard on queue CBT (reads) and CBT+"m" (replies). */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    /**
     * The queue the remote publishes to; the remote reads replies on this name plus "m".
     */
    private static final String CBT = "CBTTEST01";
    /**
     * The auth code handed to the remote; every reply carries it, and a message with another code
     * is ignored.
     */
    private static final String AUTH = "A1234";
    private Connection mConn;
    private Channel mCh;
    private ActivityController<RemoteControl> mController;
    private RemoteControl mActivity;

    @Before
    public void setUp() throws Exception {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("127.0.0.1");
        mConn = factory.newConnection();
        mCh = mConn.createChannel();
        // Deleting both queues first drops messages left by an earlier run, which take would
        // otherwise read as this test's.
        mCh.queueDelete(CBT);
        mCh.queueDelete(CBT + "m");
        // Declared non-durable, non-exclusive and not auto-delete;
        // aFailedPublishClosesItsConnection later redeclares it as durable.
        mCh.queueDeclare(CBT, false, false, false, null);
        // the page starts the remote through the bridge
        Pages page = new Pages();
        page.bridge.startRemoteControl(CBT, AUTH);
        ShadowActivity.IntentForResult next = shadowOf(page.host).getNextStartedActivityForResult();
        // Joining the class name and the request code lets one assert check both; 15231 is the
        // request code the bridge starts the remote with.
        assertEquals(RemoteControl.class.getName() + " 15231", next.intent.getComponent().getClassName() + " " + next.requestCode);
        mController = Robolectric.buildActivity(RemoteControl.class, next.intent).setup();
        mActivity = mController.get();
        // The first message is the remote's CONNECT, which tells the scoreboard its AUTHCODE and
        // the reply queue MQID, CBT+"m".
        JSONObject connect = take();
        assertEquals("CONNECT CONNECTED " + AUTH + " " + CBT + "m", connect.getString("FUNCTION") + " "
                + connect.getString("OPERATION") + " " + connect.getString("AUTHCODE") + " " + connect.getString("MQID"));
    }

    @After
    public void tearDown() throws Exception {
        mController.destroy();
        // The queues are deleted after the activity is destroyed so the next test starts without
        // messages.
        mCh.queueDelete(CBT);
        mCh.queueDelete(CBT + "m");
        mConn.close();
    }

    private JSONObject take() throws Exception {
        // A one-slot array lets the lambda hand out the message it fetched; basicGet with autoAck
        // true removes the message from the queue as it is read.
        GetResponse[] r = new GetResponse[1];
        until(() -> {
            try {
                return (r[0] = mCh.basicGet(CBT, true)) != null;
            } catch (Exception e) {
                // The condition cannot throw checked exceptions, so broker errors are rethrown
                // unchecked and fail the test.
                throw new RuntimeException(e);
            }
        });
        return new JSONObject(new String(r[0].getBody(), StandardCharsets.UTF_8));
    }

    private void reply(String function, String rest) throws Exception {
        // rest is spliced in before the closing brace and must start with a comma, e.g.
        // reply("CONNECT", ",\"OPERATION\":\"CONNECTED\"") sends
        // {"FUNCTION":"CONNECT","AUTHCODE":"A1234","OPERATION":"CONNECTED"}.
        String body = "{\"FUNCTION\":\"" + function + "\",\"AUTHCODE\":\"" + AUTH + "\"" + rest + "}";
        // The default exchange "" routes by queue name, so the body lands straight on CBT+"m".
        mCh.basicPublish("", CBT + "m", null, body.getBytes(StandardCharsets.UTF_8));
    }

    private interface Action {
        void run() throws Exception;
    }

    /** The command's FUNCTION OPERATION PLAYER SCORE; the scoreboard then answers RESULT and the OK mark shows. */
    private String command(Action action) throws Exception {
        action.run();
        // take reads the single message the action caused, and the RESULT reply answers it.
        JSONObject m = take();
        reply("RESULT", "");
        View ok = mActivity.findViewById(R.id.remocon_status_ok);
        // Waiting for the OK mark makes sure the remote has taken the RESULT before the next
        // command is tried.
        until(() -> ok.getVisibility() == View.VISIBLE);
        return m.getString("FUNCTION") + " " + m.getString("OPERATION") + " " + m.getString("PLAYER") + " " + m.getString("SCORE");
    }

    /** Drags a slider knob to x and lets go. */
    private View slide(int id, float x) {
        View knob = mActivity.findViewById(id);
        // All events carry time 0 and coordinates in the knob's frame: down at 0, then move and up
        // at x.
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
        return knob;
    }

    /** Drags a slider knob to x, lets go and waits until it is back in the centre. */
    private void drag(int id, float x) throws Exception {
        View knob = slide(id, x);
        int w = mActivity.getResources().getDisplayMetrics().widthPixels;
        // The centred left margin for a knob whose width is w*140/700: with w = 700 the knob is
        // 140 wide and the margin is (700 - 140) / 2 = 280.
        until(() -> ((RelativeLayout.LayoutParams) knob.getLayoutParams()).leftMargin == (w - w * 140 / 700) / 2);
    }

    @Test
    public void gesturesAndButtonsSendTheirCommands() throws Exception {
        // Using the screen width as x drags a knob fully right; x = 0 drags it fully left.
        int right = mActivity.getResources().getDisplayMetrics().widthPixels;
        reply("CONNECT", ",\"OPERATION\":\"CONNECTED\"");
        // The main panel becomes visible only once the scoreboard answers CONNECT CONNECTED.
        until(() -> mActivity.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        assertEquals("연결되었습니다.", ShadowToast.getTextOfLatestToast());

        // a message with another AUTHCODE is ignored; INIT enables the buttons as it says
        mCh.basicPublish("", CBT + "m", null, "{\"FUNCTION\":\"CONNECT\",\"OPERATION\":\"DISCONNECTED\",\"AUTHCODE\":\"other\"}".getBytes());
        // This INIT turns on the timer button and leaves extension off; isFinishing staying false
        // below shows that the DISCONNECTED with the other code was dropped.
        reply("INIT", ",\"OPERATION\":\"USERNAME\",\"TIMERUSE\":\"TRUE\",\"EXTENSION\":\"FALSE\"");
        View timer = mActivity.findViewById(R.id.remocon_button_timer);
        View extension = mActivity.findViewById(R.id.remocon_button_extention);
        until(timer::isEnabled);
        assertFalse(extension.isEnabled());
        assertFalse(mActivity.isFinishing());

        // The second drag falls inside this command, before the first is answered, so it sends
        // nothing and take still finds only the first message.
        assertEquals("SCORE INCREMENT WHITE 1", command(() -> {
            drag(R.id.remocon_button_score, right);
            // a second command before the reply only shows the toast
            drag(R.id.remocon_button_score, right);
            assertEquals("처리중입니다..", ShadowToast.getTextOfLatestToast());
        }));
        // Each expected string follows from the state earlier commands left: TURN CHANGE hands
        // play to YELLOW, so the next score decrement is YELLOW's, and TURN CANCEL returns to
        // WHITE.
        assertEquals("TURN CHANGE YELLOW 0", command(() -> drag(R.id.remocon_button_turn, right)));
        assertEquals("SCORE DECREMENT YELLOW -1", command(() -> drag(R.id.remocon_button_score, 0)));
        assertEquals("TURN CANCEL WHITE 1", command(() -> drag(R.id.remocon_button_turn, 0)));
        // The timer button toggles: its first press sends START, the second PAUSE.
        assertEquals("TIME START WHITE 1", command(() -> timer.performClick()));
        assertEquals("TIME PAUSE WHITE 1", command(() -> timer.performClick()));
        // A new INIT with EXTENSION TRUE enables the extension button.
        reply("INIT", ",\"OPERATION\":\"USERNAME\",\"TIMERUSE\":\"TRUE\",\"EXTENSION\":\"TRUE\"");
        until(extension::isEnabled);
        assertEquals("EXTENSION ADD40 WHITE 1", command(() -> extension.performClick()));

        // Back only asks; 예 on the exit button's prompt sends DISCONNECTED and closes
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling runs the back handling; the screen stays open, and the prompt it shows is
        // dismissed with the negative button.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mActivity.isFinishing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        mActivity.findViewById(R.id.remocon_button_exit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive answer on the exit prompt sends DISCONNECTED before the screen finishes.
        JSONObject bye = take();
        assertEquals("CONNECT DISCONNECTED " + AUTH, bye.getString("FUNCTION") + " " + bye.getString("OPERATION") + " " + bye.getString("AUTHCODE"));
        assertTrue(mActivity.isFinishing());
    }

    private String sent() throws Exception {
        JSONObject m = take();
        return m.getString("FUNCTION") + " " + m.getString("OPERATION") + " " + m.getString("AUTHCODE");
    }

    @Test
    public void unansweredCommandsLeadToThePoorConnectionDialog() throws Exception {
        int right = mActivity.getResources().getDisplayMetrics().widthPixels;
        String poor = "인터넷 연결이 원활하지 않습니다. 리모컨 사용을 중지하고 점수판을 이용해 주세요.\n\n리모컨 사용을 중지하시겠습니까?";
        reply("CONNECT", ",\"OPERATION\":\"CONNECTED\"");
        until(() -> mActivity.findViewById(R.id.main).getVisibility() == View.VISIBLE);

        // the scoreboard leaves the command unanswered: the first timeout passes quietly, a press
        // after it only restarts the wait, and its timeout asks; 아니요 lets the next command go out
        drag(R.id.remocon_button_score, right);
        assertEquals("SCORE INCREMENT " + AUTH, sent());
        // Moves the clock 3500 ms while the command stays unanswered.
        lapse(3500);
        drag(R.id.remocon_button_score, right);
        assertEquals("처리중입니다..", ShadowToast.getTextOfLatestToast());
        // The negative button is pressed on the poor-connection prompt, which keeps the screen
        // open.
        answer(poor, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(mActivity.isFinishing());
        drag(R.id.remocon_button_score, right);
        // After the negative answer the next drag goes out as a fresh command.
        assertEquals("SCORE INCREMENT " + AUTH, sent());

        // unanswered again: 예 tells the scoreboard that the remote left, and closes
        lapse(3500);
        drag(R.id.remocon_button_score, right);
        answer(poor, DialogInterface.BUTTON_POSITIVE);
        // The positive answer sends DISCONNECTED with the same auth code, and the screen then
        // closes.
        assertEquals("CONNECT DISCONNECTED " + AUTH, sent());
        assertTrue(mActivity.isFinishing());
    }

    /** The live threads whose names start with prefix. */
    private static Set<Thread> threads(String prefix) {
        // Thread.getAllStackTraces lists the live threads; names are matched by prefix, e.g.
        // "Timer-0" for a java.util.Timer thread.
        Set<Thread> out = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith(prefix))
                out.add(t);
        return out;
    }

    @Test
    public void aSecondDragWhileTheKnobSlidesBackLeavesNoTimerRunning() throws Exception {
        int w = mActivity.getResources().getDisplayMetrics().widthPixels;
        reply("CONNECT", ",\"OPERATION\":\"CONNECTED\"");
        until(() -> mActivity.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        // The Timer threads alive before the drags; the test ends once every Timer- thread is one
        // of these.
        Set<Thread> before = threads("Timer-");
        for (int id : new int[] {R.id.remocon_button_turn, R.id.remocon_button_score}) {
            // Each knob gets two slides in a row, so the second arrives while the knob may still
            // be returning from the first.
            slide(id, w * 350 / 700);
            slide(id, w * 400 / 700);
        }
        // both knobs come back and their slide timers end
        until(() -> before.containsAll(threads("Timer-")));
    }

    @Test
    public void aFailedPublishClosesItsConnection() throws Exception {
        reply("CONNECT", ",\"OPERATION\":\"CONNECTED\"");
        until(() -> mActivity.findViewById(R.id.main).getVisibility() == View.VISIBLE);
        // the scoreboard's queue is durable, so the remote's declare of it fails and it reconnects
        mCh.queueDelete(CBT);
        mCh.queueDeclare(CBT, true, false, false, null);
        // The RabbitMQ client names each connection's thread "AMQP Connection …", including the
        // remote's current one, so a thread leaving this set shows that a connection was closed.
        Set<Thread> before = threads("AMQP Connection");
        drag(R.id.remocon_button_score, mActivity.getResources().getDisplayMetrics().widthPixels);
        // the failed connection is closed (the remote then reconnects every 4 s)
        until(() -> !threads("AMQP Connection").containsAll(before));
    }

    @Test
    public void scoreboardDisconnectEndsTheScreen() throws Exception {
        // A DISCONNECTED from the scoreboard closes the screen with a toast and no prompt.
        reply("CONNECT", ",\"OPERATION\":\"DISCONNECTED\"");
        until(mActivity::isFinishing);
        assertEquals("연결이 종료되었습니다.", ShadowToast.getTextOfLatestToast());
    }
}
