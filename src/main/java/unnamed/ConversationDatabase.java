/*
 * Persists one account's chat data in a SQLCipher database: a conversations table, one
 * messages_history_ table per chat, and a pending_messages queue of socket messages. The
 * constructor fixes the database key and opens the file once, and the query and write methods then
 * ask the shared helper for a readable or writable handle with that same key. Message rows are
 * written by writeMessages and updateMessages and read back through messageColumns and
 * readMessage, which share a fixed column order and choose OutgoingMessage or FriendMessage by
 * comparing sender_id with accountId. Paging methods first count the rows newer than an anchor
 * message and then use that count as the LIMIT offset of the page query. Database exceptions are
 * logged and swallowed, so failures show up as null, empty lists, zero or false.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Pair;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

/**
 * One instance is bound to a single account id. That id decides which rows count as sent by the
 * user, for example in unread counts, paging and readMessage, and it is also passed to the
 * helper's constructor.
 */
public class ConversationDatabase {

    /**
     * Twelve hours in milliseconds, 43,200,000. findPendingOutgoing only returns the user's
     * messages whose msg_time is at or after now minus this span.
     */
    private static final long RECENT_WINDOW_MS = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);

    /**
     * Seven days in milliseconds, 604,800,000. getPendingMessages loads pending rows with
     * create_date at or after now minus this span, and deleteExpiredPending removes those strictly
     * before it. For one cutoff instant the two conditions therefore split the table without
     * overlap.
     */
    private static final long PENDING_EXPIRY_MS = TimeUnit.MILLISECONDS.convert(7, TimeUnit.DAYS);

    /**
     * Shared by every method as the only path to a database handle; close() releases it.
     */
    private ConversationDatabaseHelper helper;
    /**
     * Compared against sender_id. Rows with this sender become OutgoingMessage in readMessage and
     * are excluded by the unread and findPage filters.
     */
    private int accountId;
    /**
     * Chosen once in the constructor and passed unchanged to every getReadableDatabase and
     * getWritableDatabase call, including the helper's table creation and dropping.
     */
    private String dbKey;

    public ConversationDatabase(Context context, int accountId) {
        // SQLCipher needs its native libraries loaded before any database is opened, so this call
        // comes before the helper is built and opened below.
        SQLiteDatabase.loadLibs(context);
        this.accountId = accountId;
        // The key chosen here is reused for every open. Changing FeatureFlags.dbEncryptionEnabled between runs
        // would open the file with a different key.
        if (FeatureFlags.dbEncryptionEnabled) {
            this.dbKey = FileEncryptor.describeKey();
        } else {
            this.dbKey = "";
        }

        // The helper receives the account id. Opening a handle right away means any error from
        // that first open is thrown out of the constructor, since nothing here catches it.
        helper = new ConversationDatabaseHelper(context, accountId);
        helper.getReadableDatabase(dbKey);
    }

    /**
     * Returns the shared helper itself, so closing it or opening handles through it acts on the
     * same database this object uses.
     */
    public ConversationDatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Gives callers a handle opened with the stored key, for example to pass into writeMessages.
     */
    public SQLiteDatabase readableDb() {
        return helper.getReadableDatabase(dbKey);
    }

    /**
     * Writable counterpart of readableDb, using the same stored key.
     */
    public SQLiteDatabase writableDb() {
        return helper.getWritableDatabase(dbKey);
    }

    public void close() {
        helper.close();
    }

    // Conversation methods

    public boolean hasConversation(int id, boolean isGroup) {
        // A conversation is identified by the pair tb_id and receiver_type, where receiver_type is
        // 1 for a group and 0 otherwise. getConversation, updateConversations and
        // deleteConversation use the same pair.
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        Cursor cursor = null;
        boolean hasConversation = false;

        try {
            String queryString = "select count(*) from conversations"
                    + " where tb_id"
                    + " = " + id
                    + " and receiver_type"
                    + " = " + (isGroup ? 1 : 0);

            cursor = database.rawQuery(queryString, null);

            // count(*) without GROUP BY yields exactly one row, so moveToFirst succeeds whenever
            // the query runs. The result is true only for a count above zero.
            if (cursor.moveToFirst()) {
                hasConversation = cursor.getInt(0) > 0;
            }

        } catch (Exception e) {
            // Unlike most methods here, this catches every Exception, so any failure in building
            // or running the query reads as false.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return hasConversation;
    }

    /**
     * Returns null when no row matches or the query fails. If several rows share the pair, the
     * loop overwrites result on each pass and the last row read wins.
     */
    public Conversation getConversation(int id, boolean isGroup) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        // The order of these names fixes the indexes read below: 0 for tb_id, 1 for receiver_type
        // and 2 for last_msg_time.
        String[] columns = new String[]{
                "tb_id",
                "receiver_type",
                "last_msg_time"
        };

        String where = "tb_id"
                + " = " + id
                + " and receiver_type"
                + " = " + (isGroup ? 1 : 0);

        Cursor cursor = null;
        Conversation result = null;

        try {
            cursor = database.query("conversations",
                    columns, where, null, null, null, null);

            if (cursor.moveToFirst()) {
                do {

                    int conversationId = cursor.getInt(0);
                    // Only the stored value 1 means group; any other value, including 0, gives
                    // false.
                    boolean isConversationGroup = cursor.getInt(1) == 1;
                    // last_msg_time holds epoch milliseconds, as written from Date.getTime() in
                    // insertConversations and updateConversations.
                    Date lastMsgTime = new Date(cursor.getLong(2));

                    result = new Conversation(conversationId, isConversationGroup,
                            lastMsgTime);

                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every row of conversations with the most recent last_msg_time first. On an empty
     * table or a SQLiteException the list is empty rather than null.
     */
    public ArrayList<Conversation> getAllConversations() {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = new String[]{
                "tb_id",
                "receiver_type",
                "last_msg_time"
        };

        ArrayList<Conversation> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("conversations", columns,
                    null, null, null, null,
                    "last_msg_time DESC");
            if (cursor.moveToFirst()) {
                do {
                    int conversationId = cursor.getInt(0);
                    boolean isGroup = cursor.getInt(1) == 1;
                    Date lastMsgTime = new Date(cursor.getLong(2));

                    result.add(new Conversation(conversationId, isGroup, lastMsgTime));
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Uses the defaultTypes list, so only message types 1 to 7, 11 and 12 are counted.
     */
    public int countUnread(Conversation conversation) {
        return countUnread(conversation, defaultTypes());
    }

    /**
     * Counts messages from other senders that have is_read 0 and a status of 1, 4, 5 or 6,
     * optionally limited to the given data types. A null or empty types list drops the type
     * filter.
     */
    public int countUnread(Conversation conversation, List<Integer> types) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String whereClause =
                "sender_id != " + accountId
                        + " and is_read = 0"
                        + " and status in (1,4,5,6)";

        int unreadCount = 0;

        if (types != null && types.size() > 0) {
            // The OR terms are wrapped in parentheses because AND binds tighter than OR in SQL.
            // Without them, a row of a listed type would match regardless of sender and read
            // state. Example: types [1, 2] append " AND (data_type = 1 OR data_type = 2)".
            whereClause += " AND (";

            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    whereClause += "data_type"
                            + " = " + String.valueOf(types.get(i));
                } else {
                    whereClause += " OR data_type"
                            + " = " + String.valueOf(types.get(i));
                }
            }

            whereClause += ")";
        }

        Cursor cursor = null;
        try {
            // The table name is built from ChatKey.formatKey. If that chat's table does not exist,
            // the query raises SQLiteException, which is logged and leaves the count at 0.
            cursor = database.rawQuery("select count(*) from "
                    + "messages_history_"
                    + ChatKey.formatKey(conversation.getConversationId(), conversation.isGroup())
                    + " where " + whereClause, null);

            if (cursor.moveToFirst()) {
                unreadCount = cursor.getInt(0);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return unreadCount;
    }

    public boolean insertConversation(Conversation conversation) {
        ArrayList<Conversation> conversationArrayList = new ArrayList<>();
        conversationArrayList.add(conversation);
        // Delegates to the batch method, so a single insert gets the same transaction, logging and
        // return value.
        return insertConversations(conversationArrayList);
    }

    public boolean insertConversations(List<Conversation> conversations) {
        // All rows go in one transaction. If an exception occurs before setTransactionSuccessful,
        // endTransaction in the finally block rolls back every conversation of the batch.
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);
        database.beginTransaction();
        try {

            // One ContentValues object is reused for every row. The clear() at the end of each
            // pass keeps one conversation's values from carrying into the next.
            ContentValues values = new ContentValues();

            for (Conversation conversation : conversations) {
                values.put("tb_id",
                        conversation.getConversationId());
                values.put("receiver_type",
                        conversation.isGroup() ? 1 : 0);
                values.put("last_msg_time",
                        conversation.getLastTime().getTime());

                // replace follows SQLite INSERT OR REPLACE: a row that collides with a uniqueness
                // constraint of the table is deleted and the new row inserted, instead of the
                // insert failing.
                database.replace("conversations",
                        null, values);
                values.clear();
            }

            database.setTransactionSuccessful();

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Insert Conversations: " + conversations.size());

            // The return inside try still runs the finally block, so the transaction is ended and
            // committed before the caller sees true.
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            // Only SQLiteException is turned into false. Other runtime exceptions, such as one
            // from a null getLastTime(), still roll back in finally but then propagate to the
            // caller.
            return false;
        } finally {
            database.endTransaction();
        }
    }

    public boolean updateConversation(Conversation conversation) {
        ArrayList<Conversation> conversations = new ArrayList<>();
        conversations.add(conversation);
        // Same single-item wrapper as insertConversation.
        return updateConversations(conversations);
    }

    public boolean updateConversations(List<Conversation> conversations) {
        // Runs all updates in one transaction and matches each row by tb_id and receiver_type. A
        // conversation with no existing row updates nothing and is not created, yet the method
        // still returns true.
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);

        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (Conversation conversation : conversations) {
                values.put("tb_id",
                        conversation.getConversationId());
                values.put("receiver_type",
                        conversation.isGroup() ? 1 : 0);
                values.put("last_msg_time",
                        conversation.getLastTime().getTime());

                // The key columns are also written into values. Since they equal the where clause
                // values, the row keeps its identity and only last_msg_time can change.
                String where = "tb_id"
                        + " = " + conversation.getConversationId()
                        + " AND receiver_type"
                        + " = " + (conversation.isGroup() ? 1 : 0);
                database.update("conversations",
                        values, where, null);
                values.clear();
            }
            database.setTransactionSuccessful();

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Update Conversations: " + conversations.size());

            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes only the conversations row for this id and group flag. The chat's messages_history_
     * table is not touched here; deleteMessageHistory handles that table.
     */
    public void deleteConversation(Conversation conversation) {
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);
        try {
            String stmt = "DELETE FROM conversations"
                    + " WHERE tb_id"
                    + " = " + conversation.getConversationId()
                    + " AND receiver_type"
                    + " = " + (conversation.isGroup() ? 1 : 0);
            database.execSQL(stmt);
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // The log line is written whether or not the delete statement succeeded, because the catch
        // does not return.
        DebugLog.logInfo("ConversationDatabaseAdapter",
                "Delete Conversation: " + conversation.getConversationId() + "/" + conversation.isGroup());

    }

    // Message history database methods

    public void createMessageHistory(ChatKey key) {
        // The helper receives the stored key and the chat's table suffix. writeMessages calls this
        // before every batch.
        helper.createMessageHistoryTable(dbKey, key.toKey());

        DebugLog.logInfo("ConversationDatabaseAdapter",
                "Create MessageHistory: " + key.getId() + "/" + key.isGroup());
    }

    public void deleteMessageHistory(ChatKey key) {
        // Drops the chat's history table through the helper. Later reads of this chat raise
        // SQLiteException inside their own try blocks and return empty results or zero.
        helper.dropMessageHistoryTable(dbKey, key.toKey());

        DebugLog.logInfo("ConversationDatabaseAdapter",
                "Delete MessageHistory: " + key.getId() + "/" + key.isGroup());
    }

    public ChatMessage findLatest(ChatKey chatKey) {
        // Takes the id and group flag from the ChatKey and applies defaultTypes.
        return findLatest(chatKey.getId(), chatKey.isGroup(), defaultTypes());
    }

    public ChatMessage findLatest(Conversation conversation) {
        return findLatest(conversation.getConversationId(), conversation.isGroup(), defaultTypes());
    }

    /**
     * Returns the single newest message of the chat among the given types, or null when the chat
     * has none or the query fails.
     */
    public ChatMessage findLatest(int conversationId, boolean isGroup, List<Integer> types) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String[] columns = messageColumns();
        String where = "";

        // The type terms are the only condition, so no parentheses are needed. Example: types [1,
        // 3] give "data_type = 1 OR data_type = 3". With no types, the selection stays empty and
        // every row is considered.
        if (types != null && types.size() > 0) {
            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    where += "data_type = " + String.valueOf(types.get(i));
                } else {
                    where += " OR data_type = " + String.valueOf(types.get(i));
                }
            }
        }

        Cursor cursor = null;
        ChatMessage result = null;
        try {
            cursor = database.query("messages_history_"
                            + ChatKey.formatKey(conversationId, isGroup), columns, where,
                    null, null, null, "msg_time DESC LIMIT 0, 1");
            if (cursor.moveToFirst()) {
                result = readMessage(cursor, conversationId, isGroup);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public ChatMessage findMessage(int conversationId, boolean isGroup, BigInteger messageId) {
        // Passing 0 as the local id leaves the local condition out, because the full overload only
        // uses localMsgId when it is above zero.
        return findMessage(conversationId, isGroup, messageId, 0);
    }

    public ChatMessage findMessage(int conversationId, boolean isGroup, int localMsgId) {
        // Passing null as the message id leaves the msg_id condition out.
        return findMessage(conversationId, isGroup, null, localMsgId);
    }

    /**
     * Matches a row by server id, by local id, or by either. Example: messageId 10 and localMsgId
     * 3 give "msg_id = 10 OR local_msg_id = 3". Only the first row the cursor returns is read.
     */
    public ChatMessage findMessage(int conversationId, boolean isGroup, BigInteger messageId, int localMsgId) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String[] columns = messageColumns();
        String where = "";
        if (messageId != null) {
            where = "msg_id"
                    + " = " + messageId.toString();
        }
        if (localMsgId > 0) {
            if (!TextUtils.isEmpty(where)) {
                where += " OR local_msg_id"
                + " = " + localMsgId;
            } else {
                where = "local_msg_id"
                        + " = " + localMsgId;
            }
        }

        Cursor cursor = null;
        ChatMessage result = null;
        try {
            cursor = database.query("messages_history_"
                            + ChatKey.formatKey(conversationId, isGroup), columns, where,
                    null, null, null, null);
            if (cursor.moveToFirst()) {
                result = readMessage(cursor, conversationId, isGroup);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public ArrayList<ChatMessage> findMessages(ChatKey chatKey, List<ChatMessage.MessageKey> keys) {
        // keyBuffers splits the keys into server-id and local-id IN lists. It returns null only
        // for an empty key list, and then this method returns null rather than an empty list.
        Pair<StringBuffer, StringBuffer> ids = keyBuffers(keys);

        if (ids == null) {
            return null;
        }

        return queryByKeys(chatKey, ids, defaultTypes());
    }

    /**
     * Expects ids from keyBuffers or idBuffers, where at least one side is non-null. The final
     * else reads ids.second without a null check and relies on that.
     */
    private ArrayList<ChatMessage> queryByKeys(ChatKey chatKey,
                                                               Pair<StringBuffer, StringBuffer> ids,
                                                               List<Integer> types) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String[] columns = messageColumns();
        String where;
        // Example: first "(10,11)" and second "(3)" give "msg_id IN (10,11) OR local_msg_id IN
        // (3)". With only one side present, just that IN term is used.
        if (ids.first != null && ids.second != null) {
            where = "msg_id"
                    + " IN " + ids.first.toString()
                    + " OR local_msg_id"
                    + " IN " + ids.second.toString();
        } else if (ids.first != null) {
            where = "msg_id"
                    + " IN " + ids.first.toString();
        } else {
            where = "local_msg_id"
                    + " IN " + ids.second.toString();
        }

        if (types != null && types.size() > 0) {
            where += " AND (";

            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    where += "data_type"
                            + " = " + String.valueOf(types.get(i));
                } else {
                    where += " OR data_type"
                            + " = " + String.valueOf(types.get(i));
                }
            }

            where += ")";
        }

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Results come oldest first, ordered by msg_time ascending.
            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where,
                    null, null, null, "msg_time ASC");

            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns every unread message not sent by this account. It has no status or type filter and
     * no ORDER BY, so it can include messages that countUnread leaves out.
     */
    public ArrayList<ChatMessage> findUnread(ChatKey chatKey) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "sender_id != " + accountId
                + " AND is_read = 0";

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where,
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor,
                            chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Same as findUnread but drops data_type 2, the code that findHistory uses for VOICE and that
     * readMessage parses into AudioPayload.
     */
    public ArrayList<ChatMessage> findUnreadNonVoice(ChatKey chatKey) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "sender_id != " + accountId
                + " AND is_read = 0"
                + " AND data_type != 2";

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where,
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor,
                            chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * In this class, meta_recall is written only by writeMessages and updateMessages when the
     * message has a timer. This query returns the messages stored with one.
     */
    public ArrayList<ChatMessage> findRecalled(ChatKey chatKey) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "meta_recall IS NOT NULL";

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where,
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns this account's messages with status 0, 2 or 8 that were sent within the last twelve
     * hours, oldest first.
     */
    public ArrayList<OutgoingMessage> findPendingOutgoing(ChatKey chatKey) {
        Date now = new Date();
        // Example: with now at 1,700,000,000,000 ms the cutoff is 1,699,956,800,000 ms. A message
        // at exactly 1,699,956,800,000 is still included because the test is >=.
        Date cutoff = new Date(now.getTime() - RECENT_WINDOW_MS);

        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where =
                "( status = 0"
                        + " OR status = 2"
                        + " OR status = 8"
                        + " )"
                        + " AND sender_id"
                        + " = " + accountId
                        + " AND msg_time"
                        + " >= " + cutoff.getTime();

        ArrayList<OutgoingMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                    + chatKey.toKey(), columns, where, null, null, null,
                            "msg_time ASC");
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    // The cast holds for these rows because the sender_id filter equals accountId,
                    // and readMessage builds an OutgoingMessage exactly when sender_id equals
                    // accountId.
                    result.add((OutgoingMessage) message);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // A NullPointerException is caught here as well. Whatever was added to result before
            // it is still returned.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns messages from any sender whose status is 2, 3, 5 or 8. No ORDER BY is given, so the
     * order is whatever SQLite yields.
     */
    public ArrayList<ChatMessage> findFailed(ChatKey chatKey) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "status = 2 OR "
                + "status = 8 OR "
                + "status = 3 OR "
                + "status = 5";

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Selects all rows and uses getCount, which gives the same number as count(*) in countRows.
     * The return inside try still closes the cursor in finally, and a failure returns 0.
     */
    public int countMessages(ChatKey chatKey) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        Cursor cursor = null;
        int count = 0;
        try {

            String queryString = "select * from messages_history_"
                    + ChatKey.formatKey(chatKey.getId(), chatKey.isGroup());
            cursor = database.rawQuery(queryString, null);

            count = cursor.getCount();

            return count;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    /**
     * Counts the rows of one data_type; count stays 0 if the query fails.
     */
    public int countByType(ChatKey chatKey, int dataType) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        Cursor cursor = null;
        int count = 0;
        try {

            String queryString = "select count(*) from messages_history_"
                    + ChatKey.formatKey(chatKey.getId(), chatKey.isGroup())
                    + " where data_type"
                    + " = " + dataType;
            cursor = database.rawQuery(queryString, null);

            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }

            return count;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * Returns all messages of one data_type with no ORDER BY, so the order is whatever SQLite
     * yields.
     */
    public ArrayList<ChatMessage> findByType(ChatKey chatKey, int dataType) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "data_type"
                + " = " + dataType;

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + ChatKey.formatKey(chatKey.getId(), chatKey.isGroup()), columns, where,
                    null, null, null, null);

            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(),
                            chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Pages backward through messages from other senders, newest first, limited to the given
     * types. With last null the page starts at the newest row; otherwise it starts after last.
     */
    public ArrayList<ChatMessage> findPage(ChatKey chatKey, List<Integer> types,
                                                       ChatMessage last,
                                                       int limit) {
        int offset = 0;
        if (last != null) {
            // countNewerThan applies the same sender and type filter as the page query, so it
            // counts the rows that sort ahead of last. Example: 4 newer rows give offset 5, which
            // skips those 4 rows and last itself. Rows with the same msg_time as last are not
            // counted, since the count uses a strict >.
            offset = countNewerThan(chatKey, last, types);
            // 因为取出的是last之下的列表，所以offset需要加1，出去last
            offset++;
        }

        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();
        String where =
                "sender_id"
                        + " != " + accountId;

        if (types != null && types.size() > 0) {
            where += " AND (";

            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    where += "data_type"
                            + " = " + String.valueOf(types.get(i));
                } else {
                    where += " OR data_type"
                            + " = " + String.valueOf(types.get(i));
                }
            }

            where += ")";
        }

        // In SQLite, "LIMIT a, b" skips a rows and returns at most b. Example: offset 5 and limit
        // 20 return rows 6 to 25 of the descending order.
        String orderBy = "msg_time"
                + " DESC LIMIT " + offset + ", " + limit;

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Counts rows from other senders that are strictly newer than anchor, with the optional type
     * filter. It returns 0 when the query fails.
     */
    private int countNewerThan(ChatKey chatKey, ChatMessage anchor,
                                List<Integer> types) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String where = "sender_id != " + accountId
                + " AND msg_time"
                + " > " + anchor.getTimestamp().getTime();

        if (types != null && types.size() > 0) {
            where += " AND (";

            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    where += "data_type"
                            + " = " + String.valueOf(types.get(i));
                } else {
                    where += " OR data_type"
                            + " = " + String.valueOf(types.get(i));
                }
            }

            where += ")";
        }

        Cursor cursor = null;
        int offset = 0;
        try {
            cursor = database.rawQuery("select count(*) from "
                    + "messages_history_"
                    + chatKey.toKey() + " where " + where + " order by "
                    + "msg_time"
                    + " desc", null);
            if (cursor.moveToFirst()) {
                offset = cursor.getInt(0);
            } else {
                return 0;
            }
        } catch (SQLiteException e) {

            e.printStackTrace();
        } finally {

            if (cursor != null) {
                cursor.close();
            }
        }

        return offset;
    }

    /**
     * Builds a new list on each call, so callers may change it freely. The codes 1 to 7, 11 and 12
     * are the ones readMessage checks by value when choosing a content class.
     */
    public List<Integer> defaultTypes() {
        ArrayList<Integer> types = new ArrayList<>();
        types.add(1);
        types.add(2);
        types.add(3);
        types.add(4);
        types.add(5);
        types.add(6);
        types.add(7);
        types.add(11);
        types.add(12);

        return types;
    }

    public ArrayList<ChatMessage> findOlderPage(ChatKey chatKey, ChatMessage last, int limit) {
        // Same as findPageWithTypes with defaultTypes. Unlike findPage, it includes messages from
        // every sender.
        return findPageWithTypes(chatKey, defaultTypes(), last, limit);
    }

    /**
     * Pages backward through messages of the given types from all senders, newest first. Its skip
     * count comes from countNewer, which also counts every sender.
     */
    public ArrayList<ChatMessage> findPageWithTypes(ChatKey chatKey, List<Integer> types,
                                                                ChatMessage last, int limit) {
        // The skip count uses the same types as the page query below. Example: with 5 newer rows
        // of these types, the page begins at row 6 (offset 6).
        int pageOffset = 0;
        if (last != null) {
            // The extra 1 skips last itself, so the page begins just after it.
            pageOffset = countNewer(chatKey, types, last) + 1 + pageOffset;
        }

        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String[] columns = messageColumns();
        String where = "";

        // The types are the only condition, so the OR list needs no parentheses. Null or empty
        // types leave the selection empty and page over every row.
        if (types != null && types.size() > 0) {
            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    where += "data_type"
                            + " = " + String.valueOf(types.get(i));
                } else {
                    where += " OR data_type"
                            + " = " + String.valueOf(types.get(i));
                }
            }
        }

        String orderBy = "msg_time"
                + " DESC LIMIT " + pageOffset + ", " + limit;

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Returns up to limit messages, starting pageOffset rows from the newest, with no filter.
     * Example: pageOffset 20 and limit 20 return the 21st to 40th newest messages.
     */
    public ArrayList<ChatMessage> findRecent(ChatKey chatKey, int pageOffset, int limit) {

        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String[] columns = messageColumns();

        String orderBy = "msg_time"
                + " DESC LIMIT " + pageOffset + ", " + limit;

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {

            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, null, null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(), chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public int countNewer(ChatKey chatKey, ChatMessage anchor) {
        // Uses defaultTypes, so the count matches the page query in findOlderPage.
        return countNewer(chatKey, defaultTypes(), anchor);
    }

    /**
     * Counts rows from any sender that are strictly newer than anchor, optionally by type.
     * findPageWithTypes adds 1 to this count to get its offset, and anchor's timestamp must be
     * non-null.
     */
    public int countNewer(ChatKey chatKey, List<Integer> types, ChatMessage anchor) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String where = "msg_time"
                + " > " + anchor.getTimestamp().getTime();

        if (types != null && types.size() > 0) {
            where += " AND (";

            for (int i = 0; i < types.size(); i++) {
                if (i == 0) {
                    where += "data_type"
                            + " = " + String.valueOf(types.get(i));
                } else {
                    where += " OR data_type"
                            + " = " + String.valueOf(types.get(i));
                }
            }

            where += ")";
        }

        Cursor cursor = null;
        int offset = 0;
        try {
            cursor = database.rawQuery("select count(*) from "
                    + "messages_history_"
                    + chatKey.toKey() + " where " + where + " order by "
                    + "msg_time"
                    + " desc", null);
            if (cursor.moveToFirst()) {
                offset = cursor.getInt(0);
            } else {
                return 0;
            }
        } catch (SQLiteException e) {

            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return offset;
    }

    /**
     * Returns every message strictly after time, newest first. A message at exactly that time is
     * left out.
     */
    public ArrayList<ChatMessage> findAfter(ChatKey chatKey, Date time) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "msg_time"
                + " > " + time.getTime();

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + chatKey.toKey(), columns, where,
                    null, null, null, "msg_time DESC");

            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, chatKey.getId(),
                            chatKey.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Counts all rows in the chat's table and returns 0 when the table is empty or the query
     * fails.
     */
    public int countRows(ChatKey chatKey) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        Cursor cursor = null;
        try {

            String queryString = "select count(*) from " +
                    "messages_history_"
                    + chatKey.toKey();
            cursor = database.rawQuery(queryString, null);

            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return 0;
    }

    public boolean insertMessage(ChatKey chatKey, ChatMessage message) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        // Wraps the message in a list, so a single insert runs through the same transaction as a
        // batch.
        return insertMessages(chatKey, messages);
    }

    public boolean insertMessages(ChatKey chatKey, List<ChatMessage> messages) {
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);

        // Opens a writable handle with the stored key and hands it to writeMessages.
        return writeMessages(database, chatKey, messages);
    }

    /**
     * Takes the handle from the caller, so a handle from writableDb can be reused. Returns false
     * only on SQLiteException.
     */
    public boolean writeMessages(SQLiteDatabase database, ChatKey chatKey, List<ChatMessage> messages) {
        // Table creation goes through the helper before beginTransaction, so it is not part of the
        // rollback below. It also writes a creation log line for every batch.
        createMessageHistory(chatKey);
        database.beginTransaction();
        try {

            ContentValues values = new ContentValues();
            String table = "messages_history_"
                    + chatKey.toKey();
            // Each message becomes one row, and the shared ContentValues is cleared after every
            // replace.
            for (ChatMessage message : messages) {
                values.put("sender_id",
                        message.getSenderId());
                values.put("receiver_id",
                        message.getReceiverId());
                // A null server id is stored as 0. updateMessages, deleteMessage and keyBuffers
                // treat 0 as having no server id and fall back to local_msg_id.
                if (message.getMessageId() != null) {
                    values.put("msg_id",
                            message.getMessageId().longValue());
                } else {
                    values.put("msg_id",
                            BigInteger.ZERO.longValue());
                }
                // getSequence() fills local_msg_id, which readMessage returns as the local message
                // id.
                values.put("local_msg_id",
                        message.getSequence());

                values.put("data_type",
                        message.getContentType());
                // A null timestamp leaves msg_time out of this row, so its value comes from the
                // table definition rather than from the message.
                if (message.getTimestamp() != null) {
                    values.put("msg_time",
                            message.getTimestamp().getTime());
                }
                // getContent() must be non-null. readMessage parses this JSON back and uses its
                // getType() to choose the content class.
                values.put("meta_data",
                        message.getContent().toJsonObject().toString());
                if (message.getTimer() != null) {
                    values.put("meta_recall",
                            message.getTimer().toJson().toString());
                }
                // Only statuses 0 to 6 are written here. Any other value, such as 7 or 8, leaves
                // status out of the row, whereas updateMessages also accepts 7.
                switch (message.getStatus()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        values.put("status",
                                message.getStatus());
                        break;
                }

                // For an outgoing message, the isRead() flag is stored as is_target_received and
                // is_read is fixed at 0. readMessage passes is_target_received back into the
                // OutgoingMessage constructor.
                if (message instanceof OutgoingMessage) {
                    values.put("is_read", 0);
                    values.put("is_target_received",
                            ((OutgoingMessage) message).isRead() ? 1 : 0);
                } else {
                    // Any message that is not an OutgoingMessage is cast to FriendMessage here.
                    // Passing another subclass of ChatMessage throws ClassCastException, which is not
                    // caught.
                    values.put("is_read",
                            ((FriendMessage) message).isRead() ? 1 : 0);
                    // Incoming rows keep is_target_received at 0. Only is_read carries their
                    // state, and readMessage passes it back into FriendMessage.
                    values.put("is_target_received", 0);
                }
                // A row that collides with a uniqueness constraint of the table is replaced
                // instead of failing the batch.
                database.replace(table, null, values);
                values.clear();
            }

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Insert Messages: " + messages.size());

            // Marks the batch for commit only after every row has been written. A SQLiteException
            // anywhere in the loop skips this line, so endTransaction rolls back all rows.
            database.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            // Only SQLiteException gives false. A ClassCastException or NullPointerException from
            // building a row still ends the transaction without commit and then propagates.
            return false;
        } finally {
            database.endTransaction();
        }
    }

    public boolean updateMessage(ChatKey chatKey, ChatMessage message) {
        ArrayList<ChatMessage> messages = new ArrayList<>();
        messages.add(message);
        return updateMessages(chatKey, messages);
    }

    /**
     * Updates each message in place inside one transaction. It writes the same fields as
     * writeMessages, except that msg_id and local_msg_id are chosen by the branch below.
     */
    public boolean updateMessages(ChatKey chatKey, List<ChatMessage> messages) {
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);

        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            String table = "messages_history_" + chatKey.toKey();
            for (ChatMessage message : messages) {
                values.put("sender_id",
                        message.getSenderId());
                values.put("receiver_id",
                        message.getReceiverId());

                values.put("data_type",
                        message.getContentType());
                if (message.getTimestamp() != null) {
                    values.put("msg_time",
                            message.getTimestamp().getTime());
                }
                values.put("meta_data",
                        message.getContent().toJsonObject().toString());
                if (message.getTimer() != null) {
                    values.put("meta_recall",
                            message.getTimer().toJson().toString());
                }

                // Unlike writeMessages, this also writes status 7. Values outside 0 to 7 leave the
                // stored status unchanged.
                switch (message.getStatus()) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        values.put("status",
                                message.getStatus());
                        break;
                }

                if (message instanceof OutgoingMessage) {
                    values.put("is_read", 0);
                    values.put("is_target_received",
                            ((OutgoingMessage) message).isRead() ? 1 : 0);
                } else {
                    values.put("is_read",
                            ((FriendMessage) message).isRead() ? 1 : 0);
                    values.put("is_target_received", 0);
                }

                // A message that got its server id is found by its local or server id and loses the local id
                String where;
                // whereArgs is needed only in the first branch, where the server id goes in as a ?
                // argument. The other branches put the numbers straight into the text and pass
                // null.
                String[] whereArgs = null;
                // The row to update is chosen by id state. First case: the message now has a
                // server id (> 0) and still has a local id. The row is found by its local or server id,
                // takes the server id, and local_msg_id is reset to 0, so later lookups must use
                // msg_id. Second case: only a server id exists, so the row is matched on msg_id.
                // Otherwise the row is matched on local_msg_id, with msg_id kept at 0.
                if (message.getMessageId() != null
                        && message.getMessageId().compareTo(BigInteger.ZERO) > 0
                        && message.getSequence() > 0) {
                    // Example: sequence 3 and server id 900 set msg_id to 900 and local_msg_id to
                    // 0 on the row whose local_msg_id is 3 or whose msg_id is 900.
                    values.put("msg_id",
                            message.getMessageId().longValue());
                    values.put("local_msg_id", 0);
                    where = "local_msg_id"
                            + " = " + message.getSequence()
                            + " OR msg_id = ?";
                    whereArgs = new String[]{String.valueOf(message.getMessageId().longValue())};
                } else if (message.getMessageId() != null
                        && message.getMessageId().compareTo(BigInteger.ZERO) > 0) {
                    values.put("msg_id",
                            message.getMessageId().longValue());
                    values.put("local_msg_id",
                            message.getSequence());
                    where = "msg_id"
                            + " = " + message.getMessageId().longValue();
                } else {
                    values.put("msg_id", 0);
                    values.put("local_msg_id",
                            message.getSequence());
                    where = "local_msg_id"
                            + " = " + message.getSequence();
                }

                // A where clause that matches no row updates nothing and raises no error, so the
                // method still returns true.
                database.update(table, values, where, whereArgs);
                values.clear();
            }

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Update Messages: " + messages.size());

            database.setTransactionSuccessful();
            return true;
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Deletes by server id when it is above zero, otherwise by local_msg_id. A failure is logged
     * and the method returns normally.
     */
    public void deleteMessage(ChatKey chatKey, ChatMessage message) {
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);
        String table = "messages_history_"
                + chatKey.toKey();
        try {
            if (message.getMessageId() != null
                    && message.getMessageId().compareTo(BigInteger.ZERO) > 0) {
                String stmt = "DELETE FROM " + table
                        + " WHERE msg_id"
                        + " = " + message.getMessageId();
                database.execSQL(stmt);
            } else {
                String stmt = "DELETE FROM " + table
                        + " WHERE local_msg_id"
                        + " = " + message.getSequence();
                database.execSQL(stmt);
            }

        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        // The log shows the server id whenever it is non-null, even if it is 0, and otherwise the
        // sequence.
        DebugLog.logInfo("ConversationDatabaseAdapter",
                "Delete Message: "
                        + (message.getMessageId() != null
                        ? message.getMessageId().longValue()
                        : message.getSequence()));
    }

    /**
     * Returns false for a null or empty list. Each message goes into exactly one of the two id
     * lists, so for a non-empty list idBuffers returns a non-null pair.
     */
    public boolean deleteMessages(ChatKey chatKey, List<ChatMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return false;
        }

        Pair<StringBuffer, StringBuffer> ids = idBuffers(messages);

        if (ids == null) {
            return false;
        }

        return deleteByIds(chatKey, ids.first, ids.second);
    }

    public boolean deleteMessagesByKey(ChatKey chatKey, List<ChatMessage.MessageKey> keys) {
        // keyBuffers returns null only for an empty key list. In that case this returns false
        // without touching the database.
        Pair<StringBuffer, StringBuffer> ids = keyBuffers(keys);

        if (ids == null) {
            return false;
        }

        return deleteByIds(chatKey, ids.first, ids.second);
    }

    /**
     * Runs up to two DELETE statements, one for each non-null IN list, such as "(10,11)" for
     * msg_id and "(3)" for local_msg_id. They are not wrapped in a transaction, so if the second
     * fails the first deletion stays and false is returned.
     */
    private boolean deleteByIds(ChatKey chatKey, StringBuffer ids,
                                      StringBuffer localIds) {
        try {
            SQLiteDatabase database = helper.getWritableDatabase(dbKey);
            String table = "messages_history_"
                    + chatKey.toKey();
            if (ids != null) {
                String stmt = "DELETE FROM " + table
                        + " WHERE msg_id"
                        + " in " + ids.toString();
                database.execSQL(stmt);
            }
            if (localIds != null) {
                String stmt = "DELETE FROM " + table
                        + " WHERE local_msg_id"
                        + " in " + localIds.toString();
                database.execSQL(stmt);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    public ArrayList<SocketMessage> getPendingMessages() {
        // Rows created before now minus seven days are left out here; deleteExpiredPending removes
        // exactly those rows.
        Date cutoff = new Date(new Date().getTime() - PENDING_EXPIRY_MS);
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        // The indexes read below follow this order, from sender_id at 0 to msg_data at 11.
        String[] columns = new String[]{
                "sender_id",
                "receiver_id",
                "receiver_type",
                "batch_token",
                "batch_size",
                "resend_type",
                "msg_id",
                "local_msg_id",
                "msg_chunk_num",
                "create_date",
                "data_type",
                "msg_data",
                "_id"
        };

        String where = "create_date"
                + " >= " + cutoff.getTime();

        ArrayList<SocketMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("pending_messages",
                    columns, where, null, null, null,
                    "create_date ASC");
            // Each column goes back into the setter whose getter insertPendingMessages wrote it
            // from. sender_id goes to setId, receiver_id to setSessionId, batch_token and
            // batch_size to setFractionX and setFractionY, resend_type to setFlags, msg_id to
            // setSerialNumber, local_msg_id to setPageCount, msg_chunk_num to setSortKey,
            // create_date to setCreatedAt and data_type to setStatus.
            if (cursor.moveToFirst()) {
                do {
                    int msgId = cursor.getInt(0);
                    int receiverId = cursor.getInt(1);
                    // receiver_type 1 becomes kind 1, and every other value becomes kind 0.
                    boolean isGroup = cursor.getShort(2) == 1;
                    float batchToken = cursor.getFloat(3);
                    float batchSize = cursor.getFloat(4);
                    short resendType = cursor.getShort(5);
                    // msg_id is read as a long and wrapped in a BigInteger, matching the
                    // longValue() written on insert.
                    BigInteger id = BigInteger.valueOf(cursor.getLong(6));
                    int localMsgId = cursor.getInt(7);
                    int chunkNum = cursor.getInt(8);
                    Date date = new Date(cursor.getLong(9));
                    short dataType = cursor.getShort(10);
                    byte[] extra = cursor.getBlob(11);

                    SocketMessage pendingMessage;
                    // A non-empty msg_data blob is what makes the row an ExtendedMessage. An empty
                    // blob is loaded as a plain SocketMessage, so the type does not round-trip
                    // through the table.
                    if (extra != null && extra.length > 0) {
                        pendingMessage = new ExtendedMessage();
                        ((ExtendedMessage) pendingMessage).setExtra(extra);
                    } else {
                        pendingMessage = new SocketMessage();
                    }

                    pendingMessage.setId(msgId);
                    pendingMessage.setSessionId(receiverId);
                    pendingMessage.setKind((byte) (isGroup ? 1 : 0));
                    pendingMessage.setFractionX(batchToken);
                    pendingMessage.setFractionY(batchSize);
                    pendingMessage.setFlags(resendType);
                    pendingMessage.setSerialNumber(id);
                    pendingMessage.setPageCount(localMsgId);
                    pendingMessage.setSortKey(chunkNum);
                    pendingMessage.setCreatedAt(date);
                    pendingMessage.setStatus(dataType);

                    result.add(pendingMessage);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The log runs after the cursor is closed. On failure it reports only the rows read before
        // the exception.
        DebugLog.logInfo("ConversationDatabaseAdapter",
                "Load Pending Messages Size: " + result.size());

        return result;
    }

    public boolean insertPendingMessage(SocketMessage pendingMessage) {
        ArrayList<SocketMessage> messages = new ArrayList<>();
        messages.add(pendingMessage);

        return insertPendingMessages(messages);
    }

    /**
     * Writes the whole batch in one transaction, replacing rows that collide on a uniqueness
     * constraint. Returns true only if no SQLiteException occurred.
     */
    public boolean insertPendingMessages(ArrayList<SocketMessage> messages) {
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            for (SocketMessage pendingMessage : messages) {
                values.put("sender_id",
                        pendingMessage.getId());
                values.put("receiver_id",
                        pendingMessage.getSessionId());
                // getKind() is stored as receiver_type, and getPendingMessages maps a stored 1
                // back to group.
                values.put("receiver_type",
                        pendingMessage.getKind());
                values.put("batch_token",
                        pendingMessage.getFractionX());
                values.put("batch_size",
                        pendingMessage.getFractionY());
                values.put("resend_type",
                        pendingMessage.getFlags());
                // With a null serial number, msg_id is left out of the row.
                if (pendingMessage.getSerialNumber() != null) {
                    values.put("msg_id",
                            pendingMessage.getSerialNumber().longValue());
                }
                values.put("local_msg_id",
                        pendingMessage.getPageCount());
                values.put("msg_chunk_num",
                        pendingMessage.getSortKey());
                // getCreatedAt() must be non-null. This value decides when the row drops out of
                // getPendingMessages and is removed by deleteExpiredPending.
                values.put("create_date",
                        pendingMessage.getCreatedAt().getTime());
                values.put("data_type",
                        pendingMessage.getStatus());
                // Only ExtendedMessage rows carry msg_data, which getPendingMessages uses to
                // rebuild them as ExtendedMessage.
                if (pendingMessage instanceof ExtendedMessage) {
                    values.put("msg_data",
                            ((ExtendedMessage) pendingMessage).getExtra());
                }

                database.replace("pending_messages",
                        null, values);
                values.clear();

                // One log line is written per row before commit, so the log can list rows that are
                // later rolled back.
                DebugLog.logInfo("ConversationDatabaseAdapter",
                        "Insert Pending Messages: "
                                + pendingMessage.getStatus()
                                + "/" + pendingMessage.getSerialNumber()
                                + "/" + pendingMessage.getPageCount());
            }

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Insert Pending Messages Size: " + messages.size());

            // The commit happens in finally through endTransaction. An exception before this line
            // rolls back every row in the batch.
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
            return false;
        } finally {
            database.endTransaction();
        }

        return true;
    }

    /**
     * Removes every pending row with this local_msg_id, however many there are. A failure is
     * logged and not reported to the caller.
     */
    public void deletePendingMessage(int localMsgId) {
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);
        try {
            String stmt = "DELETE FROM pending_messages"
                    + " WHERE local_msg_id"
                    + " = " + localMsgId;
            database.execSQL(stmt);

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Remove Pending Message: " + localMsgId);

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes pending rows created more than seven days ago, with a strict < on create_date.
     * Example: with now at 1,700,000,000,000 ms the cutoff is 1,699,395,200,000 ms.
     */
    public void deleteExpiredPending() {
        Date cutoff = new Date(new Date().getTime() - PENDING_EXPIRY_MS);
        SQLiteDatabase database = helper.getWritableDatabase(dbKey);
        try {
            String stmt = "DELETE FROM pending_messages"
                    + " WHERE create_date"
                    + " < " + cutoff.getTime();
            database.execSQL(stmt);

            DebugLog.logInfo("ConversationDatabaseAdapter",
                    "Remove Expired Pending Messages");
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds searchable summaries per chat. The requested type names become data_type codes, each
     * chat's table is queried newest first, and each row is passed to buildEntry.
     */
    public HashMap<ChatKey, ArrayList<HistoryEntry>> findHistory(ArrayList<ChatKey> chatKeys, ArrayList<String> types) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);

        String[] columns = new String[]{
                "msg_id",
                "local_msg_id",
                "data_type",
                "msg_time",
                "meta_data"
        };

        ArrayList<Integer> chatTypes = new ArrayList<>();

        // Unknown names are ignored, and a null name throws NullPointerException, as any Java
        // switch on a null String does. TEXT and TEXT_LINK both add 1, so the list can hold 1
        // twice, which IN treats as one value.
        for (String type : types) {
            switch (type) {
                case HistoryEntry.Types.TEXT:
                case HistoryEntry.Types.TEXT_LINK:
                    chatTypes.add(1);
                    break;
                case HistoryEntry.Types.VOICE:
                    chatTypes.add(2);
                    break;
                case HistoryEntry.Types.FILE_IMAGE:
                case HistoryEntry.Types.FILE_VIDEO:
                case HistoryEntry.Types.FILE_CONTACT:
                case HistoryEntry.Types.FILE_OTHERS:
                    // The four file kinds share data_type 3, so it is added only once. Example:
                    // ["TEXT", "FILE_IMAGE", "FILE_VIDEO"] gives [1, 3] and the clause "data_type
                    // IN (1,3) AND status != 6".
                    if (!chatTypes.contains(3)) {
                        chatTypes.add(3);
                    }
                    break;
                case HistoryEntry.Types.LOCATION:
                    chatTypes.add(6);
                    break;
                case HistoryEntry.Types.BLAST:
                    chatTypes.add(7);
                    break;
            }
        }
        String where = "";
        // With no recognised types the clause stays empty, so every row of each table is read,
        // including rows with status 6.
        if (chatTypes.size() > 0) {
            String typeStr = "";
            for (int i = 0; i < chatTypes.size(); i++) {
                if (i == 0) {
                    typeStr += chatTypes.get(i);
                } else {
                    typeStr += "," + chatTypes.get(i);
                }
            }

            where = "data_type IN "
                    + "(" + typeStr + ")";

            where += " AND status != 6";
        }

        HashMap<ChatKey, ArrayList<HistoryEntry>> result = new HashMap<>();

        // Each chat is queried on its own, so a missing table only skips that chat after logging;
        // the remaining chats are still read.
        for (ChatKey chatKey : chatKeys) {
            ArrayList<HistoryEntry> entries = new ArrayList<>();
            Cursor cursor = null;
            try {
                String table = "messages_history_" + chatKey.toKey();
                cursor = database.query(table, columns,
                        where, null, null, null,
                        "msg_time DESC");

                // Conversations without matching messages get no entry in the map
                if (cursor.moveToFirst()) {
                    do {
                        BigInteger msgId = BigInteger.valueOf(cursor.getLong(0));
                        int localMsgId = cursor.getInt(1);
                        int dataType = cursor.getInt(2);
                        String dataJson = cursor.getString(4);

                        PushMetaData content = null;

                        // Only codes 1, 3, 6 and 7 are parsed. Rows of any other type, such as
                        // code 2 selected for VOICE, leave content null and add no entry.
                        switch (dataType) {
                            case 1:
                                content = new TextMessage(dataJson);
                                break;
                            case 3:
                                content = new PushFileMetaData(dataJson);
                                break;
                            case 6:
                                content = new LocationMessage(dataJson);
                                break;
                            case 7:
                                content = new ArticleMessage(dataJson);
                                break;
                        }

                        if (content != null) {
                            // buildEntry can return null, for example for an image file, and such
                            // rows are dropped.
                            HistoryEntry entry = buildEntry(dataType, msgId, localMsgId, content);
                            if (entry != null) {
                                entries.add(entry);
                            }
                        }

                    } while (cursor.moveToNext());

                    // The map receives a list whenever the cursor had rows, even if none of them
                    // produced an entry, so a key can map to an empty list.
                    result.put(chatKey, entries);
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return result;
    }

    /**
     * Turns one parsed content object into a HistoryEntry whose text is a space-joined summary.
     * dataType must match the content class, since each case casts without checking. Returns null
     * for unhandled codes and for files this method skips.
     */
    public static HistoryEntry buildEntry(int dataType, BigInteger msgId, int localMsgId, PushMetaData content) {
        HistoryEntry result = null;
        String summary = "";
        ChatMessage.MessageKey messageKey;
        switch (dataType) {
            case 6:
                LocationMessage locationBody = (LocationMessage) content;
                // Example: name "Cafe" and address "Main St" give "Cafe Main St"; with an empty
                // name only the address remains.
                if (!TextUtils.isEmpty(locationBody.getName())) {
                    summary += locationBody.getName() + " ";
                }
                if (!TextUtils.isEmpty(locationBody.getAddress())) {
                    summary += locationBody.getAddress();
                }
                messageKey = new ChatMessage.MessageKey(msgId, localMsgId);
                result = new HistoryEntry(HistoryEntry.Types.LOCATION, messageKey, summary);
                break;
            case 1:
                TextMessage mentionMessage = (TextMessage) content;

                TextMessage.LinkPreview anchor = mentionMessage.getLinkPreview();
                // A link preview makes the entry TEXT_LINK, with the link, og:title and
                // og:description each followed by a space. Without a preview, the message text
                // itself becomes the summary.
                if (anchor != null) {
                    if (!TextUtils.isEmpty(anchor.getLink())) {
                        summary += anchor.getLink() + " ";
                    }

                    // MetaTagParser.getOgValue reads the named tag from the preview's stored og
                    // data; an empty result adds nothing.
                    String ogTitle = MetaTagParser.getOgValue(anchor.getOgData(), "og:title");
                    if (!TextUtils.isEmpty(ogTitle)) {
                        summary += ogTitle + " ";
                    }

                    String ogDesc = MetaTagParser.getOgValue(anchor.getOgData(), "og:description");
                    if (!TextUtils.isEmpty(ogDesc)) {
                        summary += ogDesc + " ";
                    }
                    messageKey = new ChatMessage.MessageKey(msgId, localMsgId);
                    result = new HistoryEntry(HistoryEntry.Types.TEXT_LINK, messageKey, summary);
                } else {
                    summary = mentionMessage.getContent();
                    messageKey = new ChatMessage.MessageKey(msgId, localMsgId);
                    result = new HistoryEntry(HistoryEntry.Types.TEXT, messageKey, summary);
                }
                break;
            case 7:
                ArticleMessage blastContent = (ArticleMessage) content;

                // The summary is the subject, a space, then the resolved excerpt, with each part
                // left out when it is empty.
                if (!TextUtils.isEmpty(blastContent.getSubject())) {
                    summary += blastContent.getSubject() + " ";
                }

                String excerpt = blastContent.getResolvedExcerpts();
                if (!TextUtils.isEmpty(excerpt)) {
                    summary += excerpt;
                }

                messageKey = new ChatMessage.MessageKey(msgId, localMsgId);
                result = new HistoryEntry(HistoryEntry.Types.BLAST, messageKey, summary);

                break;
            case 3:
                ArrayList<PushFileMetaData.FileInfo> fileParts
                        = ((PushFileMetaData) content).getFiles();
                // A file message without files breaks out with result still null.
                if (fileParts.isEmpty()) {
                    break;
                }

                // Only the first file is examined, and its content type must be non-null. Image,
                // video and text/vcard types produce no entry, so only FILE_OTHERS entries come
                // from this case. Example: name "report" and extension "pdf" give "report pdf".
                PushFileMetaData.FileInfo file = fileParts.get(0);
                if (!file.getContentType().startsWith("image")
                        && !file.getContentType().startsWith("video")
                        && !file.getContentType().startsWith("text/vcard")) {
                    if (!TextUtils.isEmpty(file.getName())) {
                        summary += file.getName() + " ";
                    }

                    if (!TextUtils.isEmpty(file.getFileExtension())) {
                        summary += file.getFileExtension();
                    }

                    messageKey = new ChatMessage.MessageKey(msgId, localMsgId);
                    result = new HistoryEntry(HistoryEntry.Types.FILE_OTHERS, messageKey, summary);
                }
                break;
        }

        return result;
    }

    /**
     * Returns up to count of the newest rows with data_type 5, newest first.
     */
    public ArrayList<ChatMessage> findRecentByType(ChatKey key, int count) {
        SQLiteDatabase database = helper.getReadableDatabase(dbKey);
        String[] columns = messageColumns();

        String where = "data_type = 5";

        String orderBy = "msg_time"
                + " DESC LIMIT 0, " + count;

        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = database.query("messages_history_"
                            + key.toKey(), columns, where,
                    null, null, null, orderBy);
            if (cursor.moveToFirst()) {
                do {
                    ChatMessage message = readMessage(cursor, key.getId(), key.isGroup());
                    result.add(message);
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    // Private methods

    private String[] messageColumns() {
        // This order is the index contract for readMessage, which reads column 0 as sender_id
        // through column 12 as is_target_received. Adding or moving a name needs the same change
        // there. SQLite compares column names without regard to case, so the uppercase
        // "RESEND_TYPE" still resolves.
        return new String[]{
                "sender_id",
                "receiver_id",
                "msg_id",
                "local_msg_id",
                "data_type",
                "msg_time",
                "meta_data",
                "meta_recall",
                "RESEND_TYPE",
                "status",
                "status_json",
                "is_read",
                "is_target_received"
        };
    }

    /**
     * Builds one message from the cursor's current row. conversationId and isGroup come from the
     * caller's chat key, not from the row.
     */
    private ChatMessage readMessage(Cursor cursor,
                                                int conversationId, boolean isGroup) {
        int senderId = cursor.getInt(0);
        int receiverId = cursor.getInt(1);
        // A row written without a server id holds 0, so id is 0 for such messages.
        BigInteger id = BigInteger.valueOf(cursor.getLong(2));
        int localMsgId = cursor.getInt(3);
        int dataType = cursor.getInt(4);
        Date date = new Date(cursor.getLong(5));
        String dataJson = cursor.getString(6);
        PushMetaData bodyMessage = null;

        if (!TextUtils.isEmpty(dataJson)) {

            // The JSON is parsed once as a plain PushMetaData only to learn its type. It is then
            // parsed again as the matching subclass. An unknown type keeps the plain
            // PushMetaData, and an empty column leaves the body null.
            bodyMessage = new PushMetaData(dataJson);

            // Example: a JSON body whose type is 6 is parsed again as LocationMessage, while types
            // 4 and 5 are parsed again as plain PushMetaData.
            if (bodyMessage.getType() == 1) {
                bodyMessage = new TextMessage(dataJson);
            } else if (bodyMessage.getType() == 2) {
                bodyMessage = new AudioPayload(dataJson);
            } else if (bodyMessage.getType() == 3) {
                bodyMessage = new PushFileMetaData(dataJson);
            } else if (bodyMessage.getType() == 6) {
                bodyMessage = new LocationMessage(dataJson);
            } else if (bodyMessage.getType() == 7) {
                bodyMessage = new ArticleMessage(dataJson);
            } else if (bodyMessage.getType() == 5
                    || bodyMessage.getType() == 4) {
                bodyMessage = new PushMetaData(dataJson);
            } else if (bodyMessage.getType() == 11) {
                bodyMessage = new FilePayload(dataJson);
            } else if (bodyMessage.getType() == 12) {
                bodyMessage = new SystemMessage(dataJson);
            }
        }
        // A null or empty meta_recall leaves recall null; otherwise the JSON is parsed into a
        // Schedule.
        String recallJson = cursor.getString(7);
        Schedule recall = null;
        if (!TextUtils.isEmpty(recallJson)) {
            recall = new Schedule(recallJson);
        }
        short resendType = cursor.getShort(8);
        int status = cursor.getInt(9);
        String statusJson = cursor.getString(10);
        // Only the stored value 1 counts as true for either flag.
        boolean isRead = cursor.getInt(11) == 1;
        boolean isReceived = cursor.getInt(12) == 1;

        // The sender check alone picks the class. OutgoingMessage gets is_target_received as its
        // last argument, while FriendMessage below gets is_read.
        if (accountId == senderId) {
            return new OutgoingMessage(id, localMsgId, senderId, receiverId,
                    conversationId, isGroup, status, resendType, date,
                    bodyMessage, recall, isReceived);
        }

        return new FriendMessage(id, localMsgId, senderId, receiverId,
                conversationId, isGroup, status, resendType, date,
                bodyMessage, recall, isRead);
    }

    /**
     * Splits the keys into two SQL IN lists. Keys with a positive message id go to the first list
     * and the rest to the second, using their sequence. Example: keys (id 10), (seq 3), (id 11) give
     * "(10,11)" and "(3)". An empty side becomes null, and the whole result is null when both are
     * empty. Callers rely on at least one side being non-null.
     */
    public Pair<StringBuffer, StringBuffer> keyBuffers(List<ChatMessage.MessageKey> keys) {
        boolean idEmpty = true;
        boolean localEmpty = true;
        StringBuffer idBuffer = new StringBuffer();
        StringBuffer localBuffer = new StringBuffer();

        idBuffer.append("(");
        localBuffer.append("(");
        // The empty flags place a comma before every item after the first in each list, so a list
        // such as "(10,11)" has no leading comma.
        for (ChatMessage.MessageKey key : keys) {
            if (key.getMessageId() != null
                    && key.getMessageId().compareTo(BigInteger.ZERO) > 0) {
                if (!idEmpty) {
                    idBuffer.append(",");
                }
                idBuffer.append(key.getMessageId().longValue());
                idEmpty = false;
            } else {
                if (!localEmpty) {
                    localBuffer.append(",");
                }
                localBuffer.append(key.getSequence());
                localEmpty = false;
            }
        }

        idBuffer.append(")");
        localBuffer.append(")");

        // Each key lands in one of the two lists, so both stay empty only when keys itself is
        // empty.
        if (idEmpty && localEmpty) {
            return null;
        }

        return Pair.create(idEmpty ? null : idBuffer,
                localEmpty ? null : localBuffer);
    }

    /**
     * Same split as keyBuffers, but it reads ChatMessage objects and uses getLocalId() for messages
     * with no server id. A message with msg_id 0 goes into the local id list.
     */
    public Pair<StringBuffer, StringBuffer> idBuffers(List<ChatMessage> messages) {
        boolean idEmpty = true;
        boolean localEmpty = true;
        StringBuffer idBuffer = new StringBuffer();
        StringBuffer localBuffer = new StringBuffer();

        idBuffer.append("(");
        localBuffer.append("(");
        // A message goes into the server-id list only when its id is above zero; otherwise
        // getSequence() supplies the value for the local list.
        for (ChatMessage message : messages) {
            if (message.getMessageId() != null
                    && message.getMessageId().compareTo(BigInteger.ZERO) > 0) {
                if (!idEmpty) {
                    idBuffer.append(",");
                }
                idBuffer.append(message.getMessageId().longValue());
                idEmpty = false;
            } else {
                if (!localEmpty) {
                    localBuffer.append(",");
                }
                localBuffer.append(message.getSequence());
                localEmpty = false;
            }
        }

        idBuffer.append(")");
        localBuffer.append(")");

        // Both lists stay empty only for an empty message list, and deleteMessages checks that
        // case before calling.
        if (idEmpty && localEmpty) {
            return null;
        }

        return Pair.create(idEmpty ? null : idBuffer,
                localEmpty ? null : localBuffer);
    }

    /**
     * Plain holder filled by buildEntry. type is one of the Types names, key carries the server
     * and local ids, and content is the summary text.
     */
    public static class HistoryEntry {
        public String type;
        public ChatMessage.MessageKey key;
        public String content;

        public HistoryEntry(String type, ChatMessage.MessageKey key, String content) {
            this.type = type;
            this.key = key;
            this.content = content;
        }

        /**
         * Holds only String constants. Because they are compile-time constants, findHistory can
         * use them as case labels in its switch.
         */
        public class Types {
            public static final String TEXT = "TEXT";
            public static final String TEXT_LINK = "TEXT_LINK";
            public static final String VOICE = "VOICE";
            public static final String LOCATION = "LOCATION";
            public static final String BLAST = "BLAST";
            public static final String FILE_IMAGE = "FILE_IMAGE";
            public static final String FILE_VIDEO = "FILE_VIDEO";
            public static final String FILE_CONTACT = "FILE_CONTACT";
            public static final String FILE_OTHERS = "FILE_OTHERS";
        }
    }
}
