/*
 * Initializes a given SSLContext with the platform's default key and trust managers, because null
 * is passed for both, and a new SecureRandom; no custom certificates are added. The init call may
 * throw KeyManagementException to the caller.
 */
package unnamed;

import android.content.Context;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

/**
 * SSL 上下文初始化器，不进行特殊 SSL 配置
 */
public class SslContextInitializer implements SslConfigurer {

    @Override
    public void configureSsl(Context context, SSLContext sslContext) throws KeyManagementException {
        // 使用默认的密钥与信任管理器
        sslContext.init(null, null, new SecureRandom());
    }
}
