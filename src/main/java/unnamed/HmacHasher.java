package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keyed HMAC over the UTF-8 bytes of a text, with the key's UTF-8 bytes as the secret; the MAC is
 * returned as lowercase hex.
 */
public class HmacHasher {
    public enum Algorithm {
        HmacSHA512
    }

    private final Algorithm algorithm;
    private final String key;

    public HmacHasher(Algorithm algorithm, String key) {
        this.algorithm = algorithm;
        this.key = key;
    }

    public String hash(String content) {
        try {
            Mac mac = Mac.getInstance(algorithm.name());
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm.name()));
            return DigestHasher.toHex(mac.doFinal(content.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }
}
