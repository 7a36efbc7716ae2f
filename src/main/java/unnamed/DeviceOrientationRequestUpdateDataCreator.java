package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds an update from a parcel; absent fields keep their defaults below.
 */
public final class DeviceOrientationRequestUpdateDataCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        IBinder iBinder = null;
        int end = SafeParcelReader.b(parcel);
        // An absent operation field reads as 1.
        int operation = 1;
        IBinder iBinder2 = null;
        DeviceOrientationRequestInternal deviceOrientationRequestInternal = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.a(parcel);
            switch (SafeParcelReader.a(header)) {
                case 1:
                    operation = SafeParcelReader.h(parcel, header);
                    break;
                case 2:
                    deviceOrientationRequestInternal = SafeParcelReader.a(parcel, header, DeviceOrientationRequestInternal.CREATOR);
                    break;
                case 3:
                    // Field 3 holds the listener binder and field 4 the callback binder; they are
                    // swapped into local names here.
                    iBinder2 = SafeParcelReader.s(parcel, header);
                    break;
                case 4:
                    iBinder = SafeParcelReader.s(parcel, header);
                    break;
                default:
                    SafeParcelReader.b(parcel, header);
                    break;
            }
        }
        SafeParcelReader.Z(parcel, end);
        // The argument order puts field 3 before field 4, matching the constructor parameters.
        return new DeviceOrientationRequestUpdateData(operation, deviceOrientationRequestInternal, iBinder2, iBinder);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DeviceOrientationRequestUpdateData[i];
    }
}
