/*
 * Deprecated factory that builds a T from a Parcel with a ClassLoader, or allocates a T array.
 */
package unnamed;

import android.os.Parcel;

@Deprecated
public interface ParcelCreator<T>
{
  public abstract T createFromParcel(Parcel parcel, ClassLoader loader);
  
  public abstract T[] newArray(int size);
}
