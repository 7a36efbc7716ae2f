/*
 * Callback that receives an HttpURLConnection and adjusts its settings in place.
 */
package unnamed;

import java.net.HttpURLConnection;

public interface ConnectionConfigurer {

    void configure(HttpURLConnection connection);

}
