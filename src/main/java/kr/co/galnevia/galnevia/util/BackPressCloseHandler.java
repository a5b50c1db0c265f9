package kr.co.galnevia.galnevia.util;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The first back press shows a toast. A second press within 2000 ms finishes the activity.
 * backKeyPressedTime starts at 0, so the first press always takes the first branch, and toast is
 * set before the finishing branch can run.
 */
public class BackPressCloseHandler {
    private AppCompatActivity activity;
    private Toast toast;
   /*
     마지막으로 '뒤로' 버튼을 누른 시간, 처음에는 0
    */
   private long backKeyPressedTime = 0;

    // 생성자 선언
    public BackPressCloseHandler(AppCompatActivity context){
        activity = context;
    }

    // 종료 메소드
    public void onBackPressed() {
        //현재시간을 체크해서 2000ms(2초)보다 시간초과일 경우
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            // 백버튼 눌려진 시간을 현재시간으로 갱신.
            backKeyPressedTime = System.currentTimeMillis();
            showGuide(); // 2초를 넘었으므로 '뒤로' 버튼 누르라고 토스트메세지 호출.
            return;
        }
        //만약 2초이내라면 버튼을 누른 시간이 2000(2초)보다 작기 때문에 if문에 걸리지 않고 바로 아래 코드를 실행.
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
            // 입력받은 activity 종료 ex. mainActivity
            activity.finish();
            // 토스트 메세지 종료
            toast.cancel();
        }
    }
    public void showGuide() {
        toast = Toast.makeText(activity, "'뒤로'버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
        //보여줌.
        toast.show();
    }
}
