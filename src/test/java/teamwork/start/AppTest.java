package teamwork.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.RuntimeEnvironment;

import teamwork.server.StubServer;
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
}
