/*
 * Carries an int operation code, an optional DeviceOrientationRequestInternal and two optional
 * binder-backed listeners across a parcel. The listeners are kept as zzr and zzaj interfaces but
 * written as raw binders under ids 3 and 4. When DeviceOrientationRequestUpdateDataCreator reads
 * them back, the constructor turns each binder into an interface again. A null binder stays null
 * in both directions.
 */
package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.internal.location.zzaj;
import com.google.android.gms.location.zzr;
import com.google.android.gms.location.zzs;

@SafeParcelable.Class(creator = "DeviceOrientationRequestUpdateDataCreator")
public final class DeviceOrientationRequestUpdateData
        extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DeviceOrientationRequestUpdateData> CREATOR =
            new DeviceOrientationRequestUpdateDataCreator();
    /**
     * Always written as field 1; the creator falls back to 1 only when a parcel lacks this field.
     */
    @SafeParcelable.Field(id = 1, defaultValueUnchecked = "DeviceOrientationRequestUpdateData.OPERATION_ADD")
    private int operation;
    @SafeParcelable.Field(id = 2, defaultValueUnchecked = "null")
    private DeviceOrientationRequestInternal internalRequest;
    @SafeParcelable.Field(id = 3, getter = "getDeviceOrientationListenerBinder", type = "android.os.IBinder", defaultValueUnchecked = "null")
    private zzr listenerBinder;
    @SafeParcelable.Field(id = 4, getter = "getFusedLocationProviderCallbackBinder", type = "android.os.IBinder", defaultValueUnchecked = "null")
    private zzaj callbackBinder;

    /**
     * Receives raw binders in id order: the third parameter is field 3 and the fourth is field 4.
     */
    @SafeParcelable.Constructor
    DeviceOrientationRequestUpdateData(@SafeParcelable.Param(id = 1) int operation,
                                       @SafeParcelable.Param(id = 2) DeviceOrientationRequestInternal deviceOrientationRequestInternal,
                                       @SafeParcelable.Param(id = 3) IBinder iBinder,
                                       @SafeParcelable.Param(id = 4) IBinder iBinder2) {
        this.operation = operation;
        this.internalRequest = deviceOrientationRequestInternal;
        zzr listener;
        zzaj fusedLocationCallbackInterface = null;
        // A null binder leaves the listener null; any other binder is converted by zzs.zza.
        if (iBinder == null) {
            listener = null;
        } else {
            listener = zzs.zza(iBinder);
        }
        this.listenerBinder = listener;
        if (!(iBinder2 == null || iBinder2 == null)) {
            // Use the local implementation when in the same process, otherwise wrap the binder in a proxy.
            IInterface queryLocalInterface = iBinder2.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (queryLocalInterface instanceof zzaj) {
                fusedLocationCallbackInterface = (zzaj) queryLocalInterface;
            } else {
                fusedLocationCallbackInterface = new FusedLocationCallbackProxy(iBinder2);
            }
        }
        this.callbackBinder = fusedLocationCallbackInterface;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.operation);
        SafeParcelWriter.writeParcelable(parcel, 2, this.internalRequest, i, false);
        // asBinder supplies the binder for each listener. A null listener writes nothing because
        // writeNull is false, so the creator then passes null to the constructor.
        SafeParcelWriter.writeIBinder(parcel, 3, this.listenerBinder == null ? null : this.listenerBinder.asBinder(), false);
        SafeParcelWriter.writeIBinder(parcel, 4, this.callbackBinder == null ? null : this.callbackBinder.asBinder(), false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
