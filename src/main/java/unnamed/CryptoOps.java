/*
 * Declares encryption and decryption over both raw bytes and strings, for cipher classes such as
 * RsaCrypto.
 */
package unnamed;

public interface CryptoOps {
    byte[] encrypt(byte[] plain);

    byte[] decrypt(byte[] cipher);

    String encrypt(String plain);

    String decrypt(String cipher);
}
