/*
 * Lets the user pick photos from the device gallery, optionally filtered to one folder, or take a
 * new one with the camera, then uploads them and returns a registration code to the calling
 * screen. The activity reads BAFGubun, BAFCode and ItemCount from its launch extras, fills a grid
 * through ImageAdapter, and numbers each tapped photo in tap order. The add menu item or a camera
 * result starts UploadTask. That task first asks the web server for a BAFCode. Then, for each
 * photo in selection order, it rotates the photo by its EXIF tag, uploads three scaled JPEGs
 * through FtpClient and registers them with a second web call. When the task ends it puts BAFCode
 * in the result intent with RESULT_OK and finishes the activity; the home button instead returns
 * RESULT_CANCELED.
 */
package kr.co.galnevia.galnevia.photo;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.snackbar.Snackbar;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.web.KbiURLConn;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ImageAdapter, UploadTask, FtpClient and ImageList are non-static inner classes, so each instance
 * holds this activity and reads its fields such as BAFGubun and BAFCode directly; only
 * RecyclerViewOnItemClickListener is static.
 */
public class MultiPhotoSelectActivity extends AppCompatActivity {

    /**
     * Request code for the storage permission request; onRequestPermissionsResult reacts only to
     * this value.
     */
    private static final int REQUEST_FOR_STORAGE_PERMISSION = 123;

    /**
     * Category segment of every remote upload path and a query parameter of the first web call;
     * stays null when the launch intent has no extras.
     */
    String BAFGubun = null;
    /**
     * Starts as the caller's code, is replaced by the code the server returns from the first web
     * call, and is sent back in the result intent.
     */
    String BAFCode = null;
    /**
     * Number of images the caller already has; it is added to the new selection when the
     * nine-image limit is checked.
     */
    int ItemCount = 0;

    private ImageAdapter imageAdapter;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     */
    private int REQUEST_CAMERA = 0;
    private int SELECT_FILE = 1;
    private int SELECT_FOLDER = 2;

    /**
     * Gate checked by takePicture and btnSelectFolderClick; their toast path runs only while this
     * is false.
     */
    private boolean mIsPermission = true;

    /**
     * Uri of the file the camera app writes to; takePicture sets it and onActivityResult reads it
     * to build a single-photo upload.
     */
    Uri file = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.multi_photo_select_activity);

        // Only the grant callback changes state; a denial just shows the denied permissions in a
        // toast.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                mIsPermission = true;
            }

            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                Toast.makeText(MultiPhotoSelectActivity.this
                        , "권한이 거부되었습니다.\n"+deniedPermissions.toString()
                        , Toast.LENGTH_SHORT).show();
            }
        };

        // Permission set requested below API 33.
        String[] arrPermission = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                , android.Manifest.permission.READ_EXTERNAL_STORAGE
                , android.Manifest.permission.READ_PHONE_STATE
                , android.Manifest.permission.ACCESS_COARSE_LOCATION
                , android.Manifest.permission.ACCESS_FINE_LOCATION
                , android.Manifest.permission.CAMERA};

        // Permission set for API 33 and above, where reading images uses READ_MEDIA_IMAGES instead
        // of the external storage permissions.
        String[] arrPermission33 = {Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.CAMERA};

        // Which set is requested depends on the device's API level; the outcome arrives through
        // permissionlistener.
        TedPermission.create()
                .setPermissionListener(permissionlistener)
                .setDeniedMessage("필수 권한을 거부하시는 경우 파일을 업로드 또는 다운로드 하실 수 없습니다.\n권한 설정은 [ 설정 > 앱 > 권한 ] 메뉴에서 변경 하실 수 있습니다.")
                .setPermissions((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ? arrPermission33 : arrPermission)
                .check();

        // The up arrow shown here is handled as a cancel in onOptionsItemSelected.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("사진등록");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Extras are optional; without them BAFGubun and BAFCode stay null and ItemCount stays 0.
        Bundle data = getIntent().getExtras();
        if (data != null) {
            BAFGubun = data.getString("BAFGubun");
            BAFCode = data.getString("BAFCode");
            ItemCount = data.getInt("ItemCount");
        }

        // A null folder shows every image in the media store.
        populateImagesFromGallery(null);

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        if (Build.VERSION.SDK_INT >= 24) {
            builder.detectFileUriExposure();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the add item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.multi_photos_select_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The add item uploads the current selection unless the selection would push the total
        // past nine.
        if (item.getItemId() == R.id.multi_photos_select_menu_add) {
            try {
                ArrayList<ImageList> selected = imageAdapter.getSelectedItems();
                // Example: with ItemCount 7, picking 3 photos gives 10 and shows the dialog
                // without uploading; picking 2 gives 9 and starts the upload.
                if((selected.size() + ItemCount) > 9){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MultiPhotoSelectActivity.this);
                    builder.setTitle(R.string.app_name)
                            .setIcon(R.mipmap.galnevia_icon)
                            .setMessage("이미지는 최대9개까지 등록하실 수 있습니다.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    return;
                                }
                            })
                            .setCancelable(false)
                            .create().show();
                }else{
                    // UploadTask finishes the activity itself in onPostExecute, so this handler
                    // does not.
                    new UploadTask(this, selected).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returning true marks the item as handled; any exception thrown while starting the
            // upload is only printed.
            return true;
        }else if (item.getItemId() == android.R.id.home) {
            // Up navigation returns RESULT_CANCELED with no BAFCode.
            setResult(RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // When orientation changes are delivered here instead of recreating the activity, the grid
        // switches to three columns in portrait and six in landscape; any other orientation value
        // keeps the current layout manager.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                recyclerView.setLayoutManager(new GridLayoutManager(this, 6));
                break;
        }
        super.onConfigurationChanged(newConfig);
    }


    /**
     * Builds a JPEG path named IMG_ plus a timestamp to the second, preferring DCIM/Camera and
     * falling back to Camera under the external storage root. It returns null only when neither
     * directory exists or can be created. The file itself is not created here, and two calls
     * within the same second yield the same name.
     */
    private static File getOutputMediaFile()
    {
        //외부 저장소의 필수 정보인 사진 경로를 접근해 각각 File Mkdir & 설정한다.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");

        if (! mediaStorageDir.exists())
        {
            if (! mediaStorageDir.mkdirs())
            {
                mediaStorageDir = new File(Environment.getExternalStorageDirectory(), "Camera");
                if (! mediaStorageDir.exists()) {
                    if (! mediaStorageDir.mkdirs())
                    {
                        return null;
                    } else {
                        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
                    }
                } else {
                    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                    return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
                }
            } else {
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
            }
        } else {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            return new File(mediaStorageDir.getPath() + File.separator + "IMG_"+ timeStamp + ".jpg");
        }
    }

    /**
     * Launches the system camera with EXTRA_OUTPUT so the full-size image is written to the chosen
     * file rather than returned as a small bitmap in the result intent.
     */
    public void takePicture(View v) {
        if (mIsPermission == false) {
            Toast.makeText(this, "필수 퍼미션을 허용 해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Stops with a toast when no directory could be prepared, so the camera is never started
        // without an output target.
        File output = getOutputMediaFile();
        if (output == null) {
            Toast.makeText(this, "사진을 저장할 폴더를 만들 수 없습니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        file = Uri.fromFile(output);//생성
        intent.putExtra(MediaStore.EXTRA_OUTPUT, file); //output이라는 키 값으로 넣어줌
        startActivityForResult(intent, REQUEST_CAMERA);
    }


    /**
     * Opens SelectFolderActivity; its result arrives in onActivityResult under SELECT_FOLDER with
     * a folder name extra.
     */
    public void btnSelectFolderClick(View v) {
        if (mIsPermission == false) {
            Toast.makeText(this, "필수 퍼미션을 허용 해주세요.", Toast.LENGTH_SHORT).show();
            return;
        }

        Intent intent = new Intent(this, SelectFolderActivity.class);
        startActivityForResult(intent, SELECT_FOLDER);
    }

    /**
     * Rebuilds the grid with a fresh adapter, so every current selection number is discarded.
     */
    private void populateImagesFromGallery(String str_folder) {
        ArrayList<String> images = loadPhotosFromNativeGallery(str_folder);
        initializeRecyclerView(images);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; a cancelled camera or folder picker leaves the grid and
        // selection as they were.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                if (file != null) {
                    try {
                        // A camera photo is uploaded on its own with selection number 1 and skips
                        // the nine-image check done by the add menu item.
                        ArrayList<ImageList> selected = new ArrayList<>();
                        selected.add(new ImageList(1, file.getPath()));
                        new UploadTask(this, selected).execute();
                    }catch(Exception e){
                        Toast.makeText(this, "오류발생: " + e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }

            }
            if (requestCode == SELECT_FOLDER) onSelectFromFolderResult(data);
        }
    }

    /**
     * Reads the folder extra and reloads the grid for it; a missing folder value gives null, which
     * reloads every image. Missing extras throw inside the try, are printed, and leave the grid
     * unchanged.
     */
    private void onSelectFromFolderResult(Intent data) {
        if (data != null) {
            try {
                Bundle extras = data.getExtras();
                String str_folder = extras.getString("folder");
                if (str_folder != null) {
                    Log.d("str_folder", "str_folder = " + str_folder);
                } else {
                    Log.d("str_folder", "str_folder = null");
                }
                populateImagesFromGallery(str_folder);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Returns true when gallery reading is allowed: always below API 23, or when
     * READ_EXTERNAL_STORAGE is already granted. Otherwise it shows the rationale snackbar or
     * requests the permission and returns false; the answer arrives later in
     * onRequestPermissionsResult.
     */
    private boolean mayRequestGalleryImages() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            mIsPermission = true;
            return true;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            showPermissionRationaleSnackBar();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_FOR_STORAGE_PERMISSION);
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is inspected because the requests made with this code ask
        // for a single permission.
        if (requestCode == REQUEST_FOR_STORAGE_PERMISSION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // On grant the grid is rebuilt with all images.
                    populateImagesFromGallery(null);
                    mIsPermission = true;
                } else {
                    // While the system still allows a rationale, the snackbar offers another
                    // request; otherwise a toast points the user to the settings screen.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showPermissionRationaleSnackBar();
                    } else {
                        Toast.makeText(this, "설정에서 퍼미션을 설정해주세요.", Toast.LENGTH_LONG).show();
                        mIsPermission = true;
                    }
                }
            }
        }
    }

    /**
     * Queries image file paths (the DATA column) from the media store, newest first by datetaken.
     * It returns all of them, or only those whose bucket name matches strFolder ignoring case.
     * managedQuery ties the cursor's lifecycle to the activity, so the cursor is not closed here.
     */
    private ArrayList<String> loadPhotosFromNativeGallery(String strFolder) {
        String[] proj = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media._ID};
        Cursor imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, "datetaken DESC");

        ArrayList<String> result = new ArrayList<>();
        // Every row is visited and filtered in Java instead of with a selection clause; an empty
        // media store gives an empty list.
        for (int i = 0; i < imagecursor.getCount(); i++) {
            imagecursor.moveToPosition(i);
            if (strFolder == null || strFolder.equalsIgnoreCase(imagecursor.getString(imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)))) {
                int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                result.add(imagecursor.getString(dataColumnIndex));
            }
        }

        return result;
    }

    private void initializeRecyclerView(ArrayList<String> images) {
        imageAdapter = new ImageAdapter(this, images);
        // The grid starts with three columns whatever the current orientation;
        // onConfigurationChanged adjusts it later.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 3);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new ItemOffsetDecoration(this, R.dimen.item_offset));


        recyclerView.addOnItemTouchListener(
                new RecyclerViewOnItemClickListener(this, recyclerView, new RecyclerViewOnItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // A tap toggles the tapped photo's selection number; long presses are only
                        // logged.
                        imageAdapter.changeSelection(view, position);
                        Log.d("TAG", "click " + position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        Log.d("TAG", "long click");
                    }
                })
        );

        recyclerView.setAdapter(imageAdapter);
    }

    /**
     * Holds one ImageList per path. num 0 means unselected, and 1..n give the order in which
     * selected photos were tapped. The numbering stays gapless: deselecting closes the gap, and
     * selecting appends after the current maximum.
     */
    public class ImageAdapter extends RecyclerView.Adapter<MyViewHolder> {
        private Context mContext;
        private ArrayList<ImageList> mImagesList;

        /**
         * Every path starts unselected, with num 0.
         */
        public ImageAdapter(Context context, ArrayList<String> imagesList) {
            this.mContext = context;
            mImagesList = new ArrayList<>();
            for(int i = 0;i < imagesList.size(); i++){
                mImagesList.add(new ImageList(0, imagesList.get(i)));
            }
        }

        /**
         * Returns copies of the selected entries in grid order, not tap order; UploadTask sorts
         * them by num before uploading.
         */
        public ArrayList<ImageList> getSelectedItems() {
            ArrayList<ImageList> items = new ArrayList<>();
            for (int i = 0; i < mImagesList.size(); ++i) {
                if(mImagesList.get(i).num > 0)
                    items.add(new ImageList(mImagesList.get(i).num, mImagesList.get(i).Image));
            }
            return items;
        }

        /**
         * Example: with photos numbered 1, 2 and 3, tapping the one numbered 2 sets it to 0 and
         * the one numbered 3 drops to 2. Tapping an unselected photo then gives it the maximum 2
         * plus 1, that is 3. notifyDataSetChanged rebinds every cell because several numbers can
         * change at once.
         */
        public void changeSelection(View v, int position) {
            if (mImagesList.get(position).num > 0) {
                int selected_num = mImagesList.get(position).num;
                mImagesList.get(position).num = 0;
                for (int i = 0; i < mImagesList.size(); ++i) {
                    if(mImagesList.get(i).num > selected_num) {
                        mImagesList.get(i).num -= 1;
                    }
                }
            } else {
                int maxValue = 0;
                for (int i = 0; i < mImagesList.size(); ++i) {
                    maxValue = Math.max(maxValue, mImagesList.get(i).num);
                }
                mImagesList.get(position).num = maxValue+1;
            }
            notifyDataSetChanged();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_multiphoto_item, parent, false);
            return new MyViewHolder(view);
        }

        /**
         * Skips binding once the activity is finishing, so Glide is not started with an activity
         * that is going away.
         */
        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            String url = mImagesList.get(position).Image;
            if (isFinishing()) return;
            Glide.with(mContext)
                    .applyDefaultRequestOptions(new RequestOptions().centerCrop().override(80, 80).error(R.drawable.no_media))
                    .load("file://" + url)
                    .into(holder.imageView);

            // The number badge is visible only for selected photos, and the image view's selected
            // state mirrors the same condition.
            holder.textView.setTag(position);
            holder.textView.setText(Integer.toString(mImagesList.get(position).num));
            if(mImagesList.get(position).num > 0){
                holder.textView.setVisibility(View.VISIBLE);
                holder.imageView.setSelected(true);
            }else{
                holder.textView.setVisibility(View.GONE);
                holder.imageView.setSelected(false);
            }
        }

        @Override
        public int getItemCount() {
            return mImagesList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Shows an indefinite snackbar anchored to R.id.button1; its OK action requests
     * READ_EXTERNAL_STORAGE again with the same request code.
     */
    private void showPermissionRationaleSnackBar() {
        Snackbar.make(findViewById(R.id.button1), getString(R.string.permission_rationale),
                Snackbar.LENGTH_INDEFINITE).setAction("OK", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request permission
                ActivityCompat.requestPermissions(MultiPhotoSelectActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_FOR_STORAGE_PERMISSION);
            }
        }).show();
    }

    /**
     * Turns raw touches on a RecyclerView into item taps and long presses by running them through
     * a GestureDetector.
     */
    public static class RecyclerViewOnItemClickListener extends RecyclerView.SimpleOnItemTouchListener {
        private OnItemClickListener mListener;
        private GestureDetector mGestureDetector;

        public interface OnItemClickListener {
            public void onItemClick(View view, int position);
            public void onItemLongClick(View view, int position);
        }

        public RecyclerViewOnItemClickListener(Context context, final RecyclerView recyclerView, OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true here makes GestureDetector.onTouchEvent report true for the
                // finger-up event of a single tap, which is what onInterceptTouchEvent checks.
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (childView != null && mListener != null) {
                        mListener.onItemLongClick(childView, recyclerView.getChildAdapterPosition(childView));
                    }
                }
            });
        }

        /**
         * Events reach the detector only when a child lies under them and a listener is set. A
         * completed tap reports the click and consumes the event by returning true; otherwise the
         * RecyclerView handles the touch as usual.
         */
        @Override public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent e) {

            View childView = recyclerView.findChildViewUnder(e.getX(), e.getY());
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, recyclerView.getChildAdapterPosition(childView));
                return true;
            }
            return false;
        }
    }

    /**
     * Binds the number badge (textView1) and the thumbnail (imageView1) of one row_multiphoto_item
     * cell.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView textView;
        public ImageView imageView;

        public MyViewHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.textView1);
            imageView = (ImageView) view.findViewById(R.id.imageView1);
        }
    }

    /**
     * Fetches a URL through KbiURLConn and returns the response body as a string. On any exception
     * it logs and returns the empty initial value, which the JSONObject parse in UploadTask then
     * rejects with JSONException.
     */
    public String webGet( String urlData ) {
        String resultXML="";
        try {
            KbiURLConn kbiurl = new KbiURLConn();
            URL url = new URL(urlData);
            Map<String, Object> tmp = new HashMap<String, Object>();
            kbiurl.KbiUrlConn(url, tmp );
            resultXML = kbiurl.getInputStreamToString();
        } catch (Exception e) {
            Log.d("InputStream", e.getLocalizedMessage());
        }
        return resultXML;
    }

    /**
     * Reads the stream line by line and joins the lines without their line breaks, then closes the
     * stream; a stream with no lines yields an empty string.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        while ((line = bufferedReader.readLine()) != null) {
            result += line;
        }
        inputStream.close();
        return result;
    }

    /**
     * True only when an active network exists and reports connected; UploadTask skips its web
     * calls otherwise.
     */
    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Maps the three EXIF rotation tags to degrees for Matrix.postRotate; normal, flipped,
     * transposed or unknown values give 0, so those images are not rotated.
     */
    public int exifOrientationToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Runs the upload off the main thread. onPreExecute shows a horizontal progress dialog,
     * doInBackground talks to the web and FTP servers, and onProgressUpdate moves the bar.
     * onPostExecute reports failures and ends the activity. mFailed counts the photos whose three
     * uploads did not all succeed.
     */
    public class UploadTask extends AsyncTask<Integer, Integer, Integer> {
        private static final String TAG = "UploadTask";

        private final Context mContext;
        private ProgressDialog mDlg;
        private ArrayList<ImageList> selected = null;
        private int mFailed = 0;

        /**
         * One FtpClient per task, pointing at the BuildConfig server on port 8001; each upload
         * call opens its own connection.
         */
        FtpClient ftpClient = new FtpClient(kr.co.galnevia.galnevia.BuildConfig.FTP_URL, 8001, "FTP_USERNAME", "FTP_PASSWORD");

        public UploadTask(Context context, ArrayList<ImageList> selected) {
            mContext = context;
            this.selected = selected;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.i(TAG, "onPreExecute start !!!!!!!!!!!");

            // The bar runs from 0 to 100 and cannot be cancelled; it is shown only while the
            // activity is not finishing.
            mDlg = new ProgressDialog(MultiPhotoSelectActivity.this);
            mDlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDlg.setMessage("업로드 중입니다. 잠시만 기다려주세요.");
            mDlg.setIndeterminate(false);
            mDlg.setCancelable(false);
            mDlg.setMax(100);
            mDlg.setIcon(R.drawable.arrow_stop_up);
            if (!isFinishing())
                mDlg.show();

            Log.i(TAG, "onPreExecute end !!!!!!!!!!!");
        }

        /**
         * Returns a rotated copy and recycles the input when rotation works. A null input returns
         * null. On an exception it returns whatever was created so far, which is null when
         * createBitmap failed, and the caller then counts the photo as failed.
         */
        public Bitmap RotateBitmap(Bitmap bitmap, float angle) {
            Log.d("XXXXXXX", "angle = " + angle);
            Bitmap mScaledBitmap = null;
            if (bitmap != null) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(angle);
                    mScaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    if (mScaledBitmap != null) {
                        bitmap.recycle();
                        bitmap = mScaledBitmap;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return mScaledBitmap;
                }
            }
            return bitmap;
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            Log.i(TAG, "doInBackground !!!!!!!!!!!");

            try {
                // The first web call asks addImage.asp for a BAFCode for this BAFGubun and the
                // current code; the reply's BAFCode replaces the field used for every detail
                // registration below.
                String url = String.format("%s/app/data/imgUpload/addImage.asp?BAFGubun=%s&BAFCode=%s"
                        , "http://www.upload-service.example" // 접속 웹서버 주소
                        , BAFGubun // 구분
                        , BAFCode // 코드
                );

                // When offline, the request is skipped and the caller's BAFCode is kept.
                if (isConnected() == true) {
                    String res = webGet(url);
                    try {
                        JSONObject jObject = new JSONObject(res);
                        BAFCode = jObject.getString("BAFCode");
                        Log.d("XXXX", "BAFCode = " + BAFCode);
                    } catch (JSONException | NullPointerException e) {
                        // 등록 번호를 받지 못하면 어느 묶음에도 올리지 않는다.
                        e.printStackTrace();
                        // Without a code the whole batch is counted as failed and no photo is
                        // uploaded; onPostExecute still runs and finishes the activity.
                        mFailed = selected.size();
                        return 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Uploads run in tap order, starting with num 1; the subtraction compares the small
            // positive selection numbers.
            Collections.sort(selected, new Comparator<ImageList>() {
                @Override
                public int compare(ImageList lhs, ImageList rhs) {
                    return lhs.num - rhs.num;
                }
            });

            // progressCount advances after each of the three sizes, and the published value is its
            // share of selected.size()*3 in percent; with two photos the bar reads 16, 33, 50, 66,
            // 83 and 100.
            int progressCount = 0;
            for (int count = 0; count < selected.size(); count++) {
                String sdcardPath = selected.get(count).Image;

                // 서버에 저장할 파일명 만들기
                Calendar cal = Calendar.getInstance();
                // Remote name prefix made of the four-digit year, the two-digit month
                // (Calendar.MONTH is zero-based, hence +1) and the current milliseconds; all three
                // files of the photo share it.
                String NewFile = String.format("%04d/%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH)+1);
                NewFile += "/" + Long.toString(cal.getTimeInMillis());

                // The three targets differ only by suffix, in the form
                // /{BAFGubun}/yyyy/MM/{millis}_Original.jpg.
                String Original = "/" + BAFGubun + "/" + NewFile + "_Original.jpg";
                String Resize = "/" + BAFGubun + "/" + NewFile + "_Resize.jpg";
                String Thum = "/" + BAFGubun + "/" + NewFile + "_Thum.jpg";

                Log.d("DEBUG", "Original) = " + Original);
                Log.d("DEBUG", "Resize) = " + Resize);
                Log.d("DEBUG", "Thum) = " + Thum);
                Log.d("XXX", "sdcardPath = " + sdcardPath);

                // decodeFile returns null for unreadable or non-image files; the null checks below
                // then skip all three uploads.
                Bitmap mRotateBitmap = BitmapFactory.decodeFile(sdcardPath);
                try {
                    // A missing or unreadable EXIF block is only printed, and the bitmap is used
                    // as decoded.
                    ExifInterface exif = new ExifInterface(sdcardPath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);
                    int exifDegree = exifOrientationToDegrees(orientation);
                    if (exifDegree != 0) {
                        mRotateBitmap = RotateBitmap(mRotateBitmap, exifDegree);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // 세 파일이 모두 올라간 사진만 등록한다.
                boolean uploaded = mRotateBitmap != null;
                if (mRotateBitmap != null) {

                    // RateSize is the smaller of the two source-to-target ratios, so after both
                    // sides are divided by it one side meets its target and the other is at least
                    // as large. Example: a 4000x3000 landscape bitmap with Horizontal 4.0 and
                    // Vertical 5.0 uses 4.0 and becomes 1000x750. Portrait images swap the target
                    // width and height, and images smaller than the target get a RateSize below 1
                    // and are enlarged.
                    float RateSize = 0;
                    if(mRotateBitmap.getWidth() > mRotateBitmap.getHeight()){
                        float Horizontal = ((float)mRotateBitmap.getWidth() / Globals.LARGE_IMAGEL_WIDTH);
                        float Vertical = ((float)mRotateBitmap.getHeight() / Globals.LARGE_IMAGEL_HEIGHT);
                        RateSize = Math.min(Horizontal, Vertical);

                    }else{
                        float Horizontal = ((float)mRotateBitmap.getWidth() / Globals.LARGE_IMAGEL_HEIGHT);
                        float Vertical = ((float)mRotateBitmap.getHeight() / Globals.LARGE_IMAGEL_WIDTH);
                        RateSize = Math.min(Horizontal, Vertical);
                    }

                    int dst_width = (int) (mRotateBitmap.getWidth() / RateSize);
                    int dst_height = (int) (mRotateBitmap.getHeight() / RateSize);
                    // Scales from a mutable copy so that mRotateBitmap survives for the next two
                    // sizes; the copy and the scaled bitmap are recycled right after the upload to
                    // free their pixel memory.
                    Bitmap b1 = mRotateBitmap.copy(mRotateBitmap.getConfig(), true);
                    if (b1 != null) {
                        if (!b1.isRecycled()) {
                            Bitmap tmpBitmap = Bitmap.createScaledBitmap(b1, dst_width, dst_height, true);
                            if (tmpBitmap != null) {
                                if (!tmpBitmap.isRecycled()) {
                                    uploaded &= ftpClient.upload(Original, tmpBitmap);
                                    tmpBitmap.recycle();
                                    tmpBitmap = null;
                                }
                            }
                            b1.recycle();
                            b1 = null;
                        }
                    }
                }

                // 프래스바 출력
                publishProgress(++progressCount * 100 / (selected.size() * 3));

                // Same scaling for the _Resize target, using the SMALL_IMAGEL constants.
                if (mRotateBitmap != null) {

                    float RateSize = 0;
                    if(mRotateBitmap.getWidth() > mRotateBitmap.getHeight()){
                        float Horizontal = ((float)mRotateBitmap.getWidth() / Globals.SMALL_IMAGEL_WIDTH);
                        float Vertical = ((float)mRotateBitmap.getHeight() / Globals.SMALL_IMAGEL_HEIGHT);
                        RateSize = Math.min(Horizontal, Vertical);

                    }else{
                        float Horizontal = ((float)mRotateBitmap.getWidth() / Globals.SMALL_IMAGEL_HEIGHT);
                        float Vertical = ((float)mRotateBitmap.getHeight() / Globals.SMALL_IMAGEL_WIDTH);
                        RateSize = Math.min(Horizontal, Vertical);
                    }

                    int dst_width = (int) (mRotateBitmap.getWidth() / RateSize);
                    int dst_height = (int) (mRotateBitmap.getHeight() / RateSize);
                    Bitmap b2 = mRotateBitmap.copy(mRotateBitmap.getConfig(), true);
                    if (b2 != null) {
                        if (!b2.isRecycled()) {
                            Bitmap tmpBitmap = Bitmap.createScaledBitmap(b2, dst_width, dst_height, true);
                            if (tmpBitmap != null) {
                                if (!tmpBitmap.isRecycled()) {
                                    uploaded &= ftpClient.upload(Resize, tmpBitmap);
                                    tmpBitmap.recycle();
                                    tmpBitmap = null;
                                }
                            }
                            b2.recycle();
                            b2 = null;
                        }
                    }


                }

                // 프래스바 출력
                publishProgress(++progressCount * 100 / (selected.size() * 3));

                // Thumbnail size taken from the THUMB_IMAGEL constants, with the same
                // smaller-ratio rule as above.
                if (mRotateBitmap != null) {
                    float RateSize = 0;
                    if(mRotateBitmap.getWidth() > mRotateBitmap.getHeight()){
                        float Horizontal = ((float)mRotateBitmap.getWidth() / Globals.THUMB_IMAGEL_WIDTH);
                        float Vertical = ((float)mRotateBitmap.getHeight() / Globals.THUMB_IMAGEL_HEIGHT);
                        RateSize = Math.min(Horizontal, Vertical);
                    }else{
                        float Horizontal = ((float)mRotateBitmap.getWidth() / Globals.THUMB_IMAGEL_HEIGHT);
                        float Vertical = ((float)mRotateBitmap.getHeight() / Globals.THUMB_IMAGEL_WIDTH);
                        RateSize = Math.min(Horizontal, Vertical);
                    }
                    int dst_width = (int) (mRotateBitmap.getWidth() / RateSize);
                    int dst_height = (int) (mRotateBitmap.getHeight() / RateSize);
                    Bitmap b3 = mRotateBitmap.copy(mRotateBitmap.getConfig(), true);
                    if (b3 != null) {
                        if (!b3.isRecycled()) {
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(mRotateBitmap, dst_width, dst_height, true);

                            uploaded &= ftpClient.upload(Thum, scaledBitmap);

                            if (scaledBitmap != null) {
                                if (!scaledBitmap.isRecycled()) {
                                    scaledBitmap.recycle();
                                    scaledBitmap = null;
                                }
                            }

                            b3.recycle();
                            b3 = null;
                        }
                    }
                }

                // 프래스바 출력
                publishProgress(++progressCount * 100 / (selected.size() * 3));

                // The rotated source is released once all three sizes are done.
                if (mRotateBitmap != null) {
                    if (!mRotateBitmap.isRecycled()) {
                        mRotateBitmap.recycle();
                        mRotateBitmap = null;
                    }
                }

                try {
                    // The second web call registers the three paths under BAFCode with an empty
                    // Comment; it is made only for photos whose three uploads all succeeded, and
                    // only while online.
                    String url = String.format("%s/app/data/imgUpload/setDetailImage.asp?BAFCode=%s&Thum=%s&Resize=%s&Original=%s&Comment="
                            , "http://www.upload-service.example" // 접속 웹서버 주소
                            , BAFCode // 코드
                            , Thum //사이즈 작은이미지
                            , Resize //본문보기용 이미지
                            , Original // 원본이미지
                    );
                    Log.d("DEBUG", url);

                    if (!uploaded) {
                        mFailed++;
                    } else if (isConnected() == true) {
                        webGet(url);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns the number of size steps completed, three per photo, or 0 when no BAFCode
            // was obtained.
            return progressCount;
        }


        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Runs on the main thread with the percentage passed to publishProgress.
            mDlg.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Integer count) {
            // Even when some photos failed, the result is RESULT_OK with the current BAFCode.
            mDlg.dismiss();
            if (mFailed > 0)
                Toast.makeText(mContext, "사진 " + mFailed + "장을 올리지 못했습니다.", Toast.LENGTH_LONG).show();

            Intent intent = new Intent();
            intent.putExtra("BAFCode", BAFCode);
            setResult(RESULT_OK, intent);
            finish();

        }
    }

    /**
     * Uploads one bitmap per call over a fresh FTP connection built from the stored server, port
     * and login.
     */
    public class FtpClient {

        private static final String TAG = "UploadTask";

        private String server;
        private int port;
        private String username;
        private String password;


        public FtpClient(String server, int port, String username, String password) {
            this.server = server;
            this.port = port;
            this.username = username;
            this.password = password;
        }

        /**
         * Connects, checks the greeting reply, logs in, creates the parent directories, deletes
         * any existing file at the path and streams the bitmap as a quality-100 JPEG in binary
         * passive mode. Returns true only when completePendingCommand confirms the transfer.
         * Connect, login, stream and I/O failures return false, and the finally block disconnects
         * whenever the client is still connected.
         */
        public boolean upload(String remoteFilePath, Bitmap bitmap) {
            FTPClient ftp = new FTPClient();

            try {
                ftp.connect(server, port);
            } catch (IOException e) {
                // A failed connect can leave the socket open, so it is closed before returning
                // false.
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException io) {
                    }
                }
                Log.i(TAG, "Could not connect to server.");
                e.printStackTrace();
                return false;
            }
            try {
                int reply;
                boolean bRet = true;
                reply = ftp.getReplyCode();
                // isPositiveCompletion accepts only 2xx replies; any other greeting means no login
                // is attempted.
                if (!FTPReply.isPositiveCompletion(reply)) {
                    Log.i(TAG, "connect fail!!!!!!.");
                    bRet = false;
                } else {
                    if (ftp.login(username, password)) {
                        Log.d("DEBUG", "Option = " + remoteFilePath);
                        // 폴더 생성하기
                        String[] strArr = remoteFilePath.split("/");
                        String strFolder = "";
                        for (int i = 0; i < (strArr.length - 1); i++) {
                            strFolder += ("/" + strArr[i]);
                            ftp.mkd(strFolder);
                        }
                        // 파일 삭제하기
                        ftp.deleteFile(remoteFilePath);


                        Log.i(TAG, "ftp login success !!!!!!!!!!!");

                        // Binary type keeps the JPEG bytes unchanged, and passive mode makes the
                        // client open the data connection.
                        ftp.setFileType(FTP.BINARY_FILE_TYPE);
                        ftp.enterLocalPassiveMode();

                        Log.i(TAG, "ftp start write !!!!!!!!!!!");
                        // storeFileStream returns null when the server refuses the store command,
                        // which this method reports as failure.
                        OutputStream ostream = ftp.storeFileStream(remoteFilePath);
                        if (ostream != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                            ostream.flush();
                            ostream.close();
                            Log.i(TAG, "ftp end write !!!!!!!!!!!");
                            // 서버가 파일을 다 받았는지는 전송의 마지막 응답이 알려준다.
                            bRet = ftp.completePendingCommand();

                            ftp.noop();

                            ftp.logout();
                        } else {
                            Log.i(TAG, "storeFileStream error !!!!!!!!!!!");
                            ftp.logout();
                            bRet = false;
                        }
                    } else {
                        Log.i(TAG, "login fail!!!!!!.");
                        bRet = false;
                    }
                }
                // Reached on every path that did not throw; the finally block still disconnects
                // afterwards.
                return bRet;
            } catch (FTPConnectionClosedException e) {
                Log.i(TAG, "Server closed connection.");
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (ftp.isConnected()) {
                    try {
                        ftp.disconnect();
                    } catch (IOException f) {
                    }
                }
            }
            return false;
        }
    }


    /**
     * One grid entry: num is the selection number (0 when not selected) and Image is the local
     * file path.
     */
    public class ImageList{
        public int num = 0;
        public String Image = "";

        public ImageList(int num, String Image){
            this.num = num;
            this.Image = Image;
        }
    }
}
