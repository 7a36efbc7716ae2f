package com.allara.teamwork.ui.multimedia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.allara.teamwork.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.net.URL;

import unnamed.EncryptedFileUriHandler;
import unnamed.FileUtil;
import unnamed.ServiceLocator;

/**
 * Full-screen view of one image (EXTRA_IMAGE_ITEM), entered with the shared element transition
 * "VIEW_TRANSITION_MAIN_IMAGE". A tap closes it.
 */
public class QuickImagePreviewActivity extends AppCompatActivity {

    public static final String EXTRA_IMAGE_ITEM = "EXTRA_IMAGE_ITEM";
    public static final String VIEW_TRANSITION_MAIN_IMAGE = "VIEW_TRANSITION_MAIN_IMAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quick_image_preview);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        ImageView imageView = findViewById(R.id.imageView);
        ViewCompat.setTransitionName(imageView, VIEW_TRANSITION_MAIN_IMAGE);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });

        ImagePickerItem item = getIntent().getParcelableExtra(EXTRA_IMAGE_ITEM);
        if (item != null) {
            load(this, item, imageView);
        }
    }

    /**
     * Shows the item in the view, no larger than the screen. An app attachment (encrypted) is read
     * from its local copy; without one the file is first downloaded, encrypted, to the item's
     * path. A gallery item is read from its URI.
     */
    @SuppressLint("StaticFieldLeak")
    static void load(final Context context, final ImagePickerItem item, final ImageView imageView) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final int maxSize = Math.max(metrics.widthPixels, metrics.heightPixels);
        final Picasso picasso = ServiceLocator.getImageLoader(context);

        if (item.isEncrypted()) {
            if (!TextUtils.isEmpty(item.getPath()) && new File(item.getPath()).exists()) {
                picasso.load(EncryptedFileUriHandler.buildUri(item.getPath()))
                        .resize(maxSize, maxSize).centerInside().onlyScaleDown().into(imageView);
            } else if (!TextUtils.isEmpty(item.getImageUri())) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        if (TextUtils.isEmpty(item.getPath())) {
                            return false;
                        }
                        try {
                            return FileUtil.downloadFile(new URL(item.getImageUri()), item.getPath(), true)
                                    && new File(item.getPath()).exists();
                        } catch (Exception e) {
                            e.printStackTrace();
                            return false;
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean saved) {
                        if (saved) {
                            picasso.load(EncryptedFileUriHandler.buildUri(item.getPath()))
                                    .resize(maxSize, maxSize).centerInside().onlyScaleDown().into(imageView);
                        } else {
                            picasso.load(item.getImageUri())
                                    .resize(maxSize, maxSize).centerInside().onlyScaleDown().into(imageView);
                        }
                    }
                }.execute();
            }
        } else if (!TextUtils.isEmpty(item.getImageUri())) {
            picasso.load(Uri.parse(item.getImageUri())).resize(maxSize, maxSize).centerInside().onlyScaleDown()
                    .rotate((float) item.getOrientation()).into(imageView);
        } else if (!TextUtils.isEmpty(item.getPath())) {
            picasso.load(new File(item.getPath())).resize(maxSize, maxSize).centerInside().onlyScaleDown()
                    .rotate((float) item.getOrientation()).into(imageView);
        }
    }
}
