package com.allara.teamwork.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import teamwork.server.StubServer;
import teamwork.start.AppHost;
import unnamed.ChatKey;
import unnamed.IntentHelper;
import unnamed.Message3;
import unnamed.OutgoingMessage;
import unnamed.PermissionKind;

/** Chat jobs from the app's start, signed in as alice against the stand-in server, chatting with bob. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    private static final int BOB = 1002;
    private static StubServer server;
    private final AppHost host = new AppHost();
    private final ChatKey chat = new ChatKey(BOB, false);

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void closeApp() {
        host.closeAll();
        app().stopConnection();
    }

    private static TeamworkApplication app() {
        return (TeamworkApplication) RuntimeEnvironment.getApplication();
    }

    /** Signs in as alice from the launcher, then opens the chat with bob as the app's contact rows do. */
    private ChatActivity openChatWithBob() throws InterruptedException {
        shadowOf(app()).grantPermissions(PermissionKind.Login.getPermissions());
        Activity login = host.launch(host.launcherIntent());
        ((EditText) login.findViewById(R.id.login_username_input)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("alice-pass");
        login.findViewById(R.id.login_button).performClick();
        Activity main = host.waitUntil(() -> host.top() instanceof MainActivity, 30000);
        host.waitUntil(() -> server.isOnline(1001), 20000);
        IntentHelper.openChat((AppCompatActivity) main, app(), BOB, false, null, false);
        Activity top = host.waitUntil(() -> host.top() instanceof ChatActivity, 20000);
        assertTrue(String.valueOf(top), top instanceof ChatActivity);
        return (ChatActivity) top;
    }

    /** The server's copy of the latest message alice sent in the chat, once the server has acknowledged it. */
    private Map<String, Object> sentToServer() throws InterruptedException {
        Message3[] latest = new Message3[1];
        host.waitUntil(() -> {
            latest[0] = app().getConversationDb().findLatest(chat);
            return latest[0] instanceof OutgoingMessage && latest[0].getMessageId() != null
                    && server.message(latest[0].getMessageId().longValue()) != null;
        }, 30000);
        assertTrue(String.valueOf(latest[0]), latest[0] instanceof OutgoingMessage && latest[0].getMessageId() != null);
        Map<String, Object> stored = server.message(latest[0].getMessageId().longValue());
        assertNotNull(stored);
        assertEquals(BOB, ((Number) stored.get("receiverId")).intValue());
        return stored;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(Map<String, Object> message) {
        return (Map<String, Object>) message.get("meta");
    }

    /** Opens the attachment panel from the toolbar and taps one of its items. */
    private static void attach(ChatActivity activity, int item) {
        shadowOf(activity).clickMenuItem(R.id.action_attach);
        assertTrue(activity.findViewById(R.id.panel_attachment).isShown());
        activity.findViewById(item).performClick();
    }

    /** J13: a photo taken with the camera, previewed and sent, reaches the server as an image file. */
    @Test
    public void cameraPhotoIsSent() throws Exception {
        ChatActivity activity = openChatWithBob();
        shadowOf(app()).grantPermissions(PermissionKind.Camera.getPermissions());
        attach(activity, R.id.btn_camera);

        // the camera app's part: it writes the photo where it was asked to and answers OK
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // (the descriptor stays open: closing it needs reflection the JDK refuses under Robolectric)
        FileOutputStream out = new FileOutputStream(app().getContentResolver().openFileDescriptor(output, "w").getFileDescriptor());
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.flush();
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Activity preview = host.settle();
        shadowOf(preview).clickMenuItem(R.id.action_done);
        host.settle();

        Map<String, Object> sent = sentToServer();
        assertEquals(3, ((Number) meta(sent).get("type")).intValue());
        List<?> files = (List<?>) meta(sent).get("file");
        assertTrue(String.valueOf(files), ((Map<?, ?>) files.get(0)).get("contentType").toString().startsWith("image/"));
    }
}
