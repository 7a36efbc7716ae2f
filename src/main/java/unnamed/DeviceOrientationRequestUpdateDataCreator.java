/*
 * Reads the four DeviceOrientationRequestUpdateData fields from a SafeParcelable parcel by id,
 * keeps defaults for the absent ones, and passes the raw binders to the constructor, which wraps
 * them.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class DeviceOrientationRequestUpdateDataCreator
        implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        IBinder iBinder = null;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Default when field 1 is absent; the request and both binders default to null.
        int operation = 1;
        IBinder iBinder2 = null;
        DeviceOrientationRequestInternal deviceOrientationRequestInternal = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    operation = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    deviceOrientationRequestInternal = SafeParcelReader.createParcelable(parcel, header, DeviceOrientationRequestInternal.CREATOR);
                    break;
                case 3:
                    // Field 3 goes into iBinder2 and field 4 into iBinder. The constructor call
                    // below passes iBinder2 first, so each binder reaches the parameter with its
                    // own id.
                    iBinder2 = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 4:
                    iBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading stopped short of, or ran past, the end recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new DeviceOrientationRequestUpdateData(operation, deviceOrientationRequestInternal, iBinder2, iBinder);
    }

    @Override
    public final Object[] newArray(int i) {
        return new DeviceOrientationRequestUpdateData[i];
    }
}
