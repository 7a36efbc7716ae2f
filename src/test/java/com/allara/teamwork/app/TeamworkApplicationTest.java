package com.allara.teamwork.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.allara.teamwork.base.service.TeamworkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.AccessToken;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.ExtendedMessage;
import unnamed.FileEncryptor;
import unnamed.LabeledPosition;
import unnamed.SocketMessage;
import unnamed.ChatMessage;
import unnamed.MessageDecoder;
import unnamed.MessageEncoder;
import unnamed.OutgoingMessage;
import unnamed.PacketChunk;
import unnamed.PacketSplitter;
import unnamed.SessionStore;
import unnamed.TextMessage;

/** The app's process start, as the manifest creates it, with and without a stored session. */
@RunWith(RobolectricTestRunner.class)
public class TeamworkApplicationTest {

    /** Stores a signed-in session before the app starts, as an earlier sign-in would have left it. */
    public static class StoredSessionApp extends TeamworkApplication {
        @Override
        public void onCreate() {
            FileEncryptor.context = getApplicationContext();
            SessionStore.setCurrentSessionInfo(this, new ConnectionProfile(1001, "app-key",
                    new AccessToken(1001, "access-token"), "alice", "alice-pass", null, "127.0.0.1", false,
                    new ArrayList<LabeledPosition>()));
            super.onCreate();
        }
    }

    /** An earlier version's stored session that no longer decodes, as a damaged settings file leaves it. */
    public static class UnreadableStoredSessionApp extends TeamworkApplication {
        @Override
        public void onCreate() {
            getSharedPreferences("SessionData", MODE_PRIVATE).edit().putString("CURRENT_SESSION_INFO", "abcde").commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = UnreadableStoredSessionApp.class)
    public void startsUnlinkedWithUnreadableStoredSession() {
        TeamworkApplication app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        assertEquals(TeamworkApplication.SessionState.Unlinked, app.getSessionState());
    }

    @Test
    public void startsUnlinkedWithoutStoredSession() {
        TeamworkApplication app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        assertEquals(TeamworkApplication.SessionState.Unlinked, app.getSessionState());
        assertNull(app.getConversationDb());
    }

    @Test
    @Config(application = StoredSessionApp.class)
    public void startsLinkedWithStoredSessionAndSendsText() throws Exception {
        TeamworkApplication app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TeamworkApplication.SessionState.Linked, app.getSessionState());
        assertNotNull(app.getConversationDb());
        assertTrue(app.isServiceReady());
        assertEquals(TeamworkService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        ChatKey chat = new ChatKey(1002, false);
        app.getGroupDb().sendText(chat, "first", null, null, null);
        List<ChatMessage> unsent = new ArrayList<>();
        // the user sends the second text after the first is stored
        for (int i = 0; i < 100 && unsent.isEmpty(); i++) {
            Thread.sleep(50);
            unsent = app.getConversationDb().findRecent(chat, 0, 10);
        }
        app.getGroupDb().sendText(chat, "hello bob", null, null, null);
        for (int i = 0; i < 100 && unsent.size() < 2; i++) {
            Thread.sleep(50);
            unsent = app.getConversationDb().findRecent(chat, 0, 10);
        }
        // Each unsent message keeps its own row, keyed by its local sequence.
        assertEquals(2, unsent.size());
        ChatMessage stored = app.getConversationDb().findLatest(chat);
        assertEquals("hello bob", ((TextMessage) stored.getContent()).getContent());

        SocketMessage frame = MessageEncoder.encodeVideoMessage((OutgoingMessage) stored);
        final List<SocketMessage> decoded = new ArrayList<>();
        MessageDecoder decoder = new MessageDecoder(decoded::add);
        for (PacketChunk chunk : PacketSplitter.split(frame)) {
            byte[] bytes = chunk.toBytes();
            PacketChunk received = PacketChunk.parse(bytes);
            received.setPayload(Arrays.copyOfRange(bytes, PacketChunk.HEADER_SIZE, bytes.length));
            decoder.enqueue(received);
        }
        assertEquals(1, decoded.size());
        assertEquals(frame.getSessionId(), decoded.get(0).getSessionId());
        assertTrue(new String(((ExtendedMessage) decoded.get(0)).getExtra(), "UTF-8").contains("hello bob"));
    }
}
