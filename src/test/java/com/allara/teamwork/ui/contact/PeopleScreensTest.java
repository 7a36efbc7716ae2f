package com.allara.teamwork.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.app.TeamworkApplicationTest;
import com.allara.teamwork.ui.chat.ChatActivity;
import com.allara.teamwork.ui.group.GroupDetailActivity;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AppConfig;
import unnamed.Contact;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.Network;
import unnamed.NetworkConfig;
import unnamed.ProvisioningUpdater;
import unnamed.ServiceLocator;
import unnamed.User;
import unnamed.UserConfig;
import unnamed.UserConfigure;

/**
 * The people screens (contact list, contact detail, group detail, global search) for a signed-in account 1001 whose
 * network 7 holds bob (1002) and carol (1003), seeded as a provisioning sync leaves the account files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TeamworkApplicationTest.StoredSessionApp.class)
public class PeopleScreensTest {

    private static final int ME = 1001;
    private static final int BOB = 1002;
    private static final int CAROL = 1003;
    private TeamworkApplication app;

    @Before
    public void start() {
        app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();

        HashMap<String, ArrayList<Integer>> permissions = new HashMap<>();
        permissions.put("SEND_PRIVATE_MSG", new ArrayList<>(Arrays.asList(1)));
        ProvisioningUpdater.writeAccountFile(app, ME, new AppConfig("Teamwork", null,
                new ConcurrentHashMap<>(), new ConcurrentHashMap<>()), "applicationConfig.json");
        ProvisioningUpdater.writeAccountFile(app, ME, new NetworkConfig(new HashMap<>(), permissions,
                new HashMap<>(), new ArrayList<String>()), "networkConfig.json");
        ProvisioningUpdater.writeAccountFile(app, ME, new UserConfig(), "userConfig.json");
        ProvisioningUpdater.writeAccountFile(app, ME, new GroupConfig(), "groupConfig.json");
        ProvisioningUpdater.writeAccountFile(app, ME, new User(ME, "alice", "Alice", null, 0,
                new HashMap<String, String>(), new HashMap<String, String>(), new UserConfigure(), false), "user.json");

        HashMap<Integer, Integer> members = new HashMap<>();
        members.put(ME, 1);
        members.put(BOB, 1);
        members.put(CAROL, 1);
        HashMap<Integer, Network> networks = new HashMap<>();
        networks.put(7, new Network(7, "Sales", null, new HashMap<>(), new HashMap<>(), members));
        ProvisioningUpdater.writeAccountFile(app, ME, networks, "networkmap.json");

        HashMap<Integer, Contact> contacts = new HashMap<>();
        contacts.put(ME, contact(ME, "alice", "Alice"));
        contacts.put(BOB, contact(BOB, "bob", "Bob Stone"));
        contacts.put(CAROL, contact(CAROL, "carol", "Carol Reed"));
        ProvisioningUpdater.writeAccountFile(app, ME, contacts, "contactmap.json");

        HashMap<Integer, Group> groups = new HashMap<>();
        groups.put(55, group());
        ProvisioningUpdater.writeAccountFile(app, ME, groups, "groupmap.json");

        app.getContactStore().clearCache();
        app.getMessageStore().clearCache();
        app.getGroupStore().clearCache();
    }

    private static Contact contact(int id, String username, String name) {
        return new Contact(id, username, name, null, new HashMap<String, String>(), new HashMap<String, String>());
    }

    private static Group group() {
        HashMap<Integer, Integer> members = new HashMap<>();
        members.put(ME, 1);
        members.put(BOB, 1);
        return new Group(55, "Launch team", null, false, new HashMap<String, String>(),
                new HashMap<String, String>(), members);
    }

    /** Idles the main looper and lays the screen out until some view shows the text. */
    private static boolean waitForText(Activity activity, String text) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            if (showsText(root, text)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean showsText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The contact list, as ContactsActivity opens it for all displayed networks, shows the synced members. */
    @Test
    public void contactListShowsSyncedContacts() throws Exception {
        ContactsActivity activity = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(app, ContactsActivity.class)).setup().get();

        assertTrue(waitForText(activity, "Bob Stone"));
        assertTrue(waitForText(activity, "Carol Reed"));
    }

    /** Contact detail shows the contact's name, and its send button opens the chat with that contact. */
    @Test
    public void contactDetailShowsNameAndOpensChat() throws Exception {
        Intent intent = new Intent(app, ContactDetailActivity.class);
        intent.putExtra(ContactDetailActivity.EXTRA_CONTACT,
                ServiceLocator.getDataStore().toJson(contact(BOB, "bob", "Bob Stone")));
        ContactDetailActivity activity = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        assertTrue(waitForText(activity, "Bob Stone"));

        activity.findViewById(R.id.fab).performClick();
        Intent started = null;
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        Contact participant = ServiceLocator.getDataStore().fromJson(
                started.getStringExtra("EXTRA_PARTICIPANT"), Contact.class);
        assertEquals(BOB, participant.getTbId());
    }

    /** Group detail, opened with the group as IntentHelper passes it, lists the group's members. */
    @Test
    public void groupDetailShowsMembers() throws Exception {
        Intent intent = new Intent(app, GroupDetailActivity.class);
        intent.putExtra(GroupDetailActivity.EXTRA_GROUP, ServiceLocator.getDataStore().toJson(group()));
        GroupDetailActivity activity = Robolectric.buildActivity(GroupDetailActivity.class, intent).setup().get();

        assertTrue(waitForText(activity, "Bob Stone"));
        assertTrue(waitForText(activity, "Alice"));
    }

    /** Global search, opened with a constraint as IntentHelper.openSearch passes it, finds the contact by name. */
    @Test
    public void globalSearchFindsContactByName() throws Exception {
        Intent intent = new Intent(app, SearchActivity.class);
        intent.putExtra(SearchActivity.EXTRA_CONSTRAINT_KEY, "Carol");
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();

        assertTrue(waitForText(activity, "Carol Reed"));
        assertFalse(showsText(activity.getWindow().getDecorView(), "Bob Stone"));
    }
}
