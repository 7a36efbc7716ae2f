package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;

import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.notice.NoticeActivity;
import com.allara.teamwork.ui.module.payment.PaymentHistoryActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    private static final String TAG = "DeepLinkHandler";

    /**
     * Values of the deepLinkType query parameter that handleDeepLink switches on; any other value
     * matches no case and the link is ignored.
     */
    public static class DeepLinkTypes {
        public static final String ACTION = "action";
        public static final String NAVIGATION = "navigation";
    }

    /**
     * Path segment names matched by the switch in handleNavigation; a segment with no matching
     * case there adds no screen to the stack.
     */
    public static class ActivityNames {
        public static final String MAIN_ACTIVITY = "MainActivity";
        public static final String CHAT_ACTIVITY = "ChatActivity";
        public static final String CONTACT_DETAIL_ACTIVITY = "ContactDetailActivity";
        public static final String GROUP_DETAIL_ACTIVITY = "GroupDetailActivity";
        public static final String HAB_WEB_VIEW_ACTIVITY = "HABWebViewActivity";
        public static final String PAYMENT_PENDING_ACTIVITY = "PaymentPendingActivity";
        public static final String PAYMENT_HISTORY_ACTIVITY = "PaymentHistoryActivity";
        public static final String NOTICE_ACTIVITY = "NoticeActivity";
        public static final String OPEN_FILE = "OpenFile";
    }

    /**
     * First-segment names recognized by handleAction.
     */
    public static class ToastNames {
        public static final String TOAST_MESSAGE = "ToastMessage";
    }

    public static String buildActionUrl(int appId, String activityName, HashMap<String, String> params) {
        params.put("deepLinkType", DeepLinkTypes.ACTION);
        String deepLinkUrl = "teamwork://" + appId + "/" + activityName;
        return UrlBuilder.appendParams(deepLinkUrl, params);
    }

    public static String buildNavigationUrl(int appId, String activityName, HashMap<String, String> params) {
        params.put("deepLinkType", DeepLinkTypes.NAVIGATION);
        String deepLinkUrl = "teamwork://" + appId + "/" + ActivityNames.MAIN_ACTIVITY + "/" + activityName;
        return UrlBuilder.appendParams(deepLinkUrl, params);
    }

    /**
     * Reads back the app id that the builders store in the host. A missing host or a host that is
     * not an integer makes Integer.valueOf throw; the exception is logged and 0 is returned.
     */
    public static int parseHostId(String deepLinkUrl) {
        Uri deepLinkUri = Uri.parse(deepLinkUrl);
        int habAppId = 0;
        try {
            habAppId = Integer.valueOf(deepLinkUri.getHost());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return habAppId;
    }

    public static void handleDeepLink(TeamworkApplication application, String deepLinkUrl) {
        DebugLog.logInfo(TAG, "Handle DeepLink Navigation: " + deepLinkUrl);
        Uri deepLinkUri = Uri.parse(deepLinkUrl);
        String deepLinkType = deepLinkUri.getQueryParameter("deepLinkType");
        // A link without the deepLinkType tag is dropped without any message.
        if (deepLinkType == null) return;

        switch (deepLinkType) {
            case DeepLinkTypes.ACTION:
                handleAction(application, deepLinkUrl);
                break;
            case DeepLinkTypes.NAVIGATION:
                handleNavigation(application, deepLinkUrl);
                break;
        }
    }

    public static void handleAction(TeamworkApplication application, String deepLinkUrl) {
        Uri deepLinkUri = Uri.parse(deepLinkUrl);
        List<String> pathSegments = deepLinkUri.getPathSegments();
        // Only the first path segment selects the action, so an empty path does nothing and
        // further segments are not read.
        if (pathSegments.size() == 0) return;

        switch (pathSegments.get(0)) {
            case ToastNames.TOAST_MESSAGE:
                showToast(application.getApplicationContext(), deepLinkUri);
                break;
        }
    }

    public static void showToast(Context context, Uri deepLinkUri) {
        // The text comes from the message query parameter and is shown with Toast.LENGTH_LONG
        // using the application context.
        String message = deepLinkUri.getQueryParameter("message");
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public static void handleNavigation(TeamworkApplication application, String deepLinkUrl) {
        Uri deepLinkUri = Uri.parse(deepLinkUrl);
        // Segments are processed in path order, and each recognized one pushes an intent on top of
        // the builder, so the last recognized segment becomes the visible screen and back walks
        // toward the first one.
        List<String> pathSegments = deepLinkUri.getPathSegments();
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(application.getApplicationContext());
        Intent activityIntent = null;

        for (String activityName : pathSegments) {
            // Reset for every segment so that an unrecognized name does not push the previous
            // segment's intent a second time.
            activityIntent = null;
            switch (activityName) {
                case ActivityNames.MAIN_ACTIVITY:
                    activityIntent = buildMainActivityIntent(
                            application.getApplicationContext(),
                            deepLinkUri);
                    break;
                case ActivityNames.CHAT_ACTIVITY:
                    activityIntent = buildChatIntent(
                            application.getApplicationContext(),
                            application,
                            deepLinkUri);
                    break;
                case ActivityNames.CONTACT_DETAIL_ACTIVITY:
                    activityIntent = buildContactDetailIntent(
                            application.getApplicationContext(),
                            application,
                            deepLinkUri);
                    break;
                case ActivityNames.GROUP_DETAIL_ACTIVITY:
                    activityIntent = buildGroupDetailIntent(
                            application.getApplicationContext(),
                            application,
                            deepLinkUri);
                    break;
                case ActivityNames.PAYMENT_HISTORY_ACTIVITY:
                    activityIntent = buildPaymentHistoryIntent(
                            application.getApplicationContext(),
                            application,
                            deepLinkUri);
                    break;
                case ActivityNames.NOTICE_ACTIVITY:
                    activityIntent = buildNoticeIntent(
                            application.getApplicationContext(),
                            application,
                            deepLinkUri);
                    break;
                case ActivityNames.HAB_WEB_VIEW_ACTIVITY:
                    activityIntent = buildHabWebViewIntent(
                            application.getApplicationContext(),
                            deepLinkUri);
                    break;
            }

            // Unrecognized names, and builders that returned null after a failure, are skipped
            // instead of stopping the whole stack.
            if (activityIntent == null) continue;

            taskStackBuilder.addNextIntent(activityIntent);
        }

        // Default return to main or home screen.
        if (taskStackBuilder.getIntentCount() == 0) {
            taskStackBuilder.addNextIntent(new Intent(application.getApplicationContext(), MainActivity.class));
        }

        // Launches every collected intent at once as a single task stack; the fallback above
        // guarantees at least one intent.
        taskStackBuilder.startActivities();
    }

    //region Navigation Entry Point
    public static Intent buildMainActivityIntent(Context context, Uri deepLinkUri) {
        // The section extra is added only when mainActivitySection is present and non-empty;
        // otherwise MainActivity is opened with no section.
        Intent activityIntent = null;
        try {
            String sectionName = deepLinkUri.getQueryParameter("mainActivitySection");
            activityIntent = new Intent(context, MainActivity.class);
            if (!TextUtils.isEmpty(sectionName)) {
                activityIntent.putExtra("EXTRA_SECTION", sectionName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return activityIntent;
    }

    public static Intent buildChatIntent(Context context, TeamworkApplication application, Uri deepLinkUri) {
        // Opens a chat only when a current session exists and the participant can be found in it.
        // Missing or non-numeric chatActivityChatSessionTbId makes Integer.valueOf throw, which is
        // caught. Boolean.valueOf is true only for "true" in any letter case, so a missing or
        // other value selects the contact branch.
        Intent activityIntent = null;
        try {
            ConnectionProfile connectionProfile = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
            if (connectionProfile == null) {
                throw new IllegalArgumentException();
            }

            int chatSessionTbId = Integer.valueOf(deepLinkUri.getQueryParameter("chatActivityChatSessionTbId"));
            boolean isGroup = Boolean.valueOf(deepLinkUri.getQueryParameter("chatActivityChatSessionIsGroup"));

            Contact contact = null;
            Group group = null;

            activityIntent = new Intent(context, ChatActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse an existing instance of this activity in
            // the task and close the activities above it, instead of stacking a second copy.
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (isGroup) {
                // Groups are looked up by the session's id plus the link's id; the participant is
                // then serialized to JSON through the data store and passed as EXTRA_PARTICIPANT.
                group = application.getGroupStore().findGroup(connectionProfile.getTbId(), chatSessionTbId);
                if (group == null) {
                    throw new IllegalArgumentException();
                }

                activityIntent.putExtra("EXTRA_PARTICIPANT",
                        ServiceLocator.getDataStore().toJson(group));
                activityIntent.putExtra("EXTRA_IS_GROUP", true);
            } else {
                // Contacts come from the message store's map for the current session, keyed by the
                // link's id; a missing key returns null and is treated as a failure.
                contact = application.getMessageStore().getContactMap(connectionProfile.getTbId()).get(chatSessionTbId);
                if (contact == null) {
                    throw new IllegalArgumentException();
                }

                activityIntent.putExtra("EXTRA_PARTICIPANT",
                        ServiceLocator.getDataStore().toJson(contact));
                activityIntent.putExtra("EXTRA_IS_GROUP", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The intent may already exist when a later lookup fails, so it is cleared here to
            // return null rather than an incomplete intent.
            activityIntent = null;
        }

        return activityIntent;
    }

    public static Intent buildContactDetailIntent(Context context, TeamworkApplication application, Uri deepLinkUri) {
        // Same pattern as the chat builder: it needs a session, a numeric
        // contactDetailActivityTbId and a contact found under that id, and any miss returns null.
        Intent activityIntent = null;
        try {
            ConnectionProfile connectionProfile = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
            if (connectionProfile == null) {
                throw new IllegalArgumentException();
            }

            int tbId = Integer.valueOf(deepLinkUri.getQueryParameter("contactDetailActivityTbId"));
            Contact contact = application.getMessageStore().getContactMap(connectionProfile.getTbId()).get(tbId);
            if (contact == null) {
                throw new IllegalArgumentException();
            }

            activityIntent = new Intent(context, ContactDetailActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("EXTRA_CONTACT",
                    ServiceLocator.getDataStore().toJson(contact));
        } catch (Exception e) {
            e.printStackTrace();
            activityIntent = null;
        }
        return activityIntent;
    }

    public static Intent buildGroupDetailIntent(Context context, TeamworkApplication application, Uri deepLinkUri) {
        // Needs a session, a numeric groupDetailActivityTbId and a group found for that session;
        // otherwise it returns null.
        Intent activityIntent = null;
        try {
            ConnectionProfile connectionProfile = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
            if (connectionProfile == null) {
                throw new IllegalArgumentException();
            }

            int tbId = Integer.valueOf(deepLinkUri.getQueryParameter("groupDetailActivityTbId"));
            Group group = application.getGroupStore().findGroup(connectionProfile.getTbId(), tbId);
            if (group == null) {
                throw new IllegalArgumentException();
            }

            activityIntent = new Intent(context, GroupDetailActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("EXTRA_GROUP",
                    ServiceLocator.getDataStore().toJson(group));
        } catch (Exception e) {
            e.printStackTrace();
            activityIntent = null;
        }

        return activityIntent;
    }

    public static Intent buildPaymentHistoryIntent(Context context, TeamworkApplication application, Uri deepLinkUri) {
        // Opens the screen only while a session exists, although the profile is not read further.
        // A missing or non-numeric paymentHistoryActivityTransactionId throws and yields null.
        Intent activityIntent = null;
        try {
            ConnectionProfile connectionProfile = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
            if (connectionProfile == null) {
                throw new IllegalArgumentException();
            }

            int transactionId = Integer.valueOf(deepLinkUri.getQueryParameter("paymentHistoryActivityTransactionId"));

            activityIntent = new Intent(context, PaymentHistoryActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("EXTRA_TRANSACTION_ID", transactionId);
        } catch (Exception e) {
            e.printStackTrace();
            activityIntent = null;
        }

        return activityIntent;
    }

    public static Intent buildNoticeIntent(Context context, TeamworkApplication application, Uri deepLinkUri) {
        // Both notice values are passed through as strings without any checks; an absent parameter
        // becomes a null extra rather than a failure.
        Intent activityIntent = null;
        try {
            ConnectionProfile connectionProfile = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
            if (connectionProfile == null) {
                throw new IllegalArgumentException();
            }

            String noticeId = deepLinkUri.getQueryParameter("noticeActivityNoticeId");
            String noticeUrl = deepLinkUri.getQueryParameter("noticeActivityNoticeUrl");

            activityIntent = new Intent(context, NoticeActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activityIntent.putExtra("EXTRA_NOTICE_ID", noticeId);
            activityIntent.putExtra("EXTRA_NOTICE_URL", noticeUrl);
        } catch (Exception e) {
            e.printStackTrace();
            activityIntent = null;
        }
        return activityIntent;
    }

    public static Intent buildHabWebViewIntent(Context context, Uri deepLinkUri) {
        // A missing habWebViewActivityUrl makes URLDecoder.decode throw, which returns null. The
        // address is decoded once, and then UrlBuilder's web parameters are appended to it before
        // it goes to the web view.
        Intent activityIntent = null;
        try {
            ConnectionProfile connectionProfile = SessionStore.getCurrentSessionInfo(context.getApplicationContext());
            if (connectionProfile == null) {
                throw new IllegalArgumentException();
            }

            String habAppUrl = deepLinkUri.getQueryParameter("habWebViewActivityUrl");
            String habAppUrlTitle = deepLinkUri.getQueryParameter("habWebViewActivityUrlTitle");
            String appKey = deepLinkUri.getQueryParameter("habWebViewActivityAppKey");
            String appToken = deepLinkUri.getQueryParameter("habWebViewActivityAppToken");

            habAppUrl = URLDecoder.decode(habAppUrl, "utf-8");

            // The link's key and token are used only as a pair. If either one is empty, both come
            // from the session, so a link with a key but no token is sent with the session's key
            // and token.
            if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appToken)) {
                appKey = connectionProfile.getAppKey();
                appToken = connectionProfile.getTokenValue();
            }

            HashMap<String, String> params = new HashMap<>();
            params.putAll(UrlBuilder.buildWebParams(context.getApplicationContext()));
            habAppUrl = UrlBuilder.appendParams(habAppUrl, params);

            activityIntent = new Intent(context, HABWebViewActivity.class);
            activityIntent.putExtra("EXTRA_WEB_URL", habAppUrl);
            if (!TextUtils.isEmpty(habAppUrlTitle)) {
                activityIntent.putExtra("EXTRA_WEB_TITLE", habAppUrlTitle);
            }
            activityIntent.putExtra("EXTRA_HEADER_PARAMS", UrlBuilder.buildHeaderParams(appKey, appToken));
            activityIntent.putExtra("EXTRA_MENU_ID", -1);
            activityIntent.putExtra("EXTRA_IS_SHOW_PROGRESS", true);
        } catch (Exception e) {
            e.printStackTrace();
            activityIntent = null;
        }

        return activityIntent;
    }
    //endregion

    //region Other App Entry point
    public static boolean isValidDeepLink(Intent activityIntent) {
        // Passes when the intent carries data and its string decodes as UTF-8 percent-encoding. A
        // malformed escape such as "%zz" raises IllegalArgumentException and gives false. The
        // decoded text is discarded, because only the check matters.
        if (activityIntent == null || activityIntent.getData() == null) return false;

        Uri deepLinkUri = activityIntent.getData();

        try {
            URLDecoder.decode(deepLinkUri.toString(), "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static String buildHabWebViewNavigationUrl(Intent activityIntent, int appId) {
        // activityIntent is read directly, so callers must pass a non-null intent; an intent
        // without data yields null.
        if (activityIntent.getData() == null) {
            return null;
        }

        String deepLinkUrl = activityIntent.getData().toString();

        try {
            // If decoding fails, the raw data string is kept and checked below unchanged.
            deepLinkUrl = URLDecoder.decode(activityIntent.getData().toString(), "utf-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Another app's address opens in the web view, which sends the session's key and token,
        // only on the app's own server.
        Uri page = Uri.parse(deepLinkUrl);
        Uri server = Uri.parse(ApiUrls.baseUrl);
        if (!TextUtils.equals(page.getScheme(), server.getScheme()) || !TextUtils.equals(page.getHost(), server.getHost())) {
            return null;
        }

        // The accepted address becomes habWebViewActivityUrl in a navigation link, so
        // handleNavigation later opens MainActivity with the web view on top.
        HashMap<String, String> params = new HashMap<>();
        params.put("habWebViewActivityUrl", deepLinkUrl);
        return DeepLinkHandler.buildNavigationUrl(appId,
                ActivityNames.HAB_WEB_VIEW_ACTIVITY, params);
    }

    public static Intent resolveDeepLinkIntent(Context context, Intent activityIntent, int appId) {
        // Only custom urls that launch the HAB WebView are supported.
        String deepLinkUrl = buildHabWebViewNavigationUrl(activityIntent, appId);
        // When no navigation link can be built (no data or a foreign address), the incoming intent
        // is returned unchanged.
        if (TextUtils.isEmpty(deepLinkUrl)) return activityIntent;

        // Otherwise a new intent to MainActivity carries the navigation link under
        // EXTRA_DEEP_LINK_NAVIGATION in place of the original intent.
        Intent newIntent = new Intent(context, MainActivity.class);
        newIntent.putExtra("EXTRA_DEEP_LINK_NAVIGATION", deepLinkUrl);

        return newIntent;
    }
    //endregion
}
