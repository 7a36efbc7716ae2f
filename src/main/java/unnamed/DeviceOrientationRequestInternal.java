/*
 * Holds a zzj request, a list of ClientIdentity entries and an optional tag as a SafeParcelable
 * value. writeToParcel writes them under field ids 1 to 3, and
 * DeviceOrientationRequestInternalCreator reads them back by the same ids. Fields that are absent
 * from a parcel come back as DEFAULT_REQUEST, EMPTY_CLIENTS or null, so the creator reads those
 * shared defaults from the static fields here.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.ClientIdentity;
import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.util.VisibleForTesting;
import com.google.android.gms.location.zzj;

import java.util.Collections;
import java.util.List;

@SafeParcelable.Class(creator = "DeviceOrientationRequestInternalCreator")
public final class DeviceOrientationRequestInternal
        extends AbstractSafeParcelable {
    /**
     * Fallback for field 1 when a parcel carries no request; every such instance shares this one
     * object.
     */
    static final zzj DEFAULT_REQUEST = new zzj();
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new DeviceOrientationRequestInternalCreator();
    @SafeParcelable.Field(id = 1, defaultValueUnchecked = "DeviceOrientationRequestInternal.DEFAULT_DEVICE_ORIENTATION_REQUEST")
    private zzj request;
    @SafeParcelable.Field(id = 2, defaultValueUnchecked = "DeviceOrientationRequestInternal.DEFAULT_CLIENTS")
    private List<ClientIdentity> clients;
    @SafeParcelable.Field(id = 3, defaultValueUnchecked = "null")
    @Nullable
    private String tag;
    /**
     * Fallback for field 2, an immutable empty list shared by every instance that is read without
     * a clients field.
     */
    @VisibleForTesting
    static final List<ClientIdentity> EMPTY_CLIENTS = Collections.emptyList();

    @SafeParcelable.Constructor
    DeviceOrientationRequestInternal(@SafeParcelable.Param(id = 1) zzj request,
                                     @SafeParcelable.Param(id = 2) List<ClientIdentity> clients,
                                     @SafeParcelable.Param(id = 3) String tag) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceOrientationRequestInternal)) {
            return false;
        }
        DeviceOrientationRequestInternal deviceOrientationRequestInternal = (DeviceOrientationRequestInternal) obj;
        // Objects.equal treats two nulls as equal, so two instances with null tags compare equal
        // when the other two fields match.
        return Objects.equal(this.request, deviceOrientationRequestInternal.request) && Objects.equal(this.clients, deviceOrientationRequestInternal.clients) && Objects.equal(this.tag, deviceOrientationRequestInternal.tag);
    }

    @Override
    public final int hashCode() {
        // Hashes only request; this stays consistent with equals because equal instances always
        // have equal requests.
        return this.request.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With writeNull false, a null value is omitted instead of written. After a round trip a
        // null request therefore reads back as DEFAULT_REQUEST and a null clients list as
        // EMPTY_CLIENTS, while a null tag stays null.
        SafeParcelWriter.writeParcelable(parcel, 1, this.request, i, false);
        SafeParcelWriter.writeTypedList(parcel, 2, this.clients, false);
        SafeParcelWriter.writeString(parcel, 3, this.tag, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
