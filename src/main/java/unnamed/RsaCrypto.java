/*
 * RSA encryption and decryption with OAEP padding, using keys given as Base64 strings. The
 * constructor parses both keys once, and each operation creates a new Cipher for the chosen
 * transformation. Failures in the cipher operations and in key parsing are returned as null rather
 * than thrown, so callers must check for null.
 */
package unnamed;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class RsaCrypto implements CryptoOps {
    public static final String PROVIDER = "SunJCE";
    public enum Transformation {
        RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING
    };
    /**
     * The standard JCE name for RSA in ECB mode with OAEP padding using SHA-1 and MGF1.
     */
    private static final String TRANSFORMATION = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";

    private PublicKey publicKey;
    private PrivateKey privateKey;
    private Transformation algorithm;

    /**
     * A null or unparseable key string leaves that key null, and only the operation that needs
     * that key then fails. RsaEncryptor passes a null private key, so its instances can only
     * encrypt.
     */
    public RsaCrypto(Transformation algorithm, String publicKey, String privateKey) {
        this.algorithm = algorithm;

        this.publicKey = parsePublicKey(publicKey);
        this.privateKey = parsePrivateKey(privateKey);
    }

    public byte[] encrypt(byte[] plain) {
        byte[] cipher;
        try {
            // Encrypts with the public key in a single RSA block. OAEP with SHA-1 reserves 42
            // bytes, so a 2048-bit key takes at most 256 − 42 = 214 bytes of input. Larger input
            // fails and the method returns null.
            cipher = doCipher(Cipher.ENCRYPT_MODE, publicKey, plain);
        } catch (Exception ex) {
            cipher = null;
        }
        return cipher;
    }

    public byte[] decrypt(byte[] cipher) {
        byte[] plain;
        try {
            // Decrypts with the private key. It returns null when no private key was parsed,
            // because the cipher cannot be initialised.
            plain = doCipher(Cipher.DECRYPT_MODE, privateKey, cipher);
        } catch (Exception ex) {
            plain = null;
        }
        return plain;
    }

    public String encrypt(String plain) {
        String s;
        try {
            // The text is turned into UTF-8 bytes before encryption. The cipher bytes are then
            // Base64-encoded with the DEFAULT flags, which add a line break every 76 characters.
            s = Base64.encodeToString(encrypt(plain.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (UnsupportedEncodingException ex) {
            s = null;
        }
        return s;
    }

    public String decrypt(String cipher) {
        return null;
    }

    private PublicKey parsePublicKey(String key) {
        try {
            // Expects the Base64 form of an X.509 SubjectPublicKeyInfo encoding. Any decoding or
            // key error gives null.
            byte[] data = Base64.decode(key, Base64.NO_WRAP);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePublic(spec);
        } catch (Exception ex) {
            return null;
        }
    }

    private PrivateKey parsePrivateKey(String key) {
        try {
            // Expects the Base64 form of a PKCS#8 encoding. A null string ends up in the catch and
            // gives null.
            byte[] data = Base64.decode(key, Base64.NO_WRAP);
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(data);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            return factory.generatePrivate(spec);
        } catch (Exception ex) {
            return null;
        }
    }

    private byte[] doCipher(int opMode, Key key, byte[] payload) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is made for each call, so no cipher state carries over between operations.
        Cipher cipher = Cipher.getInstance(getTransformation(algorithm));
        cipher.init(opMode, key);
        return cipher.doFinal(payload);
    }

    /**
     * Maps the enum value to its JCE transformation string.
     */
    private String getTransformation(Transformation algorithm) {
        String transformation = "";

        switch (algorithm) {
            case RSA_ECB_OAEP_WITH_SHA1_AND_MGF1_PADDING:
                transformation = TRANSFORMATION;
                break;
        }

        return transformation;
    }
}
