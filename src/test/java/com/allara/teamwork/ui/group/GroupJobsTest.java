package com.allara.teamwork.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.profile.ChangePasswordActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import teamwork.server.StubServer;
import teamwork.start.AppHost;
import teamwork.start.AppTest;
import unnamed.PermissionKind;

/** Group jobs of a manager (alice) from the app's start against the stand-in server, and her password-change request. */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest extends AppTest {

    private Activity signInAsAlice() throws InterruptedException {
        return signIn("alice", "alice-pass");
    }

    /** Signs in, searches the group's name from the recent list's search and opens the group found. */
    private Activity openGroup(String name) throws InterruptedException {
        Activity main = signInAsAlice();
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        searchFromMain(main, name);
        Activity search = host.waitUntil(() -> host.top() != main && findLabel(host.top(), name) != null, 20000);
        clickText(search.getWindow().getDecorView(), name);
        return host.waitUntil(() -> host.top() instanceof GroupDetailActivity && findLabel(host.top(), "Bob Lee") != null, 20000);
    }

    @Test
    public void managerChangesAMembersRoleFromMemberRoles() throws Exception {
        Activity group = openGroup("Class 3A");
        clickText(group.getWindow().getDecorView(), group.getString(R.string.group_info_manage_roles));
        Activity roles = host.waitUntil(() -> findLabel(host.top(), "Bob Lee") != null, 20000);
        assertTrue(String.valueOf(roles), roles instanceof UpdateMemberRoleActivity);

        clickText(roles.getWindow().getDecorView(), "Bob Lee");
        host.settle();
        List<Dialog> dialogs = AppHost.dialogs(roles);
        ListView choices = ((AlertDialog) dialogs.get(dialogs.size() - 1)).getListView();
        for (int i = 0; i < choices.getCount(); i++) {
            if ("Admin".equals(choices.getItemAtPosition(i))) {
                choices.performItemClick(choices.getChildAt(i), i, i);
            }
        }
        host.waitUntil(() -> server.groupMembers(500).get(1002) == 2, 20000);
        assertEquals(Integer.valueOf(2), server.groupMembers(500).get(1002));
    }

    @Test
    public void memberMenuComesBackAfterTheProcessEnds() throws Exception {
        GroupDetailActivity group = (GroupDetailActivity) openGroup("Class 3A");
        clickText(group.getWindow().getDecorView(), "Bob Lee");
        host.settle();
        assertDialogComesBackAfterProcessDeath(group, "MemberMenu", MemberOptionsDialog.class);
    }

    @Test
    public void notificationToggleHoldsAfterLeavingAndReopeningTheGroup() throws Exception {
        Activity group = openGroup("Class 3A");
        assertTrue(notificationSwitch(group).isChecked());

        clickText(group.getWindow().getDecorView(), group.getString(R.string.group_info_notifications));
        host.waitUntil(() -> !notificationSwitch(group).isChecked(), 20000);
        Activity muted = reopen(group, "Class 3A");
        host.waitUntil(() -> !notificationSwitch(muted).isChecked(), 20000);
        assertFalse(notificationSwitch(muted).isChecked());
        assertTrue(mutedGroups().containsKey("500"));

        clickText(muted.getWindow().getDecorView(), muted.getString(R.string.group_info_notifications));
        host.waitUntil(() -> notificationSwitch(muted).isChecked(), 20000);
        Activity unmuted = reopen(muted, "Class 3A");
        host.waitUntil(() -> notificationSwitch(unmuted).isChecked(), 20000);
        assertTrue(notificationSwitch(unmuted).isChecked());
        assertFalse(mutedGroups().containsKey("500"));
    }

    /** Leaves group detail with back and taps the group again in the search results shown below it. */
    private Activity reopen(Activity group, String name) throws InterruptedException {
        group.onBackPressed();
        Activity search = host.waitUntil(() -> host.top() != group && findLabel(host.top(), name) != null, 20000);
        clickText(search.getWindow().getDecorView(), name);
        return host.waitUntil(() -> host.top() instanceof GroupDetailActivity && findLabel(host.top(), "Bob Lee") != null, 20000);
    }

    private static SwitchCompat notificationSwitch(Activity group) {
        return group.findViewById(R.id.group_info_switch);
    }

    private static Map<?, ?> mutedGroups() {
        return (Map<?, ?>) ((Map<?, ?>) server.user("alice").get("configure")).get("PUSH_DISABLE_GROUP");
    }

    @Test
    public void memberLeavesAGroupThatAllowsIt() throws Exception {
        Activity group = openGroup("Parents 3A");
        clickText(group.getWindow().getDecorView(), group.getString(R.string.group_info_leave_group));
        host.settle();
        clickText(lastDialog(group), group.getString(R.string.app_button_ok));

        host.waitUntil(() -> group.isFinishing() || host.top() != group, 20000);
        assertFalse(server.groupMembers(501).containsKey(1001));
    }

    @Test
    public void passwordChangeRequestIsRecordedForTheLoginName() throws Exception {
        server.requirePasswordUpdate("alice", true);
        try {
            Activity screen = signInAsAlice();
            assertTrue(String.valueOf(screen), screen instanceof ChangePasswordActivity);
            screen.findViewById(R.id.change_password_request_button).performClick();
            host.settle();
            clickText(lastDialog(screen), screen.getString(R.string.ok));
            host.waitUntil(() -> !server.passwordChangeRequests().isEmpty(), 20000);
        } finally {
            server.requirePasswordUpdate("alice", false);
        }
        List<Map<String, Object>> requests = server.passwordChangeRequests();
        assertEquals(1, requests.size());
        assertEquals(1001, ((Number) requests.get(0).get("tbId")).intValue());
        assertEquals("alice", requests.get(0).get("email"));
    }

    /** Taps the view showing the text (not typed in), or its nearest clickable parent. */
    private static void clickText(View root, String text) {
        View target = clickable(findLabel(root, text));
        assertNotNull(text + " not on screen", target);
        target.performClick();
    }

    private static View findLabel(Activity activity, String text) {
        return activity == null ? null : findLabel(activity.getWindow().getDecorView(), text);
    }

    /** A shown text view holding the text, input fields left out. */
    private static View findLabel(View view, String text) {
        if (view instanceof TextView && !(view instanceof EditText) && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findLabel(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
