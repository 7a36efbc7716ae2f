package com.allara.teamwork.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.EditText;

import androidx.core.app.JobIntentService;

import com.allara.teamwork.R;
import com.allara.teamwork.base.service.TeamworkService;
import com.allara.teamwork.notification.fcm.FcmMessagingService;
import com.allara.teamwork.notification.operation.NotificationDismissIntentService;
import com.allara.teamwork.notification.operation.NotificationReplyIntentService;
import com.allara.teamwork.receiver.AdHocAlarmService;
import com.allara.teamwork.receiver.RecallTaskIntentService;
import com.allara.teamwork.sso.SsoHandler;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.contact.ContactDetailActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.notice.NoticeActivity;
import com.allara.teamwork.ui.setting.device.DeviceWipeActivity;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


import teamwork.start.AppHost;
import teamwork.start.AppTest;
import unnamed.ChatKey;
import unnamed.DeepLinkHandler;
import unnamed.PermissionKind;
import unnamed.ProvisioningUpdater;
import unnamed.SessionStore;

/**
 * The app's background work, from its start signed in as alice against the stand-in server; the
 * host (Robolectric) plays Android's part: it posts notifications, fires alarms and runs jobs.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTest {
    private static final int ALICE = 1001;
    private static final int BOB = 1002;
    private final TeamworkApplication app = (TeamworkApplication) RuntimeEnvironment.getApplication();

    /** From the launcher, alice signs in; returns the main screen once the message socket is up. */
    private Activity signIn() throws Exception {
        signIn("alice", "alice-pass");
        Activity main = host.waitUntil(() -> host.top() instanceof MainActivity && server.isOnline(ALICE), 30000);
        assertTrue(String.valueOf(main), main instanceof MainActivity && server.isOnline(ALICE));
        return main;
    }

    /** Bob's device sends to alice through the server's API; meta is the message JSON. */
    private static void sendAsBob(JSONObject meta) throws Exception {
        sendAsBob(ALICE, 0, meta);
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The alarm set with a broadcast whose action ends so, or null. */
    private ShadowAlarmManager.ScheduledAlarm alarm(String actionSuffix) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            String action = a.operation == null ? null : shadowOf(a.operation).getSavedIntent().getAction();
            if (action != null && action.endsWith(actionSuffix)) {
                return a;
            }
        }
        return null;
    }

    /** The host runs a job the app enqueued, as the job scheduler does. */
    private void runJob(Class<? extends JobIntentService> type, Intent work) throws Exception {
        JobIntentService service = Robolectric.setupService(type);
        Method handle = type.getDeclaredMethod("onHandleWork", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service, work);
    }

    @Test
    public void messagesInBackgroundPostOneChatNotificationThatOpensTheChatAndWhoseDismissClearsItsRows() throws Exception {
        Notification shown = notifiedInBackground("are you there?", "call me back");

        Activity chat = host.launch(shadowOf(shown.contentIntent).getSavedIntent());
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        assertTrue(chat.getIntent().getStringExtra("EXTRA_PARTICIPANT").contains("Bob Lee"));

        shown.deleteIntent.send();
        host.settle();
        runJob(NotificationDismissIntentService.class, new Intent().putExtras(shadowOf(shown.deleteIntent).getSavedIntent()));
        assertEquals(0, app.getNotificationHelper().loadNotifications(ALICE, BOB, false).size());
    }

    @Test
    public void eachChatsNotificationOpensItsOwnChat() throws Exception {
        signIn();
        host.closeAll();
        sendAsBob(text("from bob"));
        host.waitUntil(() -> posted().size() == 1, 20000);
        sendAsBob(500, 1, text("to the class"));
        host.waitUntil(() -> posted().size() == 2, 20000);
        assertEquals(2, posted().size());
        for (Notification shown : posted()) {
            String chat = host.launch(shadowOf(shown.contentIntent).getSavedIntent()).getIntent().getStringExtra("EXTRA_PARTICIPANT");
            String title = shadowOf(shown).getContentTitle().toString();
            assertTrue(title + " opened " + chat, chat.contains(title.contains("Class 3A") ? "Class 3A" : "Bob Lee"));
            host.closeAll();
        }
    }

    @Test
    public void noticePushTappedOpensTheNoticeWhichIsThenReadAtTheServer() throws Exception {
        signIn();
        SessionStore.setGcmEnableSetting(app, true);
        host.closeAll();
        Map<String, String> data = new HashMap<>();
        data.put("tbId", String.valueOf(ALICE));
        data.put("eventType", "[\"notice\"]");
        data.put("notice", new JSONObject().put("id", "n-1").put("name", "Welcome").put("url", server.baseUrl() + "public/notice-1").toString());
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());
        assertEquals(1, posted().size());

        Activity page = host.launch(shadowOf(posted().get(0).contentIntent).getSavedIntent());
        assertTrue(AppHost.describe(page), page instanceof HABWebViewActivity);
        page.finish();
        assertTrue(String.valueOf(host.settle()), host.top() instanceof NoticeActivity);
        host.waitUntil(() -> noticeStatus("n-1") == 40, 10000);
        assertEquals(40, noticeStatus("n-1"));
    }

    /** Bob's texts, posted while alice's app is in the background; returns the chat's notification. */
    private Notification notifiedInBackground(String... texts) throws Exception {
        signIn();
        host.closeAll();
        for (String t : texts) {
            sendAsBob(text(t));
        }
        host.waitUntil(() -> posted().size() == 1 && app.getNotificationHelper().loadNotifications(ALICE, BOB, false).size() == texts.length, 20000);
        assertEquals(1, posted().size());
        assertEquals(texts.length, app.getNotificationHelper().loadNotifications(ALICE, BOB, false).size());
        return posted().get(0);
    }

    @Test
    public void replyTypedIntoTheChatNotificationReachesBobThroughTheServer() throws Exception {
        Notification shown = notifiedInBackground("lunch today?");
        Notification.Action reply = shown.actions[0];
        assertEquals(app.getString(R.string.notification_action_reply), reply.title.toString());

        // the system adds the typed text to the action's intent and the job scheduler runs the work
        Intent work = new Intent(shadowOf(reply.actionIntent).getSavedIntent());
        Bundle typed = new Bundle();
        typed.putCharSequence(reply.getRemoteInputs()[0].getResultKey(), "on my way");
        android.app.RemoteInput.addResultsToIntent(reply.getRemoteInputs(), work, typed);
        runJob(NotificationReplyIntentService.class, work);

        assertTrue(server.framesQueuedFor(BOB).stream().anyMatch(f -> f.text().contains("on my way")));
        assertEquals(0, app.getNotificationHelper().loadNotifications(ALICE, BOB, false).size());
    }

    @Test
    public void messageWithDeleteTimerSetsTheAlarmWhichDeletesItWhenItFires() throws Exception {
        signIn();
        long at = System.currentTimeMillis() + 8000;
        sendAsBob(text("self-destructs").put("timertask", new JSONObject().put("date",
                new JSONObject().put("value", at).put("actions", new JSONObject().put("type", "delete")))));
        host.waitUntil(() -> alarm(".action.message.timertask") != null, 20000);
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(".action.message.timertask");
        assertEquals(at, alarm.triggerAtTime);
        assertEquals(1, app.getConversationDb().findLatest(new ChatKey(BOB, false)).getStatus());

        // the alarm goes off: its broadcast reaches the app's receiver, which enqueues the job
        Thread.sleep(Math.max(0, at - System.currentTimeMillis()));
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        host.settle();
        runJob(RecallTaskIntentService.class, new Intent().putExtras(shadowOf(alarm.operation).getSavedIntent()));
        host.waitUntil(() -> app.getConversationDb().findLatest(new ChatKey(BOB, false)).getStatus() == 6, 10000);
        assertEquals(6, app.getConversationDb().findLatest(new ChatKey(BOB, false)).getStatus());
        // its notification no longer shows the text
        String recalled = app.getString(R.string.Recall_Message_Friend);
        host.waitUntil(() -> posted().size() == 1 && recalled.equals(String.valueOf(shadowOf(posted().get(0)).getContentText())), 10000);
        assertEquals(recalled, String.valueOf(shadowOf(posted().get(0)).getContentText()));
    }

    @Test
    public void chatWrittenToIsPublishedAsShortcutThatOpensTheChat() throws Exception {
        sendAsBob(text("hi alice"));
        Activity main = signIn();
        Activity chat = tapUntil(() -> {
            View line = findText(main.getWindow().getDecorView(), "hi alice");
            return line == null ? null : (View) line.getParent();
        }, () -> host.top() instanceof ChatActivity);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        ((EditText) chat.findViewById(R.id.pais)).setText("see you");
        chat.findViewById(R.id.btn_send).performClick();
        // the text box is cleared as the send is taken, and the conversation recorded
        host.waitUntil(() -> ((EditText) chat.findViewById(R.id.pais)).length() == 0, 10000);
        chat.finish();

        ShortcutManager shortcuts = app.getSystemService(ShortcutManager.class);
        host.waitUntil(() -> !shortcuts.getDynamicShortcuts().isEmpty(), 20000);
        ShortcutInfo shortcut = shortcuts.getDynamicShortcuts().get(0);
        assertEquals(ALICE + "_" + BOB, shortcut.getId());
        assertEquals("Bob Lee", shortcut.getShortLabel().toString());
        host.closeAll();
        Activity opened = host.launch(shortcut.getIntent());
        assertTrue(String.valueOf(opened), opened instanceof ChatActivity);
        assertTrue(opened.getIntent().getStringExtra("EXTRA_PARTICIPANT").contains("Bob Lee"));
    }

    @Test
    public void wipeOrderFromTheServerWipesAccountFilesAndDatabasesAndEndsOnLogin() throws Exception {
        signIn();
        File accountFiles = new File(ProvisioningUpdater.getAccountFolder(app, ALICE));
        assertTrue(app.getDatabasePath(ALICE + "_conversations.db").exists() && accountFiles.exists());
        server.refuseHandshakes(ALICE, 5);
        try {
            server.disconnect(ALICE);
            Activity wipe = host.waitUntil(() -> host.top() instanceof DeviceWipeActivity
                    && host.top().findViewById(R.id.device_wipe_done_button).isShown(), 30000);
            assertTrue(String.valueOf(wipe), wipe instanceof DeviceWipeActivity);
            assertTrue(wipe.findViewById(R.id.device_wipe_done_button).isShown());
        } finally {
            server.refuseHandshakes(ALICE, 0);
        }
        assertFalse(app.getDatabasePath(ALICE + "_conversations.db").exists());
        assertFalse(accountFiles.exists());

        host.top().findViewById(R.id.device_wipe_done_button).performClick();
        assertTrue(String.valueOf(host.top()), host.settle() instanceof LoginActivity);
    }

    @Test
    public void recallPushShowsTheRecallTextUnderTheSendersName() throws Exception {
        signIn();
        SessionStore.setGcmEnableSetting(app, true);
        // FCM's part: the recall push for bob's message arrives
        Map<String, String> data = new HashMap<>();
        data.put("tbId", String.valueOf(ALICE));
        data.put("eventType", "[\"messageStateChange\"]");
        data.put("messageStateChange", new JSONObject().put("messageId", "1000").put("state", 4).toString());
        data.put("senderId", String.valueOf(BOB));
        data.put("receiverId", String.valueOf(ALICE));
        data.put("receiverType", "0");
        Robolectric.setupService(FcmMessagingService.class).onMessageReceived(new RemoteMessage.Builder("app").setData(data).build());

        assertEquals(1, posted().size());
        assertEquals("Bob Lee", shadowOf(posted().get(0)).getContentTitle().toString());
        assertEquals("Recalled a message", shadowOf(posted().get(0)).getContentText().toString());
    }

    @Test
    public void deepLinksOpenContactAndGroupDetail() throws Exception {
        signIn();
        HashMap<String, String> contact = new HashMap<>();
        contact.put("contactDetailActivityTbId", String.valueOf(BOB));
        Activity shown = host.launch(new Intent(app, MainActivity.class).putExtra("EXTRA_DEEP_LINK_NAVIGATION",
                DeepLinkHandler.buildNavigationUrl(ALICE, DeepLinkHandler.ActivityNames.CONTACT_DETAIL_ACTIVITY, contact)));
        assertTrue(String.valueOf(shown), shown instanceof ContactDetailActivity);
        assertTrue(shown.getIntent().getStringExtra("EXTRA_CONTACT").contains("Bob Lee"));

        HashMap<String, String> group = new HashMap<>();
        group.put("groupDetailActivityTbId", "500");
        shown = host.launch(new Intent(app, MainActivity.class).putExtra("EXTRA_DEEP_LINK_NAVIGATION",
                DeepLinkHandler.buildNavigationUrl(ALICE, DeepLinkHandler.ActivityNames.GROUP_DETAIL_ACTIVITY, group)));
        assertTrue(String.valueOf(shown), shown instanceof GroupDetailActivity);
        assertTrue(shown.getIntent().getStringExtra("EXTRA_GROUP").contains("Class 3A"));
    }

    @Test
    public void credentialRecheckOfAnAccountWithoutAuthTokenEndsTheSessionWhenThePasswordNoLongerHolds() throws Exception {
        server.setConfiguration("enableSSOReverifyCredential", "Y");
        server.setConfiguration("ssoReverifyCredentialPeriod", "1000");
        try {
            signIn();
            assertTrue(SessionStore.getCurrentSessionInfo(app).getAuthToken().isEmpty());
            // the app starts again with this session: the system connects it to its service anew
            ComponentName name = new ComponentName(app, TeamworkService.class);
            IBinder binder = app.getService().onBind(new Intent(app, TeamworkService.class));
            for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
                connection.onServiceConnected(name, binder);
            }
            ShadowAlarmManager.ScheduledAlarm alarm = alarm(SsoHandler.ACTION_AUTHENTICATE_USER);
            assertTrue(alarm != null && alarm.triggerAtTime > System.currentTimeMillis());

            server.setPassword("alice", "changed-pass");
            shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(alarm);
            host.settle();
            runJob(AdHocAlarmService.class, new Intent().putExtras(shadowOf(alarm.operation).getSavedIntent()));
            host.waitUntil(() -> app.getSessionState() == TeamworkApplication.SessionState.Unlinked, 20000);
            assertEquals(TeamworkApplication.SessionState.Unlinked, app.getSessionState());
        } finally {
            server.setPassword("alice", "alice-pass");
            server.setConfiguration("enableSSOReverifyCredential", "false");
            server.setConfiguration("ssoReverifyCredentialPeriod", "0");
        }
    }
}
