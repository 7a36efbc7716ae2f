package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.ag;

import com.google.android.gms.common.internal.ac;
import com.google.android.gms.common.internal.g;
import com.google.android.gms.location.ay;

import java.util.Collections;
import java.util.List;

/**
 * Parcelable wrapper around an orientation request, a list of clients and an optional tag.
 */
@SafeParcelable.Class(a = "DeviceOrientationRequestInternalCreator")
public final class DeviceOrientationRequestInternal
        extends AbstractSafeParcelable {
    /**
     * Default used by the creator when field 1 is missing from a parcel.
     */
    static final ay DEFAULT_REQUEST = new ay();
    public static final Parcelable.Creator<DeviceOrientationRequestInternal> CREATOR = new DeviceOrientationRequestInternalCreator();
    @SafeParcelable.Field(a = 1, e = "DeviceOrientationRequestInternal.DEFAULT_DEVICE_ORIENTATION_REQUEST")
    private ay request;
    @SafeParcelable.Field(a = 2, e = "DeviceOrientationRequestInternal.DEFAULT_CLIENTS")
    private List<g> clients;
    @SafeParcelable.Field(a = 3, e = "null")
    @ag
    private String tag;
    /**
     * Shared immutable list used when field 2 is absent, so reads never see a null list from the
     * creator.
     */
    @com.google.android.gms.common.util.ad
    static final List<g> EMPTY_CLIENTS = Collections.emptyList();

    @SafeParcelable.Constructor
    DeviceOrientationRequestInternal(@SafeParcelable.Param(a = 1) ay request,
                                     @SafeParcelable.Param(a = 2) List<g> clients,
                                     @SafeParcelable.Param(a = 3) String tag) {
        this.request = request;
        this.clients = clients;
        this.tag = tag;
    }

    /**
     * Equality needs all three fields to match, with nulls compared safely.
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceOrientationRequestInternal)) {
            return false;
        }
        DeviceOrientationRequestInternal deviceOrientationRequestInternal = (DeviceOrientationRequestInternal) obj;
        return ac.a(this.request, deviceOrientationRequestInternal.request) && ac.a(this.clients, deviceOrientationRequestInternal.clients) && ac.a(this.tag, deviceOrientationRequestInternal.tag);
    }

    @Override
    public final int hashCode() {
        // Only the request is hashed, which stays consistent with equals since equal objects share
        // a request; it throws if request is null.
        return this.request.hashCode();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The start offset is written back by the last call so that readers can skip the whole
        // object.
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.request, i, false);
        SafeParcelWriter.h(parcel, 2, this.clients, false);
        SafeParcelWriter.a(parcel, 3, this.tag, false);
        SafeParcelWriter.a(parcel, start);
    }
}
