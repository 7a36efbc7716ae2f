package com.allara.teamwork.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.OpenableColumns;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.base.service.AlarmTimerService;
import com.allara.teamwork.ui.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.net.ssl.HttpsURLConnection;

import teamwork.server.Frame;
import teamwork.server.StubServer;
import teamwork.start.AppHost;
import teamwork.start.AppTest;
import com.allara.teamwork.ui.chat.view.mention.MentionPopup;

import unnamed.AttachmentState;
import unnamed.AudioPayload;
import unnamed.AudioState;
import unnamed.ChatKey;
import unnamed.ChatRowData;
import unnamed.IntentHelper;
import unnamed.ChatMessage;
import unnamed.MessageRowData;
import unnamed.OutgoingMessage;
import unnamed.PermissionKind;
import unnamed.PushFileMetaData;

/** Chat jobs from the app's start, signed in as alice against the stand-in server, chatting with bob. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest extends AppTest {
    private static final int BOB = 1002;
    private final ChatKey chat = new ChatKey(BOB, false);

    /** Signs in as alice from the launcher; returns the main screen once the app holds its socket. */
    private Activity signIn() throws InterruptedException {
        signIn("alice", "alice-pass");
        Activity main = host.waitUntil(() -> host.top() instanceof MainActivity, 30000);
        host.waitUntil(() -> server.isOnline(1001), 20000);
        return main;
    }

    private ChatActivity openChatWithBob() throws InterruptedException {
        return openChat(signIn());
    }

    /** Opens the chat with bob as the app's contact rows do. */
    private ChatActivity openChat(Activity main) throws InterruptedException {
        IntentHelper.openChat((AppCompatActivity) main, app(), BOB, false, null, false);
        Activity top = host.waitUntil(() -> host.top() instanceof ChatActivity, 20000);
        assertTrue(String.valueOf(top), top instanceof ChatActivity);
        return (ChatActivity) top;
    }

    /** The meta of the latest message alice sent bob, as the server holds it, once it matches. */
    private Map<String, Object> sentToServer(Predicate<Map<String, Object>> match) throws InterruptedException {
        AtomicReference<Map<String, Object>> meta = new AtomicReference<>();
        host.waitUntil(() -> {
            ChatMessage latest = app().getConversationDb().findLatest(chat);
            Map<String, Object> stored = latest instanceof OutgoingMessage && latest.getMessageId() != null
                    ? server.message(latest.getMessageId().longValue()) : null;
            meta.set(stored != null ? meta(stored) : null);
            return stored != null && ((Number) stored.get("receiverId")).intValue() == BOB && match.test(meta.get());
        }, 30000);
        assertTrue(String.valueOf(meta.get()), meta.get() != null && match.test(meta.get()));
        return meta.get();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> meta(Map<String, Object> message) {
        return (Map<String, Object>) message.get("meta");
    }

    /** The first file of a file message's meta, or an empty map. */
    private static Map<?, ?> file(Map<String, Object> meta) {
        List<?> files = (List<?>) meta.get("file");
        return files == null || files.isEmpty() ? Map.of() : (Map<?, ?>) files.get(0);
    }

    /** The latest activity the screen started for a result with the action (another app's screen). */
    private static ShadowActivity.IntentForResult startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult found = null;
        for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            found = action.equals(next.intent.getAction()) ? next : found;
        }
        assertNotNull(action + " not started", found);
        return found;
    }

    /** Opens the attachment panel from the toolbar and taps one of its items. */
    private static void attach(ChatActivity activity, int item) {
        shadowOf(activity).clickMenuItem(R.id.action_attach);
        assertTrue(activity.findViewById(R.id.panel_attachment).isShown());
        activity.findViewById(item).performClick();
    }

    /** A photo taken with the camera, previewed and sent, reaches the server as an image file. */
    @Test
    public void cameraPhotoIsSent() throws Exception {
        ChatActivity activity = openChatWithBob();
        shadowOf(app()).grantPermissions(PermissionKind.Camera.getPermissions());
        attach(activity, R.id.btn_camera);

        // the camera app's part: it writes the photo where it was asked to and answers OK
        ShadowActivity.IntentForResult camera = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app().getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        Activity preview = host.settle();
        shadowOf(preview).clickMenuItem(R.id.action_done);
        host.settle();

        sentToServer(m -> String.valueOf(file(m).get("contentType")).startsWith("image/"));
    }

    /** A document picked from the device's files reaches the server as a file with its name and type. */
    @Test
    public void pickedDocumentIsSent() throws Exception {
        ChatActivity activity = openChatWithBob();
        attach(activity, R.id.btn_paperclip);

        // the document picker's part: the user picks a PDF and it answers with its location
        ShadowActivity.IntentForResult picker = startedForResult(activity, Intent.ACTION_GET_CONTENT);
        File pdf = new File(app().getExternalFilesDir(null), "minutes.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4 minutes".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pdf)));

        sentToServer(m -> "minutes.pdf".equals(file(m).get("name")) && "application/pdf".equals(file(m).get("contentType")));
    }

    /** A documents app that lists a PDF but hands out no content for it. */
    public static class DocumentsWithoutContent extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[]{"agenda.pdf", 0});
            return cursor;
        }
        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) { return null; }
        @Override public String getType(Uri uri) { return "application/pdf"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A picked document whose content the documents app does not hand out is sent as an empty file. */
    @Test
    public void pickedDocumentWithoutContentIsSentEmpty() throws Exception {
        Robolectric.setupContentProvider(DocumentsWithoutContent.class, "documents.example");
        ChatActivity activity = openChatWithBob();
        attach(activity, R.id.btn_paperclip);
        ShadowActivity.IntentForResult picker = startedForResult(activity, Intent.ACTION_GET_CONTENT);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://documents.example/agenda")));

        sentToServer(m -> "agenda.pdf".equals(file(m).get("name")));
    }

    /** The contacts app's part: one phone contact, whose card it hands out as a vCard. */
    public static class PhoneContacts extends ContentProvider {
        static final String CARD = "BEGIN:VCARD\nVERSION:3.0\nFN:Carol Wu\nTEL:+85212345678\nEND:VCARD\n";

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.LOOKUP_KEY});
            cursor.addRow(new Object[]{"carol"});
            return cursor;
        }
        @Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File card = File.createTempFile("card", ".vcf");
                Files.write(card.toPath(), CARD.getBytes(StandardCharsets.UTF_8));
                return new AssetFileDescriptor(ParcelFileDescriptor.open(card, ParcelFileDescriptor.MODE_READ_ONLY), 0, -1);
            } catch (java.io.IOException e) {
                throw new FileNotFoundException(e.getMessage());
            }
        }
        @Override public String getType(Uri uri) { return "text/x-vcard"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A phone contact picked and confirmed on the contact card screen reaches the server as a vCard. */
    @Test
    public void contactCardIsSent() throws Exception {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        ChatActivity activity = openChatWithBob();
        shadowOf(app()).grantPermissions(PermissionKind.Contacts.getPermissions());
        attach(activity, R.id.btn_contact);

        ShadowActivity.IntentForResult picker = startedForResult(activity, Intent.ACTION_PICK);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        Activity card = host.waitUntil(() -> host.top() != activity
                && host.top().findViewById(R.id.share_contact_action).isEnabled(), 20000);
        card.findViewById(R.id.share_contact_action).performClick();
        host.waitUntil(() -> host.top() == activity, 20000);

        sentToServer(m -> String.valueOf(file(m).get("contentType")).contains("vcard"));
    }

    /** Bob's device signs in and sends alice a file through the server's API, as a multipart upload. */
    private static void sendFileAsBob(String name, String contentType, byte[] bytes) throws Exception {
        JSONObject login = post("api/login", "username=bob&password=bob-pass&clientType=1".getBytes(StandardCharsets.UTF_8), null);
        String boundary = "bob-boundary";
        StringBuilder form = new StringBuilder();
        String[][] fields = {{"clientType", "1"}, {"appKey", login.getString("appKey")}, {"token", login.getString("token")},
                {"receiverId", "1001"}, {"receiverType", "0"}};
        for (String[] f : fields) {
            form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(f[0])
                    .append("\"\r\n\r\n").append(f[1]).append("\r\n");
        }
        form.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file_0\"; filename=\"")
                .append(name).append("\"\r\nContent-Type: ").append(contentType).append("\r\n\r\n");
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        body.write(form.toString().getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        post("api/message/sendFile", body.toByteArray(), "multipart/form-data; boundary=" + boundary);
    }

    private static JSONObject post(String path, byte[] body, String contentType) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setSSLSocketFactory(server.clientSslContext().getSocketFactory());
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", contentType != null ? contentType : "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body);
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
    }

    private static ChatFragment fragment(ChatActivity activity) {
        return (ChatFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    /** The download state of the list's row of the named file, or null while there is none. */
    private static AttachmentState.DownloadState attachmentState(ChatActivity activity, String name) {
        for (ChatRowData row : fragment(activity).getMessageItems()) {
            if (row instanceof MessageRowData && ((MessageRowData) row).getViewState() instanceof AttachmentState
                    && name.equals(((PushFileMetaData) ((MessageRowData) row).getMessage().getContent()).getFiles().get(0).getName())) {
                return ((AttachmentState) ((MessageRowData) row).getViewState()).getState();
            }
        }
        return null;
    }

    /** Taps the view showing the text, or its nearest clickable parent. */
    private static void tapText(View root, String text) {
        View target = clickable(findAnyText(root, text));
        assertNotNull(text + " not on screen", target);
        target.performClick();
    }

    /** Any text view holding the text, shown or not. */
    private static View findAnyText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findAnyText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A file bob sent, tapped in the open chat, downloads, shows as downloaded and a second tap opens it. */
    @Test
    public void tappedFileDownloadsAndOpens() throws Exception {
        sendFileAsBob("agenda.pdf", "application/pdf", "%PDF-1.4 agenda".getBytes(StandardCharsets.UTF_8));
        ChatActivity activity = openChatWithBob();
        host.waitUntil(() -> findAnyText(activity.getWindow().getDecorView(), "agenda.pdf") != null, 20000);

        tapText(activity.getWindow().getDecorView(), "agenda.pdf");
        host.waitUntil(() -> attachmentState(activity, "agenda.pdf") == AttachmentState.DownloadState.Completed, 20000);
        assertEquals(AttachmentState.DownloadState.Completed, attachmentState(activity, "agenda.pdf"));

        tapText(activity.getWindow().getDecorView(), "agenda.pdf");
        host.waitUntil(() -> !host.forOtherApps.isEmpty(), 20000);
        Intent view = host.forOtherApps.get(host.forOtherApps.size() - 1);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content", view.getData().getScheme());
        assertEquals("application/pdf", view.getType());
    }

    /** The view's centre on the screen, x then y. */
    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** Taps the view as a finger does: down, then up at its centre. */
    private static void touch(View view) {
        float[] at = centre(view);
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0], at[1], 0));
    }

    /** A location bob shares without coordinates shows in the chat under its name. */
    @Test
    public void locationWithoutCoordinatesShowsInTheChat() throws Exception {
        sendAsBob(1001, 0, new JSONObject().put("type", 6).put("location",
                new JSONObject().put("name", "Central Library").put("coordinate", new JSONObject())));
        ChatActivity activity = openChatWithBob();
        host.waitUntil(() -> findAnyText(activity.getWindow().getDecorView(), "Central Library") != null, 20000);
        assertNotNull(findAnyText(activity.getWindow().getDecorView(), "Central Library"));
    }

    /** A text whose sending failed is sent again by a tap on its row, and the server then holds it. */
    @Test
    public void failedTextIsResentByATap() throws Exception {
        Activity main = signIn();
        ChatScreenTest.storeUnsent(app(), chat, "sent while offline");
        ChatActivity activity = openChat(main);
        host.waitUntil(() -> findAnyText(activity.getWindow().getDecorView(), "sent while offline") != null, 20000);

        touch(findAnyText(activity.getWindow().getDecorView(), "sent while offline"));

        sentToServer(m -> "sent while offline".equals(m.get("content")));
    }

    private static String bannerText(ChatActivity activity) {
        TextView status = activity.findViewById(R.id.status_text);
        return status.isShown() ? status.getText().toString() : "";
    }

    /** Refused with a network error, the app sets its reconnect alarm; when it fires, the app is back. */
    @Test
    public void refusedHandshakeReconnectsWhenTheAlarmFires() throws Exception {
        ChatActivity activity = openChatWithBob();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        server.refuseHandshakes(1001, 8);
        server.disconnect(1001);

        host.waitUntil(() -> !alarms.getScheduledAlarms().isEmpty() && bannerText(activity).contains("Retry"), 20000);
        assertEquals(activity.getString(R.string.banner_disconnected), bannerText(activity));
        assertTrue(activity.findViewById(R.id.connection_banner).isEnabled());
        assertTrue(!server.isOnline(1001));

        // the device's part: the alarm goes off
        server.refuseHandshakes(1001, 0);
        alarms.fireAlarm(alarms.getScheduledAlarms().get(0));
        host.waitUntil(() -> server.isOnline(1001) && bannerText(activity).equals(activity.getString(R.string.banner_connected)), 20000);
        assertTrue(server.isOnline(1001));
        assertEquals(activity.getString(R.string.banner_connected), bannerText(activity));
    }

    /** In the group with bob, types "hi @Bo" and picks bob from the offered members; returns the chat with the mention in its input. */
    private ChatActivity mentionBobInTheGroup() throws Exception {
        Activity main = signIn();
        IntentHelper.openChat((AppCompatActivity) main, app(), 500, true, null, false);
        ChatActivity activity = (ChatActivity) host.waitUntil(() -> host.top() instanceof ChatActivity, 20000);
        EditText input = activity.findViewById(R.id.pais);
        MentionPopup popup = fragment(activity).getQuotePanel().getTextPanel().getMentionPopup();
        host.waitUntil(() -> popup.getItemCount() > 0, 10000); // the group's members are loaded

        input.requestFocus();
        for (char c : "hi @Bo".toCharArray()) {
            input.getText().insert(input.getSelectionStart(), String.valueOf(c));
        }
        host.waitUntil(popup::isShowing, 10000);
        assertTrue(popup.isShowing());
        assertEquals(1, popup.getItemCount());

        ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        list = list != null ? list : findList(shadowOf(app()).getLatestPopupWindow().getContentView());
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("hi @Bob Lee"));
        return activity;
    }

    /** In the group with bob, typing "@Bo" offers bob; picking him inserts the mention that the sent text carries. */
    @Test
    public void mentionPicksAGroupMember() throws Exception {
        ChatActivity activity = mentionBobInTheGroup();
        activity.findViewById(R.id.btn_send).performClick();

        AtomicReference<String> sent = new AtomicReference<>();
        host.waitUntil(() -> {
            for (Frame f : server.framesReceivedFrom(1001)) {
                if (f.sessionId == 500 && f.text().contains("hi @Bob Lee")) {
                    sent.set(f.text());
                }
            }
            return sent.get() != null;
        }, 20000);
        assertTrue(String.valueOf(sent.get()), sent.get() != null && sent.get().contains("\"mention\"") && sent.get().contains("1002"));
    }

    /** Deleting the space before a picked mention leaves the mention whole. */
    @Test
    public void deletingBeforeAMentionKeepsIt() throws Exception {
        ChatActivity activity = mentionBobInTheGroup();
        EditText input = activity.findViewById(R.id.pais);
        input.getText().delete(2, 3);
        host.settle();
        assertTrue(input.getText().toString(), input.getText().toString().startsWith("hi@Bob Lee"));
    }

    /** Holds the record button as a finger does for about 3 s while a microphone gives its samples; up inside or outside. */
    private ChatActivity recordVoice(boolean releaseOnTheButton) throws Exception {
        ChatActivity activity = openChatWithBob();
        shadowOf(app()).grantPermissions(PermissionKind.Audio.getPermissions());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long read;

            @Override
            public int readInShortArray(short[] audio, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, read++) {
                    audio[offset + i] = (short) (8000 * Math.sin(read / 16000.0 * 2 * Math.PI * 440));
                }
                android.os.SystemClock.sleep(size / 16); // 16 kHz mono, as the app asks for
                return size;
            }
        });
        activity.findViewById(R.id.btnSecond).performClick();
        host.settle();
        View button = activity.findViewById(R.id.btn_record);
        assertTrue(button.isShown() && button.getWidth() > 0);
        float[] at = centre(button);
        float x = at[0];
        float y = at[1];
        long down = android.os.SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        long end = System.currentTimeMillis() + 3000;
        host.waitUntil(() -> System.currentTimeMillis() >= end, 5000);
        float upX = releaseOnTheButton ? x : x + 20 * button.getWidth();
        button.dispatchTouchEvent(MotionEvent.obtain(down, android.os.SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, upX, y, 0));
        return activity;
    }

    /** The frames of alice's latest voice stream that the server holds for bob: start (55), parts (53), end (56) or abort (10). */
    private static List<Frame> voiceFramesForBob() {
        List<Frame> frames = new java.util.ArrayList<>();
        for (Frame f : server.framesQueuedFor(BOB)) {
            if (f.id == 1001 && f.status == 55) {
                frames.clear();
            }
            if (f.id == 1001 && (f.status == 55 || f.status == 53 || f.status == 56 || f.status == 10)) {
                frames.add(f);
            }
        }
        return frames;
    }

    /** The row of alice's latest voice message, or null. */
    private static MessageRowData voiceRow(ChatActivity activity) {
        MessageRowData found = null;
        for (ChatRowData row : fragment(activity).getMessageItems()) {
            if (row instanceof MessageRowData && ((MessageRowData) row).getMessage() instanceof OutgoingMessage
                    && ((MessageRowData) row).getMessage().getContentType() == 2) {
                found = (MessageRowData) row;
            }
        }
        return found;
    }

    @Test
    public void voiceReleasedOnTheButtonReachesBobWholeAndPlays() throws Exception {
        ChatActivity activity = recordVoice(true);
        host.waitUntil(() -> voiceRow(activity) != null && voiceRow(activity).getMessage().getStatus() == 1, 20000);
        MessageRowData row = voiceRow(activity);
        assertEquals(1, row.getMessage().getStatus());
        AudioPayload voice = (AudioPayload) row.getMessage().getContent();
        int recorded = voice.getNumSamples() / 960; // 60 ms frames
        List<Frame> frames = voiceFramesForBob();
        assertTrue(String.valueOf(voice.getDuration()), voice.getDuration() >= 3);
        assertEquals(1, frames.stream().filter(f -> f.status == 55).count());
        assertEquals(recorded, frames.stream().filter(f -> f.status == 53).count());
        assertEquals(56, frames.get(frames.size() - 1).status);

        String shown = "0:0" + voice.getDuration();
        assertNotNull(AppHost.describe(activity), findText(activity.getWindow().getDecorView(), shown));
        tapUntil(() -> {
            View text = findText(activity.getWindow().getDecorView(), shown);
            return text == null ? null : ((View) text.getParent()).findViewById(R.id.play_button);
        }, () -> ((AudioState) voiceRow(activity).getViewState()).isPlaying());
        assertTrue(((AudioState) voiceRow(activity).getViewState()).isPlaying());
    }

    @Test
    public void voiceReleasedOutsideTheButtonIsDroppedEverywhere() throws Exception {
        ChatActivity activity = recordVoice(false);
        host.waitUntil(() -> !voiceFramesForBob().isEmpty() && voiceFramesForBob().get(voiceFramesForBob().size() - 1).status == 10, 20000);
        List<Frame> frames = voiceFramesForBob();
        assertEquals(10, frames.get(frames.size() - 1).status);
        assertTrue(server.message(frames.get(0).serial) == null);
        assertTrue(voiceRow(activity) == null);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
