/*
 * Adapts a ParcelableCompatCreatorCallbacks into a Parcelable.ClassLoaderCreator: newCreator wraps
 * the callbacks in the nested class a, which forwards every call to them. The private constructor
 * prevents instances.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

/**
 * Helper for accessing features in {@link Parcelable}.
 */
@Deprecated
public final class ParcelableCompat {
    /**
     * Wraps the given callbacks in a {@link Parcelable.ClassLoaderCreator}.
     */
    @Deprecated
    public static <T> Parcelable.Creator<T> newCreator(ParcelableCompatCreatorCallbacks<T> callbacks) {
        return new a<>(callbacks);
    }

    private ParcelableCompat() {}

    static class a<T>
            implements Parcelable.ClassLoaderCreator<T> {
        private final ParcelableCompatCreatorCallbacks<T> mCallbacks;

        a(ParcelableCompatCreatorCallbacks<T> callbacks) {
            mCallbacks = callbacks;
        }

        @Override
        public T createFromParcel(Parcel source) {
            // Without a loader, null is passed on, so the callbacks must accept a null class
            // loader.
            return mCallbacks.createFromParcel(source, null);
        }

        @Override
        public T createFromParcel(Parcel source, ClassLoader loader) {
            return mCallbacks.createFromParcel(source, loader);
        }

        @Override
        public T[] newArray(int size) {
            return mCallbacks.newArray(size);
        }
    }
}
