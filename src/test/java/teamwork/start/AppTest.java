package teamwork.start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.base.service.AlarmTimerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import teamwork.server.StubServer;
import unnamed.ConnectionProfile;
import unnamed.FileEncryptor;
import unnamed.PermissionKind;
import unnamed.ServiceLocator;
import unnamed.SessionStore;

/** Base of the tests that run the app against the stand-in server: one server a class, the app closed after each test. */
public abstract class AppTest {
    protected static StubServer server;
    protected final AppHost host = new AppHost();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test is a new app process with its own data directory: the file key cache, the alarm
     * service's one instance, the file provider's cached paths and the chats' drafts go with the
     * old one.
     */
    @Before
    public void newProcess() throws Exception {
        FileEncryptor.reset();
        Field instance = AlarmTimerService.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        Field chats = ServiceLocator.class.getDeclaredField("chatManager");
        chats.setAccessible(true);
        chats.set(null, null);
    }

    @After
    public void closeApp() {
        host.closeAll();
        app().stopConnection();
    }

    protected static TeamworkApplication app() {
        return (TeamworkApplication) RuntimeEnvironment.getApplication();
    }

    /** The user allows what sign-in needs (phone state, storage), as in the system settings. */
    protected static void allowSignIn() {
        shadowOf(app()).grantPermissions(PermissionKind.Login.getPermissions());
    }

    /** From the launcher, the user allows sign-in, types user and password and taps sign-in; returns the next screen. */
    protected Activity signIn(String user, String password) throws InterruptedException {
        allowSignIn();
        Activity login = host.launch(host.launcherIntent());
        ((EditText) login.findViewById(R.id.login_username_input)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return host.waitUntil(() -> host.top() != login, 30000);
    }

    /** On the main screen, the user opens the search, types the text and taps Done, which opens the search of all chats. */
    protected void searchFromMain(Activity main, String text) {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        host.settle();
        EditText input = main.findViewById(R.id.custom_action_bar_search_edittext);
        input.setText(text);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** Taps what target finds until done: a tap on a list row while the list redraws is lost, and the user taps again. */
    protected Activity tapUntil(Supplier<View> target, BooleanSupplier done) throws InterruptedException {
        return host.waitUntil(() -> {
            if (done.getAsBoolean()) {
                return true;
            }
            View view = target.get();
            if (view != null) {
                view.performClick();
            }
            return false;
        }, 20000);
    }

    /**
     * The dialog of the type shows over the activity under the tag; the system ends the app's
     * process and later starts the activity again from the state it saved, and the dialog is there
     * again.
     */
    protected static void assertDialogComesBackAfterProcessDeath(FragmentActivity activity, String tag, Class<?> type) {
        assertTrue(type.isInstance(activity.getSupportFragmentManager().findFragmentByTag(tag)));
        ActivityController<? extends FragmentActivity> restored = restartFromSavedState(activity);
        assertTrue(type.isInstance(restored.get().getSupportFragmentManager().findFragmentByTag(tag)));
        restored.pause().stop().destroy();
    }

    /** The activity saves its state, the system ends the app's process, and it starts again from that state. */
    public static <T extends FragmentActivity> ActivityController<T> restartFromSavedState(T activity) {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        @SuppressWarnings("unchecked")
        Class<T> type = (Class<T>) activity.getClass();
        return Robolectric.buildActivity(type, activity.getIntent()).setup(state);
    }

    /** The view, or its nearest clickable parent; null for null. */
    protected static View clickable(View view) {
        while (view != null && !view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** The content of the latest dialog shown over the activity. */
    protected static View lastDialog(Activity activity) {
        List<Dialog> dialogs = AppHost.dialogs(activity);
        assertTrue("no dialog", !dialogs.isEmpty());
        return dialogs.get(dialogs.size() - 1).getWindow().getDecorView();
    }

    /** The shown text view holding the text, or null. */
    protected static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Bob's device sends to a user (type 0) or a group (type 1) through the server's API; meta is the message JSON. */
    protected static void sendAsBob(int receiverId, int receiverType, JSONObject meta) throws Exception {
        JSONObject login = post("api/login", "username=bob&password=bob-pass&clientType=1");
        post("api/message/sendMsg", "clientType=1&appKey=" + login.getString("appKey") + "&token=" + login.getString("token")
                + "&receiverId=" + receiverId + "&receiverType=" + receiverType + "&dataType=1&meta="
                + URLEncoder.encode(meta.toString(), "UTF-8"));
    }

    /** A text message's JSON, as the app sends it. */
    protected static JSONObject text(String text) throws Exception {
        return new JSONObject().put("type", 1).put("content", text).put("text", new JSONObject());
    }

    /** The data of the server's answer to the form posted to the path. */
    protected static JSONObject post(String path, String form) throws Exception {
        JSONObject answer = postForAnswer(path, form);
        assertTrue(answer.toString(), answer.has("data"));
        return answer.getJSONObject("data");
    }

    /** The server's whole answer to the form posted to the path. */
    protected static JSONObject postForAnswer(String path, String form) throws Exception {
        HttpsURLConnection http = (HttpsURLConnection) new URL(server.baseUrl() + path).openConnection();
        http.setSSLSocketFactory(server.clientSslContext().getSocketFactory());
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The notice's status at the server, as the signed-in user's notice list gives it; -1 if not listed. */
    protected static int noticeStatus(String id) {
        try {
            ConnectionProfile user = SessionStore.getCurrentSessionInfo(app());
            JSONArray list = postForAnswer("form/api/app/form/notice/list", "clientType=1&appKey=" + user.getAppKey()
                    + "&appToken=" + user.getTokenValue()).getJSONArray("data");
            for (int i = 0; i < list.length(); i++) {
                if (id.equals(list.getJSONObject(i).getString("id"))) {
                    return list.getJSONObject(i).getInt("status");
                }
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
