// Stand-in for SQLCipher for Android (net.sqlcipher): see net.sqlcipher.SQLException.
package net.sqlcipher.database;

public class SQLiteException extends net.sqlcipher.SQLException {
    public SQLiteException(String message) {
        super(message);
    }
}
