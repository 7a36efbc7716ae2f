package com.allara.teamwork.ui;

import static com.allara.teamwork.ui.StartFlowTest.clickText;
import static com.allara.teamwork.ui.StartFlowTest.shownSection;
import static com.allara.teamwork.ui.StartFlowTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.migration.LegacyAccountStore;
import com.allara.teamwork.migration.MigrationActivity;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenuButton;
import com.allara.teamwork.ui.landing.LoginActivity;
import com.allara.teamwork.ui.landing.SessionInactiveActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewActivity;
import com.allara.teamwork.ui.module.blast2.HABWebViewFragment;
import com.allara.teamwork.ui.module.notice.NoticeActivity;
import com.allara.teamwork.ui.module.organization.OrganizationInfoActivity;
import com.allara.teamwork.ui.module.payment.AddEmailActivity;
import com.allara.teamwork.ui.module.payment.BillingStartActivity;
import com.allara.teamwork.ui.module.payment.PaymentCenterActivity;
import com.allara.teamwork.ui.module.payment.TopUpMethodActivity;
import com.allara.teamwork.ui.module.payment.TopUpActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;
import com.allara.teamwork.ui.setting.MessageSettingFragment;
import com.allara.teamwork.ui.setting.account.AccountsActivity;
import com.allara.teamwork.ui.setting.storage.ChatStorageDetailsActivity;
import com.allara.teamwork.ui.setting.storage.StorageClearDialogFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import teamwork.server.StubServer;
import teamwork.start.AppHost;
import teamwork.start.AppTest;
import unnamed.FileEncryptor;
import unnamed.SessionStore;
import com.google.gson.Gson;

/** The main screen's drawer, signed in as alice against the stand-in server: each entry reaches its screen. */
@RunWith(RobolectricTestRunner.class)
public class MainDrawerTest extends AppTest {

    /** Signs alice in from the launcher and waits for the sync that brings her modules and payment settings. */
    private Activity signedIn() throws InterruptedException {
        allowSignIn();
        Activity main = StartFlowTest.signIn(host, host.launch(host.launcherIntent()), "alice", "alice-pass");
        assertTrue(AppHost.describe(main), main instanceof MainActivity);
        host.waitUntil(() -> app().getCacheStore().getPaymentConfig(server.userId("alice")) != null, 20000);
        return main;
    }

    /** Taps the action bar's navigation button, which opens the drawer, and lists its entries. */
    private List<String> openDrawer(Activity main) {
        shadowOf(main).clickMenuItem(android.R.id.home);
        slide(main);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        assertTrue(drawerLayout.isDrawerOpen(main.findViewById(R.id.drawer_container)));
        return AppHost.texts(main.findViewById(R.id.drawer_container));
    }

    /** Runs the drawer's slide to its end, as drawn frames would. */
    private void slide(Activity main) {
        for (int frame = 0; frame < 40; frame++) {
            main.findViewById(R.id.drawer_layout).computeScroll();
            host.settle();
        }
    }

    /** Opens the drawer and taps the entry; returns the screen on top. */
    private Activity open(Activity main, String entry) {
        openDrawer(main);
        clickText(main.findViewById(R.id.drawer_container), entry);
        slide(main);
        return host.top();
    }

    @Test
    public void drawerListsAccountSettingsModulesAndPaymentCentre() throws Exception {
        Activity main = signedIn();
        assertEquals(List.of("Accounts", "Notifications", "Messages", "Storage", "About", "Notices", "Organization",
                "Workflows", "Payment"), openDrawer(main));
        main.onBackPressed();
        slide(main);
        DrawerLayout drawerLayout = main.findViewById(R.id.drawer_layout);
        assertFalse(drawerLayout.isDrawerOpen(Gravity.START));

        // a web page of the Home tab opens it through the bridge's toggleDrawer
        clickText(main.getWindow().getDecorView(), main.getString(R.string.main_tab_home));
        host.settle();
        ((HABWebViewFragment) shownSection(main)).getJsHandler().toggleDrawer(new JSONObject("{\"params\": {\"showDrawer\": true}}"));
        slide(main);
        assertTrue(drawerLayout.isDrawerOpen(Gravity.START));
    }

    /** From alice's main screen, the accounts screen's add row signs bob in; returns the accounts screen then shown. */
    private Activity accountsWithBobAdded() throws Exception {
        Activity accounts = open(signedIn(), "Accounts");
        assertTrue(AppHost.describe(accounts), accounts instanceof AccountsActivity);
        clickText(accounts.getWindow().getDecorView(), accounts.getString(R.string.setting_add_account));
        Activity login = host.settle();
        assertTrue(AppHost.describe(login), login instanceof LoginActivity);
        Activity main = StartFlowTest.signIn(host, login, "bob", "bob-pass");
        assertEquals(server.userId("bob"), SessionStore.getCurrentSessionInfo(app()).getTbId());
        Activity list = open(main, "Accounts");
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("Bob Lee", "Alice Chan")));
        tapUntil(() -> StartFlowTest.tappable(list.getWindow().getDecorView(), "Alice Chan"), () -> !AppHost.dialogs(list).isEmpty());
        return list;
    }

    @Test
    public void accountsAddThenSwitch() throws Exception {
        Activity accounts = accountsWithBobAdded();
        clickText(lastDialog(accounts), accounts.getString(R.string.sheet_switch_account));
        Activity inactive = host.waitUntil(() -> host.top() instanceof SessionInactiveActivity, 10000);
        ((EditText) inactive.findViewById(R.id.login_password_input)).setText("alice-pass");
        inactive.findViewById(R.id.login_button).performClick();
        Activity main = host.waitUntil(() -> host.top() instanceof MainActivity, 30000);
        assertTrue(AppHost.describe(main), main instanceof MainActivity);
        assertEquals(server.userId("alice"), SessionStore.getCurrentSessionInfo(app()).getTbId());
    }

    @Test
    public void accountsAddThenSignOutTheOther() throws Exception {
        Activity accounts = accountsWithBobAdded();
        clickText(lastDialog(accounts), accounts.getString(R.string.sheet_sign_out));
        host.settle();
        clickText(lastDialog(accounts), accounts.getString(R.string.signout));
        host.waitUntil(() -> SessionStore.getAccounts(app()).size() == 1, 20000);
        assertEquals("Bob Lee", SessionStore.getAccounts(app()).get(0).getUser().getDisplayName());
    }

    @Test
    public void settingsPagesSaveAndShow() throws Exception {
        Activity main = signedIn();
        open(main, "Messages");
        assertTrue(shownSection(main) instanceof MessageSettingFragment);
        assertFalse(SessionStore.isMessageSettingAutoplayVoice(app()));
        main.findViewById(R.id.autoPlayVoiceButton).performClick();
        assertTrue(SessionStore.isMessageSettingAutoplayVoice(app()));
        main.onBackPressed();
        host.settle();
        assertEquals(main.getString(R.string.main_tab_recents), StartFlowTest.selectedTab(main));
        assertTrue(shownSection(main) instanceof unnamed.RecentConversationsFragment);

        open(main, "Notifications");
        boolean preview = SessionStore.isNotificationSettingTextPreview(app());
        main.findViewById(R.id.textPreviewBtn).performClick();
        assertEquals(!preview, SessionStore.isNotificationSettingTextPreview(app()));
        open(main, "Messages");
        assertTrue(((SwitchCompat) main.findViewById(R.id.autoPlayVoiceSwitch)).isChecked());

        open(main, "Storage");
        host.waitUntil(() -> texts(main).contains("Alice Chan"), 10000);
        assertTrue(texts(main).toString(), texts(main).contains(main.getString(R.string.storage_clear)));
        open(main, "About");
        assertEquals("v3.17.10.271", ((TextView) main.findViewById(R.id.aboutVersion)).getText().toString());
    }

    @Test
    public void chatStorageClearMenuComesBackAfterTheProcessEnds() throws Exception {
        int bob = server.userId("bob");
        sendAsBob(server.userId("alice"), 0, text("Photos from the trip"));
        Activity main = signedIn();
        host.waitUntil(() -> app().getConversationDb().getConversation(bob, false) != null, 20000);
        open(main, "Storage");
        host.waitUntil(() -> texts(main).contains("Bob Lee"), 20000);
        clickText(main.getWindow().getDecorView(), "Bob Lee");
        String clear = main.getString(R.string.storage_clear);
        Activity chat = host.waitUntil(() -> host.top() instanceof ChatStorageDetailsActivity && texts(host.top()).contains(clear), 20000);
        clickText(chat.getWindow().getDecorView(), clear);
        host.settle();
        assertDialogComesBackAfterProcessDeath((AppCompatActivity) chat, "ClearMenu", StorageClearDialogFragment.class);
    }

    @Test
    public void noticesListAndATappedOneIsMarkedReadAtTheServer() throws Exception {
        Activity main = signedIn();
        Activity notices = open(main, "Notices");
        assertTrue(AppHost.describe(notices), notices instanceof NoticeActivity);
        host.waitUntil(() -> texts(notices).contains("Sports day"), 10000);
        assertTrue(texts(notices).toString(), texts(notices).containsAll(List.of("Sports day", "Welcome")));

        clickText(notices.getWindow().getDecorView(), "Sports day");
        Activity page = host.settle();
        assertTrue(AppHost.describe(page), page instanceof HABWebViewActivity);
        page.finish();
        host.settle();
        host.waitUntil(() -> noticeStatus("n-2") == 40, 10000);
        assertEquals(40, noticeStatus("n-2"));
    }

    @Test
    public void organizationAndWorkflowsShowTheServersData() throws Exception {
        Activity organization = open(signedIn(), "Organization");
        assertTrue(AppHost.describe(organization), organization instanceof OrganizationInfoActivity);
        host.waitUntil(() -> texts(organization).contains("About us"), 10000);
        assertTrue(texts(organization).toString(), texts(organization).contains("About us"));
        organization.finish();
        Activity main = host.settle();

        Activity workflows = open(main, "Workflows");
        assertTrue(AppHost.describe(workflows), workflows instanceof WorkflowListActivity);
        host.waitUntil(() -> texts(workflows).contains("Leave application"), 10000);
        assertTrue(texts(workflows).toString(), texts(workflows).contains("Leave application"));
    }

    @Test
    public void paymentCentreShowsBalanceAndTheServerDeclinesTopUp() throws Exception {
        Activity centre = open(signedIn(), "Payment");
        assertTrue(AppHost.describe(centre), centre instanceof PaymentCenterActivity);
        host.waitUntil(() -> texts(centre).contains("50.00"), 10000);
        assertTrue(texts(centre).toString(), texts(centre).contains("50.00"));

        clickText(centre.getWindow().getDecorView(), centre.getString(R.string.title_top_up));
        Activity topUp = host.settle();
        assertTrue(AppHost.describe(topUp), topUp instanceof TopUpActivity);
        ((EditText) topUp.findViewById(R.id.amountEditText)).setText("20");
        topUp.findViewById(R.id.topUpButton).performClick();
        host.waitUntil(() -> !StartFlowTest.alerts(topUp).isEmpty(), 10000);
        assertTrue(StartFlowTest.alerts(topUp).toString(), StartFlowTest.alerts(topUp).get(0).startsWith("Top-up declined"));
        Map<String, Object> declined = server.paymentTransactions().get(0);
        assertEquals(server.userId("alice"), declined.get("tbId"));
        assertEquals("Declined by the billing service", declined.get("failureMessage"));
    }

    @Test
    public void billingAccountIsSetUpWithAnEmailThenOpensThePaymentMethods() throws Exception {
        Activity centre = open(signedIn(), "Payment");
        assertTrue(AppHost.describe(centre), centre instanceof PaymentCenterActivity);
        clickText(centre.getWindow().getDecorView(), centre.getString(R.string.payment_billing_account));
        Activity start = host.waitUntil(() -> host.top() instanceof BillingStartActivity, 10000);
        assertTrue(AppHost.describe(start), start instanceof BillingStartActivity);
        start.findViewById(R.id.startButton).performClick();
        Activity addEmail = host.settle();
        assertTrue(AppHost.describe(addEmail), addEmail instanceof AddEmailActivity);
        EditText email = addEmail.findViewById(R.id.emailEditText);
        addEmail.findViewById(R.id.saveButton).performClick();
        assertEquals(addEmail.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        email.setText("alice@example.com");
        addEmail.findViewById(R.id.saveButton).performClick();
        String noCard = centre.getString(R.string.title_no_card);
        Activity methods = host.waitUntil(() -> host.top() instanceof TopUpMethodActivity && texts(host.top()).contains(noCard), 10000);
        assertTrue(AppHost.describe(methods), texts(methods).containsAll(List.of("alice@example.com", noCard)));

        methods.onBackPressed();
        assertEquals(centre, host.settle());
        clickText(centre.getWindow().getDecorView(), centre.getString(R.string.payment_billing_account));
        Activity again = host.waitUntil(() -> host.top() instanceof TopUpMethodActivity, 10000);
        assertTrue(AppHost.describe(again), again instanceof TopUpMethodActivity && again != methods);
    }

    @Test
    public void legacyAccountsAreMovedOnceAndOffered() throws Exception {
        allowSignIn();
        int carol = server.userId("carol");
        SharedPreferences legacy = app().getSharedPreferences("TalkBoxData", Context.MODE_PRIVATE);
        legacy.edit().putString("Salt", "legacy-salt").commit();
        String list = new Gson().toJson(List.of(new LegacyAccountStore.LegacyAccount("carol", "carol-pass", null, carol,
                "Carol Wong", null, "acme")));
        byte[] sealed = FileEncryptor.encrypt(list.getBytes(StandardCharsets.UTF_8), LegacyAccountStore.deriveKey(app()),
                "Teamwork".getBytes());
        legacy.edit().putString("Accounts", Base64.encodeToString(sealed, Base64.DEFAULT)).putInt("TbId", carol).commit();

        Activity screen = host.launch(host.launcherIntent());
        assertTrue(AppHost.describe(screen), screen instanceof MigrationActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        screen = host.settle();
        // the moved account is offered for sign-in
        assertTrue(AppHost.describe(screen), screen instanceof SessionInactiveActivity);
        assertEquals("carol", ((EditText) screen.findViewById(R.id.login_username_input)).getText().toString());
        assertEquals("Carol Wong", SessionStore.getAccounts(app()).get(0).getUser().getDisplayName());
        assertTrue(legacy.getAll().isEmpty());

        host.closeAll();
        screen = host.launch(host.launcherIntent());
        assertTrue(AppHost.describe(screen), screen instanceof SessionInactiveActivity);
    }

    @Test
    public void fabKeepsItsItemsAfterTabSwitch() throws Exception {
        Activity main = signedIn();
        host.waitUntil(() -> fabTitles(main).contains(main.getString(R.string.call)), 10000);
        assertTrue(fabTitles(main).toString(), fabTitles(main).contains(main.getString(R.string.call)));
        clickText(main.getWindow().getDecorView(), main.getString(R.string.main_tab_contacts));
        host.settle();
        clickText(main.getWindow().getDecorView(), main.getString(R.string.main_tab_recents));
        host.settle();
        assertTrue(fabTitles(main).toString(), fabTitles(main).contains(main.getString(R.string.call)));
    }

    private static List<String> fabTitles(Activity main) {
        List<String> titles = new ArrayList<>();
        collectFab(((androidx.fragment.app.FragmentActivity) main).getSupportFragmentManager()
                .findFragmentByTag(MainActivity.SECTION_RECENTS).getView(), titles);
        return titles;
    }

    private static void collectFab(View view, List<String> titles) {
        if (view instanceof FloatingActionMenuButton) {
            titles.add(((FloatingActionMenuButton) view).getTitle());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectFab(((ViewGroup) view).getChildAt(i), titles);
            }
        }
    }
}
