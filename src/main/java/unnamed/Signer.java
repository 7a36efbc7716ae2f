/*
 * Produces a hash signature of either a parameter map or a raw string. It uses HMAC-SHA512 with a
 * secret key or a plain SHA-256 digest. For a map, the keys are sorted and joined into a
 * key=value&… string before hashing, so both sides must build the same string for the signatures
 * to match. PaymentRequest signs its outgoing parameters this way, and XmlResponse checks a
 * reply's content block with the string form.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Signer {
    public enum HashType {
        HashTypeSHA256,
        HashTypeHMACSHA512
    }

    HashType hashType;
    /**
     * The HMAC secret. It stays null when the one-argument constructor is used.
     */
    String key;

    public Signer(HashType hashType, String key) {
        this.key = key;
        this.hashType = hashType;
    }

    /**
     * Leaves key null, which only the SHA-256 mode can work with. HMAC signing with such an
     * instance throws.
     */
    public Signer(HashType hashType) {
        this.hashType = hashType;
    }

    public String sign(HashMap<String, String> params) {
        if (params == null)
            throw new RuntimeException();

        String content = toQueryString(params);
        String result;

        switch (hashType) {
            case HashTypeHMACSHA512: {
                // HMAC needs a non-empty key. PaymentRequest and XmlResponse catch the exception
                // thrown here.
                if (key == null || key.isEmpty())
                    throw new RuntimeException();
                HmacHasher encryptor = new HmacHasher(HmacHasher.Algorithm.HmacSHA512, key);
                result = encryptor.hash(content);
                break;
            }

            case HashTypeSHA256: {
                DigestHasher encryptor = new DigestHasher(DigestHasher.Algorithm.SHA256);
                result = encryptor.hash(content);
                break;
            }

            default:
                throw new RuntimeException();
        }

        return result;
    }

    /**
     * Hashes the same way as the map form, but over the given text exactly as it is, with no
     * sorting or joining.
     */
    public String sign(String content) {
        String result;

        switch (hashType) {
            case HashTypeHMACSHA512: {
                if (key == null || key.isEmpty())
                    throw new RuntimeException();
                HmacHasher encryptor = new HmacHasher(HmacHasher.Algorithm.HmacSHA512, key);
                result = encryptor.hash(content);
                break;
            }

            case HashTypeSHA256: {
                DigestHasher encryptor = new DigestHasher(DigestHasher.Algorithm.SHA256);
                result = encryptor.hash(content);
                break;
            }

            default:
                throw new RuntimeException();
        }

        return result;
    }

    private String toQueryString(HashMap<String, String> params) {
        // Example: {b="2", a="1", c=""} becomes "a=1&b=2". Key c is dropped because its value is
        // empty, and values are joined without URL encoding.
        String queryString = "";

        List<String> keys = new ArrayList<String>(params.keySet());
        keys.size();
        Collections.sort(keys);
        for (String key : keys) {
            // Empty values are skipped along with their keys, so an empty field and an absent
            // field give the same signature.
            if (params.get(key).isEmpty())
                continue;
            // The separator goes only between entries and never before the first one.
            if (!queryString.isEmpty())
                queryString += "&";
            queryString += key + "=" + params.get(key);
        }

        return queryString;
    }
}
