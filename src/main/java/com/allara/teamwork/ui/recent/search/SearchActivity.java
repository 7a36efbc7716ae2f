/*
 * Runs the search screen: it reads an optional prefill string and an optional JSON-encoded ChatKey
 * from the start intent, decides which conversations to search and hands the rest to a
 * GlobalSearchView. Typing is debounced and every search goes through performSearch, which posts
 * to the activity's handler and needs at least two trimmed characters. The view's onReady and
 * onSyncFinished callbacks rerun the current text, and row taps are routed by item class to the
 * contacts screen, a contact or group, a chat at a matching message, or a sync. onDestroy releases
 * the view.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.contact.ContactsActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.Conversation;
import unnamed.Contact;
import unnamed.Group;
import unnamed.Network;
import unnamed.GroupConfig;
import unnamed.UserConfig;
import unnamed.SessionStore;
import unnamed.IntentHelper;
import unnamed.ServiceLocator;

public class SearchActivity extends BaseActivity {
    /**
     * Optional text placed in the search field at start.
     */
    public static final String EXTRA_CONSTRAINT_KEY = "EXTRA_CONSTRAINT";
    /**
     * JSON of a ChatKey; when present the search is limited to that one chat and only message
     * search is set up.
     */
    public static final String EXTRA_SEARCH_CHATSESSION_KEY = "EXTRA_SEARCH_CHATSESSION";

    private ConnectionProfile currentUser;
    private ChatKey chatSession;
    /**
     * Conversations whose messages are searched: either the single chat from the intent or one
     * ChatKey per stored conversation, built from its id and group flag.
     */
    private ArrayList<ChatKey> sessions;

    private String constraint;

    private GlobalSearchView searchView;

    private EditText searchEditText;
    private ImageButton clearButton;

    private ImageButton backButton;
    /**
     * Created with the activity, so performSearch runs the search on this handler's thread rather
     * than on the Timer's thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = SessionStore.getCurrentSessionInfo(getApplicationContext());

        Intent startIntent = getIntent();
        constraint = startIntent.getStringExtra(EXTRA_CONSTRAINT_KEY);

        String conversationKey = startIntent.getStringExtra(EXTRA_SEARCH_CHATSESSION_KEY);
        if (!TextUtils.isEmpty(conversationKey)) {
            chatSession = ServiceLocator.getDataStore().fromJson(conversationKey, ChatKey.class);
        }

        // Search only the given session, or all known conversations when none is given.
        sessions = new ArrayList<>();

        if (chatSession != null) {
            sessions.add(chatSession);
        } else {
            // A null or empty list leaves sessions empty; the message search type is still built
            // with it.
            ArrayList<Conversation> conversations = getTeamworkApp().getConversationDb().getAllConversations();
            if (conversations != null && conversations.size() > 0) {
                for (Conversation c : conversations) {
                    sessions.add(new ChatKey(c.getConversationId(), c.isGroup()));
                }
            }
        }

        setContentView(R.layout.activity_search);
        // Binds searchEditText, which every performSearch call reads.
        setupViews(chatSession);

        setupSearchView();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchView != null) {
            // release() unregisters the view from the user store and shuts down its dispatcher.
            searchView.release(getTeamworkApp());
        }
    }

    private void setupViews(ChatKey chatSession) {
        backButton = findViewById(R.id.imageButton_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // for search
        searchEditText = findViewById(R.id.edit_text_message);
        searchEditText.addTextChangedListener(new TextWatcher() {
            // Replaced on every change because a cancelled Timer cannot schedule new tasks.
            private Timer timer = new Timer();
            private final long delay = 300L;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each change cancels the pending search and schedules a new one 300 ms later, so
                // typing "h", "he", "hel" quickly runs one search for "hel"; the task runs on the
                // Timer's thread, which is why performSearch posts to the handler.
                timer.cancel();
                timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        performSearch();
                    }
                }, delay);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {

                // Matches the Done action or a key-down Enter reported with IME_NULL, as a
                // hardware keyboard sends it.
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || (event != null && event.getAction() == KeyEvent.ACTION_DOWN
                        && actionId == EditorInfo.IME_NULL)) {
                    if (getCurrentFocus() != null) {
                        // Dismiss KeyBoard
                        hideKeyboard(getCurrentFocus());
                    }
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        });

        // For a single chat the hint is the search hint, a space and the group or contact name,
        // such as the hint followed by " Design"; if the lookup returns null only the space is
        // added.
        String hint = "";
        if (chatSession != null) {

            if (chatSession.isGroup()) {
                GroupConfig conf = getTeamworkApp().getSessionStore().getGroupConfig(currentUser.getTbId());
                Group group = getTeamworkApp().getGroupStore().getGroup(currentUser, conf, chatSession.getId(), true);
                hint += getString(R.string.search_hint);
                hint += " " + (group != null ? group.getName() : "");
            } else {
                UserConfig messageConfig = getTeamworkApp().getSessionStore().getUserConfig(currentUser.getTbId());
                Contact user = getTeamworkApp().getMessageStore().getContact(currentUser, messageConfig, chatSession.getId(), true);
                hint += getString(R.string.search_hint);
                hint += " " + (user != null ? user.getDisplayName() : "");
            }
            searchEditText.setHint(hint);
        } else {
            searchEditText.setHint(getString(R.string.search_hint));
        }
        if (constraint != null) {
            // Appending fires onTextChanged, so a prefilled constraint schedules a search; if that
            // arrives before preparation ends it is dropped, and the onReady search picks up the
            // text.
            searchEditText.append(constraint);
        }

        clearButton = findViewById(R.id.imageButton_clear_text);
        // Setting empty text goes through the text watcher, so the debounced search then runs with
        // an empty keyword.
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clear text
                searchEditText.setText("");
            }
        });
    }


    private void setupSearchView() {
        searchView = new GlobalSearchView(this, currentUser, getTeamworkApp());
        searchView.setListener(new GlobalSearchView.SearchCallback() {
            @Override
            public void onReady() {
                // Runs the search for whatever was typed while the manager prepared.
                performSearch();
            }

            @Override
            public void onSyncStarted() {
                // nothing
            }

            @Override
            public void onSyncFinished() {
                // Reruns the current query so messages brought in by the sync can show up.
                performSearch();
            }

            @Override
            public void onItemSelected(int position) {

                SearchItem item = searchView.getItem(position);
                // Dispatch on the row's class; a row of any other class does nothing.
                if (item instanceof TitleItem) {
                    TitleItem item2 = (TitleItem) item;

                    openContacts(item2.getSection());

                } else if (item instanceof ContactItem) {
                    ContactItem item2 = (ContactItem) item;
                    IntentHelper.openGroupOrContact(SearchActivity.this, getTeamworkApp(), item2.getContact().getTbId(), false, false);

                } else if (item instanceof GroupItem) {
                    GroupItem item2 = (GroupItem) item;
                    IntentHelper.openGroupOrContact(SearchActivity.this, getTeamworkApp(), item2.getGroup().getTbId(), true, false);

                } else if (item instanceof ConversationItem) {
                    ConversationItem item2 = (ConversationItem) item;

                    // open chat activity
                    Bundle b = new Bundle();

                    // The chat screen gets the last message's key as JSON and the row's name as
                    // the search constraint.
                    b.putString("EXTRA_SEARCH_MESSAGE_KEY",
                            ServiceLocator.getDataStore().toJson(item2.getLastMessage().getMessageKey()));
                    b.putString("EXTRA_SEARCH_CONSTRAINT", item2.getName());
                    IntentHelper.openChat(SearchActivity.this, getTeamworkApp(),
                            item2.getPeer().getConversationId(), item2.getPeer().isGroup(), b, true);

                } else if (item instanceof LoadingItem) {
                    // A loading item starts a sync of the one chat the search covers; the row is
                    // only listed when the search covers exactly one.
                    searchView.setChatSession(sessions.get(0));
                }
            }
        });

        // Set search type
        ArrayList<SearchManager.SearchType> searchTypes = new ArrayList<>();

        // The two SearchType entries and the contact search are added only when searching all
        // conversations.
        if (chatSession == null) {
            // add search users
            searchTypes.add(new SearchManager.SearchType(0));
            searchTypes.add(new SearchManager.SearchType(1));

            // add contact search
            SearchManager.ContactType type = new SearchManager.ContactType(new ArrayList<>(
                    getTeamworkApp().getContactStore().getNetworkMap(currentUser.getTbId()).keySet()));
            searchTypes.add(type);
        }

        // add message search
        SearchManager.MessageType type = new SearchManager.MessageType(sessions,
                SearchManager.MessageType.getDefaultMessageTypes(), true);
        // Message search is added in both cases, over sessions with the default message types.
        searchTypes.add(type);

        // show() starts preparation; the onReady callback above fires when it ends.
        searchView.show(findViewById(R.id.searchRootView), searchTypes);

        searchView.setVisible(true);
    }

    private void performSearch() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String keyword = searchEditText.getText().toString().trim();
                // Keywords shorter than two characters after trimming send an empty query, so "  a
                // " searches "" while "ab" searches "ab".
                if (keyword.length() >= 2) {
                    searchView.search(keyword);
                } else {
                    searchView.search("");
                }
            }
        });
    }

    private void openContacts(Network n) {
        Intent i = new Intent(this, ContactsActivity.class);
        // The contacts screen receives the network's TbId as EXTRA_NETWORK.
        i.putExtra("EXTRA_NETWORK", n.getTbId());
        startActivity(i);
    }
}
