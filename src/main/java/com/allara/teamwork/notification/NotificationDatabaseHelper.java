/*
 * Owns the SQLite file for stored notifications and defines its single table. SQLiteOpenHelper
 * calls onCreate when the database file is first created. createTable and dropTable let callers
 * clear and rebuild that table on an open database. The table and column names live in the two
 * nested interfaces.
 */
package com.allara.teamwork.notification;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class NotificationDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "notifications.db";

    /**
     * Stored in the database file. Raising it makes SQLiteOpenHelper call onUpgrade on the next
     * open.
     */
    private static final int DATABASE_VERSION = 1;

    private static final int SCHEMA_VERSION = DATABASE_VERSION;


    public NotificationDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once, on a fresh database file. AUTOINCREMENT keeps row ids from being reused after
     * deletes. TINYINT gets SQLite integer affinity, so the group flag is stored as an integer.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + NotificationTable.TABLE_NAME + " ("
                + NotificationColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NotificationColumns.NOTIFICATION_ID + " INTEGER NOT NULL,"
                + NotificationColumns.TB_ID + " INTEGER NOT NULL,"
                + NotificationColumns.SENDER_ID + " INTEGER NOT NULL,"
                + NotificationColumns.CHATSESSION_ID + " INTEGER NOT NULL,"
                + NotificationColumns.CHATSESSION_IS_GROUP + " TINYINT NOT NULL DEFAULT 0,"
                + NotificationColumns.SENDER_NAME + " TEXT DEFAULT NULL,"
                + NotificationColumns.GROUP_NAME + " TEXT DEFAULT NULL,"
                + NotificationColumns.NOTIFICATION_TIME + " DATE DEFAULT NULL,"
                + NotificationColumns.NOTIFICATION_META + " TEXT DEFAULT NULL,"
                + NotificationColumns.MESSAGE_ID + " INTEGER NOT NULL DEFAULT 0,"
                + NotificationColumns.STATE + " INTEGER NOT NULL"
                + ");");
    }

    /**
     * Has no body, so a version change would keep the existing table unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Repeats the onCreate schema with IF NOT EXISTS, so it does nothing while the table exists
     * and restores the table after dropTable. The two statements must stay identical for a rebuilt
     * table to match a fresh install. On a new file, opening the writable database here runs
     * onCreate first.
     */
    public void createTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("CREATE TABLE IF NOT EXISTS " + NotificationTable.TABLE_NAME + " ("
                + NotificationColumns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + NotificationColumns.NOTIFICATION_ID + " INTEGER NOT NULL,"
                + NotificationColumns.TB_ID + " INTEGER NOT NULL,"
                + NotificationColumns.SENDER_ID + " INTEGER NOT NULL,"
                + NotificationColumns.CHATSESSION_ID + " INTEGER NOT NULL,"
                + NotificationColumns.CHATSESSION_IS_GROUP + " TINYINT NOT NULL DEFAULT 0,"
                + NotificationColumns.SENDER_NAME + " TEXT DEFAULT NULL,"
                + NotificationColumns.GROUP_NAME + " TEXT DEFAULT NULL,"
                + NotificationColumns.NOTIFICATION_TIME + " DATE DEFAULT NULL,"
                + NotificationColumns.NOTIFICATION_META + " TEXT DEFAULT NULL,"
                + NotificationColumns.MESSAGE_ID + " INTEGER NOT NULL DEFAULT 0,"
                + NotificationColumns.STATE + " INTEGER NOT NULL"
                + ");");
    }

    public void dropTable() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + NotificationTable.TABLE_NAME);
    }

    interface NotificationTable {

        String TABLE_NAME = "notifications";

    }

    interface NotificationColumns {
        /**
         * BaseColumns._ID is "_id", the row id column name that Android's CursorAdapter requires.
         */
        String ID = BaseColumns._ID;
        String NOTIFICATION_ID = "notification_id";
        String TB_ID = "tb_id";
        String SENDER_ID = "sender_id";
        String CHATSESSION_ID = "chatsession_id";
        String CHATSESSION_IS_GROUP = "chatsession_is_group";
        String SENDER_NAME = "sender_name";
        String GROUP_NAME = "group_name";
        String NOTIFICATION_TIME = "notification_time";
        String NOTIFICATION_META = "notification_meta";
        String MESSAGE_ID = "message_id";
        String STATE = "state";
    }

}
