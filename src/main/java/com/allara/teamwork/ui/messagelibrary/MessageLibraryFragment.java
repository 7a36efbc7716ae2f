/*
 * Shows one chat session's library messages of a single filter type as a list of BlastItem rows,
 * with a TextItem date header wherever the month changes, and swaps in search results that the
 * hosting activity pushes. The session key arrives as JSON in the arguments or saved state, and
 * onCreate builds the adapter over the shared items list. The first onResume starts a
 * LoadMessagesTask, which reads pages off the main thread and appends them to items on it. Between
 * onStart and onStop the fragment is registered with MessageLibraryActivity, and its MediaCallback
 * methods post their work to a Handler. A non-empty chat id on the adapter marks a filtered result
 * list, and while one is set, scrolling does not page in more messages.
 */
package com.allara.teamwork.ui.messagelibrary;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.allara.teamwork.R;
import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.BaseFragment;
import com.allara.teamwork.ui.multimedia.ImagePickerItem;
import com.allara.teamwork.ui.multimedia.QuickImagePreviewActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import unnamed.ArticleMessage;
import unnamed.AttachmentActions;
import unnamed.BlastItem;
import unnamed.ChatItem;
import unnamed.ChatKey;
import unnamed.ConnectionProfile;
import unnamed.DividerItemDecoration;
import unnamed.FileUtil;
import unnamed.FilePaths;
import unnamed.IntentHelper;
import unnamed.ItemSelectionListener;
import unnamed.MediaCallback;
import unnamed.MessageLibraryItem;
import unnamed.ChatMessage;
import unnamed.ServiceLocator;
import unnamed.SessionStore;
import unnamed.StorageUtils;
import unnamed.TextItem;
import unnamed.UrlBuilder;
import unnamed.ViewUtils;

public class MessageLibraryFragment extends BaseFragment implements MediaCallback {

  /**
   * Key under which the ChatKey is stored as JSON, both in the arguments built by newInstance and
   * in the saved instance state.
   */
  public static final String EXTRA_CHATSESSION = "EXTRA_CHATSESSION";

  /**
   * Request codes passed to started activities. onActivityResult acts on the code alone and
   * ignores the result code and the returned data.
   */
  private static final int REQUEST_RELOAD = 0;
  private static final int REQUEST_CLEAR_CACHE = 1;

  /**
   * Rows requested per database page. A page that comes back with exactly this many rows is taken
   * as a sign that more may follow.
   */
  private static final int PAGE_SIZE = 40;

  private ConnectionProfile currentUser;

  private ChatKey chatSession;

  /**
   * Master list of loaded rows in display order. The adapter is built over this same list,
   * publishResults appends to it and removeMessage prunes it. The adapter shows a separate list
   * only while chat-filtered results are set.
   */
  private ArrayList<ChatItem> items;

  private LinearLayoutManager layoutManager;

  private RecyclerView recyclerView;

  private View emptyView;

  private ImageView emptyImage;

  private TextView emptyText;

  private MessageLibraryAdapter adapter;

  /**
   * Paging cursor passed to findPageWithTypes. It is kept across tasks, so each load continues
   * after the last message already read.
   */
  private ChatMessage lastMessage;

  /**
   * A no-argument Handler binds to the looper of the thread that builds the fragment, so callbacks
   * posted to it run on that thread.
   */
  private Handler handler = new Handler();

  private ItemSelectionListener listener;

  /**
   * Ensures onResume starts the automatic load only once, even though onResume runs again after
   * every pause.
   */
  private boolean firstLoad = true;

  /**
   * Set by the loader when its last page was full. Scroll paging reads it, and updateEmptyState
   * will not show the empty view while it is true.
   */
  private boolean hasMore = false;

  /**
   * True from onPreExecute until the end of publishResults, so a scroll cannot start a second load
   * while one is running.
   */
  private boolean loading;

  /**
   * Serialises the key with the data store's JSON converter, and onCreate reverses this with
   * fromJson into a ChatKey.
   */
  public static MessageLibraryFragment newInstance(ChatKey chatSession) {
    MessageLibraryFragment fragment = new MessageLibraryFragment();

    Bundle args = new Bundle();
    args.putString(EXTRA_CHATSESSION, ServiceLocator.getDataStore().toJson(chatSession));
    fragment.setArguments(args);

    return fragment;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      // Starts another LoadMessagesTask, which appends whatever lies after the saved cursor to the
      // existing list.
      case REQUEST_RELOAD:
        loadMessages();
        break;
      case REQUEST_CLEAR_CACHE:
        // When this request code comes back, the temp folder holding the decrypted copies that
        // were handed to the viewer is deleted recursively.
        String rootFolderPath = StorageUtils.getTempDir(getContext().getApplicationContext());
        FileUtil.deleteRecursively(new File(rootFolderPath));
        break;
      default:
        break;
    }
  }

  ////////////////////////////////////////////////////////////////////
  // MediaCallback
  ////////////////////////////////////////////////////////////////////

  @Override
  public void onReady() {

  }

  /**
   * While the activity's search is expanded, the empty view reflects the adapter's current list
   * and shows the no-results visuals. Otherwise it reflects the master list. The cast assumes the
   * host is a MessageLibraryActivity.
   */
  @Override
  public void onSearchStateChanged() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (((MessageLibraryActivity) getActivity()).isSearchExpanded()) {
          showEmptyState(adapter.getItems().size() == 0);
        } else {
          updateEmptyState();
        }
      }
    });
  }

  /**
   * Puts the adapter back on the master list. Because the chat id is cleared as well, scroll
   * paging is allowed again.
   */
  @Override
  public void onSearchCleared() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        adapter.setChatId(null); // clear chat id
        adapter.setItems(items);
        adapter.notifyDataSetChanged();

        updateEmptyState();
      }
    });
  }

  /**
   * Rebinds every row in place without changing the list's structure.
   */
  @Override
  public void refreshList() {
    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
  }


  @Override
  public void refreshActionBarTitle() {

  }


  /**
   * Only BLAST items are handled. The row is removed from the list the adapter shows and from the
   * master list, since the two differ while results are filtered. When the adapter already shows
   * items, the first removal also takes the row out of items, so the second lookup finds nothing
   * and is skipped.
   */
  @Override
  public void onItemDeleted(final MessageLibraryItem item) {
    if (!item.getType().equals("BLAST")) { // not blast files
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        ChatMessage.MessageKey messageKey = item.getMessage().getMessageKey();

        // remove empty date strips from main list
        int position = MessageLibraryActivity.indexOfMessage(messageKey, adapter.getItems());
        removeMessage(adapter.getItems(), messageKey, position);

        // remove empty date strips from original list
        position = MessageLibraryActivity.indexOfMessage(messageKey, items);
        if (position != -1) {
          removeMessage(items, messageKey, position);
        }
      }
    });

  }

  @Override
  public void onOpenGallery() {

  }

  /**
   * Only BLAST results are handled. A non-empty chat id replaces the shown list with the given
   * messages, while an empty or null one restores the master list and its empty-state rules.
   */
  @Override
  public void onSearchResults(final String chatId, final String type, final ArrayList<ChatMessage> messages) {
    if (!type.equals("BLAST")) { // not blast files
      return;
    }

    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!TextUtils.isEmpty(chatId)) { // a chat filter is set
          // While getActivityTitle2() is true, the same check that enables selection in
          // onItemClick, a repeat of the current chat id is ignored. This leaves the shown
          // BlastItem objects, and the flags toggled on them, as they are.
          if (getActivity() instanceof MessageLibraryActivity &&
              ((MessageLibraryActivity) getActivity()).getActivityTitle2()) {
            if (chatId.equals(adapter.getChatId())) {
              return;
            }
          }

          // Wraps each message in a BlastItem off the main thread and publishes the result in
          // onPostExecute on the main thread. Search results get no date headers.
          new AsyncTask<Void, Void, ArrayList<ChatItem>>() {
            @Override
            protected ArrayList<ChatItem> doInBackground(Void... voids) {
              ArrayList<ChatItem> localItems = new ArrayList<>();
              for (ChatMessage message : messages) {
                localItems.add(new BlastItem(message));
              }

              return localItems;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatItem> localItems) {
              publishItems(localItems);
            }

            // Setting the chat id here is what stops onScrolled from paging while these results
            // are shown.
            protected void publishItems(ArrayList<ChatItem> totalItems) {
              adapter.setChatId(chatId);
              adapter.setItems(totalItems);
              adapter.notifyDataSetChanged();

              // show empty state if results are empty, else show RecyclerView
              showEmptyState(totalItems.size() == 0);
            }
          }.execute();
        } else {
          adapter.setChatId(null); // clear chat id
          adapter.setItems(items);
          adapter.notifyDataSetChanged();

          updateEmptyState();
        }
      }
    });
  }

  ////////////////////////////////////////////////////////////////////
  // Fragment
  ////////////////////////////////////////////////////////////////////

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Context appContext = getContext().getApplicationContext();

    // Looks up the current session profile. Its TbId is used for file paths and attachment
    // actions, and the profile itself is used for header params.
    currentUser = SessionStore.getCurrentSessionInfo(appContext);

    // start with restored instance state if applicable
    if (savedInstanceState != null) {
      String sessionBlob = savedInstanceState.getString(EXTRA_CHATSESSION);
      chatSession = ServiceLocator.getDataStore().fromJson(sessionBlob, ChatKey.class);
    } else if (getArguments() != null) {
      String sessionBlob = getArguments().getString(EXTRA_CHATSESSION);
      chatSession = ServiceLocator.getDataStore().fromJson(sessionBlob, ChatKey.class);
    }

    // The adapter keeps a reference to this list, so later appends in publishResults only need
    // range notifications.
    items = new ArrayList<>();
    adapter = new MessageLibraryAdapter(getContext(), items, currentUser);
    adapter.setListener(new MessageLibraryAdapter.MessageActionListener() {
      @Override
      public void onItemClick(View v, int position) {
        // Toggles the downloaded flag, which is used here as the selection mark, and reports the
        // item to the listener. This happens only when the host is a MessageLibraryActivity whose
        // getActivityTitle2() is true; otherwise a click does nothing.
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          BlastItem blastItem = (BlastItem) item;
          if (getActivity() instanceof MessageLibraryActivity &&
              ((MessageLibraryActivity) getActivity()).getActivityTitle2()) {
            blastItem.setDownloaded(!blastItem.getDownloaded());
            adapter.notifyItemChanged(position);
            listener.onItemSelected(blastItem);
          }
        }
      }

      @Override
      public void onCaptionClick(View v, int position) {
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          BlastItem blastItem = (BlastItem) item;

          ChatMessage message = blastItem.getMessage();

          // The cast assumes every BlastItem wraps a message whose content is an ArticleMessage.
          ArticleMessage articleMsg = (ArticleMessage) message.getContent();

          // Opens the article's web view only when it has a base URL. The local id, pinned flag
          // and message id travel as extras under the keys shown.
          if (!TextUtils.isEmpty(articleMsg.getBaseUrl())) {
            Bundle extras = new Bundle();
            extras.putInt("EXTRA_CHATSESSION_TBID", message.getLocalId());
            extras.putBoolean("EXTRA_CHATSESSION_IS_GROUP", message.isPinned());
            extras.putString("EXTRA_MESSAGE_ID", message.getMessageId().toString());

            HashMap<String, String> params = new HashMap<>();
            params.putAll(UrlBuilder.buildWebParams(getContext()));

            IntentHelper.openBlastWebView(((BaseActivity) getActivity()), articleMsg.getBaseUrl(), null, params, UrlBuilder.buildHeaderParams(currentUser), extras);
          }
        }
      }

      // Unlike a plain click, a long click toggles selection without checking the activity's
      // state, so it can start a selection.
      @Override public void onItemLongClick(View v, int position) {
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          BlastItem blastItem = (BlastItem) item;
          blastItem.setDownloaded(!blastItem.getDownloaded());
          adapter.notifyItemChanged(position);
          listener.onItemSelected(blastItem);
        }
      }

      @Override
      public void onImageClick(View v, int position) {
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          BlastItem blastItem = (BlastItem) item;

          ChatMessage message = blastItem.getMessage();

          ArticleMessage articleMsg = (ArticleMessage) message.getContent();

          Intent intent = new Intent(getActivity(), QuickImagePreviewActivity.class);
          String mainImagePath;
          // Version 2 articles keep their preview image at a different path from older versions.
          // The chosen path is handed to the preview together with the remote preview URL.
          if (articleMsg.getVersion() == 2) {
            mainImagePath = FilePaths.getBlastV2PreviewPath(getActivity(), currentUser.getTbId(), message);
          } else {
            mainImagePath = FilePaths.getBlastPreviewPath(getActivity(), currentUser.getTbId(), message);
          }

          intent.putExtra("EXTRA_IMAGE_ITEM", new ImagePickerItem(articleMsg.getPreviewUrl(), mainImagePath, null, null, true, false));

          // The clicked view is shared with the preview activity under the transition name that
          // the preview activity is expected to use for its main image.
          ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), new Pair<View, String>(v, "VIEW_TRANSITION_MAIN_IMAGE"));
          ActivityCompat.startActivity(getActivity(), intent, options.toBundle());
        }
      }

      @Override
      public void onExpandClick(View v, int position) {
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          BlastItem blastItem = (BlastItem) item;
          // Flips the row's checked flag and rebinds only that row so it redraws.
          blastItem.setChecked(!blastItem.getChecked());
          adapter.notifyItemChanged(position);
        }
      }

      @Override
      public void onAttachmentClick(View v, int position) {
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          BlastItem blastItem = (BlastItem) item;

          ChatMessage message = blastItem.getMessage();

          ArticleMessage articleMsg = (ArticleMessage) message.getContent();

          // The clicked attachment is read from the view's tag, so a click on a view without an
          // Attachment tag does nothing.
          if (v.getTag() != null && v.getTag() instanceof ArticleMessage.Attachment) {
            ArticleMessage.Attachment attachmentItem = (ArticleMessage.Attachment) v.getTag();
            // These three content types are opened as web pages. Any other type is opened through
            // AttachmentActions by its index in the article's attachment list, which is found by
            // matching URLs.
            if (attachmentItem.getContentType().equals("application/tw-url") ||
                attachmentItem.getContentType().equals("application/tw-form") ||
                attachmentItem.getContentType().equals("application/tw-article")) {
              IntentHelper.openWebView(((BaseActivity) getActivity()), currentUser, attachmentItem.getUrl(), null, UrlBuilder.buildWebParams(getActivity().getApplicationContext()), UrlBuilder.buildHeaderParams(currentUser));
            } else {
              int attachmentIndex = ArticleMessage.Attachment.indexOfUrl(articleMsg.getAttachments(), attachmentItem.getUrl());
              // REQUEST_CLEAR_CACHE is passed, so when the attachment viewer returns,
              // onActivityResult deletes the temp folder.
              AttachmentActions.openBlastItem(MessageLibraryFragment.this, currentUser.getTbId(), message, attachmentIndex, REQUEST_CLEAR_CACHE);
            }
          }
        }
      }

      // Shows a metadata dialog for the tagged attachment. For the three web-page types only the
      // name appears, because their type and size rows are hidden; other types show the content
      // type and the formatted size.
      @Override public void onAttachmentLongClick(View v, int position) {
        ChatItem item = adapter.getItem(position);
        if (item instanceof BlastItem) {
          if (v.getTag() != null && v.getTag() instanceof ArticleMessage.Attachment) {
            ArticleMessage.Attachment attachmentItem = (ArticleMessage.Attachment) v.getTag();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View attachmentDialogView = inflater.inflate(R.layout.dialog_attachment_metadata, null);

            dialogBuilder.setView(attachmentDialogView);

            TextView name = (TextView) attachmentDialogView.findViewById(R.id.name_textview);
            TextView type = (TextView) attachmentDialogView.findViewById(R.id.type_textview);
            TextView typeValue = (TextView) attachmentDialogView.findViewById(R.id.type_value_textview);
            TextView size = (TextView) attachmentDialogView.findViewById(R.id.size_textview);
            TextView sizeValue = (TextView) attachmentDialogView.findViewById(R.id.size_value_textview);

            name.setText(attachmentItem.getName());

            if (attachmentItem.getContentType().equals("application/tw-url") ||
                attachmentItem.getContentType().equals("application/tw-form") ||
                attachmentItem.getContentType().equals("application/tw-article")) {
              type.setVisibility(View.GONE); // hide
              typeValue.setVisibility(View.GONE); // hide
              size.setVisibility(View.GONE); // hide
              sizeValue.setVisibility(View.GONE); // hide
            } else {
              typeValue.setText(attachmentItem.getContentType());
              sizeValue.setText(FileUtil.formatFileSize(attachmentItem.getSize()));
            }

            AlertDialog attachmentDialog = dialogBuilder.create();
            attachmentDialog.show();
          }
        }
      }
    });
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Stores the key again so that onCreate can restore it after the fragment is recreated.
    String sessionBlob = ServiceLocator.getDataStore().toJson(chatSession);
    outState.putString(EXTRA_CHATSESSION, sessionBlob);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // onCreate has already run at this point, so the adapter exists when setupRecyclerView
    // attaches it.
    View view = inflater.inflate(R.layout.fragment_message_library, container, false);
    setupRecyclerView(view);
    setupEmptyView(view);

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (firstLoad) {
      loadMessages();
      firstLoad = false;
    }

    // The empty view is recomputed on every resume, including the first one, where it runs before
    // the load has finished.
    updateEmptyState();
  }

  @Override
  public void onStart() {
    // The activity only delivers MediaCallback events between start and stop, so posted work never
    // arrives while the fragment is stopped.
    super.onStart();

    ((MessageLibraryActivity) getActivity()).addListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();

    ((MessageLibraryActivity) getActivity()).removeListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onAttach(Context context) {
    try {
      // Casts getActivity(), not the given context. The listener is required by the selection handlers,
      // which call it without a null check.
      listener = (ItemSelectionListener) getActivity();
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnLibraryItemSelectedListener");
    }

    super.onAttach(context);
  }

  /**
   * Reads every remaining page for the session on a background thread and builds the rows with
   * their headers. It then appends them to the master list on the main thread.
   */
  class LoadMessagesTask extends AsyncTask<Void, Void, ArrayList<ChatItem>> {
    @Override
    protected void onPreExecute() {
      loading = true;
    }

    @Override
    protected ArrayList<ChatItem> doInBackground(Void... params) {
      return buildMessageList(params);
    }

    @Override
    protected void onPostExecute(ArrayList<ChatItem> localItems) {
      publishResults(localItems);
    }

    /**
     * Keeps fetching until a page comes back short. For example, 95 remaining messages arrive as
     * pages of 40, 40 and 15, and the short page stops the loop. With exactly 80, a third empty
     * page is needed and ends the loop through the else branch.
     */
    protected ArrayList<ChatItem> buildMessageList(Void... params) {
      ArrayList<ChatItem> localItems = new ArrayList<>();
      try {
        ArrayList<Integer> messageFilterTypes = new ArrayList<>();
        messageFilterTypes.add(7); // message type to load

        boolean hasNext = true;
        // cycle through all pages to exhaust all messages
        while (hasNext) {
          ArrayList<ChatMessage> messages = getTeamworkApplication().getConversationDb().findPageWithTypes(
              chatSession, messageFilterTypes, lastMessage, PAGE_SIZE);

          int numFetched = messages.size();
          if (numFetched > 0) {
            // Advancing the cursor before the rows are built means the next query starts after
            // this page, even if building later throws.
            lastMessage = messages.get(messages.size() - 1);

            // The check is on items, which is only read on the background thread here. It only holds
            // when this is the first load into an empty list.
            if (items.size() == 0 && localItems.size() == 0) {
              // add date strip as first item
              ChatMessage message = messages.get(0);

              // The header text comes from the first message's timestamp through formatDateHeader.
              TextItem textItem = new TextItem(formatDateHeader(getContext(), message.getTimestamp()));
              // This header goes into localItems ahead of the messages, so publishResults appends
              // and notifies it together with them, and the header ends up first.
              localItems.add(textItem);
            }

            for (int i = 0; i < messages.size(); i++) {
              ChatMessage currentMessage = messages.get(i);

              // for the first message fetched, check if the month of the last item previously fetched matches
              // if the month is different, add date strip before adding message
              if (i == 0) {
                // Compares the first message of the page with the last item already built in
                // localItems, or else in items, so a month break between two pages still gets a header.
                ArrayList<ChatItem> prevList = localItems.size() > 0 ? localItems : items;
                if (prevList.size() > 0) {
                  ChatItem prevItem = prevList.get(prevList.size() - 1);
                  // A header is considered only when the previous row is a MessageLibraryItem. Its
                  // month is compared with the first message on this page, so a March row followed
                  // by an April message adds an April header.
                  if (prevItem instanceof MessageLibraryItem) {
                    MessageLibraryItem mediaPrevItem = (MessageLibraryItem) prevItem;

                    Calendar prevCal = Calendar.getInstance();
                    prevCal.setTime(mediaPrevItem.getMessage().getTimestamp());
                    Calendar myCal = Calendar.getInstance();
                    myCal.setTime(messages.get(i).getTimestamp());
                    if (myCal.get(Calendar.MONTH) != prevCal.get(Calendar.MONTH)) {
                      TextItem textItem = new TextItem(formatDateHeader(getContext(), currentMessage.getTimestamp()));
                      localItems.add(textItem);
                    }
                  }
                }
              } else {
                Calendar prevCal = Calendar.getInstance();
                prevCal.setTime(messages.get(i - 1).getTimestamp());
                Calendar myCal = Calendar.getInstance();
                myCal.setTime(messages.get(i).getTimestamp());

                // if month is different, add new date strip
                if (myCal.get(Calendar.MONTH) != prevCal.get(Calendar.MONTH)) {
                  TextItem textItem = new TextItem(formatDateHeader(getContext(), currentMessage.getTimestamp()));
                  localItems.add(textItem);
                }
              }

              BlastItem blastItem = new BlastItem(currentMessage);
              localItems.add(blastItem);
            }

            // if we have a full page, then theres a chance there's more
            hasNext = hasMore = messages.size() == PAGE_SIZE;
          } else {
            hasNext = hasMore = false;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      return localItems;
    }

    /**
     * Runs on the main thread. An empty result leaves the list and adapter untouched but still
     * refreshes the empty view. Clearing loading at the end, even after an exception, lets scroll
     * paging trigger again.
     */
    protected void publishResults(ArrayList<ChatItem> localItems) {
      try {
        if (!(localItems == null || localItems.size() == 0)) {
          // Added items are reported as a range insert starting at the old end of the list. For
          // example, 41 existing plus 20 new calls notifyItemRangeInserted(41, 20).
          int previousLastIndex = items.size();
          items.addAll(localItems);

          adapter.setItems(items);
          adapter.notifyItemRangeInserted(previousLastIndex, localItems.size());
        }

        updateEmptyState();
      } catch (Exception e) {
        e.printStackTrace();
      }

      loading = false;
    }

    /**
     * Headers read as this month or last month relative to now, both in upper case. Older dates
     * use the format string from resources in the default locale.
     */
    private String formatDateHeader(Context context, Date date) {
      Calendar nowCal = Calendar.getInstance();
      Calendar dateCal = Calendar.getInstance();
      dateCal.setTime(date);

      if (isSameMonth(nowCal, dateCal)) {
        return context.getString(R.string.this_month_header).toUpperCase();
      } else if (isPreviousMonth(nowCal, dateCal)) {
        return context.getString(R.string.last_month_header).toUpperCase();
      } else {
        SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.message_library_datetime_format), Locale.getDefault());
        return dateFormat.format(date);
      }
    }

    private boolean isSameMonth(Calendar cal, Calendar otherCal) {
      return cal.get(Calendar.YEAR) == otherCal.get(Calendar.YEAR) &&
          cal.get(Calendar.MONTH) == otherCal.get(Calendar.MONTH);
    }

    /**
     * Steps now back by one month. For example, January (MONTH 0) gives -1, which wraps to
     * December (11) of the previous year, and the other calendar must match both the year and the
     * month.
     */
    private boolean isPreviousMonth(Calendar cal, Calendar otherCal) {
      int prevYear = cal.get(Calendar.YEAR);
      int prevMonth = cal.get(Calendar.MONTH) - 1;
      // wrap around to December of the previous year
      if (prevMonth < 0) {
        prevMonth = 11;
        prevYear = prevYear - 1;
      }

      return otherCal.get(Calendar.YEAR) == prevYear && otherCal.get(Calendar.MONTH) == prevMonth;
    }
  }

  private void setupRecyclerView(View mainView) {
    recyclerView = (RecyclerView) mainView.findViewById(R.id.recyclerview);
    layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);

    recyclerView.setAdapter(adapter);

    RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
    // Turning off change animations stops the cross-fade that notifyItemChanged would otherwise
    // play when selection or expand flags are toggled.
    if (animator instanceof SimpleItemAnimator) {
      ((SimpleItemAnimator)animator).setSupportsChangeAnimations(false);
    }
    recyclerView.setItemAnimator(animator);

    DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), 1);

    recyclerView.addItemDecoration(itemDecoration);

    // Set the on scroll listener.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // Pages in more only when the last row is fully visible, a later page may exist, no load
        // is running and no chat-filtered results are shown.
        if (isLastItemVisible()) {
          // Check if we should load more items.
          if (hasMore && !loading && TextUtils.isEmpty(adapter.getChatId())) {
            loadMessages();
          }
        }
      }

      @Override
      public void onScrollStateChanged(RecyclerView view, int newState) {
        super.onScrollStateChanged(view, newState);
      }
    });
  }

  private boolean isLastItemVisible() {
    // Uses complete visibility, so a partly visible last row does not trigger paging.
    final int lastVisibleItemIndex = layoutManager.findLastCompletelyVisibleItemPosition();
    // With an empty adapter the last index is -1, which is also what the layout manager returns
    // when nothing is visible.
    final int lastItemIndex = adapter.getItemCount() - 1;
    return lastVisibleItemIndex == lastItemIndex;
  }


  /**
   * Sets the default empty-view visuals, which are the people icon and the empty-library text.
   */
  private void setupEmptyView(View mainView) {
    emptyView = mainView.findViewById(R.id.empty_view);
    emptyImage = (ImageView) mainView.findViewById(R.id.empty_imageview);
    emptyText = (TextView) mainView.findViewById(R.id.empty_textview);

    emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R
        .drawable.ic_people_grey600_48dp, R.color.blackOpacity50));
    emptyText.setText(R.string.message_library_empty_text);
  }

  /**
   * Restores the default visuals, since showEmptyState swaps in the search icon and text. The
   * decision uses the master list and hasMore, not the list the adapter is showing.
   */
  private void updateEmptyState() {
    emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R
        .drawable.ic_people_grey600_48dp, R.color.blackOpacity50));
    emptyText.setText(R.string.message_library_empty_text);

    if (!hasMore && items.size() == 0) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Uses the search icon and no-results text, with the caller deciding emptiness from whatever
   * list is shown.
   */
  private void showEmptyState(boolean isEmpty) {
    emptyImage.setImageDrawable(ViewUtils.getTintedDrawableFromContext(getContext(), R
        .drawable.ic_settings_grey600_48dp, R.color.blackOpacity50));
    emptyText.setText(R.string.base_activity_no_search_results_for_query);

    if (isEmpty) {
      emptyView.setVisibility(View.VISIBLE);
      recyclerView.setVisibility(View.GONE);
    } else {
      emptyView.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Removes a message and its date header once that header would be left with no messages under
   * it. For example, in [header A, m1, header B, m2], removing m1 also drops header A because
   * header B follows. Removing m2 drops header B because m2 ends the list. A header followed by
   * another message is kept. Adapter notifications are sent only when the list is the one on
   * screen.
   */
  private void removeMessage(ArrayList<ChatItem> items, ChatMessage.MessageKey messageKey, int position) {
    if (position != -1) {
      boolean shown = items == adapter.getItems();
      // remove date strips and update adapter
      int datePosition = position - 1;
      if (datePosition >= 0 && items.get(datePosition) instanceof TextItem) { // check item before
        if (position + 1 < items.size()) { // there is an item after that
          if (items.get(position + 1) instanceof TextItem) { // it's another text item strip
            items.remove(datePosition);
            if (shown) { adapter.notifyItemRemoved(datePosition); }
          }
        } else { // end of list, remove date strip
          items.remove(datePosition);
          if (shown) { adapter.notifyItemRemoved(datePosition); }
        }
      }

      // check new position. items may have been removed, so the index of the old item will have shifted
      position = MessageLibraryActivity.indexOfMessage(messageKey, items);
      items.remove(position);
      if (shown) { adapter.notifyItemRemoved(position); }

      // The cast assumes the host is MessageLibraryActivity. The empty view follows search mode in
      // the same way as onSearchStateChanged.
      if (((MessageLibraryActivity) getActivity()).isSearchExpanded()) {
        showEmptyState(items.size() == 0);
      } else {
        // update empty state
        updateEmptyState();
      }
    }
  }

  private void loadMessages() {
    // Each call starts a fresh task. Tasks started with execute() run one at a time on AsyncTask's
    // serial executor, and they share the fragment's cursor and flags.
    new LoadMessagesTask().execute();
  }
}
