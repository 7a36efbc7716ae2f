// Stand-in for SQLCipher for Android (net.sqlcipher): see net.sqlcipher.SQLException.
package net.sqlcipher.database;

public interface SQLiteDatabaseHook {
    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
