package com.allara.teamwork.ui.location;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place found by address search or picked on the map: its coordinates, and, when known, its
 * name, address line and web address. It is what the place picker returns as
 * RESULT_SELECTED_PLACE.
 */
public class CustomPlace implements Parcelable {

    private final double latitude;
    private final double longitude;
    private final String name;
    private final String address;
    private final String url;

    public CustomPlace(double latitude, double longitude, String name, String address, String url) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
        this.address = address;
        this.url = url;
    }

    protected CustomPlace(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        name = in.readString();
        address = in.readString();
        url = in.readString();
    }

    public static final Creator<CustomPlace> CREATOR = new Creator<CustomPlace>() {
        @Override
        public CustomPlace createFromParcel(Parcel in) {
            return new CustomPlace(in);
        }

        @Override
        public CustomPlace[] newArray(int size) {
            return new CustomPlace[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(name);
        dest.writeString(address);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getUrl() {
        return url;
    }
}
