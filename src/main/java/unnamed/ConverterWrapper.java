/*
 * Parcelable envelope that lets a field converter travel through a safe parcel. wrap accepts only
 * a StringToIntConverter and rejects every other converter type; getConverter hands it back.
 * writeToParcel emits field 1 (version) and field 2 (the converter), and ConverterWrapperCreator
 * reads them back by the same ids into the annotated constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.server.response.FastJsonResponse;

@SafeParcelable.Class(creator = "ConverterWrapperCreator")
public final class ConverterWrapper extends AbstractSafeParcelable {
    /**
     * Android finds the creator for this class through this static field.
     */
    public static final Parcelable.Creator<ConverterWrapper> CREATOR = new ConverterWrapperCreator();
    @SafeParcelable.VersionField(id = 1)
    private final int versionCode;
    @SafeParcelable.Field(id = 2, getter = "getStringToIntConverter")
    private final StringToIntConverter converter;

    /**
     * Used by ConverterWrapperCreator: the version is kept as read, and the converter is null when
     * field 2 was absent from the parcel.
     */
    @SafeParcelable.Constructor
    ConverterWrapper(@SafeParcelable.Param(id = 1) int versionCode, @SafeParcelable.Param(id = 2) StringToIntConverter converter) {
        this.versionCode = versionCode;
        this.converter = converter;
    }

    private ConverterWrapper(StringToIntConverter converter) {
        // Wrappers built locally through wrap always carry version 1.
        this.versionCode = 1;
        this.converter = converter;
    }

    public static ConverterWrapper wrap(FastJsonResponse.FieldConverter<?, ?> converter) {
        if (converter instanceof StringToIntConverter) {
            return new ConverterWrapper((StringToIntConverter) converter);
        }
        // Any other FieldConverter implementation lands here, and so does null, because instanceof
        // is false for null.
        throw new IllegalArgumentException("Unsupported safe parcelable field converter class.");
    }

    public final FastJsonResponse.FieldConverter<?, ?> getConverter() {
        if (this.converter != null) {
            return this.converter;
        }
        // Reached only when the converter is null, as for a wrapper read from a parcel without
        // field 2.
        throw new IllegalStateException("There was no converter wrapped in this ConverterWrapper.");
    }

    @Override
    public final void writeToParcel(Parcel in, int flags) {
        // The field ids written here must match the cases in ConverterWrapperCreator. The header
        // is opened first and finished last so that the total length gets recorded.
        int dataPos = SafeParcelWriter.beginObjectHeader(in);
        SafeParcelWriter.writeInt(in, 1, this.versionCode);
        SafeParcelWriter.writeParcelable(in, 2, this.converter, flags, false);
        SafeParcelWriter.finishObjectHeader(in, dataPos);
    }
}
