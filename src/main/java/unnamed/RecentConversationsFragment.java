/*
 * Shows the signed-in user's conversations in a RecyclerView, with an optional workflow row at the
 * top, a floating action menu and a search field in the action bar. A background task reads
 * conversations from the conversation database into conversationItems. refreshDisplayItems copies
 * them, after the workflow row when it is shown, into displayItems, which the ChatListAdapter
 * shares and the WrapperAdapter wraps with section headers, so every position from a click or
 * change event is converted between adapter and data positions. Listeners added in onResume and
 * removed in onPause trigger full reloads or single-row rebinds, all posted to one Handler. Search
 * mode is a flag that onPrepareOptionsMenu reads after each menu invalidation to swap the action
 * bar and hide or show the floating menu.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenu;
import com.allara.teamwork.floatingactionmenu.library.FloatingActionMenuItem;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.MainActivity;
import com.allara.teamwork.ui.module.workflow.WorkflowListActivity;
import com.allara.teamwork.ui.recent.fab.CallActivity;
import com.allara.teamwork.ui.recent.fab.NewConversationActivity;
import com.allara.teamwork.ui.recent.fab.TeamworkEvent;
import com.allara.teamwork.ui.recent.search.SearchActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main RecentFragment contains a list of the user's recent conversations
 */
public class RecentConversationsFragment extends BaseFragment {

    /**
     * Fully transparent ARGB color (alpha zero); it is the starting value of avatarBackground, the
     * background given to letter-avatar items in the floating menu.
     */
    private static final int TRANSPARENT_COLOR = Color.parseColor("#00000000");

    /**
     * Inner adapter that binds displayItems; it is built in onCreate over the same list instance
     * that refreshDisplayItems later rebuilds in place.
     */
    private ChatListAdapter conversationAdapter;
    /**
     * Outer adapter set on the RecyclerView; it inserts section headers, so its positions differ
     * from indices in displayItems and must be converted with toDataPosition or toAdapterPosition.
     */
    private WrapperAdapter wrapperAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    /**
     * Created in setupRecyclerView, so it is null until onCreateView has run; onPrepareOptionsMenu
     * relies on viewReady to avoid touching it earlier.
     */
    private FloatingActionMenu actionMenu;

    /**
     * What the list shows: an optional WorkflowItem at index 0 followed by every entry of
     * conversationItems.
     */
    private ArrayList<ListItem> displayItems;
    /**
     * Last loaded conversations, or a single PlaceholderItem when none were found; each finished
     * LoadConversationsTask replaces it with a new list.
     */
    private ArrayList<ListItem> conversationItems;

    /**
     * Set in onViewCreated; until then onPrepareOptionsMenu leaves the menu and the floating menu
     * alone.
     */
    private boolean viewReady;
    /**
     * True from a load task's onPreExecute until its showConversations, so change events that
     * arrive in between start no second load.
     */
    private boolean loadingConversations;
    /**
     * Makes onResume load the floating menu's recent-chat shortcuts only on the first resume of
     * this instance.
     */
    private boolean firstLoad = true;
    /**
     * Count shown in the workflow row; the row appears only while this is above zero and the
     * workflow module is available. It is set from the index passed to pageChangeListener.
     */
    private int workflowCount;
    private int avatarBackground = TRANSPARENT_COLOR;

    /**
     * Read by onPrepareOptionsMenu to choose between the search bar and the normal action bar;
     * every change is followed by invalidateOptionsMenu so that the menu is prepared again.
     */
    private boolean searchMode;
    /**
     * Null until the search bar is first shown, which clearSearchInput checks for.
     */
    private EditText searchInput;

    /**
     * Session of the signed-in user, read once in onCreate; its id keys the group, contact and
     * configuration lookups.
     */
    private ConnectionProfile session;

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView; a workflow event only
     * asks the hosting activity to refresh and does not reload this list.
     */
    private BroadcastReceiver workflowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("BROADCAST_EVENT_WORKFLOW")) {
                refreshMainActivity();
            }
        }
    };

    /**
     * Any insert, update, removal or finished batch in the contact cache reloads the whole list.
     * Posting to handler moves the reload onto the thread that created the fragment, where the
     * AsyncTask is started, and loadConversations drops the call while a load is still running.
     */
    private CacheChangeListener conversationListener = new CacheChangeListener() {
        @Override
        public void onEntryUpdated(final Conversation conversation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }

        @Override
        public void onEntryInserted(final Conversation conversation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }

        @Override
        public void onEntryRemoved(final Conversation conversation) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }

        @Override
        public void onBatchDone() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadConversations();
                }
            });
        }
    };

    /**
     * Rebinds only the rows whose conversation matches the changed key instead of reloading the
     * list; it finds a match by building a ChatKey from each item's conversation id and group
     * flag.
     */
    public ConversationChangeListener conversationKeyListener = new ConversationChangeListener() {
        @Override
        public void onConversationChanged(final ChatKey chatKey) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < conversationItems.size(); i++) {
                        ListItem listItem = conversationItems.get(i);
                        if (listItem instanceof ConversationItem) {
                            Conversation conversation = ((ConversationItem) listItem).getInfo();
                            ChatKey itemKey = new ChatKey(conversation.getConversationId(), conversation.isGroup());
                            if (itemKey.equals(chatKey)) {
                                //re-create the item
                                int displayIndex = displayItems.indexOf(listItem);
                                // A conversation that is missing from displayItems (index -1) has
                                // no row to rebind and is skipped.
                                if (displayIndex >= 0) {
                                    // The display index is shifted to the wrapper's position,
                                    // which counts header rows, and that same position is passed
                                    // to both adapters.
                                    int position = wrapperAdapter.toAdapterPosition(displayIndex);
                                    conversationAdapter.notifyItemChanged(position);
                                    wrapperAdapter.notifyItemChanged(position);
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    /**
     * Called when an entity for a list item has been resolved; it rebinds that item's row while
     * the item is still shown and ignores other item types.
     */
    private EntityEventDispatcher.EntityListener eventHandler = new EntityEventDispatcher.EntityListener() {
        @Override
        public void onEntityResolved(final Object item, Entity result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (item instanceof ConversationItem) {
                        //check if still exists in items
                        ConversationItem conversationItem = (ConversationItem) item;
                        // When a reload has dropped this item from displayItems, indexOf gives -1
                        // and no row is notified.
                        int position = displayItems.indexOf(conversationItem);
                        if (position >= 0) {
                            //update wrapper position
                            int wrapperPosition = wrapperAdapter.toAdapterPosition(position);
                            conversationAdapter.notifyItemChanged(wrapperPosition);
                            wrapperAdapter.notifyItemChanged(wrapperPosition);
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates menu_recent before the superclass adds its own items.
        inflater.inflate(R.menu.menu_recent, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // onPrepareOptionsMenu can run before onViewCreated; until then actionMenu has not been
        // created.
        if (!viewReady) {
            return;
        }

        // A detached fragment has no activity to cast to BaseActivity below.
        if (!isAdded()) {
            return;
        }

        // The workflow item is visible only when shouldShowWorkflow holds; showSearchBar hides it
        // again in search mode.
        menu.findItem(R.id.menu_workflow).setVisible(shouldShowWorkflow());

        ActionBar actionBar = ((BaseActivity) getActivity()).getSupportActionBar();

        // Search mode collapses an expanded floating menu, hides its main button and the whole
        // menu, then puts the search field into the action bar.
        if (searchMode) {
            if (actionMenu.isExpanded()) {
                actionMenu.collapse();
            }
            actionMenu.hideMainButton();
            actionMenu.setVisibility(View.GONE);

            showSearchBar(actionBar, menu);
        } else {
            // Showing the main button is posted, so it runs after this menu pass. Leaving search
            // mode also clears the field, hides the keyboard and lets the activity restore its
            // usual action bar.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    actionMenu.showMainButton();
                }
            });
            clearSearchInput();
            ((BaseActivity) getActivity()).setupActionBar();
            actionMenu.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.menu_workflow:
                // The workflow item only asks the hosting activity to refresh; both handled items
                // still fall through to the superclass, whose result is returned.
                refreshMainActivity();
                break;
            case R.id.menu_search:
                // Entering search only sets the flag; invalidateOptionsMenu makes
                // onPrepareOptionsMenu build the search bar.
                searchMode = true;
                getActivity().invalidateOptionsMenu();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the custom action-bar view with the search field and its back and clear buttons, and
     * stores the field in searchInput for the other search methods.
     */
    private View createSearchView() {
        View searchView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.action_bar_search, null, false);
        searchInput = (EditText) searchView.findViewById(R.id.custom_action_bar_search_edittext);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchInput.setHint(R.string.generic_search);

        ImageButton closeBtn = (ImageButton) searchView.findViewById(R.id.custom_action_bar_search_back_button);
        ImageButton clearBtn = (ImageButton) searchView.findViewById(R.id.custom_search_clear_button);

        searchInput.setHint(R.string.generic_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Accepts the keyboard's Done action, or a hardware Enter, which arrives with
                // action id 0 (equal to KEYCODE_UNKNOWN) together with a key-down event.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getAction() == KeyEvent.ACTION_DOWN && actionId == KeyEvent.KEYCODE_UNKNOWN)) {
                    View focus = getActivity().getCurrentFocus();
                    if (focus != null) {
                        hideKeyboard(focus);
                    }
                    String query = searchInput.getText().toString();
                    // An empty query only hides the keyboard and keeps the search bar open. A
                    // non-empty query first leaves search mode, then opens SearchActivity with no
                    // chat scope.
                    if (!TextUtils.isEmpty(query)) {
                        searchMode = false;
                        getActivity().invalidateOptionsMenu();
                        openSearch(query, null);
                    }
                }
                // Returning false leaves the event unconsumed, so the editor's default handling
                // still runs.
                return false;
            }
        });
        // showSearchBar, the only caller, sets this text to an empty string at its end, so the
        // field opens empty.
        searchInput.setText(R.string.generic_search);
        // The back button leaves search mode the same way onBackPressed does.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchMode = false;
                getActivity().invalidateOptionsMenu();
            }
        });

        // Clearing the text keeps search mode open.
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });

        return searchView;
    }

    /**
     * Swaps the action bar to the custom search view: it hides the search and workflow items,
     * turns off the up arrow and title, enables the custom view and gives its back button a close
     * icon.
     */
    private void showSearchBar(ActionBar actionBar, Menu menu) {

        menu.findItem(R.id.menu_search).setVisible(false);
        menu.findItem(R.id.menu_workflow).setVisible(false);

        Drawable closeButton = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_close_white_24dp, null);

        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.show();
        // Each call inflates a new search view, and searchInput then points at the new field.
        actionBar.setCustomView(createSearchView(), new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        ((ImageButton) actionBar.getCustomView().findViewById(R.id.custom_action_bar_search_back_button)).setImageDrawable(closeButton);

        // The focus and keyboard request waits 100 ms after the custom view has been set, and it
        // uses whatever searchInput holds when it runs.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //show keyboard
                searchInput.requestFocus();
                ((BaseActivity) getActivity()).showKeyboard(searchInput);
            }
        }, 100);

        searchInput.setText("");
    }

    /**
     * Runs each time the menu is prepared outside search mode; before the search bar has ever been
     * shown, searchInput is null and nothing happens.
     */
    private void clearSearchInput() {
        if (searchInput != null) {
            searchInput.setText("");
            // Hiding the keyboard is posted and checks the activity and focus again, because the
            // fragment may be detached by the time it runs.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // hide the keyboard
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        hideKeyboard(getActivity().getCurrentFocus());
                    }
                }
            });
        }
    }

    /**
     * Initializes an instance of the RecentFragment. This is the static constructor
     * which should be used to get instances of this fragment instead of
     * creating them directly.
     *
     * @param title The fragment title.
     */
    public static RecentConversationsFragment newInstance(String title) {
        RecentConversationsFragment fragment = new RecentConversationsFragment();
        // The arguments bundle stays empty; the title goes through setActionBarTitle instead.
        Bundle args = new Bundle();

        fragment.setActionBarTitle(title);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The adapters are built here, before any view exists, so onCreateView can attach
        // wrapperAdapter directly.
        super.onCreate(savedInstanceState);

        //declare that we have options menu items
        setHasOptionsMenu(true);

        //initialise stuff
        session = SessionStore.getCurrentSessionInfo(getActivity());

        //setup conversation items
        initConversationLists();

        //setup the adapters dramas
        List<WrapperAdapter.AdapterSection> sections = WrapperAdapter.buildHeaders(getActivity(), displayItems);
        // The adapter receives the displayItems list instance along with the stores it reads, and
        // eventHandler, through which resolved entities are reported back to this fragment.
        conversationAdapter = new ChatListAdapter(getActivity(), session, getTeamworkApplication().getMessageStore(), getTeamworkApplication().getGroupStore(), getTeamworkApplication().getConversationDb(), getTeamworkApplication().getUserStore(), eventHandler, displayItems);
        // Each callback receives a wrapper position, which counts header rows, and converts it
        // with toDataPosition before reading the item. It acts only on the item type it checks
        // for.
        conversationAdapter.setListener(new ChatListAdapter.OnItemActionListener() {
            @Override
            public void onItemClick(int position) {
                int realPosition = wrapperAdapter.toDataPosition(position);
                ListItem listItem = conversationAdapter.getItem(realPosition);

                if (listItem instanceof ConversationItem) {
                    Conversation conversation = ((ConversationItem) listItem).getInfo();
                    IntentHelper.openChat((BaseActivity) getActivity(), getTeamworkApplication(), conversation.getConversationId(), conversation.isGroup(), null, true);
                }
            }

            @Override
            public void onPinClick(int position) {
                // This action asks for confirmation and then deletes the conversation.
                final int realPosition = wrapperAdapter.toDataPosition(position);
                ListItem listItem = conversationAdapter.getItem(realPosition);
                if (listItem instanceof ConversationItem) {
                    final ConversationItem conversationItem = (ConversationItem) listItem;
                    // On OK the conversation is removed from both lists and the list is redrawn,
                    // then it is deleted from the database and a snackbar confirms it; Cancel does
                    // nothing.
                    new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.confirm_delete_chat))
                            .setPositiveButton(R.string.generic_dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Conversation conversation = conversationItem.getInfo();
                                    // The item itself is removed rather than an index, since
                                    // the list may have reloaded while the dialog was open.
                                    displayItems.remove(conversationItem);
                                    conversationItems.remove(conversationItem);
                                    // Deleting the last conversation leaves a PlaceholderItem(1),
                                    // the same item a load adds when the database has no
                                    // conversations.
                                    if (conversationItems.size() == 0) {
                                        conversationItems.add(new PlaceholderItem(1));
                                    }

                                    refreshDisplayItems();

                                    getTeamworkApplication().getConversationDb().deleteConversation(conversation);

                                    ((BaseActivity) getActivity()).showSnackbar(getString(R.string.chat_deleted), -1);
                                }
                            }).setNegativeButton(R.string.generic_dialog_cancel, null).show();
                }
            }

            @Override
            public void onMuteClick(int position) {
                // Marks the chat as read: it hides the unread badge on the row if the row is on
                // screen, then submits a read for the chat key.
                int realPosition = wrapperAdapter.toDataPosition(position);
                ListItem listItem = conversationAdapter.getItem(realPosition);
                if (listItem instanceof ConversationItem) {
                    Conversation conversation = ((ConversationItem) listItem).getInfo();
                    // findViewByPosition takes the wrapper position and returns null for rows that
                    // are not laid out; in that case only the read is submitted.
                    View view = recyclerView.getLayoutManager().findViewByPosition(position);
                    if (view != null) {
                        ChatListAdapter.hideBadge(view);
                    }
                    ChatKey chatTarget = new ChatKey(conversation.getConversationId(), conversation.isGroup());
                    getTeamworkApplication().getFileSync().submitReadForSession(chatTarget);
                }
            }

            @Override
            public void onDeleteClick(int position) {
                int realPosition = wrapperAdapter.toDataPosition(position);
                ListItem listItem = conversationAdapter.getItem(realPosition);
                if (listItem instanceof ConversationItem) {
                    Conversation conversation = ((ConversationItem) listItem).getInfo();
                    // The delete action opens search scoped to this chat with an empty constraint.
                    // The serialized ChatKey tells SearchActivity which conversation to search.
                    openSearch("", new ChatKey(conversation.getConversationId(), conversation.isGroup()));
                }
            }

            @Override
            public void onUnreadClick(int position) {
                int realPosition = wrapperAdapter.toDataPosition(position);

                // Only the workflow row reacts. It opens the workflow list with section extra 2,
                // and FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance in
                // the task.
                if (conversationAdapter.getItem(realPosition) instanceof WorkflowItem) {
                    Intent workflowIntent = new Intent(getActivity(), WorkflowListActivity.class);
                    workflowIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    workflowIntent.putExtra("EXTRA_SECTION", 2);
                    startActivity(workflowIntent);
                }
            }
        });
        // The sections are built once, from displayItems while that list is still empty, and
        // copied into an array for the wrapper.
        WrapperAdapter.AdapterSection[] adapters = new WrapperAdapter.AdapterSection[sections.size()];
        wrapperAdapter = new WrapperAdapter(getActivity(), conversationAdapter);
        wrapperAdapter.setItems(sections.toArray(adapters), false);
        // Header clicks and header action clicks are accepted and ignored.
        wrapperAdapter.setListener(new WrapperAdapter.WrapperAdapterListener() {
            @Override
            public void onItemClick(View view, int section) {

            }

            @Override
            public void onActionClick(View view, int section) {

            }
        });
    }

    /**
     * Inflates the RecentFragment UI from the XML layout
     */
    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recent_conversations, container, false);

        // The RecyclerView and the floating menu are built here, so actionMenu exists once the
        // view has been created.
        setupRecyclerView(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // From now on onPrepareOptionsMenu may touch the views built in setupRecyclerView.
        viewReady = true;
    }

    @Override
    public boolean onBackPressed() {
        // Back first leaves search mode, then collapses an expanded floating menu; returning true
        // consumes the press in either case, and otherwise the superclass decides.
        if (searchMode) {
            searchMode = false;
            getActivity().invalidateOptionsMenu();

            return true;
        }

        if (actionMenu.isExpanded()) {
            actionMenu.collapse();

            return true;
        }

        return super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the floating menu on every start.
        actionMenu.refresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume reloads the list, because the listeners removed in onPause heard no changes
        // made while paused.
        loadConversations();
        refreshMainActivity();

        if (firstLoad) {
            loadFabItems();
            firstLoad = false;
        }

        // The three listeners added here are removed in onPause, so updates reach the list only
        // while the fragment is resumed. A failure is printed, and the registrations after it are
        // skipped.
        try {
            getTeamworkApplication().getContactSync().addListener(conversationListener);
            getTeamworkApplication().getUserStore().addListener(eventHandler);
            getTeamworkApplication().getMessageSync().getStateManager().addListener(conversationKeyListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        try {
            getTeamworkApplication().getContactSync().removeListener(conversationListener);
            getTeamworkApplication().getUserStore().removeListener(eventHandler);
            getTeamworkApplication().getMessageSync().getStateManager().removeListener(conversationKeyListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast fails when the host is not a MainActivity; the exception is only printed, and
        // the receiver registered just before stays registered.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("BROADCAST_EVENT_WORKFLOW");
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(workflowReceiver, filter);

            ((MainActivity) getActivity()).addOnIndexSelectedListener(pageChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Undoes the registrations made in onActivityCreated, in the same order and with the
            // same handling of failure.
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(workflowReceiver);

            ((MainActivity) getActivity()).removeOnIndexSelectedListener(pageChangeListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupRecyclerView(View view) {

        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_recent_chats);
        recyclerView.setHasFixedSize(false); // important, the total sections may increase/decrease. It means item size will change!

        //keep in mind that here you should pass the WrapperAdapter NOT the CustomAdapter
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Change animations are turned off so that notifyItemChanged rebinds a row in place
        // without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        //noinspection ConstantConditions
        recyclerView.setItemAnimator(itemAnimator);
        // The wrapper, not the ChatListAdapter, is the RecyclerView's adapter, so click and view
        // positions are wrapper positions.
        recyclerView.setAdapter(wrapperAdapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Scrolling up or not moving vertically (dy ≤ 0) shows the main button; scrolling
                // down hides it unless the menu is expanded.
                if (dy <= 0) {
                    actionMenu.showMainButton();
                } else if (!actionMenu.isExpanded()) {
                    actionMenu.hideMainButton();
                }
            }
        });

        // The menu is added to the fragment_action_menu container at the end of this method. It
        // starts with only its main button, which opens NewConversationActivity; the shortcut
        // items arrive later from LoadFabItemsTask.
        actionMenu = new FloatingActionMenu(getContext());
        actionMenu.setMenuItemToMenuButton(new FloatingActionMenuItem(
                "MENU",
                null,
                getString(R.string.new_chat),
                R.drawable.ic_person_add_white_24dp,
                ContextCompat.getColor(getContext(), R.color.azure_blue),
                null));
        // Menu items with avatar URLs load their images through the shared image loader.
        actionMenu.setPicasso(ServiceLocator.getImageLoader(getContext()));

        actionMenu.setOnMenuItemClickListener(new FloatingActionMenu.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position) {
                // Items are dispatched by tag: "call" opens CallActivity, "conversation" opens the
                // chat stored in the item's JSON extras, and other tags do nothing.
                FloatingActionMenuItem menuItem = actionMenu.getMenuItem(position);
                String tag = menuItem.getTag();
                switch (tag) {
                    case "call":
                        Intent callIntent = new Intent(getActivity(), CallActivity.class);
                        startActivity(callIntent);
                        break;
                    case "conversation":
                        JSONObject extras = menuItem.getExtras();
                        if (extras != null) {
                            try {
                                // getInt and getBoolean throw when a key is missing; the exception
                                // is caught and printed, so that item opens nothing.
                                int tbId = extras.getInt("tbId");
                                boolean isGroup = extras.getBoolean("isGroup");
                                IntentHelper.openChat((BaseActivity) getActivity(), getTeamworkApplication(), tbId, isGroup, null, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }

            @Override
            public void onMainButtonClick() {
                Intent newContactIntent = new Intent(getActivity(), NewConversationActivity.class);
                startActivity(newContactIntent);
            }
        });

        FrameLayout fragmentActionMenu = (FrameLayout) view.findViewById(R.id.fragment_action_menu);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        fragmentActionMenu.addView(actionMenu, params);
    }

    /**
     * Starts the shortcut task from the handler's thread.
     */
    private void loadFabItems() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                new LoadFabItemsTask().execute();
            }
        });
    }

    /**
     * Builds the floating menu items off the main thread and hands them to actionMenu in
     * onPostExecute.
     */
    class LoadFabItemsTask extends AsyncTask<Void, Void, ArrayList<FloatingActionMenuItem>> {

        @Override
        protected ArrayList<FloatingActionMenuItem> doInBackground(Void... params) {
            return loadFabItems(params);
        }

        @Override
        protected void onPostExecute(ArrayList<FloatingActionMenuItem> result) {
            showFabItems(result);
        }

        protected ArrayList<FloatingActionMenuItem> loadFabItems(Void... params) {
            // The list is created before any lookup, so a failure part way returns the items built
            // so far without the call item, and showFabItems receives that partial list.
            ArrayList<FloatingActionMenuItem> fabItems = null;
            try {
                fabItems = new ArrayList<FloatingActionMenuItem>();

                ArrayList<String> actionList = new ArrayList<>();
                actionList.add("conversation");

                // Asks for the top "conversation" events of the last 7 days, converted to
                // milliseconds (7 × 86,400,000 = 604,800,000), with 5 as the limit argument.
                for (TeamworkEvent conversationEvent : getTeamworkApplication().getActivityHelper().queryTopEvents(actionList, TimeUnit.MILLISECONDS.convert(7L, TimeUnit.DAYS), 5)) {
                    String action = conversationEvent.getAction();
                    switch (action) {
                        case "conversation":
                            if (conversationEvent.getMeta() != null) {
                                // optInt and optBoolean return 0 and false when the keys are
                                // absent, so such an event is looked up as a direct chat with id
                                // 0.
                                int tbId = conversationEvent.getMeta().optInt("tbId");
                                boolean isGroup = conversationEvent.getMeta().optBoolean("isGroup");
                                if (isGroup) {
                                    // A group or contact that can no longer be found is skipped,
                                    // so the menu can hold fewer shortcuts than there are events.
                                    Group group = getTeamworkApplication().getGroupStore().findGroup(session.getTbId(), tbId);
                                    if (group != null) {
                                        FloatingActionMenuItem menuItem;
                                        // The extras carry the id and the group flag that
                                        // onMenuItemClick reads back to open the chat.
                                        JSONObject extras = new JSONObject();
                                        try {
                                            extras.put("tbId", tbId);
                                            extras.put("isGroup", isGroup);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        // With an avatar URL the item shows the remote image with
                                        // -1 as its background. Otherwise a letter avatar, sized
                                        // to the list icon dimension, is drawn on avatarBackground
                                        // and centered.
                                        if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                                            menuItem = new FloatingActionMenuItem("conversation", extras, group.getName(), group.getAvatarUrl(), -1, null);
                                        } else {
                                            int thumbSize = getContext().getResources().getDimensionPixelSize(R.dimen.list_icon_width_height);
                                            LetterAvatarDrawable letterDrawable = new LetterAvatarDrawable(getContext(), thumbSize, group.getTbId(), false, group.getName());
                                            menuItem = new FloatingActionMenuItem("conversation", extras, group.getName(), letterDrawable, avatarBackground, ImageView.ScaleType.CENTER);
                                        }
                                        fabItems.add(menuItem);
                                    }
                                } else {
                                    // Direct chats are resolved through the current session's
                                    // contact map, keyed by contact id.
                                    Contact contact = getTeamworkApplication().getMessageStore().getContactMap(session.getTbId()).get(tbId);
                                    if (contact != null) {
                                        JSONObject extras = new JSONObject();
                                        try {
                                            extras.put("tbId", tbId);
                                            extras.put("isGroup", isGroup);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        FloatingActionMenuItem menuItem;
                                        if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                                            menuItem = new FloatingActionMenuItem("conversation", extras, contact.getDisplayName(), contact.getAvatarUrl(), -1, null);
                                        } else {
                                            int thumbSize = getContext().getResources().getDimensionPixelSize(R.dimen.list_icon_width_height);
                                            LetterAvatarDrawable letterDrawable = new LetterAvatarDrawable(getContext(), thumbSize, contact.getTbId(), false, contact.getDisplayName());
                                            menuItem = new FloatingActionMenuItem("conversation", extras, contact.getDisplayName(), letterDrawable, avatarBackground, ImageView.ScaleType.CENTER);
                                        }
                                        fabItems.add(menuItem);
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }

                // The call shortcut is appended after all conversation shortcuts.
                FloatingActionMenuItem callMenu = new FloatingActionMenuItem(
                        "call",
                        null,
                        getString(R.string.call),
                        R.drawable.ic_call_white_24dp,
                        ContextCompat.getColor(getContext(), R.color.fab_call_background),
                        null);
                fabItems.add(callMenu);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return fabItems;
        }

        protected void showFabItems(ArrayList<FloatingActionMenuItem> fabItems) {
            try {
                actionMenu.setMenuItems(fabItems);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts with one PlaceholderItem(1) in conversationItems and an empty displayItems; nothing
     * is shown until refreshDisplayItems runs.
     */
    private void initConversationLists() {
        displayItems = new ArrayList<>();
        conversationItems = new ArrayList<>();

        conversationItems.add(new PlaceholderItem(1));
    }

    /**
     * Rebuilds displayItems in place and redraws both adapters fully. For example, with
     * workflowCount 3 and the workflow module available, two conversations become
     * [WorkflowItem(3), conv1, conv2]; with a count of 0, only the two conversations remain.
     */
    private void refreshDisplayItems() {
        displayItems.clear();
        if (shouldShowWorkflow()) {
            displayItems.add(0, new WorkflowItem(workflowCount));
        }
        displayItems.addAll(conversationItems);

        conversationAdapter.setItems(displayItems);
        conversationAdapter.notifyDataSetChanged();
        wrapperAdapter.notifyDataSetChanged();
    }

    private boolean hasWorkflowFeature() {
        // Reads the session's application config and its module list on every call.
        return AppSettings.getAvailableModules(getTeamworkApplication().getSessionStore().getApplicationConfig(session.getTbId())).contains("workflow");
    }

    private boolean shouldShowWorkflow() {
        return hasWorkflowFeature() && workflowCount > 0;
    }

    /**
     * Stores the index selected in the main activity as workflowCount, rebuilds the list so the
     * workflow row appears or disappears, and prepares the menu again so the workflow item's
     * visibility follows.
     */
    private OnIndexSelectedListener pageChangeListener = new OnIndexSelectedListener() {
        @Override
        public void onIndexSelected(int index) {
            workflowCount = index;
            refreshDisplayItems();
            getActivity().invalidateOptionsMenu();
        }
    };

    /**
     * Created while the fragment is constructed, so posted work runs on that thread's looper;
     * every listener above posts through it.
     */
    private Handler handler = new Handler();

    /**
     * Reads all conversations in the background; onPreExecute and showConversations run on the
     * main thread and set and clear loadingConversations.
     */
    class LoadConversationsTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {
        @Override
        protected ArrayList<ListItem> doInBackground(Void... params) {
            return loadConversations(params);
        }

        @Override
        protected void onPostExecute(ArrayList<ListItem> result) {
            showConversations(result);
        }

        protected ArrayList<ListItem> loadConversations(Void... params) {
            ArrayList<ListItem> conversations = new ArrayList<>();
            try {
                ArrayList<Conversation> conversationStates = getTeamworkApplication().getConversationDb().getAllConversations();
                // A null or empty result yields a single PlaceholderItem(1); an exception leaves
                // the list empty or partly filled.
                if (conversationStates != null && conversationStates.size() > 0) {
                    for (Conversation conversation : conversationStates) {
                        ConversationItem conversationItem = new ConversationItem();
                        conversationItem.setInfo(conversation);

                        conversations.add(conversationItem);
                    }
                } else {
                    conversations.add(new PlaceholderItem(1));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return conversations;
        }

        @Override
        protected void onPreExecute() {
            loadingConversations = true;
            try {
                // Only a list holding nothing but a placeholder with count 1 or 2 is swapped for
                // PlaceholderItem(0) and shown before loading; for example, the initial
                // [PlaceholderItem(1)] becomes [PlaceholderItem(0)]. Lists with real conversations
                // stay as they are until the load finishes.
                if (conversationItems.size() > 0 && conversationItems.size() == 1 && conversationItems.get(0) instanceof PlaceholderItem) {
                    if (((PlaceholderItem) conversationItems.get(0)).getUnreadCount() == 1
                            || ((PlaceholderItem) conversationItems.get(0)).getUnreadCount() == 2) {
                        conversationItems.clear();
                        conversationItems.add(new PlaceholderItem(0));

                        refreshDisplayItems();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        protected void showConversations(ArrayList<ListItem> conversations) {
            loadingConversations = false;
            if (conversations != null) {
                try {
                    // An empty result, which only an exception during loading produces, keeps the
                    // current items; any other result replaces conversationItems with newly
                    // created items.
                    if (conversations.size() > 0) {
                        conversationItems = conversations;
                        refreshDisplayItems();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Skips the request while another load is running, and nothing records the skipped request.
     */
    private void loadConversations() {
        if (loadingConversations) {
            return;
        }
        new LoadConversationsTask().execute();
    }

    /**
     * Makes sure the parent MainActivity knows of any changes.
     */
    private void refreshMainActivity() {
        // Only a MainActivity host is refreshed; any other host, or none, is ignored.
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).refresh();
        }
    }

    /**
     * Passes the query text. A chat key, when given, is serialized to JSON by the data store and
     * added as a second extra; a null key adds nothing.
     */
    private void openSearch(String constraint, ChatKey chatTarget) {
        Intent intent = new Intent(getActivity(), SearchActivity.class);
        intent.putExtra("EXTRA_CONSTRAINT", constraint);
        if (chatTarget != null) {
            intent.putExtra("EXTRA_SEARCH_CHATSESSION", ServiceLocator.getDataStore().toJson(chatTarget));
        }
        startActivity(intent);
    }
}
