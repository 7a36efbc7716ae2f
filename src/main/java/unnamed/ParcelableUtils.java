/*
 * Converts SafeParcelable objects to and from marshalled bytes, and builds Base64, Intent-extra
 * and Bundle helpers on those two primitives. Lists are stored as ArrayLists of byte arrays, with
 * each element marshalled on its own. They are read back by running the given creator over each
 * array, so a reader must pass the creator that matches the type that was written. A missing key
 * or extra reads back as null.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.util.Base64Utils;
import com.google.android.gms.common.util.VisibleForTesting;

import java.util.ArrayList;
import java.util.Iterator;

@KeepForSdk
@VisibleForTesting
public final class ParcelableUtils {
    @KeepForSdk
    public static <T extends SafeParcelable> byte[] toByteArray(T parcelable) {
        Parcel obtain = Parcel.obtain();
        parcelable.writeToParcel(obtain, 0);
        byte[] marshall = obtain.marshall();
        // The parcel is recycled once the bytes have been taken out, so only the returned array
        // remains.
        obtain.recycle();
        return marshall;
    }

    @KeepForSdk
    public static <T extends SafeParcelable> T fromByteArray(byte[] bytes, Parcelable.Creator<T> creator) {
        // The creator is checked before any parcel is obtained, while a null bytes array fails at
        // bytes.length instead.
        Preconditions.checkNotNull(creator);
        Parcel obtain = Parcel.obtain();
        obtain.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so it must be rewound to 0 before
        // the creator reads.
        obtain.setDataPosition(0);
        SafeParcelable safeParcelable = creator.createFromParcel(obtain);
        obtain.recycle();
        // The unchecked cast relies on the creator building instances of T.
        return (T) safeParcelable;
    }

    // Each element is stored as its marshalled bytes.
    public static <T extends SafeParcelable> void putParcelableList(Iterable<T> iterable, Bundle bundle, String str) {
        ArrayList arrayList = new ArrayList();
        for (T parcelable : iterable) {
            arrayList.add(toByteArray(parcelable));
        }
        // The list is stored as a Serializable, and getParcelableList casts it back to an
        // ArrayList.
        bundle.putSerializable(str, arrayList);
    }

    public static <T extends SafeParcelable> ArrayList<T> getParcelableList(Bundle bundle, String str, Parcelable.Creator<T> creator) {
        ArrayList arrayList = (ArrayList) bundle.getSerializable(str);
        // A missing key gives null rather than an empty list.
        if (arrayList == null) {
            return null;
        }
        // The result keeps the stored order, which is the iteration order of the Iterable that was
        // written.
        ArrayList result = new ArrayList(arrayList.size());
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            result.add(fromByteArray((byte[]) it.next(), creator));
        }
        return result;
    }

    @KeepForSdk
    public static <T extends SafeParcelable> String toBase64(T parcelable) {
        // Uses URL-safe Base64, which fromBase64 decodes with the same alphabet.
        return Base64Utils.encodeUrlSafe(toByteArray(parcelable));
    }

    @KeepForSdk
    public static <T extends SafeParcelable> T fromBase64(String str, Parcelable.Creator<T> creator) {
        return fromByteArray(Base64Utils.decodeUrlSafe(str), creator);
    }

    @KeepForSdk
    public static <T extends SafeParcelable> void putParcelableExtra(T parcelable, Intent intent, String str) {
        // Stored as a byte-array extra rather than a Parcelable, so the receiver must call
        // getParcelableExtra with the matching creator.
        intent.putExtra(str, toByteArray(parcelable));
    }

    @KeepForSdk
    public static <T extends SafeParcelable> T getParcelableExtra(Intent intent, String str, Parcelable.Creator<T> creator) {
        byte[] byteArrayExtra = intent.getByteArrayExtra(str);
        // A missing extra gives null, and the creator is not called.
        return byteArrayExtra == null ? null : fromByteArray(byteArrayExtra, creator);
    }

    @KeepForSdk
    public static <T extends SafeParcelable> void putParcelableListExtra(Iterable<T> iterable, Intent intent, String str) {
        ArrayList arrayList = new ArrayList();
        for (T parcelable : iterable) {
            arrayList.add(toByteArray(parcelable));
        }
        // A raw ArrayList takes the Serializable putExtra overload, which getParcelableListExtra
        // reads back with getSerializableExtra.
        intent.putExtra(str, arrayList);
    }

    @KeepForSdk
    public static <T extends SafeParcelable> ArrayList<T> getParcelableListExtra(Intent intent, String str, Parcelable.Creator<T> creator) {
        ArrayList arrayList = (ArrayList) intent.getSerializableExtra(str);
        // A missing extra gives null, as in getParcelableList.
        if (arrayList == null) {
            return null;
        }
        ArrayList result = new ArrayList(arrayList.size());
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            result.add(fromByteArray((byte[]) it.next(), creator));
        }
        return result;
    }
}
