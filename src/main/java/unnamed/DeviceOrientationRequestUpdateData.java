package unnamed;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.bg;
import com.google.android.gms.location.bh;

/**
 * Parcelable update carrying an operation code, a request and two binders for the listener and the
 * callback.
 */
@SafeParcelable.Class(a = "DeviceOrientationRequestUpdateDataCreator")
public final class DeviceOrientationRequestUpdateData
        extends AbstractSafeParcelable {
    public static final Parcelable.Creator<DeviceOrientationRequestUpdateData> CREATOR =
            new DeviceOrientationRequestUpdateDataCreator();
    @SafeParcelable.Field(a = 1, e = "DeviceOrientationRequestUpdateData.OPERATION_ADD")
    private int operation;
    @SafeParcelable.Field(a = 2, e = "null")
    private DeviceOrientationRequestInternal internalRequest;
    /**
     * The binder fields hold typed interfaces in memory but are written as raw binders.
     */
    @SafeParcelable.Field(a = 3, b = "getDeviceOrientationListenerBinder", c = "android.os.IBinder", e = "null")
    private bg listenerBinder;
    @SafeParcelable.Field(a = 4, b = "getFusedLocationProviderCallbackBinder", c = "android.os.IBinder", e = "null")
    private FusedLocationCallbackInterface callbackBinder;

    @SafeParcelable.Constructor
    DeviceOrientationRequestUpdateData(@SafeParcelable.Param(a = 1) int operation,
                                       @SafeParcelable.Param(a = 2) DeviceOrientationRequestInternal deviceOrientationRequestInternal,
                                       @SafeParcelable.Param(a = 3) IBinder iBinder,
                                       @SafeParcelable.Param(a = 4) IBinder iBinder2) {
        this.operation = operation;
        this.internalRequest = deviceOrientationRequestInternal;
        bg listener;
        FusedLocationCallbackInterface fusedLocationCallbackInterface = null;
        // A null binder stays null, so a missing listener survives a round trip.
        if (iBinder == null) {
            listener = null;
        } else {
            listener = bh.a(iBinder);
        }
        this.listenerBinder = listener;
        // The check tests the same null twice; this branch runs whenever the second binder is
        // present.
        if (!(iBinder2 == null || iBinder2 == null)) {
            // Use the local implementation when in the same process, otherwise wrap the binder in a proxy.
            IInterface queryLocalInterface = iBinder2.queryLocalInterface("com.google.android.gms.location.internal.IFusedLocationProviderCallback");
            if (queryLocalInterface instanceof FusedLocationCallbackInterface) {
                fusedLocationCallbackInterface = (FusedLocationCallbackInterface) queryLocalInterface;
            } else {
                fusedLocationCallbackInterface = new FusedLocationCallbackProxy(iBinder2);
            }
        }
        // Stays null when no callback binder was sent.
        this.callbackBinder = fusedLocationCallbackInterface;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int start = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.operation);
        SafeParcelWriter.a(parcel, 2, this.internalRequest, i, false);
        // Null interfaces are written as null binders, matching the null handling in the
        // constructor.
        SafeParcelWriter.a(parcel, 3, this.listenerBinder == null ? null : this.listenerBinder.asBinder(), false);
        SafeParcelWriter.a(parcel, 4, this.callbackBinder == null ? null : this.callbackBinder.asBinder(), false);
        SafeParcelWriter.a(parcel, start);
    }
}
