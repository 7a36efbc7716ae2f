/*
 * Callback that adjusts an SSLContext, given an Android Context, and may throw
 * KeyManagementException.
 */
package unnamed;

import android.content.Context;

import java.security.KeyManagementException;

import javax.net.ssl.SSLContext;

public interface SslConfigurer {

    void configureSsl(Context context, SSLContext sc) throws KeyManagementException;

}
