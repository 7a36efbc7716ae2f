/*
 * Implements ConnectionConfigurer by leaving each HttpURLConnection unchanged, so it keeps its
 * default settings.
 */
package unnamed;

import java.net.HttpURLConnection;

/**
 * 空操作连接配置器，不进行任何连接配置
 */
public class NoOpConnectionConfigurer implements ConnectionConfigurer {

    @Override
    public void configure(HttpURLConnection connection) {
        // 空实现 - 不进行任何配置
    }
}
