package teamwork.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.base.service.AlarmTimerService;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import teamwork.server.StubServer;
import unnamed.FileEncryptor;
import unnamed.PermissionKind;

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
     * service's one instance and the file provider's cached paths go with the old one.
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
}
