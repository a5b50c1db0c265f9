/*
 * onCreate attaches the adapter while the list is still empty, then requests the set's image list.
 * The callback parses the JSON array into LoadImage objects, sorts them by OrdNum, and on the UI
 * thread swaps in the new list, refreshes the pager and jumps to the starting index. Without a
 * BAFCode extra nothing is requested and the pager stays empty.
 */
package kr.co.galnevia.galnevia.photo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import kr.co.galnevia.galnevia.R;
import kr.co.galnevia.galnevia.web.KbiURLConn;
import kr.co.galnevia.galnevia.web.WebParam;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the images of a set (BAFCode) one at a time in OrdNum order, swiping between them,
 * starting at "position".
 */
public class SwipePhotoActivity extends AppCompatActivity {

    private ViewPager2 mViewPager;
    /**
     * Replaced as a whole on the UI thread, never modified, so the adapter only ever reads a
     * complete list.
     */
    private ArrayList<LoadImage> mImages = new ArrayList<LoadImage>();
    private int mPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_photo_activity);
        mViewPager = (ViewPager2) findViewById(R.id.view_pager);
        mViewPager.setAdapter(new PhotoAdapter());

        String BAFCode = getIntent().getStringExtra("BAFCode");
        // An index into the list after sorting by OrdNum, not an OrdNum. It defaults to 0.
        mPosition = getIntent().getIntExtra("position", 0);
        if (BAFCode != null) {
            // BAFCode is appended to the query string as given.
            reqImageList("http://www.photo-host.example/app/data/imgUpload/loadImageList.asp?BAFCode=" + BAFCode);
        }
    }

    private void reqImageList(String url) {
        // Sends an empty parameter map with request code 1000. The response is passed back to the
        // UI thread with runOnUiThread before any view is touched.
        new WebParam(url, new HashMap<String, Object>(), new KbiURLConn.NetworkListener() {
            public void onResult(int code, String body, int reqCode) {
                final ArrayList<LoadImage> images = new ArrayList<LoadImage>();
                // On a bad element, the items parsed before it are kept. A null body ends in the
                // caught NullPointerException and an empty list.
                try {
                    JSONArray array = new JSONArray(body);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        LoadImage info = new LoadImage();
                        info.Resize = obj.getString("Resize");
                        info.OrdNum = obj.getInt("OrdNum");
                        images.add(info);
                    }
                } catch (JSONException | NullPointerException e) {
                    e.printStackTrace();
                }
                Collections.sort(images, new Comparator<LoadImage>() {
                    public int compare(LoadImage s1, LoadImage s2) {
                        // Ascending by OrdNum. Items with OrdNum 3, 1, 2 are shown in the order 1,
                        // 2, 3.
                        return s1.OrdNum - s2.OrdNum;
                    }
                });
                runOnUiThread(new Runnable() {
                    public void run() {
                        mImages = images;
                        mViewPager.getAdapter().notifyDataSetChanged();
                        // Jumps without animation, and only after the data is in place, since the
                        // index means nothing while the list is empty.
                        mViewPager.setCurrentItem(mPosition, false);
                    }
                });
            }
        }, 1000);
    }

    private class PhotoAdapter extends RecyclerView.Adapter<PhotoHolder> {
        @Override
        public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PhotoHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_swipe_photo_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PhotoHolder holder, int position) {
            // Skips binding once the activity is closing, so no new Glide load starts for it.
            if (isFinishing()) return;
            // The image URL is a fixed base with the item's Resize value appended. A failed load
            // shows no_media.
            Glide.with(SwipePhotoActivity.this)
                    .load("http://xfile.photo-host.example/appUpload" + mImages.get(position).Resize)
                    .error(R.drawable.no_media)
                    .into(holder.image);
        }

        @Override
        public int getItemCount() {
            return mImages.size();
        }
    }

    private static class PhotoHolder extends RecyclerView.ViewHolder {
        ImageView image;

        PhotoHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.imageView1);
        }
    }
}
