package com.allara.teamwork.notification;

import java.math.BigInteger;

import org.json.JSONObject;

import unnamed.DeviceUtil;
import unnamed.FieldAlias;

/**
 * One notification entry; the FieldAlias names match the field names.
 */
public class Notification2 {

	@FieldAlias(value = "notificationId")
	private int notificationId;
	@FieldAlias(value = "tbId")
	private int tbId;
	@FieldAlias(value = "senderId")
	private int senderId;
	@FieldAlias(value = "chatSessionId")
	private int chatSessionId;
	@FieldAlias(value = "chatSessionIsGroup")
	private boolean chatSessionIsGroup;
	@FieldAlias(value = "senderName")
	private String senderName;
	@FieldAlias(value = "groupName")
	private String groupName;
	@FieldAlias(value = "notificationTime")
	private long notificationTime;
	@FieldAlias(value = "notificationMeta")
	private JSONObject notificationMeta;
	@FieldAlias(value = "messageId")
	private BigInteger messageId;
	@FieldAlias(value = "state")
	private int state;
	@FieldAlias(value = "senderProfilePic")
	private String senderProfilePic;

	/**
	 * Takes a stored id as it is, for rows read back from the database.
	 */
	public Notification2(int notificationId, int tbId, int senderId, int chatSessionId, boolean chatSessionIsGroup, String senderName, String groupName, long notificationTime, JSONObject notificationMeta, BigInteger messageId, int state, String senderProfilePic) {
		this.notificationId = notificationId;
		this.tbId = tbId;
		this.senderId = senderId;
		this.chatSessionId = chatSessionId;
		this.chatSessionIsGroup = chatSessionIsGroup;
		this.senderName = senderName;
		this.groupName = groupName;
		this.notificationTime = notificationTime;
		this.notificationMeta = notificationMeta;
		this.messageId = messageId;
		this.state = state;
		this.senderProfilePic = senderProfilePic;
	}

	/**
	 * Derives the notification id from the SDK level instead of taking one.
	 */
	public Notification2(int tbId, int senderId, int chatSessionId, boolean chatSessionIsGroup, String senderName, String groupName, long notificationTime, JSONObject notificationMeta, BigInteger messageId, int state, String senderProfilePic) {
		// On SDK 24 and above each tbId and session gets its own id from the factory; below that
		// every notification shares 3001.
		if(DeviceUtil.getSdkVersion() >= 24) {
			this.notificationId = NotificationFactory.INSTANCE.generateNotificationMessageId(tbId, chatSessionId, chatSessionIsGroup);
		}
		else {
			this.notificationId = 3001;
		}
		this.tbId = tbId;
		this.senderId = senderId;
		this.chatSessionId = chatSessionId;
		this.chatSessionIsGroup = chatSessionIsGroup;
		this.senderName = senderName;
		this.groupName = groupName;
		this.notificationTime = notificationTime;
		this.notificationMeta = notificationMeta;
		this.messageId = messageId;
		this.state = state;
		this.senderProfilePic = senderProfilePic;
	}

	public int getNotificationId() {
		return notificationId;
	}

	public void setNotificationId(int notificationId) {
		this.notificationId = notificationId;
	}

	public int getTbId() {
		return tbId;
	}

	public int getSenderId() {
		return senderId;
	}

	public int getChatSessionId() {
		return chatSessionId;
	}

	public boolean isChatSessionIsGroup() {
		return chatSessionIsGroup;
	}

	public String getSenderName() {
		return senderName;
	}

	public String getGroupName() {
		return groupName;
	}

	public long getNotificationTime() {
		return notificationTime;
	}

	public JSONObject getNotificationMeta() {
		return notificationMeta;
	}

	/**
	 * Returns an empty string when meta lacks "messageContent" and null only when there is no
	 * meta.
	 */
	public String getMessageContent() {
		return notificationMeta != null ? notificationMeta.optString("messageContent") : null;
	}

	public BigInteger getMessageId() {
		return messageId;
	}

	public int getState() {
		return state;
	}

	public String getSenderProfilePic() {
		return senderProfilePic;
	}

}
