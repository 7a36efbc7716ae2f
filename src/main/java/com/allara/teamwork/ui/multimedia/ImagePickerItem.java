package com.allara.teamwork.ui.multimedia;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image or video handed between the pickers, the previews and the senders. imageUri is what
 * is displayed (a gallery content/file URI or a remote URL), path the local file. For chat
 * attachments the file at path is the app's encrypted copy, which the encrypted flag tells.
 */
public class ImagePickerItem implements Parcelable {

    private String imageUri;
    private String path;
    private String originalImageUri;
    private String originalPath;
    private boolean encrypted;
    private boolean selected;
    private int orientation;
    private int position = -1;
    private long duration;

    public ImagePickerItem(String imageUri, String path, String originalImageUri, String originalPath,
                           boolean encrypted, boolean selected) {
        this.imageUri = imageUri;
        this.path = path;
        this.originalImageUri = originalImageUri;
        this.originalPath = originalPath;
        this.encrypted = encrypted;
        this.selected = selected;
    }

    protected ImagePickerItem(Parcel in) {
        imageUri = in.readString();
        path = in.readString();
        originalImageUri = in.readString();
        originalPath = in.readString();
        encrypted = in.readByte() != 0;
        selected = in.readByte() != 0;
        orientation = in.readInt();
        position = in.readInt();
        duration = in.readLong();
    }

    public static final Creator<ImagePickerItem> CREATOR = new Creator<ImagePickerItem>() {
        @Override
        public ImagePickerItem createFromParcel(Parcel in) {
            return new ImagePickerItem(in);
        }

        @Override
        public ImagePickerItem[] newArray(int size) {
            return new ImagePickerItem[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageUri);
        dest.writeString(path);
        dest.writeString(originalImageUri);
        dest.writeString(originalPath);
        dest.writeByte((byte) (encrypted ? 1 : 0));
        dest.writeByte((byte) (selected ? 1 : 0));
        dest.writeInt(orientation);
        dest.writeInt(position);
        dest.writeLong(duration);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getImageUri() {
        return imageUri;
    }

    public void setImageUri(String imageUri) {
        this.imageUri = imageUri;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOriginalImageUri() {
        return originalImageUri;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Rotation in degrees stored with a gallery image.
     */
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Index in the picker grid the item was chosen from, or -1.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Length of a video in milliseconds; 0 for images.
     */
    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
