/*
 * Writes chat history into the per-conversation full-text tables and queries them. indexMessages
 * creates each conversation's table and inserts its entries inside one transaction, removeIndexes
 * drops tables by conversation key, and search runs a prefix MATCH per conversation and keeps only
 * rows whose type is in the allowed list.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.ChatMessage;
import unnamed.ChatKey;
import unnamed.ConversationDatabase;

public class SearchRepository {
    private String pendingQuery = "";
    private SearchIndexHelper indexHelper;

    public SearchRepository(Context context) {
        indexHelper = new SearchIndexHelper(context);
    }

    public void close() {
        indexHelper.close();
    }

    // inserting search items to index database
    public void indexMessages(HashMap<ChatKey, ArrayList<ConversationDatabase.HistoryEntry>> input) {

        // Database Opened
        final SQLiteDatabase db = indexHelper.getWritableDatabase();

        // All inserts share one transaction; endTransaction in the finally commits only if
        // setTransactionSuccessful was reached.
        db.beginTransaction();
        try {

        for (Map.Entry<ChatKey, ArrayList<ConversationDatabase.HistoryEntry>> entry : input.entrySet()) {

            ChatKey c = entry.getKey();
            ArrayList<ConversationDatabase.HistoryEntry> values = entry.getValue();

            // Create table for dumping data.
            indexHelper.createFtsTable(c.toKey());
            try {
                // One ContentValues is reused because every row puts the same four keys,
                // overwriting the previous row's values.
                final ContentValues contentValuesObj = new ContentValues();
                for (ConversationDatabase.HistoryEntry item : values) {
                    // The id is stored as a long and search rebuilds it with BigInteger.valueOf,
                    // so only ids that fit in 64 bits read back unchanged.
                    contentValuesObj.put(SearchIndexHelper.FtsColumns.MSG_ID, item.key.getMessageId().longValue());
                    contentValuesObj.put(SearchIndexHelper.FtsColumns.LOCAL_MSG_ID, item.key.getSequence());
                    contentValuesObj.put(SearchIndexHelper.FtsColumns.TYPE, item.type);
                    contentValuesObj.put(SearchIndexHelper.FtsColumns.SEARCH_CRITERIA, item.content);

                    // The table name must match SearchIndexHelper's PREFIX plus "_" plus the key,
                    // as used by createFtsTable and search.
                    db.insert("FTS" + "_" + c.toKey(), null, contentValuesObj);
                }
            } catch (SQLiteException e) {
                // An error skips the rest of this conversation's rows while the loop goes on with
                // the next conversation.
                e.printStackTrace();
            }
        }

        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void removeIndexes(ArrayList<ChatKey> conversations) {
        ArrayList<String> ids = new ArrayList<>();
        for (ChatKey c : conversations) {
            ids.add(c.toKey());
        }
        indexHelper.dropFtsTables(ids);
    }

    public HashMap<ChatKey, ArrayList<ChatMessage.MessageKey>> search(ArrayList<ChatKey> conversationIds,
                                                                      String query,
                                                                      ArrayList<String> searchableTypes) {

        SQLiteDatabase db = indexHelper.getReadableDatabase();

        final String[] cols = new String[]{
                SearchIndexHelper.FtsColumns.MSG_ID,
                SearchIndexHelper.FtsColumns.LOCAL_MSG_ID,
                SearchIndexHelper.FtsColumns.TYPE
        };

        final String selection = SearchIndexHelper.FtsColumns.SEARCH_CRITERIA + " MATCH ?";
        // Appending * makes a prefix match, so "meet" also finds "meeting".
        final String[] selectionArgs = new String[]{query + "*"};

        HashMap<ChatKey, ArrayList<ChatMessage.MessageKey>> searchResults = new HashMap<>();

        for (ChatKey c : conversationIds) {

            ArrayList<ChatMessage.MessageKey> result = new ArrayList<>();

            Cursor cursor = null;
            try {
                try {
                    cursor = db.query(SearchIndexHelper.FtsTableNames.PREFIX + "_" + c.toKey(),
                            cols, selection, selectionArgs, null, null, null);
                } catch (SQLiteException e) {
                    e.printStackTrace();
                    // A missing table or a bad query skips this conversation; the outer finally
                    // still runs.
                    continue;
                }

                // A conversation goes into the map only when the query returned at least one row;
                // if every row fails the type filter it maps to an empty list, and with no rows it
                // is left out.
                if (cursor.moveToFirst()) {

                    while (true) {

                        BigInteger msgId = BigInteger.valueOf(cursor.getLong(0));
                        int localId = cursor.getInt(1);
                        String searchType = cursor.getString(2);
                        // The type filter is applied in Java after the full-text match, on the
                        // type column read at index 2.
                        if (searchableTypes.contains(searchType)) {
                            result.add(new ChatMessage.MessageKey(msgId, localId));
                        }

                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    searchResults.put(c, result);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return searchResults;
    }
}
