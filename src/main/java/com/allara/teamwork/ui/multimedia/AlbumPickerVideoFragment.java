package com.allara.teamwork.ui.multimedia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseFragment;

import java.util.ArrayList;
import java.util.List;

import unnamed.GridSpacingItemDecoration;
import unnamed.ViewUtils;

/**
 * The video tab of the album picker: the gallery's video albums. Picking an album opens
 * ImagePickerActivity in video mode; its result is passed on to the caller of the album picker.
 */
public final class AlbumPickerVideoFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<List<AlbumEntry>> {

    public static final Companion Companion = new Companion();
    public static final String EXTRA_BUNDLE = "EXTRA_BUNDLE";
    public static final String EXTRA_MAX_MEDIA_PICK = "EXTRA_MAX_MEDIA_PICK";
    public static final int REQUEST_VIDEO_PICK = 0;

    private final ArrayList<AlbumEntry> albumItems = new ArrayList<>();
    private Bundle bundle;
    private int maxMediaPick = 1;
    private AlbumPickerAdapter recyclerViewAdapter;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIDEO_PICK && resultCode == android.app.Activity.RESULT_OK && data != null) {
            requireActivity().setResult(android.app.Activity.RESULT_OK, data);
            requireActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle source = savedInstanceState != null ? savedInstanceState : getArguments();
        if (source != null) {
            maxMediaPick = source.getInt(EXTRA_MAX_MEDIA_PICK, 1);
            bundle = source.getBundle(EXTRA_BUNDLE);
        }

        recyclerViewAdapter = new AlbumPickerAdapter(requireActivity(), albumItems);
        recyclerViewAdapter.setOnItemClickListener(new AlbumPickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, String event) {
                if (AlbumPickerAdapter.EVENT_MAIN_IMAGE_CLICK.equals(event)) {
                    AlbumEntry entry = albumItems.get(position);
                    Intent intent = new Intent(requireActivity(), ImagePickerActivity.class);
                    intent.putExtra(ImagePickerActivity.EXTRA_ITEM_TYPE, ImagePickerFragment.ITEM_TYPE_VIDEO);
                    intent.putExtra(ImagePickerActivity.EXTRA_ALBUM_ID, entry.getId());
                    intent.putExtra(ImagePickerActivity.EXTRA_ALBUM_NAME, entry.getName());
                    intent.putExtra(ImagePickerActivity.EXTRA_MAX_MEDIA_PICK, maxMediaPick);
                    intent.putExtra(ImagePickerActivity.EXTRA_BUNDLE, bundle);
                    startActivityForResult(intent, REQUEST_VIDEO_PICK);
                }
            }
        });

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_MAX_MEDIA_PICK, maxMediaPick);
        outState.putBundle(EXTRA_BUNDLE, bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_album_picker_gallery, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(requireActivity(), 2));
        if (recyclerView.getItemAnimator() instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        }
        recyclerView.setAdapter(recyclerViewAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(getResources().getDimensionPixelSize(R.dimen.grid_spacing), 2));
    }

    @Override
    public Loader<List<AlbumEntry>> onCreateLoader(int id, Bundle args) {
        return new AlbumLoader(requireActivity(), AlbumLoader.MEDIA_TYPE_VIDEO, new ArrayList<Integer>());
    }

    @Override
    public void onLoadFinished(Loader<List<AlbumEntry>> loader, List<AlbumEntry> data) {
        View root = getView();
        if (root == null) {
            return;
        }
        root.findViewById(R.id.loadingView).setVisibility(View.GONE);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerView);
        View hintView = root.findViewById(R.id.hintView);

        albumItems.clear();
        if (data != null) {
            albumItems.addAll(data);
        }
        recyclerViewAdapter.notifyDataSetChanged();

        if (albumItems.isEmpty()) {
            ((ImageView) root.findViewById(R.id.hintIconView)).setImageDrawable(
                    ViewUtils.getTintedDrawableFromContext(requireContext(), R.drawable.ic_album_empty, R.color.gray_light));
            ((TextView) root.findViewById(R.id.hintTextView)).setText(R.string.album_picker_empty_video);
            hintView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            hintView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<List<AlbumEntry>> loader) {
        albumItems.clear();
        recyclerViewAdapter.notifyDataSetChanged();
    }

    public static final class Companion {
        private Companion() {
        }

        public AlbumPickerVideoFragment newInstance(String actionBarTitle, int maxMediaPick, Bundle bundle) {
            AlbumPickerVideoFragment fragment = new AlbumPickerVideoFragment();
            fragment.setActionBarTitle(actionBarTitle);
            Bundle args = new Bundle();
            args.putInt(EXTRA_MAX_MEDIA_PICK, maxMediaPick);
            args.putBundle(EXTRA_BUNDLE, bundle);
            fragment.setArguments(args);
            return fragment;
        }
    }
}
