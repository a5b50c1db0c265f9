/*
 * Plays back a recorded time range from a network video recorder on a full-screen surface.
 * onCreate probes the recorder's web port from a worker thread; on a 200 response it gets a login
 * handle from NetSDKLib and, if that handle is nonzero, runs init on the UI thread to wire the
 * controls. Otherwise it shows a dialog that closes the screen. The play button calls
 * startPlayBack, which opens a network playback session. TestfDataCallBack feeds stream data into
 * the player port, and TestDownLoadPosCallBack drives the seek bar and time labels. The static
 * nPort and lPlaybackHandle are shared by these callbacks and the UI handlers, and a nonzero
 * handle means a session is open. Separately, onResume registers a viewing session with the app
 * server, which is then polled every five seconds until onPause or onDestroy.
 */
package kr.co.galnevia.galnevia.timeplayback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.company.NetSDK.CB_fDataCallBack;
import com.company.NetSDK.CB_fDownLoadPosCallBack;
import com.company.NetSDK.CB_fHaveReConnect;
import com.company.NetSDK.CB_fSubDisConnect;
import com.company.NetSDK.INetSDK;
import com.company.NetSDK.NET_DEVICEINFO;
import com.company.NetSDK.NET_TIME;
import com.company.PlaySDK.IPlaySDK;

import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.adapter.MovieData;
import kr.co.galnevia.galnevia.movieinndown.NetSDKLib;
import kr.co.galnevia.galnevia.util.FullScreenActivity;
import kr.co.galnevia.galnevia.util.KbiSurfaceView;
import kr.co.galnevia.galnevia.util.LoadData;
import kr.co.galnevia.galnevia.util.myProgressDialog;
import kr.co.galnevia.galnevia.web.CamParam;
import kr.co.galnevia.galnevia.web.CamURLConn;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

import org.json.JSONObject;

public class ShowMoviePlay extends FullScreenActivity implements View.OnClickListener {
	static final String _TAG = "TimePlayBackActivity";
	private KbiSurfaceView m_PlayView;

    private SeekBar m_sbPbByTime;
    private ImageButton m_btPlay;
    
    private TextView mSeekBarPlayingTime;
    private TextView mSeekBarEndTime;

	/**
	 * Taken once when the class loads, so every instance of this screen uses the same player port
	 * for open, play, pause, speed and stop calls.
	 */
	static int nPort = IPlaySDK.PLAYGetFreePort();
	/**
	 * Zero means no playback session is open. startPlayBack refuses to start while it is nonzero,
	 * the seek and pause paths only call the SDK when it is nonzero, and stopPlayBack resets it to
	 * zero.
	 */
	static long lPlaybackHandle = 0;

	private NetSDKLib mSdkLib;
	
	private View mPlayControllView;

    private LinearLayout mVideoControllView;

	/**
	 * Seconds jumped by the back and forward buttons; setVod10Sec compares it against seek bar
	 * progress, which TestDownLoadPosCallBack sets from the reported position.
	 */
	private final int VOD_SEC = 10;
	private int nSpecCap = 20;

	MovieData movie = null;

	// 是否播放
	private boolean m_zPlay = false;

	// 当前进度
    private int mPrevSec = 0;
	
	private int rotate_angle = 0;

	private myProgressDialog mDialogLodingMovieData;
	
	private boolean mIsSeekTouch = false;

	/**
	 * One data callback instance is handed to every PlayBackByTimeEx call.
	 */
	TestfDataCallBack m_callback = new TestfDataCallBack();

	boolean bRecordFlag = false;

	private String[] strSpeed = { "1/64X", "1/32X", "1/16X", "1/8X",
			"1/4X", "1/2X", "1X", "2X", "4X", "8X", "16X", "32X", "64X"};
	private int nSpeedCur = 6;
	
	static NET_DEVICEINFO deviceInfo;

	static boolean m_speedCtrl;

	private String errorReason = "";
	private String MLCode = "";
	
	/**
	 * Speed state: -1 slow, 0 normal, 1 fast. The speed buttons use it to skip repeated taps, and
	 * videoButtonToggle uses it to choose the button images.
	 */
	private int mCurrentPlay = 0;

	/**
	 * Appends the values to the URL as a query string and sends it in the background; the caller
	 * gets no result back.
	 */
	private void errorMsg(String CGCode, Integer ERCode, String ERContent) {
		String url = "http://www.app-server.example/app/data/movie/errorReg.asp";
		String params = "?CGCode=" + CGCode + "&ERCode=" + ERCode + "&ERContent=" + ERContent;
		new errorMsgTask().execute(url + params);
	}

	/**
	 * Fetches the URL off the UI thread. Any exception becomes a fixed message string, and
	 * onPostExecute ignores the result either way.
	 */
	private class errorMsgTask extends AsyncTask<String, Void, String> {// 비동기
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... urls) {

			String result;
			LoadData contents = new LoadData();

			try {
				result = contents.getJSONData(urls[0]);
			} catch (Exception e) {
				return "Unable to retrieve web page. URL may be invalid.";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
		}
	}

	/**
	 * Maps SDK login codes 1 to 7 and 10 to reason strings and falls back to the connect reason
	 * for any other code, so every call reports something. The reason is also kept in errorReason,
	 * which updateMovieLog sends when the screen is destroyed. movie must be non-null.
	 */
	private void loginErrorMsg(Integer nError) {
		switch (nError) {
			// LoginReturn ErrorCode 1
			case 1:
				errorReason = "login_error_pwd";
				errorMsg(movie.CGCode, nError, errorReason);
				break;
			// LoginReturn ErrorCode 2
			case 2:
				errorReason = "login_error_account";
			  	errorMsg(movie.CGCode, nError, errorReason);
			  	break;
			// LoginReturn ErrorCode 3
			case 3:
				errorReason = "login_error_overtime";
			  	errorMsg(movie.CGCode, nError, errorReason);
			 	break;
			// LoginReturn ErrorCode 4
			case 4:
				errorReason = "login_error_registered";
			  	errorMsg(movie.CGCode, nError, errorReason);
			  	break;
			// LoginReturn ErrorCode 5
			case 5:
				errorReason = "login_error_locked";
			  	errorMsg(movie.CGCode, nError, errorReason);
			  	break;
			// LoginReturn ErrorCode 6
			case 6:
				errorReason = "login_error_inblacklist";
			  	errorMsg(movie.CGCode, nError, errorReason);
			  	break;
			// LoginReturn ErrorCode 7
			case 7:
				errorReason = "login_error_busy";
			  	errorMsg(movie.CGCode, nError, errorReason);
			  	break;
			// LoginReturn ErrorCode 10
			case 10:
				errorReason = "login_error_maxaccount";
			  	errorMsg(movie.CGCode, nError, errorReason);
			  	break;

			// 미등록 사유
			default:
				errorReason = "login_error_connect";
				errorMsg(movie.CGCode, nError, errorReason);
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timeplaybackview);

		// The launching intent must carry a serialized MovieData under "movie"; its fields feed
		// every server and SDK call below.
		movie = (MovieData) this.getIntent().getExtras().getSerializable("movie");
		
		// The probe is started from a worker thread, and each UI reaction to its result is posted
		// back with runOnUiThread.
		Thread movieStartThread = new Thread(new Runnable() {
			@Override
			public void run() {
                // The probed web port is the recorder port with every "40" replaced by "50"; for
                // example "4037" becomes "5037", and "4040" becomes "5050".
                new CamParam("http://" + movie.apDomain + ":" + movie.recorderPort.replace("40", "50"), new CamURLConn.NetworkListener() {
                    @Override
                    public void onResult(int respondCode, String result, int reqCode) {

				        if (respondCode == 200) {
							// The SDK login uses the unmodified recorder port; a non-numeric port
							// throws NumberFormatException here.
							mSdkLib = NetSDKLib.getInstance(movie.recorderID, movie.recorderPwd, movie.apDomain, Integer.parseInt(movie.recorderPort));
							// A zero handle means the login produced no session, so the user only
							// gets the close dialog and init never runs.
							if (0 == mSdkLib.getHandle()) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										AlertDialog.Builder builder = new AlertDialog.Builder(ShowMoviePlay.this);
										builder.setTitle("오류");
										builder.setMessage("클럽 영상서버 연결이 원활하지 않습니다.\n클럽에 문의 해주세요.");
										builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int id) {
												finish();
											}
										});
										AlertDialog alert = builder.create();
										alert.show();
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// init runs only on this path, so mIsInit stays false on
										// failure and onClick ignores every tap.
										init();
									}
								});
							}
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AlertDialog.Builder builder = new AlertDialog.Builder(ShowMoviePlay.this);
									builder.setTitle("연결실패");
									builder.setMessage("클럽 영상서버 연결이 원활하지 않습니다.\n클럽에 문의 해주세요.");
									builder.setPositiveButton("닫기", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											finish();
										}
									});
									AlertDialog alert = builder.create();
									alert.show();
								}
							});
						}
                    }
                }) ;
			}
		});

		movieStartThread.start();
	}

	/**
	 * Fills both SDK time structs from STDate and ETDate in "yyyy-MM-dd HH:mm:ss" form, splitting
	 * on the space, then on "-" and ":". If movie or STDate is null it returns early and leaves
	 * the structs as constructed. A string missing a part throws from array indexing or parseInt.
	 */
	private void getPlaybackTime(NET_TIME stTimeStart, NET_TIME stTimeEnd) {

		if (movie == null || movie.STDate == null)
			return;

		String[] start_date_time_array = movie.STDate.split(" ");
		String[] end_date_time_array = movie.ETDate.split(" ");

		String start_date = start_date_time_array[0];
		String start_time = start_date_time_array[1];
		String end_date = end_date_time_array[0];
		String end_time = end_date_time_array[1];

		String start_date_array[] = start_date.split("-");
		String start_time_array[] = start_time.split(":");
		String end_date_array[] = end_date.split("-");
		String end_time_array[] = end_time.split(":");

		stTimeStart.dwYear   = Integer.parseInt(start_date_array[0]); //年
		stTimeStart.dwMonth  = Integer.parseInt(start_date_array[1]); //月
		stTimeStart.dwDay    = Integer.parseInt(start_date_array[2]); //日
		stTimeStart.dwHour   = Integer.parseInt(start_time_array[0]); //时
		stTimeStart.dwMinute = Integer.parseInt(start_time_array[1]);
		stTimeStart.dwSecond = Integer.parseInt(start_time_array[2]);

		stTimeEnd.dwYear     = Integer.parseInt(end_date_array[0]); //年
		stTimeEnd.dwMonth    = Integer.parseInt(end_date_array[1]); //月
		stTimeEnd.dwDay      = Integer.parseInt(end_date_array[2]); //日
		stTimeEnd.dwHour     = Integer.parseInt(end_time_array[0]); //时
		stTimeEnd.dwMinute   = Integer.parseInt(end_time_array[1]);
		stTimeEnd.dwSecond   = Integer.parseInt(end_time_array[2]);
	}

	/**
	 * Only data type 0 is passed to the player, with the whole array length as its size; other
	 * types are dropped and report 0.
	 */
	public class TestfDataCallBack implements CB_fDataCallBack {
		@Override
		public int invoke(long lPlayHandle, int dwDataType, byte[] buffer,
				int dwBufSize) {
			if (dwDataType == 0) {
				return IPlaySDK.PLAYInputData(nPort, buffer, buffer.length);
			}
			else {
				return 0;

			}
		}
	}

	/**
	 * Called by the network SDK with the total and current position. It resets the bar maximum on
	 * every call. A current value of -1 marks the end: the bar is filled and the session is
	 * stopped on a new thread.
	 */
	public class TestDownLoadPosCallBack implements CB_fDownLoadPosCallBack {

		@Override
		public void invoke(final long lPlayHandle, final int dwTotalSize, final int dwDownLoadSize) {

			m_sbPbByTime.setMax(dwTotalSize);

			if (-1 == dwDownLoadSize) {
				m_sbPbByTime.setProgress(dwTotalSize);

				Thread stopThread = new Thread(new Runnable() {
					public void run() {
						if (0 != lPlaybackHandle) {
							stopPlayBack();
						}
					}
				});

				stopThread.start();
			} else {
				// Repeated positions are skipped, so labels are only reposted when the position
				// moves; the label text is set on the UI thread.
				if (mPrevSec != dwDownLoadSize) {

					m_sbPbByTime.setProgress(dwDownLoadSize);
					mPrevSec = dwDownLoadSize;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {

							mSeekBarPlayingTime.setText(secToTimeString(mPrevSec, dwTotalSize));
							mSeekBarEndTime.setText(secToTimeString(dwTotalSize, dwTotalSize));
						}
					});
				}
			}
		}
	}

	/**
	 * Chooses the format by the total length. For example, sec 3725 with total 4000 gives minutes
	 * 62 and hours 1, then sec 5 and minutes 2, so "1:02:05". Sec 125 with total 600 gives
	 * "02:05", and the hours part is not printed in that short form.
	 */
	private String secToTimeString(int sec, int totalTime) {

		int min = sec / 60;
		int hour = min / 60;

		sec = sec % 60;
		min = min % 60;

		return  totalTime >= 3600 ? String.format("%1d:%02d:%02d", hour, min, sec) : String.format("%02d:%02d", min, sec);
	}

	/**
	 * Returns at once if a session is already open or the SDK was never logged in. The SDK calls
	 * run on a worker thread, and each failure is reported to the app server.
	 */
	private void startPlayBack() {
		if (0 != lPlaybackHandle || null == mSdkLib)
			return;
		Log.i(_TAG, "StartPlayBack");

		Thread startThread = new Thread(new Runnable() {
			@Override
			public void run() {

				NET_TIME stTimeStart = new NET_TIME();
				NET_TIME stTimeEnd = new NET_TIME();

				getPlaybackTime(stTimeStart, stTimeEnd);

				TestDownLoadPosCallBack m_PlackBackCallBack = new TestDownLoadPosCallBack();
				// MovieData channels are 1-based and the SDK call takes a 0-based channel, so "1"
				// becomes 0. The returned handle is published to the shared static before the
				// player is opened.
				lPlaybackHandle = INetSDK.PlayBackByTimeEx(mSdkLib.getHandle(), Integer.parseInt(movie.cameraChannel) - 1, stTimeStart, stTimeEnd, m_PlackBackCallBack, m_callback);

				boolean ret = false;
				// A zero handle means the network session failed; the user gets an error message
				// and the server gets code -3.
				if (lPlaybackHandle == 0L) {

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ToolKits.showErrorMessage(ShowMoviePlay.this, "PlayBackByTimeEx " + getResources().getString(R.string.info_failed));
						}
					});

					errorReason = "PlayBackByTimeEx fail";
					if (movie != null && movie.CGCode != null) {
						errorMsg(movie.CGCode, -3, errorReason);
					}

					return;
				}

				// Opens the player stream with a 1 MiB buffer; the open mode is set afterward.
				ret = IPlaySDK.PLAYOpenStream(nPort, null, 0,
						1024 * 1024) == 0 ? false : true;
				IPlaySDK.PLAYSetStreamOpenMode(nPort, 1);

				// Each step runs only if the previous one succeeded. A failure undoes what was
				// opened and reports its own code: -1 for open, -2 for play, -3 for sound. Any
				// failure then also ends the network session through stopPlayBack.
				if (ret) {
					// play file
					ret = IPlaySDK.PLAYPlay(nPort, m_PlayView) == 0 ? false : true;

					if (ret) {
						ret = IPlaySDK.PLAYPlaySoundShare(nPort) == 0 ? false : true;
						if (ret) {
							rotate_angle = 1;
						} else {
							IPlaySDK.PLAYStop(nPort);
							IPlaySDK.PLAYCloseStream(nPort);

							errorReason = "play_back_by_time_error";
							errorMsg(movie.CGCode, -3, errorReason);

						}
					} else {

						IPlaySDK.PLAYCloseStream(nPort);

						errorReason = "play_back_by_time_error";
						errorMsg(movie.CGCode, -2, errorReason);
					}
				} else {
					errorReason = "play_back_by_time_error";
					errorMsg(movie.CGCode, -1, errorReason);
				}
				if (!ret) {
					stopPlayBack();
				}
			}
		});

		startThread.start();
		return;
	}

	/**
	 * Tears down in order: sound, player, stream, then the network session. Resetting the handle
	 * makes later calls no-ops. It is reached from the end-of-stream thread, the start thread on
	 * failure, onStop and onDestroy.
	 */
	public void stopPlayBack() {

		if (lPlaybackHandle == 0) {
			return;
		}
		Log.i(_TAG, "StopPlayBack");

		IPlaySDK.PLAYStopSoundShare(nPort);
		IPlaySDK.PLAYStop(nPort);
		IPlaySDK.PLAYCloseStream(nPort);

		INetSDK.StopPlayBack(lPlaybackHandle);
		lPlaybackHandle = 0;
		
	}

	/**
	 * Runs on the UI thread only after a successful login. It binds every control, and mIsInit is
	 * set last so onClick accepts taps only once all views are wired.
	 */
	private void init() {

		mPlayControllView = findViewById(R.id.controll_layout);
		
		m_PlayView = (KbiSurfaceView) this.findViewById(R.id.view_PlayWindow);

		m_PlayView.setOnClickListener(this);
		m_PlayView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				// Matches the surface buffer to the new view size on every change.
				holder.setFixedSize(width, height);
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
			}
		});

		m_sbPbByTime = (SeekBar) this.findViewById(R.id.sb_pb_time);

		mSeekBarPlayingTime = (TextView)this.findViewById(R.id.tv_movie_playing_time);
		mSeekBarEndTime = (TextView)this.findViewById(R.id.tv_movie_end_time);

		m_sbPbByTime
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// On release, seeks the open session to the bar position and schedules message
					// 100, which hides the controls 1.5 s later.
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						Log.d("kbi", "Seek Bar Prog " + seekBar.getProgress());
						if (0 != lPlaybackHandle) {
							INetSDK.SeekPlayBack(lPlaybackHandle, seekBar.getProgress(),
									-1);
						}
						mHandler.sendEmptyMessageDelayed(100, 1500);
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// A user drag cancels any pending hide, so the controls stay visible while
						// the bar moves.
						if (fromUser)
							mHandler.removeMessages(100);
						
					}
				});


		m_btPlay = (ImageButton) this.findViewById(R.id.bt_pb_time_play);
		m_btPlay.setOnClickListener(this);

        rotate_angle = 1;

		findViewById(R.id.minus_2x).setOnClickListener(this);
		findViewById(R.id.plus_2x).setOnClickListener(this);
		
		findViewById(R.id.minus_2x_layout).setOnClickListener(this);
		findViewById(R.id.plus_2x_layout).setOnClickListener(this);

		findViewById(R.id.play_normal).setOnClickListener(this);

        // Closing goes through onBackPressed, so the user must confirm before the screen finishes.
        findViewById(R.id.video_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mVideoControllView = findViewById(R.id.video_control_layout);

        mIsInit = true;
		
	}

	/**
	 * Only logs the event.
	 */
	public class DeviceSubDisConnect implements CB_fSubDisConnect {

		@Override
		public void invoke(int emInterfaceType, boolean bOnline, long lOperateHandle, long lLoginID) {
			ToolKits.writeLog("Device SubConnect DisConnect");
		}
	}

	/**
	 * Only logs the reconnect with the device address and port.
	 */
	public class DeviceReConnect implements CB_fHaveReConnect {

		@Override
		public void invoke(long lLoginID, String pchDVRIP, int nDVRPort) {
			ToolKits.writeLog("Device " + pchDVRIP + " ReConnect!");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.i(_TAG, "onStart");

		// Keeps the screen on while visible; onStop clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registers a new server viewing session on every resume, which also restarts the
		// five-second polling.
		reqMovieStart();
	}

	/**
	 * Stops the polling, tells the server the session closed, saves the bar position, and pauses
	 * an open session, showing the play icon.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		if (mMovieHadler != null) {
			mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
		}
		reqMovieChecker("playbackClose");
		
		if (movie != null && m_sbPbByTime != null) {
			// The preference file name combines domain, channel, start and end, so each recording
			// keeps its own saved position; onDestroy builds the same name.
			SharedPreferences pref = getSharedPreferences(movie.apDomain + "-" + movie.cameraChannel + "-" + movie.STDate + "-" + movie.ETDate, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("ellapsed_time", m_sbPbByTime.getProgress());
			editor.commit();
		}

		if( lPlaybackHandle != 0 )
        {

            IPlaySDK.PLAYPause(nPort, (short) 1);

            m_btPlay.setImageResource(R.drawable.new_video_play);
			m_zPlay = false;
        }


	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.i(_TAG, "onStop");

		// Leaving the foreground ends the network session, so pressing play on return starts a new
		// one from the recording start.
		if (0 != lPlaybackHandle) {
			stopPlayBack();
		}

		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Logs out through cleanup, removes a stored flag for this recording, ends any open session
	 * and reports the end to the server.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i(_TAG, "onDestroy");

		if (mSdkLib != null) {
			mSdkLib.cleanup();
		}

		if (movie != null) {
			SharedPreferences pref = getSharedPreferences(movie.apDomain + "-" + movie.cameraChannel + "-" + movie.STDate + "-" + movie.ETDate, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("call_by_movie_list");
			editor.commit();
		}

		if (0 != lPlaybackHandle) {
			stopPlayBack();
		}

		updateMovieLog();

        if (mMovieHadler != null) {
        	mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
        }
        // With the handler null, server responses still in flight no longer reschedule the
        // connection check.
        mMovieHadler = null;
	}

	/**
	 * Sends the log code, the last recorded error reason (empty if none was set) and the member
	 * code from the intent. The response is only logged.
	 */
	private void updateMovieLog() {
		String url = "http://www.app-server.example/app/data/movie/setMovieEndTime.asp";
		HashMap<String, Object> hashMap = new HashMap<>();
		hashMap.put("MLCode", movie.MLCode);
		hashMap.put("ErrContent", errorReason);
		hashMap.put("MemCode", getIntent().getStringExtra("MemCode"));

		new WebParam(url, hashMap, new KbiURLConn.NetworkListener() {
			@Override
			public void onResult(int respondCode, String result, int reqCode) {
				Log.d("kbi", result);
			}
		}, 1000);

	}

	/**
	 * Runs on the main looper. Message 200 pauses the player and swallows any exception; message
	 * 100 hides the controls.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 200) {
                try {
                    IPlaySDK.PLAYPause(nPort, (short)1);
                } catch ( Exception e ) {

                }
			} else if (msg.what == 100) {
				delayControllClosing();
			}
		}
	};

	/**
	 * Ignores taps until init has finished.
	 */
	@Override
	public void onClick(View v) {
		if (!mIsInit) {
			return;
		}

		switch (v.getId()) {
		case R.id.bt_pb_time_play:
			if (mPlayControllView != null) {
				mPlayControllView.setVisibility(View.INVISIBLE);
			}

			// With no session open, playback is started and the icon flips to pause at once,
			// before the worker thread knows whether the start succeeded.
			if( 0 == lPlaybackHandle) {
				// play
				startPlayBack();
				m_btPlay.setImageResource(R.drawable.new_video_pause);
				m_zPlay = true;
			} else {
				// The icon and m_zPlay only change when PLAYPause returns nonzero, so a failed
				// pause or resume leaves the state unchanged.
				if (m_zPlay == true) {
					// play -> pause
					if ( IPlaySDK.PLAYPause(nPort, (short) 1) != 0 )
					{
						m_btPlay.setImageResource(R.drawable.new_video_play);
						m_zPlay = false;
					}
				}
				else 
				{
					// pause -> play
					if ( IPlaySDK.PLAYPause(nPort, (short) 0) != 0 )
					{
						m_btPlay.setImageResource(R.drawable.new_video_pause);
						m_zPlay = true;
					}
				}
			}
			delayControllClosing();
			break;
			
		case R.id.bt_pb_time_play_back:
			setVod10Sec(true);
			break;
			
		case R.id.bt_pb_time_play_fwd:
			setVod10Sec(false);
			break;

        // Does nothing if already slow. From fast, PLAYPlay runs first to return to the normal
        // rate, then the slow step is applied twice.
        case R.id.minus_2x: // 0.5x
        case R.id.minus_2x_layout:

            if (mCurrentPlay == -1) return;

            if (mCurrentPlay != 0) {
                IPlaySDK.PLAYPlay(nPort, m_PlayView);
            }
            IPlaySDK.PLAYSlow(nPort);
            IPlaySDK.PLAYSlow(nPort);
            mCurrentPlay = -1;

            videoButtonToggle();

                // A speed change on a paused video pauses it again, so the speed buttons do not
                // resume playback.
                if (!m_zPlay) {
                    IPlaySDK.PLAYPause(nPort, (short) 1);
                }

            break;
			
		// Tapping the video toggles both control bars. Showing them slides them up and schedules
		// an automatic hide after 3 s.
		case R.id.view_PlayWindow:

			if (mPlayControllView.getVisibility() == View.VISIBLE) {
				mPlayControllView.setVisibility(View.GONE);
				findViewById(R.id.video_control_layout).setVisibility(View.GONE);
			} else {

				View controlLayout = findViewById(R.id.video_control_layout);
				Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
				Animation slideUpTwo = AnimationUtils.loadAnimation(this, R.anim.slide_up);

				mPlayControllView.setAnimation(slideUp);
				controlLayout.setAnimation(slideUpTwo);

				mPlayControllView.setVisibility(View.VISIBLE);
				controlLayout.setVisibility(View.VISIBLE);
				findViewById(R.id.video_control_layout).setVisibility(View.VISIBLE);

				mHandler.removeMessages(100);
				mHandler.sendEmptyMessageDelayed(100, 3000);
			}
			break;

        case R.id.plus_2x: // 2x
        case R.id.plus_2x_layout:
            // Does nothing if already fast. From slow, PLAYPlay resets the rate before one fast
            // step.
            if (mCurrentPlay == 1) return;
            if (mCurrentPlay != 0) {
                IPlaySDK.PLAYPlay(nPort, m_PlayView);
            }
            IPlaySDK.PLAYFast(nPort);
            mCurrentPlay = 1;

            videoButtonToggle();

            // 화면 다시 멈춰 처리
            if (!m_zPlay) {
                IPlaySDK.PLAYPause(nPort, (short) 1);
            }

            break;

        // PLAYPlay alone restores the normal rate; a tap while already normal does nothing.
        case R.id.play_normal:

            if (mCurrentPlay == 0) return;

            IPlaySDK.PLAYPlay(nPort, m_PlayView);

            if (!m_zPlay) {
                IPlaySDK.PLAYPause(nPort, (short) 1);
            }

            mCurrentPlay = 0;

            videoButtonToggle();

            break;
		}
	}
	
	private boolean mIsInit = false;
	/**
	 * Jumps the open session by VOD_SEC from the bar position. Back needs progress above 10, so at
	 * 8 nothing happens. Forward needs more than 10 remaining: with max 100, progress 95 is
	 * ignored and progress 80 seeks to 90. The button animates only when a seek was sent.
	 */
	private void setVod10Sec(boolean isBack) {

		if (m_sbPbByTime == null) return;
		if (isBack) {/* 뒤로 가는거 */
			if (m_sbPbByTime.getProgress() <= VOD_SEC) return;
			if (0 != lPlaybackHandle) {
				INetSDK.SeekPlayBack(lPlaybackHandle, m_sbPbByTime.getProgress() - VOD_SEC,
						-1);

				Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
				findViewById(R.id.bt_pb_time_play_back).setAnimation(slideUp);
				slideUp.start();
			}
		} else {
			if (m_sbPbByTime.getMax() - m_sbPbByTime.getProgress() > VOD_SEC) {
				if (0 != lPlaybackHandle) {
					INetSDK.SeekPlayBack(lPlaybackHandle,
							m_sbPbByTime.getProgress() + VOD_SEC, -1);

					Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up);
					findViewById(R.id.bt_pb_time_play_fwd).setAnimation(slideUp);
					slideUp.start();
				}
			}
		}
	}

	/**
	 * Shows the image set for the current speed state and schedules message 100 to hide the
	 * controls 1.5 s later.
	 */
	private void videoButtonToggle() {

		switch (mCurrentPlay) {
		case -1:  // 1/2x 속도 이미지 변경
			findViewById(R.id.minus_2x).setBackgroundResource(R.drawable.new_video_05x_1);
			findViewById(R.id.plus_2x).setBackgroundResource(R.drawable.new_video_2x_select);
			findViewById(R.id.play_normal).setBackgroundResource(R.drawable.new_video_1x_select);
			break;
			
		case 0: // 기본 1X 이미지 변경
			findViewById(R.id.minus_2x).setBackgroundResource(R.drawable.new_video_05x_select);
			findViewById(R.id.plus_2x).setBackgroundResource(R.drawable.new_video_2x_select);
			findViewById(R.id.play_normal).setBackgroundResource(R.drawable.new_video_1x_1);
			
			break;
			
		case 1:  // 2X 속도 이미지 변경
			findViewById(R.id.minus_2x).setBackgroundResource(R.drawable.new_video_05x_select);
			findViewById(R.id.plus_2x).setBackgroundResource(R.drawable.new_video_2x_1);		
			findViewById(R.id.play_normal).setBackgroundResource(R.drawable.new_video_1x_select);
		}

        mHandler.removeMessages(100);
        mHandler.sendEmptyMessageDelayed(100, 1500);
	}
	
	/**
	 * Hides both control bars at once; any delay comes from message 100. init must have run, since
	 * mPlayControllView is set there.
	 */
	private void delayControllClosing() {
		
		mPlayControllView.setVisibility(View.GONE);
        findViewById(R.id.video_control_layout).setVisibility(View.GONE);
	}


    @Override
    public void onBackPressed() {

        showCloseDialog();
    }

    private void showCloseDialog() {

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage("영상보기를 종료 하시겠습니까?.");
        alertBuilder.setPositiveButton("확인", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                finish();
            }
        });
        alertBuilder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        alertBuilder.show();
    }

    /**
     * Session code returned by the server's register call. It is empty until the first response,
     * and polling is skipped while it is empty.
     */
    private String mLucode = "";
    // 재생 중 연결 상태를 주기적으로 확인
    Handler mMovieHadler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MOVIE_PLAYING_CHECK:
                    if (mLucode != null && !mLucode.equals("")) {
                        reqMovieChecker("playbackConnChk");
                    }
                    break;
            }
            // Returning false lets the handler's own handleMessage run as well.
            return false;
        }
    });
    private final int HANDLER_MOVIE_PLAYING_CHECK = 1001;

    /**
     * Cancels any pending check, then registers the session. On a response it stores LUCode and
     * starts the five-second polling. A response that is not JSON, or has no LUCode, leaves
     * mLucode unchanged and starts no polling.
     */
    private void reqMovieStart() {

        if (movie == null) return;

        if (mMovieHadler != null) {
            mMovieHadler.removeMessages(HANDLER_MOVIE_PLAYING_CHECK);
        }
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("mode", "playbackReg");
        hashMap.put("CGCode", movie.CGCode);
        hashMap.put("MemCode", movie.MEMCode);
        hashMap.put("ComCode", movie.ComCode);

        new WebParam("http://www.app-server.example/mob/movie/code_behind/nvr_playback_api.asp", hashMap, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int respondCode, String result, int reqCode) {
                try {

                    JSONObject obj = new JSONObject(result);
                    mLucode = obj.getString("LUCode");
                    Log.d("kbi", "NVR mLucode : " + mLucode);

                    if (mMovieHadler != null) {
                        mMovieHadler.sendEmptyMessageDelayed(HANDLER_MOVIE_PLAYING_CHECK, 5000);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    /**
     * Sends the given mode with the stored LUCode. Only "playbackConnChk" reschedules the next
     * check, so the loop continues every 5 s until the handler is cleared or its messages are
     * removed. "playbackClose" sends once.
     */
    private void reqMovieChecker(final String mode) {

        if (movie == null) return;

        Log.d("kbi", "NVR MODE : " + mode);

        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("mode", mode);
        hashMap.put("LUCode", mLucode);
        hashMap.put("CGCode", movie.CGCode);
        hashMap.put("MemCode", movie.MEMCode);
        hashMap.put("ComCode", movie.ComCode);

        new WebParam("http://www.app-server.example/mob/movie/code_behind/nvr_playback_api.asp", hashMap, new KbiURLConn.NetworkListener() {
            @Override
            public void onResult(int respondCode, String result, int reqCode) {

                try {
                    Log.d("kbi", "NVR net Code : " + respondCode + "  RedData " + result);
                    if (mMovieHadler != null && mode.equals("playbackConnChk")) {
                        mMovieHadler.sendEmptyMessageDelayed(HANDLER_MOVIE_PLAYING_CHECK, 5000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1000);
    }
}
