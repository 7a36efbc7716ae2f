/*
 * Drives the chat text input: it binds the edit field and send button, and reacts to each edit by
 * toggling the send button and toolbar, looking up @-mention suggestions in group chats, loading a
 * link preview for any URL in the text, and sending a throttled typing notice. Mention support
 * exists only when the chat target is a Group; then mentionPopup and mentionHandler are created,
 * and the listeners forward edits, touches and selection changes to the handler. Sending either
 * posts the text with preview, reply JSON and mentions, or, when mentioned users are not active
 * group members, hands everything to the handler's dialog instead.
 */
package unnamed;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.allara.teamwork.ui.BaseActivity;
import com.allara.teamwork.ui.chat.ChatFragment;
import com.allara.teamwork.ui.chat.ChatDraft;
import com.allara.teamwork.ui.chat.view.LinkPreviewView;
import com.allara.teamwork.ui.chat.view.mention.MentionPopup;
import com.allara.teamwork.ui.chat.view.mention.MentionSpan;
import com.allara.teamwork.ui.chat.view.mention.MentionSpanHandler;
import com.allara.teamwork.ui.chat.view.mention.OpenEventEditText;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class TextInputPanel {
    private static final String TAG = "TextPanel";

    /**
     * Supplies the chat fragment, toolbar panel, reply preview and current panel index that this
     * panel reads on each edit and send.
     */
    private ChatInputPanelController host;
    private View panel;
    private OpenEventEditText editText;
    private ImageButton sendButton;
    /**
     * Tracks the URL last previewed and shows, loads or hides a link preview for the text.
     */
    private LinkPreviewView replyPanelHelper;
    /**
     * Created only in mention mode and null otherwise; getMentionPopup can therefore return null.
     */
    private MentionPopup mentionPopup;
    /**
     * Created only in mention mode; tracks MentionSpans in the field and returns the Mention sent
     * with a message.
     */
    private MentionSpanHandler mentionHandler;

    /**
     * Order matters: the views and the preview helper must exist, and the mention objects must be
     * built, before the draft text is set, because setText fires the text watcher, which uses
     * replyPanelHelper and, in group chats, mentionHandler.
     */
    public TextInputPanel(View rootView, ChatInputPanelController host, ChatDraft draft) {
        this.host = host;
        bindViews(rootView);
        initReplyPanel(rootView);

        if(isMentionMode()) {
            initMentionPopup();
            mentionHandler = new MentionSpanHandler((BaseActivity) getChat().getActivity(), editText);
        }

        // A restored draft replays its text and then re-creates each stored mention span. For a
        // span starting at 4 with display text "@Ann", the id is parsed as an int, "Ann" is the
        // name, and 4 + 4 = 8, the end of the mention text, is the position handed to
        // insertMention; false is passed where a popup pick passes true.
        if (draft != null && !TextUtils.isEmpty(draft.getText())) {
            editText.setText(draft.getText());

            if (draft.getMention() != null) {
                ArrayList<TextMessage.Mention.Span> spans = draft.getMention().getSpans();

                for (int index = 0; index < spans.size(); index++) {
                    mentionHandler.insertMention(Integer.parseInt(spans.get(index).getId()), spans.get(index).getDisplayText().replaceFirst("@", ""), spans.get(index).getStartIndex() + spans.get(index).getDisplayText().length(), false);
                }
            }
        }
    }

    /**
     * Looks up the views and installs all listeners on the edit field and send button; the
     * listeners reach replyPanelHelper, mentionHandler and mentionPopup only when they fire, so
     * those may be created after this returns.
     */
    private void bindViews(View parentView) {
        panel = parentView.findViewById(R.id.text_input_panel);
        editText = (OpenEventEditText) parentView.findViewById(R.id.pais);
        sendButton = (ImageButton) parentView.findViewById(R.id.btn_send);

        editText.addTextChangedListener(new TextWatcher() {
            private Timer typingTimer = new Timer();
            private final long delay = 0;
            // True from when a typing notice is sent until the timer task clears it
            // SHORT_TIMEOUT_MS later; the task runs on the Timer's own background thread.
            private boolean scheduled;
            private Timer timer = new Timer();

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                DebugLog.logInfo(TAG, "beforeTextChanged: " + s + "/" + start + "/" + count + "/" + after);

                // Forwarded before the change is applied, paired with the onTextChanged and
                // afterTextChanged forwards below.
                if (isMentionMode()) {
                    if (mentionHandler != null) {
                        mentionHandler.beforeTextChanged(s, start, count, after);
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                DebugLog.logInfo(TAG, "onTextChanged: " + s + "/" + start + "/" + before + "/" + count);

                final String text = editText.getText().toString();

                // Only when the host reports panel 1 does text toggle the send button against the
                // toolbar: non-empty text shows send and hides the toolbar, empty text hides send
                // and shows the toolbar without its title.
                if (host.getCurrentPanel() == 1) {
                    if (!TextUtils.isEmpty(text)) {
                        setSendVisible(true);
                        host.getToolbarPanel().hide();
                    } else {
                        setSendVisible(false);
                        host.getToolbarPanel().show();
                        host.getToolbarPanel().setTitleVisible(false);
                    }
                }

                if (isMentionMode()) {
                    // A mention ending at the cursor means one has just been completed, so no
                    // suggestion lookup runs for it.
                    boolean hasMention = mentionHandler.hasMentionEndingAt(editText.getSelectionStart());

                    // While the handler reports an insertion in progress, the popup is closed
                    // rather than refiltered.
                    if (!mentionHandler.isInserting()) {
                        String query = extractMentionQuery(text);

                        // Example: text "hi @jo" with the cursor at 6 gives the query "jo", so the
                        // popup filters on it; a null or empty query closes the popup.
                        if (!TextUtils.isEmpty(query) && !hasMention) {
                            filterMentions(query);
                        } else {
                            dismissMentionPopup();
                        }
                    } else {
                        dismissMentionPopup();
                    }

                    mentionHandler.onTextChanged(s, start, before, count);
                }

                String plainText = editText.getText().toString();
                String url = replyPanelHelper.extractUrl(plainText);

                // The preview reloads only for a new link: if a URL is found and either no preview
                // URL is stored or the found URL does not contain the stored one, showLoading
                // starts a fetch; text with no URL resets and hides the preview.
                if (url != null) {
                    if (replyPanelHelper.getPreviewUrl() == null || !url.contains(replyPanelHelper.getPreviewUrl())) {
                        replyPanelHelper.showLoading(url);
                    }
                } else {
                    replyPanelHelper.reset();
                    replyPanelHelper.hide();
                }

                // Send the typing notification at most once per timeout window
                if (!TextUtils.isEmpty(text) && !scheduled) {
                    // The flag is set before scheduling, so later keystrokes in the window skip
                    // this block; when SHORT_TIMEOUT_MS elapses the task cancels its timer and
                    // clears the flag, reopening the window.
                    scheduled = true;
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            timer.cancel();
                            timer = null;
                            scheduled = false;
                        }
                    }, UiTimings.SHORT_TIMEOUT_MS);

                    // The notice is sent right after scheduling, so the first keystroke of each
                    // window triggers it at once rather than at the window's end.
                    MessageStateManager sender = getChat().getTeamworkApplication().getMessageSync().getStateManager();
                    sender.sendRequest(getChat().getConversation(), 1, UiTimings.SHORT_TIMEOUT_MS);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                DebugLog.logInfo(TAG, "afterTextChanged: " + s);

                if (isMentionMode()) {
                    if (mentionHandler != null) {
                        mentionHandler.afterTextChanged(s);
                    }
                }
            }
        });

        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch the mention handler consumes ends here, so it neither hides bot actions
                // nor reaches the field's own touch handling.
                if (isMentionMode()) {
                    if (mentionHandler != null) {
                        if (mentionHandler.handleTouch(motionEvent)) {
                            return true;
                        }
                    }
                }

                if (getChat().isBotActionShown()) {
                    getChat().hideBotActions();
                }

                // Returning false lets the field handle the touch normally, such as placing the
                // cursor.
                return false;
            }
        });

        editText.setOnKeyPreImeListener(new OpenEventEditText.KeyPreImeListener() {
            @Override
            public boolean onKeyPreIme2(int keyCode, KeyEvent event) {
                // In group chats a Back press while suggestions are showing only closes the popup;
                // returning true consumes it before the input method sees it. Any other key
                // proceeds as usual.
                if (isMentionMode()) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (mentionPopup != null && mentionPopup.isShowing()) {
                            mentionPopup.dismiss();
                            return true;
                        }
                    }
                }

                return false;
            }
        });

        editText.setOnSelectionChangeListener(new OpenEventEditText.SelectionChangeListener() {
            @Override
            public boolean onSelectionChanged2(int start, int end) {
                // The handler's answer on whether the new selection falls inside a mention is
                // passed back to the field; outside group chats the answer is always false.
                if (isMentionMode()) {
                    return mentionHandler != null && mentionHandler.checkSelectionInMention(start, end);
                }

                return false;
            }
        });

        editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the field's layout changes with the popup open, showMentionPopup recomputes
                // the height from the field's new screen position and shows it again.
                if (isMentionMode()) {
                    if (mentionPopup != null && mentionPopup.isShowing()) {
                        showMentionPopup();
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Everything the send needs is read before any state is cleared: the text, the
                // current link preview, and the reply JSON from the reply preview.
                String text = editText.getText().toString();
                TextMessage.LinkPreview preview = replyPanelHelper.getPreview();

                // The preview is reset and hidden even when the send is diverted to the mention
                // dialog below.
                replyPanelHelper.reset();
                replyPanelHelper.hide();

                JSONObject jsonObject = host.getReplyPreview().takeReplyAsJson();
                TextMessage.Mention mention = null;

                if (isMentionMode()) {
                    mention = mentionHandler.collectMentions();

                    if (mention != null) {
                        ArrayList<TextMessage.Mention.Span> userMentions = new ArrayList<>();
                        ArrayList<TextMessage.Mention.Span> groupMentions = new ArrayList<>();

                        // Spans are sorted by their type string; types other than "user" and
                        // "group" are ignored.
                        for (TextMessage.Mention.Span span : mention.getSpans()) {
                            String type = span.getType();

                            switch (type) {
                                case "user":
                                    userMentions.add(span);
                                    break;

                                case "group":
                                    groupMentions.add(span);
                                    break;
                            }
                        }

                        if (userMentions.size() > 0) {
                            // The cast holds because mention mode requires the chat target to be a
                            // Group.
                            Group group = (Group) getChat().getChatTarget();

                            ArrayList<TextMessage.Mention.Span> notInGroupMentions = new ArrayList<>();
                            ArrayList<Integer> userIds = new ArrayList<>();

                            // Each user id is looked up in the group's member map; an id missing
                            // from it or mapped to a status of zero or less counts as not in the
                            // group, and an id already collected that way is skipped. For span ids
                            // 5, 5 and 9, where 5 maps to 1 and 9 is absent, only the span for 9
                            // is collected.
                            for (TextMessage.Mention.Span o : userMentions) {
                                int tbId = Integer.valueOf(o.getId());

                                if (!userIds.contains(tbId)) {
                                    Integer status = group.getMembersList().get(tbId);

                                    if (status == null || status <= 0) {
                                        notInGroupMentions.add(o);
                                        userIds.add(tbId);
                                    }
                                }
                            }

                            // If any mentioned user is outside the group, the handler's dialog
                            // receives the text, preview, mention and reply JSON, and this method
                            // returns without sending or clearing the field.
                            if (notInGroupMentions.size() > 0) {
                                mentionHandler.showMentionActionDialog(getContext(), getChat().getAccount(), getChat().getConversation(), (Group) getChat().getChatTarget(), notInGroupMentions, text, preview, mention, jsonObject, getChat().isGroupAdmin(), getChat().getTeamworkApplication());
                                return;
                            }
                        }
                    }
                }

                // Normal path: the message is sent through the group database, then the field is
                // cleared, which through the text watcher hides the send button when panel 1 is
                // current, and the conversation event is tracked.
                getChat().getTeamworkApplication().getGroupDb().sendText(getChat().getConversation(), text, preview, mention, jsonObject);

                editText.setText("");
                host.getChatFragment().trackConversationEvent();
            }
        });
    }

    /**
     * Creates the link preview helper and wires its fetch callback and dismiss listener;
     * onTextChanged and the send button depend on it existing.
     */
    private void initReplyPanel(View parentView) {
        replyPanelHelper = new LinkPreviewView(parentView);

        replyPanelHelper.setCallback(new LinkPreviewView.PreviewCallback() {
            @Override
            public void onResult(TextMessage.LinkPreview preview) {
                // A failed fetch clears the stored preview URL, so the next edit that still
                // contains a URL meets the null check in onTextChanged and calls showLoading
                // again.
                if (preview != null) {
                    replyPanelHelper.showPreview(preview);
                } else {
                    replyPanelHelper.setPreviewUrl((String) null);
                    replyPanelHelper.clearPreview();
                    replyPanelHelper.showPreview(null);
                }
            }
        });

        replyPanelHelper.setListener(new LinkPreviewView.PreviewListener() {
            @Override
            public void onDismiss() {
                // Dismissing stores the text's current URL as the preview URL, so while that link
                // stays in the text, the contains check in onTextChanged treats it as handled and
                // does not reload it.
                String text = editText.getText().toString();
                String url = replyPanelHelper.extractUrl(text);

                replyPanelHelper.setPreviewUrl(url);
                replyPanelHelper.clearPreview();
                replyPanelHelper.hide();
            }

            @Override
            public void onPreviewClick() {
            }
        });
    }

    /**
     * True only for Group chat targets; mentionPopup and mentionHandler exist only when this held
     * in the constructor.
     */
    public boolean isMentionMode() {
        return getChat().getChatTarget() instanceof Group;
    }

    private void initMentionPopup() {
        mentionPopup = new MentionPopup(getContext(), editText, getChat().getAccount(), getChat().getTeamworkApplication(), getChat().getChatTarget().getTbId());

        // Picking a suggestion inserts a mention for that member's contact at the cursor, passing
        // true where the draft restore passes false, then closes the popup.
        mentionPopup.setOnItemClickListener(new MentionPopup.ItemClickListener() {
            @Override
            public void onItemClick2(View v, int position, long id) {
                UserItem userItem = mentionPopup.getItem2(position).getMember();

                mentionHandler.insertMention(userItem.getContact().getTbId(), userItem.getContact().getDisplayName(), editText.getSelectionStart(), true);

                dismissMentionPopup();
            }
        });

        // Data changes are posted to the chat's main handler, so show and dismiss run as later
        // main-thread tasks rather than inside the observer call; a change with items shows the
        // popup, while an empty change or an invalidation dismisses it.
        mentionPopup.setDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                super.onInvalidated();

                getChat().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        dismissMentionPopup();
                    }
                });
            }

            @Override
            public void onChanged() {
                super.onChanged();

                getChat().getMainHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (mentionPopup.getItemCount() > 0) {
                            showMentionPopup();
                        } else {
                            dismissMentionPopup();
                        }
                    }
                });
            }
        });

        // Initial size only; showMentionPopup recomputes the height on each show because it
        // depends on the field's screen position.
        mentionPopup.setWidth(getPopupWidth());
        mentionPopup.setHeight(getPopupHeight());
    }

    /**
     * Returns the text typed after the @ of the token the cursor sits in, or null when the text is
     * empty, the cursor is in no such token, or the token overlaps a user MentionSpan.
     */
    private String extractMentionQuery(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        String mentionText = null;

        DebugLog.logInfo("MentionText", "============================");
        DebugLog.logInfo("MentionText", "Raw: " + text);

        try {
            int cursorPosition = editText.getSelectionStart();

            DebugLog.logInfo("MentionText", "CursorPosition: " + cursorPosition);

            // Matches "@" plus any run of word characters and whitespace, so "@jo smith" is one
            // token; a token stops at any other character, including another "@".
            Pattern pattern = Pattern.compile("@((\\w|\\s)+)?");
            Matcher matcher = pattern.matcher(text);

            // Matches do not overlap and each accepts the cursor only in the range after its start
            // up to its end, so at most one token can yield a query.
            while (matcher.find()) {
                String token = matcher.group();
                int tokenStart = matcher.start();
                int tokenEnd = matcher.end();
                MentionSpan[] spans = editText.getText().getSpans(tokenStart, tokenEnd, MentionSpan.class);
                int count = 0;

                for (MentionSpan mentionSpan : spans) {
                    if (mentionSpan.getMember().getType().equals("user")) {
                        count++;
                    }
                }

                DebugLog.logInfo("MentionText", "Token: " + token + "/" + tokenStart + "/" + tokenEnd);

                // The cursor must sit after the @ and no further than the token's end; the query
                // is the text from the @ to the cursor, without the @. For "hi @jo smith" with the
                // cursor at 6 the token spans 3 to 12 and the query is "jo".
                if (cursorPosition > tokenStart && cursorPosition <= tokenEnd) {
                    if (count == 0) {
                        mentionText = text.substring(tokenStart, cursorPosition);
                        mentionText = mentionText.replace("@", "");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        DebugLog.logInfo("MentionText", "Result: " + mentionText);
        DebugLog.logInfo("MentionText", "============================");

        return mentionText;
    }

    /**
     * Requires mention mode, since mentionPopup is null otherwise.
     */
    public void filterMentions(String query) {
        mentionPopup.filterMentions(query);
    }

    private void showMentionPopup() {
        mentionPopup.setHeight(getPopupHeight());
        mentionPopup.show();
    }

    private void dismissMentionPopup() {
        mentionPopup.dismiss();
    }

    /**
     * Takes 90% of the screen width in pixels: if dpToPixels turns a 400 dp screen into 800 px,
     * the width is 800 * 9 / 10 = 720.
     */
    private int getPopupWidth() {
        int width = (int) ViewUtils.dpToPixels(getContext(), getContext().getResources().getConfiguration().screenWidthDp);
        return width * 9 / 10;
    }

    /**
     * Caps the popup at the smaller of its content height and the space above the field. With the
     * field's top at 1500 px, a 112 px toolbar, a 48 px status bar and two 15 dp margins of 30 px
     * each, the space is 1500 - 112 - 48 - 60 = 1280; content of 600 px gives 600, content of 1500
     * px gives 1280.
     */
    private int getPopupHeight() {
        int statusBarHeight = ViewUtils.getStatusBarHeight(getContext());
        Toolbar toolbar = ((BaseActivity) getChat().getActivity()).getToolbar();
        int toolbarHeight = 0;

        // A missing toolbar counts as zero height.
        if (toolbar != null) {
            toolbarHeight = toolbar.getHeight();
        }

        int[] location = new int[]{0, 0};
        editText.getLocationOnScreen(location);

        int margin = (int) ViewUtils.dpToPixels(getContext(), 15);

        int avaliableHeight = location[1] - toolbarHeight - statusBarHeight - margin * 2;
        int calculatedHeight = mentionPopup.getContentHeight();

        DebugLog.logInfo("MentionText", "MentionListPopup Height: " + calculatedHeight + "/" + avaliableHeight);

        return calculatedHeight >= avaliableHeight ? avaliableHeight : calculatedHeight;
    }

    public void show() {
        panel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        panel.setVisibility(View.GONE);
    }

    public boolean isShown() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void setText(String text) {
        editText.setText(text);
    }

    /**
     * Disabling dims the field to half opacity, hides the link preview and, in group chats, closes
     * an open suggestion popup; enabling only restores opacity and input.
     */
    public void setInputEnabled(boolean isEnabled) {
        if (isEnabled) {
            ViewCompat.setAlpha(editText, 1f);
            editText.setEnabled(true);
        } else {
            ViewCompat.setAlpha(editText, 0.5f);
            editText.setEnabled(false);

            if (replyPanelHelper != null) {
                replyPanelHelper.hide();
            }

            //mention
            if (isMentionMode()) {
                if (mentionPopup != null && mentionPopup.isShowing()) {
                    mentionPopup.dismiss();
                }
            }
        }
    }

    public void setSendVisible(boolean isVisible) {
        if (isVisible) {
            sendButton.setVisibility(View.VISIBLE);
        } else {
            sendButton.setVisibility(View.GONE);
        }
    }

    public LinkPreviewView getReplyPanelHelper() {
        return replyPanelHelper;
    }

    public MentionPopup getMentionPopup() {
        return mentionPopup;
    }

    public Editable getInputText() {
        return editText.getText();
    }

    /**
     * Returns the mentions currently in the field, or null outside group chats.
     */
    public TextMessage.Mention getSelectedMention() {
        if (isMentionMode()) {
            return mentionHandler.collectMentions();
        }

        return null;
    }

    /**
     * Reads the fragment from the host on each call rather than caching it.
     */
    private ChatFragment getChat() {
        return host.getChatFragment();
    }

    private Context getContext() {
        return host.getChatFragment().getContext();
    }
}
