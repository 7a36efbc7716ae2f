/*
 * Creates and opens the per-account SQLCipher database that holds the event table. The file name
 * is prefixed with the account id, so each account gets its own database file. onCreate builds the
 * single table on first open, and at version 1 onUpgrade has nothing to migrate.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.Context;
import android.provider.BaseColumns;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class TeamworkEventDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "teamworkevent.db";

    private static final int DATABASE_VERSION = 1;

    private static final int SCHEMA_VERSION = 1;

    interface Table {
        public static final String TABLE_NAME = "teamworkevent";
    }
    interface Columns {
        public static final String COLUMN_ID = BaseColumns._ID;
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_ACTION = "action";
        /**
         * The target id column is named id, separate from the _id primary key.
         */
        public static final String COLUMN_TARGET_ID = "id";
        public static final String COLUMN_META = "meta";    // json type
    }

    public TeamworkEventDatabaseHelper(Context context, int accountId) {
        // Example: account 7 opens 7_teamworkevent.db.
        super(context, accountId + "_" + DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // insertEvent writes epoch milliseconds into the DATE column, and the queries read them
        // back with getLong.
        String query = "CREATE TABLE " + Table.TABLE_NAME + " ("
                + Columns.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Columns.COLUMN_TIME + " DATE DEFAULT NULL,"
                + Columns.COLUMN_ACTION + " TEXT DEFAULT NULL,"
                + Columns.COLUMN_TARGET_ID + " TEXT DEFAULT NULL,"
                + Columns.COLUMN_META + " TEXT DEFAULT NULL"
                + ");";
        db.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
