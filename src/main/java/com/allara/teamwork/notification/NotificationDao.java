/*
 * Stores ChatMessageNotification objects in the SQLite table "notifications" through
 * NotificationDatabaseHelper and reads them back. Writes call the helper's createTable first and
 * run inside a transaction. Reads take columns in the fixed order of getColumns, which
 * readNotification maps back to fields by index. WHERE clauses are built by joining integer values
 * into the SQL text, and lists are ordered by notification_time, newest first. Every method
 * catches SQLiteException and prints it, returning an empty list, null, zero or nothing instead of
 * throwing.
 */
package com.allara.teamwork.notification;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.math.BigInteger;
import java.util.ArrayList;

import org.json.JSONObject;

public class NotificationDao {

	/**
	 * Each method asks this helper for a database on every call; no database object is kept in a
	 * field.
	 */
	private NotificationDatabaseHelper dbHelper;

	public NotificationDao(Context context) {
		dbHelper = new NotificationDatabaseHelper(context);
	}

	public ArrayList<ChatMessageNotification> loadNotifications(int tbId) {
		// Passing chatSessionId 0 skips the session filter, so this returns every notification for
		// the tb id.
		return loadNotifications(tbId, 0, false);
	}

	/**
	 * For tbId 5, chatSessionId 12 and a group session, the selection becomes "tb_id = 5 AND
	 * chatsession_id = 12 AND chatsession_is_group = 1". A chatSessionId of zero or below filters
	 * on the tb id only.
	 */
	public ArrayList<ChatMessageNotification> loadNotifications(int tbId, int chatSessionId, boolean isGroupSession) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] columns = getColumns();
		String selection = "tb_id" + " = " + tbId;
		if(chatSessionId > 0) {
			selection += " AND " + "chatsession_id" + " = " + chatSessionId + " AND " + "chatsession_is_group" + " = " + (isGroupSession ? "1" : "0");
		}
		ArrayList<ChatMessageNotification> notifications = new ArrayList<ChatMessageNotification>();
		Cursor cursor = null;
		try {
			cursor = db.query("notifications", columns, selection, null, null, null, "notification_time" + " DESC");
			// moveToFirst is false for an empty result, so the list stays empty and no row is
			// read.
			if(cursor.moveToFirst()) {
				do {
					ChatMessageNotification itemEntity = readNotification(cursor);
					notifications.add(itemEntity);
				} while(cursor.moveToNext());
			}
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			// The cursor is still null when query threw, so it is checked before closing.
			if(cursor != null) {
				cursor.close();
			}
		}
		return notifications;
	}

	/**
	 * Removes only rows matching all four values; with no match nothing changes and no error is
	 * raised.
	 */
	public void deleteNotification(int tbId, int chatSessionId, boolean isGroupSession, int messageId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM " + "notifications" +
				" WHERE " + "tb_id" + " = " + tbId + " AND " +
				"chatsession_id" + " = " + chatSessionId + " AND " +
				"chatsession_is_group" + " = " + (isGroupSession ? "1" : "0") + " AND " +
				"message_id" + " = " + messageId;
		try {
			db.execSQL(sql);
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as deleteNotification without the message id, clearing every notification of one
	 * session for that tb id.
	 */
	public void deleteNotifications(int tbId, int chatSessionId, boolean isGroupSession) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String sql = "DELETE FROM " + "notifications" +
				" WHERE " + "tb_id" + " = " + tbId + " AND " +
				"chatsession_id" + " = " + chatSessionId + " AND " +
				"chatsession_is_group" + " = " + (isGroupSession ? "1" : "0");
		try {
			db.execSQL(sql);
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls the helper's dropTable rather than closing a connection; saveNotification and
	 * updateNotification call createTable before each write.
	 */
	public void close() {
		dbHelper.dropTable();
	}
	
	public void saveNotification(ChatMessageNotification notification) {
		dbHelper.createTable();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The transaction is committed only if setTransactionSuccessful is reached; an exception
		// while building or writing the row makes endTransaction roll it back.
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("notification_id", notification.getNotificationId());
			values.put("tb_id", notification.getTbId());
			values.put("sender_id", notification.getSenderId());
			values.put("chatsession_id", notification.getChatSessionId());
			// The boolean is stored as 1 or 0, matching the "1"/"0" used in queries and the == 1
			// test in readNotification.
			values.put("chatsession_is_group", notification.isChatSessionIsGroup());
			values.put("sender_name", notification.getSenderName());
			values.put("group_name", notification.getGroupName());
			values.put("notification_time", notification.getNotificationTime());
			// Without metadata the column is left out of the row; readNotification keeps null
			// metadata whenever the stored value does not parse.
			if(notification.getNotificationMeta() != null) {
				values.put("notification_meta", notification.getNotificationMeta().toString());
			}
			if(notification.getMessageId() != null) {
				// longValue keeps only the low 64 bits of the id, and a null id is stored as 0.
				values.put("message_id", notification.getMessageId().longValue());
			}
			else {
				values.put("message_id", (BigInteger.ZERO).longValue());
			}
			values.put("state", notification.getState());
			// replace inserts the row, or removes and rewrites an existing row that conflicts with
			// it on a unique constraint of the table.
			db.replace("notifications", null, values);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Rewrites the row whose message_id and notification_id both match this object; with no match
	 * nothing is written.
	 */
	public void updateNotification(ChatMessageNotification notification) {
		dbHelper.createTable();

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentValues values = new ContentValues();
			values.put("notification_id", notification.getNotificationId());
			values.put("tb_id", notification.getTbId());
			values.put("sender_id", notification.getSenderId());
			values.put("chatsession_id", notification.getChatSessionId());
			values.put("chatsession_is_group", notification.isChatSessionIsGroup());
			values.put("sender_name", notification.getSenderName());
			values.put("group_name", notification.getGroupName());
			// A time of zero or less leaves the stored notification_time unchanged, so the row
			// keeps its place in the newest-first order.
			if(notification.getNotificationTime() > 0) {
				values.put("notification_time", notification.getNotificationTime());
			}
			if(notification.getNotificationMeta() != null) {
				values.put("notification_meta", notification.getNotificationMeta().toString());
			}
			if(notification.getMessageId() != null) {
				values.put("message_id", notification.getMessageId().longValue());
			}
			else {
				values.put("message_id", (BigInteger.ZERO).longValue());
			}
			values.put("state", notification.getState());
			// Built from the same values written above, for example "message_id = 77 AND
			// notification_id = 3001".
			String where = "message_id" + " = " + notification.getMessageId().longValue() + " AND " + "notification_id" + " = " + notification. getNotificationId();
			db.update("notifications", values, where, null);
			db.setTransactionSuccessful();
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the newest notification of one session across all tb ids, or null when there is none
	 * or the query fails.
	 */
	public ChatMessageNotification findLatestBySession(int chatSessionId, boolean isGroupSession) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String selection = "chatsession_id" + " = " + chatSessionId + " AND " +
				"chatsession_is_group" + " = " + (isGroupSession ? "1" : "0");
		ChatMessageNotification notification = null;
		Cursor cursor = null;
		try {
			// The LIMIT is appended to the ORDER BY text, so at most one row comes back: the one
			// with the largest notification_time.
			cursor = db.query("notifications", getColumns(), selection, null, null, null, "notification_time" + " DESC LIMIT 0, 1");
			if(cursor.moveToFirst()) {
				notification = readNotification(cursor);
			}
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return notification;
	}

	/**
	 * Like findLatestBySession with no filter: the newest row in the whole table, or null.
	 */
	public ChatMessageNotification findLatestNotification() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		ChatMessageNotification notification = null;
		Cursor cursor = null;
		try {
			cursor = db.query("notifications", getColumns(), null, null, null, null, "notification_time" + " DESC LIMIT 0, 1");
			if(cursor.moveToFirst()) {
				notification = readNotification(cursor);
			}
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return notification;
	}

	/**
	 * Counts by loading every row and reading the cursor's row count; it covers all tb ids and
	 * returns 0 if the query throws.
	 */
	public int getCount() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		int count = 0;
		try {
			cursor = db.rawQuery("select * from " + "notifications", null);
			if(cursor != null) {
				count = cursor.getCount();
			}
		}
		catch(SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	/**
	 * This order is the contract with readNotification, which reads by position from index 0
	 * (notification_id) to 10 (state); adding or moving a column needs both changed.
	 */
	private String[] getColumns() {
		return new String[] {"notification_id",
							"tb_id",
							"sender_id",
							"chatsession_id",
							"chatsession_is_group",
							"sender_name",
							"group_name",
							"notification_time",
							"notification_meta",
							"message_id",
							"state"};
	}

	/**
	 * Rebuilt objects carry a null profile picture, and the group flag is true only for a stored
	 * 1.
	 */
	private ChatMessageNotification readNotification(Cursor cursor) {
		int notificationId = cursor.getInt(0);
		int tbId = cursor.getInt(1);
		int senderId = cursor.getInt(2);
		int chatSessionId = cursor.getInt(3);
		boolean isChatSessionIsGroup = cursor.getInt(4) == 1;
		String senderName = cursor.getString(5);
		String groupName = cursor.getString(6);
		long notificationTime = cursor.getLong(7);
		JSONObject notificationMeta = null;
		try {
			// If parsing throws, the catch prints it and metadata stays null, so getMessageContent
			// on the result returns null.
			notificationMeta = new JSONObject(cursor.getString(8));
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		BigInteger messageId = BigInteger.valueOf(cursor.getLong(9));
		int state = cursor.getInt(10);
		return new ChatMessageNotification(notificationId, tbId, senderId, chatSessionId, isChatSessionIsGroup, senderName, groupName, notificationTime, notificationMeta, messageId, state, null);
	}

}
