/*
 * A title-less dialog sized to 90% of the display, with two labels, a title field and positive and
 * negative buttons. The constructor sets the window feature and content, sizes and styles the
 * window, and then calls init. init binds the views and routes both buttons to onClick. Callers
 * set the labels and listeners, show the dialog, and read the typed text back with getTitle.
 */
package kr.co.galnevia.galnevia.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.galnevia.galnevia.R;

public class DefaultDialog extends Dialog implements android.view.View.OnClickListener{

	protected Context mContext;
	private TextView mType;
	private TextView mName;
	private EditText mEtTitle;
	private Button mBtnPositive;
	/**
	 * Both may stay null, and the matching button then does nothing when pressed.
	 */
	private DialogInterface.OnClickListener mPositiveBtnListener;
	private DialogInterface.OnClickListener mNegativeBtnListener;
	private Button mBtnNegative;

	public DefaultDialog(Context context) {
		super(context);
		mContext = context;
		
		// requestFeature must come before setContentView, or the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_default);

		double deviceWidth = context.getResources().getDisplayMetrics().widthPixels;
		double deviceHeight = context.getResources().getDisplayMetrics().heightPixels;
		// Takes 90% of the display in each direction, truncated, so a 1080x2340 display gives
		// 972x2106.
		getWindow().setLayout((int) (deviceWidth * 0.9), (int) (deviceHeight * 0.9));
		// A transparent window background leaves only the layout's own drawing visible.
		getWindow().setBackgroundDrawable( new ColorDrawable( Color.TRANSPARENT ) );
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Hides the status and navigation bars and lays the content out as if they were absent.
		getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN );
		
		init();
	}
	
	@Override
	public void show() {
		super.show();
		// Makes the window focusable once it is shown, so the title EditText can take input;
		// show(int, int) does not clear this flag.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
	}

	public void show(int resizeW, int resizeH) {
		setResizeWH(resizeW,resizeH);
		super.show();
	}

	/**
	 * Takes dimension resource ids, not pixel values, and resolves each to pixels for the current
	 * density before writing it into the root LinearLayout's params. It needs the content view
	 * already set, which the constructor does.
	 */
	public void setResizeWH(int resizeW, int resizeH) {
		LinearLayout layout_root = findViewById(R.id.layout_root);
		ViewGroup.LayoutParams params_root = layout_root.getLayoutParams ();
		params_root.width = getContext().getResources().getDimensionPixelSize(resizeW); // 임의의 넓이 적용 가능, 실제 픽셀 크기로
		params_root.height = getContext().getResources().getDimensionPixelSize(resizeH);    // 임의의 높이 적용 가능, 실제 픽셀 크기로
		layout_root.setLayoutParams (params_root);
	}
	
	/**
	 * Runs from the constructor, so an override in a subclass runs before that subclass's own
	 * fields are set.
	 */
	protected void init(){
		mType = findViewById(R.id.inndown_admin_type);
		mName = findViewById(R.id.inndown_admin_name);
		mEtTitle = findViewById(R.id.inndown_admin_title);
		
		mBtnPositive = findViewById(R.id.dialog_btn_positive);
		mBtnNegative = findViewById(R.id.dialog_btn_negative);

		mBtnPositive.setOnClickListener(this);
		mBtnNegative.setOnClickListener(this);
	}
	
	public void setName(String name) {
		mName.setText(name);		
	}
	
	public void setType(String type) {
		mType.setText(type);
	}

	public String getTitle() {
		return mEtTitle.getText().toString();
	}

	public void setPositiveBtnClickListener(DialogInterface.OnClickListener positiveBtnListener) {
		mPositiveBtnListener = positiveBtnListener;
	}

	public void setNegativeBtnClickListener(DialogInterface.OnClickListener negativeBtnListener) {
		mNegativeBtnListener = negativeBtnListener;
	}

	/**
	 * Passes this dialog and the standard button constant to the matching listener. It never
	 * dismisses the dialog, so a listener that wants it closed must close it.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dialog_btn_negative:
				if (mNegativeBtnListener != null) {
					mNegativeBtnListener.onClick(DefaultDialog.this , DialogInterface.BUTTON_NEGATIVE);
				}
				break;
			case R.id.dialog_btn_positive:
				if (mPositiveBtnListener != null) {
					mPositiveBtnListener.onClick(DefaultDialog.this , DialogInterface.BUTTON_POSITIVE);
				}
				break;
			default:
				break;
		}
	}  
}
