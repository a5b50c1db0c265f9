/*
 * Shows one image group's pictures in a drag-and-drop grid and saves the order the user arranges
 * by sending each image its new position. onCreate reads the group code from the intent extras and
 * requests the image list. The response is parsed into LoadImage rows, sorted by OrdNum and handed
 * to CheeseDynamicAdapter on the UI thread. The save menu item runs UploadTask, which walks the
 * adapter's current order and sends one request per image, waiting for each reply before sending
 * the next. The activity finishes with RESULT_OK only when every request succeeded; otherwise it
 * stays open so the user can save again.
 */
package kr.co.galnevia.galnevia.photo;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.dynamicgrid.BaseDynamicGridAdapter;
import kr.co.galnevia.galnevia.dynamicgrid.DynamicGridView;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeOrdNumActivity extends AppCompatActivity {

	private static final String TAG = ChangeOrdNumActivity.class.getName();

	private DynamicGridView gridView;
	
	CheeseDynamicAdapter adapter;
	
	String BAFGubun = null;
	String BAFCode = null;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_ordnum_activity);
		gridView = (DynamicGridView) findViewById(R.id.dynamic_grid);
		clearCache();
		
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("순서변경");
			
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {

			BAFGubun = bundle.getString("BAFGubun");
			BAFCode = bundle.getString("BAFCode");
		}

		// Without a BAFCode no list is requested, so the adapter stays empty and the grid shows
		// nothing.
		if (BAFCode != null) {

			String param_URL = String.format(
					"http://www.photo-host.example/app/data/imgUpload/loadImageList.asp?BAFCode=%s", BAFCode);
			reqImageList(param_URL);
			
		}
		
		
		// The starting column count comes from resources; onConfigurationChanged later switches it
		// to 3 or 6 on rotation.
		adapter = new CheeseDynamicAdapter(this,
				getResources().getInteger(R.integer.column_count));
		gridView.setAdapter(adapter);

		/**
		 * Hook up drag 'n' drop listeners
		 */
		gridView.setOnDragListener(new DynamicGridView.OnDragListener() {

			@Override
			public void onDragStarted(int position) {
				Log.d(TAG, "drag started at position " + position);
			}

			@Override
			public void onDragPositionsChanged(int oldPosition, int newPosition) {
				Log.d(TAG, String.format(
						"drag item position changed from %d to %d",
						oldPosition, newPosition));
			}
		});
		// A long press starts the grid's edit mode at the pressed cell, which is what lets the
		// user drag it. Returning true consumes the press.
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent,
					final View view, int position, long id) {
				gridView.startEditMode(position);
				
				return true;
			}
		});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			}
			
		});
	}

	/**
	 * Parses the JSON array reply into LoadImage rows and replaces the adapter contents. A null
	 * reply gives an empty list, which clears the grid. On a JSONException, the rows parsed before
	 * the bad row are kept and still shown.
	 */
	private void reqImageList(String _URL) {

		HashMap<String, Object> data = new HashMap();
		new WebParam(_URL, data, new KbiURLConn.NetworkListener() {

			public void onResult(int _nCode, String _strData, int _nPacket) {
				List<LoadImage> ImageList = new ArrayList();

				if (_strData != null) {
					try {
						JSONArray dataJsonArr = new JSONArray(_strData);

						for (int i = 0; i < dataJsonArr.length(); i++) {
							JSONObject row_JsonObj = dataJsonArr
									.getJSONObject(i);
							LoadImage info = new LoadImage();

							info.BAFDCode = row_JsonObj.getString("BAFDCode");
							info.BAFCode = row_JsonObj.getString("BAFCode");
							info.Thum = row_JsonObj.getString("Thum");
							info.Resize = row_JsonObj.getString("Resize");
							info.Original = row_JsonObj.getString("Original");
							info.OrdNum = row_JsonObj.getInt("OrdNum");

							ImageList.add(info);
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Sorts ascending by the server's OrdNum, so rows returned with OrdNum 3, 1, 2 are
				// shown as 1, 2, 3.
				Collections.sort(ImageList, new Comparator<LoadImage>() {
					public int compare(LoadImage _s1, LoadImage _s2) {
						return _s1.OrdNum - _s2.OrdNum;
					}
				});

				// The adapter is updated through runOnUiThread because views may only be changed
				// on the main thread.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.set(ImageList);
					}
				});

			}
		}, 1000);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Orientations other than portrait and landscape leave the column count unchanged.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			gridView.setNumColumns(3);
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			gridView.setNumColumns(6);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.change_ordnum_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Edit mode is stopped before saving, and UploadTask then reads the order straight from
		// the adapter.
		if (item.getItemId() == R.id.change_ordnum_menu_change) {
			if (gridView.isEditMode()) {
				gridView.stopEditMode();
			}

			new UploadTask(this).execute();

			return true;
		} else if (item.getItemId() == android.R.id.home) {

			// Going up cancels the screen without sending any order changes.
			if (gridView.isEditMode()) {
				gridView.stopEditMode();
			}

			setResult(RESULT_CANCELED);
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// A first back press only leaves edit mode; the next one closes the screen with the
		// default result.
		if (gridView.isEditMode()) {
			gridView.stopEditMode();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Joins all lines without separators, so "a\nb" becomes "ab". The stream is closed only after
	 * every line has been read.
	 */
	private static String convertInputStreamToString(InputStream inputStream)
			throws IOException {
		BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(inputStream));
		String line = "";
		String result = "";
		while ((line = bufferedReader.readLine()) != null) {
			result += line;
		}
		inputStream.close();
		return result;
	}

	/**
	 * Returns true only when there is an active network that also reports itself connected.
	 */
	public boolean isConnected() {
		ConnectivityManager connMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected())
			return true;
		else
			return false;
	}

	public void clearCache() {
	}

	/**
	 * onPreExecute shows a non-cancelable 0–100 progress dialog. doInBackground sends the order
	 * requests and publishes a percentage after each one. onPostExecute closes the dialog and
	 * either reports failure or finishes the activity.
	 */
	public class UploadTask extends AsyncTask<Integer, Integer, Integer> {

		private final static String TAG = "UploadTask";

		private ProgressDialog mDlg;
		private final Context mContext;
		/**
		 * Counts images whose request returned a non-200 code or was skipped because there was no
		 * connection. Exceptions caught in the loop are not counted.
		 */
		private int mFailed = 0;

		public UploadTask(Context context) {

			mContext = context;
		}
		
		@Override
		protected void onPreExecute() {
			Log.i(TAG, "onPreExecute start !!!!!!!!!!!");
			mDlg = new ProgressDialog(mContext);
			mDlg.setProgressStyle(mDlg.STYLE_HORIZONTAL);
			mDlg.setMessage("변경된 내용을 저장중입니다.");
			mDlg.setIndeterminate(false);
			mDlg.setCancelable(false);
			mDlg.setMax(100); // 최대값 설정
			mDlg.setIcon(R.drawable.arrow_stop_up);
			mDlg.show();

			super.onPreExecute();
			Log.i(TAG, "onPreExecute end !!!!!!!!!!!");
		}

		// 순서 저장 요청 및 진행률 업데이트
		@Override
		protected Integer doInBackground(Integer... _param) {
			Log.i(TAG, "doInBackground !!!!!!!!!!!");
			
			// The position in the grid becomes the saved order, with 1 as the first value: the
			// image in the third cell (i = 2) is sent with OrdNum=3.
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				LoadImage info = (LoadImage)adapter.getItem(i);
				
				
				String param_URL = String.format(
						"http://www.photo-host.example/app/data/imgUpload/setChangeOrder.asp"
						+ "?BAFDCode=%s&OrdNum=%d", info.BAFDCode, i+1);
				Log.d("DEBUG",param_URL);
				
				try {
					HashMap<String, Object> data = new HashMap<String, Object>();
					if (isConnected()) {
						// 응답을 기다려 실패한 요청을 센다.
						final CountDownLatch done = new CountDownLatch(1);
						WebParam param = new WebParam(param_URL, data, new KbiURLConn.NetworkListener() {
							
							@Override
							public void onResult(int _nCode, String _strData, int _nPacket) {
								if (_nCode != HttpURLConnection.HTTP_OK)
									mFailed++;
								done.countDown();
							}
						}, 100);
						done.await();
					} else {
						mFailed++;
					}

				} catch (Exception e1) {
					e1.printStackTrace();
				}

				// This is a percentage of the items processed so far: with 4 items, the value
				// after the second one is 2 * 100 / 4 = 50. When count is 0 the loop does not run,
				// so no division happens.
				publishProgress((i + 1) * 100 / count);
			}

			return count;
		}

		// progreass bar 업데이트
		@Override
		protected void onProgressUpdate(Integer... values) {
			mDlg.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Integer _total) {
			mDlg.dismiss();
			// 하나라도 저장되지 않으면 화면에 남아 다시 저장할 수 있다.
			if (mFailed > 0) {
				Toast.makeText(mContext, "순서를 저장하지 못했습니다.\n다시 시도 해주세요.", Toast.LENGTH_SHORT).show();
				return;
			}
			// On success, the caller receives RESULT_OK, and the screen closes after a short
			// pause.
			setResult(RESULT_OK);
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
			finish();
		}
	}
	
	/**
	 * Binds each grid cell to a LoadImage held by BaseDynamicGridAdapter, showing its 1-based
	 * position and its thumbnail.
	 */
	public class CheeseDynamicAdapter extends BaseDynamicGridAdapter {

		Context mContext;
		
		public CheeseDynamicAdapter(Context context, int columnCount) {
			super(context, columnCount);
			clearCache();
			mContext = context;
		}

		@SuppressWarnings("unchecked")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CheeseViewHolder holder;
			// A new row is inflated and its holder stored in the view's tag. Recycled rows reuse
			// that holder instead of looking up the views again.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.row_change_ordnum_item, null);
				holder = new CheeseViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (CheeseViewHolder) convertView.getTag();
			}
			holder.build(position);
			return convertView;
		}

		private class CheeseViewHolder {

			private TextView titleText;

			private ImageView image;

			private CheeseViewHolder(View view) {
				titleText = (TextView) view.findViewById(R.id.textView1);
				image = (ImageView) view.findViewById(R.id.imageView1);
			}

			/**
			 * The label shows the 1-based position, which is the same OrdNum UploadTask would send
			 * for this cell.
			 */
			void build(int _nPosition) {
				titleText.setText(Integer.toString(_nPosition + 1));

				try {

					LoadImage _image = (LoadImage) getItem(_nPosition);

					// Thum is appended after "/appUpload", so a Thum of "/a/b.jpg" loads from the
					// xfile host at /appUpload/a/b.jpg.
					String strUrl = String.format("%s/appUpload%s",
							"http://xfile.photo-host.example", _image.Thum);

					// Loading is skipped when the activity is finishing, so Glide does not start a
					// request for a closing screen.
					if(isFinishing()) return;

					// Disk and memory caching are both off, so the thumbnail is fetched again each
					// time a cell is bound.
					Glide.
							with(mContext).
							load(strUrl).
							diskCacheStrategy(DiskCacheStrategy.NONE).
							skipMemoryCache(true).into(this.image);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}
	}


	
}
