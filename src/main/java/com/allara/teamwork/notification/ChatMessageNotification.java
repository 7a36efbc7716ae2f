/*
 * Holds one chat-message notification: its sender, chat session and tb id, time, JSON metadata,
 * message id and state, with Gson field names fixed by the annotations. NotificationDao writes
 * these fields as table columns and rebuilds instances through the full constructor. The shorter
 * constructor picks the notification id itself. Apart from the notification id, fields are only
 * set at construction.
 */
package com.allara.teamwork.notification;

import java.math.BigInteger;

import org.json.JSONObject;

import unnamed.DeviceUtil;
import com.google.gson.annotations.SerializedName;

public class ChatMessageNotification {

	/**
	 * Each serialized name matches its field, so Gson keeps these JSON keys even if a Java field
	 * is renamed.
	 */
	@SerializedName("notificationId")
	private int notificationId;
	@SerializedName("tbId")
	private int tbId;
	@SerializedName("senderId")
	private int senderId;
	@SerializedName("chatSessionId")
	private int chatSessionId;
	@SerializedName("chatSessionIsGroup")
	private boolean chatSessionIsGroup;
	@SerializedName("senderName")
	private String senderName;
	@SerializedName("groupName")
	private String groupName;
	@SerializedName("notificationTime")
	private long notificationTime;
	@SerializedName("notificationMeta")
	private JSONObject notificationMeta;
	@SerializedName("messageId")
	private BigInteger messageId;
	@SerializedName("state")
	private int state;
	@SerializedName("senderProfilePic")
	private String senderProfilePic;

	/**
	 * Takes every value as given; NotificationDao.readNotification uses it with the stored
	 * notification id and a null profile picture, since the table has no column for it.
	 */
	public ChatMessageNotification(int notificationId, int tbId, int senderId, int chatSessionId, boolean chatSessionIsGroup, String senderName, String groupName, long notificationTime, JSONObject notificationMeta, BigInteger messageId, int state, String senderProfilePic) {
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
	 * The notification id depends on the SDK level. From 24 upward, NotificationFactory derives it
	 * from the tb id, session id and group flag; below 24, every instance built here gets the same
	 * id, 3001.
	 */
	public ChatMessageNotification(int tbId, int senderId, int chatSessionId, boolean chatSessionIsGroup, String senderName, String groupName, long notificationTime, JSONObject notificationMeta, BigInteger messageId, int state, String senderProfilePic) {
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

	/**
	 * The only setter, letting a caller replace the id chosen at construction.
	 */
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
	 * optString gives an empty string when "messageContent" is absent, while missing metadata
	 * gives null.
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
