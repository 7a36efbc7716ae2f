package com.allara.teamwork.notification.operation;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.ConnectionProfile;
import unnamed.DefaultConstructorMarker;
import unnamed.ApiHelper;
import unnamed.HttpResponse;
import unnamed.Intrinsics;
import unnamed.Metadata;
import unnamed.NonNull;
import unnamed.PushMetaData;

@Metadata(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0@\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\b\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\u0018\0 \u00142\u00020\u0001:\u0001\u0014B\u0005\u00a2\u0006\u0002\u0010\u0002J\u0014\u0010\u0003\u001a\u0004\u0018\u00010\u00042\b\u0010\u0005\u001a\u0004\u0018\u00010\u0006H\u0002J\u0010\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\nH\u0014J(\u0010\u000b\u001a\u00020\u00062\u0006\u0010\f\u001a\u00020\r2\u0006\u0010\u000e\u001a\u00020\u000f2\u0006\u0010\u0010\u001a\u00020\u00112\u0006\u0010\u0012\u001a\u00020\u0013H\u0002\u00a8\u0006\u0015", e = {"Lcom/allara/teamwork/notification/operation/NotificationReplyIntentService;", "Landroidx/core/app/JobIntentService;", "()V", "getMessageIdFromResponse", "Ljava/math/BigInteger;", "response", "Lcom/allara/teamwork/base/api/BaseAPIResponse;", "onHandleWork", "", "intent", "Landroid/content/Intent;", "sendMessage", "sessionInfo", "Lcom/allara/teamwork/base/session/ConnectionProfile;", "chatSessionId", "", "chatSessionIsGroup", "", "metaData", "Lcom/allara/teamwork/coremessaging/chat/metadata/MetaData;", "Companion", "Teamwork3.0_acmeProductionRelease"})
public final class NotificationReplyIntentService extends JobIntentService {
    public static final JobEnqueuer Companion = new JobEnqueuer(null);

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
    }

    private final BigInteger extractMessageId(HttpResponse response) {
        BigInteger messageId = null;
        if ((response != null) && (response.isSuccess()) && (response.getResponseJson() != null)) {
            JSONObject data = response.getResponseJson().optJSONObject("data");
            if (data != null) {
                String s;
                String messageIdString = s = data.optString("messageId");
                if (!TextUtils.isEmpty((CharSequence) s))
                    messageId = new BigInteger(messageIdString);
            }
        }
        return messageId;
    }

    private final HttpResponse sendMessage(ConnectionProfile sessionInfo, int chatSessionId, boolean chatSessionIsGroup, PushMetaData metaData) {
        HashMap apiParams = new HashMap();
        apiParams.put("clientType", Integer.toString(1));
        apiParams.put("appKey", sessionInfo.getAppKey());
        apiParams.put("token", sessionInfo.getToken());
        apiParams.put("receiverId", Integer.toString(chatSessionId));
        apiParams.put("receiverType", Integer.toString((chatSessionIsGroup ? 1 : 0)));
        apiParams.put("dataType", Integer.toString(1));
        apiParams.put("meta", metaData.toJson().toString());
        HttpResponse response = ApiHelper.post(ApiUrls.buildUrl("api/message/sendMsg"), (Map) apiParams);
        Intrinsics.checkNotNullExpressionValue(response, "TBApiHelper.apiPOST(\n   …_MESSAGE_API), apiParams)");
        return response;
    }

    private static int jobId = 4;

    public static final int getJobId() {
        return jobId;
    }

        static {
        jobId = 4;
    }
    @Metadata(a = 1, b = {1, 1, 13}, c = {1, 0, 3}, d = "\0$\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002J\u0016\u0010\u0005\u001a\u00020\u00062\u0006\u0010\u0007\u001a\u00020\b2\u0006\u0010\t\u001a\u00020\nR\u000e\u0010\u0003\u001a\u00020\u0004X\u0082D\u00a2\u0006\u0002\n\0\u00a8\u0006\u000b", e = {"Lcom/allara/teamwork/notification/operation/NotificationReplyIntentService$Companion;", "", "()V", "JOB_ID", "", "enqueueWork", "", "context", "Landroid/content/Context;", "work", "Landroid/content/Intent;", "Teamwork3.0_acmeProductionRelease"})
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
