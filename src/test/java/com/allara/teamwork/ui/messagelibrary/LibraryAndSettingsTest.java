package com.allara.teamwork.ui.messagelibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.allara.teamwork.R;
import com.allara.teamwork.app.TeamworkApplication;
import com.allara.teamwork.app.TeamworkApplicationTest;
import com.allara.teamwork.ui.setting.account.AccountsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import unnamed.AccessToken;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.FriendMessage;
import unnamed.LabeledPosition;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.TextMessage;
import unnamed.User;
import unnamed.UserSessionHolder;

/** The message library and settings screens for a signed-in account (1001) and contact bob (1002). */
@RunWith(RobolectricTestRunner.class)
@Config(application = TeamworkApplicationTest.StoredSessionApp.class)
public class LibraryAndSettingsTest {

    private static final int BOB = 1002;
    private TeamworkApplication app;
    private final ChatKey chat = new ChatKey(BOB, false);

    @Before
    public void start() {
        app = (TeamworkApplication) RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void storeLink(long id, String link, String title, long time) throws Exception {
        TextMessage body = new TextMessage("tb_text", (JSONObject) null);
        body.setContent(link);
        body.setLinkPreview(new TextMessage.LinkPreview(link, new JSONObject().put("og:title", title)));
        app.getConversationDb().insertMessage(chat, new FriendMessage(BigInteger.valueOf(id), 0, BOB, 1001, BOB, false,
                2, (short) 0, new Date(time), body, null, true));
    }

    /** The intent IntentHelper.openMessageLibrary builds. */
    private MessageLibraryActivity openLibrary() {
        Intent i = new Intent(app, MessageLibraryActivity.class);
        i.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getDataStore().toJson(chat));
        return Robolectric.buildActivity(MessageLibraryActivity.class, i).setup().get();
    }

    private static View tabView(MessageLibraryActivity activity, Class<? extends Fragment> tab) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(f)) return f.getView();
        }
        return null;
    }

    /** Idles the main looper until the tab's list shows (or, with shown false, no longer shows) the text. */
    private static boolean waitFor(MessageLibraryActivity activity, Class<? extends Fragment> tab, String text,
                                   boolean shown) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View root = tabView(activity, tab);
            if (root != null) {
                RecyclerView list = root.findViewById(R.id.library_recyclerview);
                list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 1080, 1920);
                if (showsText(list, text) == shown) return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The chat's stored link messages show in the library's Links tab. */
    @Test
    public void showsStoredLinksInLinksTab() throws Exception {
        long now = System.currentTimeMillis();
        storeLink(601, "https://example.org/alpha", "Alpha page", now - 60000);
        storeLink(602, "https://example.org/beta", "Beta page", now - 30000);

        MessageLibraryActivity activity = openLibrary();

        assertTrue(waitFor(activity, LinkLibraryFragment.class, "https://example.org/alpha", true));
        assertTrue(waitFor(activity, LinkLibraryFragment.class, "https://example.org/beta", true));
    }

    /** A keyword typed into the library's search narrows the Links tab to the matching link. */
    @Test
    public void searchNarrowsLinksTab() throws Exception {
        long now = System.currentTimeMillis();
        storeLink(601, "https://example.org/alpha", "Alpha page", now - 60000);
        storeLink(602, "https://example.org/beta", "Beta page", now - 30000);
        MessageLibraryActivity activity = openLibrary();
        assertTrue(waitFor(activity, LinkLibraryFragment.class, "https://example.org/beta", true));

        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(R.string.message_library_search_hint),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = find(activity.getWindow().getDecorView(), SearchView.class);
        search.setQuery("alpha", true);

        assertTrue(waitFor(activity, LinkLibraryFragment.class, "https://example.org/beta", false));
        assertTrue(waitFor(activity, LinkLibraryFragment.class, "https://example.org/alpha", true));
    }

    private static UserSessionHolder account(int id, String username, String displayName) {
        User user = new User(id, username, displayName, null, 0, new HashMap<String, String>(),
                new HashMap<String, String>(), null, false);
        return new UserSessionHolder(user, new ConnectionProfile(id, "app-key", new AccessToken(id, "token-" + id),
                username, username + "-pass", null, "127.0.0.1", false, new ArrayList<LabeledPosition>()));
    }

    /** The accounts screen lists every stored account. */
    @Test
    public void accountsScreenListsStoredAccounts() throws Exception {
        HashMap<Integer, UserSessionHolder> accounts = new HashMap<>();
        accounts.put(1001, account(1001, "alice", "Alice Smith"));
        accounts.put(1003, account(1003, "carol", "Carol Jones"));
        SessionStore.setAccountsMap(app, accounts);

        AccountsActivity activity = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.accountsRecyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);

        assertTrue(showsText(list, "Alice Smith"));
        assertTrue(showsText(list, "Carol Jones"));
    }
}
