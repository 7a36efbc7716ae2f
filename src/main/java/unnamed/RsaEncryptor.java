/*
 * Turns a string map into JSON and RSA-encrypts it with a Base64 public key, returning Base64
 * text. The payment classes use it to build the encrypted payload sent in each request. A null map
 * throws a RuntimeException.
 */
package unnamed;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

public class RsaEncryptor {
    public enum Algorithm {
        RSA_ECB_OAEPWithSHA1AndMGF1Padding
    };

    Algorithm algorithm;
    String publicKey;
    private HashMap values;

    public RsaEncryptor(Algorithm algorithm, String publicKey) {
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }

    public String encrypt(HashMap<String, String> values) {
        if (values == null)
            throw new RuntimeException();

        // The whole map becomes one JSON text that is encrypted as a single RSA block, so its
        // UTF-8 size must fit the key's OAEP limit.
        String params = toJson(values);
        String result;

        switch (algorithm) {
            case RSA_ECB_OAEPWithSHA1AndMGF1Padding: {
                // Only encryption is needed here, so the private key is passed as null.
                RsaCrypto crypto = new RsaCrypto(RsaCrypto.Transformation.RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING, publicKey, null);
                result = crypto.encrypt(params);
            }
            break;

            default:
                throw new RuntimeException();
        }

        return result;
    }

    private String toJson(HashMap<String, String> values) {
        JSONObject object = new JSONObject();
        Set set = values.keySet();
        Iterator iter = set.iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            try {
                // On Android, JSONObject.put with a null value removes the key, so null fields
                // such as an unset notifyUrl are left out of the JSON.
                object.put(key, values.get(key));
            } catch (Exception ex) {
            }
        }
        return object.toString();
    }
}
