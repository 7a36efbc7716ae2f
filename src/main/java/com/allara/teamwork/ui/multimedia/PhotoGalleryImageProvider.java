package com.allara.teamwork.ui.multimedia;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads the device gallery from the media store and groups it into albums (buckets). An empty id
 * list reads every album; otherwise only the listed ones. Albums and their items come newest
 * first.
 */
public class PhotoGalleryImageProvider {

    public static final PhotoGalleryImageProvider INSTANCE = new PhotoGalleryImageProvider();

    private PhotoGalleryImageProvider() {
    }

    public static ArrayList<AlbumEntry> getPhotoAlbum(Context context, List<Integer> albumIds) {
        return query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, albumIds);
    }

    public static ArrayList<AlbumEntry> getVideoAlbum(Context context, List<Integer> albumIds) {
        return query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, albumIds);
    }

    private static ArrayList<AlbumEntry> query(Context context, Uri contentUri, boolean video, List<Integer> albumIds) {
        String[] projection = video
                ? new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.ORIENTATION};

        String selection = null;
        String[] selectionArgs = null;
        if (albumIds != null && !albumIds.isEmpty()) {
            StringBuilder placeholders = new StringBuilder();
            selectionArgs = new String[albumIds.size()];
            for (int i = 0; i < albumIds.size(); i++) {
                placeholders.append(i == 0 ? "?" : ",?");
                selectionArgs[i] = String.valueOf(albumIds.get(i));
            }
            selection = MediaStore.MediaColumns.BUCKET_ID + " IN (" + placeholders + ")";
        }

        LinkedHashMap<Integer, AlbumEntry> albums = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(0);
                    String path = cursor.getString(1);
                    int bucketId = cursor.getInt(2);
                    String bucketName = cursor.getString(3);
                    if (TextUtils.isEmpty(path)) {
                        continue;
                    }

                    AlbumEntry album = albums.get(bucketId);
                    if (album == null) {
                        album = new AlbumEntry(bucketId, bucketName != null ? bucketName : "");
                        albums.put(bucketId, album);
                    }

                    ImagePickerItem item = new ImagePickerItem(
                            ContentUris.withAppendedId(contentUri, id).toString(), path, null, null, false, false);
                    if (video) {
                        item.setDuration(cursor.getLong(4));
                    } else {
                        item.setOrientation(cursor.getInt(4));
                    }
                    album.getItems().add(item);
                }
            } finally {
                cursor.close();
            }
        }
        return new ArrayList<>(albums.values());
    }
}
