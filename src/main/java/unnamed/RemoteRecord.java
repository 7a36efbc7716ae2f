package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One notice record from the form notice API (list, state update and the "notice" push).
 * status: 10 unread, 20 ongoing, 30 done, 40 read. expiryDate is epoch milliseconds, 0 or absent
 * for no expiry.
 */
public class RemoteRecord implements Parcelable {

    private final String id;
    private final String name;
    private final String title;
    private final String url;
    private final int status;
    private final Long expiryDate;
    private final boolean activeAfterExpiry;

    public RemoteRecord(String id, String name, String title, String url, int status, Long expiryDate, boolean activeAfterExpiry) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.url = url;
        this.status = status;
        this.expiryDate = expiryDate;
        this.activeAfterExpiry = activeAfterExpiry;
    }

    protected RemoteRecord(Parcel in) {
        id = in.readString();
        name = in.readString();
        title = in.readString();
        url = in.readString();
        status = in.readInt();
        expiryDate = in.readByte() != 0 ? in.readLong() : null;
        activeAfterExpiry = in.readByte() != 0;
    }

    /**
     * Returns null for a null object or one without an id.
     */
    public static RemoteRecord fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }
        String id = json.optString("id");
        if (id.isEmpty()) {
            return null;
        }
        String name = json.optString("name");
        String title = json.has("title") ? json.optString("title") : name;
        Long expiryDate = json.isNull("expiryDate") ? null : json.optLong("expiryDate");
        return new RemoteRecord(id,
                name,
                title,
                json.optString("url"),
                json.optInt("status"),
                expiryDate,
                json.optBoolean("isActiveAfterExpiry"));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public int getStatus() {
        return status;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public boolean isActiveAfterExpiry() {
        return activeAfterExpiry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(url);
        dest.writeInt(status);
        if (expiryDate != null) {
            dest.writeByte((byte) 1);
            dest.writeLong(expiryDate);
        } else {
            dest.writeByte((byte) 0);
        }
        dest.writeByte((byte) (activeAfterExpiry ? 1 : 0));
    }

    public static final Creator CREATOR = new Creator();

    public static final class Creator implements Parcelable.Creator<RemoteRecord> {

        public RemoteRecord fromJson(JSONObject json) {
            return RemoteRecord.fromJson(json);
        }

        @Override
        public RemoteRecord createFromParcel(Parcel in) {
            return new RemoteRecord(in);
        }

        @Override
        public RemoteRecord[] newArray(int size) {
            return new RemoteRecord[size];
        }
    }
}
