package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allara.teamwork.R;

import java.util.ArrayList;

/**
 * Swipeable full-screen preview of EXTRA_IMAGE_PICKER_ITEMS. In MODE_VIEW (0) it only shows them.
 * In MODE_PICK (1) every item starts selected, the check item deselects the one shown, and done
 * returns the still selected items as EXTRA_IMAGE_PICKER_ITEMS with RESULT_OK.
 */
public class ImagePreviewActivity extends AppCompatActivity {

    public static final String EXTRA_MODE = "EXTRA_MODE";
    public static final String EXTRA_IMAGE_PICKER_ITEMS = "EXTRA_IMAGE_PICKER_ITEMS";
    public static final int MODE_VIEW = 0;
    public static final int MODE_PICK = 1;

    private int mode;
    private ArrayList<ImagePickerItem> items;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_VIEW);
        if (savedInstanceState != null) {
            items = savedInstanceState.getParcelableArrayList(EXTRA_IMAGE_PICKER_ITEMS);
        } else {
            items = getIntent().getParcelableArrayListExtra(EXTRA_IMAGE_PICKER_ITEMS);
            if (items != null && mode == MODE_PICK) {
                for (ImagePickerItem item : items) {
                    item.setSelected(true);
                }
            }
        }
        if (items == null) {
            items = new ArrayList<>();
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new PreviewPagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateTitle();
                invalidateOptionsMenu();
            }
        });
        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(EXTRA_IMAGE_PICKER_ITEMS, items);
    }

    private void updateTitle() {
        if (getSupportActionBar() != null && !items.isEmpty()) {
            getSupportActionBar().setTitle((viewPager.getCurrentItem() + 1) + "/" + items.size());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mode == MODE_PICK) {
            getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem select = menu.findItem(R.id.action_select);
        if (select != null && !items.isEmpty()) {
            select.setChecked(items.get(viewPager.getCurrentItem()).isSelected());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_select) {
            if (!items.isEmpty()) {
                ImagePickerItem current = items.get(viewPager.getCurrentItem());
                current.setSelected(!current.isSelected());
                item.setChecked(current.isSelected());
            }
            return true;
        } else if (id == R.id.action_done) {
            ArrayList<ImagePickerItem> selected = new ArrayList<>();
            for (ImagePickerItem pickerItem : items) {
                if (pickerItem.isSelected()) {
                    selected.add(pickerItem);
                }
            }
            Intent data = new Intent();
            data.putParcelableArrayListExtra(EXTRA_IMAGE_PICKER_ITEMS, selected);
            setResult(RESULT_OK, data);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class PreviewPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ImagePreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            QuickImagePreviewActivity.load(ImagePreviewActivity.this, items.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
