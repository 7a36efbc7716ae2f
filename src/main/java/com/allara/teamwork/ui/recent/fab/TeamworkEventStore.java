/*
 * Reads and writes the event table in one account's encrypted database through the helper.
 * insertEvent stores one event per transaction; queryCallEvents returns every call event newest
 * first; queryTopEvents counts events per action and target, optionally restricted to given
 * actions and a recent time window, and returns the most frequent groups. Both queries turn each
 * row back into a TeamworkEvent, parsing meta as JSON and leaving it null when parsing fails.
 */
package com.allara.teamwork.ui.recent.fab;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

public class TeamworkEventStore {
    private int accountId;
    private String encryptionKey;
    private TeamworkEventDatabaseHelper dbHelper;

    public TeamworkEventStore(Context context, int accountId) {
        // The native SQLCipher libraries must be loaded before any database is opened, so this
        // runs before the helper is created.
        SQLiteDatabase.loadLibs(context);

        this.accountId = accountId;
        this.encryptionKey = "";
        this.dbHelper = new TeamworkEventDatabaseHelper(context, accountId);
    }

    public void close() {
        this.dbHelper.close();
    }

    /**
     * timeframe is in milliseconds, and 0 or less means no time limit; a null or empty actions
     * list means all actions.
     */
    public ArrayList<TeamworkEvent> queryTopEvents(ArrayList<String> actions, long timeframe, int limit) {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase(this.encryptionKey);
        ArrayList<TeamworkEvent> evs = new ArrayList<TeamworkEvent>();

        Cursor cursor = null;
        try {
            String actionWhere = "";
            // action values are bound as query arguments
            ArrayList<String> actionArgs = new ArrayList<String>();
            if (actions != null && actions.size() > 0) {
                // Conditions are joined with OR, so an event matching any listed action is kept.
                for (int i = 0; i < actions.size(); i++) {
                    if (i > 0) {
                        actionWhere += " OR ";
                    }
                    // Example: actions [call, profile] give (action = ? OR action = ?) with the
                    // arguments call and profile.
                    actionWhere += TeamworkEventDatabaseHelper.Columns.COLUMN_ACTION + " = ?";
                    actionArgs.add(String.valueOf(actions.get(i)));
                }
                actionWhere = "(" + actionWhere + ")";
            }
            String timeWhere = "";
            if (timeframe > 0) {
                // Example: a timeframe of 3,600,000 keeps events from the last hour, compared
                // against the epoch milliseconds in the time column.
                timeWhere = TeamworkEventDatabaseHelper.Columns.COLUMN_TIME
                        + " >= " + (new Date().getTime() - timeframe);
            }

            String where = "";
            if (!TextUtils.isEmpty(actionWhere)) {
                where += actionWhere;
            }
            // Both parts are joined with AND, so an event must match one of the actions and also
            // fall inside the window.
            if (!TextUtils.isEmpty(timeWhere)) {
                where += !TextUtils.isEmpty(where) ?
                    " AND " + timeWhere : timeWhere;
            }

            // time and meta are not aggregated, so for each action and target group SQLite takes
            // them from one row of that group of its own choosing.
            String query = "SELECT count(*) AS COUNT"
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_TIME
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_ACTION
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_TARGET_ID
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_META
                    + " FROM " + TeamworkEventDatabaseHelper.Table.TABLE_NAME
                    + (!TextUtils.isEmpty(where) ? " WHERE " + where : where)
                    + " GROUP BY "
                    + TeamworkEventDatabaseHelper.Columns.COLUMN_ACTION
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_TARGET_ID
                    + " ORDER BY COUNT DESC"
                    + " LIMIT " + limit;
            Log.i("SQLPrint", query);
            // The argument array is null when no actions were given, because the query then has no
            // placeholders.
            cursor = db.rawQuery(query, actionArgs.isEmpty() ? null : actionArgs.toArray(new String[0]));
            if (cursor.moveToFirst()) {
                do {
                    int count = cursor.getInt(0);
                    // Column indexes follow the SELECT order: 0 count, 1 time, 2 action, 3 target
                    // id, 4 meta.
                    Date time = new Date(cursor.getLong(1));
                    String action = cursor.getString(2);
                    String targetId = cursor.getString(3);
                    JSONObject meta = null;
                    try {
                        // A NULL meta column makes the constructor throw, which leaves meta null
                        // for the caller to skip.
                        meta = new JSONObject(cursor.getString(4));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TeamworkEvent ev = new TeamworkEvent(time, action, targetId, meta);
                    evs.add(ev);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return evs;
    }

    public ArrayList<TeamworkEvent> queryCallEvents() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase(this.encryptionKey);
        ArrayList<TeamworkEvent> evs = new ArrayList<TeamworkEvent>();

        Cursor cursor = null;
        try {
            // CALL is a fixed constant, so it is written into the SQL directly rather than bound
            // as an argument.
            String query = "SELECT "
                    + TeamworkEventDatabaseHelper.Columns.COLUMN_TIME
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_ACTION
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_TARGET_ID
                    + ", " + TeamworkEventDatabaseHelper.Columns.COLUMN_META
                    + " FROM " + TeamworkEventDatabaseHelper.Table.TABLE_NAME
                    + " WHERE "
                    + TeamworkEventDatabaseHelper.Columns.COLUMN_ACTION + " = '" + TeamworkEvent.Action.CALL + "'"
                    + " ORDER BY " + TeamworkEventDatabaseHelper.Columns.COLUMN_TIME + " DESC";
            Log.i("SQLPrint", query);
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                do {
                    // Indexes are one lower than in queryTopEvents because there is no count
                    // column.
                    Date time = new Date(cursor.getLong(0));
                    String action = cursor.getString(1);
                    String targetId = cursor.getString(2);
                    JSONObject meta = null;
                    try {
                        meta = new JSONObject(cursor.getString(3));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    TeamworkEvent ev = new TeamworkEvent(time, action, targetId, meta);
                    evs.add(ev);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return evs;
    }

    public void insertEvent(TeamworkEvent ev) {

        // Get the database.
        SQLiteDatabase db = this.dbHelper.getWritableDatabase(this.encryptionKey);
        db.beginTransaction();
        try {
            final ContentValues row = new ContentValues();
            // Stored as epoch milliseconds, which matches the >= comparison in queryTopEvents and
            // the getLong reads.
            row.put(TeamworkEventDatabaseHelper.Columns.COLUMN_TIME, ev.getTime().getTime());
            row.put(TeamworkEventDatabaseHelper.Columns.COLUMN_ACTION, ev.getAction());
            row.put(TeamworkEventDatabaseHelper.Columns.COLUMN_TARGET_ID, ev.getTargetId());
            // A null meta leaves the column NULL; the readers then return a null meta, which
            // LoadEventsTask skips.
            if (ev.getMeta() != null) {
                row.put(TeamworkEventDatabaseHelper.Columns.COLUMN_META, ev.getMeta().toString());
            }

            db.insert(TeamworkEventDatabaseHelper.Table.TABLE_NAME, null, row);

            // Without this mark, endTransaction rolls the insert back, so an exception thrown
            // before this point leaves no row.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

}
