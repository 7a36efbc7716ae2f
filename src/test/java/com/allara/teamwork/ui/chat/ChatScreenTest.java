package com.allara.teamwork.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.app.TeamworkApplicationTest;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import teamwork.start.AppTest;
import unnamed.AppConfig;
import unnamed.ArticleMessage;
import unnamed.AttachmentPickerDialog;
import unnamed.ChatKey;
import unnamed.Contact;
import unnamed.FriendMessage;
import unnamed.LocalMessageCounter;
import unnamed.ChatMessage;
import unnamed.OutgoingMessage;
import unnamed.ProvisioningUpdater;
import unnamed.ServiceLocator;
import unnamed.TextMessage;

/** The chat screen as IntentHelper.openChat opens it, for a signed-in account (1001) and contact bob (1002). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TeamworkApplicationTest.StoredSessionApp.class)
public class ChatScreenTest {

    private static final int BOB = 1002;
    private TeamworkApplication app;
    private final ChatKey chat = new ChatKey(BOB, false);

    @Before
    public void start() {
        app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The extras IntentHelper.openChat puts for a one-to-one chat. */
    private ChatActivity openChat() {
        Intent i = new Intent(app, ChatActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("EXTRA_IS_GROUP", false);
        i.putExtra("EXTRA_PARTICIPANT", ServiceLocator.getDataStore().toJson(
                new Contact(BOB, "bob", "Bob", null, new HashMap<String, String>(), new HashMap<String, String>())));
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, i).setup();
        return controller.get();
    }

    private static TextMessage text(String content) {
        TextMessage body = new TextMessage("tb_text", (JSONObject) null);
        body.setContent(content);
        return body;
    }

    /** Idles the main looper until some list row shows the text (background loads post back to it). */
    private static boolean waitForRow(ChatActivity activity, String text) throws InterruptedException {
        RecyclerView list = activity.findViewById(R.id.chat_message_list);
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            if (showsText(list, text)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private void storeIncoming(long id, String content, long time) {
        app.getConversationDb().insertMessage(chat, new FriendMessage(BigInteger.valueOf(id), 0, BOB, 1001, BOB, false,
                2, (short) 0, new Date(time), text(content), null, true));
    }

    /** Stores an outgoing text to bob whose sending failed, as the chat keeps one. */
    static void storeUnsent(TeamworkApplication app, ChatKey chat, String content) {
        OutgoingMessage unsent = new OutgoingMessage();
        unsent.setMessageKey(ChatMessage.MessageKey.fromSequence(LocalMessageCounter.nextLocalId(app)));
        unsent.setLocalId(BOB);
        unsent.setSenderId(1001);
        unsent.setReceiverId(BOB);
        unsent.setTimestamp(new Date());
        unsent.setContent(text(content));
        unsent.setStatus(0);
        app.getConversationDb().insertMessage(chat, unsent);
    }

    /** Finds the list row showing the text. */
    private static View rowShowing(ChatActivity activity, String text) {
        RecyclerView list = activity.findViewById(R.id.chat_message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (showsText(list.getChildAt(i), text)) return list.getChildAt(i);
        }
        return null;
    }

    /** Long-presses the row to select it, then taps the action-mode button with the title. */
    private static void selectAndTap(ChatActivity activity, String rowText, String action) {
        rowShowing(activity, rowText).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, action,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Messages stored for the chat show as rows when it opens. */
    @Test
    public void opensChatWithStoredHistory() throws Exception {
        long now = System.currentTimeMillis();
        storeIncoming(501, "hi alice", now - 60000);
        storeIncoming(502, "lunch at noon?", now - 30000);

        ChatActivity activity = openChat();

        assertTrue(waitForRow(activity, "hi alice"));
        assertTrue(waitForRow(activity, "lunch at noon?"));
    }

    /** Text typed into the input panel and sent is stored as an outgoing text and shown in the list. */
    @Test
    public void sendsTypedText() throws Exception {
        ChatActivity activity = openChat();
        shadowOf(Looper.getMainLooper()).idle();

        EditText input = activity.findViewById(R.id.pais);
        input.setText("see you at noon");
        activity.findViewById(R.id.btn_send).performClick();
        assertEquals("", input.getText().toString());

        ChatMessage stored = null;
        for (int i = 0; i < 100 && stored == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            stored = app.getConversationDb().findLatest(chat);
        }
        assertTrue(stored instanceof OutgoingMessage);
        assertEquals("see you at noon", ((TextMessage) stored.getContent()).getContent());
        assertTrue(waitForRow(activity, "see you at noon"));
    }

    /** A long-pressed text row, copied from the action mode, lands on the clipboard. */
    @Test
    public void copiesSelectedMessage() throws Exception {
        storeIncoming(501, "hi alice", System.currentTimeMillis() - 60000);
        ChatActivity activity = openChat();
        assertTrue(waitForRow(activity, "hi alice"));

        selectAndTap(activity, "hi alice", "Copy");

        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi alice", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** Replying to a selected message sends the typed text with the quoted message attached. */
    @Test
    public void repliesToSelectedMessage() throws Exception {
        storeIncoming(501, "hi alice", System.currentTimeMillis() - 60000);
        ChatActivity activity = openChat();
        assertTrue(waitForRow(activity, "hi alice"));

        selectAndTap(activity, "hi alice", "Reply");
        EditText input = activity.findViewById(R.id.pais);
        input.setText("sure");
        activity.findViewById(R.id.btn_send).performClick();

        ChatMessage stored = null;
        for (int i = 0; i < 100 && !(stored instanceof OutgoingMessage); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            stored = app.getConversationDb().findLatest(chat);
        }
        assertEquals("sure", ((TextMessage) stored.getContent()).getContent());
        JSONObject reply = stored.getContent().getReply();
        assertEquals("501", reply.getString("id"));
        assertEquals("hi alice", reply.getJSONObject("meta").getString("content"));
    }

    /** A long-pressed message, deleted and confirmed, leaves the list and the store. */
    @Test
    public void deletesSelectedMessage() throws Exception {
        long now = System.currentTimeMillis();
        storeIncoming(501, "hi alice", now - 60000);
        storeIncoming(502, "lunch at noon?", now - 30000);
        // The application config a provisioning sync leaves behind; recall is not enabled in it.
        ProvisioningUpdater.writeAccountFile(app, 1001, new AppConfig("Teamwork", null,
                new ConcurrentHashMap<>(), new ConcurrentHashMap<>()), "applicationConfig.json");
        ChatActivity activity = openChat();
        assertTrue(waitForRow(activity, "hi alice"));

        selectAndTap(activity, "hi alice", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rowShowing(activity, "hi alice"));
        assertTrue(waitForRow(activity, "lunch at noon?"));

        int left = -1;
        for (int i = 0; i < 100 && left != 1; i++) {
            Thread.sleep(50);
            left = app.getConversationDb().findRecent(chat, 0, 10).size();
        }
        assertEquals(1, left);
        assertEquals("lunch at noon?", ((TextMessage) app.getConversationDb().findLatest(chat).getContent()).getContent());
    }

    /** Deleting one of two unsent messages leaves the other in the list and the store. */
    @Test
    public void deletingOneUnsentMessageKeepsTheOther() throws Exception {
        storeUnsent(app, chat, "first draft");
        storeUnsent(app, chat, "second draft");
        ProvisioningUpdater.writeAccountFile(app, 1001, new AppConfig("Teamwork", null,
                new ConcurrentHashMap<>(), new ConcurrentHashMap<>()), "applicationConfig.json");
        ChatActivity activity = openChat();
        assertTrue(waitForRow(activity, "first draft"));

        selectAndTap(activity, "first draft", "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(rowShowing(activity, "first draft"));

        int left = -1;
        for (int i = 0; i < 100 && left != 1; i++) {
            Thread.sleep(50);
            left = app.getConversationDb().findRecent(chat, 0, 10).size();
        }
        assertEquals(1, left);
        assertEquals("second draft", ((TextMessage) app.getConversationDb().findLatest(chat).getContent()).getContent());
    }

    /** A link typed without a scheme gets no page to fetch, and the composer's preview card says so. */
    @Test
    public void linkWithoutSchemeEndsInNoPreview() throws Exception {
        ChatActivity activity = openChat();
        EditText input = activity.findViewById(R.id.pais);
        input.setText("see example.com");
        TextView title = activity.findViewById(R.id.link_preview_title);
        String none = activity.getString(R.string.tb_message_composer_link_preview_none);
        for (int i = 0; i < 100 && !none.contentEquals(title.getText()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(none, title.getText().toString());
    }

    /**
     * A form's "more" row opens the list of all its attachments; when the system ends the app
     * while the list shows, the chat comes back from its saved state without it.
     */
    @Test
    public void attachmentListClosesWhenTheChatComesBackAfterTheProcessEnds() throws Exception {
        StringBuilder files = new StringBuilder();
        for (int i = 1; i <= 4; i++) {
            files.append(i > 1 ? "," : "").append("{\"contentType\":\"application/pdf\",\"name\":\"part").append(i)
                    .append(".pdf\",\"url\":\"http://localhost/part").append(i).append(".pdf\",\"size\":10}");
        }
        app.getConversationDb().insertMessage(chat, new FriendMessage(BigInteger.valueOf(7), 0, BOB, 1001, BOB, false,
                2, (short) 0, new Date(), new ArticleMessage("{\"type\":7,\"meta\":{\"version\":2,\"subject\":\"Agenda\","
                + "\"attachments\":[" + files + "]}}"), null, true));
        ChatActivity activity = openChat();
        String more = activity.getString(R.string.txt_and_more, 2);
        assertTrue(waitForRow(activity, more));
        ArrayList<View> found = new ArrayList<>();
        activity.findViewById(R.id.chat_message_list).findViewsWithText(found, more, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AttachmentPickerDialog));

        ActivityController<ChatActivity> restored = AppTest.restartFromSavedState(activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : restored.get().getSupportFragmentManager().getFragments()) {
            assertFalse(fragment instanceof AttachmentPickerDialog);
        }
        restored.pause().stop().destroy();
    }
}
