/*
 * Reads one StringToIntConverter.Entry from a parcel. It loops over the fields inside the object
 * header, taking the version from id 1, the key from id 2 and the value from id 3, and skips any
 * other id before building the Entry.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StringToIntConverterEntryCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverter.Entry[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for absent fields are a null key, value 0 and version 0.
        String str = null;
        int value = 0;
        int versionCode = 0;
        while (parcel.dataPosition() < endPos) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    str = SafeParcelReader.createString(parcel, header);
                    break;
                case 3:
                    value = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Unknown ids are skipped, so an entry with extra fields still reads.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Confirms that the fields consumed exactly the length recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new StringToIntConverter.Entry(versionCode, str, value);
    }
}
