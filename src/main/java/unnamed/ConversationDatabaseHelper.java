/*
 * Manages one SQLCipher-encrypted database per account. It holds a conversations table, a
 * pending-messages table and any number of per-suffix message history tables. The open helper
 * creates the conversations and pending tables with their indexes on first open, and onUpgrade
 * migrates older schema versions. History tables are created and dropped on demand through public
 * methods that open the database with the caller's password. Every statement is built by
 * concatenating names from the nested constant interfaces, so a name change there changes the
 * schema everywhere at once.
 */
package unnamed;

import android.content.Context;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

public class ConversationDatabaseHelper extends SQLiteOpenHelper {

    /**
     * The constructor prepends the account id to this name, so each account gets its own database
     * file.
     */
    public static final String conversationsDbName = "conversations.db";

    /**
     * Passed to the superclass; opening a file stored at a lower version triggers onUpgrade.
     */
    private static final int currentVersion = 3;
    private static final int versionThree = 3;
    /**
     * versionOne and versionTwo are case labels in onUpgrade, which Java requires to be
     * compile-time constants.
     */
    private static final int versionTwo = 2;
    private static final int versionOne = 1;

    /**
     * Names shared by the creation, index and upgrade statements; history tables get a suffix
     * appended to messagesHistoryTable.
     */
    interface Tables {
        String conversationsTable = "conversations";
        String messagesHistoryTable = "messages_history";
        String pendingMessagesTable = "pending_messages";
    }

    interface ConversationsColumns {
        String id = "_id";
        String tbId = "tb_id";
        String receiverType = "receiver_type";
        String lastMsgTime = "last_msg_time";
    }

    interface MessagesHistoryColumns {
        String id = "_id";
        String senderId = "sender_id";
        String receiverId = "receiver_id";
        String msgId = "msg_id";
        String localMsgId = "local_msg_id";
        String dataType = "data_type";
        String msgTime = "msg_time";
        String metaData = "meta_data";
        String metaRecall = "meta_recall";
        String resendType = "RESEND_TYPE";
        String status = "status";
        String statusJson = "status_json";
        String isRead = "is_read";
        String isTargetReceived = "is_target_received";
    }

    interface PendingMessagesColumns {
        String id = "_id";
        String senderId = "sender_id";
        String receiverId = "receiver_id";
        String receiverType = "receiver_type";
        String batchToken = "batch_token";
        String batchSize = "batch_size";
        String resendType = "resend_type";
        String msgId = "msg_id";
        String localMsgId = "local_msg_id";
        String msgChunkNum = "msg_chunk_num";
        String createDate = "create_date";
        String dataType = "data_type";
        String msgData = "msg_data";
    }

    /**
     * Open or create database
     *
     * @param context - Application context
     */
    public ConversationDatabaseHelper(Context context, int accountId) {
        super(context, accountId + "_" + conversationsDbName, null, currentVersion, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {

            }

            @Override
            public void postKey(SQLiteDatabase database) {
                database.rawExecSQL("PRAGMA cipher_memory_security = OFF;");
            }

        });
    }

    /**
     * Called when database is created for the first time
     *
     * @param db - database
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Create tables
        db.execSQL("CREATE TABLE " + Tables.conversationsTable + " (" +
                ConversationsColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ConversationsColumns.tbId + " INTEGER NOT NULL," +
                ConversationsColumns.receiverType + " TINYINT NOT NULL DEFAULT 0," +
                ConversationsColumns.lastMsgTime + " DATE DEFAULT NULL" +
                ");");

        // Indexes are built right after the table exists; their errors are caught inside, so
        // onCreate carries on to the pending table.
        createConversationIndexes(db);

        // Message history tables are not made here; they appear only through
        // createMessageHistoryTable.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.pendingMessagesTable + " (" +
            PendingMessagesColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            PendingMessagesColumns.senderId + " INTEGER NOT NULL," +
            PendingMessagesColumns.receiverId + " INTEGER NOT NULL," +
            PendingMessagesColumns.receiverType + " TINYINT DEFAULT 0," +
            PendingMessagesColumns.batchToken + " REAL DEFAULT 0," +
            PendingMessagesColumns.batchSize + " REAL DEFAULT 0," +
            PendingMessagesColumns.resendType + " TINYINT DEFAULT 0," +
            PendingMessagesColumns.msgId + " INTEGER NOT NULL DEFAULT 0," +
            PendingMessagesColumns.localMsgId + " INTEGER NOT NULL DEFAULT 0," +
            PendingMessagesColumns.msgChunkNum + " INTEGER NOT NULL DEFAULT 0," +
            PendingMessagesColumns.createDate + " DATE DEFAULT NULL," +
            PendingMessagesColumns.dataType + " TINYINT DEFAULT 0," +
            PendingMessagesColumns.msgData + " BLOB" +
        ");");
        createPendingMessageIndexes(db);
    }

    /**
     * Both statements share one try. If the first, which lacks IF NOT EXISTS, throws because the
     * index already exists, the unique index is skipped and only a stack trace is printed.
     */
    private void createConversationIndexes(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX " + Tables.conversationsTable + "_" + ConversationsColumns.lastMsgTime + "_IDX ON " + Tables.conversationsTable + "(" + ConversationsColumns.lastMsgTime + ")");
            // Rejects a second row with the same tb_id and receiver_type pair.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + Tables.conversationsTable + "_unique_conversation_IDX ON " + Tables.conversationsTable + "(" + ConversationsColumns.tbId + "," + ConversationsColumns.receiverType + ")");
        }
        catch (net.sqlcipher.SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A failure to create the create_date index is logged and otherwise ignored.
     */
    private void createPendingMessageIndexes(SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX " + Tables.pendingMessagesTable + "_" + PendingMessagesColumns.createDate + "_IDX ON " + Tables.pendingMessagesTable + "(" + PendingMessagesColumns.createDate + ")");

        } catch (net.sqlcipher.SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the writable database with the given password and creates messages_history_<suffix> if
     * it is absent; suffix abc yields messages_history_abc. The suffix is pasted into SQL as-is,
     * so it must form a valid identifier. Repeat calls leave an existing table alone.
     */
    public void createMessageHistoryTable(String password, String suffix) {
        SQLiteDatabase db = getWritableDatabase(password);

        // Create tables
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + " (" +
                MessagesHistoryColumns.id + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                MessagesHistoryColumns.senderId + " INTEGER NOT NULL," +
                MessagesHistoryColumns.receiverId + " INTEGER NOT NULL," +
                MessagesHistoryColumns.msgId + " INTEGER NOT NULL DEFAULT 0," +
                MessagesHistoryColumns.localMsgId + " INTEGER NOT NULL DEFAULT 0," +
                MessagesHistoryColumns.dataType + " TINYINT DEFAULT 0," +
                MessagesHistoryColumns.msgTime + " DATE DEFAULT NULL," +
                MessagesHistoryColumns.metaData + " TEXT DEFAULT NULL," +
                MessagesHistoryColumns.metaRecall + " TEXT DEFAULT NULL," +
                MessagesHistoryColumns.resendType + " TINYINT DEFAULT 0," +
                MessagesHistoryColumns.status + " TINYINT DEFAULT 0," +
                MessagesHistoryColumns.statusJson + " TEXT DEFAULT NULL," +
                MessagesHistoryColumns.isRead + " TINYINT DEFAULT 0," +
                MessagesHistoryColumns.isTargetReceived + " TINYINT DEFAULT 0" +
            ");");

        // Every index statement also uses IF NOT EXISTS, so calling this again on an existing
        // table adds back any missing index.
        createMessageHistoryIndexes(suffix, db);
    }

    /**
     * Index names follow <table>_<column>_IDX, for example messages_history_abc_msg_id_IDX. The
     * drop method rebuilds the same names, so both must change together. One failing statement
     * skips the rest.
     */
    private void createMessageHistoryIndexes(String suffix, SQLiteDatabase db) {
        try {
            db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.msgId + "_IDX ON " + Tables.messagesHistoryTable + '_' + suffix + "(" + MessagesHistoryColumns.msgId + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.localMsgId + "_IDX ON " + Tables.messagesHistoryTable + '_' + suffix + "(" + MessagesHistoryColumns.localMsgId + ")");
            // Rejects a second row with the same local_msg_id and msg_id pair.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_unique_message_IDX ON " + Tables.messagesHistoryTable + '_' + suffix + "(" + MessagesHistoryColumns.localMsgId + "," + MessagesHistoryColumns.msgId + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.isRead + "_IDX ON " + Tables.messagesHistoryTable + '_' + suffix + "(" + MessagesHistoryColumns.isRead + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.status + "_IDX ON " + Tables.messagesHistoryTable + '_' + suffix + "(" + MessagesHistoryColumns.status + ")");
            db.execSQL("CREATE INDEX IF NOT EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.msgTime + "_IDX ON " + Tables.messagesHistoryTable + '_' + suffix + "(" + MessagesHistoryColumns.msgTime + ")");
        }
        catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dropping a table in SQLite also drops its indexes, so the index drops that follow find
     * nothing, and IF EXISTS keeps them from throwing. An unknown suffix is a no-op.
     */
    public void dropMessageHistoryTable(String password, String suffix) {
        SQLiteDatabase db = getWritableDatabase(password);

        // Drop Messages History Table
        db.execSQL("DROP TABLE IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix);
        dropMessageHistoryIndexes(suffix, db);
    }

    private void dropMessageHistoryIndexes(String suffix, SQLiteDatabase db) {
        db.execSQL("DROP INDEX IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.msgId + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.localMsgId + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_unique_message_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.isRead + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.status + "_IDX");
        db.execSQL("DROP INDEX IF EXISTS " + Tables.messagesHistoryTable + '_' + suffix + "_" + MessagesHistoryColumns.msgTime + "_IDX");
    }

    /**
     * Called for database schema upgrades
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {
        // A downgrade or an equal version does nothing here.
        if (oldVersion < newVersion) {
            DebugLog.logInfo("ConversationDatabase", "Conversation Database onUpgrade: " + oldVersion + " to " + newVersion);

            // Version 1 gains the unique conversation index, then leaves the switch to get the
            // pending-message index. Version 2 gets only the pending-message index, and any other
            // old version returns unchanged. Upgrading 1 to 3 therefore runs both statements.
            switch (oldVersion) {
                case versionOne:
                    // Not wrapped in try: if existing rows already share a tb_id and receiver_type
                    // pair, the statement throws and the exception leaves onUpgrade.
                    db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + Tables.conversationsTable + "_unique_conversation_IDX ON " + Tables.conversationsTable + "(" + ConversationsColumns.tbId + "," + ConversationsColumns.receiverType + ")");
                    break;
                case versionTwo:
                    break;
                default:
                    return;
            }

            // Enforces one pending row per local_msg_id and msg_id pair; onCreate does not create
            // this index.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS " + Tables.pendingMessagesTable + "_unique_pending_message_IDX ON " + Tables.pendingMessagesTable + "(" + PendingMessagesColumns.localMsgId + "," + PendingMessagesColumns.msgId + ")");
        }
    }
}
