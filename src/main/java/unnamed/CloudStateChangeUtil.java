/*
 * Builds and copies the socket messages used for cloud state changes. Outgoing state changes carry
 * a JSON list of message transitions, and acks echo the header of an incoming message.
 */
package unnamed;

import android.util.Pair;

import java.math.BigInteger;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CloudStateChangeUtil {

	/**
	 * The header uses fixed values apart from page count, ids, kind and creation time. Extra holds
	 * {"ids":[{"id","senderId","o","n"}]} with one entry per message.
	 */
	public static ExtendedMessage buildStateChange(boolean isGroup,
			int localId, int fromTbId, int toId, boolean persist,
			HashMap<ChatMessage, Pair<Integer, Integer>> stateMap) {

		ExtendedMessage stateChange = new ExtendedMessage();
		stateChange.setSerialNumber(BigInteger.valueOf(0));
		stateChange.setPageCount(localId);
		stateChange.setId(fromTbId);
		stateChange.setSessionId(toId);
		stateChange.setKind(isGroup ? (byte) 1 : (byte) 0);
		stateChange.setFractionX(0);
		stateChange.setFractionY(0);
		stateChange.setSortKey(1);
		stateChange.setCreatedAt(new Date());

		JSONArray ids = new JSONArray();
		// HashMap order is not defined, so the order of entries in ids can differ from the order
		// in which the messages were given.
		for (Map.Entry<ChatMessage, Pair<Integer, Integer>> entry : stateMap.entrySet()) {
			JSONObject messageRef = new JSONObject();
			ChatMessage message = entry.getKey();

			// Messages without a positive id are left out; if none remain, extra still holds an
			// empty ids array.
			if (message.getMessageId() == null
					|| message.getMessageId().compareTo(BigInteger.ZERO) <= 0) {
				continue;
			}

			Pair<Integer, Integer> states = entry.getValue();
			int oldStatus = states.first;
			int newStatus = states.second;

			try {
				messageRef.put("id", message.getMessageId().toString());
				messageRef.put("senderId", message.getSenderId());
				messageRef.put("o", oldStatus);
				messageRef.put("n", newStatus);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ids.put(messageRef);
		}

		JSONObject extra = new JSONObject();
		try {
			extra.put("ids", ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		byte[] bytes = null;
		try {
			bytes = extra.toString().getBytes("UTF-8");
		} catch (Exception e) {
			e.printStackTrace();

		}

		// The byte order set by allocateBuffer does not affect a bulk byte put, so the stored
		// array is exactly the UTF-8 bytes.
		if (bytes != null && bytes.length > 0) {
			ByteBuffer buffer = allocateBuffer(bytes.length);
			buffer.put(bytes);
			((Buffer) buffer).flip();
			stateChange.setExtra(buffer.array());
		}

		// CloudStateChangeTask accepts either status.
		if (persist) {
            stateChange.setStatus((short) 57);
		} else {
            stateChange.setStatus((short) 58);
		}

		return stateChange;
	}

	/**
	 * The ack keeps the incoming header fields and the same extra bytes, with status 48.
	 */
	public static ExtendedMessage toStateChangeReply(
			ExtendedMessage stateChange) {
		ExtendedMessage stateChangeAck = toStateChangeMessage(stateChange);
        stateChangeAck.setStatus((short)48);
        stateChangeAck.setExtra(stateChange.getExtra());
		return stateChangeAck;
	}

	/**
	 * Copies the header fields into a plain SocketMessage. The sort key is always set to 1 instead
	 * of copied, and status and extra are left unset.
	 */
	public static SocketMessage copyMessage(SocketMessage message) {
		SocketMessage msgAck = new SocketMessage();
		msgAck.setId(message.getId());
		msgAck.setSessionId(message.getSessionId());
		msgAck.setKind(message.getKind());
		msgAck.setFractionX(message.getFractionX());
		msgAck.setFractionY(message.getFractionY());
		msgAck.setSerialNumber(message.getSerialNumber());
		msgAck.setPageCount(message.getPageCount());
		msgAck.setSortKey(1);
		msgAck.setCreatedAt(message.getCreatedAt());

		return msgAck;
	}

	/**
	 * Container acks carry only the copied header and status 46, with no extra.
	 */
	public static SocketMessage toContainerAck(ExtendedMessage message) {

		SocketMessage messageAck = copyMessage(message);
		messageAck.setStatus((short) 46);

		return messageAck;
	}

	/**
	 * Same header copy as copyMessage, but into an ExtendedMessage so that callers can add extra
	 * bytes.
	 */
	public static ExtendedMessage toStateChangeMessage(
			SocketMessage cloudMessage) {

		ExtendedMessage stateChange = new ExtendedMessage();
		stateChange.setId(cloudMessage.getId());
		stateChange.setSessionId(cloudMessage.getSessionId());
		stateChange.setKind(cloudMessage.getKind());
		stateChange.setFractionX(cloudMessage.getFractionX());
		stateChange.setFractionY(cloudMessage.getFractionY());
		stateChange.setSerialNumber(cloudMessage.getSerialNumber());
		stateChange.setPageCount(cloudMessage.getPageCount());
		stateChange.setSortKey(1);
		stateChange.setCreatedAt(cloudMessage.getCreatedAt());

		return stateChange;
	}

    /**
     * The buffer's byte order comes from ByteOrderConfig.byteOrder.
     */
    public static ByteBuffer allocateBuffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrderConfig.byteOrder);
    }

}
