/*
 * Opens the fts_search.db database, which holds one FTS3 virtual table per conversation, named
 * FTS_ followed by the conversation key, with message id, local id, type and searchable text
 * columns. Tables are made and dropped by key on demand rather than when the database is created.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import java.util.ArrayList;

public class SearchIndexHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "fts_search.db";

    public SearchIndexHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Nothing is created up front; tables appear per conversation through createFtsTable.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createFtsTable(final String id) {

        SQLiteDatabase db = getWritableDatabase();

        try {
            // On API 21 and later the table uses the ICU tokenizer; older devices get FTS3's
            // default tokenizer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + FtsTableNames.PREFIX + "_" + id + " USING fts3 ("
                        + FtsColumns.MSG_ID + ","
                        + FtsColumns.LOCAL_MSG_ID + ","
                        + FtsColumns.TYPE + ","
                        + FtsColumns.SEARCH_CRITERIA + ","
                        + "tokenize=icu);");
            } else {

                db.execSQL("CREATE VIRTUAL TABLE IF NOT EXISTS " + FtsTableNames.PREFIX + "_" + id + " USING fts3 ("
                        + FtsColumns.MSG_ID + ","
                        + FtsColumns.LOCAL_MSG_ID + ","
                        + FtsColumns.TYPE + ","
                        + FtsColumns.SEARCH_CRITERIA + ");");
            }
        } catch (SQLiteException e) {
            // A failing CREATE is printed and not rethrown.
            e.printStackTrace();
        }
    }

    public void dropFtsTables(final ArrayList<String> conversationIds) {

        SQLiteDatabase db = getWritableDatabase();

        // Each drop has its own try so one failure does not stop the rest, and IF EXISTS makes a
        // missing table a no-op.
        for (String s : conversationIds) {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + FtsTableNames.PREFIX + "_" + s);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }

    interface FtsTableNames {
        String PREFIX = "FTS";
    }

    interface FtsColumns {
        String MSG_ID = "msg_id";
        String LOCAL_MSG_ID = "local_msg_id";
        String TYPE = "type";
        String SEARCH_CRITERIA = "search_criteria";
    }
}
