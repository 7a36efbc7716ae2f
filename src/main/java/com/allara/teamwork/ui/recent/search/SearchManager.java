/*
 * Runs one combined search over a user's networks, groups, contacts and message history, and hands
 * the results to a listener. prepare loads and sorts in-memory lists for each requested search
 * type, feeds the chosen message history into a SearchRepository full-text index, and only then
 * marks the manager ready. search runs on a single background thread under the manager's lock and
 * joins the per-type results in the order the search types were given. release clears that state,
 * shuts down the executor, closes the index and deletes the fts_search.db database file.
 * syncConversation fetches messages for one chat on its own thread, saves them and indexes them
 * while the manager is ready, and reports progress through one shared loading item.
 */
package com.allara.teamwork.ui.recent.search;

import android.content.Context;
import android.text.TextUtils;

import com.allara.teamwork.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.AppConfig;
import unnamed.ChatKey;
import unnamed.CloudContainerImportTask;
import unnamed.ConfigManager;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.ContactManager;
import unnamed.Conversation;
import unnamed.DebugLog;
import unnamed.FileUtil;
import unnamed.FilteredSearchQuery;
import unnamed.Group;
import unnamed.GroupItem;
import unnamed.GroupManager;
import unnamed.ChatMessage;
import unnamed.ConversationDatabase;
import unnamed.Network;
import unnamed.NetworkConfig;
import unnamed.NetworkItem;
import unnamed.NetworkManager;
import unnamed.SearchQuery;
import unnamed.UserConfig;
import unnamed.UserItem;

public class SearchManager {
  private static final String TAG = "SearchManager";

  private static final int MAX_RESULTS = 100;

  private Context context;

  /**
   * Set true only at the end of a successful prepare and false in release. Search tasks and sync
   * indexing check it under the manager's lock before they touch the lists or the index.
   */
  private boolean ready;

  private ConnectionProfile userProvider;
  private ConfigManager settingsStore;
  private NetworkManager networkStore;
  private GroupManager groupStore;
  private ContactManager contactStore;
  private ConversationDatabase messageStore;
  private SearchRepository searchIndex;

  private SearchListener listener;
  private ExecutorService executor;

  /**
   * The order of this list sets the order of the result sections in every search.
   */
  private ArrayList<SearchType> searchTypes;

  private ArrayList<Network> networks;
  private ArrayList<Group> groups;
  private ArrayList<UserItem> contacts;

  /**
   * One shared row: the same instance is appended to message results and passed to onSyncStart and
   * onSyncEnd, and its loading flag mirrors syncing.
   */
  private LoadingItem syncStatus;
  /**
   * True while a sync thread is running. syncConversation returns at once while it is set.
   */
  private AtomicBoolean syncing;

  private boolean showGroupHeaders;

  public SearchManager(Context context, ConnectionProfile userProvider,
                       ConfigManager settingsStore,
                       NetworkManager networkStore, GroupManager groupStore, ContactManager contactStore,
                       ConversationDatabase messageStore,
                       SearchListener listener) {
    this.context = context;
    this.userProvider = userProvider;
    this.settingsStore = settingsStore;
    this.networkStore = networkStore;
    this.groupStore = groupStore;
    this.contactStore = contactStore;
    this.messageStore = messageStore;
    this.searchIndex = new SearchRepository(context);

    this.listener = listener;
    // A single worker thread runs the submitted searches one at a time, in the order they were
    // submitted.
    this.executor = Executors.newSingleThreadExecutor();
    this.syncStatus = new LoadingItem();
    this.syncing = new AtomicBoolean();
  }

  public boolean isReady() {
    return ready;
  }

  public void setShowGroupHeaders(boolean value) {
    this.showGroupHeaders = value;
  }

  /**
   * Runs on the caller's thread and holds the manager's lock for the whole load. Calling it again
   * while ready only logs a warning and then reloads the types passed in. A list for a type that
   * is not passed keeps its old value, which is null before the first load.
   */
  public void prepare(ArrayList<SearchType> searchTypes) {
    synchronized (this) {
      if (ready) {
        DebugLog.logWarning(TAG, "SearchManager is already ready.");
      }
      DebugLog.logInfo(TAG, "start prepare.");

      this.searchTypes = searchTypes;
      long prepareStart = System.currentTimeMillis();
      for (SearchType searchType : searchTypes) {
        switch (searchType.getType()) {
          case SearchType.TYPE_NETWORK:
            networks = networkStore.getActiveNetworkList(userProvider.getTbId());
            // Networks are sorted by name, ignoring case, so search results come out in that
            // order.
            Collections.sort(networks, new Comparator() {
              @Override
              public int compare(Object o1, Object o2) {
                return compareNetworks((Network) o1, (Network) o2);
              }

              public int compareNetworks(Network a, Network b) {
                return a.getName().compareToIgnoreCase(b.getName());
              }
            });
            break;
          case SearchType.TYPE_GROUP:
            groups = new ArrayList<Group>();
            ArrayList<Group> l = groupStore.getGroupList(userProvider.getTbId());
            for (Group group : l) {
              // The current user's status in the group's member map must be present and positive.
              // For example, a missing entry or a status of 0 drops the group, and so does a
              // deleted flag.
              Integer status = group.getMembersList().get(userProvider.getTbId());
              if (status != null && status > 0 && !group.isDeleted()) {
                groups.add(group);
              }
            }
            Collections.sort(groups, new Comparator() {
              @Override
              public int compare(Object o1, Object o2) {
                return compareGroups((Group) o1, (Group) o2);
              }

              public int compareGroups(Group a, Group b) {
                return a.getName().compareToIgnoreCase(b.getName());
              }
            });
            break;
          case SearchType.TYPE_CONTACT:
            // The cast assumes every TYPE_CONTACT entry is a ContactType; a plain SearchType with
            // this code would throw ClassCastException.
            ContactType contactType = (ContactType) searchType;
            contacts = new ArrayList<UserItem>();
            AppConfig appConfig = settingsStore.getApplicationConfig(userProvider.getTbId());
            UserConfig userConfig = settingsStore.getUserConfig(userProvider.getTbId());
            NetworkConfig networkConfig = settingsStore.getNetworkConfig(userProvider.getTbId());
            // The requested contact ids are narrowed to those listMessageRecipients returns for
            // this user and network config, and only those contacts are loaded.
            ArrayList<Integer> availableContactIds = networkStore.listMessageRecipients(userProvider.getTbId(),
                networkConfig, contactType.getContactIds());
            ArrayList<Contact> l1 = contactStore.getContacts(userProvider, userConfig, availableContactIds, true);
            for (Contact contact : l1) {
              // Each contact's title is built from the app config value "userTitleFormat" and
              // stored with the contact in a UserItem.
              String title = UserItem.formatTitle(contact, appConfig.getConfigValue("userTitleFormat"));
              UserItem contactItem = new UserItem(contact, title);
              contacts.add(contactItem);
            }
            Collections.sort(contacts, new Comparator() {
              @Override
              public int compare(Object o1, Object o2) {
                return compareContacts((UserItem) o1, (UserItem) o2);
              }

              public int compareContacts(UserItem a, UserItem b) {
                return a.getContact().getDisplayName().compareToIgnoreCase(b.getContact().getDisplayName());
              }
            });
            break;
          case SearchType.TYPE_MESSAGE:
            long searchStartTs = System.currentTimeMillis();
            // As with contacts, a TYPE_MESSAGE entry must be a MessageType for this cast to
            // succeed.
            MessageType messageType = (MessageType) searchType;
            HashMap<ChatKey, ArrayList<ConversationDatabase.HistoryEntry>> items =
                messageStore.findHistory(messageType.getChats(), messageType.getMessageTypes());
            // Message history is not kept in memory; it is handed to the full-text index, and
            // searchMessages later queries that index.
            searchIndex.indexMessages(items);
            // The entry total is counted only for the timing log line.
            int total = 0;
            for (ArrayList<ConversationDatabase.HistoryEntry> value : items.values()) {
              total += value.size();
            }
            DebugLog.logInfo(TAG, "prepare message: " +
                (System.currentTimeMillis() - searchStartTs) + "/" + total);
            break;
        }
      }

      DebugLog.logInfo(TAG, "prepare success. time take: " + (System.currentTimeMillis() - prepareStart));
      // Reached only after every type has loaded. If a store call throws, ready keeps its previous
      // value and onPrepared is not called.
      ready = true;

      if (listener != null) {
        // Called on the thread that called prepare, while the manager's lock is still held.
        listener.onPrepared();
      }
    }
  }

  public synchronized void release() {
    ready = false;
    // shutdownNow interrupts a running search and drops any queued ones. Neither release nor
    // prepare creates a new executor.
    executor.shutdownNow();

    networks = null;
    groups = null;
    contacts = null;
    searchIndex.close();
    // The database file is deleted only after the index has been closed.
    File databaseFile = context.getDatabasePath("fts_search.db");
    if (databaseFile.exists()) {
      FileUtil.deleteFile(databaseFile);
    }

    DebugLog.logInfo(TAG, "release success.");
  }

  /**
   * search list with all types
   */
  public void search(final SearchQuery query) {
    // This unlocked check only skips submitting work. The task checks ready again under the lock
    // because release may run between submit and execution.
    if (!ready) {
      DebugLog.logWarning(TAG, "search is not ready.");
      return;
    }

    Runnable searchTask = new Runnable() {
      @Override
      public void run() {
        long searchStart = System.currentTimeMillis();
        DebugLog.logInfo(TAG, "search start.");
        ArrayList<SearchItem> results = new ArrayList<SearchItem>();
        // The lock keeps prepare and release from replacing or clearing the lists and the index
        // while a search reads them. The listener is called after the lock is released.
        synchronized (SearchManager.this) {
        if (!ready) {
          return;
        }
        for (SearchType searchType : searchTypes) {
          switch (searchType.getType()) {
            case SearchType.TYPE_NETWORK:
              results.addAll(searchNetworks(query.getText()));
              break;
            case SearchType.TYPE_GROUP:
              results.addAll(searchGroups(query.getText()));
              break;
            case SearchType.TYPE_CONTACT:
              results.addAll(searchContacts(query.getText()));
              break;
            case SearchType.TYPE_MESSAGE:
              MessageType messageType = (MessageType) searchType;
              results.addAll(
                  searchMessages(query.getText(), messageType.getChats(),
                      (query instanceof FilteredSearchQuery ?
                          ((FilteredSearchQuery) query).getMessageTypes() :
                          messageType.getMessageTypes()),
                      messageType.isAllChats()
                  )
              );
              break;
          }
        }
        }

        if (listener != null) {
          // Delivered on the executor thread, not the thread that called search.
          listener.onSearchResults(query, results);
        }
        DebugLog.logInfo(TAG, "search end: " + (System.currentTimeMillis() - searchStart) + "/" + results.size());
      }
    };

    executor.submit(searchTask);
  }

  /**
   * Keeps only the matching items, in their sorted order, each wrapped with the filter text. The
   * header's count is taken before the header is inserted: 3 matches give a header with count 3
   * and a list of 4.
   */
  private ArrayList<SearchItem> searchNetworks(String filter) {
    ArrayList<SearchItem> results = new ArrayList<SearchItem>();
    for (Network network : networks) {
      NetworkItem item = new NetworkItem(network);
      if (item.matchesFilter(filter)) {
        results.add(new TitleItem(filter, item));
      }
    }

    if (showGroupHeaders && results.size() > 0) {
      results.add(0, new SectionHeader(context.getString(R.string.all_networks), results.size()));
    }
    DebugLog.logInfo(TAG, "search networks: " + results.size());
    return results;
  }

  /**
   * Works like searchNetworks over the prepared groups. This package's GroupItem wraps the
   * matching unnamed.GroupItem together with the filter text.
   */
  private ArrayList<SearchItem> searchGroups(String filter) {
    ArrayList<SearchItem> results = new ArrayList<SearchItem>();
    for (Group group : groups) {
      GroupItem item = new GroupItem(group);
      if (item.matchesFilter(filter)) {
        results.add(new com.allara.teamwork.ui.recent.search.GroupItem(filter, item));
      }
    }

    if (showGroupHeaders && results.size() > 0) {
      results.add(0, new SectionHeader(context.getString(R.string.groups), results.size()));
    }
    DebugLog.logInfo(TAG, "search groups: " + results.size());
    return results;
  }

  /**
   * The contacts are already UserItems, so they are matched directly with no extra wrapping.
   */
  private ArrayList<SearchItem> searchContacts(String filter) {
    ArrayList<SearchItem> results = new ArrayList<SearchItem>();
    for (UserItem contact : contacts) {
      if (contact.matchesFilter(filter)) {
        results.add(new com.allara.teamwork.ui.recent.search.ContactItem(filter, contact));
      }
    }

    if (showGroupHeaders && results.size() > 0) {
      results.add(0, new SectionHeader(context.getString(R.string.contacts), results.size()));
    }
    DebugLog.logInfo(TAG, "search contacts: " + results.size());
    return results;
  }

  /**
   * An empty or null filter returns an empty list with no header and no sync row, without querying
   * the index. The last parameter receives MessageType.isAllChats from search.
   */
  private ArrayList<SearchItem> searchMessages(String filter,
                                               ArrayList<ChatKey> chats,
                                               ArrayList<String> messageTypes,
                                               boolean onlyShowHeaderIfNeed) {
    if (TextUtils.isEmpty(filter)) {
      return new ArrayList<SearchItem>();
    }
    HashMap<ChatKey, ArrayList<ChatMessage.MessageKey>> results =
        searchIndex.search(chats, filter, messageTypes);
    ArrayList<SearchItem> list = new ArrayList<SearchItem>();
    for (Map.Entry<ChatKey, ArrayList<ChatMessage.MessageKey>> entry : results.entrySet()) {
      ChatKey target = entry.getKey();
      ArrayList<ChatMessage.MessageKey> matches = entry.getValue();
      // The conversation is loaded once per matching chat and shared by every result item from
      // that chat.
      Conversation conversation = messageStore.getConversation(target.getId(), target.isGroup());
      ArrayList<ChatMessage> messages = messageStore.findMessages(target, matches);
      // A chat whose matched keys give back null messages adds nothing.
      if (messages != null) {
        for (ChatMessage message : messages) {
          list.add(new ConversationItem(filter, conversation, message));
        }
      }
    }

    if (list.size() > 0) {
      Collections.sort(list, new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          return compareMessages((SearchItem) o1, (SearchItem) o2);
        }

        public int compareMessages(SearchItem o1, SearchItem o2) {
          // Compares o2 to o1, so the newest message comes first.
          return ((ConversationItem) o2).getLastMessage().getTimestamp()
              .compareTo(((ConversationItem) o1).getLastMessage().getTimestamp());
        }
      });
    }

    if (showGroupHeaders && list.size() > 0) {
      list.add(0, new SectionHeader(context.getString(R.string.messages), list.size()));
    }
    DebugLog.logInfo(TAG, "SearchMessages: " + list.size());
    // The sync row goes last, after the header and the messages. It is added only when the
    // all-chats flag is set, exactly one chat is searched, and that chat has at least one local
    // recent message.
    if (onlyShowHeaderIfNeed && chats.size() == 1 &&
        messageStore.findRecent(chats.get(0), 0, 1).size() > 0 &&
        !list.contains(syncStatus)) {
      // The row shows whatever sync state holds at the moment this search runs.
      syncStatus.setLoading(syncing.get());
      list.add(syncStatus);
    }
    return list;
  }

  /**
   * Each call starts a new thread rather than using the search executor, and the listener
   * callbacks run on that thread.
   */
  public void syncConversation(final ChatKey chat) {
    if (syncing.get()) {
      return;
    }

    new Thread(new Runnable() {
      @Override
      public void run() {
        syncing.set(true);
        syncStatus.setLoading(syncing.get());
        if (listener != null) {
          listener.onSyncStart(syncStatus);
        }
        // The local messages from findRecent with arguments 0 and 100 are passed to
        // fetchMessagesByIds, and the messages it returns are what gets saved and indexed.
        ArrayList<ChatMessage> localMessages = messageStore.findRecent(chat, 0, 100);
        ArrayList<ChatMessage> messages = CloudContainerImportTask.fetchMessagesByIds(userProvider, localMessages);
        ArrayList<ConversationDatabase.HistoryEntry> items = new ArrayList<ConversationDatabase.HistoryEntry>();
        for (ChatMessage message : messages) {
          // Converts each fetched message into a history entry from its content type, id, sequence
          // and content, the same entry form that prepare indexes.
          ConversationDatabase.HistoryEntry item = ConversationDatabase.buildEntry(
              message.getContentType(), message.getMessageId(), message.getSequence(),
              message.getContent());
          if (item != null) {
            items.add(item);
          }
        }
        // Nothing is saved or re-indexed when the fetch returns no messages. Items for which
        // buildEntry returned null are left out of the index, but their messages are still
        // saved.
        if (messages.size() > 0) {
          messageStore.insertMessages(chat, messages);
          HashMap<ChatKey, ArrayList<ConversationDatabase.HistoryEntry>> map =
              new HashMap<ChatKey, ArrayList<ConversationDatabase.HistoryEntry>>();
          map.put(chat, items);
          // Indexing takes the manager's lock and is skipped when not ready, so a sync that ends
          // after release never writes to the closed index.
          synchronized (SearchManager.this) {
            if (ready) {
              searchIndex.indexMessages(map);
            }
          }
        }
        // The flag is cleared after saving and indexing, and onSyncEnd then passes the same shared
        // row.
        syncing.set(false);
        syncStatus.setLoading(syncing.get());
        if (listener != null) {
          listener.onSyncEnd(syncStatus);
        }
      }
    }).start();
  }

  /**
   * A type code for one search section, from 0 to 3. prepare and search ignore any other code.
   */
  public static class SearchType {
    public static final int TYPE_NETWORK = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_MESSAGE = 3;

    private int type;

    public SearchType(int type) {
      this.type = type;
    }

    public int getType() {
      return type;
    }
  }

  /**
   * Restricts the contact section to these ids, which prepare narrows further through
   * listMessageRecipients.
   */
  public static class ContactType extends SearchType {
    private ArrayList<Integer> contactIds;

    public ContactType(ArrayList<Integer> contactIds) {
      super(SearchType.TYPE_CONTACT);
      this.contactIds = contactIds;
    }

    public ArrayList<Integer> getContactIds() {
      return contactIds;
    }
  }

  /**
   * Names the chats and message types that prepare indexes and that search queries. allChats
   * enables the sync row when exactly one chat is searched.
   */
  public static class MessageType extends SearchType {
    private ArrayList<ChatKey> chats;
    private ArrayList<String> messageTypes;
    private boolean allChats;

    public MessageType(ArrayList<ChatKey> chats, ArrayList<String> messageTypes, boolean allChats) {
      super(SearchType.TYPE_MESSAGE);
      this.chats = chats;
      this.messageTypes = messageTypes;
      this.allChats = allChats;
    }

    public ArrayList<ChatKey> getChats() {
      return this.chats;
    }

    public ArrayList<String> getMessageTypes() {
      return this.messageTypes;
    }

    public boolean isAllChats() {
      return this.allChats;
    }

    /**
     * Builds a new list on every call, so a caller may change it without affecting other callers.
     */
    public static ArrayList<String> getDefaultMessageTypes() {
      ArrayList<String> messageTypes = new ArrayList<String>();
      messageTypes.add("TEXT");
      messageTypes.add("TEXT_LINK");
      messageTypes.add("LOCATION");
      messageTypes.add("BLAST");
      messageTypes.add("FILE_OTHERS");
      return messageTypes;
    }
  }

  /**
   * onPrepared runs on the thread that called prepare and onSearchResults on the search executor's
   * thread. The sync callbacks run on the thread started by syncConversation.
   */
  public interface SearchListener {
    void onPrepared();

    void onSearchResults(SearchQuery query, ArrayList<SearchItem> results);

    void onSyncStart(LoadingItem loading);

    void onSyncEnd(LoadingItem loading);
  }
}
