package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the code scanner returns under "Barcode": the raw text of the scanned code.
 */
public class BarcodeScanResult implements Parcelable {
    public final String rawValue;

    public BarcodeScanResult(String rawValue) {
        this.rawValue = rawValue;
    }

    protected BarcodeScanResult(Parcel in) {
        rawValue = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(rawValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BarcodeScanResult> CREATOR = new Creator<BarcodeScanResult>() {
        @Override
        public BarcodeScanResult createFromParcel(Parcel in) {
            return new BarcodeScanResult(in);
        }

        @Override
        public BarcodeScanResult[] newArray(int size) {
            return new BarcodeScanResult[size];
        }
    };
}
