/*
 * Sends a reply typed into a chat notification to that chat, on a background thread. JobEnqueuer
 * queues the reply intent under one fixed job id, and onHandleWork then does the work. It reads
 * the RemoteInput text, checks that the notification belongs to the stored session, wraps the text
 * in a TextMessage, posts it with sendMessage and reads the new message id with extractMessageId.
 * Only when a message id comes back are the notification and its stored records removed, so a
 * failed send leaves the notification in place.
 */
package com.allara.teamwork.notification.operation;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import com.allara.teamwork.app.TeamworkApplication;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import unnamed.ApiUrls;
import unnamed.BaseAPIResponse;
import unnamed.ConnectionProfile;
import unnamed.ApiHelper;
import unnamed.DebugLog;
import unnamed.PushMetaData;
import unnamed.SessionStore;
import unnamed.TextMessage;

public final class NotificationReplyIntentService extends JobIntentService {
    public static final JobEnqueuer Companion = new JobEnqueuer(null);

    /** Key of the reply text the chat notification's reply action asks for (RemoteInput). */
    public static final String KEY_REPLY_TEXT = "EXTRA_REPLY_TEXT";

    /**
     * Sends the text typed into a chat notification to that chat through the server's API; once
     * the server took it, the notification and its stored rows are dropped.
     */
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence text = results != null ? results.getCharSequence(KEY_REPLY_TEXT) : null;
        ConnectionProfile sessionInfo = SessionStore.getCurrentSessionInfo(getApplicationContext());
        int tbId = intent.getIntExtra("EXTRA_NOTIFICATION_TBID", -1);
        // An empty reply, no stored session, or a notification whose tbId differs from the
        // session's all end the work without sending; a missing tbId extra becomes -1, which
        // matches only a session whose id is also -1.
        if (TextUtils.isEmpty(text) || sessionInfo == null || sessionInfo.getTbId() != tbId) {
            return;
        }
        int chatSessionId = intent.getIntExtra("EXTRA_NOTIFICATION_CHATSESSION_ID", -1);
        boolean chatSessionIsGroup = intent.getBooleanExtra("EXTRA_NOTIFICATION_CHATSESSION_IS_GROUP", false);
        // The same group flag chooses TEXT_GP or TEXT here and receiverType 1 or 0 in sendMessage,
        // so the message type and the receiver type always agree.
        TextMessage metaData = new TextMessage(chatSessionIsGroup ? PushMetaData.MessageTypeKeys.TEXT_GP : PushMetaData.MessageTypeKeys.TEXT, null);
        metaData.setContent(text.toString());
        // The HTTP post is synchronous, which is acceptable because JobIntentService calls
        // onHandleWork off the main thread.
        BigInteger messageId = extractMessageId(sendMessage(sessionInfo, chatSessionId, chatSessionIsGroup, metaData));
        DebugLog.logInfo("NotificationReplyIntentService", "Reply to " + chatSessionId + "/" + chatSessionIsGroup + ": " + messageId);
        if (messageId != null) {
            // If EXTRA_NOTIFICATION_ID is absent, id -1 is cancelled.
            NotificationManagerCompat.from(this).cancel(intent.getIntExtra("EXTRA_NOTIFICATION_ID", -1));
            ((TeamworkApplication) getApplication()).getNotificationHelper().deleteNotifications(tbId, chatSessionId, chatSessionIsGroup);
        }
    }

    /**
     * Returns null unless the response succeeded and its body holds a "data" object with a
     * non-empty messageId; for example {"data":{"messageId":"1234"}} gives 1234. BigInteger keeps
     * ids that do not fit in a long.
     */
    private final BigInteger extractMessageId(BaseAPIResponse response) {
        BigInteger messageId = null;
        if ((response != null) && (response.isSuccess()) && (response.getData() != null)) {
            JSONObject data = response.getData().optJSONObject("data");
            if (data != null) {
                String s;
                String messageIdString = s = data.optString("messageId");
                if (!TextUtils.isEmpty((CharSequence) s))
                    messageId = new BigInteger(messageIdString);
            }
        }
        return messageId;
    }

    private final BaseAPIResponse sendMessage(ConnectionProfile sessionInfo, int chatSessionId, boolean chatSessionIsGroup, PushMetaData metaData) {
        // The server reads every value as a string; meta carries the TextMessage serialized as
        // JSON.
        HashMap apiParams = new HashMap();
        apiParams.put("clientType", Integer.toString(1));
        apiParams.put("appKey", sessionInfo.getAppKey());
        apiParams.put("token", sessionInfo.getTokenValue());
        apiParams.put("receiverId", Integer.toString(chatSessionId));
        apiParams.put("receiverType", Integer.toString((chatSessionIsGroup ? 1 : 0)));
        apiParams.put("dataType", Integer.toString(1));
        apiParams.put("meta", metaData.toJson().toString());
        BaseAPIResponse response = ApiHelper.post(ApiUrls.buildUrl("api/message/sendMsg"), (Map) apiParams);
        // Throws NullPointerException if ApiHelper.post returned null, so the caller always
        // receives a non-null response.
        Intrinsics.checkNotNullExpressionValue(response, "TBApiHelper.apiPOST(\n   …_MESSAGE_API), apiParams)");
        return response;
    }

    /**
     * Every reply is enqueued under this one id, since JobIntentService expects a single job id
     * per service class.
     */
    private static int jobId = 4;

    public static final int getJobId() {
        return jobId;
    }

        static {
        jobId = 4;
    }
    public static final class JobEnqueuer {
        private JobEnqueuer() {
        }

        public final void enqueueWork(@NonNull Context context, @NonNull Intent work) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(work, "work");
            JobIntentService.enqueueWork(context, NotificationReplyIntentService.class, NotificationReplyIntentService.getJobId(), work);
        }

        public JobEnqueuer(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
