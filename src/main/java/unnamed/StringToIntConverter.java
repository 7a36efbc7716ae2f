/*
 * Two-way mapping between string keys and int values, used as a FastJsonResponse field converter
 * and passed through safe parcels. put fills a HashMap and a SparseArray side by side. convert
 * maps a string to its int and convertBack maps an int back, and both fall back to the
 * "gms_unknown" entry. When parcelled, the HashMap is flattened into a list of Entry objects, and
 * StringToIntConverterCreator rebuilds the maps by replaying put for each entry.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.server.response.FastJsonResponse;

import java.util.ArrayList;
import java.util.HashMap;

@KeepForSdk
@SafeParcelable.Class(creator = "StringToIntConverterCreator")
public final class StringToIntConverter extends AbstractSafeParcelable implements FastJsonResponse.FieldConverter {
    public static final Parcelable.Creator<StringToIntConverter> CREATOR = new StringToIntConverterCreator();
    @SafeParcelable.VersionField(id = 1)
    private final int versionCode;
    /**
     * Forward map; its keys decide which entries writeToParcel emits.
     */
    private final HashMap<String, Integer> stringToInt;
    /**
     * Reverse map. If two strings share an int, the later put wins here while both stay in
     * stringToInt: after put("a", 1) and put("b", 1), convertBack(1) gives "b".
     */
    private final SparseArray<String> intToString;
    @SafeParcelable.Field(id = 2, getter = "getSerializedMap")
    private final ArrayList<Entry> entries;

    @SafeParcelable.Class(creator = "StringToIntConverterEntryCreator")
    public static final class Entry extends AbstractSafeParcelable {
        public static final Parcelable.Creator<Entry> CREATOR = new StringToIntConverterEntryCreator();
        @SafeParcelable.VersionField(id = 1)
        private final int versionCode;
        @SafeParcelable.Field(id = 2)
        final String key;
        @SafeParcelable.Field(id = 3)
        final int value;

        @SafeParcelable.Constructor
        Entry(@SafeParcelable.Param(id = 1) int versionCode, @SafeParcelable.Param(id = 2) String key, @SafeParcelable.Param(id = 3) int value) {
            this.versionCode = versionCode;
            this.key = key;
            this.value = value;
        }

        /**
         * Entries built for writing always carry version 1.
         */
        Entry(String key, int value) {
            this.versionCode = 1;
            this.key = key;
            this.value = value;
        }

        @Override
        public final void writeToParcel(Parcel in, int flags) {
            // Field ids 1 to 3 must match the cases in StringToIntConverterEntryCreator.
            int dataPos = SafeParcelWriter.beginObjectHeader(in);
            SafeParcelWriter.writeInt(in, 1, this.versionCode);
            SafeParcelWriter.writeString(in, 2, this.key, false);
            SafeParcelWriter.writeInt(in, 3, this.value);
            SafeParcelWriter.finishObjectHeader(in, dataPos);
        }
    }

    /**
     * Parcel constructor: the version is kept as read, and each entry is replayed through put in
     * list order, so a later entry with the same key or value replaces an earlier one.
     */
    @SafeParcelable.Constructor
    StringToIntConverter(@SafeParcelable.Param(id = 1) int versionCode, @SafeParcelable.Param(id = 2) ArrayList<Entry> entries) {
        this.versionCode = versionCode;
        this.stringToInt = new HashMap();
        this.intToString = new SparseArray();
        this.entries = null;
        ArrayList arrayList = entries;
        int size = arrayList.size();
        int i = 0;
        while (i < size) {
            Object obj = arrayList.get(i);
            i++;
            Entry entry = (Entry) obj;
            put(entry.key, entry.value);
        }
    }

    @KeepForSdk
    public StringToIntConverter() {
        this.versionCode = 1;
        this.stringToInt = new HashMap();
        this.intToString = new SparseArray();
        this.entries = null;
    }

    /**
     * Returns this so calls can chain, as in new StringToIntConverter().put("a", 1).put("b", 2).
     */
    @KeepForSdk
    public final StringToIntConverter put(String stringValue, int intValue) {
        // Both maps change together, so convert and convertBack agree for each new pair.
        this.stringToInt.put(stringValue, Integer.valueOf(intValue));
        this.intToString.put(intValue, stringValue);
        return this;
    }

    @Override
    public final void writeToParcel(Parcel in, int flags) {
        int dataPos = SafeParcelWriter.beginObjectHeader(in);
        SafeParcelWriter.writeInt(in, 1, this.versionCode);
        ArrayList arrayList = new ArrayList();
        // Entries come out in HashMap key order, not insertion order. With put("a", 1) then
        // put("b", 1), a round trip can leave convertBack(1) giving either key.
        for (String str : this.stringToInt.keySet()) {
            arrayList.add(new Entry(str, this.stringToInt.get(str).intValue()));
        }
        SafeParcelWriter.writeTypedList(in, 2, arrayList, false);
        SafeParcelWriter.finishObjectHeader(in, dataPos);
    }

    // Unmapped values fall back to "gms_unknown" when that key is registered.
    @Override
    public final Object convertBack(Object obj) {
        // With put("a", 1) and "gms_unknown" registered, convertBack(5) gives "gms_unknown" and
        // convertBack(1) gives "a". Without that key, convertBack(5) gives null.
        Integer num = (Integer) obj;
        String str = this.intToString.get(num.intValue());
        return (str == null && this.stringToInt.containsKey("gms_unknown")) ? "gms_unknown" : str;
    }

    @Override
    public final Object convert(Object obj) {
        // An unknown string returns the int stored under "gms_unknown", or null if that key is
        // absent; after put("gms_unknown", 0), convert("zzz") gives 0.
        String str = (String) obj;
        Integer num = this.stringToInt.get(str);
        return num == null ? this.stringToInt.get("gms_unknown") : num;
    }

    @Override
    public final int zacj() {
        return 7;
    }

    @Override
    public final int zack() {
        return 0;
    }
}
