package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allara.teamwork.R;
import com.google.android.material.tabs.TabLayout;

import java.util.HashMap;
import java.util.List;

import kotlin.Metadata;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.ViewUtils;

@Metadata(k = 1, mv = {1, 1, 13}, bv = {1, 0, 3}, d1 = "\0:\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0007\u0018\0 \u00192\u00020\u0001:\u0002\u0018\u0019B\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u0010\r\u001a\u00020\u000eH\u0002J\u0012\u0010\u000f\u001a\u00020\u000e2\b\u0010\u0010\u001a\u0004\u0018\u00010\u0004H\u0014J\u0012\u0010\u0011\u001a\u00020\u00062\b\u0010\u0012\u001a\u0004\u0018\u00010\u0013H\u0016J\u0012\u0010\u0014\u001a\u00020\u000e2\b\u0010\u0015\u001a\u0004\u0018\u00010\u0004H\u0014J\b\u0010\u0016\u001a\u00020\u000eH\u0002J\b\u0010\u0017\u001a\u00020\u000eH\u0002R\u0010\u0010\u0003\u001a\u0004\u0018\u00010\u0004X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0006X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\bX\u0082\u000e\u00a2\u0006\u0002\n\0R\u0012\u0010\t\u001a\u00060\nR\u00020\0X\u0082.\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\fX\u0082\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006\u001a", d2 = {"Lcom/allara/teamwork/ui/multimedia/AlbumPickerActivity;",
        "Landroidx/appcompat/app/AppCompatActivity;", "()V", "bundle", "Landroid/os/Bundle;", "enableVideo", "",
        "maxMediaPick", "", "pagerAdapter",
        "Lcom/allara/teamwork/ui/multimedia/AlbumPickerActivity$AlbumPagerAdapter;", "title", "",
        "initPagerAdapter", "", "onCreate", "savedInstanceState", "onOptionsItemSelected", "item",
        "Landroid/view/MenuItem;", "onSaveInstanceState", "outState", "setupActionBar", "setupUI", "AlbumPagerAdapter",
        "Companion", "Teamwork3.0_acmeProductionRelease"})
public final class AlbumPickerActivity extends AppCompatActivity {
    @NotNull
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    @NotNull
    public static final String EXTRA_ENABLE_VIDEO = "EXTRA_ENABLE_VIDEO";
    @NotNull
    public static final String EXTRA_MAX_MEDIA_PICK = "EXTRA_MAX_MEDIA_PICK";
    @NotNull
    public static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";
    public static final Companion Companion = new Companion(null);
    private HashMap<Integer, View> viewCache;
    private boolean enableVideo;
    private Bundle bundle;
    private AlbumPagerAdapter pagerAdapter;
    private String title = "";
    private int maxMediaPick = 1;

    @Override
    public boolean onOptionsItemSelected(@Nullable MenuItem item) {
        Integer itemId = item != null ? item.getItemId() : null;
        if (itemId == null || itemId.intValue() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album_picker);
        if (savedInstanceState != null) {
            title = savedInstanceState.getString(EXTRA_TITLE, "");
            enableVideo = savedInstanceState.getBoolean(EXTRA_ENABLE_VIDEO, false);
            maxMediaPick = savedInstanceState.getInt(EXTRA_MAX_MEDIA_PICK, 1);
            bundle = savedInstanceState.getBundle(EXTRA_BUNDLE);
        } else {
            title = getIntent().getStringExtra(EXTRA_TITLE);
            enableVideo = getIntent().getBooleanExtra(EXTRA_ENABLE_VIDEO, false);
            maxMediaPick = getIntent().getIntExtra(EXTRA_MAX_MEDIA_PICK, 1);
            bundle = getIntent().getBundleExtra(EXTRA_BUNDLE);
        }

        initPagerAdapter();
        setupActionBar();
        setupUI();
    }

    @Override
    protected void onSaveInstanceState(@Nullable Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            outState.putString(EXTRA_TITLE, title);
            outState.putBoolean(EXTRA_ENABLE_VIDEO, enableVideo);
            outState.putInt(EXTRA_MAX_MEDIA_PICK, maxMediaPick);
            outState.putBundle(EXTRA_BUNDLE, bundle);
        }
    }

    private void initPagerAdapter() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        pagerAdapter = new AlbumPagerAdapter(fragmentManager, title, enableVideo, maxMediaPick, bundle);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle((CharSequence) title);
            actionBar.setElevation(enableVideo ? 0.0F : ViewUtils.dpToPixels(this, 4.0F));
        }
    }

    private void setupUI() {
        ViewPager viewPager = (ViewPager) findCachedViewById(R.id.viewPager);
        viewPager.setAdapter(pagerAdapter);
        ((ViewPager) findCachedViewById(R.id.viewPager)).setOffscreenPageLimit(1);
        ((ViewPager) findCachedViewById(R.id.viewPager)).setCurrentItem(0);
        TabLayout tabLayout = (TabLayout) findCachedViewById(R.id.tabLayout);
        Context context = this;
        tabLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.brand_primary));
        ((TabLayout) findCachedViewById(R.id.tabLayout))
                .setTabTextColors(ContextCompat.getColor(context, R.color.tab_text_normal),
                ContextCompat.getColor(context, R.color.tab_text_selected));
        ((TabLayout) findCachedViewById(R.id.tabLayout))
                .setupWithViewPager((ViewPager) findCachedViewById(R.id.viewPager));
        TabLayout tabs = (TabLayout) findCachedViewById(R.id.tabLayout);
        tabs.setVisibility(!enableVideo ? 8 : 0);
        ViewCompat.setElevation((TabLayout) findCachedViewById(R.id.tabLayout), ViewUtils.dpToPixels(context, 4.0F));
    }

    public View findCachedViewById(int id) {
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }

    public void clearViewCache() {
        HashMap<Integer, View> cache = viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Metadata(k = 1, mv = {1, 1, 13}, bv = {1, 0, 3}, d1 = "\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010 \n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\r\n\0\b\u0086\u0004\u0018\u00002\u00020\u0001B/\u0012\u0006\u0010\u0002\u001a\u00020\u0003\u0012\u0006\u0010\u0004\u001a\u00020\u0005\u0012\u0006\u0010\u0006\u001a\u00020\u0007\u0012\u0006\u0010\b\u001a\u00020\t\u0012\b\u0010\n\u001a\u0004\u0018\u00010\u000b\u00a2\u0006\u0002\u0010\fJ\b\u0010\u0010\u001a\u00020\tH\u0016J\u0010\u0010\u0011\u001a\u00020\u00122\u0006\u0010\u0013\u001a\u00020\tH\u0016J\u0012\u0010\u0014\u001a\u0004\u0018\u00010\u00152\u0006\u0010\u0013\u001a\u00020\tH\u0016R\u0010\u0010\n\u001a\u0004\u0018\u00010\u000bX\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0007X\u0082\u0004\u00a2\u0006\u0002\n\0R\u000e\u0010\b\u001a\u00020\tX\u0082\u0004\u00a2\u0006\u0002\n\0R\u001c\u0010\r\u001a\u0010\u0012\f\u0012\n \u000f*\u0004\u0018\u00010\u00050\u00050\u000eX\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\u0004\u001a\u00020\u0005X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0016", d2 = {"Lcom/allara/teamwork/ui/multimedia/AlbumPickerActivity$AlbumPagerAdapter;",
            "Landroidx/fragment/app/FragmentStatePagerAdapter;", "fm", "Landroidx/fragment/app/FragmentManager;",
            "title", "", "enableVideo", "", "maxMediaPick", "", "bundle", "Landroid/os/Bundle;",
            "(Lcom/allara/teamwork/ui/multimedia/AlbumPickerActivity;Landroidx/fragment/app/FragmentManager;Ljava/lang/String;ZILandroid/os/Bundle;)V",
            "pages", "", "kotlin.jvm.PlatformType", "getCount", "getItem", "Landroidx/fragment/app/Fragment;",
            "position", "getPageTitle", "", "Teamwork3.0_acmeProductionRelease"})
    public final class AlbumPagerAdapter extends FragmentStatePagerAdapter {
        private final String title;
        private final boolean enableVideo;
        private final int maxMediaPick;
        private final Bundle bundle;
        private List<String> pages;

        public AlbumPagerAdapter(@NotNull FragmentManager fm, @NotNull String title, boolean enableVideo,
                                 int maxMediaPick, @Nullable Bundle bundle) {
            super(fm);
            this.title = title;
            this.enableVideo = enableVideo;
            this.maxMediaPick = maxMediaPick;
            this.bundle = bundle;
            pages = CollectionsKt.listOf(new String[]{AlbumPickerActivity.this.getString(R.string.album_tab_photos),
                    AlbumPickerActivity.this.getString(R.string.album_tab_videos)});
            if (!this.enableVideo) {
                pages = CollectionsKt.listOf(AlbumPickerActivity.this.getString(R.string.album_tab_photos));
            }
        }

        @Override
        @NotNull
        public Fragment getItem(int position) {
            return position == 0
                    ? (Fragment) AlbumPickerGalleryFragment.Companion.newInstance(title, maxMediaPick, bundle)
                    : (Fragment) AlbumPickerVideoFragment.Companion.newInstance(title, maxMediaPick, bundle);
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            return pages.get(position);
        }

        @Override
        public int getCount() {
            return pages.size();
        }
    }

    @Metadata(k = 1, mv = {1, 1, 13}, bv = {1, 0, 3}, d1 = "\0\u0014\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0004\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0\u00a8\u0006\b", d2 = {"Lcom/allara/teamwork/ui/multimedia/AlbumPickerActivity$Companion;",
            "", "()V", "EXTRA_BUNDLE", "", "EXTRA_ENABLE_VIDEO", "EXTRA_MAX_MEDIA_PICK", "EXTRA_TITLE",
            "Teamwork3.0_acmeProductionRelease"})
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
