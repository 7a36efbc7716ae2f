/*
 * Rebuilds a StringToIntConverter from the form its writeToParcel produces. It reads the version
 * from field 1 and the typed Entry list from field 2 through Entry.CREATOR, and skips unknown ids.
 * It then passes both to the parcel constructor, which replays each entry through put.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.ArrayList;

public final class StringToIntConverterCreator implements Parcelable.Creator {
    @Override
    public final Object[] newArray(int size) {
        return new StringToIntConverter[size];
    }

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int endPos = SafeParcelReader.validateObjectHeader(parcel);
        // Defaults for missing fields are a null list and version 0.
        ArrayList arrayList = null;
        int i = 0;
        while (parcel.dataPosition() < endPos) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    i = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    arrayList = SafeParcelReader.createTypedList(parcel, header, StringToIntConverter.Entry.CREATOR);
                    break;
                default:
                    // Unknown ids are skipped, so a parcel with extra fields still reads.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Checks that reading stopped exactly at the end position recorded in the object header.
        SafeParcelReader.ensureAtEnd(parcel, endPos);
        return new StringToIntConverter(i, arrayList);
    }
}
