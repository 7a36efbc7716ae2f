package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.g;
import com.google.android.gms.location.ay;

import java.util.List;

/**
 * Fields may arrive in any order; unknown ones are skipped so older and newer layouts can still be
 * read.
 */
public final class DeviceOrientationRequestInternalCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.b(parcel);
        // Missing fields keep these defaults: default request, empty client list and a null tag.
        ay request = DeviceOrientationRequestInternal.DEFAULT_REQUEST;
        List<g> list = DeviceOrientationRequestInternal.EMPTY_CLIENTS;
        String tag = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                case 1:
                    request = SafeParcelReader.a(parcel, header, ay.CREATOR);
                    break;
                case 2:
                    list = SafeParcelReader.d(parcel, header, g.CREATOR);
                    break;
                case 3:
                    tag = SafeParcelReader.r(parcel, header);
                    break;
                default:
                    // Skips an unknown field by its header length, not by failing.
                    SafeParcelReader.b(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the recorded end; a mismatch throws.
        SafeParcelReader.Z(parcel, end);
        return new DeviceOrientationRequestInternal(request, list, tag);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DeviceOrientationRequestInternal[i];
    }
}
