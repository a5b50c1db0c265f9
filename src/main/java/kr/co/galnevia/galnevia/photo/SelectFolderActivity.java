/*
 * Runs one MediaStore query for the bucket name of each external image and reduces the rows to a
 * list of distinct names in the order they are first seen. A tap returns that name and closes the
 * screen. Leaving with Back sets no result, so the caller gets RESULT_CANCELED. Folders are
 * matched by display name only, so two folders with the same name appear as one row.
 */
package kr.co.galnevia.galnevia.photo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import kr.co.galnevia.galnevia.R;

/**
 * Lists the folders (MediaStore buckets) that hold images. The chosen one goes back as extra
 * "folder" with RESULT_OK.
 */
public class SelectFolderActivity extends AppCompatActivity {

    private ArrayList<String> mFolders = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_folder_activity);
        setTitle("폴더선택");

        String[] proj = {MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // With no selection the query returns one row per image, which is why names are
        // de-duplicated below. A null cursor leaves the list empty.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String folder = cursor.getString(0);
                // Images with no bucket name are skipped. contains() is a linear search, so the
                // cost grows with rows times folders.
                if (folder != null && !mFolders.contains(folder)) mFolders.add(folder);
            }
            cursor.close();
        }

        ListView listView = (ListView) findViewById(R.id.list_folder);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFolders));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Returns the display name, not a path or bucket id.
                intent.putExtra("folder", mFolders.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
