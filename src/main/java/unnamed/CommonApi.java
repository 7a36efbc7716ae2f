package unnamed;

/**
 * Holds the client key, the builder and the API descriptor for "Common.API", plus the invoker used
 * to call the service.
 */
public final class CommonApi {
    @com.google.android.gms.common.annotation.a
    public static final com.google.android.gms.common.api.a.g<CommonClient> clientKey = new com.google.android.gms.common.api.a.g();
    /**
     * The builder is private; callers reach it only through the api descriptor.
     */
    private static final com.google.android.gms.common.api.a.a_2<CommonClient, com.google.android.gms.common.api.a.d.d_2> clientBuilder = new ClientFactory();
    @com.google.android.gms.common.annotation.a
    public static final com.google.android.gms.common.api.a<com.google.android.gms.common.api.a.d.d_2> api = new com.google.android.gms.common.api.a("Common.API", clientBuilder, clientKey);
    public static final ServiceInvoker invoker = new DefaultServiceInvoker();
}
