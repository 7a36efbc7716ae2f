package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;

import java.io.File;
import java.io.FileOutputStream;

import unnamed.FileUtil;
import unnamed.StorageUtils;

/**
 * Plays the video at EXTRA_VIDEO_PATH for review. Done copies it into the app's temp folder,
 * makes a JPEG preview frame beside it and returns both paths
 * (EXTRA_RESULT_VIDEO_TEMP_FILE_PATH, EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH) with RESULT_OK.
 */
public class VideoEditorActivity extends AppCompatActivity {

    public static final String EXTRA_VIDEO_PATH = "EXTRA_VIDEO_PATH";
    public static final String EXTRA_RESULT_VIDEO_TEMP_FILE_PATH = "EXTRA_RESULT_VIDEO_TEMP_FILE_PATH";
    public static final String EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH = "EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH";

    private String videoPath;
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_editor);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        videoPath = getIntent().getStringExtra(EXTRA_VIDEO_PATH);
        if (TextUtils.isEmpty(videoPath) || !new File(videoPath).exists()) {
            Toast.makeText(this, R.string.video_editor_not_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        VideoView videoView = findViewById(R.id.videoView);
        MediaController controller = new MediaController(this);
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.fromFile(new File(videoPath)));
        videoView.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.done, menu);
        MenuItem next = menu.findItem(R.id.next);
        if (next != null) {
            next.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else if (item.getItemId() == R.id.done) {
            if (!saving) {
                saving = true;
                new PrepareVideoTask().execute();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PrepareVideoTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected String[] doInBackground(Void... voids) {
            try {
                File video = StorageUtils.createTempVideoFile(getApplicationContext());
                FileUtil.copyFile(new File(videoPath), video);

                File preview = StorageUtils.createTempImageFile(getApplicationContext());
                Bitmap frame = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
                if (frame == null) {
                    return new String[]{video.getPath(), null};
                }
                FileOutputStream out = new FileOutputStream(preview);
                try {
                    frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } finally {
                    out.close();
                }
                return new String[]{video.getPath(), preview.getPath()};
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String[] paths) {
            saving = false;
            if (paths == null || paths[1] == null) {
                Toast.makeText(VideoEditorActivity.this, R.string.video_editor_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT_VIDEO_TEMP_FILE_PATH, paths[0]);
            data.putExtra(EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH, paths[1]);
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
