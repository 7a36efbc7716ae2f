package com.allara.teamwork.ui.multimedia;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;

/**
 * Shows one gallery album in an ImagePickerFragment. The fragment sets this activity's result
 * (EXTRA_IMAGE_PICKER_ITEMS, or the video editor's result) and finishes it.
 */
public class ImagePickerActivity extends AppCompatActivity {

    public static final String EXTRA_ITEM_TYPE = "EXTRA_ITEM_TYPE";
    public static final String EXTRA_ALBUM_ID = "EXTRA_ALBUM_ID";
    public static final String EXTRA_ALBUM_NAME = "EXTRA_ALBUM_NAME";
    public static final String EXTRA_MAX_MEDIA_PICK = "EXTRA_MAX_MEDIA_PICK";
    public static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        String albumName = getIntent().getStringExtra(EXTRA_ALBUM_NAME);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(albumName);
        }

        if (savedInstanceState == null) {
            ImagePickerFragment fragment = ImagePickerFragment.Companion.newInstance(
                    albumName != null ? albumName : "",
                    getIntent().getIntExtra(EXTRA_ITEM_TYPE, ImagePickerFragment.ITEM_TYPE_PHOTO),
                    getIntent().getIntExtra(EXTRA_ALBUM_ID, 0),
                    getIntent().getIntExtra(EXTRA_MAX_MEDIA_PICK, 1),
                    getIntent().getBundleExtra(EXTRA_BUNDLE));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
