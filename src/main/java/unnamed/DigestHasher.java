package unnamed;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Message digest over the UTF-8 bytes of a text, returned as lowercase hex.
 */
public class DigestHasher {
    public enum Algorithm {
        SHA256("SHA-256");

        final String jcaName;

        Algorithm(String jcaName) {
            this.jcaName = jcaName;
        }
    }

    private final Algorithm algorithm;

    public DigestHasher(Algorithm algorithm) {
        this.algorithm = algorithm;
    }

    public String hash(String content) {
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.jcaName);
            return toHex(digest.digest(content.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xf, 16));
            sb.append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
