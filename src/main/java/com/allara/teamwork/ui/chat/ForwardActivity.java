/*
 * Lets the user pick a contact or group, in two ViewPager tabs, as the destination either for
 * existing chat messages being forwarded or for content arriving through a system share intent.
 * onCreate picks the mode: for a forward it decodes the chat session and message keys from JSON
 * extras, and for a share the intent is later routed by MIME type in dispatchShareIntent. Picking
 * a contact or group sets forwardTarget. Share mode dispatches at once, while forward mode first
 * asks for confirmation. Video and contact-card shares pass through another activity and complete
 * in onActivityResult, which sends the files to forwardTarget and opens that chat.
 */
package com.allara.teamwork.ui.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.core.view.ViewCompat;

import com.google.android.material.tabs.TabLayout;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.contact.SingleContactPickerFragment;
import com.allara.teamwork.ui.contact.ContactSelectListener;
import com.allara.teamwork.ui.group.GroupMembersFragment;
import com.allara.teamwork.ui.group.OnMemberSelectedListener;
import com.allara.teamwork.ui.multimedia.MediaItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.ContactItem;
import unnamed.GroupItem;
import unnamed.IntentHelper;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import com.google.gson.reflect.TypeToken;
import unnamed.UserItem;
import unnamed.ViewUtils;

public class ForwardActivity extends BaseActivity implements ContactSelectListener, OnMemberSelectedListener {

    /**
     * Both extras are read only when the intent is not a share. The chat session is a JSON ChatKey
     * and the message keys are a JSON list of MessageKey.
     */
    public static final String EXTRA_CHATSESSION = "EXTRA_CHATSESSION";  // string
    public static final String EXTRA_MESSAGEKEYS = "EXTRA_MESSAGEKEYS";  // list

    /**
     * Request codes for the video editor and contact export started from dispatchShareIntent,
     * matched again in onActivityResult.
     */
    public static final int REQUEST_VIDEO = 0;
    public static final int REQUEST_VCARD = 1;

    /**
     * Posts the delayed keyboard show and the deferred keyboard hide around search-mode changes.
     */
    private Handler handler2 = new Handler();
    private EditText searchInput;
    private ImageButton cancelSearchButton;
    private ImageButton clearSearchButton;
    /**
     * Search mode state. It is set by the search menu item and cleared by the cancel button or
     * back, and onPrepareOptionsMenu rebuilds the action bar from it after each
     * invalidateOptionsMenu.
     */
    private boolean isSearching;
    private boolean isShareIntent;

    private ViewPager viewPager;
    private ForwardPagerAdapter pagerAdapter;
    private TabLayout tabLayout;
    /**
     * Stays false until setupViewPager finishes, so menu preparation before that leaves the action
     * bar alone.
     */
    private boolean isInitialized;
    private ArrayList<ChatMessage.MessageKey> messageKeys;
    private ChatKey chatSession;
    /**
     * The most recent selection. It is null until a contact or group is picked, and
     * onActivityResult sends nothing without it.
     */
    private ChatKey forwardTarget;
    /**
     * Current session info, passed to each share handler in dispatchShareIntent.
     */
    private ConnectionProfile dataManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_VIDEO:
                // A non-OK result is ignored silently. An OK result without data or a target shows
                // a failure toast. With data but an empty video or preview path, nothing is sent
                // and the activity stays open.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && forwardTarget != null) {
                        String videoPath = data.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_FILE_PATH");
                        String previewImagePath = data.getStringExtra("EXTRA_RESULT_VIDEO_TEMP_PREVIEW_FILE_PATH");

                        if (!TextUtils.isEmpty(videoPath) && !TextUtils.isEmpty(previewImagePath)) {
                            // Removing the dot from ".mp4" leaves "mp4", the form that
                            // getMimeTypeFromExtension expects.
                            String fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(".mp4".replace(".", ""));
                            ContactItem contactItem = new ContactItem(fileType, videoPath, null, previewImagePath, null, null);
                            ArrayList<ContactItem> items = new ArrayList<>();
                            items.add(contactItem);
                            // The first argument to sendFiles is 1 for video here and 2 for
                            // contact cards below.
                            getTeamworkApp().getGroupDb().sendFiles(1, forwardTarget, items);
                            // After sending, the target chat opens and this picker finishes, so
                            // back does not return to it.
                            IntentHelper.openChat(this, getTeamworkApp(), forwardTarget.getId(), forwardTarget.isGroup(), null, true);
                            finish();
                        }
                    } else {
                        Toast.makeText(this, R.string.share_file_failed_message, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_VCARD:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && forwardTarget != null) {
                        // Each returned MediaItem becomes a "text/vcard" ContactItem carrying its
                        // path, preview path and name.
                        ArrayList<MediaItem> items = (ArrayList<MediaItem>) data.getSerializableExtra("EXTRA_CONTACT_MESSAGE_FILE_ITEMS");
                        ArrayList<ContactItem> contactItems = new ArrayList<>();
                        for (MediaItem item : items) {
                            contactItems.add(new ContactItem("text/vcard", item.getPath(), null, item.getPreviewPath(), item.getName(), null));
                        }
                        getTeamworkApp().getGroupDb().sendFiles(2, forwardTarget, contactItems);
                        IntentHelper.openChat(this, getTeamworkApp(), forwardTarget.getId(), forwardTarget.isGroup(), null, true);
                        finish();
                    } else {
                        Toast.makeText(this, R.string.share_file_failed_message, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    @Override
    public void onContactSelected(UserItem item) {
        // A contact target gets a ChatKey with the group flag false. onMemberSelected builds the
        // same key with it true.
        forwardTarget = new ChatKey(item.getContact().getTbId(), false);
        if (isShareIntent) {
            // Share mode acts on the activity's own launching intent immediately, with no
            // confirmation.
            dispatchShareIntent(getIntent(), dataManager, forwardTarget);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alert_confirm_contact_forward_message, item.getContact().getDisplayName()))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs only when OK is pressed. It forwards the keys decoded in
                            // onCreate from chatSession to the selected target, then closes the
                            // picker.
                            getTeamworkApp().getGroupDb().forwardMessages(forwardTarget, chatSession, messageKeys);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
    }

    @Override
    public void onMemberSelected(GroupItem groupItem) {
        // The group's id with the group flag true, so a later send or openChat treats the target
        // as a group.
        forwardTarget = new ChatKey(groupItem.getGroup().getTbId(), true);
        if (isShareIntent) {
            dispatchShareIntent(getIntent(), dataManager, forwardTarget);
        } else {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.alert_confirm_contact_forward_message, groupItem.getGroup().getName()))
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getTeamworkApp().getGroupDb().forwardMessages(forwardTarget, chatSession, messageKeys);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.button_cancel, null)
                    .show();
        }
    }

    private void dispatchShareIntent(Intent intent, ConnectionProfile dataMgr, ChatKey targetSession) {
        // Routes by action and MIME type. A single "text/plain" share (exact match) goes to the
        // text handler, "image…" to the image handler, "video…" to the video editor, and
        // "text/vcard…" or "text/x-vcard" to contact export; anything else, such as
        // "application/pdf", falls to the generic file handler. The video and vcard routes finish
        // later in onActivityResult.
        final String action = intent.getAction();
        final String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                ShareIntentHandler.handleShareIntent(intent, this, dataMgr, targetSession);
            } else if (type.startsWith("image")) {
                ShareIntentHandler.shareImageFile(intent, this, dataMgr, targetSession);
            } else if (type.startsWith("video")) {
                ShareIntentHandler.openVideoEditor(intent, this, ForwardActivity.REQUEST_VIDEO);
            } else if (type.startsWith("text/vcard") || type.equals("text/x-vcard")) {
                ShareIntentHandler.exportContact(intent, this, ForwardActivity.REQUEST_VCARD);
            } else {
                ShareIntentHandler.shareGenericFile(intent, this, dataMgr, targetSession);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Multi-item shares are routed only for image types. Any other action, or a null type,
            // does nothing.
            if (type.startsWith("image")) {
                ShareIntentHandler.shareMultipleFiles(intent, this, dataMgr, targetSession);
            } else {
                // Other multi-item types only get a toast, whose string is formatted with the
                // number 1.
                Toast.makeText(this, getString(R.string.share_file_multiple_message, 1), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.contact_list_fragment, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each invalidateOptionsMenu leads here. The action bar shows either a freshly built
        // search field or the normal title bar, depending on isSearching.
        if (isInitialized) {
            ActionBar actionBar = getSupportActionBar();
            if (isSearching) {
                enterSearchMode(actionBar, menu);
            } else {
                exitSearchMode();
                setupActionBar();
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case android.R.id.home:
                // When this activity is the only one in its task, as it can be after a share
                // launch, home opens the main activity on its recents section instead of closing
                // the app.
                if (isTaskRoot()) {
                    Bundle data = new Bundle();
                    data.putString("EXTRA_SECTION", "RECENTS");
                    startMainActivity(true, data, null);
                } else {
                    finish();
                }
                return true;
            case R.id.menu_search:
                // Entering search only flips the flag. The action bar changes in
                // onPrepareOptionsMenu after invalidation.
                isSearching = true;
                invalidateOptionsMenu();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Builds the search field shown in the action bar while searching
    private View getActivityTitle2() {
        // Each call inflates a new search layout and rebinds searchInput and both buttons to it,
        // so those fields always point at the view currently in the action bar.
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View searchViewLayout = inflater.inflate(R.layout.search_action_bar, null, false);
        searchInput = (EditText) searchViewLayout.findViewById(R.id.etInput);
        searchInput.setHint(R.string.menu_search_title);
        cancelSearchButton = (ImageButton) searchViewLayout.findViewById(R.id.cancel);
        clearSearchButton = (ImageButton) searchViewLayout.findViewById(R.id.clear);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The field is re-read and trimmed on every change, so "  ann " filters as "ann".
                String constraint = searchInput.getText().toString().trim();
                filterLists(constraint);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cancelSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel follows the same path as back: clear the flag and let
                // onPrepareOptionsMenu restore the normal bar.
                isSearching = false;
                invalidateOptionsMenu();
            }
        });

        clearSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text fires the watcher, which refilters both lists with "".
                searchInput.setText("");
            }
        });

        return searchViewLayout;
    }

    private void enterSearchMode(final ActionBar actionBar, Menu menu) {
        // The search item is hidden while the search field is in the action bar.
        menu.findItem(R.id.menu_search).setVisible(false);
        // The back-arrow drawable becomes the cancel button's icon.
        final Drawable overflowIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_arrow_back_gray_24dp, null);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.getCustomView();
        View view = getActivityTitle2();
        // -5 dp is converted to pixels and applied as negative left and right padding on the
        // search view.
        view.setPadding((int) ViewUtils.dpToPixels(this, -5.0f), 0, (int) ViewUtils.dpToPixels(this, -5.0f), 0);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        cancelSearchButton.setImageDrawable(overflowIcon);
        // Focus and the keyboard are requested 100 ms later, after the custom view has been put in
        // place.
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                searchInput.requestFocus();
                showKeyboard(searchInput);
            }
        }, 100);

        // Each entry into search starts with an empty field and unfiltered lists.
        searchInput.setText("");
        filterLists("");
    }

    private void exitSearchMode() {
        // searchInput stays null until search mode has been entered once. The keyboard hide is
        // posted so it runs after the current work finishes.
        if (searchInput != null) {
            searchInput.setText("");
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (getCurrentFocus() != null) {
                        hideKeyboard(getCurrentFocus());
                    }
                }
            });
        }
        filterLists("");
    }

    private void filterLists(String constraint) {
        // Only fragments currently in the pager's cache are filtered: tab 0 as the contact picker
        // and tab 1 as the group list. A position that is missing or of another type is skipped.
        if (pagerAdapter.getCachedFragment(0) != null && (pagerAdapter.getCachedFragment(0) instanceof SingleContactPickerFragment)) {
            ((SingleContactPickerFragment) pagerAdapter.getCachedFragment(0)).filterContacts(constraint);
        }
        if (pagerAdapter.getCachedFragment(1) != null && (pagerAdapter.getCachedFragment(1) instanceof GroupMembersFragment)) {
            ((GroupMembersFragment) pagerAdapter.getCachedFragment(1)).filterMembers(constraint);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        // The share check runs first. In share mode chatSession and messageKeys are never read and
        // stay null.
        isShareIntent = ShareIntentHandler.isShareIntent(intent);
        if (!isShareIntent) {
            String chatSessionString = intent.getStringExtra(EXTRA_CHATSESSION);
            if (!TextUtils.isEmpty(chatSessionString)) {
                chatSession = ServiceLocator.getDataStore().fromJson(chatSessionString, ChatKey.class);
            }
            String messageKeysString = intent.getStringExtra(EXTRA_MESSAGEKEYS);
            if (!TextUtils.isEmpty(messageKeysString)) {
                messageKeys = ServiceLocator.getDataStore().fromJson(messageKeysString, new TypeToken<ArrayList<ChatMessage.MessageKey>>() {
                }.getType());
            }
        }
        // Captured once here and reused for every share dispatch.
        dataManager = SessionStore.getCurrentSessionInfo(this.getApplicationContext());

        setupActionBar2();

        // The adapter exists before the layout, and setupViewPager attaches it.
        pagerAdapter = new ForwardPagerAdapter(getSupportFragmentManager());
        setContentView(R.layout.activity_forward);
        setupViewPager();
    }

    @Override
    public void onBackPressed() {
        // Back in search mode only leaves search mode. A second back then leaves the activity, or
        // opens the main activity on recents when this activity is the only one in its task.
        if (isSearching) {
            isSearching = false;
            invalidateOptionsMenu();
        } else {
            if (isTaskRoot()) {
                Bundle data = new Bundle();
                data.putString("EXTRA_SECTION", "RECENTS");
                startMainActivity(true, data, null);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Sets the forward title once at creation. setupActionBar later restores the bar without
     * changing the title.
     */
    private void setupActionBar2() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.menu_forward_title));
            actionBar.setElevation(0.0f);
        }
    }

    /*
     * Setup Actionbar
     */
    @Override
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            Drawable shadow = new ColorDrawable(ContextCompat.getColor(this, R.color.actionbar_shadow_color));
            actionBar.setBackgroundDrawable(shadow);
        }
    }

    private void setupViewPager() {
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // With two pages, an offscreen limit of 1 keeps both fragments alive once created, so
        // filterLists can usually reach both.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setCurrentItem(0);

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.actionbar_shadow_color));
        tabLayout.setTabTextColors(ContextCompat.getColor(this, R.color.abc_tab_text_fg), ContextCompat.getColor(this, R.color.abc_tab_text_selected_fg));
        ViewCompat.setElevation(tabLayout, getResources().getDimensionPixelSize(R.dimen.abc_action_bar_elevation));
        // The tabs take their labels from getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // From here on, onPrepareOptionsMenu applies search-mode changes.
        isInitialized = true;
    }

    public class ForwardPagerAdapter extends FragmentPagerAdapter {
        /**
         * Maps each position to the fragment the pager instantiated, maintained in instantiateItem
         * and destroyItem, so the activity can reach live tab fragments.
         */
        SparseArray<Fragment> fragmentCache;
        /**
         * The two titles fix the page count at two.
         */
        private List<String> titles = Arrays.asList(
                getString(R.string.contact_list_tab_title),
                getString(R.string.group_list_tab_title)
        );

        public ForwardPagerAdapter(FragmentManager fm) {
            super(fm);
            fragmentCache = new SparseArray<>();
        }

        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public Fragment getItem(int position) {
            String title = "";
            if (isShareIntent) {
                title = getString(R.string.menu_share_title);
            } else {
                // In forward mode the header appends the message count, e.g. 3 keys format
                // message_forward_title with 3. messageKeys must be non-null here.
                title = getString(R.string.menu_forward_title) + " " + getString(R.string.message_forward_title, messageKeys.size());
            }
            if (position == 0) {
                return SingleContactPickerFragment.newInstance(title, 3);
            } else {
                return GroupMembersFragment.newInstance(title);
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After recreation, super returns the fragment the FragmentManager restored instead of
            // calling getItem, so caching here also records restored fragments.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentCache.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is removed before super destroys the item, so getCachedFragment never
            // returns a destroyed fragment.
            fragmentCache.remove(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            if (titles.contains(object)) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        public Fragment getCachedFragment(int position) {
            // Returns null for a position the pager hasn't instantiated or has destroyed.
            return fragmentCache.get(position);
        }
    }
}
