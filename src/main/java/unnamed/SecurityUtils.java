/*
 * Helpers for checking a signed token against values computed on the device. generateNonce makes
 * the value a token is expected to echo, parseToken reads the claims from a JWS string, and
 * verifyClaims compares them with that nonce, a package name and a digest string. getSignatures
 * and getApkHash produce base64 SHA-256 digests of the signing certificates and of the APK file,
 * and computeDigest does the streaming hash for the APK.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class SecurityUtils {

    /** The size of the buffer to use to compute the digest. */
    public static final int BUFFER_SIZE = 2048;

    /**
     * Generates a random 32-byte nonce using {@link SecureRandom}.
     *
     * @return the random nonce bytes
     */
    public static byte[] generateNonce() {

        // A new SecureRandom is made on each call. Thirty-two bytes become a 44-character base64
        // string in verifyClaims.
        byte[] nonce = new byte[32];
        // Generate a Random number.
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(nonce);
        return nonce;
    }

    /**
     * Takes a JWS string and extracts the claims from its payload part.
     *
     * @param jwsResult the JWS string
     * @return the parsed claims, or null if the string does not have three parts
     */
    public static TokenClaims parseToken(String jwsResult) {
        TokenClaims mTokenClaims = null;
        // The dot is escaped because split takes a regular expression, and a bare "." would match
        // every character.
        final String DELIMITER = "\\.";
        final int JWS_PART_LENGTH = 3;
        final int CLAIM_PART = 1;

        // split drops trailing empty strings, so "a.b." yields two parts and the method returns
        // null. Only header.payload.signature with a non-empty last part reaches the decode.
        String[] parts = jwsResult.split(DELIMITER);

        if (parts.length == JWS_PART_LENGTH) {
            String claimPayload = parts[CLAIM_PART];

            // The middle part is decoded as URL-safe base64 and read as text in the platform
            // default charset before TokenClaims parses it.
            mTokenClaims = TokenClaims.parse(new String(
                    Base64.decode(claimPayload,
                            Base64.URL_SAFE)));
        }

        return mTokenClaims;
    }

    /**
     * Checks that the nonce, package name and digest value equal the values
     * contained in the Json Web Signature claims.
     *
     * @param tokenClaims the claims on the JWS string
     * @param nonce the real nonce value
     * @return <b>true</b> if all values are equal, <b>false</b> otherwise
     */
    public static boolean verifyClaims(TokenClaims tokenClaims, byte[] nonce, String packageName, String[] digestAlgorithm, String digestValue) {
        // retVal stays false on every early return, so any failed check gives false.
        boolean retVal = false;

        //Check the claims
        if (null == tokenClaims) {
            return retVal;
        }

        // Check Nonce
        final String base64NonceValue = Base64.encodeToString(nonce, Base64.DEFAULT).trim();
        if (!base64NonceValue.equals(tokenClaims.getNonce())) {
            return retVal;
        }

        // Check package name
        if (!packageName.equalsIgnoreCase(tokenClaims.getPackageName())) {
            return retVal;
        }

        // Check digest value
        if (!digestValue.equals(tokenClaims.getDigest())) {
            return retVal;
        }

        retVal = true;
        return retVal;
    }

    /**
     * Returns the base64 encoded signature data of the given application.
     */
    public static String[] getSignatures(Context mContext) {
        Signature[] signature;
        try {
            signature = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            PackageManager.GET_SIGNATURES).signatures;
            // One entry per signing certificate, each the SHA-256 of the certificate bytes as
            // unwrapped base64, so 32 bytes become 44 characters. Any exception during lookup or
            // hashing returns null rather than a partial array.
            String[] signatureDigests = new String[signature.length];
            for (int i = 0 ; i < signature.length ; i++) {
                byte[] signatureBytes = signature[i].toByteArray();
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(signatureBytes, 0, signatureBytes.length);
                signatureDigests[i] = Base64.encodeToString(md.digest(), Base64.NO_WRAP);
            }
            return signatureDigests;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getApkHash(Context context) {
        // Unwrapped base64 of the APK's SHA-256, 44 characters for the 32-byte digest.
        return Base64.encodeToString(computeApkDigest(context), Base64.NO_WRAP);
    }

    /**
     * Computes the SHA-256 digest of the APK on disk.
     */
    private static byte[] computeApkDigest(Context context) {
        // getPackageCodePath gives the installed APK's path; any error while opening or reading
        // the file is caught and yields null.
        String sourceDir = context.getPackageCodePath();
        try {
            return computeDigest(new FileInputStream(sourceDir), "SHA-256");
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Computes a digest given an InputStream and the digest algorithm to use,
     * e.g., "SHA-256".
     */
    public static byte[] computeDigest(InputStream is,
                                       String algorithm) throws IOException, NoSuchAlgorithmException {
        // An unknown algorithm name throws NoSuchAlgorithmException here, before any byte is read.
        MessageDigest md = MessageDigest.getInstance(algorithm);
        try {
            DigestInputStream dis = new DigestInputStream(is, md);
            byte[] buffer = new byte[BUFFER_SIZE];
            // Each read feeds md through the DigestInputStream. A 5000-byte stream can be read as
            // 2048, 2048 and 904 bytes before -1 ends the loop.
            while (dis.read(buffer) != -1) {
                // Just read the stream.
            }
            dis.close();
        } finally {
            // To ensure opened file is closed if an exception is thrown above.
            is.close();
        }
        // The result covers every byte read, since md was updated on each read.
        return md.digest();
    }
}
