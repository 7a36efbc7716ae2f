/*
 * Shows one group's details and, in edit mode, lets its name, custom fields and photo be changed.
 * Each onStart and each matching local broadcast runs LoadGroupTask, which reads the group and its
 * configured fields from the app's stores off the main thread and builds the ordered rows that
 * showGroup hands to GroupInfoAdapter, together with divider positions. The header shows the group
 * avatar, takes its background color from a palette of that image, and shrinks the avatar and
 * title as the app bar collapses. Row taps and dialogs start AsyncTask subclasses that post to the
 * group and user API endpoints; a new photo goes from camera or gallery to the crop screen to
 * UpdateGroupTask. The tasks share the activity's group, items, isAdmin and memberIds fields,
 * which each load rewrites.
 */
package com.allara.teamwork.ui.group;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.messagelibrary.MessageLibraryActivity;
import com.allara.teamwork.ui.profile.FieldEditActivity;
import com.allara.teamwork.ui.profile.ProfileValue;
import com.allara.teamwork.ui.shortcut.ShortcutHelper;
import com.allara.teamwork.ui.view.CircularImageView;
import com.allara.teamwork.ui.view.ListDividerDecoration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiHelper;
import unnamed.ApiUrls;
import unnamed.AnniversaryPickerDialog;
import unnamed.AppConfig;
import unnamed.BitmapUtils;
import unnamed.ChatItem;
import unnamed.ChatItemCompact;
import unnamed.ChatItemPlain;
import unnamed.ChatItemStacked;
import unnamed.ChatItemWide;
import unnamed.ChatItemWithFlags;
import unnamed.ChatKey;
import unnamed.ColorStorage;
import unnamed.ColorUtils;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.CustomField;
import unnamed.DeviceUtil;
import unnamed.DividerItem;
import unnamed.FileUtil;
import unnamed.Group;
import unnamed.GroupConfig;
import unnamed.BaseAPIResponse;
import unnamed.IntentHelper;
import unnamed.LetterAvatarDrawable;
import unnamed.MessageTextResolver;
import unnamed.OptionDialog;
import unnamed.PaletteHelper;
import unnamed.PermissionChecks;
import unnamed.PermissionHelper;
import unnamed.PermissionKind;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.SingleFileParam;
import unnamed.SpacerItem;
import unnamed.StatefulChatItem;
import unnamed.StatusBarTinter;
import unnamed.StorageUtils;
import unnamed.ToggleItem;
import unnamed.UserConfig;
import unnamed.ViewUtils;

/**
 * Acts as the Picasso Target for the header avatar, so onBitmapLoaded receives the downloaded
 * image, and listens to its own app bar so onOffsetChanged can scale the header as it collapses.
 */
public class GroupDetailActivity extends BaseActivity implements Target,
        AppBarLayout.OnOffsetChangedListener {
    /**
     * The two screen modes come from EXTRA_MODE, and an absent extra gives MODE_VIEW. View mode
     * lists only filled fields, the members and the group actions, with the chat button; edit mode
     * lists every configured field, editable unless protected, with the photo button.
     */
    public static final int MODE_VIEW = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Carries the group as data-store JSON; its id drives every load, and its avatar URL picks the
     * stored header color before the first load returns.
     */
    public static final String EXTRA_GROUP = "EXTRA_GROUP";
    public static final String EXTRA_MODE = "EXTRA_MODE";

    /**
     * Key for the deleted-message JSON in a message library result; the same key passes it back to
     * this activity's caller unchanged.
     */
    public static final String RESULT_DELETED_CHAT_MESSAGES = "RESULT_DELETED_CHAT_MESSAGES";

    /**
     * Bundle key under which tempImagePath is saved, so a photo in progress can still be uploaded
     * after the activity is recreated.
     */
    public static final String RESTORE_TEMP_PHOTO_PATH = "RESTORE_TEMP_PHOTO_PATH";

    /**
     * Activity request codes whose results reach onActivityResult. REQUEST_UPDATE_ROLES has no
     * case there; coming back from the roles screen runs onStart, which reloads the group anyway.
     */
    private static final int REQUEST_CAPTURE_IMAGE = 0;
    private static final int REQUEST_PICK_IMAGE = 1;
    private static final int REQUEST_FIELD_EDIT = 2;
    private static final int REQUEST_SELECT_CONTACTS = 3;
    private static final int REQUEST_UPDATE_ROLES = 4;
    private static final int REQUEST_MESSAGE_LIBRARY = 13;

    /**
     * Permission results arrive in onRequestPermissionsResult rather than onActivityResult, so
     * sharing the value 1 with REQUEST_PICK_IMAGE causes no clash.
     */
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * The signed-in session; its id, app key and token go into every store lookup and every API
     * post.
     */
    private ConnectionProfile session;
    /**
     * Replaced by each completed load with the freshly read group; click handlers and permission
     * checks read this latest copy.
     */
    private Group group;
    private int mode;

    private RecyclerView recyclerView;
    private ListDividerDecoration itemDecoration;
    private GroupInfoAdapter adapter;

    private FloatingActionButton chatFab;
    private FloatingActionButton editFab;

    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private LinearLayout headerContainer;
    private View shadowView;
    private LinearLayout avatarContainer;
    private CircularImageView avatarView;
    private TextView nameText;

    /**
     * Pixel margins and the avatar's full size, read once in setupViews; onOffsetChanged
     * interpolates between them as the app bar collapses.
     */
    private int expandedBottomMargin;
    private int endLeftMargin;
    private int startLeftMargin;
    private int endRightMargin;
    private int avatarSize;

    /**
     * Path of the temp image that the camera writes or the crop screen fills; saved in
     * onSaveInstanceState and cleared by cleanupTempFiles. restoredImagePath holds that saved
     * value after recreation and is uploaded by uploadPendingPhoto on start.
     */
    private String tempImagePath;
    private String restoredImagePath;
    /**
     * Rows currently shown; showGroup swaps in the list built by the last load, and
     * updateNotificationSwitch and PushSettingTask index into it.
     */
    private ArrayList<ChatItem> items;
    /**
     * Set only by addMemberItems during a view-mode load, and true when the signed-in user is
     * among the group's active members. It stays false before that load and in edit mode, which
     * makes canEditGroup, canManageGroup and canLeaveGroup false there.
     */
    private boolean isAdmin;
    private Contact selectedContact;
    /**
     * Ids of active members from the last view-mode load; while null, openMemberRoles does nothing
     * and openAddMembers sends no filter.
     */
    private ArrayList<Integer> memberIds;

    /**
     * Listens for local broadcasts while the screen is started: a group update that names this
     * group reloads it, and a user update re-reads the notification toggle from the user's stored
     * settings.
     */
    private BroadcastReceiver groupUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (action.equals("GROUP_UPDATE_ACTION")) {
                final ArrayList<Integer> newGroupIds = intent.getIntegerArrayListExtra(
                        "GROUP_NEW_GPIDS");
                final ArrayList<Integer> updatedGroupIds = intent.getIntegerArrayListExtra(
                        "GROUP_UPDATE_GPIDS");

                // The group's id may appear in either the new or the updated list, and either list
                // may be missing from the intent.
                if ((newGroupIds != null && newGroupIds.contains(group.getTbId())) || (updatedGroupIds != null && updatedGroupIds.contains(group.getTbId()))) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // reload the group.
                            loadGroup();
                        }
                    });
                }
            } else if (action.equals("USER_UPDATE_ACTION")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateNotificationSwitch();
                    }
                });
            }
        }
    };

    /**
     * Single reused row instances for the member section; the click handler dispatches on row
     * type, so it recognizes the add-members row as ChatItemPlain and the manage-roles row as
     * DividerItem.
     */
    private SpacerItem spacerItem = new SpacerItem();
    private ChatItemPlain addMembersItem = new ChatItemPlain();
    private DividerItem manageRolesItem = new DividerItem();

    /**
     * Created during construction on the main thread, so work posted through it runs there,
     * including work triggered from the palette callback.
     */
    private Handler handler = new Handler();

    /**
     * White means no header color chosen yet: setupViews paints the header only when a stored
     * color replaces it, and applyHeaderColor compares and animates from a theme color instead of
     * white.
     */
    private int headerColor = Color.WHITE;

    /**
     * Title size in scaled pixels at full expansion; onOffsetChanged scales it down to 70 percent
     * when the bar is collapsed.
     */
    private int titleTextSize = 26;


    /**
     * Launches the camera only if the permission check passes at this moment, reading the current
     * permission state rather than grantResults.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (PermissionHelper.INSTANCE.checkPermission(getApplicationContext(), PermissionKind.Camera)) {
                launchCamera();
            }
        }
    }

    /**
     * Routes results from the camera, gallery, crop screen, field editor and contact picker; every
     * result first records -1 as the last active time, whatever its request code.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SessionStore.setLastActiveTime(getTeamworkApp(), -1L);

        switch (requestCode) {
            case REQUEST_MESSAGE_LIBRARY:
                // Forwards the deleted-message JSON as this activity's own result, so it reaches
                // whoever started this screen.
                if (resultCode == RESULT_OK && data != null) {
                    String deletedMessageJson = data.getStringExtra(RESULT_DELETED_CHAT_MESSAGES);
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(RESULT_DELETED_CHAT_MESSAGES, deletedMessageJson);
                    setResult(RESULT_OK, returnIntent);
                }

                break;

            case REQUEST_CAPTURE_IMAGE:
                if (resultCode == RESULT_OK) {
                    // The camera wrote into tempImagePath, so the crop screen reads that file and
                    // overwrites it with a square crop.
                    if (!TextUtils.isEmpty(tempImagePath)) {
                        Uri srcUri = Uri.fromFile(new File(tempImagePath));
                        com.soundcloud.android.crop.Crop.of(srcUri, srcUri).asSquare().start(this);
                    }
                } else {
                    // A cancelled or failed capture deletes the temp file and any restored one.
                    cleanupTempFiles();
                }

                break;

            case REQUEST_PICK_IMAGE:
                if (resultCode == RESULT_OK && data != null) {
                    Uri srcUri = data.getData();
                    // A picked image is cropped into the temp file created in launchGallery.
                    // tempImagePath is restored only as restoredImagePath after process death,
                    // so a new temp file is created when it is not set.
                    if (TextUtils.isEmpty(tempImagePath)) {
                        try {
                            tempImagePath = StorageUtils.createTempImageFile(getApplicationContext()).getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (!TextUtils.isEmpty(tempImagePath)) {
                        Uri dstUri = Uri.fromFile(new File(tempImagePath));
                        // Unlike the camera case, the source is the picked image's URI and only
                        // the crop output goes into the temp file.
                        com.soundcloud.android.crop.Crop.of(srcUri, dstUri).asSquare().start(this);
                    } else {
                        showSnackbar(getString(R.string.app_message_frame_state_error), 0);
                    }
                }

                break;

            // This case reads Crop.getOutput, so it handles results of the crop screen started by
            // the capture and pick cases; success uploads the cropped file as the group logo,
            // while failure or cancel removes the temp files.
            case 6709:
                if (resultCode == RESULT_OK && data != null) {
                    Uri outputUri = com.soundcloud.android.crop.Crop.getOutput(data);
                    // The URI value type selects the decodeSampledUri branch of UpdateGroupTask.
                    updateGroup(session, group, new ProfileValue(outputUri.toString(),
                            ProfileValue.ValueType.URI), null, null);
                } else {
                    cleanupTempFiles();
                }

                break;

            case REQUEST_FIELD_EDIT:
                if (resultCode == RESULT_OK && data != null) {
                    // The editor returns the edited field as JSON; an empty string or a null parse
                    // result sends nothing.
                    String savedFieldJson = data.getStringExtra("EXTRA_FIELD");
                    if (!TextUtils.isEmpty(savedFieldJson)) {
                        CustomField savedField = ServiceLocator.getDataStore().fromJson(savedFieldJson,
                                CustomField.class);
                        if (savedField != null) {
                            updateGroup(session, group, null, savedField, null);
                        }
                    }
                }

                break;

            case REQUEST_SELECT_CONTACTS:
                if (resultCode == RESULT_OK && data != null) {
                    // The picked contact ids go to AddMembersTask as new members of this group; a
                    // null list yields an empty role array.
                    ArrayList<Integer> contactIds = data.getIntegerArrayListExtra("RESULT_SELECTED_CONTACT_IDS");

                    addMembers(group.getTbId(), contactIds);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.activity_group_detail, menu);

        return true;
    }

    /**
     * Runs again whenever invalidateOptionsMenu is called, which applyHeaderColor does after
     * choosing a color, so the edit icon's tint follows the header.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem editItem = menu.findItem(R.id.action_edit);
        final MenuItem shortcutItem = menu.findItem(R.id.action_shortcut);

        switch (mode) {
            case MODE_VIEW:
                // Only group managers see the edit action, while the shortcut action shows for
                // everyone in view mode.
                if (canManageGroup(group)) {
                    editItem.setVisible(true);
                } else {
                    editItem.setVisible(false);
                }

                shortcutItem.setVisible(true);

                // A dark header tints the icon with text_primary_dark and a light one with
                // text_primary_light, the same choice the title text gets.
                if (ColorUtils.isDark(getApplicationContext(), headerColor)) {
                    editItem.setIcon(ViewUtils.getTintedDrawableFromContext(this,
                            R.drawable.ic_edit, R.color.text_primary_dark));
                } else {
                    editItem.setIcon(ViewUtils.getTintedDrawableFromContext(this,
                            R.drawable.ic_edit, R.color.text_primary_light));
                }
                break;

            case MODE_EDIT:
                // The edit-mode instance is already the editor, so neither action is offered.
                editItem.setVisible(false);
                shortcutItem.setVisible(false);
                break;
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_edit:
                openEditMode();

                return true;

            case R.id.action_shortcut:
                // Pins a shortcut for this group id through ShortcutHelper, labelled with the
                // group name.
                ShortcutHelper.INSTANCE.pinShortcuts(getTeamworkApp(), session, group.getTbId(),
                                                         true, group.getName());

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Parses the group and mode from the intent, sets up the toolbar and the row click handler,
     * then builds the views; the group rows themselves are loaded later, in onStart.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns early when the base class's onCreate has already finished the activity, so no
        // views are built.
        if (isFinishing()) {
            return;
        }

        if (savedInstanceState != null) {
            // A non-null value here is a photo path saved before recreation; onStart uploads it.
            restoredImagePath = savedInstanceState.getString(RESTORE_TEMP_PHOTO_PATH);
        }

        session = SessionStore.getCurrentSessionInfo(getApplicationContext());

        Intent intent = getIntent();
        String groupJson = intent.getStringExtra(EXTRA_GROUP);
        if (!TextUtils.isEmpty(groupJson)) {
            group = ServiceLocator.getDataStore().fromJson(groupJson, Group.class);
        }
        mode = intent.getIntExtra(EXTRA_MODE, 0);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        StatusBarTinter tintManager = new StatusBarTinter(this);
        tintManager.setEnabled(true);
        tintManager.setColor(Color.parseColor("#1A000000"));
        setContentView(R.layout.activity_group_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_more_vert));
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                finish();
            }
        });
        // The toolbar title stays empty because the group name is shown in the header's own text
        // view, which shrinks with the app bar.
        setActionBarTitle("");

        items = new ArrayList<>();
        adapter = new GroupInfoAdapter(GroupDetailActivity.this, session, items, 0);
        // Each tap is dispatched on the row's runtime type, testing the types in this order so the
        // first match decides; the row kinds match those built in LoadGroupTask and showGroup.
        adapter.setListener(new GroupInfoAdapter.ItemClickListener() {
            @Override
            public void onItemClick(final View view, final int position, final String tag) {
                // Reads the adapter's list, which is the one showGroup last installed.
                final ArrayList<ChatItem> items = adapter.getItems();
                if (items == null || items.size() <= 0) {
                    return;
                }

                if (items.get(position) instanceof ChatItemWide) {
                    openMessageLibrary();
                } else if (items.get(position) instanceof ToggleItem) {
                    // Only an active member may flip the toggle; the wanted value is the opposite
                    // of what the row shows, so tapping a row that shows enabled asks to turn
                    // notifications off.
                    if (canEditGroup(group)) {
                        final ToggleItem toggleItem = (ToggleItem) items.get(position);
                        final boolean pushEnabled = toggleItem.getEnabled();
                        updatePushSetting(group.getTbId(), !pushEnabled, position);
                    }

                    return;
                } else if (items.get(position) instanceof ChatItemPlain) {
                    openAddMembers();

                    return;
                } else if (items.get(position) instanceof DividerItem) {
                    openMemberRoles();
                } else if (items.get(position) instanceof StatefulChatItem) {
                    final StatefulChatItem chatItem = (StatefulChatItem) items.get(position);
                    final CustomField field = chatItem.getState();

                    // In view mode a tapped field acts on its value by dialling, browsing, mailing
                    // or map search; in edit mode it opens an editor, but only for rows whose
                    // flagOne marks them editable.
                    switch (mode) {
                        case MODE_VIEW:
                            switch (field.getType()) {
                                case "FIELD_PHONE":
                                    IntentHelper.dialPhone(GroupDetailActivity.this, field.getValue());

                                    break;
                                case "FIELD_URL":
                                    IntentHelper.openUrlWithScheme(GroupDetailActivity.this, field.getValue());

                                    break;
                                case "FIELD_EMAIL":
                                    IntentHelper.sendEmail(GroupDetailActivity.this, field.getValue(),
                                                                 null, null);

                                    break;
                                case "FIELD_ADDRESS":
                                    IntentHelper.showMapSearch(GroupDetailActivity.this,
                                                                     field.getValue());

                                    break;
                            }
                            break;

                        case MODE_EDIT:
                            // flagOne was set in LoadGroupTask for unprotected fields in edit
                            // mode.
                            if (chatItem.getFlagOne()) {
                                switch (field.getType()) {
                                    case "FIELD_TEXT":
                                    case "FIELD_LONGTEXT":
                                    case "FIELD_URL":
                                    case "FIELD_EMAIL":
                                    case "FIELD_PHONE":
                                    case "FIELD_ADDRESS":
                                        // Custom fields may be saved empty, unlike the group name
                                        // opened from the header.
                                        openFieldEditor(field, true);
                                        break;
                                    case "FIELD_DATE":
                                    case "FIELD_ANNIVERSARY":
                                        showDateOrAnniversaryPicker(field);
                                        break;
                                }
                            }
                            break;
                    }
                } else if (items.get(position) instanceof ChatItemWithFlags) {
                    final ChatItemWithFlags chatItem = (ChatItemWithFlags) items.get(position);
                    final Contact member = chatItem.getDetails();

                    // Member rows do nothing in edit mode, where LoadGroupTask does not add them
                    // anyway.
                    if (mode == MODE_VIEW) {
                        showMemberMenu(member);
                    }

                } else if (items.get(position) instanceof ChatItemCompact) {
                    // Both destructive actions pass through a confirmation dialog first; their
                    // rows are only built when canManageGroup or canLeaveGroup held at load time.
                    confirmDeleteGroup(group.getTbId());
                } else if (items.get(position) instanceof ChatItemStacked) {
                    confirmLeaveGroup(group.getTbId());
                }
            }
        });

        setupViews();
    }

    /**
     * A back press first turns off the adapter's show-more state and redraws every row; only a
     * press with show-more already off leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (adapter.isShowMore()) {
            adapter.setShowMore(false);
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the in-progress photo path so that, after recreation, onCreate restores it as
        // restoredImagePath.
        outState.putString(RESTORE_TEMP_PHOTO_PATH, tempImagePath);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reloading on every start refreshes the screen after returning from the field editor,
        // contact picker, roles screen or edit-mode instance, and covers broadcasts missed while
        // the screen was stopped.
        loadGroup();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GROUP_UPDATE_ACTION");
        intentFilter.addAction("USER_UPDATE_ACTION");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(groupUpdateReceiver,
                                                                              intentFilter);

        // Uploads only when onCreate restored a path; the load queued just above uses the same
        // group id.
        uploadPendingPhoto();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistering here pairs with registering in onStart, so the receiver gets no broadcasts
        // while the screen is stopped.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                groupUpdateReceiver);
    }

    /**
     * Opens the message library for this group's chat, identified by a ChatKey built from the
     * group id with its group flag set to true.
     */
    private void openMessageLibrary() {
        final ChatKey chatSession = new ChatKey(group.getTbId(), true);
        Intent intent = new Intent(this, MessageLibraryActivity.class);
        intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getDataStore().toJson(chatSession));
        startActivity(intent);
    }

    /**
     * Wires both buttons, reads the header views and margin sizes, attaches the list with an empty
     * divider set, and paints any stored header color so it shows before the new palette is
     * computed.
     */
    private void setupViews() {
        // fab.
        chatFab = (FloatingActionButton) findViewById(R.id.fab_start_chat);
        chatFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                IntentHelper.openChat(GroupDetailActivity.this, getTeamworkApp(),
                        group.getTbId(), true, null, false);
            }
        });
        chatFab.setImageDrawable(ViewUtils.getTintedDrawableFromContext(this, R.drawable.ic_chat,
                                                                        R.color.symbol_primary_light));

        editFab = (FloatingActionButton) findViewById(R.id.fab_edit);
        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                showAvatarOptions();
            }
        });
        editFab.setImageDrawable(ViewUtils.getTintedDrawableFromContext(this, R.drawable.ic_photo,
                                                                        R.color.symbol_primary_light));

        // Only one button is visible per mode: chat in view mode and photo in edit mode.
        switch (mode) {
            case MODE_VIEW:
                showFab(chatFab);
                hideFab(editFab);
                break;

            case MODE_EDIT:
                showFab(editFab);
                hideFab(chatFab);
                break;
        }

        // header.
        avatarContainer = (LinearLayout) findViewById(R.id.avatar_container);
        avatarView = (CircularImageView) findViewById(R.id.avatar_view);
        nameText = (TextView) findViewById(R.id.name_text);

        if (mode == MODE_EDIT) {
            nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A synthetic field with id groupName, which UpdateGroupTask posts as the
                    // groupName parameter instead of a custom field; canEmpty false means it may
                    // not be saved empty.
                    CustomField field = new CustomField("groupName", "Group Name", "FIELD_TEXT", false, group.getName());
                    openFieldEditor(field, false);
                }
            });
        }

        expandedBottomMargin = getResources().getDimensionPixelSize(R.dimen.group_avatar_bottom_margin_expanded);
        endLeftMargin = getResources().getDimensionPixelSize(R.dimen.group_avatar_left_margin_collapsed);
        startLeftMargin = getResources().getDimensionPixelSize(R.dimen.group_avatar_left_margin_expanded);
        endRightMargin = getResources().getDimensionPixelSize(R.dimen.group_avatar_right_margin_collapsed);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.group_avatar_max_size);

        nameText.setTextSize(titleTextSize);

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(this);
        headerContainer = (LinearLayout) findViewById(R.id.header_container);
        shadowView = findViewById(R.id.v_shadow);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        collapsingToolbar.setContentScrimColor(Color.parseColor("#00000000"));
        collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#00000000"));

        // body.
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Starts with no divider positions; showGroup replaces this decoration once the row
        // positions are known.
        itemDecoration = new ListDividerDecoration(this, 1,
                getResources().getDimensionPixelSize(R.dimen.chat_item_height),
                new ArrayList<Integer>());
        recyclerView.addItemDecoration(itemDecoration);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning change animations off makes notifyItemChanged redraw a row, such as the toggle,
        // in place rather than cross-fading it.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);

        // Colors are stored per signed-in user and avatar URL; a stored value that
        // Color.parseColor rejects is logged and white is kept.
        String storedColor = ColorStorage.getColor(getApplicationContext(), session.getTbId(),
                                                         group.getAvatarUrl());
        if (storedColor != null) {
            try {
                headerColor = Color.parseColor(storedColor);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // isDark selects the default arrow and overflow icons with text_primary_dark, otherwise
        // the light icon variants with text_primary_light; applyHeaderColor repeats this choice
        // for newly picked colors.
        if (headerColor != Color.WHITE) {
            headerContainer.setBackgroundColor(headerColor);

            Toolbar toolbar = getToolbar();
            if (ColorUtils.isDark(getApplicationContext(), headerColor)) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                    toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_more_vert));
                }
                nameText.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                      R.color.text_primary_dark));
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_light);
                    toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(this,
                                                                            R.drawable.ic_more_vert_light));
                }
                nameText.setTextColor(androidx.core.content.ContextCompat.getColor(this,
                                                                      R.color.text_primary_light));
            }
        }
    }

    /**
     * Re-reads the notification state from stored user settings and redraws the toggle row only
     * when it differs from what the row shows.
     */
    private void updateNotificationSwitch() {
        final boolean pushEnabled = isPushEnabled(group.getTbId());
        // The toggle exists in view mode only, where the wide row stands before it at index 0.
        if (items != null && items.size() > 1 && items.get(1) instanceof ToggleItem) {
            final ToggleItem groupNotificationSwitch = (ToggleItem) items.get(1);
            if (pushEnabled != groupNotificationSwitch.getEnabled()) {
                groupNotificationSwitch.setEnabled(pushEnabled);
                adapter.notifyItemChanged(1);
            }
        }
    }

    /**
     * Shows the name, then either loads the avatar URL at the maximum avatar size into this Target
     * or, with no URL, draws a letter avatar; both paths end in applyHeaderColor.
     */
    private void bindHeader() {
        // avatar.
        nameText.setText(group.getName());
        int size = getResources().getDimensionPixelSize(R.dimen.group_avatar_max_size);
        if (!TextUtils.isEmpty(group.getAvatarUrl())) {
            ServiceLocator.getImageLoader(this).load(group.getAvatarUrl()).
                    placeholder(ViewUtils.getDefaultNetworkDrawable(getResources())).
                    resize(size, size).
                    centerCrop().
                    into(this);
        } else {
            // The letter avatar is drawn from the group id and name; its bitmap copy is used only
            // for palette sampling, so it is passed with needRecycle true.
            LetterAvatarDrawable drawable = new LetterAvatarDrawable(this, size, group.getTbId(),
                    false, group.getName());
            avatarView.setImageDrawable(drawable);

            Bitmap bitmap = ViewUtils.drawableToBitmap(drawable);
            if (bitmap != null) {
                applyHeaderColor(bitmap, true);
            }
        }
    }

    /**
     * Restores the anchor to the app bar before making the button visible, undoing what hideFab
     * cleared; showGroup calls this again for the chat button after each view-mode load.
     */
    private void showFab(FloatingActionButton fab) {
        CoordinatorLayout.LayoutParams tmpParams = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        tmpParams.setAnchorId(R.id.app_bar);
        fab.setLayoutParams(tmpParams);
        fab.setVisibility(View.VISIBLE);

    }

    /**
     * An anchor id of -1 removes the link to the app bar, and GONE takes the button out of layout.
     */
    private void hideFab(FloatingActionButton fab) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        params.setAnchorId(-1);
        fab.setLayoutParams(params);
        fab.setVisibility(View.GONE);
    }

    /**
     * The avatar image arrives here from the image loader; it stays on screen in avatarView, so
     * applyHeaderColor is told not to recycle it.
     */
    @Override
    public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
        this.avatarView.setImageBitmap(bitmap);

        applyHeaderColor(bitmap, false);
    }

    /**
     * A failed download leaves the placeholder and the current header color in place.
     */
    @Override
    public void onBitmapFailed(final Exception e, final Drawable errorDrawable) {
        // ignore.
    }

    @Override
    public void onPrepareLoad(final Drawable placeHolderDrawable) {
        // ignore.
    }

    /**
     * Builds a palette from the bitmap, then on the main thread picks the best color; when it
     * differs from the current one, it stores it for the avatar URL, repaints the header, recolors
     * the toolbar icons and title, and refreshes the menu. needRecycle frees the bitmap
     * afterwards, for bitmaps made only for sampling.
     */
    private void applyHeaderColor(final Bitmap bitmap, final boolean needRecycle) {
        PaletteHelper.generate(bitmap, new PaletteHelper.PaletteListener() {
            @Override
            public void onGenerated(final PaletteHelper palette) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // While no color has been chosen, the comparison and animation start from
                        // the symbol_primary_light theme color rather than from white.
                        int oldColor = headerColor;
                        if (oldColor == Color.WHITE) {
                            oldColor = androidx.core.content.ContextCompat.getColor(GroupDetailActivity.this,
                                                               R.color.symbol_primary_light);
                        }
                        int newColor = ColorUtils.pickBestColor(GroupDetailActivity.this, palette);

                        if (oldColor != newColor) {
                            headerColor = newColor;

                            // Letter avatars have no URL, so their color is computed again on each
                            // bind instead of being stored.
                            if (!TextUtils.isEmpty(group.getAvatarUrl())) {
                                ColorStorage.putColor(getApplicationContext(), session.getTbId(),
                                                       group.getAvatarUrl(),
                                                       ColorUtils.toHex(headerColor));
                            }

                            ValueAnimator anim = ValueAnimator.ofObject(new ArgbEvaluator(),
                                                                        oldColor, newColor);
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(final ValueAnimator animation) {
                                    headerContainer.setBackgroundColor(headerColor);
                                }
                            });
                            anim.setDuration(1000);
                            anim.start();

                            Toolbar toolbar = getToolbar();
                            if (ColorUtils.isDark(getApplicationContext(), headerColor)) {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
                                    toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(
                                            GroupDetailActivity.this, R.drawable.ic_more_vert));
                                }
                                nameText.setTextColor(androidx.core.content.ContextCompat.getColor(
                                        GroupDetailActivity.this, R.color.text_primary_dark));
                            } else {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_arrow_back_light);
                                    toolbar.setOverflowIcon(androidx.core.content.ContextCompat.getDrawable(
                                            GroupDetailActivity.this, R.drawable.ic_more_vert_light));
                                }
                                nameText.setTextColor(androidx.core.content.ContextCompat.getColor(
                                        GroupDetailActivity.this, R.color.text_primary_light));
                            }

                            // Makes onPrepareOptionsMenu re-tint the edit icon for the new color.
                            invalidateOptionsMenu();
                        }

                        // Recycling happens after the color work, and also when the color did not
                        // change.
                        if (bitmap != null && needRecycle) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        });
    }

    /**
     * Maps the collapse fraction p = |offset| / total scroll range to header geometry: the avatar
     * scales from full size to half, the title from full size to 70 percent, the left margin moves
     * linearly from the expanded to the collapsed value, and the bottom margin shrinks to zero.
     * For example, offset -150 with a range of 300 gives p 0.5, an avatar factor of 0.75 and a
     * title size of 26 × 0.85 = 22.1.
     */
    @Override
    public void onOffsetChanged(final AppBarLayout appBarLayout, final int verticalOffset) {
        final float percentage = (float) Math.abs(verticalOffset)
                / appBarLayout.getTotalScrollRange();

        final float percentageSize = (float) ((0.5 - percentage * 0.5) + 0.5);

        final float percentageTextSize = (float) (0.3 - percentage * 0.3 + 0.7);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // update top layout
                CollapsingToolbarLayout.LayoutParams avatarParams = (CollapsingToolbarLayout.LayoutParams) avatarContainer.getLayoutParams();
                avatarParams.leftMargin = (int) (startLeftMargin + (endLeftMargin - startLeftMargin) * percentage);
                avatarParams.bottomMargin = (int) (expandedBottomMargin * (1 - percentage));
                // Under the same condition that shows the edit action, the right margin grows with
                // p once the bar is more than half collapsed; at p 0.8 it is 0.8 × endRightMargin,
                // and at or below half it is zero.
                if (mode == MODE_VIEW && canManageGroup(group)) {
                    if (percentage > 0.5) {
                        avatarParams.rightMargin = (int) (endRightMargin * percentage);
                    } else {
                        avatarParams.rightMargin = 0;
                    }
                } else {
                    avatarParams.rightMargin = 0;
                }
                LinearLayout.LayoutParams avatarViewParams = (LinearLayout.LayoutParams) avatarView.getLayoutParams();
                avatarViewParams.width = (int) (avatarSize * percentageSize);
                avatarViewParams.height = (int) (avatarSize * percentageSize);
                nameText.setTextSize(titleTextSize * percentageTextSize);

                // for device sdk version < 21 only
                if (DeviceUtil.getSdkVersion() < 21) {
                    if (percentage >= 0.9) {
                        shadowView.setVisibility(View.VISIBLE);
                    } else {
                        shadowView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Offers camera or gallery; the camera path asks for the camera permission first and launches
     * right away only when requestPermission returns true, leaving any later grant to
     * onRequestPermissionsResult.
     */
    private void showAvatarOptions() {
        final OptionDialog dialog = new OptionDialog();
        dialog.setListener(new OptionDialog.OptionListener() {
            @Override
            public void onOptionOne() {
                if (PermissionHelper.INSTANCE.requestPermission(GroupDetailActivity.this, PermissionKind.Camera, REQUEST_CAMERA_PERMISSION, true)) {
                    launchCamera();
                }
            }

            @Override
            public void onOptionTwo() {
                launchGallery();
            }
        });
        dialog.show(getSupportFragmentManager(), dialog.getTag());
    }

    /**
     * Uploads a path restored after recreation as a FILE logo; UpdateGroupTask deletes the file
     * and clears both paths, so a later start does not send it again once that task has run.
     */
    private void uploadPendingPhoto() {
        if (!TextUtils.isEmpty(restoredImagePath)) {
            updateGroup(session, group, new ProfileValue(restoredImagePath,
                    ProfileValue.ValueType.FILE), null, null);
        }
    }

    /**
     * Deletes the temp and restored image files when set and nulls both paths; it runs on the main
     * thread after a cancelled capture or crop, and on UpdateGroupTask's background thread after
     * every update.
     */
    private void cleanupTempFiles() {
        if (!TextUtils.isEmpty(tempImagePath)) {
            FileUtil.deleteFile(new File(tempImagePath));
            tempImagePath = null;
        }
        if (!TextUtils.isEmpty(restoredImagePath)) {
            FileUtil.deleteFile(new File(restoredImagePath));
            restoredImagePath = null;
        }
    }

    /**
     * Creates a fresh temp file for the camera to write into and records its path; if the file
     * cannot be created, an error snackbar shows and nothing is launched.
     */
    private void launchCamera() {
        File photoFile = null;
        try {
            photoFile = StorageUtils.createTempImageFile(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photoFile != null) {
            tempImagePath = photoFile.getAbsolutePath();
            IntentHelper.captureImage(this, photoFile, REQUEST_CAPTURE_IMAGE);
        } else {
            showSnackbar(getString(R.string.app_message_frame_state_error), 0);
        }
    }

    /**
     * Same as launchCamera but starts the image picker; the pick case in onActivityResult then
     * crops the chosen image into this file.
     */
    private void launchGallery() {
        File photoFile = null;
        try {
            photoFile = StorageUtils.createTempImageFile(getApplicationContext());
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (photoFile != null) {
            tempImagePath = photoFile.getAbsolutePath();
            IntentHelper.pickImage(this, photoFile, REQUEST_PICK_IMAGE);
        } else {
            showSnackbar(getString(R.string.app_message_frame_state_error), 0);
        }
    }

    /**
     * Protected fields are never opened. canEmpty tells the editor whether an empty value may be
     * saved, and the result returns under REQUEST_FIELD_EDIT.
     */
    private void openFieldEditor(CustomField field, boolean canEmpty) {
        if (field.isProtected()) {
            return;
        }

        Intent intent = new Intent(GroupDetailActivity.this, FieldEditActivity.class);
        intent.putExtra("EXTRA_FIELD", ServiceLocator.getDataStore().toJson(field));
        intent.putExtra("EXTRA_FIELD_CAN_EMPTY", canEmpty);
        startActivityForResult(intent, REQUEST_FIELD_EDIT);
    }

    /**
     * Builds the member options from permission checks: view and message come from
     * PermissionChecks against the contact store and network config, removal needs manager rights
     * and a member other than the user, and for managers exactly one of grant or revoke is set,
     * depending on whether the member is already an admin.
     */
    private void showMemberMenu(final Contact member) {
        final boolean permViewMember = PermissionChecks.canSeeContact(member, session.getTbId(),
                getTeamworkApp().getContactStore(),
                getTeamworkApp().getSessionStore().getNetworkConfig(session.getTbId()));
        final boolean permMessageMember = PermissionChecks.canReplyToContact(member, session.getTbId(),
                                                                getTeamworkApp().getContactStore(),
                                                                getTeamworkApp().getSessionStore()
                                                                        .getNetworkConfig(
                                                                                session.getTbId()));
        final boolean removeMember = canManageGroup(
                group) && member.getTbId() != session.getTbId();
        final boolean grantRole = canManageGroup(group) && !isGroupAdmin(group, member.getTbId());
        final boolean revokeRole = canManageGroup(group) && isGroupAdmin(group, member.getTbId());

        // show the menu.
        if (member.getTbId() != session.getTbId() && (permViewMember || permMessageMember || removeMember)) {
            // Reached only for another member's row and only when view, message or remove applies;
            // role changes alone do not open the menu.
            MemberOptionsDialog dialog = new MemberOptionsDialog(this, member, null,
                    permViewMember, permMessageMember, removeMember, grantRole, revokeRole);
            dialog.setListener(new MemberOptionsDialog.MemberOptionsListener() {
                @Override
                public void onView(Contact member) {
                    IntentHelper.openGroupOrContact(GroupDetailActivity.this, getTeamworkApp(), member.getTbId(), false, true);
                }

                @Override
                public void onMessage(Contact member) {
                    IntentHelper.openChat(GroupDetailActivity.this, getTeamworkApp(),
                            member.getTbId(), false, null, true);
                }

                @Override
                public void onRemove(Contact member) {
                    confirmRemoveMember(group.getTbId(), member);
                }

                @Override
                public void onMakeAdmin(Contact member) {
                    // Passes the member as adminUser; UpdateGroupTask flips that id in
                    // groupAdminIDs, so this one call either grants or revokes admin.
                    updateGroup(session, group, null, null, member);
                }
            });
            dialog.show(getSupportFragmentManager(), "MemberMenu");
        }
    }

    /**
     * Date fields use the system date picker seeded from a stored yyyy-MM-dd value, falling back
     * to today when the value is empty or does not parse; anniversary fields use a month-and-day
     * picker seeded from an MM-dd value. Both write the new value into the field and post it
     * through updateGroup.
     */
    private void showDateOrAnniversaryPicker(final CustomField field) {
        if (field.getType().equals("FIELD_DATE")) {
            int initYear;
            int initMonth;
            int initDay;
            if (!TextUtils.isEmpty(field.getValue())) {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                Date date;
                try {
                    date = formatter.parse(field.getValue());

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    initYear = calendar.get(Calendar.YEAR);
                    initMonth = calendar.get(Calendar.MONTH);
                    initDay = calendar.get(Calendar.DAY_OF_MONTH);
                } catch (ParseException e) {
                    e.printStackTrace();

                    Calendar calendar = Calendar.getInstance();
                    initYear = calendar.get(Calendar.YEAR);
                    initMonth = calendar.get(Calendar.MONTH);
                    initDay = calendar.get(Calendar.DAY_OF_MONTH);
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                initYear = calendar.get(Calendar.YEAR);
                initMonth = calendar.get(Calendar.MONTH);
                initDay = calendar.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog dialog = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(final DatePicker view, final int year,
                                              final int monthOfYear, final int dayOfMonth) {
                            // The picker's month is zero-based, so one is added; DecimalFormat
                            // pads the year to four digits and month and day to two, giving the
                            // yyyy-MM-dd form parsed above.
                            String value = new DecimalFormat("0000").format(year)
                                    + "-" +
                                    new DecimalFormat("00").format(monthOfYear + 1)
                                    + "-" +
                                    new DecimalFormat("00").format(dayOfMonth);
                            field.setValue(value);

                            updateGroup(session, group, null, field, null);
                        }
                    }, initYear, initMonth, initDay);
            dialog.show();
        } else if (field.getType().equals("FIELD_ANNIVERSARY")) {
            AnniversaryPickerDialog dialog;
            if (!TextUtils.isEmpty(field.getValue())) {
                // Only a value with exactly two dash-separated parts seeds the picker; each part
                // is parsed on its own, so a bad month keeps the default 1 while a valid day is
                // still used.
                String[] parts = field.getValue().split("-");
                int initMonth = 1;
                int initDay = 1;
                if (parts != null && parts.length == 2) {
                    try {
                        initMonth = Integer.valueOf(parts[0]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        initDay = Integer.valueOf(parts[1]);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                dialog = new AnniversaryPickerDialog(initMonth, initDay);
            } else {
                dialog = new AnniversaryPickerDialog();
            }

            dialog.setListener(new AnniversaryPickerDialog.Listener() {
                @Override
                public void onDateSet(int month, int day) {
                    // Month and day are padded to two digits, so month 3 becomes 03, giving the
                    // MM-dd form parsed above.
                    String value = new DecimalFormat("00").format(month)
                            + "-"
                            + new DecimalFormat("00").format(day);
                    field.setValue(value);

                    updateGroup(session, group, null, field, null);
                }

                @Override
                public void onCancel() {
                }
            });

            dialog.show(getSupportFragmentManager(), "AnniversaryDatePickerDialog");
        }
    }

    /**
     * List type 2 and the current member ids go to the contact picker under the filter key; the
     * chosen ids come back under REQUEST_SELECT_CONTACTS.
     */
    private void openAddMembers() {
        Intent intent = new Intent(GroupDetailActivity.this, SelectContactsActivity.class);
        intent.putExtra("EXTRA_TITLE", getString(R.string.app_title_select_members));
        intent.putExtra("EXTRA_LIST_TYPE", 2);
        if (memberIds != null) {
            intent.putExtra("EXTRA_FILTER_CONTACT_IDS", memberIds);
        }
        startActivityForResult(intent, REQUEST_SELECT_CONTACTS);
    }

    /**
     * Needs a completed view-mode load, since memberIds is only set there.
     */
    private void openMemberRoles() {
        if(group == null || memberIds == null) {
            return;
        }

        Intent intent = new Intent(GroupDetailActivity.this, UpdateMemberRoleActivity.class);
        intent.putExtra(UpdateMemberRoleActivity.Companion.getExtraGroupIdKey(), group.getTbId());
        startActivityForResult(intent, REQUEST_UPDATE_ROLES);
    }

    /**
     * Edit mode is a separate instance of this activity, started with the current group as JSON;
     * this instance stays below it and reloads in onStart when it comes back.
     */
    private void openEditMode() {
        Intent intent = new Intent(this, GroupDetailActivity.class);
        String groupJson = ServiceLocator.getDataStore().toJson(group);
        intent.putExtra(GroupDetailActivity.EXTRA_GROUP, groupJson);
        intent.putExtra(GroupDetailActivity.EXTRA_MODE, GroupDetailActivity.MODE_EDIT);
        startActivity(intent);
    }

    /**
     * Each call starts a new task; tasks started with execute share AsyncTask's default serial
     * executor, so reloads and the API posts here run one at a time in start order, and the last
     * started load's rows end up shown.
     */
    private void loadGroup() {
        new LoadGroupTask().execute();
    }

    /**
     * Editing needs a group that is not deleted and an active membership for the signed-in user.
     */
    private boolean canEditGroup(Group group) {
        return !group.isDeleted() && isAdmin;
    }

    /**
     * Managing also needs the user's id in the group's groupAdminIDs property.
     */
    private boolean canManageGroup(Group group) {
        return !group.isDeleted() && isAdmin && isGroupAdmin(group, session.getTbId());
    }

    /**
     * Leaving is allowed for admins, or for any active member when the allowLeaveGroup property is
     * exactly Y.
     */
    private boolean canLeaveGroup(final Group group) {
        final Map<String, String> properties = group.getPropertiesMapping();
        final boolean allowLeaveGroup = properties.containsKey("allowLeaveGroup")
                && properties.get("allowLeaveGroup").equals("Y");

        return !group.isDeleted()
                && isAdmin
                && (isGroupAdmin(group, session.getTbId()) || allowLeaveGroup);
    }

    /**
     * groupAdminIDs holds a JSON array whose elements are read as strings and parsed as ints. Any
     * parse failure ends the scan with false, even when a later element would have matched, and a
     * missing property also gives false.
     */
    private boolean isGroupAdmin(final Group group, final int tbId) {
        try {
            if (group.getPropertiesMapping().containsKey("groupAdminIDs")) {
                JSONArray adminIds = new JSONArray(group.getPropertiesMapping().get("groupAdminIDs"));
                for (int i = 0; i < adminIds.length(); i++) {
                    if (tbId == Integer.valueOf(adminIds.getString(i))) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The user's stored settings map group ids to a duration, and an entry of zero or more counts
     * as disabled. No map, an empty map, no entry or a negative entry all count as enabled.
     */
    private boolean isPushEnabled(final int tbId) {
        boolean pushEnabled = true;
        final HashMap<Integer, Long> gpIds = getTeamworkApp().getFileStore()
                .loadUser(session.getTbId()).getUserConfigure()
                .getPushDisabledGroupMapping();
        if (gpIds == null || gpIds.size() <= 0) {
            pushEnabled = true;
        } else {
            final Long duration = gpIds.get(tbId);
            pushEnabled = !(duration != null && duration >= 0);
        }

        return pushEnabled;
    }

    /**
     * userEnabled is the wanted state and mute is its inverse: tapping a toggle that shows enabled
     * gives userEnabled false and mute true.
     */
    private void updatePushSetting(final int groupId, final boolean userEnabled, final int itemIdx) {
        new PushSettingTask(groupId, !userEnabled, itemIdx).execute();
    }

    private void addMembers(final int groupId, final ArrayList<Integer> memberIds) {
        new AddMembersTask(groupId, memberIds).execute();
    }

    /**
     * On confirmation posts this single member with role 0 through AddMembersRoleTask, whose
     * failure shows the remove-member error.
     */
    private void confirmRemoveMember(final int groupId, final Contact member) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.app_message_remove_member, member.getDisplayName()))
                .setPositiveButton(R.string.app_button_ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(final DialogInterface dialog,
                                                                   final int which) {
                                                   final ArrayList<Integer> memberIds = new ArrayList<>();
                                                   memberIds.add(member.getTbId());
                                                   new AddMembersRoleTask(groupId, memberIds)
                                                           .execute();
                                               }
                                           })
                .setNegativeButton(R.string.app_button_cancel, null)
                .show();
    }

    /**
     * Asks before posting the leave request; on success LeaveGroupTask finishes the activity.
     */
    private void confirmLeaveGroup(final int groupId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.app_message_leave_group))
                .setPositiveButton(R.string.app_button_ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(final DialogInterface dialog,
                                                                   final int which) {
                                                   new LeaveGroupTask(groupId).execute();
                                               }
                                           })
                .setNegativeButton(R.string.app_button_cancel, null)
                .show();
    }

    /**
     * Asks before posting the delete request; on success DeleteGroupTask finishes the activity.
     */
    private void confirmDeleteGroup(final int groupId) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(R.string.app_message_delete_group)
                .setPositiveButton(R.string.app_button_ok,
                                           new DialogInterface.OnClickListener() {
                                               @Override
                                               public void onClick(final DialogInterface dialog,
                                                                   final int which) {
                                                   new DeleteGroupTask(groupId).execute();
                                               }
                                           })
                .setNegativeButton(R.string.app_button_cancel, null)
                .show();
    }

    /**
     * Each caller here passes exactly one of logo, detail or adminUser, so each request changes
     * the photo, one field or one admin entry.
     */
    private void updateGroup(ConnectionProfile session, Group group, ProfileValue logo,
                             CustomField detail, Contact adminUser) {
        new UpdateGroupTask(session, group, logo, detail, adminUser).execute();
    }

    /**
     * Runs load in the background and showGroup on the main thread. memberCount and dividerItems
     * are filled during load and read in showGroup, so each instance serves a single load.
     */
    class LoadGroupTask extends AsyncTask<Void, Void, Pair<Group, ArrayList<ChatItem>>> {
        /**
         * Stays -1 when the group has no active members, and in edit mode.
         */
        private int memberCount = -1;
        /**
         * Rows that get a divider below them; they become positions only after showGroup has
         * inserted the wide row.
         */
        private ArrayList<ChatItem> dividerItems = new ArrayList<>();

        public LoadGroupTask() {

        }

        @Override
        protected Pair<Group, ArrayList<ChatItem>> doInBackground(final Void... params) {
            return load(params);
        }

        @Override
        protected void onPostExecute(final Pair<Group, ArrayList<ChatItem>> result) {
            showGroup(result);
        }

        /**
         * Builds the rows in this order: the field sections, then in view mode the member section,
         * a notification toggle put at index 0 for active members, and the leave and delete rows
         * at the end.
         */
        protected Pair<Group, ArrayList<ChatItem>> load(final Void... params) {
            try {
                ArrayList<ChatItem> items = new ArrayList<>();
                GroupConfig groupConfig = getTeamworkApp().getSessionStore().getGroupConfig(session.getTbId());
                // Reads the group by the current id with the session's group config; a null group
                // returns null, which showGroup ignores, keeping the previous rows.
                Group group = getTeamworkApp().getGroupStore().getGroup(session, groupConfig, GroupDetailActivity.this.group.getTbId(), true);
                if(group == null) {
                    return null;
                }

                ArrayList<CustomField> fields;
                // Edit mode lists every configured field so empty ones can be filled, while view
                // mode lists only fields the group has a value for.
                switch(mode) {
                    case MODE_EDIT:
                        fields = configuredFields(groupConfig, group);

                        break;

                    case MODE_VIEW:
                        fields = groupFields(groupConfig, group);

                        break;

                    default:
                        fields = new ArrayList<>();
                        break;
                }

                ArrayList<ChatItem> phoneNumbers = new ArrayList<>();
                ArrayList<ChatItem> emails = new ArrayList<>();
                ArrayList<ChatItem> addresses = new ArrayList<>();
                ArrayList<ChatItem> others = new ArrayList<>();
                for (CustomField field : fields) {
                    StatefulChatItem chatItem = new StatefulChatItem(field);
                    // flagOne marks a row as editable, which only happens in edit mode and only
                    // for unprotected fields.
                    if (mode == MODE_EDIT && !field.isProtected()) {
                        chatItem.setFlagOne(true);
                    } else {
                        chatItem.setFlagOne(false);
                    }

                    // Read-only rows with no value are dropped; editable empty rows stay so they
                    // can be filled in.
                    if (!chatItem.getFlagOne() && TextUtils.isEmpty(field.getValue())) {
                        continue;
                    }

                    // Fields are bucketed by type, and a type outside these cases is dropped.
                    switch (field.getType()) {
                        case "FIELD_PHONE":
                            phoneNumbers.add(chatItem);
                            break;

                        case "FIELD_EMAIL":
                            emails.add(chatItem);
                            break;

                        case "FIELD_ADDRESS":
                            addresses.add(chatItem);
                            break;

                        case "FIELD_TEXT":
                        case "FIELD_LONGTEXT":
                        case "FIELD_URL":
                        case "FIELD_DATE":
                        case "FIELD_ANNIVERSARY":
                            others.add(chatItem);
                            break;
                    }
                }
                // Each bucket is sorted by field name with String.compareTo, which is
                // case-sensitive, so an upper-case Z sorts before a lower-case a.
                Collections.sort(phoneNumbers, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByLabel((StatefulChatItem)o1, (StatefulChatItem)o2);
                    }

                    public int compareByLabel(StatefulChatItem i1, StatefulChatItem i2) {
                        return i1.getState().getName().compareTo(i2.getState().getName());
                    }
                });
                Collections.sort(emails, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByLabel((StatefulChatItem)o1, (StatefulChatItem)o2);
                    }

                    public int compareByLabel(StatefulChatItem i1, StatefulChatItem i2) {
                        return i1.getState().getName().compareTo(i2.getState().getName());
                    }
                });
                Collections.sort(addresses, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByLabel((StatefulChatItem)o1, (StatefulChatItem)o2);
                    }

                    public int compareByLabel(StatefulChatItem i1, StatefulChatItem i2) {
                        return i1.getState().getName().compareTo(i2.getState().getName());
                    }
                });
                Collections.sort(others, new Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareByLabel((StatefulChatItem)o1, (StatefulChatItem)o2);
                    }

                    public int compareByLabel(StatefulChatItem i1, StatefulChatItem i2) {
                        return i1.getState().getName().compareTo(i2.getState().getName());
                    }
                });

                // Flags mark section layout: flagTwo on the first row of each non-empty section,
                // flagThree only on the very first field row, and flagFive on a section's last row
                // when a later section has rows. For phones [p1, p2], no emails, addresses [a1]
                // and others [o1], p1 gets flagTwo and flagThree, p2 flagFive, a1 flagTwo and
                // flagFive, and o1 flagTwo.
                boolean removeHeader = true;
                if (phoneNumbers.size() > 0) {
                    removeHeader = false;

                    ((StatefulChatItem) phoneNumbers.get(0)).setFlagTwo(true);
                    ((StatefulChatItem) phoneNumbers.get(0)).setFlagThree(true);

                    if (emails.size() > 0 || addresses.size() > 0 || others.size() > 0) {
                        ((StatefulChatItem) phoneNumbers.get(phoneNumbers.size() - 1)).setFlagFive(true);
                    }

                    items.addAll(phoneNumbers);
                }

                if (emails.size() > 0) {
                    ((StatefulChatItem) emails.get(0)).setFlagTwo(true);

                    if (removeHeader) {
                        removeHeader = false;
                        ((StatefulChatItem) emails.get(0)).setFlagThree(true);
                    }

                    if (addresses.size() > 0 || others.size() > 0) {
                        ((StatefulChatItem) emails.get(emails.size() - 1)).setFlagFive(true);
                    }

                    items.addAll(emails);
                }

                if (addresses.size() > 0) {
                    ((StatefulChatItem) addresses.get(0)).setFlagTwo(true);

                    if (removeHeader) {
                        removeHeader = false;
                        ((StatefulChatItem) addresses.get(0)).setFlagThree(true);
                    }

                    if (others.size() > 0) {
                        ((StatefulChatItem) addresses.get(addresses.size() - 1)).setFlagFive(true);
                    }

                    items.addAll(addresses);
                }

                if (others.size() > 0) {
                    ((StatefulChatItem) others.get(0)).setFlagTwo(true);

                    if (removeHeader) {
                        ((StatefulChatItem) others.get(0)).setFlagThree(true);
                    }

                    items.addAll(others);
                }

                // The last field row, whatever its section, gets flagFour and a divider below it.
                if (phoneNumbers.size() > 0 || emails.size() > 0 || addresses.size() > 0 || others.size() > 0) {
                    final StatefulChatItem lastItem = (StatefulChatItem) items.get(items.size()-1);
                    lastItem.setFlagFour(true);
                    dividerItems.add(lastItem);
                }

                if(mode == MODE_VIEW) {
                    // Must run before the isAdmin-based checks below, because it is where isAdmin
                    // is set for this load.
                    addMemberItems(items, group);

                    if(isAdmin) {
                        boolean pushEnabled = isPushEnabled(group.getTbId());
                        final ToggleItem enablePushItem = new ToggleItem(pushEnabled);
                        // The toggle is inserted at index 0 here; showGroup then inserts the wide
                        // item ahead of it, so the toggle stands at index 1, where
                        // updateNotificationSwitch looks for it.
                        items.add(0, enablePushItem);
                        dividerItems.add(enablePushItem);
                    }

                    // The leave and delete rows go last, after the member rows and the
                    // manage-roles row.
                    if(canLeaveGroup(group)) {
                        final ChatItemStacked chatItemViolet = new ChatItemStacked();
                        items.add(chatItemViolet);
                        dividerItems.add(chatItemViolet);
                    }

                    if(canManageGroup(group)) {
                        ChatItemCompact chatItemRed = new ChatItemCompact();
                        items.add(chatItemRed);
                        dividerItems.add(chatItemRed);
                    }
                }

                return Pair.create(group, items);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Takes each configured field and sets its value from the group's custom-field map; a
         * field the group lacks gets a null value.
         */
        private ArrayList<CustomField> configuredFields(GroupConfig groupConfig, Group group) {
            ArrayList<CustomField> fields = new ArrayList<>();
            for (Map.Entry<String, CustomField> entry: groupConfig.getCustomFieldMap().entrySet()) {
                String fieldId = entry.getKey();
                CustomField customField = entry.getValue();
                customField.setValue(group.getCustomFieldsMapping().get(fieldId));
                fields.add(customField);
            }

            return fields;
        }

        /**
         * Walks the group's own values instead, skipping any field id that the group config does
         * not know.
         */
        private ArrayList<CustomField> groupFields(GroupConfig groupConfig, Group group) {
            ArrayList<CustomField> fields = new ArrayList<>();

            for (Map.Entry<String, String> entry: group.getCustomFieldsMapping().entrySet()) {
                String fieldId = entry.getKey();
                String fieldValue = entry.getValue();
                CustomField customField = groupConfig.getCustomFieldMap().get(fieldId);
                if (customField != null) {
                    customField.setValue(fieldValue);
                    fields.add(customField);
                }
            }

            return fields;
        }

        /**
         * Collects the active members, meaning entries whose value is above zero, sets isAdmin
         * when the signed-in user is one of them, and appends the spacer, the optional add row,
         * the sorted member rows and the optional manage-roles row.
         */
        private void addMemberItems(ArrayList<ChatItem> items, Group group) {
            ArrayList<Contact> members = new ArrayList<>();
            isAdmin = false;

            final ArrayList<Integer> tbIds = new ArrayList<>();
            final HashMap<Integer, Integer> membersList = group.getMembersList();
            if (membersList != null && membersList.size() > 0) {
                for (Map.Entry<Integer, Integer> stringIntegerEntry : membersList.entrySet()) {
                    final int tbId = stringIntegerEntry.getKey();
                    if (stringIntegerEntry.getValue() > 0) {
                        tbIds.add(tbId);
                        if (tbId == session.getTbId()) {
                            isAdmin = true;
                        }
                    }
                }
            }
            // The spacer, add row and contact lookup happen only with at least one active member;
            // otherwise members stays empty, memberIds keeps its earlier value and no member rows
            // are added.
            if (tbIds.size() > 0) {
                items.add(spacerItem);
                if (canManageGroup(group)) {
                    items.add(addMembersItem);
                }

                final UserConfig groupProperties = getTeamworkApp().getSessionStore().getUserConfig(session.getTbId());
                // Contacts are fetched for the active ids only, with the user config from the
                // session store.
                members = getTeamworkApp().getMessageStore().getContacts(session, groupProperties, tbIds, true);
                memberIds = tbIds;
                memberCount = tbIds.size();
            }
            // Members sort by display name with case-sensitive String.compareTo.
            Collections.sort(members, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByDisplayName((Contact)o1, (Contact)o2);
                }

                public int compareByDisplayName(Contact i1, Contact i2) {
                    return i1.getDisplayName().compareTo(i2.getDisplayName());
                }
            });

            for (int i = 0; i < members.size(); i++) {
                final ChatItemWithFlags memberChatItem = new ChatItemWithFlags(members.get(i));
                // flagTwo marks admins, and flagOne plus a divider mark the last member row.
                if (isGroupAdmin(group, members.get(i).getTbId())) {
                    memberChatItem.setFlagTwo(true);
                }
                items.add(memberChatItem);

                if(i == members.size()-1) {
                   memberChatItem.setFlagOne(true);
                    dividerItems.add(memberChatItem);
                }
            }
            // The manage-roles row is added for managers even when the member list is empty.
            if (canManageGroup(group)) {
                items.add(manageRolesItem);
            }
        }

        /**
         * Runs on the main thread: installs the loaded group and rows, puts the wide row at index
         * 0 in view mode, rebinds the header, rebuilds the divider decoration and pushes
         * everything to the adapter. A null result changes nothing.
         */
        protected void showGroup(final Pair<Group, ArrayList<ChatItem>> data) {
            if (data != null) {
                try {
                    group = data.first;
                    items = data.second;

                    // Inserting here shifts every row built in load down by one, which is why
                    // divider positions are computed after this point.
                    if (mode == MODE_VIEW) {
                        ChatItemWide wideItem = new ChatItemWide();
                        items.add(0, wideItem);
                        dividerItems.add(wideItem);
                    }

                    bindHeader();

                    if (mode == MODE_VIEW) {
                        showFab(chatFab);
                    }

                    recyclerView.removeItemDecoration(itemDecoration);
                    ArrayList<Integer> dividerIdxs = new ArrayList<>();
                    for(ChatItem chatItemBase:dividerItems) {
                        // indexOf finds each divider row at its final position in the list.
                        int itemIdx = items.indexOf(chatItemBase);
                        dividerIdxs.add(itemIdx);
                    }
                    itemDecoration = new ListDividerDecoration(GroupDetailActivity.this, 1,
                            getResources().getDimensionPixelSize(R.dimen.chat_item_height), dividerIdxs);
                    recyclerView.addItemDecoration(itemDecoration);
                    adapter.setItems(items);
                    adapter.setMemberCount(memberCount);
                    // The adapter's flags use the permissions of the group just loaded.
                    adapter.setShowAddButton(canManageGroup(group));
                    adapter.setSwitchEnabled(canEditGroup(group));

                    // Each load starts with show-more turned off.
                    adapter.setShowMore(false);
                    adapter.notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Posts a leave request for one group id with the session's app key and token; on success the
     * activity finishes, otherwise a leave error snackbar shows.
     */
    class LeaveGroupTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private int groupId;

        public LeaveGroupTask(final int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected BaseAPIResponse doInBackground(final Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(final BaseAPIResponse httpResponse) {
            handleResponse(httpResponse);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        /**
         * clientType is sent as 1, as in every other request here.
         */
        protected BaseAPIResponse request(final Void... params) {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("appKey", session.getAppKey());
            postData.put("clientType", "1");
            postData.put("token", session.getTokenValue());

            postData.put("groupId", Integer.toString(groupId));

            return ApiHelper.post(ApiUrls.buildUrl("api/group/leave"), postData);
        }

        protected void handleResponse(final BaseAPIResponse httpResponse) {
            hideProgress();

            if (httpResponse != null && httpResponse.isSuccess()) {
                GroupDetailActivity.this.finish();
            } else {
                showSnackbar(getString(R.string.app_message_leave_group_error), 0);
            }
        }
    }

    /**
     * Same flow as LeaveGroupTask against the delete endpoint, with a delete error on failure.
     */
    class DeleteGroupTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private int groupId;

        public DeleteGroupTask(final int groupId) {
            this.groupId = groupId;
        }

        @Override
        protected BaseAPIResponse doInBackground(final Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(final BaseAPIResponse httpResponse) {
            handleResponse(httpResponse);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected BaseAPIResponse request(final Void... params) {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("appKey", session.getAppKey());
            postData.put("clientType", "1");
            postData.put("token", session.getTokenValue());

            postData.put("groupId", Integer.toString(groupId));

            return ApiHelper.post(ApiUrls.buildUrl("api/group/delete"), postData);
        }

        protected void handleResponse(final BaseAPIResponse httpResponse) {
            hideProgress();

            if (httpResponse != null && httpResponse.isSuccess()) {
                GroupDetailActivity.this.finish();
            } else {
                showSnackbar(getString(R.string.app_message_delete_group_error), 0);
            }
        }
    }

    /**
     * Posts each given member id with role 0 to the group update endpoint as tbIdsWithRole JSON;
     * the remove-member confirmation uses it. A success does not reload, which is left to the next
     * broadcast or start.
     */
    class AddMembersRoleTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private int groupId;
        private ArrayList<Integer> memberIds;

        public AddMembersRoleTask(final int groupId, final ArrayList<Integer> memberIds) {
            this.groupId = groupId;
            this.memberIds = memberIds;
        }

        @Override
        protected BaseAPIResponse doInBackground(final Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(final BaseAPIResponse httpResponse) {
            handleResponse(httpResponse);
        }

        protected BaseAPIResponse request(final Void... params) {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("appKey", session.getAppKey());
            postData.put("clientType", "1");
            postData.put("token", session.getTokenValue());
            postData.put("groupId", Integer.toString(groupId));

            JSONArray memberIdsWithRoleArray = new JSONArray();
            if (memberIds != null && memberIds.size() > 0) {
                for (int i = 0; i < memberIds.size(); i++) {
                    JSONObject idWithRole = new JSONObject();
                    try {
                        // A JSONException while building one entry still appends the partly filled
                        // object.
                        idWithRole.put("tbId", memberIds.get(i));
                        idWithRole.put("role", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    memberIdsWithRoleArray.put(idWithRole);
                }
            }
            postData.put("tbIdsWithRole", memberIdsWithRoleArray.toString());

            return ApiHelper.post(ApiUrls.buildUrl("api/group/update"), postData);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected void handleResponse(final BaseAPIResponse httpResponse) {
            hideProgress();

            if (httpResponse == null || !httpResponse.isSuccess()) {
                showSnackbar(getString(R.string.app_message_remove_member_error), 0);
            }
        }
    }

    /**
     * Adds the picked contacts with a default role: DEFAULT_GROUP_PERMISSION_LEVEL from the app
     * config, or, when that is missing, unparsable or 0, the first key of the group config's
     * permission roles map.
     */
    class AddMembersTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private int groupId;
        private ArrayList<Integer> memberIds;

        public AddMembersTask(final int groupId, final ArrayList<Integer> memberIds) {
            this.groupId = groupId;
            this.memberIds = memberIds;
        }

        @Override
        protected BaseAPIResponse doInBackground(final Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(final BaseAPIResponse httpResponse) {
            handleResponse(httpResponse);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        protected BaseAPIResponse request(final Void... params) {
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("appKey", session.getAppKey());
            postData.put("clientType", "1");
            postData.put("token", session.getTokenValue());
            postData.put("groupId", Integer.toString(groupId));

            AppConfig appConfig = getTeamworkApp().getSessionStore().getApplicationConfig(session.getTbId());
            int defaultPermissionLevel = 0;
            try {
                defaultPermissionLevel = Integer.valueOf(appConfig.getConfigValue("DEFAULT_GROUP_PERMISSION_LEVEL"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (defaultPermissionLevel == 0) {
                // pick the first one.
                GroupConfig groupConfig = getTeamworkApp().getSessionStore().getGroupConfig(session.getTbId());
                // Which key comes first depends on the iteration order of the map that the group
                // config returns.
                Map.Entry entry = (Map.Entry) groupConfig.getPermissionRoles().entrySet().iterator().next();
                defaultPermissionLevel = (Integer) entry.getKey();
            }

            JSONArray memberIdsWithRoleArray = new JSONArray();
            if (memberIds != null && memberIds.size() > 0) {
                for (int i = 0; i < memberIds.size(); i++) {
                    JSONObject idWithRole = new JSONObject();
                    try {
                        idWithRole.put("tbId", memberIds.get(i));
                        idWithRole.put("role", defaultPermissionLevel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    memberIdsWithRoleArray.put(idWithRole);
                }
            }
            postData.put("tbIdsWithRole", memberIdsWithRoleArray.toString());

            return ApiHelper.post(ApiUrls.buildUrl("api/group/update"), postData);
        }

        protected void handleResponse(final BaseAPIResponse httpResponse) {
            hideProgress();

            if (httpResponse == null || !httpResponse.isSuccess()) {
                showSnackbar(getString(R.string.app_message_add_members_error), 0);
            }
        }
    }

    /**
     * "mute" is true when the user turns the group's notifications off.
     */
    class PushSettingTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private int groupId;
        private boolean mute;
        private int position;

        public PushSettingTask(final int groupId, final boolean mute, final int position) {
            this.groupId = groupId;
            this.mute = mute;
            this.position = position;
        }

        @Override
        protected BaseAPIResponse doInBackground(final Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(final BaseAPIResponse httpResponse) {
            handleResponse(httpResponse);
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * With mute true, disablePushGroupDuration is left out entirely; with mute false, a
         * duration of 0 is sent for the group.
         */
        protected BaseAPIResponse request(final Void... params) {
            long muteDuration = 0;
            if(mute) {
                muteDuration = -1;
            }

            Map<String, String> postData = new HashMap<String, String>();
            postData.put("appKey", session.getAppKey());
            postData.put("clientType", "1");
            postData.put("token", session.getTokenValue());

            postData.put("disablePushGroupId", Integer.toString(groupId));
            if (muteDuration != -1) {
                postData.put("disablePushGroupDuration", Long.toString(muteDuration));
            }

            return ApiHelper.post(ApiUrls.buildUrl("api/user/setting"), postData);
        }

        /**
         * Only on success is the toggle at the remembered position set to !mute and a matching
         * snackbar shown; if that position no longer holds a ToggleItem, the row is left alone.
         */
        protected void handleResponse(final BaseAPIResponse httpResponse) {
            if (httpResponse != null && httpResponse.isSuccess()) {
                if(items != null && items.size() > 0 && items.get(position) instanceof ToggleItem) {
                    ((ToggleItem)items.get(position)).setEnabled(!mute);
                    adapter.notifyItemChanged(position);
                    showSnackbar(getString(mute ? R.string.app_message_mute_group : R.string.app_message_enable_push_group), 0);
                }
            } else {
                showSnackbar(getString(R.string.app_message_update_push_error), 0);
            }
        }
    }

    /**
     * Posts one change to the group update endpoint, such as a rename, one custom field, an admin
     * flip or a new logo, and deletes any temp image files afterwards.
     */
    class UpdateGroupTask extends AsyncTask<Void, Void, BaseAPIResponse> {
        private ConnectionProfile session;
        private Group group;
        private ProfileValue profileValue;
        private CustomField field;
        private Contact member;

        public UpdateGroupTask(ConnectionProfile session, Group group, ProfileValue profileValue,
                               CustomField field, Contact member) {
            this.session = session;
            this.group = group;
            this.profileValue = profileValue;
            this.field = field;
            this.member = member;
        }

        @Override
        protected BaseAPIResponse doInBackground(final Void... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(final BaseAPIResponse httpResponse) {
            handleResponse(httpResponse);
        }

        @Override
        protected void onPreExecute() {
            showProgress();
        }

        /**
         * Builds the common fields, then adds whichever parts are set; a request with none of them
         * still posts the base fields.
         */
        protected BaseAPIResponse request(final Void... params) {
            // post data.
            Map<String, String> postData = new HashMap<String, String>();
            postData.put("clientType", "1");
            postData.put("appKey", session.getAppKey());
            postData.put("token", session.getTokenValue());
            postData.put("groupId", Integer.toString(group.getTbId()));

            if (field != null) {
                // The synthetic groupName field from the header becomes its own parameter; any
                // other field goes into customFieldsJson as a single-entry object, with a null
                // value sent as an empty string.
                if (field.getId().equals("groupName")) {
                    postData.put("groupName", field.getValue());
                } else {
                    JSONObject customFieldsJsonObject = new JSONObject();
                    try {
                        customFieldsJsonObject.put(field.getId(), field.getValue() == null ? "" : field.getValue());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    postData.put("customFieldsJson", customFieldsJsonObject.toString());
                }
            }

            // Rebuilds groupAdminIDs without the member if present, or with the member appended if
            // absent. With admins [5, 9], member 9 gives [5] and member 7 gives [5, 9, 7].
            if (member != null) {
                JSONObject jsonObject = new JSONObject();
                JSONArray propertiesJsonArray = new JSONArray();
                try {
                    boolean adminUserUpdated = false;
                    if (group.getPropertiesMapping().containsKey("groupAdminIDs")) {
                        JSONArray adminUserTbIdsJsonArray = new JSONArray(group.getPropertiesMapping().get("groupAdminIDs"));
                        for (int i = 0; i < adminUserTbIdsJsonArray.length(); i++) {
                            if (member.getTbId() == Integer.valueOf(adminUserTbIdsJsonArray.getString(i))) {
                                adminUserUpdated = true;
                                continue;
                            }
                            propertiesJsonArray.put(Integer.valueOf(adminUserTbIdsJsonArray.getString(i)));
                        }
                    }
                    if (!adminUserUpdated) {
                        propertiesJsonArray.put(member.getTbId());
                    }
                    jsonObject.put("groupAdminIDs", propertiesJsonArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                postData.put("propertiesJson", jsonObject.toString());
            }

            // upload the photo.
            byte[] imageData = null;
            // Both photo kinds are decoded near 256 pixels, rotated by their EXIF orientation,
            // center-cropped to a 256-pixel square if not already square, and compressed to JPEG.
            if(profileValue != null && !TextUtils.isEmpty(profileValue.value)) {
                Bitmap photo = null;
                switch (profileValue.type) {
                    case URI:
                        try {
                            Uri photoUri = Uri.parse(profileValue.value);
                            photo = BitmapUtils.decodeSampledUri(getApplicationContext(), photoUri,
                                    256,
                                    256);
                            if (photo != null) {
                                Bitmap rotatedPhoto = BitmapUtils.rotateByExif(photo,
                                        BitmapUtils.readOrientation(new File(photoUri.getPath()).getAbsolutePath()));
                                // The rotate call may hand back the same bitmap, so the original
                                // is freed only when a new one was made.
                                if (rotatedPhoto != photo) {
                                    photo.recycle();
                                }

                                if (rotatedPhoto.getWidth() != rotatedPhoto.getHeight()) {
                                    // OPTIONS_RECYCLE_INPUT frees the rotated bitmap once the
                                    // square thumbnail is made.
                                    photo = ThumbnailUtils.extractThumbnail(rotatedPhoto,
                                            256,
                                            256, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                                } else {
                                    photo = rotatedPhoto;
                                }
                                imageData = BitmapUtils.compressToJpeg(photo);
                            }
                        } catch (final FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        break;

                    case FILE:
                        photo = BitmapUtils.decodeSampledFile(profileValue.value,
                                256,
                                256);
                        if (photo != null) {
                            String imagePath = profileValue.value;
                            Bitmap rotatedPhoto = BitmapUtils.rotateByExif(photo, BitmapUtils.readOrientation(imagePath));
                            if (rotatedPhoto != photo) {
                                photo.recycle();
                            }

                            if (rotatedPhoto.getWidth() != rotatedPhoto.getHeight()) {
                                photo = ThumbnailUtils.extractThumbnail(rotatedPhoto,
                                        256,
                                        256, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                            } else {
                                photo = rotatedPhoto;
                            }
                            imageData = BitmapUtils.compressToJpeg(photo);
                        }

                        // A FILE source is deleted after decoding, whether or not decoding
                        // succeeded.
                        if (!TextUtils.isEmpty(profileValue.value)) {
                            File imageFile = new File(profileValue.value);
                            FileUtil.deleteFile(imageFile);
                        }
                        break;
                }
            }
            // Runs after every update, with or without a photo, clearing both temp paths.
            cleanupTempFiles();

            SingleFileParam imageParam = null;
            if (imageData != null) {
                // The logo part is sent only when encoding produced bytes.
                imageParam = new SingleFileParam("logo", "dummy.jpg", "image/jpeg", imageData);
            }
            return ApiHelper.postWithOptionalFile(ApiUrls.buildUrl("api/group/update"),
                                                  postData, imageParam);
        }

        protected void handleResponse(final BaseAPIResponse httpResponse) {
            // Waits 500 ms before hiding progress and showing any error, using MessageTextResolver
            // for a server error when present and the generic update error otherwise; success
            // shows nothing, and the rows refresh on the next load.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideProgress();
                    if (httpResponse == null || !httpResponse.isSuccess()) {
                        String message;
                        if (httpResponse != null && httpResponse.getError() != null) {
                            message = MessageTextResolver.getMessageText(
                                    getApplicationContext(), httpResponse.getError());
                        } else {
                            message = getString(R.string.app_message_update_group_error);
                        }
                        showSnackbar(message, 0);
                    }
                }
            }, 500);
        }
    }
}
