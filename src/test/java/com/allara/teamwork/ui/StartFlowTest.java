package com.allara.teamwork.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.app.TeamworkApplication.SessionState;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.setting.account.AccountsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import teamwork.start.AppHost;
import teamwork.start.AppTest;
import unnamed.ChatKey;
import unnamed.PermissionKind;

/** The app's start as a person meets it, against the stand-in server: sign-in, session screens, main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartFlowTest extends AppTest {

    /** Types user and password into the login screen and taps sign-in. */
    private Activity signIn(Activity login, String user, String password) throws InterruptedException {
        return signIn(host, login, user, password);
    }

    static Activity signIn(AppHost host, Activity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.login_username_input)).setText(user);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        return host.waitUntil(() -> host.top() != login || !alerts(login).isEmpty(), 30000);
    }

    /** The texts of the dialogs over the activity, progress dialogs left out. */
    static List<String> alerts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (Dialog d : AppHost.dialogs(activity)) {
            if (!(d instanceof ProgressDialog)) {
                texts.addAll(AppHost.texts(d.getWindow().getDecorView()));
            }
        }
        return texts;
    }

    static List<String> texts(Activity activity) {
        return AppHost.texts(activity.getWindow().getDecorView());
    }

    /** The conversation row whose last-message line shows the text, or null. */
    private static View conversationRow(Activity activity, String message) {
        View line = findText(activity.getWindow().getDecorView(), message);
        return line != null && line.getId() == R.id.conversation_message ? (View) line.getParent() : null;
    }

    private static String text(View row, int id) {
        TextView view = row.findViewById(id);
        return view.isShown() ? view.getText().toString() : "";
    }

    @Test
    public void freshInstallShowsLoginWhichRefusesUntilAllowedAndRefusesWrongPasswordWithServerMessage() throws Exception {
        Activity screen = host.launch(host.launcherIntent());
        assertTrue(String.valueOf(screen), screen instanceof LoginActivity);
        assertTrue(texts(screen).contains(screen.getString(R.string.login_button)));

        screen = signIn(screen, "alice", "alice-pass");
        assertEquals(List.of(screen.getString(R.string.login_not_permitted), screen.getString(R.string.ok)), alerts(screen));
        clickText(lastDialog(screen), screen.getString(R.string.ok));

        allowSignIn();
        screen = signIn(screen, "alice", "wrong-pass");
        assertTrue(screen instanceof LoginActivity);
        assertEquals(List.of("Incorrect username or password", screen.getString(R.string.ok)), alerts(screen));
        assertEquals(SessionState.Unlinked, app().getSessionState());
    }

    @Test
    public void signInShowsRecentConversationsAndRelaunchStaysSignedIn() throws Exception {
        String text = "Hi Alice, lunch at noon?";
        sendAsBob(server.userId("alice"), 0, text(text));

        allowSignIn();
        Activity main = signIn(host.launch(host.launcherIntent()), "alice", "alice-pass");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        host.waitUntil(() -> conversationRow(main, text) != null, 20000);
        View row = conversationRow(main, text);
        assertNotNull(texts(main).toString(), row);
        assertEquals("Bob Lee", text(row, R.id.conversation_name));
        assertEquals("1", text(row, R.id.conversation_badge));

        host.closeAll();
        Activity again = host.launch(host.launcherIntent());
        assertTrue(String.valueOf(again), again instanceof MainActivity);
        assertEquals(SessionState.Linked, app().getSessionState());
        host.waitUntil(() -> conversationRow(again, text) != null, 20000);
        assertNotNull(texts(again).toString(), conversationRow(again, text));
    }

    @Test
    public void signingOutReturnsToLogin() throws Exception {
        allowSignIn();
        Activity main = signIn(host.launch(host.launcherIntent()), "alice", "alice-pass");
        assertTrue(String.valueOf(main), main instanceof MainActivity);

        Activity accounts = host.launch(new Intent(app(), AccountsActivity.class));
        assertTrue(String.valueOf(accounts), accounts instanceof AccountsActivity);
        // the account's row opens its options; the first one signs out, after a confirmation
        clickText(accounts.getWindow().getDecorView(), "Alice Chan");
        host.settle();
        clickText(lastDialog(accounts), accounts.getString(R.string.sheet_sign_out));
        host.settle();
        clickText(lastDialog(accounts), accounts.getString(R.string.signout));

        Activity screen = host.waitUntil(() -> host.top() instanceof LoginActivity, 20000);
        assertTrue(String.valueOf(screen), screen instanceof LoginActivity);
        assertEquals(SessionState.Unlinked, app().getSessionState());
    }

    @Test
    public void mainScreenOpensTheSectionItIsAskedForAndEachTabOpensItsSection() throws Exception {
        allowSignIn();
        Activity main = signIn(host.launch(host.launcherIntent()), "alice", "alice-pass");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        assertEquals(main.getString(R.string.main_tab_recents), selectedTab(main));

        Activity home = host.launch(new Intent(app(), MainActivity.class).putExtra("EXTRA_SECTION", "HOME"));
        assertEquals(home.getString(R.string.main_tab_home), selectedTab(home));
        assertTrue(shownSection(home) instanceof com.allara.teamwork.ui.module.blast2.HABWebViewFragment);

        // the notice push's section opens the notices in their own screen over the first section
        Activity notices = host.launch(new Intent(app(), MainActivity.class).putExtra("EXTRA_SECTION", "NOTICE"));
        assertTrue(String.valueOf(notices), notices instanceof com.allara.teamwork.ui.module.notice.NoticeActivity);
        notices.finish();
        Activity notice = host.settle();
        assertEquals(notice.getString(R.string.main_tab_recents), selectedTab(notice));

        clickText(notice.getWindow().getDecorView(), notice.getString(R.string.main_tab_contacts));
        host.settle();
        assertEquals(notice.getString(R.string.main_tab_contacts), selectedTab(notice));
        assertTrue(shownSection(notice) instanceof com.allara.teamwork.ui.contact.ContactListFragment);
    }

    @Test
    public void searchOfAllChatsLoadsMoreAndThenShowsWhatArrivedSince() throws Exception {
        sendAsBob(server.userId("alice"), 0, text("Team lunch on Friday"));
        allowSignIn();
        Activity main = signIn(host.launch(host.launcherIntent()), "alice", "alice-pass");
        host.waitUntil(() -> conversationRow(main, "Team lunch on Friday") != null, 20000);
        searchFromMain(main, "Friday");
        String loadMore = main.getString(R.string.recent_screen_load_more);
        Activity search = host.waitUntil(() -> host.top() != main && findText(host.top().getWindow().getDecorView(), loadMore) != null, 20000);
        View results = search.getWindow().getDecorView();
        assertTrue(texts(search).toString(), texts(search).contains("Team lunch on Friday"));

        sendAsBob(server.userId("alice"), 0, text("Friday works for me"));
        ChatKey bob = new ChatKey(server.userId("bob"), false);
        host.waitUntil(() -> app().getConversationDb().findRecent(bob, 0, 10).size() == 2, 20000);
        assertFalse(texts(search).contains("Friday works for me"));

        clickText(results, loadMore);
        host.waitUntil(() -> texts(search).contains("Friday works for me") && findText(results, loadMore) != null, 20000);
        assertTrue(texts(search).toString(), texts(search).contains("Friday works for me"));
        assertNotNull(findText(results, loadMore));
    }

    static String selectedTab(Activity activity) {
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.main_tabs);
        return String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    static androidx.fragment.app.Fragment shownSection(Activity activity) {
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.main_container && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    /** Taps the view showing the text, or its nearest clickable parent. */
    static void clickText(View root, String text) {
        View target = tappable(root, text);
        assertNotNull(text + " not on screen", target);
        target.performClick();
    }

    /** The view showing the text, or its nearest clickable parent; null while the text is not shown. */
    static View tappable(View root, String text) {
        return clickable(findText(root, text));
    }
}
