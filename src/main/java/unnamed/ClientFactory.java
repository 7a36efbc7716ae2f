package unnamed;

import android.content.Context;
import android.os.Looper;

/**
 * Builds the CommonClient for the API; the options object is not used.
 */
final class ClientFactory extends com.google.android.gms.common.api.a.a_2 {
    @Override
    public final com.google.android.gms.common.api.a.f a(Context context, Looper looper, com.google.android.gms.common.internal.h settings, Object options, com.google.android.gms.common.api.k.b callbacks, com.google.android.gms.common.api.k.c listener) {
        return new CommonClient(context, looper, settings, callbacks, listener);
    }
}
