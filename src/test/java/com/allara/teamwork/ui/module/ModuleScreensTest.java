package com.allara.teamwork.ui.module;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teamwork.server.StubServer;
import teamwork.start.AppHost;
import unnamed.PermissionKind;

/** Module and web screens as the app opens them, signed in as alice against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ModuleScreensTest {
    private static StubServer server;
    private final AppHost host = new AppHost();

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

    /** Launches the app and signs in as alice; returns the main screen. */
    private Activity signIn() throws InterruptedException {
        shadowOf(app()).grantPermissions(PermissionKind.Login.getPermissions());
        Activity login = host.launch(host.launcherIntent());
        ((EditText) login.findViewById(R.id.login_username_input)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("alice-pass");
        login.findViewById(R.id.login_button).performClick();
        Activity main = host.waitUntil(() -> host.top() instanceof MainActivity, 30000);
        assertTrue(AppHost.describe(main), main instanceof MainActivity);
        return main;
    }

    /** Waits until the top screen shows the text, then taps it (or its nearest clickable parent). */
    private Activity tap(String text) throws InterruptedException {
        Activity screen = host.waitUntil(() -> findText(host.top().getWindow().getDecorView(), text) != null, 20000);
        View target = findText(screen.getWindow().getDecorView(), text);
        assertNotNull(text + " not on " + AppHost.describe(screen), target);
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
        return host.settle();
    }

    private static View findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void workflowRowOpensTheWorkflowList() throws Exception {
        Activity main = signIn();
        Activity workflows = tap(main.getString(R.string.recent_workflow_count, 1));
        assertTrue(AppHost.describe(workflows), workflows instanceof WorkflowListActivity);
        host.waitUntil(() -> findText(workflows.getWindow().getDecorView(), "Leave application") != null, 20000);
        assertNotNull(AppHost.describe(workflows), findText(workflows.getWindow().getDecorView(), "Leave application"));
    }
}
