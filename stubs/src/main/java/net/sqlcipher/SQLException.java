// Stand-in for SQLCipher for Android (net.sqlcipher), whose native library cannot load on the JVM under
// Robolectric: the same API handing on to Android's own SQLite, without encryption.
package net.sqlcipher;

public class SQLException extends android.database.SQLException {
    public SQLException() {
    }

    public SQLException(String message) {
        super(message);
    }
}
