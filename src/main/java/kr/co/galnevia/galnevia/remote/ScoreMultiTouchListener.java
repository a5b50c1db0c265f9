/*
 * Turns a sideways drag of the score button into a score decrement or increment on the
 * RemoteControl activity. While the finger moves, the button's left margin follows it inside a
 * band scaled from the 700-wide artwork. Reaching the left end calls score_minus and the right end
 * calls score_plus, each with a short vibration. The pressed flag then freezes the button until
 * the touch ends. On release, moveCenter clears the flag and starts a Timer that slides the button
 * back to the center in 10 px steps on the UI thread. Every position is derived from the display
 * size read once in the constructor.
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

// 리모컨 점수 조절 버튼 터치 이벤트 설정 리스너

public class ScoreMultiTouchListener implements View.OnTouchListener {
    private static final int _vibrate = 100;
    /**
     * Vertical position in artwork pixels, scaled by height/1200; for example, 508*1920/1200 = 812
     * px of top margin on a 1920-high screen.
     */
    private static final int _top = 508;
    public RemoteControl remoteControlActivity;
    private final Object lock = new Object();
    /**
     * Set once a drag reaches either end, so later moves are ignored until moveCenter clears it.
     */
    boolean pressed = false;
    /**
     * Fallback screen size, replaced by the real display metrics in the constructor.
     */
    int width = 1080;
    int height = 1920;
    private Timer mTimer;
    private TimerTask mTask;
    /**
     * Touch offset inside the button at ACTION_DOWN; subtracting it from raw X keeps the same grip
     * point under the finger.
     */
    private float mPrevX;
    private float mPrevY;

    public ScoreMultiTouchListener(RemoteControl remoteControl) {
        remoteControlActivity = remoteControl;

        //Size 구하는 부분
        DisplayMetrics displayMetrics = remoteControl.getApplicationContext().getResources().getDisplayMetrics();
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
    }


    /**
     * Starts a timer that walks the button's left margin back toward the center, and re-arms
     * dragging by clearing pressed.
     */
    private void moveCenter() {
        mTask = new TimerTask() {
            @Override
            public void run() {
                remoteControlActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton remoteButton = (ImageButton) remoteControlActivity.findViewById(R.id.remocon_button_score);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) remoteButton.getLayoutParams();

                        // The center margin is half of the screen width minus the
                        // 140-artwork-pixel button width; at width 1080 the button is 216 px wide,
                        // so center is (1080-216)/2 = 432.
                        int center = (width - width * 140 / Global.IMAGE_WIDTH) / 2;

                        // Steps 10 px per tick and clamps so the margin lands exactly on center;
                        // from 162 it takes 27 ticks to reach 432.
                        if (params.leftMargin < center) {
                            params.leftMargin += 10;

                            if (params.leftMargin > center)
                                params.leftMargin = center;
                        } else if (params.leftMargin > center) {
                            params.leftMargin -= 10;

                            if (params.leftMargin < center)
                                params.leftMargin = center;
                        } else {
                            // Reached only when the margin already equals center, so the slide
                            // stops on the tick after it arrives.
                            mTimer.cancel();
                        }

                        // Rebuilds the params with the scaled _top kept fixed while the left
                        // margin changes; setting new params makes the view lay out again.
                        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(remoteButton.getLayoutParams());
                        mlp.setMargins(params.leftMargin, _top * height / Global.IMAGE_HEIGHT, 0, 0);
                        remoteButton.setLayoutParams(new RelativeLayout.LayoutParams(mlp));    // 갱신 해야됨
                    }
                });
            }
        };
        // Stops a slide still running from the last release; its task would cancel only the new timer.
        if (mTimer != null) mTimer.cancel();
        mTimer = new Timer();
        // The first step runs after 100 ms and then every 3 ms; each tick posts to the UI thread
        // because views may only be changed there.
        mTimer.schedule(mTask, 100, 3);

        // Cleared right after scheduling, so a new drag may begin while the slide is still
        // running.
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
                    // Raw X is relative to the screen, so it does not shift as the button itself
                    // moves.
                    final float x = event.getRawX();

                    // Moves count only while the current margin is strictly between 105 and 485
                    // artwork pixels, which is 162 and 748 at width 1080. After a snap to either
                    // end this guard fails until moveCenter moves the button back inside.
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                    // 그리려는 위치가 내부일 때만 그려짐
                    if (width * 105 / Global.IMAGE_WIDTH < lParams.leftMargin && lParams.leftMargin < width * 485 / Global.IMAGE_WIDTH) {
                        // A proposed margin at or left of the left limit (x - mPrevX <= 162 at
                        // width 1080) snaps to that limit and counts as a minus.
                        if ((int) (x - mPrevX) <= width * 105 / Global.IMAGE_WIDTH) {
                            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
                            mlp.setMargins(width * 105 / Global.IMAGE_WIDTH, _top * height / Global.IMAGE_HEIGHT, 0, 0);
                            v.setLayoutParams(new RelativeLayout.LayoutParams(mlp));    // 갱신 해야됨

                            // The vibration runs on its own thread, and any exception from the
                            // service call is only printed.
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

                            // Fires once per drag, because pressed now blocks further moves.
                            remoteControlActivity.score_minus();
                        } else if ((int) (x - mPrevX) >= width * 485 / Global.IMAGE_WIDTH) {
                            // The right end mirrors the left one: the button snaps to 748 at width
                            // 1080 and then score_plus is called.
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

                            remoteControlActivity.score_plus();
                        } else {    // 내부에서
                            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(v.getLayoutParams());
                            // Between the limits the margin simply follows the finger, truncated
                            // to whole pixels.
                            mlp.setMargins((int) (x - mPrevX), _top * height / Global.IMAGE_HEIGHT, 0, 0);
                            v.setLayoutParams(new RelativeLayout.LayoutParams(mlp));  // 갱신 해야됨
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                // Both release and cancel start the return slide, so an interrupted gesture also
                // recenters the button.
                moveCenter();
                break;
            case MotionEvent.ACTION_CANCEL:
                moveCenter();
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }


}
