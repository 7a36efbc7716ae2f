/*
 * Encrypts and decrypts files, bitmaps and byte arrays with AES/CBC/PKCS5Padding, and manages the
 * key used for it. getAesKey is the hub. It caches a 256-bit key in a static field, either loading
 * it from SharedPreferences, where it sits Base64-encoded and encrypted under a master key, or
 * creating and storing a new one. The master key comes from PBKDF2 over the device UUID and a salt
 * that is generated once and persisted. The static context must be set before any key method runs.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class FileEncryptor {

    /**
     * Must be assigned before getAesKey, getMasterKey or any preference method runs; every
     * SharedPreferences access and the device UUID lookup go through it.
     */
    public static Context context;

    /**
     * Its 8 bytes fill the first half of every 16-byte IV built from it; the other 8 IV bytes stay
     * zero.
     */
    public static final String IV_SEED = "Teamwork";

    private static final String PREFS_NAME = "SessionData",
            SECRET_KEY_PREF = "SECRET_KEY",
            SECRET_KEY_SALT_PREF = "SECRET_KEY_SALT";

    /**
     * Cached AES key, master key and salt; each is filled lazily on first use and cleared only by
     * reset.
     */
    private static SecretKey secretKey;
    private static SecretKey masterKey;
    private static String salt;

    /**
     * With encrypt true the file is read through a decrypting stream using the shared key and
     * fixed IV, so it must have been written by saveBitmap or encryptFile; an IOException yields
     * null.
     */
    public static byte[] loadBytes(File file, boolean encrypt) {
        byte[] imageBytes = null;
        if (encrypt) {
            FileInputStream fis = null;
            CipherInputStream cis = null;
            try {
                fis = new FileInputStream(file);
                Cipher cipher = createCipher(getAesKey(), Cipher.DECRYPT_MODE);
                cis = new CipherInputStream(fis, cipher);
                imageBytes = FileUtil.readStreamBytes(cis);

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (cis != null) {
                        cis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {

                }
            }
        } else {
            imageBytes = FileUtil.readFileBytes(file);
        }
        return imageBytes;
    }

    public static Pair<Integer, Integer> getImageSize(String path, boolean encrypt) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, BitmapFactory reads only the header through the decrypting
        // stream and fills outWidth and outHeight without allocating pixels.
        options.inJustDecodeBounds = true;
        if (encrypt) {
            CipherInputStream cis = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(path));
                Cipher cipher = createCipher(getAesKey(), Cipher.DECRYPT_MODE);
                cis = new CipherInputStream(fis, cipher);
                BitmapFactory.decodeStream(cis, null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (cis != null) {
                        cis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fis != null) {
                        fis.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            return BitmapUtils.getImageSize(path);
        }

        return Pair.create(options.outWidth, options.outHeight);
    }

    public static boolean saveBitmap(Bitmap bitmap, String path, Bitmap.CompressFormat format, int quality, boolean encrypt) {
        boolean success = false;
        if (encrypt) {
            Cipher cipher = createCipher(getAesKey(), Cipher.ENCRYPT_MODE);
            CipherOutputStream cipherOutputStream = null;
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(path);
                cipherOutputStream = new CipherOutputStream(fos, cipher);
                // The result of compress is ignored; reaching here counts as success
                bitmap.compress(format, quality, cipherOutputStream);
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the cipher stream runs the cipher's final step and writes the last
                // padded block; until then the file cannot be decrypted.
                try {
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            success = FileUtil.saveBitmap(bitmap, path, format, quality);
        }
        return success;
    }

    /**
     * The IV is the first min(seed.length, 16) seed bytes followed by zeros: an 8-byte seed gives
     * 8 seed bytes and 8 zeros, and a 20-byte seed is cut to 16. Any failure returns null. PKCS5
     * padding makes the output a multiple of 16 bytes, so a 32-byte key encrypts to 48 bytes.
     */
    public static byte[] encrypt(byte[] rawData, SecretKey key, byte[] seed) {
        byte[] encrypted = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            int len = seed.length > iv.length ? iv.length : seed.length;
            System.arraycopy(seed, 0, iv, 0, len);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            encrypted = cipher.doFinal(rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encrypted;
    }

    /**
     * Needs the same key and seed that encrypt used, since the IV is built the same way; a wrong
     * key or corrupted data typically makes doFinal throw, and the method then returns null.
     */
    public static byte[] decrypt(byte[] encrypted, SecretKey key, byte[] seed) {
        byte[] original = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            int len = seed.length > iv.length ? iv.length : seed.length;
            System.arraycopy(seed, 0, iv, 0, len);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
            original = cipher.doFinal(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return original;
    }

    /**
     * Closing the cipher stream writes the final block and also closes the FileOutputStream it
     * wraps; after an IOException a partly written encFile stays on disk.
     */
    public static void encryptFile(File file, File encFile) {
        Cipher cipher = createCipher(getAesKey(), Cipher.ENCRYPT_MODE);
        CipherOutputStream cipherOutputStream = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            cipherOutputStream = new CipherOutputStream(new FileOutputStream(encFile), cipher);
            copyStream(fis, cipherOutputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (cipherOutputStream != null) {
                    cipherOutputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * fos is flushed and closed before the cipher stream; an IOException leaves a partial decFile
     * behind.
     */
    public static void decryptFile(File file, File decFile) {
        Cipher cipher = createCipher(getAesKey(), Cipher.DECRYPT_MODE);
        CipherInputStream cipherInputStream = null;
        FileOutputStream fos = null;
        try {
            cipherInputStream = new CipherInputStream(new FileInputStream(file), cipher);
            fos = new FileOutputStream(decFile);
            copyStream(cipherInputStream, fos);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (cipherInputStream != null) {
                    cipherInputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * close them in their finally blocks.
     */
    private static void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            os.write(buffer, 0, len);
        }
    }


    //-------------------------------------------------------------
    //
    // The following is for application encryption.
    //
    //-------------------------------------------------------------
    public static Cipher createCipher(SecretKey key, int mode) {
        // Stays null when the cipher cannot be created or initialised, for example when key is
        // null.
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // Builds the same IV that encrypt and decrypt build from IV_SEED, so data from
            // saveBitmap or encryptFile reads back through loadBytes, getImageSize or decryptFile.
            byte[] iv = new byte[16];
            byte[] seed = IV_SEED.getBytes();
            int len = seed.length > iv.length ? iv.length : seed.length;
            System.arraycopy(seed, 0, iv, 0, len);
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(mode, key, ivSpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException e) {
            e.printStackTrace();
        }
        return cipher;
    }

    /**
     * Creates and stores a key if none exists yet. Arrays.toString turns the Base64 bytes into a
     * bracketed list of decimal values such as [65, 66, ...] rather than Base64 text.
     */
    public static String describeKey() {
        return "x'" + Arrays.toString(Base64.encode(getAesKey().getEncoded(), Base64.NO_WRAP)) + "'";
    }
    

    public static SecretKey getAesKey() {
        if (secretKey == null) {
            // A stored key can be recovered only while the saved salt and device UUID are
            // unchanged, since both feed the master key. If decrypt returns null, secretKey stays
            // null, this call returns null and the next call tries again.
            if (!TextUtils.isEmpty(loadStoredKey())) {
                byte[] encryptedAesKey = Base64.decode(loadStoredKey(), Base64.NO_WRAP);
                byte[] rawAesKey = decrypt(encryptedAesKey, getMasterKey(), IV_SEED.getBytes());
                if (rawAesKey != null) {
                    secretKey = new SecretKeySpec(rawAesKey, "AES");
                }
            } else {
                try {
                    // The password is a fresh random 28-character string that is not stored; only
                    // the derived key, encrypted under the master key, is kept.
                    char[] password = generateSalt().toCharArray();
                    byte[] salt = getSalt().getBytes();
                    secretKey = deriveKey(password, salt);
                    secretKey = new SecretKeySpec(secretKey.getEncoded(), "AES");
                    byte[] encryptedAesKey = encrypt(secretKey.getEncoded(), getMasterKey(), IV_SEED.getBytes());
                    String key = Base64.encodeToString(encryptedAesKey, Base64.NO_WRAP);
                    saveStoredKey(key);
                } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                    e.printStackTrace();
                }
            }
        }
        return secretKey;
    }

    public static SecretKey getMasterKey() {
        if (masterKey == null) {
            try {
                // Rebuilt in each process from the device UUID and getSalt, and never persisted;
                // the salt's Base64 text bytes are used directly, not decoded.
                char[] password = DeviceUtil.getDeviceUuid(context).toCharArray();
                byte[] salt = getSalt().getBytes();
                masterKey = deriveKey(password, salt);
                masterKey = new SecretKeySpec(masterKey.getEncoded(), "AES");
            } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
                e.printStackTrace();
            }
        }
        return masterKey;
    }

    public static String getSalt() {
        if (salt == null) {
            salt = loadSalt();
        }
        // Generated only when neither the cache nor the preferences hold one, then saved; if
        // generation fails the method returns null.
        if (salt == null) {
            try {
                salt = generateSalt();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            if (salt != null) {
                saveSalt(salt);
            }
        }
        return salt;
    }

    /**
     * PBKDF2 with HMAC-SHA1, 1000 iterations and 256 bits gives a 32-byte key; callers copy its
     * bytes into a SecretKeySpec so the key is labelled AES for the cipher.
     */
    public static SecretKey deriveKey(char[] password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        KeySpec keySpec = new PBEKeySpec(password, salt, 1000, 256);
        SecretKey tmp = secretKeyFactory.generateSecret(keySpec);
        return tmp;
    }

    /**
     * 20 random bytes Base64-encode to 28 characters, the last being one '=' of padding.
     */
    public static String generateSalt() throws NoSuchAlgorithmException {
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] bytes = new byte[20];
        random.nextBytes(bytes);
        String saltString = new String(Base64.encode(bytes, Base64.NO_WRAP));
        return saltString;
    }

    /**
     * Synchronized on the class so these four preference methods never interleave; mode 0 opens
     * the private preferences file, and commit writes before returning.
     */
    public static synchronized void saveStoredKey(String data) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(SECRET_KEY_PREF, data);
        editor.commit();
    }

    public static synchronized String loadStoredKey() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString(SECRET_KEY_PREF, null);
    }

    public static synchronized void saveSalt(String salt) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, 0).edit();
        editor.putString(SECRET_KEY_SALT_PREF, salt);
        editor.commit();
    }

    public static synchronized String loadSalt() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        return prefs.getString(SECRET_KEY_SALT_PREF, null);
    }

    /**
     * Clears only the in-memory caches; the key and salt in preferences remain, so the next
     * getAesKey rebuilds the same key from them.
     */
    public static void reset() {
        secretKey = null;
        masterKey = null;
        salt = null;
    }
}
