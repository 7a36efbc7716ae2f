/*
 * Rebuilds a ConverterWrapper from the form written by ConverterWrapper.writeToParcel. It walks
 * the fields inside the object header by id, reads the version and the nested
 * StringToIntConverter, and skips ids it does not know. It then calls the annotated constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ConverterWrapperCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new ConverterWrapper[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for missing fields are version 0 and a null converter; a null converter later
        // makes getConverter throw.
        int i = 0;
        StringToIntConverter stringToIntConverter = null;
        while (parcel.dataPosition() < endPos) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    i = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    stringToIntConverter = SafeParcelReader.createParcelable(parcel, header, StringToIntConverter.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel that carries extra fields still reads.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end position recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new ConverterWrapper(i, stringToIntConverter);
    }
}
