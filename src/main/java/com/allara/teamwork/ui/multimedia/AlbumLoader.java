package com.allara.teamwork.ui.multimedia;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import java.util.List;

/**
 * Loads the gallery albums in the background. mediaType is a media store type: 1 for images, 3
 * for videos. An empty id list loads every album.
 */
public class AlbumLoader extends AsyncTaskLoader<List<AlbumEntry>> {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 3;

    private final int mediaType;
    private final List<Integer> albumIds;
    private List<AlbumEntry> result;

    public AlbumLoader(Context context, int mediaType, List<Integer> albumIds) {
        super(context);
        this.mediaType = mediaType;
        this.albumIds = albumIds;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        }
        if (takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override
    public List<AlbumEntry> loadInBackground() {
        try {
            if (mediaType == MEDIA_TYPE_VIDEO) {
                return PhotoGalleryImageProvider.getVideoAlbum(getContext(), albumIds);
            }
            return PhotoGalleryImageProvider.getPhotoAlbum(getContext(), albumIds);
        } catch (Exception e) {
            // A missing storage permission or a media store failure gives no albums.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void deliverResult(List<AlbumEntry> data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        result = null;
    }
}
