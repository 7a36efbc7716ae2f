package com.allara.teamwork.ui.messagelibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ChatItem;
import unnamed.ChatKey;
import unnamed.ConversationDatabase;
import unnamed.ItemSelectionListener;
import unnamed.MediaCallback;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;

/**
 * Message library of one chat: tabs for media, blasts, files, links and locations. The activity
 * runs the search and the selection mode and pushes their events to the tabs through
 * MediaCallback. Deleted messages are returned as RESULT_DELETED_CHAT_MESSAGES, a JSON list of
 * message keys.
 */
public class MessageLibraryActivity extends BaseActivity implements ItemSelectionListener {

    public static final String EXTRA_CHAT_SESSION = "EXTRA_CHAT_SESSION";
    public static final String RESULT_DELETED_CHAT_MESSAGES = "RESULT_DELETED_CHAT_MESSAGES";

    /**
     * History types searched, one per searchable tab.
     */
    private static final String[] SEARCH_TYPES = {
            ConversationDatabase.HistoryEntry.Types.BLAST,
            ConversationDatabase.HistoryEntry.Types.FILE_OTHERS,
            ConversationDatabase.HistoryEntry.Types.TEXT_LINK,
            ConversationDatabase.HistoryEntry.Types.LOCATION
    };

    private ChatKey chatSession;
    private final ArrayList<MediaCallback> listeners = new ArrayList<>();
    private final ArrayList<MessageLibraryItem> selectedItems = new ArrayList<>();
    private final ArrayList<ChatMessage.MessageKey> deletedKeys = new ArrayList<>();
    private ActionMode actionMode;
    private boolean searchExpanded;
    private String keyword = "";

    /**
     * Position of the message's row in a library list, or -1.
     */
    public static int indexOfMessage(ChatMessage.MessageKey key, ArrayList<ChatItem> items) {
        for (int i = 0; i < items.size(); i++) {
            ChatItem item = items.get(i);
            if (item instanceof MessageLibraryItem && ((MessageLibraryItem) item).getMessage().getMessageKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_library);

        chatSession = ServiceLocator.getDataStore().fromJson(getIntent().getStringExtra(EXTRA_CHAT_SESSION), ChatKey.class);

        title = getString(R.string.message_library_title);
        setupActionBar();

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new LibraryPagerAdapter(getSupportFragmentManager()));
        // Every tab stays alive, so all of them receive search and delete events.
        viewPager.setOffscreenPageLimit(4);
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_message_library, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.message_library_search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchExpanded = true;
                for (MediaCallback listener : new ArrayList<>(listeners)) {
                    listener.onSearchStateChanged();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchExpanded = false;
                keyword = "";
                for (MediaCallback listener : new ArrayList<>(listeners)) {
                    listener.onSearchCleared();
                    listener.onSearchStateChanged();
                }
                return true;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void addListener(MediaCallback listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(MediaCallback listener) {
        listeners.remove(listener);
    }

    public boolean isSearchExpanded() {
        return searchExpanded;
    }

    /**
     * True while the selection mode is on: a tap then toggles an item instead of opening it.
     */
    public boolean getActivityTitle2() {
        return actionMode != null;
    }

    /**
     * Called by a tab after it toggled the item; the downloaded flag carries the selection.
     */
    @Override
    public void onItemSelected(MessageLibraryItem item) {
        if (item.getDownloaded()) {
            if (!selectedItems.contains(item)) {
                selectedItems.add(item);
            }
        } else {
            selectedItems.remove(item);
        }

        if (selectedItems.isEmpty()) {
            if (actionMode != null) {
                actionMode.finish();
            }
            return;
        }

        if (actionMode == null) {
            actionMode = startSupportActionMode(actionModeCallback);
        }
        if (actionMode != null) {
            actionMode.setTitle(getString(R.string.message_library_selected, selectedItems.size()));
        }
    }

    private final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.menu_message_library_selection, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.action_delete) {
                new AlertDialog.Builder(MessageLibraryActivity.this)
                        .setMessage(getString(R.string.message_library_delete_confirm, selectedItems.size()))
                        .setPositiveButton(R.string.message_library_delete, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteSelectedItems();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            for (MessageLibraryItem item : selectedItems) {
                item.setDownloaded(false);
            }
            selectedItems.clear();
            for (MediaCallback listener : new ArrayList<>(listeners)) {
                listener.refreshList();
            }
        }
    };

    /**
     * Deletes the selected messages as the chat does (rows, cached files and the cloud state),
     * takes their rows out of the tabs and records their keys for the caller.
     */
    private void deleteSelectedItems() {
        ArrayList<MessageLibraryItem> items = new ArrayList<>(selectedItems);
        ArrayList<ChatMessage> messages = new ArrayList<>();
        for (MessageLibraryItem item : items) {
            messages.add(item.getMessage());
        }
        getTeamworkApp().getFileSync().submitSendTask(chatSession, messages);

        for (MessageLibraryItem item : items) {
            deletedKeys.add(item.getMessage().getMessageKey());
            for (MediaCallback listener : new ArrayList<>(listeners)) {
                listener.onItemDeleted(item);
            }
        }

        Intent data = new Intent();
        data.putExtra(RESULT_DELETED_CHAT_MESSAGES, ServiceLocator.getDataStore().toJson(deletedKeys));
        setResult(RESULT_OK, data);

        selectedItems.clear();
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Looks the keyword up in the chat's searchable history (case-insensitive) and hands each tab
     * the messages of its type. An empty keyword gives every tab its full list back.
     */
    private void search(String text) {
        keyword = text == null ? "" : text.trim();
        final String query = keyword;

        if (TextUtils.isEmpty(query)) {
            for (String type : SEARCH_TYPES) {
                for (MediaCallback listener : new ArrayList<>(listeners)) {
                    listener.onSearchResults("", type, new ArrayList<ChatMessage>());
                }
            }
            return;
        }

        new AsyncTask<Void, Void, HashMap<String, ArrayList<ChatMessage>>>() {
            @Override
            protected HashMap<String, ArrayList<ChatMessage>> doInBackground(Void... voids) {
                ConversationDatabase database = getTeamworkApp().getConversationDb();
                ArrayList<ChatKey> chats = new ArrayList<>();
                chats.add(chatSession);
                ArrayList<String> types = new ArrayList<>();
                for (String type : SEARCH_TYPES) {
                    types.add(type);
                }

                HashMap<String, ArrayList<ChatMessage.MessageKey>> keysByType = new HashMap<>();
                for (String type : SEARCH_TYPES) {
                    keysByType.put(type, new ArrayList<ChatMessage.MessageKey>());
                }

                String needle = query.toLowerCase(Locale.getDefault());
                HashMap<ChatKey, ArrayList<ConversationDatabase.HistoryEntry>> history = database.findHistory(chats, types);
                ArrayList<ConversationDatabase.HistoryEntry> entries = history.get(chatSession);
                if (entries != null) {
                    for (ConversationDatabase.HistoryEntry entry : entries) {
                        ArrayList<ChatMessage.MessageKey> keys = keysByType.get(entry.type);
                        if (keys != null && entry.content != null
                                && entry.content.toLowerCase(Locale.getDefault()).contains(needle)) {
                            keys.add(entry.key);
                        }
                    }
                }

                HashMap<String, ArrayList<ChatMessage>> result = new HashMap<>();
                for (String type : SEARCH_TYPES) {
                    ArrayList<ChatMessage> messages = null;
                    if (keysByType.get(type).size() > 0) {
                        messages = database.findMessages(chatSession, keysByType.get(type));
                    }
                    result.put(type, messages != null ? messages : new ArrayList<ChatMessage>());
                }
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, ArrayList<ChatMessage>> result) {
                // A newer keyword has been typed meanwhile; its own search will report.
                if (!query.equals(keyword) || !searchExpanded) {
                    return;
                }
                for (String type : SEARCH_TYPES) {
                    for (MediaCallback listener : new ArrayList<>(listeners)) {
                        listener.onSearchResults(query, type, result.get(type));
                    }
                }
            }
        }.execute();
    }

    private class LibraryPagerAdapter extends FragmentPagerAdapter {

        LibraryPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return MediaLibraryFragment.newInstance(chatSession);
                case 1:
                    return MessageLibraryFragment.newInstance(chatSession);
                case 2:
                    return FileLibraryFragment.newInstance(chatSession);
                case 3:
                    return LinkLibraryFragment.newInstance(chatSession);
                default:
                    return LocationLibraryFragment.newInstance(chatSession);
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.message_library_tab_media);
                case 1:
                    return getString(R.string.message_library_tab_blasts);
                case 2:
                    return getString(R.string.message_library_tab_files);
                case 3:
                    return getString(R.string.message_library_tab_links);
                default:
                    return getString(R.string.message_library_tab_locations);
            }
        }
    }
}
