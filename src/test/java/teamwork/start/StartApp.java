package teamwork.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import com.allara.teamwork.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teamwork.server.StubServer;
import unnamed.PermissionKind;

/**
 * The start command (see README): starts the stand-in server (stubs/server) on the manifest's
 * api_domain, launches the app from its launcher intent with Robolectric as the device, and
 * prints the screen shown. With -Dstart.user and -Dstart.password it types them into the login
 * screen, taps sign-in and prints the next screen.
 * Not a test: run it with -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppHost.startServer();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        System.out.println("Server: " + server.baseUrl() + " (message socket 127.0.0.1:" + server.tcpPort() + ")");
        try {
            host.launch(host.launcherIntent());
            Activity screen = quiet(host);
            System.out.print(AppHost.describe(screen));

            String user = System.getProperty("start.user");
            if (user != null && !user.isEmpty()) {
                signIn(host, screen, user, System.getProperty("start.password", ""));
            }
        } finally {
            host.closeAll();
        }
    }

    /** Types the user and password into the login screen, taps sign-in and prints the next screen. */
    private static void signIn(AppHost host, Activity login, String user, String password) throws InterruptedException {
        EditText userInput = login.findViewById(R.id.login_username_input);
        EditText passwordInput = login.findViewById(R.id.login_password_input);
        if (userInput == null || passwordInput == null) {
            System.out.println("(no login fields on this screen)");
            return;
        }
        // the user allows what the sign-in asks for (phone state, storage), as in the settings
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PermissionKind.Login.getPermissions());
        System.out.println("Typing user " + user + " and its password, tapping sign-in...");
        userInput.setText(user);
        passwordInput.setText(password);
        login.findViewById(R.id.login_button).performClick();
        host.waitUntil(() -> host.top() != login || answered(login), 30000);
        System.out.print(AppHost.describe(quiet(host)));
    }

    /** A dialog other than the progress one is up. */
    private static boolean answered(Activity activity) {
        for (Dialog d : AppHost.dialogs(activity)) {
            if (!(d instanceof ProgressDialog)) {
                return true;
            }
        }
        return false;
    }

    /** Waits until the screen's texts have not changed for a second (at most 15 s). */
    private static Activity quiet(AppHost host) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String last = null;
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end) {
            String now = AppHost.describe(host.settle());
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - since >= 1000) {
                break;
            }
            Thread.sleep(100);
        }
        return host.top();
    }
}
