/*
 * Shows the device's media albums in a two-column grid and, when an album is tapped, opens
 * ImagePickerActivity for that album, then passes its picked result back as the host activity's
 * result. A loader started in onCreate delivers the album list to onLoadFinished, which refills
 * the shared albumItems list, notifies the adapter and switches between the grid and an
 * empty-album hint. The adapter is built in onCreate, before any view exists, and is attached to
 * the RecyclerView in onViewCreated. Views are looked up through a per-fragment id cache that
 * onDestroyView empties. Companion.newInstance packs the pick limit and a pass-through bundle into
 * the arguments, which onCreate reads back.
 */
package com.allara.teamwork.ui.multimedia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.GridSpacingItemDecoration;
import unnamed.R;
import unnamed.ViewUtils;

public final class AlbumPickerGalleryFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<AlbumEntry>> {
    public static final AlbumPickerGalleryFragment.Companion Companion;
    @NotNull
    public static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";
    @NotNull
    public static final String EXTRA_MAX_MEDIA_PICK = "EXTRA_MAX_MEDIA_PICK";
    public static final int REQUEST_IMAGE_PICK = 0;
    private HashMap _$_findViewCache;
    /**
     * Holds the albums the grid shows; onLoadFinished and onLoaderReset change it in place, and
     * the click listener indexes into it by adapter position.
     */
    private ArrayList<AlbumEntry> albumItems;
    /**
     * Opaque extras that this fragment never reads; each album click forwards them unchanged to
     * ImagePickerActivity.
     */
    private Bundle bundle;
    /**
     * Upper limit on picked media, forwarded to ImagePickerActivity; it stays 1 when neither the
     * saved state nor the arguments carry the key.
     */
    private int maxMediaPick;
    private AlbumPickerAdapter recyclerViewAdapter;

    public AlbumPickerGalleryFragment() {
        super();
        this.albumItems = new ArrayList<>();
        this.maxMediaPick = 1;
    }

    public static final // synthetic
    ArrayList access$getAlbumItems$p(AlbumPickerGalleryFragment $this) {
        return $this.albumItems;
    }

    public static final // synthetic
    void access$setMaxMediaPick$p(AlbumPickerGalleryFragment $this, int value) {
        $this.maxMediaPick = value;
    }

    public static final // synthetic
    void access$setBundle$p(AlbumPickerGalleryFragment $this, Bundle value) {
        $this.bundle = value;
    }

    public static final // synthetic
    void access$setAlbumItems$p(AlbumPickerGalleryFragment $this, ArrayList albumItems) {
        $this.albumItems = albumItems;
    }

    public static final // synthetic
    int access$getMaxMediaPick$p(AlbumPickerGalleryFragment $this) {
        return $this.maxMediaPick;
    }

    public static final // synthetic
    Bundle access$getBundle$p(AlbumPickerGalleryFragment $this) {
        return $this.bundle;
    }

    static {
        Companion = new Companion();
    }

    /**
     * Handles only request code 0, the one used when an album is opened. On RESULT_OK (-1) with a
     * non-null intent, the host activity takes that intent as its own result and finishes. A
     * cancel or a null intent leaves the album grid open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == -1) {
                if (data != null) {
                    this.requireActivity().setResult(-1, data);
                    this.requireActivity().finish();
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, but only when it holds the pick-limit key; the
        // pass-through bundle is then read from that same source.
        if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_MAX_MEDIA_PICK")) {
            this.maxMediaPick = savedInstanceState.getInt("EXTRA_MAX_MEDIA_PICK", 1);
            this.bundle = savedInstanceState.getBundle("EXTRA_BUNDLE");
        }
        else {
            Bundle arguments = this.getArguments();
            if (arguments != null) {
                this.maxMediaPick = arguments.getInt("EXTRA_MAX_MEDIA_PICK", 1);
                this.bundle = arguments.getBundle("EXTRA_BUNDLE");
            }
        }
        // Loader id 0 with no args; onCreateLoader ignores both and always builds the same album
        // loader.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        // Must run here, before onViewCreated, because setupRecyclerView attaches
        // recyclerViewAdapter and expects it to exist.
        this.initAdapter();
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_picker_gallery, container, false);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setupRecyclerView();
    }

    private void initAdapter() {
        Context requireActivity = this.requireActivity();
        ArrayList<AlbumEntry> albumItems = this.albumItems;
        // The adapter receives the fragment's own albumItems list, and later updates change that
        // object rather than replacing the field.
        this.recyclerViewAdapter = new AlbumPickerAdapter(requireActivity, albumItems);
        AlbumPickerAdapter recyclerViewAdapter = this.recyclerViewAdapter;
        recyclerViewAdapter.setOnItemClickListener(new AlbumPickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, @NotNull String event) {
                Object value = AlbumPickerGalleryFragment.access$getAlbumItems$p(AlbumPickerGalleryFragment.this).get(position);
                Intent intent;
                AlbumEntry entry = (AlbumEntry)value;
                if ("EVENT_MAIN_IMAGE_CLICK".equals(event)) {
                    intent = new Intent(AlbumPickerGalleryFragment.this.requireActivity(), ImagePickerActivity.class);
                    intent.putExtra("EXTRA_ITEM_TYPE", 0);
                    intent.putExtra("EXTRA_ALBUM_ID", entry.getId());
                    intent.putExtra("EXTRA_ALBUM_NAME", entry.getName());
                    intent.putExtra("EXTRA_MAX_MEDIA_PICK", AlbumPickerGalleryFragment.access$getMaxMediaPick$p(AlbumPickerGalleryFragment.this));
                    intent.putExtra("EXTRA_BUNDLE", AlbumPickerGalleryFragment.access$getBundle$p(AlbumPickerGalleryFragment.this));
                    // Request code 0 matches the check in onActivityResult, so the picker's result
                    // comes back there.
                    AlbumPickerGalleryFragment.this.startActivityForResult(intent, 0);
                }
            }
        });
    }
    
    /**
     * Runs from onViewCreated, because the view cache returns null until getView() has a root.
     */
    private void setupRecyclerView() {
        GridLayoutManager layoutManager = new GridLayoutManager(this.requireActivity(), 2);
        // Orientation 1 is vertical, so the two spans are columns and the grid scrolls downward.
        layoutManager.setOrientation(1);
        RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations lets notifyDataSetChanged redraw items without a
        // cross-fade; other animator types are kept as they are.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator)itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        // Sets back the same animator read above, whether or not it was adjusted.
        recyclerView.setItemAnimator(itemAnimator);
        RecyclerView recyclerView3 = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        AlbumPickerAdapter recyclerViewAdapter = this.recyclerViewAdapter;
        recyclerView3.setAdapter(recyclerViewAdapter);
        ((RecyclerView)this._$_findCachedViewById(R.id.recyclerView)).setHasFixedSize(true);
        ((RecyclerView)this._$_findCachedViewById(R.id.recyclerView)).addItemDecoration(new GridSpacingItemDecoration(this.getResources().getDimensionPixelSize(R.dimen.grid_spacing), 2));
    }
    
    /**
     * Tints the given icon with the grey text colour, shows the hint text, and swaps the hint
     * layer in for the grid.
     */
    private void showHintView(int iconResId, int textResId) {
        ((ImageView)this._$_findCachedViewById(R.id.hintIconView)).setImageDrawable(ViewUtils.getTintedDrawableFromContext(this.getContext(), iconResId, R.color.grey_text));
        ((TextView)this._$_findCachedViewById(R.id.hintTextView)).setText(textResId);
        PercentFrameLayout hintView = (PercentFrameLayout)this._$_findCachedViewById(R.id.hintView);
        hintView.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.GONE);
    }
    
    /**
     * Reverse of showHintView: hides the hint and shows the grid again.
     */
    private void hideHintView() {
        PercentFrameLayout hintView = (PercentFrameLayout)this._$_findCachedViewById(R.id.hintView);
        hintView.setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
    }
    
    /**
     * The id and args are ignored. The loader gets the activity context, the constant 1 and an
     * empty list.
     */
    @Override
    @NotNull
    public Loader<List<AlbumEntry>> onCreateLoader(int id, @Nullable Bundle args) {
        Context requireActivity = this.requireActivity();
        List list = CollectionsKt.emptyList();
        return new AlbumLoader(requireActivity, 1, list);
    }

    /**
     * The loading spinner is hidden and the grid shown on every delivery. A null list leaves the
     * current items and hint as they were. For example, delivering an empty list clears
     * albumItems, notifies the adapter, and then shows the empty-album hint in place of the grid.
     */
    @Override
    public void onLoadFinished(@NotNull Loader<List<AlbumEntry>> loader, @Nullable List<AlbumEntry> data) {
        LinearLayout loadingView = (LinearLayout)this._$_findCachedViewById(R.id.loadingView);
        loadingView.setVisibility(View.GONE);
        RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        recyclerView.setVisibility(View.VISIBLE);
        if (data != null) {
            // Clears and refills the existing list rather than assigning a new one, so the object
            // given to the adapter is the one that changes.
            this.albumItems.clear();
            this.albumItems.addAll(data);
            this.recyclerViewAdapter.notifyDataSetChanged();
            boolean empty = this.albumItems.isEmpty();
            if (empty) {
                this.showHintView(R.drawable.ic_album_empty, R.string.album_picker_empty);
            }
            else {
                this.hideHintView();
            }
        }
    }

    @Override
    public void onLoaderReset(@NotNull Loader<List<AlbumEntry>> loader){
        LinearLayout loadingView = (LinearLayout)this._$_findCachedViewById(R.id.loadingView);
        if (loadingView != null) {
            loadingView.setVisibility(View.VISIBLE);
        }
        RecyclerView recyclerView = (RecyclerView)this._$_findCachedViewById(R.id.recyclerView);
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        // The list is emptied and the adapter notified so it stops showing entries from the reset
        // loader.
        this.albumItems.clear();
        AlbumPickerAdapter recyclerViewAdapter = this.recyclerViewAdapter;
        recyclerViewAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void clearViewCache() {
        HashMap _$_findViewCache = this._$_findViewCache;
        if (_$_findViewCache != null) {
            _$_findViewCache.clear();
        }
    }
    
    // Looks up views of the fragment's root view by id and caches them.
    public View _$_findCachedViewById(int n) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View view;
        // A missing id is stored as null, so a later call misses the cache and searches the root
        // view again.
        if ((view = (View)this._$_findViewCache.get(n)) == null) {
            final View rootView = this.getView();
            // Before onCreateView or after the view is destroyed there is no root, so null is
            // returned and nothing is cached.
            if (rootView == null) {
                return null;
            }
            view = rootView.findViewById(n);
            this._$_findViewCache.put(n, view);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Emptying the cache keeps views from a destroyed hierarchy from being returned for the
        // next one.
        this.clearViewCache();
    }
    
    public static final class Companion
    {
        private Companion() {
        }

        /**
         * Stores the pick limit and bundle as arguments, so they survive recreation and are read
         * back in onCreate. The action bar title is set directly on the new instance, not through
         * the arguments.
         */
        public @NotNull
        AlbumPickerGalleryFragment newInstance(@NotNull String actionBarTitle, final int maxMediaPick, @Nullable Bundle bundle) {
            AlbumPickerGalleryFragment albumPickerGalleryFragment = new AlbumPickerGalleryFragment();
            albumPickerGalleryFragment.setActionBarTitle(actionBarTitle);
            Bundle args = new Bundle();
            args.putInt("EXTRA_MAX_MEDIA_PICK", maxMediaPick);
            args.putBundle("EXTRA_BUNDLE", bundle);
            albumPickerGalleryFragment.setArguments(args);
            return albumPickerGalleryFragment;
        }
    }
}
