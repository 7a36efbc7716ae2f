/*
 * Shows one contact's detail screen: a collapsing header with avatar, name and title above a list
 * of the contact's fields, and tapping a field calls, emails, opens a link or searches a map. The
 * contact arrives as JSON in the launch intent. An AsyncTask reloads it from the message store on
 * every start, and again whenever a local broadcast names its id; the rebuilt field list, with a
 * leading header row, then replaces the adapter's items. The header color comes from a color
 * cached per avatar URL, or from a palette of the loaded avatar, and is animated in through the
 * main-thread handler. The overflow menu exports a vCard to a temp file and opens it, and the file
 * is deleted when the viewer returns.
 */
package com.allara.teamwork.ui.contact;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
import com.allara.teamwork.ui.recent.fab.TeamworkEvent;
import com.allara.teamwork.ui.shortcut.ShortcutHelper;
import com.allara.teamwork.ui.view.CircularImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppConfig;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.Contact;
import unnamed.ColorStorage;
import unnamed.ColorUtils;
import unnamed.CustomField;
import unnamed.DeviceUtil;
import unnamed.FieldItem;
import unnamed.FileUtil;
import unnamed.HeaderItem;
import unnamed.IntentHelper;
import unnamed.ItemListAdapter;
import unnamed.LetterAvatarDrawable;
import unnamed.FieldListItem;
import unnamed.PaletteHelper;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.StatusBarTinter;
import unnamed.StorageUtils;
import unnamed.UserConfig;
import unnamed.UserItem;
import unnamed.VCardExporter;
import unnamed.ViewUtils;

public class ContactDetailActivity extends BaseActivity implements Target, AppBarLayout.OnOffsetChangedListener {
	/**
	 * Request code for the vCard viewer; its result is only used to delete the temp file.
	 */
	private static final int REQUEST_VIEW_VCF = 0;
	/**
	 * Request code for the message library; on success its deleted-message ids become this
	 * screen's own result.
	 */
	private static final int REQUEST_MESSAGE_LIBRARY = 13;
	
	/**
	 * Intent extra holding the contact as a JSON string, parsed in onCreate through the data
	 * store.
	 */
	public static final String EXTRA_CONTACT = "EXTRA_CONTACT";

    /**
     * Result extra key under which deleted chat message ids are passed back to whoever started
     * this screen.
     */
    public static final String RESULT_DELETED_CHAT_MESSAGES = "RESULT_DELETED_CHAT_MESSAGES";
	
	private ConnectionProfile currentUser;
	private Contact contact;
	
	private RecyclerView recyclerView;
	private ItemListAdapter adapter;
	private FloatingActionButton fab;
	private LinearLayout headerContainer;
    private CircularImageView avatarView;
	private TextView nameView;
	private TextView titleView;

    private AppBarLayout appBarLayout;
    private LinearLayout avatarContainer;
    private View collapsedTitleBar;
    private CollapsingToolbarLayout collapsingToolbar;

    /**
     * Pixel sizes read once in bindViews; onOffsetChanged interpolates the avatar's margins and
     * size between them on every scroll step.
     */
    private int headerBottomMargin;
    private int avatarStartMargin;
    private int avatarEndMargin;
    private int headerRightMargin;
    private int avatarSize;

    private ImageView moreButton;

    /**
     * Base text sizes in sp that onOffsetChanged scales down as the app bar collapses.
     */
    private int nameTextSize = 26;
    private int titleTextSize = 14;
    /**
     * -1 means no header color yet; bindViews sets it from the cache and applyAvatarTint sets it
     * from the avatar palette.
     */
    private int headerColor = -1;

	/**
	 * Rows currently shown; applyContactData replaces this list as a whole after each load.
	 */
	private ArrayList<FieldListItem> items;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This path must match the temp.vcf path that VcfExportTask.buildVcf writes.
        if (requestCode == REQUEST_VIEW_VCF) {
            // Remove temp vcf file
            String dirPath = StorageUtils.getTeamworkDir(getApplicationContext());
            String vcfPath = dirPath + File.separator + "temp.vcf";

            File vcfFile = new File(vcfPath);
            if (vcfFile.exists()) {
                FileUtil.deleteFile(vcfFile);
            }
        } else if (requestCode == REQUEST_MESSAGE_LIBRARY) {
            // Only a successful return that carries data forwards ids; otherwise this screen's
            // result is left untouched.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The extra is read under the same string that RESULT_DELETED_CHAT_MESSAGES
                    // holds, so ids pass through unchanged.
                    String deletedMessageIds = data.getStringExtra("RESULT_DELETED_CHAT_MESSAGES");

                    Intent resultData = new Intent();
                    resultData.putExtra(RESULT_DELETED_CHAT_MESSAGES, deletedMessageIds);
                    setResult(RESULT_OK, resultData);
                }
            }
        }
    }

    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread; the
     * receiver, the palette callback and the offset listener all post through it.
     */
    private Handler handler4 = new Handler();

    /**
     * Reloads the contact when a CONTACT_UPDATE_ACTION broadcast lists its tbId among the new or
     * updated ids; the other actions it is registered for are ignored.
     */
    private BroadcastReceiver contactUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("CONTACT_UPDATE_ACTION")) {
                ArrayList<Integer> mbrNewTbIds = intent.getIntegerArrayListExtra("CONTACT_NEW_TBIDS");
                ArrayList<Integer> mbrUpdateTbIds = intent.getIntegerArrayListExtra("CONTACT_UPDATE_TBIDS");

                // Either list may be absent. For example, an update list of [7, 42] and a contact
                // tbId of 42 trigger one reload.
                if ((mbrNewTbIds != null && mbrNewTbIds.contains(contact.getTbId())) ||
                        (mbrUpdateTbIds != null && mbrUpdateTbIds.contains(contact.getTbId()))) {
                    handler4.post(new Runnable() {
                        @Override
                        public void run() {
                            loadContact();
                        }
                    });
                }
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // If the base class has already finished the activity, no setup is done.
        if (isFinishing()) {
            return;
        }
		
		currentUser = SessionStore.getCurrentSessionInfo(getApplicationContext());
		
		// Only a non-empty extra is parsed; otherwise contact keeps its previous value.
		String contactKey = getIntent().getStringExtra(EXTRA_CONTACT);
		if (!TextUtils.isEmpty(contactKey)) {
			contact = ServiceLocator.getDataStore().fromJson(contactKey, Contact.class);
		}

        // Translucent status from KitKat on, with the tinter then drawing its own color behind the
        // status bar.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }

        StatusBarTinter tintManager = new StatusBarTinter(this);
        tintManager.setEnabled(true);
        tintManager.setColor(Color.parseColor("#1A000000"));

		// The layout must be set before any findViewById below or in bindViews.
		setContentView(R.layout.activity_contact_detail2);

        // Setup custom toolbar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_light);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set empty activity title
        setActionBarTitle("");

        this.items = new ArrayList<FieldListItem>();
		this.adapter = new ItemListAdapter(this, items);
		this.adapter.setListener(new ItemListAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				// Reads the adapter's current list rather than the field, since each load hands
				// the adapter a new list.
				ArrayList<FieldListItem> items = adapter.getItems();
				if (items != null && items.size() > 0) {
					FieldListItem item = items.get(position);
					// Position 0 is always the HeaderItem inserted by applyContactData, and
					// tapping it opens the message library; every other row is a FieldItem.
					if (item instanceof HeaderItem) {
						getActivityTitle2();
					} else {
						FieldItem fieldItem = (FieldItem) item;
						final CustomField customField = fieldItem.getStorageInfo();
						String type = customField.getType();
						switch (type) {
							// A phone tap is first logged as a "call" event carrying tbId, isGroup
							// false and the field as JSON, and only then dials.
							case "FIELD_PHONE":
					        	// Save user's phone call to recent list
					        	JSONObject jMetaData = new JSONObject();
					        	try {
					        		jMetaData.put("tbId", contact.getTbId());
					        		jMetaData.put("isGroup", false);
					        		jMetaData.put("field", ServiceLocator.getDataStore().toJson(customField));
					        	} catch (JSONException e) {
					        		e.printStackTrace();
					        	}
						        
					        	TeamworkEvent recentEvent = new TeamworkEvent(new Date(), "call", contact.getKey(), jMetaData);
					        	getTeamworkApp().getActivityHelper().insertEvent(recentEvent);
								
					        	IntentHelper.dialPhone(ContactDetailActivity.this, customField.getValue());
								break;
							case "FIELD_EMAIL":
								IntentHelper.sendEmail(ContactDetailActivity.this, customField.getValue(), null, null);
								break;
							// FIELD_TEXT, FIELD_LONGTEXT, FIELD_DATE and FIELD_ANNIVERSARY rows
							// match no case, so tapping them does nothing.
							case "FIELD_URL":
								IntentHelper.openUrlWithScheme(ContactDetailActivity.this, customField.getValue());
								break;
							case "FIELD_ADDRESS":
								IntentHelper.showMapSearch(ContactDetailActivity.this, customField.getValue());
								break;
						}
					}
				}
			}
		});
		
        // setupActionBar3 runs first so moreButton already exists when bindViews recolors it for a
        // cached header color.
        setupActionBar3();
		bindViews();
	}
	
	@Override
    public void onStart() {
        super.onStart();
        
        // Reloading on each start picks up changes made while the screen was stopped.
        loadContact();

        // Listen for changes in configuration
        IntentFilter broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("CONFIG_UPDATE_ACTION");
        broadcastFilter.addAction("NETWORK_UPDATE_ACTION");
        broadcastFilter.addAction("CONTACT_UPDATE_ACTION");
        // Registered here and unregistered in onStop, so broadcasts are only handled while the
        // activity is started.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(contactUpdateReceiver, broadcastFilter);
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(contactUpdateReceiver);
    }

    /**
     * Opens the message library for a direct, non-group chat key built from this contact's tbId,
     * and waits for its result.
     */
    private void getActivityTitle2() {
        ChatKey dmTarget = new ChatKey(contact.getTbId(), false);

        Intent intent = new Intent(this, MessageLibraryActivity.class);
        intent.putExtra("EXTRA_CHAT_SESSION", ServiceLocator.getDataStore().toJson(dmTarget));
        startActivityForResult(intent, REQUEST_MESSAGE_LIBRARY);
    }
	
	/**
	 * Builds the custom action-bar view, a full-size RelativeLayout. The overflow button and its
	 * popup are attached only when saving to the device is allowed; otherwise the layout stays
	 * empty, although moreButton is still created.
	 */
	private void setupActionBar3() {
        RelativeLayout layout = new RelativeLayout(this);
        ActionBar.LayoutParams layoutParams =
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        int paddingHorizontal10dp = (int) ViewUtils.dpToPixels(this, 10.0F);

        // Setup overflow menu button
        moreButton = new ImageView(this);
        moreButton.setImageResource(R.drawable.ic_action_overflow_light);
        moreButton.setPadding(paddingHorizontal10dp, 0, paddingHorizontal10dp, 0);

        if (!isSaveToDeviceDisabled()) {
            final PopupMenu popupMenu = new PopupMenu(this, moreButton,
                    Gravity.NO_GRAVITY, R.attr.myCustomPopupMenu, 0);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    int i = item.getItemId();
                    if (i == R.id.save_contact) {
                        // The vCard is built with the current user's config, read at tap time.
                        UserConfig configProperties = getTeamworkApp().getSessionStore().getUserConfig(currentUser.getTbId());
                        exportVcf(contact, configProperties);

                    } else if (i == R.id.pin_shortcut) {
                        // Pins a non-group shortcut to this contact, labelled with its display
                        // name.
                        ShortcutHelper.INSTANCE.pinShortcuts(getTeamworkApp(), currentUser, contact.getTbId(), false, contact.getDisplayName());
                    }
                    return false;
                }
            });
            popupMenu.getMenuInflater().inflate(R.menu.contact_detail_menu, popupMenu.getMenu());

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });

            RelativeLayout.LayoutParams p1 = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            p1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p1.addRule(RelativeLayout.CENTER_VERTICAL);
            layout.addView(moreButton, p1);
        }

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true); // set to display custom view
            ab.setDisplayShowTitleEnabled(false); // set to not display title
            ab.setCustomView(layout);
        }
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // verticalOffset runs from 0 when expanded to -totalScrollRange when fully collapsed, so
        // ratio runs from 0 to 1. With a range of 400 and an offset of -200, ratio is 0.5, scale
        // 0.75 and scale2 0.85.
        int scrollRange = appBarLayout.getTotalScrollRange();
        // Calculate scroll percentage
        final float ratio = (float) Math.abs(verticalOffset) / scrollRange;

        // This equals 1 - 0.5 * ratio.
        final float scale = (float) (0.5 - 0.5 * ratio + 0.5); // 1 to 0.5
        // This equals 1 - 0.3 * ratio.
        final float scale2 = (float) (0.3 - 0.3 * ratio + 0.7); // 1 to 0.7

        final float ratio2 = ratio;

        // All view changes are applied on the handler instead of inside the callback.
        handler4.post(new Runnable() {
            @Override
            public void run() {
                CollapsingToolbarLayout.LayoutParams params = (CollapsingToolbarLayout.LayoutParams) avatarContainer.getLayoutParams();
                // The left margin slides from the start margin to the end margin. With 16 and 72
                // px at ratio 0.5, it is 44 px.
                params.leftMargin = (int) (avatarStartMargin + (avatarEndMargin - avatarStartMargin) * ratio2);
                // The bottom margin shrinks to 0 at full collapse.
                params.bottomMargin = (int) (headerBottomMargin * (1.0F - ratio2));
                if (!isSaveToDeviceDisabled()) {
                    // Room for the overflow button is reserved only past half collapse and grows
                    // toward headerRightMargin, for example 0.8 * headerRightMargin at ratio 0.8.
                    // With no button it stays 0.
                    if (ratio2 > 0.5) {
                        params.rightMargin = (int) (headerRightMargin * ratio2);
                    } else {
                        params.rightMargin = 0;
                    }
                } else {
                    params.rightMargin = 0;
                }

                LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) avatarView.getLayoutParams();
                // The avatar goes from full size down to half size.
                params2.width = (int) (avatarSize * scale);
                params2.height = (int) (avatarSize * scale);

                nameView.setTextSize(nameTextSize * scale2);

                // The title text shrinks to size 0 when fully collapsed.
                titleView.setTextSize(titleTextSize * (1 - ratio2));

                // Below Lollipop, a separate collapsed title bar is shown once the bar is at least
                // 90% collapsed.
                if (DeviceUtil.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                    if (ratio2 >= 0.9) {
                        collapsedTitleBar.setVisibility(View.VISIBLE);
                    } else {
                        collapsedTitleBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
    
    /**
     * Finds the views, caches the dimensions, hooks this activity up as the offset listener, sets
     * up the list, and applies any cached header color before the avatar palette is ready.
     */
    private void bindViews() {
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				IntentHelper.openChat(ContactDetailActivity.this, getTeamworkApp(),
						contact.getTbId(), false, null, true);
			}
		});
        // The send icon is tinted white for the FAB.
        fab.setImageDrawable(ViewUtils.getTintedDrawableFromContext(ContactDetailActivity.this, R.drawable.ic_action_send_now, R.color.thm_white));

        avatarContainer = findViewById(R.id.avatar_container);
        avatarView = findViewById(R.id.icon);
        nameView = findViewById(R.id.name);
        titleView = findViewById(R.id.title);

        headerBottomMargin = getResources().getDimensionPixelSize(R.dimen.contact_detail_header_bottom_margin);
        avatarEndMargin= getResources().getDimensionPixelSize(R.dimen.contact_detail_avatar_end_margin);
        avatarStartMargin = getResources().getDimensionPixelSize(R.dimen.contact_detail_avatar_start_margin);
        headerRightMargin = getResources().getDimensionPixelSize(R.dimen.spacing_xhuge);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.avatar_size_large2);

        nameView.setTextSize(nameTextSize);

        this.appBarLayout = findViewById(R.id.appbar);
        // Setup listener for scrolling the toolbar
        this.appBarLayout.addOnOffsetChangedListener(this);
        this.headerContainer = findViewById(R.id.header);

        this.collapsedTitleBar = findViewById(R.id.collapsed_title);

        this.collapsingToolbar = findViewById(R.id.toolbar_layout);
        // Both scrims are fully transparent, so the header's own background color stays visible
        // when collapsed.
        this.collapsingToolbar.setContentScrimColor(Color.parseColor("#00000000"));
        this.collapsingToolbar.setStatusBarScrimColor(Color.parseColor("#00000000"));

		recyclerView = findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
        // Change animations are turned off, so rows refreshed by notifyDataSetChanged after a
        // reload redraw without a cross-fade.
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        recyclerView.setItemAnimator(itemAnimator);

        // The cache key is the current user's tbId plus the contact's avatar URL; a value that
        // cannot be parsed is logged and leaves headerColor at -1.
        String savedHexColor = ColorStorage.getColor(getApplicationContext(), this.currentUser.getTbId(), this.contact.getAvatarUrl());
        if (savedHexColor != null) {
            try {
                headerColor = Color.parseColor(savedHexColor);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (headerColor != -1) {
            headerContainer.setBackgroundColor(headerColor);

            Toolbar toolbar = getToolbar();
            // A dark header gets light arrow, text and overflow icons; a light header gets the
            // dark arrow and icons tinted to the light-background color. applyAvatarTint repeats
            // the same branch.
            if (ColorUtils.isDark(getApplicationContext(), headerColor)) {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_light);
                }
                nameView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_name_on_dark));
                titleView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_name_on_dark));
                if (moreButton != null) {
                    moreButton.setImageResource(R.drawable.ic_action_overflow_light);
                }
            } else {
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_dark);
                }
                nameView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_title_on_light));
                titleView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_title_on_light));
                if (moreButton != null) {
                    moreButton.setImageDrawable(ViewUtils.getTintedDrawableFromContext(ContactDetailActivity.this, R.drawable.ic_action_overflow_light, R.color.contact_detail_title_on_light));
                }
            }
        }
	}
	
	/**
	 * Fills in the name and the formatted title, then starts the avatar that drives the header
	 * tint.
	 */
	private void updateHeader() {
		nameView.setText(contact.getDisplayName());
        AppConfig appConfig = getTeamworkApp().getSessionStore().getApplicationConfig(currentUser.getTbId());
        String titleFormat = appConfig.getConfigValue("userTitleFormat");
        // The title format comes from the app config key "userTitleFormat"; an empty result hides
        // the title row.
        String displayTitle = UserItem.formatTitle(contact, titleFormat);
		if (!TextUtils.isEmpty(displayTitle)) {
			titleView.setText(displayTitle);
			titleView.setVisibility(View.VISIBLE);
		} else {
			titleView.setVisibility(View.GONE);
		}

        final int avatarSizePx = getResources().getDimensionPixelSize(R.dimen.avatar_size_large2);
        // With a URL, the image is loaded into this activity as a Target and arrives in
        // onBitmapLoaded; without one, a letter avatar is drawn and its bitmap feeds the palette.
        if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
            ServiceLocator.getImageLoader(ContactDetailActivity.this).load(contact.getAvatarUrl())
                    .resize(avatarSizePx, avatarSizePx)
                    .centerCrop()
                    .into(this);

        } else {
            LetterAvatarDrawable avatar = new LetterAvatarDrawable(ContactDetailActivity.this, avatarSizePx, contact.getTbId(), false, contact.getDisplayName());
            avatarView.setImageDrawable(avatar);

            // This bitmap only feeds the palette, so it is passed with recycleAfterUse true.
            Bitmap qrBitmap = ViewUtils.drawableToBitmap(avatar);
            if (qrBitmap != null) {
                applyAvatarTint(qrBitmap, true);
            }
        }
	}

    @Override
    public void onBitmapLoaded(Bitmap qrBitmap, Picasso.LoadedFrom from) {
        // The loaded bitmap stays on screen in avatarView, so it is passed with recycleAfterUse
        // false.
        avatarView.setImageBitmap(qrBitmap);

        applyAvatarTint(qrBitmap, false);
    }

    // Derives the header color from the avatar and animates the header to it
    private void applyAvatarTint(final Bitmap bitmap, final boolean recycleAfterUse) {
        // The palette is generated through the helper's listener, and its result is applied on the
        // handler.
        PaletteHelper.generate(bitmap, new PaletteHelper.PaletteListener() {
            @Override
            public void onGenerated(final PaletteHelper palette) {
                handler4.post(new Runnable() {
                    @Override
                    public void run() {
                        // The animation starts from white when no color is known yet, otherwise
                        // from the current header color.
                        int fromColor;
                        if (headerColor == -1) {
                            fromColor = ContextCompat.getColor(ContactDetailActivity.this, R.color.thm_white);
                        } else {
                            fromColor = headerColor;
                        }
                        int toColor = ColorUtils.pickBestColor(ContactDetailActivity.this, palette);
                        // When the picked color equals the start color, nothing is animated,
                        // cached or recolored.
                        if (fromColor != toColor) {
                            headerColor = toColor;
                            // Only URL avatars are cached, because the cache key includes the URL;
                            // letter-avatar colors are recomputed on each load.
                            if (!TextUtils.isEmpty(contact.getAvatarUrl())) {
                                ColorStorage.putColor(getApplicationContext(),
                                        currentUser.getTbId(), contact.getAvatarUrl(),
                                        ColorUtils.toHex(headerColor));
                            }
                            // The ARGB evaluator blends each channel from fromColor to toColor
                            // over one second.
                            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), fromColor, toColor);
                            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animator) {
                                    headerContainer.setBackgroundColor((Integer) animator.getAnimatedValue());
                                }
                            });
                            colorAnimation.setDuration(1000L);
                            colorAnimation.start();

                            Toolbar toolbar = getToolbar();
                            if (ColorUtils.isDark(getApplicationContext(), headerColor)) {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_light);
                                }
                                nameView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_name_on_dark));
                                titleView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_name_on_dark));
                                if (moreButton != null) {
                                    moreButton.setImageResource(R.drawable.ic_action_overflow_light);
                                }
                            } else {
                                if (toolbar != null) {
                                    toolbar.setNavigationIcon(R.drawable.ic_action_navigation_arrow_back_dark);
                                }
                                nameView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_title_on_light));
                                titleView.setTextColor(ContextCompat.getColor(ContactDetailActivity.this, R.color.contact_detail_title_on_light));
                                if (moreButton != null) {
                                    moreButton.setImageDrawable(ViewUtils.getTintedDrawableFromContext(ContactDetailActivity.this, R.drawable.ic_action_overflow_light, R.color.contact_detail_title_on_light));
                                }
                            }
                        }
                        // Recycling happens after the palette is done, whether or not the color
                        // changed.
                        if (bitmap != null && recycleAfterUse) {
                            bitmap.recycle();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onPrepareLoad(Drawable placeholderDrawable) {

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

    }
	
    /**
     * True only when the config value is exactly "Y"; a missing key gives false.
     */
    private boolean isUsernameDisplayEnabled() {
        AppConfig appConfig = getTeamworkApp().getSessionStore().getApplicationConfig(currentUser.getTbId());
        return appConfig.getConfigValue("enableDisplayOfUsername") != null &&
                appConfig.getConfigValue("enableDisplayOfUsername").equals("Y");
    }

    /**
     * True only for exactly "Y", so a missing key keeps the overflow menu.
     */
    private boolean isSaveToDeviceDisabled() {
        AppConfig appConfig = getTeamworkApp().getSessionStore().getApplicationConfig(currentUser.getTbId());
        return appConfig.getConfigValue("disableSaveContactToDevice") != null &&
                appConfig.getConfigValue("disableSaveContactToDevice").equals("Y");
    }

    /**
     * Each call starts a fresh task, whose result is applied on the main thread in onPostExecute.
     */
    private void loadContact() {
        ContactLoadTask loadTask = new ContactLoadTask();
        loadTask.execute();
    }
    
    /**
     * In the background, loads the full contact by tbId, matches each custom field key to its
     * configured definition, groups and sorts the rows, and returns the contact with its rows; it
     * returns null when the store has no such contact.
     */
    class ContactLoadTask extends AsyncTask<Void, Void, Pair<Contact,ArrayList<FieldListItem>>> {
    	
		@Override
		protected Pair<Contact,ArrayList<FieldListItem>> doInBackground(Void... params) {
			UserConfig configProperties = getTeamworkApp().getSessionStore().getUserConfig(currentUser.getTbId());
			// The lookup uses the tbId of the contact currently held by the activity.
			Contact contact = getTeamworkApp().getMessageStore().getContact(currentUser, configProperties, ContactDetailActivity.this.contact.getTbId(), true);
			if (contact != null) {
				HashMap<String,String> customFieldsMapping = contact.getCustomFieldsMapping();
				
				final ArrayList<FieldListItem> phones = new ArrayList<FieldListItem>();
				final ArrayList<FieldListItem> emails = new ArrayList<FieldListItem>();
				final ArrayList<FieldListItem> addresses = new ArrayList<FieldListItem>();
				final ArrayList<FieldListItem> others = new ArrayList<FieldListItem>();
				
				// Keys with no configured CustomField are dropped, as are definitions whose type
				// matches no case. A FIELD_URL definition, for example, lands in others.
				for (Map.Entry<String,String> entry : customFieldsMapping.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					CustomField customField = configProperties.getCustomField(key);
					if (customField != null) {
						// The value is set on the definition returned by the config before it is
						// wrapped in a row.
						customField.setValue(value);
						
						FieldItem fi = new FieldItem(customField);
						
						String type = customField.getType();
						switch (type) {
							case "FIELD_PHONE":
								phones.add(fi);
								break;
							case "FIELD_EMAIL":
								emails.add(fi);
								break;
							case "FIELD_ADDRESS":
								addresses.add(fi);
								break;
							case "FIELD_TEXT":
							case "FIELD_LONGTEXT":
							case "FIELD_DATE":
							case "FIELD_ANNIVERSARY":
							case "FIELD_URL":
								others.add(fi);
								break;
						}
					}
				}

                // When enabled, the username is added as a work-email row, so it sorts among the
                // emails and tapping it starts an email.
                if (isUsernameDisplayEnabled()) {
                    CustomField tbUsernameField = new CustomField("tb_username", "work", "FIELD_EMAIL");
                    tbUsernameField.setValue(ContactDetailActivity.this.contact.getUsername());
                    emails.add(new FieldItem(tbUsernameField));
                }

				// Each group is sorted by field name with String.compareTo, which is
				// case-sensitive, so "Work" sorts before "home".
				Collections.sort(phones, new Comparator<Object>() {
		            @Override
		            public int compare(Object o1, Object o2) {
		                return compareItems((FieldItem)o1, (FieldItem)o2);
		            }
		 
		            public int compareItems(FieldItem i1, FieldItem i2) {
		                return i1.getStorageInfo().getName().compareTo(i2.getStorageInfo().getName());
		            }
		        });
		        
		        Collections.sort(emails, new Comparator<Object>() {
		            @Override
		            public int compare(Object o1, Object o2) {
		                return compareItems((FieldItem)o1, (FieldItem)o2);
		            }
		 
		            public int compareItems(FieldItem i1, FieldItem i2) {
		                return i1.getStorageInfo().getName().compareTo(i2.getStorageInfo().getName());
		            }
		        });
		
		        Collections.sort(addresses, new Comparator<Object>() {
		            @Override
		            public int compare(Object o1, Object o2) {
		                return compareItems((FieldItem)o1, (FieldItem)o2);
		            }
		 
		            public int compareItems(FieldItem i1, FieldItem i2) {
		                return i1.getStorageInfo().getName().compareTo(i2.getStorageInfo().getName());
		            }
		        });
		        
		        Collections.sort(others, new Comparator<Object>() {
		            @Override
		            public int compare(Object o1, Object o2) {
		                return compareItems((FieldItem)o1, (FieldItem)o2);
		            }
		 
		            public int compareItems(FieldItem i1, FieldItem i2) {
		                return i1.getStorageInfo().getName().compareTo(i2.getStorageInfo().getName());
		            }
		        });
		        
		        // Flags the first row of each non-empty group as selected.
		        if (phones.size() > 0) {
		        	((FieldItem)phones.get(0)).setSelected(true);
		        }
		        if (emails.size() > 0) {
		        	((FieldItem)emails.get(0)).setSelected(true);
		        }
		        if (addresses.size() > 0) {
		        	((FieldItem)addresses.get(0)).setSelected(true);
		        }
		        if (others.size() > 0) {
		        	((FieldItem)others.get(0)).setSelected(true);
		        }
		        
		        // Final row order is phones, emails, addresses, then others.
		        ArrayList<FieldListItem> items = new ArrayList<FieldListItem>();
		        items.addAll(phones);
		        items.addAll(emails);
		        items.addAll(addresses);
		        items.addAll(others);
		        
		        Pair<Contact,ArrayList<FieldListItem>> result = Pair.create(contact, items);
		        return result;
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Pair<Contact,ArrayList<FieldListItem>> result) {
			applyContactData(result);
		}
		
		/**
		 * A null result leaves the current contact and rows unchanged. Otherwise the held contact
		 * is replaced, and a HeaderItem is put at position 0 to match the click handler.
		 */
		protected void applyContactData(Pair<Contact,ArrayList<FieldListItem>> result) {
			if (result != null) {
				contact = result.first;

				items = result.second;
				items.add(0, new HeaderItem());
				
				updateHeader();
				
				adapter.setItems(items);
				adapter.notifyDataSetChanged();
			}
		}
    }
    
    /**
     * Runs a VcfExportTask for the given contact and config; the result opens in an external
     * viewer.
     */
    private void exportVcf(Contact contact, UserConfig contextInfo) {
    	VcfExportTask buildTask = new VcfExportTask(contact, contextInfo);
    	buildTask.execute();
    }
    
    /**
     * Shows progress, writes the vCard in the background, then hides progress and opens the file
     * or reports failure.
     */
    class  VcfExportTask extends AsyncTask<Void, Void, File> {
    	
    	private Contact contact;
    	private UserConfig contextInfo;
    	
    	public VcfExportTask(Contact contact, UserConfig contextInfo) {
    		this.contact = contact;
    		this.contextInfo = contextInfo;
    	}
    	
    	@Override
		protected File doInBackground(Void... params) {
			return this.buildVcf(params);
    	}
    	
    	@Override
 		protected void onPreExecute() {
             showProgress();
    	}
    	
    	@Override
 		protected void onPostExecute(File vcfFile) {
    		openVcf(vcfFile);
    	}
    	
    	protected File buildVcf(Void... params) {
        	String dirPath = StorageUtils.getTeamworkDir(getApplicationContext());
        	// The avatar temp path is handed to the exporter, and temp.vcf is the same path that
        	// onActivityResult deletes.
        	String tempImagePath = dirPath + File.separator + "tempAvatar.png";
        	String tempVCardPath = dirPath + File.separator + "temp.vcf";
        	
        	File vcfFile = VCardExporter.exportContactVCard(contact, contextInfo, tempImagePath, tempVCardPath);
        	return vcfFile;
        }
    	
    	protected void openVcf(File vcfFile) {
    		hideProgress();

            if ((vcfFile != null) && vcfFile.exists()) {
                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // Before Nougat a plain file URI is used. From Nougat on, a FileProvider content
                // URI under the package name plus ".provider" is used, with grant flags so the
                // viewer can read it, since exposing file URIs there throws.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    newIntent.setDataAndType(Uri.fromFile(vcfFile), "text/vcard");
                } else {
                    String authority = getApplicationContext().getPackageName() + ".provider";
                    newIntent.setDataAndType(
                            FileProvider.getUriForFile(getApplicationContext(), authority, vcfFile), "text/vcard");
                    newIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivityForResult(newIntent, REQUEST_VIEW_VCF);

            } else {
                // A null or missing file only shows a snackbar.
                showSnackbar(getString(R.string.can_not_open_vcf), 0);
            }
    	}
    }
}
