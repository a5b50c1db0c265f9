/*
 * Turns a sideways drag of the turn button into a turn_cancel or turn_change call on the
 * RemoteControl activity. During the drag the button's left margin tracks the finger within limits
 * scaled from the 700-wide artwork. Hitting the left limit calls turn_cancel and hitting the right
 * limit calls turn_change, each with a brief vibration. The pressed flag then stops further
 * tracking until the touch ends. On release, moveCenter resets the flag and uses a Timer to ease
 * the button back to the center on the UI thread. All positions come from the display size read in
 * the constructor.
 */
package kr.co.galnevia.galnevia.remote;

import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

import kr.co.galnevia.galnevia.R;

public class TurnMultiTouchListener implements View.OnTouchListener {
    private static final int _vibrate = 100;
    /**
     * Vertical position in artwork pixels, scaled by height/1200; on a 1920-high screen it becomes
     * 350*1920/1200 = 560 px.
     */
    private static final int _top = 350;
    public RemoteControl remoteControlActivity;
    private final Object lock = new Object();
    /**
     * Default screen size, overwritten by the display metrics in the constructor.
     */
    int width = 1080;
    int height = 1920;
    /**
     * Becomes true when either end is reached, blocking moves until moveCenter resets it.
     */
    boolean pressed = false;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Finger offset within the button at ACTION_DOWN, subtracted from raw X so the button stays
     * under the same point of the finger.
     */
    private float mPrevX;
    private float mPrevY;

    public TurnMultiTouchListener(RemoteControl remoteControl) {
        remoteControlActivity = remoteControl;

        //Size 구하는 부분
        DisplayMetrics displayMetrics = remoteControl.getApplicationContext().getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
    }

    /**
     * Clears pressed and schedules a slide of the turn button's left margin back to the horizontal
     * center.
     */
    private void moveCenter() {
        mTask = new TimerTask() {
            @Override
            public void run() {
                remoteControlActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton turnButton = (ImageButton) remoteControlActivity.findViewById(R.id.remocon_button_turn);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) turnButton.getLayoutParams();

                        // The center is half of the width minus the 140-artwork-pixel button; at
                        // width 1080 that is (1080-216)/2 = 432.
                        int center = (width - width * 140 / Global.IMAGE_WIDTH) / 2;

                        // Each tick moves 10 px toward center and clamps on overshoot; a margin of
                        // 748 needs 32 ticks to reach 432.
                        if (params.leftMargin < center) {
                            params.leftMargin += 10;

                            if (params.leftMargin > center)
                                params.leftMargin = center;
                        } else if (params.leftMargin > center) {
                            params.leftMargin -= 10;

                            if (params.leftMargin < center)
                                params.leftMargin = center;
                        } else {
                            // Runs only once the margin sits on center, which ends the slide.
                            mTimer.cancel();
                        }

                        // New params keep the top margin at the scaled _top while applying the
                        // stepped left margin, which makes the view lay out again.
                        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(turnButton.getLayoutParams());
                        mlp.setMargins(params.leftMargin, _top * height / Global.IMAGE_HEIGHT, 0, 0);
                        turnButton.setLayoutParams(new RelativeLayout.LayoutParams(mlp));    // 갱신 해야됨
                    }
                });
            }
        };
        // Stops a slide still running from the last release; its task would cancel only the new timer.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        // Waits 100 ms, then repeats every 3 ms; the work is posted to the UI thread because views
        // must be changed there.
        mTimer.schedule(mTask, 100, 3);

        // Reset immediately, so dragging can resume even before the slide has finished.
        synchronized (lock) {
            pressed = false;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //처음 터치한 좌표를 가져온다.
                mPrevX = event.getX();
                mPrevY = event.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                //현재 터치한 좌표를 가져와서 이동한만큼 이동시킨다.
                if (!pressed) {
                    // Screen-relative X, unaffected by the button's own movement.
                    final float x = event.getRawX();

                    // The guard below accepts moves only while the margin is strictly between 162
                    // and 748 at width 1080. Once the button is snapped to an end, it stays locked
                    // until the slide brings it back inside.
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    // 그리려는 위치가 내부일 때만 그려짐
                    if (width * 105 / Global.IMAGE_WIDTH < lParams.leftMargin && lParams.leftMargin < width * 485 / Global.IMAGE_WIDTH) {
                        // A target at or past the left limit snaps to 162 at width 1080 and
                        // triggers turn_cancel.
                        if ((int) (x - mPrevX) <= width * 105 / Global.IMAGE_WIDTH) {
                            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
                            mlp.setMargins(width * 105 / Global.IMAGE_WIDTH, _top * height / Global.IMAGE_HEIGHT, 0, 0);
                            v.setLayoutParams(new RelativeLayout.LayoutParams(mlp));    // 갱신 해야됨

                            // Vibrates off the touch thread; failures are printed and otherwise
                            // ignored.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        ((Vibrator) remoteControlActivity.getSystemService(remoteControlActivity.VIBRATOR_SERVICE)).vibrate(_vibrate);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            synchronized (lock) {
                                pressed = true;
                            }

                            // Called once per drag, since pressed is already set.
                            remoteControlActivity.turn_cancel();
                        } else if ((int) (x - mPrevX) >= width * 485 / Global.IMAGE_WIDTH) {
                            // At or past the right limit, the button snaps to 748 at width 1080
                            // and turn_change is called.
                            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
                            mlp.setMargins(width * 485 / Global.IMAGE_WIDTH, _top * height / Global.IMAGE_HEIGHT, 0, 0);
                            v.setLayoutParams(new RelativeLayout.LayoutParams(mlp));

                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    try {
                                        ((Vibrator) remoteControlActivity.getSystemService(remoteControlActivity.VIBRATOR_SERVICE)).vibrate(_vibrate);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();

                            synchronized (lock) {
                                pressed = true;
                            }

                            remoteControlActivity.turn_change();
                        } else {    // 내부에서
                            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
                            // Inside the limits the left margin is the finger position less the
                            // grip offset.
                            mlp.setMargins((int) (x - mPrevX), _top * height / Global.IMAGE_HEIGHT, 0, 0);
                            v.setLayoutParams(new RelativeLayout.LayoutParams(mlp));  // 갱신 해야됨
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Release or cancel both trigger the return slide to center.
                moveCenter();
                break;
            case MotionEvent.ACTION_CANCEL:
                moveCenter();
                break;
        }
        // Not consuming the event lets the view's own onTouchEvent handling run as well.
        return false;
    }


}
