/*
 * Builds the text shown in a chat notification, either from a push payload map or from a
 * ChatMessage object. Both paths turn the message kind into a localized string and show the actual
 * text only when the text-preview setting is on. Below SDK level N, both prefix group messages
 * with the sender's name. Push types without a fixed case are looked up in a per-tb-id JSON
 * template, by language with English as fallback, and its ":{name}" placeholders are filled from
 * the payload map.
 */
package com.allara.teamwork.notification;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import unnamed.ArticleMessage;
import unnamed.ChatKey;
import unnamed.ConfigManager;
import unnamed.ConnectionProfile;
import unnamed.DeviceUtil;
import unnamed.ChatMessage;
import unnamed.PushFileMetaData;
import unnamed.SessionStore;
import unnamed.TextMessage;

public class NotificationMessageFormatter {

	/**
	 * Returns null when pushContent is missing or empty. Its value is a type key such as
	 * "tb_img_gp", not the message text.
	 */
	public static String formatPushMessage(Context context, ConnectionProfile connectionProfile, Map<String, String> args) {
		String senderId = args.get("senderId");
		String receiverId = args.get("receiverId");
		// the ids are parsed but their values are not used
		if(!TextUtils.isEmpty(senderId)) {
			// Integer.valueOf throws NumberFormatException for a non-numeric id, and that
			// exception leaves this method.
			Integer.valueOf(senderId);
		}
		if(!TextUtils.isEmpty(receiverId)) {
			Integer.valueOf(receiverId);
		}

		boolean isGroup = false;
		String messageType = args.get("messageType");
		if(!TextUtils.isEmpty(messageType) && messageType.equals("group")) {
			isGroup = true;
		}
		String senderName = args.get(":{sender}");
		String groupName = args.get(":{groupName}");

		String pushContent = args.get("pushContent");
		if(TextUtils.isEmpty(pushContent)) {
			return null;
		}
		pushContent = formatTextByType(context, connectionProfile, pushContent, args);

		// On SDK N and above, the text is returned as is. Below N, a group message becomes
		// senderName followed by ": " and the text.
		return DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.N ? pushContent : (isGroup ? senderName + ": " + pushContent : pushContent);
	}

	/**
	 * Each kind has a plain key and a "_gp" key that map to the same string; any other key is
	 * treated as a template name.
	 */
	private static String formatTextByType(Context context, ConnectionProfile connectionProfile, String category, Map<String, String> args) {
		String content = null;
		switch(category) {
			case "tb_text":
			case "tb_text_gp":
				// The raw ":{content}" value is shown only when the preview setting is on;
				// otherwise a generic text label takes its place.
				content = SessionStore.isNotificationSettingTextPreview(context) ? args.get(":{content}") : context.getString(R.string.txt_message_text);
				break;
			case "tb_img":
			case "tb_img_gp":
				content = context.getString(R.string.txt_message_image);
				break;
			case "tb_voice":
			case "tb_voice_gp":
				content = context.getString(R.string.txt_message_voice);
				break;
			case "tb_video":
			case "tb_video_gp":
				content = context.getString(R.string.txt_message_video);
				break;
			case "tb_file":
			case "tb_file_gp":
				content = context.getString(R.string.txt_message_file);
				break;
			case "tb_contact":
			case "tb_contact_gp":
				content = context.getString(R.string.txt_message_contact);
				break;
			case "tb_location":
			case "tb_location_gp":
				content = context.getString(R.string.txt_message_location);
				break;
			default:
				content = formatTemplate(context, connectionProfile.getTbId(), args, category);
				break;
		}
		return content;
	}

	/**
	 * Applies the same SDK rule as formatPushMessage, with the group flag taken from chatTarget.
	 */
	public static String formatMessage(Context context, ChatMessage message, ChatKey chatTarget, String senderName) {
		return DeviceUtil.getSdkVersion() >= Build.VERSION_CODES.N ? formatByMessageType(context, message) : (chatTarget.isGroup() ? senderName + ": " + formatByMessageType(context, message) : formatByMessageType(context, message));
	}

	/**
	 * Handles content types 1, 2, 3, 6 and 7; any other type returns null. The text and article
	 * cases cast the content to TextMessage or ArticleMessage.
	 */
	private static String formatByMessageType(Context context, ChatMessage message) {
		String content = null;
		switch(message.getContentType()) {
			case 1:
				content = SessionStore.isNotificationSettingTextPreview(context) ? ((TextMessage) message.getContent()).getContent() : context.getString(R.string.txt_message_text);
				break;
			case 2:
				content = context.getString(R.string.txt_message_voice);
				break;
			case 3:
				PushFileMetaData fileMetaData = (PushFileMetaData) message.getContent();
				// Only the first attached file decides the label, by MIME prefix: "image" gives
				// image, "video" gives video, "text/vcard" gives contact, and anything else gives
				// file.
				PushFileMetaData.FileInfo fileInfo = fileMetaData.getFiles().get(0);
				if(fileInfo.getContentType().startsWith("image")) {
					content = context.getString(R.string.txt_message_image);
				}
				else if(fileInfo.getContentType().startsWith("video")) {
					content = context.getString(R.string.txt_message_video);
				}
				else if(fileInfo.getContentType().startsWith("text/vcard")) {
					content = context.getString(R.string.txt_message_contact);
				}
				else {
					content = context.getString(R.string.txt_message_file);
				}
				break;
			case 6:
				content = context.getString(R.string.txt_message_location);
				break;
			case 7:
				content = ((ArticleMessage) message.getContent()).getSubject();
				break;
		}
		return content;
	}

	/**
	 * Returns null when no template JSON exists for the tb id. If an exception is thrown, the
	 * value reached so far is returned.
	 */
	public static String formatTemplate(Context context, int tbId, Map<String, String> args, String messageType) {
		String content = null;
		try {
			JSONObject json = loadTemplateJson(context, tbId);
			if(json == null) {
				return null;
			}

			JSONObject obj = json.optJSONObject(messageType);
			if(obj != null) {
				// Looks up json[messageType][language code], for example "de"; an empty or missing
				// entry falls back to "en", and optString yields "" when both are absent.
				content = obj.optString(Locale.getDefault().getLanguage());
				if(TextUtils.isEmpty(content)) {
					content = obj.optString("en");
				}
			}
			else {
				// no template for this type: the type text itself is used
				content = messageType;
			}
			content = replacePlaceholders(content, args);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return content;
	}

	private static String replacePlaceholders(String content, Map<String, String> args) {
		if(!TextUtils.isEmpty(content)) {
			// The non-greedy pattern stops at the first closing brace, so ":{a} and :{b}" yields
			// two tokens, ":{a}" and ":{b}".
			Pattern p = Pattern.compile(":\\{.*?\\}");
			Matcher m = p.matcher(content);
			while(m.find()) {
				// The whole token, braces included, is the map key, in the same form as
				// ":{sender}" read in formatPushMessage.
				String key = m.group(0);
				// For example, "$5" becomes "\$5", which replaceFirst writes out as "$5".
				String value = args.get(key).replaceAll("\\$", "\\\\\\$"); // To prevent IllegalArgumentException

				// An empty value leaves the token in the text unchanged.
				if(!TextUtils.isEmpty(value)) {
					String replace = ":\\{" + key.substring(2, key.length() - 1) + "?\\}";
					// The matcher walks the original string while content is rewritten, so each
					// found token replaces the first remaining occurrence, and repeated tokens are
					// filled one per match.
					content = content.replaceFirst(replace, value);
				}
			}
		}
		return content;
	}

	/**
	 * Templates come from ConfigManager per tb id; a null result makes formatTemplate return null.
	 */
	private static JSONObject loadTemplateJson(Context context, int tbId) {
		return ConfigManager.getPushMapping(context, tbId);
	}

}
